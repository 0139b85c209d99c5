/*
 * Exercises OTAController against the OTA control service provided by StandInCentralService. The
 * tests cover update checks, installation, cancelling, status and sideload listeners, argument and
 * state checks, permissions, and binding failures. Before each test the service reports OS version
 * 1 and the app at version 1, and its catalogue offers OS 2 and app version 3, so a check finds
 * both as not installed. The INSTRUMENTATION_TEST looper mode runs the main looper on its own
 * thread, which the tests that post work to it while the test thread waits rely on.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.dcp.StandInCentralService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** OTAController against the stand-in Central Service. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OTAControllerTest {
    private static final String APP = "com.example.app";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test by setUp; the catalogue and versions on it drive what each check
     * returns.
     */
    private StandInCentralService mCentral;
    /**
     * Set only through controller(), so tearDown can close whichever controller a test created.
     */
    private OTAController mController;

    @Before
    public void setUp() {
        // Installs the service as version 100 and keeps the handle so tests can change battery,
        // disk space, versions and settings.
        mCentral = StandInCentralService.install(100);
        mCentral.ota.osVersion = 1;
        mCentral.ota.appVersions.put(APP, 1);
        mCentral.ota.catalogue.addAll(Arrays.asList(new Update(UpdateType.OS, "os", 2),
                new Update(UpdateType.App, APP, 3)));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.close();
        }
    }

    /**
     * Records the new controller in the field so tearDown closes it even when a test fails
     * part-way.
     */
    private OTAController controller() {
        mController = new OTAController(mApp);
        return mController;
    }

    @Test
    public void checkForUpdatesFindsWhatIsNotInstalledAndSchedulesTheNextCheck() throws Exception {
        // Restricted to UpdateType.OS, the check returns one manifest holding only the OS update,
        // and the manifest must already be persisted.
        final List<UpdateManifest> found = controller().checkForUpdates(UpdateCheckReason.UserInitiated, UpdateType.OS);

        assertEquals(1, found.size());
        assertTrue(found.get(0).isPersisted());
        assertEquals("os", found.get(0).getUpdates().get(0).getPackageName());
        // The next check is due exactly CHECK_INTERVAL_MS after the last one; for a last check at
        // time T the answer is T + CHECK_INTERVAL_MS.
        assertEquals(mController.getLastCheckDate().getTime() + StandInOTAControlService.CHECK_INTERVAL_MS,
                mController.getNextCheckTimeInMillis());
    }

    @Test
    public void checkForUpdatesDefaultsToAppAndOS() throws Exception {
        // A fresh controller reports no previous check.
        assertNull(controller().getLastCheckDate());
        // With no types given, the OS and App updates both come back in a single manifest.
        assertEquals(2, mController.checkForUpdates(UpdateCheckReason.Scheduled).get(0).getUpdates().size());
        mCentral.ota.catalogue.add(new Update(UpdateType.Unknown, "other", 9));
        // An Unknown-typed catalogue entry is left out by the default App and OS check, so the
        // count stays at 2.
        assertEquals(2, mController.checkForUpdates(UpdateCheckReason.Scheduled).get(0).getUpdates().size());
    }

    @Test
    public void installingCompletesTheManifestAndRecordsTheInstallation() throws Exception {
        final UpdateManifest manifest = controller().checkForUpdates(UpdateCheckReason.UserInitiated).get(0);
        // The checked manifest is listed as active for the App type, with the same id.
        assertEquals(manifest.getId(), mController.getActiveUpdates(UpdateType.App).get(0).getId());
        assertNull(mController.getLastOSInstallationDate());
        // An empty list means nothing blocks installation under the default conditions.
        assertEquals(Collections.emptyList(), mController.getReasonsNotToInstallUpdates(manifest));

        // Installing completes the manifest. That empties the active list and records installation
        // dates for the OS and for the app.
        mController.startInstallUpdates(manifest);

        assertTrue(mController.getActiveUpdates().isEmpty());
        assertNotNull(mController.getLastOSInstallationDate());
        assertNotNull(mController.getLastInstallationDate(APP));
        // After installing, the same catalogue offers nothing newer, so a fresh check returns no
        // manifests.
        assertTrue(mController.checkForUpdates(UpdateCheckReason.UserInitiated).isEmpty());
    }

    @Test
    public void lowBatteryIsAReasonNotToInstallAndFailsTheInstallation() throws Exception {
        final UpdateManifest manifest = controller().checkForUpdates(UpdateCheckReason.UserInitiated).get(0);
        // Battery at 5 percent is low enough to block installation.
        mCentral.ota.batteryPercent = 5;

        assertEquals(Collections.singletonList(OTAInstallWaitReason.LowBattery),
                mController.getReasonsNotToInstallUpdates(manifest));
        // Starting the install anyway does not throw; the manifest ends up Failed with
        // BatteryTooLow.
        mController.startInstallUpdates(manifest);

        final OTAController.UpdateStatusListener.Status status = mController.getUpdateStatus(manifest);
        assertEquals(UpdateState.Failed, status.getState());
        assertEquals(OTAFailure.BatteryTooLow, status.getFailure());
    }

    @Test
    public void cancelFailsOnlyUnfinishedUpdates() throws Exception {
        // processUpdates builds a manifest for app version 4 directly, without a check.
        final UpdateManifest manifest = controller().processUpdates(new Update(UpdateType.App, APP, 4));

        // The first cancel succeeds and marks the manifest Failed. A second cancel returns false
        // because a Failed manifest is already finished.
        assertTrue(mController.cancelUpdates(manifest));
        assertEquals(UpdateState.Failed, mController.getUpdateStatus(manifest).getState());
        assertFalse(mController.cancelUpdates(manifest));
    }

    @Test
    public void statusListenerHearsEachChangeUntilComplete() throws Exception {
        final UpdateManifest manifest = controller().checkForUpdates(UpdateCheckReason.UserInitiated).get(0);
        final BlockingQueue<OTAController.UpdateStatusListener.Status> statuses =
                new LinkedBlockingQueue<OTAController.UpdateStatusListener.Status>();
        // Status calls arrive on another thread, so each one goes into a blocking queue the test
        // thread can wait on.
        final OTAController.UpdateStatusListener listener = statuses::add;

        mController.registerUpdateStatusListener(manifest, listener);
        // Registering delivers the current state, Queued, straight away.
        assertEquals(UpdateState.Queued, statuses.poll(5, TimeUnit.SECONDS).getState());
        mController.startInstallUpdates(manifest);

        OTAController.UpdateStatusListener.Status status;
        // Intermediate states are not fixed, so statuses are drained until Complete arrives. If
        // nothing comes within 5 seconds, poll returns null and the loop throws, failing the test.
        do {
            status = statuses.poll(5, TimeUnit.SECONDS);
        } while (status.getState() != UpdateState.Complete);
        assertSame(manifest, status.getManifest());
        // A completed manifest reports full progress and no failure.
        assertEquals(100f, status.getDownloadProgress(), 0f);
        assertEquals(OTAFailure.None, status.getFailure());

        mController.unregisterStatusListener(listener);
        // The listener is already gone, so a second unregister throws IllegalStateException.
        expect(IllegalStateException.class, () -> mController.unregisterStatusListener(listener));
    }

    @Test
    public void statusListenerArgumentsAreChecked() throws Exception {
        final OTAController.UpdateStatusListener listener = status -> { };
        final UpdateManifest manifest = controller().checkForUpdates(UpdateCheckReason.UserInitiated).get(0);

        // A null manifest, an unpersisted new UpdateManifest or a null listener are each refused
        // with IllegalArgumentException.
        expect(IllegalArgumentException.class, () -> mController.registerUpdateStatusListener(null, listener));
        expect(IllegalArgumentException.class,
                () -> mController.registerUpdateStatusListener(new UpdateManifest(), listener));
        expect(IllegalArgumentException.class, () -> mController.registerUpdateStatusListener(manifest, null));
        mController.registerUpdateStatusListener(manifest, listener);
        // Registering the same manifest and listener pair a second time throws
        // IllegalStateException.
        expect(IllegalStateException.class, () -> mController.registerUpdateStatusListener(manifest, listener));
    }

    @Test
    public void sideloadsAreFoundCheckedAndInstalled() throws Exception {
        // Holds either the Sideload that was found or the string "lost", in arrival order.
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        final OTAController.SideloadListener listener = new OTAController.SideloadListener() {
            @Override
            public void onSideloadFound(final Sideload sideload) {
                events.add(sideload);
            }

            @Override
            public void onSideloadLost() {
                events.add("lost");
            }
        };
        controller().registerSideloadListener(listener);

        // The service announces a sideload whose build properties give version 7 and device
        // "tank", and the listener receives them parsed.
        mCentral.ota.sideloadArrived(buildProp("ro.build.version.incremental=7\nro.product.device=tank\n"));
        final Sideload sideload = (Sideload) events.poll(5, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(7), sideload.getVersionNumber());
        assertEquals("tank", sideload.getProductDevice());
        // At OS version 1 with full battery the checks pass, and installing moves the service's OS
        // version to 7.
        mController.ensureSideloadCanBeInstalled(sideload);
        mController.installSideload(sideload);
        assertEquals(7, mCentral.ota.osVersion);
        mCentral.ota.sideloadRemoved();
        assertEquals("lost", events.poll(5, TimeUnit.SECONDS));

        // After unregistering, a removal produces no event. Idling the main looper lets any posted
        // callback run before the emptiness check.
        mController.unregisterSideloadListener(listener);
        mCentral.ota.sideloadRemoved();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        expect(IllegalStateException.class, () -> mController.unregisterSideloadListener(listener));

        // Closing the controller also stops a still-registered listener from hearing removals.
        mController.registerSideloadListener(listener);
        mController.close();
        mCentral.ota.sideloadRemoved();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void sideloadErrorsBecomeTheirExceptions() throws Exception {
        // A properties file holding only version 5.
        final File file = buildProp("ro.build.version.incremental=5\n");
        final Sideload sideload = new Sideload(file, new BuildProperties(
                Collections.singletonMap(BuildProperties.VERSION_NUMBER, "5")));
        controller();

        // Conditions are left in place from case to case. From the downgrade case on, free space
        // is still 1 byte, so those cases expect the downgrade, invalid-file and missing-file
        // errors to be reported ahead of the disk-space one.
        mCentral.ota.batteryPercent = 5;
        expectSideloadError(OTASideloadExceptionLowBatt.class, OTASideloadException.ErrorType.LowBatt, sideload);
        mCentral.ota.batteryPercent = 100;
        mCentral.ota.freeSpaceBytes = 1;
        expectSideloadError(OTASideloadExceptionNotEnoughDiskSpace.class,
                OTASideloadException.ErrorType.NotEnoughDiskSpace, sideload);
        mCentral.ota.osVersion = 6;
        expectSideloadError(OTASideloadExceptionUnrecoverable.class, OTASideloadException.ErrorType.Downgrade,
                sideload);
        // Empty build properties give no version, which is reported as InvalidFile.
        expectSideloadError(OTASideloadExceptionUnrecoverable.class, OTASideloadException.ErrorType.InvalidFile,
                new Sideload(file, new BuildProperties(new HashMap<String, String>())));
        file.delete();
        expectSideloadError(OTASideloadExceptionUnrecoverable.class, OTASideloadException.ErrorType.FileNotFound,
                sideload);
        // None of the failed installs changed the OS version.
        assertEquals(6, mCentral.ota.osVersion);
    }

    @Test
    public void argumentsAreChecked() throws Exception {
        controller();
        expect(IllegalArgumentException.class, () -> mController.checkForUpdates(null));
        // An Unknown reason or an Unknown update type is refused just like null.
        expect(IllegalArgumentException.class, () -> mController.checkForUpdates(UpdateCheckReason.Unknown));
        expect(IllegalArgumentException.class,
                () -> mController.checkForUpdates(UpdateCheckReason.Scheduled, UpdateType.Unknown));
        // A null entry among the types is refused too.
        expect(IllegalArgumentException.class, () -> mController.getActiveUpdates(UpdateType.OS, null));
        expect(IllegalArgumentException.class, () -> mController.startInstallUpdates(null));
        expect(IllegalArgumentException.class, () -> mController.getReasonsNotToInstallUpdates(null));
        expect(IllegalArgumentException.class, () -> mController.registerSideloadListener(null));
        expect(IllegalArgumentException.class, () -> mController.installSideload(null));
        expect(IllegalArgumentException.class, () -> mController.ensureSideloadCanBeInstalled(null));
    }

    @Test
    public void closedControllerRefusesCalls() throws Exception {
        // A call first, so closing acts on a controller that has been used.
        controller().checkForUpdates(UpdateCheckReason.Scheduled);
        assertFalse(mController.isClosed());

        mController.close();

        assertTrue(mController.isClosed());
        expect(IllegalStateException.class, () -> mController.getLastCheckDate());
        expect(IllegalStateException.class, () -> mController.unregisterStatusListener(status -> { }));
        // A second close is allowed and does not throw.
        mController.close();
    }

    @Test
    public void callsNeedThePermissionsAndAWorkerThread() throws Exception {
        // With no requested permissions, calls throw SecurityException. At 624 this happens even
        // though the manifest argument is one that is otherwise refused as invalid.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .requestedPermissions = new String[0];
        expect(SecurityException.class, () -> controller().getNextCheckTimeInMillis());
        expect(SecurityException.class, () -> mController.registerUpdateStatusListener(new UpdateManifest(),
                status -> { }));

        final Exception[] thrown = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Makes the call from the main thread, where the controller must throw
        // IllegalStateException. The latch makes the test thread wait for the main looper thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                mController.getActiveUpdates();
            } catch (final Exception e) {
                thrown[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(thrown[0] instanceof IllegalStateException);
    }

    @Test
    public void failedBindIsUnavailable() throws Exception {
        // Binding to the OTA controller action is made to fail, so the first call throws
        // OTAUnavailableException.
        shadowOf(mApp).declareActionUnbindable(OTAConstants.ACTION_OTA_CONTROLLER);
        expect(OTAUnavailableException.class, () -> controller().getLastOSInstallationDate());
    }

    @Test
    public void bindTimeoutComesFromTheSettings() throws Exception {
        // A bind timeout of 0 seconds is read from the settings when the controller is built.
        mCentral.putSetting("com.amazon.dcp.ota.bindtimeoutseconds", "0");
        controller();
        final CountDownLatch release = new CountDownLatch(1);
        // Blocks the main looper until release, so the service connection cannot finish there and
        // the zero-second timeout expires. The finally unblocks it whether or not the test passes.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                release.await();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            mController.checkForUpdates(UpdateCheckReason.Scheduled);
            fail();
        } catch (final OTAUnavailableException e) {
            // The unavailability must be caused by the timeout, not by a failed bind.
            assertTrue(e.getCause() instanceof TimeoutException);
        } finally {
            release.countDown();
        }
    }

    /**
     * Requires installSideload to throw the exact exception class and the matching error type, not
     * a subclass or another type.
     */
    private void expectSideloadError(final Class<? extends OTASideloadException> type,
            final OTASideloadException.ErrorType error, final Sideload sideload) throws Exception {
        try {
            mController.installSideload(sideload);
            fail();
        } catch (final OTASideloadException e) {
            assertEquals(type, e.getClass());
            assertEquals(error, e.getErrorType());
        }
    }

    /**
     * Writes the given build properties into a temporary .prop file that is deleted when the JVM
     * exits.
     */
    private static File buildProp(final String content) throws IOException {
        final File file = File.createTempFile("sideload", ".prop");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so calls such as installSideload fit
     * in a lambda.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws an instance of type. Any other exception becomes an
     * AssertionError with the original as its cause, and returning normally also fails.
     */
    static void expect(final Class<? extends Exception> type, final Call call) {
        try {
            call.run();
        } catch (final Exception e) {
            if (type.isInstance(e)) {
                return;
            }
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + e, e);
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }
}
