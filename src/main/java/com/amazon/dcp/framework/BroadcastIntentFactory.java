package com.amazon.dcp.framework;

import android.content.Intent;

/**
 * Builds the intents that the library broadcasts.
 */
public final class BroadcastIntentFactory {
    private BroadcastIntentFactory() {
    }

    /**
     * @return an Intent for a broadcast of {@code action}
     */
    public static Intent createIntent(final String action) {
        return new Intent(action);
    }
}
