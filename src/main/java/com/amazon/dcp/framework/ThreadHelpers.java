/*
 * Tells whether the caller runs on the main Looper's thread by comparing the two Thread objects.
 */
package com.amazon.dcp.framework;

import android.os.Looper;

/**
 * Helpers for threads.
 */
public final class ThreadHelpers {
    private ThreadHelpers() {
    }

    public static boolean isRunningOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
