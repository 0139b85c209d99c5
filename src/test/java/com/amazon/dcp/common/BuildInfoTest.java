/*
 * Checks how BuildInfo reports the Central Service's installed version and when it logs a
 * stale-version warning. Each test installs the service through StandInCentralService with a
 * chosen version. It then compares BuildInfo's answer, or the warnings Robolectric's ShadowLog
 * captured, with what should happen.
 */
package com.amazon.dcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Log;

import com.amazon.dcp.StandInCentralService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The Central Service's version. */
@RunWith(RobolectricTestRunner.class)
public class BuildInfoTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheInstalledVersion() {
        StandInCentralService.install(1234);
        assertEquals(1234, BuildInfo.getDcpVersion(mApp));
    }

    @Test
    public void notFoundWithoutTheServiceOrWithAnotherSignature() {
        // Nothing is installed yet, so the lookup must give DCP_NOT_FOUND rather than a version.
        assertEquals(BuildInfo.DCP_NOT_FOUND, BuildInfo.getDcpVersion(mApp));

        StandInCentralService.install(1234);
        // Once this application's own signatures are swapped for a different one, the test expects
        // DCP_NOT_FOUND even though the service is installed with version 1234.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] { new Signature("0bad") };
        assertEquals(BuildInfo.DCP_NOT_FOUND, BuildInfo.getDcpVersion(mApp));
    }

    @Test
    public void warnsOnlyWhenTheServiceIsNewerThanTheJar() {
        // An equal version is not stale: with a jar version N, a service at N logs nothing, while
        // a service at N + 1 logs the warning.
        StandInCentralService.install(BuildInfo.getVersion());
        BuildInfo.checkForStaleVersion(mApp);
        assertFalse(warned());

        StandInCentralService.install(BuildInfo.getVersion() + 1);
        BuildInfo.checkForStaleVersion(mApp);
        assertTrue(warned());
    }

    /**
     * Looks for a warning under BuildInfo's class name that mentions "stale". Logs from earlier
     * calls in the same test still count, which is why the equal-version case is checked first.
     */
    private static boolean warned() {
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag(BuildInfo.class.getName())) {
            if (item.type == Log.WARN && item.msg.contains("stale")) {
                return true;
            }
        }
        return false;
    }
}
