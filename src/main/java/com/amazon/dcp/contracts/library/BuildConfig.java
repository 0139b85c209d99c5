package com.amazon.dcp.contracts.library;

/**
 * Runtime build values.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    /**
     * The version code that was used during the build.
     */
    public static final int VERSION_CODE = 1408510;
}
