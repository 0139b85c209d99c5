package com.amazon.dcp.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.dcp.contracts.library.BuildConfig;

/**
 * Runtime build information.
 */
public final class BuildInfo {
    /**
     * Value returned by getDcpVersion if DCP does not exist on the device.
     */
    public static final int DCP_NOT_FOUND = -1;

    private static final String TAG = BuildInfo.class.getName();

    /**
     * The version of the jar that was used during the build.
     */
    private static final int JAR_BUILD_VERSION = BuildConfig.VERSION_CODE;

    /**
     * Package name of the Central Service.
     */
    public static final String DCP_PACKAGE_NAME = "com.amazon.dcp";

    private BuildInfo() {

    }

    /**
     * Check to ensure that DCP version on a device is not older than the version built against the
     * provided app.
     *
     * @param context
     *        {@link Context} reference.
     */
    public static void checkForStaleVersion(final Context context) {
        final int dcpVersion = getDcpVersion(context);

        if (dcpVersion != DCP_NOT_FOUND && getVersion() < dcpVersion) {
            final String packageName = context.getPackageName();
            Log.w(TAG, String.format("The current package (%s) was built with a stale version of DCP (%d) the current version is %d",
                    packageName, getVersion(), dcpVersion));
        }
    }

    /**
     * Get the build version that was used by {@code this} jar during its build.
     * 
     * @return the version of the compiled jar.
     */
    public static int getVersion() {
        return JAR_BUILD_VERSION;
    }

    /**
     * Get the current version of DCP installed on the device.
     *
     * @param context
     *      {@link Context} reference.
     * @return The version, or {@link #DCP_NOT_FOUND}
     */
    public static int getDcpVersion(final Context context) {
        int dcpVersion = DCP_NOT_FOUND;

        final int verifyResult = context.getPackageManager().checkSignatures(DCP_PACKAGE_NAME, context.getPackageName());

        if (verifyResult == PackageManager.SIGNATURE_MATCH) {
            try {
                final PackageInfo dcpInfo = context.getPackageManager().getPackageInfo(DCP_PACKAGE_NAME, 0);
                dcpVersion = dcpInfo.versionCode;
            } catch (final PackageManager.NameNotFoundException nnfe) {
                Log.v(TAG, "DCP cannot be found because it is not installed");
            }
        }

        return dcpVersion;
    }
}
