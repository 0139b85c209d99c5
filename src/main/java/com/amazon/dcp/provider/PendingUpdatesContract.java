package com.amazon.dcp.provider;

import android.net.Uri;

/**
 * The contract of the Central Service's pending updates provider.
 */
public final class PendingUpdatesContract {
    public static final String AUTHORITY = "com.amazon.dcp.provider.pendingupdates";

    private PendingUpdatesContract() {
    }

    /**
     * The table of update rows, one per update of a manifest.
     */
    public static final class Updates {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/updates");

        public static final String MANIFEST_ID = "ManifestID";
        public static final String STATE = "State";
        public static final String FAILURE_REASON = "FailureReason";
        public static final String DOWNLOAD_PROGRESS = "DownloadProgress";

        private Updates() {
        }
    }
}
