/*
 * Checks CrashDetectionHelper's handling of crashes. A crash is saved and passed on to the
 * previous default handler. On the next set-up it is sent to the metrics service under a domain,
 * or deleted when no service is installed. Other tests show that reportCrash needs a set-up first
 * and that the activity counter goes out as a broadcast guarded by the metrics permission. Each
 * test installs a recording default handler first and restores the original afterwards.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.amazon.dcp.StandInCentralService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Crash detection and the activity counter. */
@RunWith(RobolectricTestRunner.class)
public class CrashDetectionHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Throwables that reached the recording default handler, which is the handler the helper finds
     * in place when it is set up.
     */
    private final List<Throwable> mForwarded = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler mOriginal;

    @Before
    public void setUp() {
        mOriginal = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before setUpCrashDetection so the helper treats it as the previous handler;
        // without it, forwarded crashes would reach the JVM's own handler instead of this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mForwarded.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginal);
    }

    @Test
    public void crashIsSavedThenSentOnTheNextSetUp() throws Exception {
        final StandInCentralService central = StandInCentralService.install(1);
        final CrashDetectionHelper helper = CrashDetectionHelper.setUpCrashDetection(mApp);
        final IllegalStateException crash = new IllegalStateException("boom");

        // Calling the handler directly saves a report and forwards the very same exception object,
        // which assertSame checks.
        helper.uncaughtException(Thread.currentThread(), crash);
        assertTrue(helper.hasCrashReport());
        assertSame(crash, mForwarded.get(0));
        helper.tearDownCrashDetection();
        // Tear-down must remove the helper as the default handler.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper);

        // The second set-up, given a domain, is what sends the saved report. Sending happens
        // asynchronously, so the test waits until the report shows up under "my.domain" and the
        // helper no longer holds it.
        final CrashDetectionHelper next = CrashDetectionHelper.setUpCrashDetection(mApp, "my.domain");
        waitFor(() -> central.metrics.crashReports.containsKey("my.domain") && !next.hasCrashReport());
        final String report = central.metrics.crashReports.get("my.domain");
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("Package Name: " + mApp.getPackageName()));
        // The newline after the build version makes the match exact, so a line reading 150 would
        // not pass.
        assertTrue(report.contains("Android Build Version: 15\n"));
        next.tearDownCrashDetection();
    }

    @Test
    public void crashIsDeletedWhenThereIsNoMetricsService() {
        final CrashDetectionHelper helper = CrashDetectionHelper.setUpCrashDetection(mApp);
        // A second set-up while one is active returns the same instance.
        assertSame(helper, CrashDetectionHelper.setUpCrashDetection(mApp));
        // Unlike uncaughtException, reportCrash saves a report but forwards nothing to the
        // previous handler.
        CrashDetectionHelper.reportCrash(new RuntimeException("reported"));
        assertTrue(helper.hasCrashReport());
        assertTrue(mForwarded.isEmpty());
        helper.tearDownCrashDetection();

        // With no metrics service installed, the next set-up drops the saved report instead of
        // sending it.
        CrashDetectionHelper.setUpCrashDetection(mApp).tearDownCrashDetection();
        assertFalse(helper.hasCrashReport());
    }

    @Test
    public void reportCrashNeedsASetUp() {
        try {
            // Without a prior set-up this throws UnsupportedOperationException, and the exception
            // must carry a cause.
            CrashDetectionHelper.reportCrash(new RuntimeException());
            fail();
        } catch (final UnsupportedOperationException expected) {
            assertNotNull(expected.getCause());
        }
    }

    @Test
    public void activityCounterIsBroadcastToHoldersOfTheMetricsPermission() {
        final List<Intent> received = new ArrayList<Intent>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        };
        // The permission argument limits which senders this receiver accepts, so a delivery shows
        // the broadcast passed that check.
        mApp.registerReceiver(receiver, new IntentFilter(CrashDetectionHelper.INTENT_ACTION_INCREMENT_ACTIVITY_COUNTER),
                "com.amazon.dcp.metrics.permission.METRICS_PERMISSION", null);

        CrashDetectionHelper.incrementActivityCounter(mApp, "com.example.app");
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver's
        // list is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("com.example.app",
                received.get(0).getStringExtra(CrashDetectionHelper.INTENT_EXTRA_ACTIVITY_COUNTER_PACKAGE));
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds in all, idling the main looper each
     * round so posted work can run. The last assert fails the test if the condition never held.
     */
    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
