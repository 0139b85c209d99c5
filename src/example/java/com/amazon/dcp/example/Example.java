/*
 * Runs the library end to end under Robolectric, as an app would. It installs
 * StandInCentralService and gives its OTA side an OS version, one app version and three catalogue
 * updates. It prints build info, sends two metrics and prints what the metrics side received. Then
 * it checks for, installs and waits on updates through an OTAController, which is closed in a
 * finally block whether or not a step throws.
 */
package com.amazon.dcp.example;

import android.app.Application;

import com.amazon.dcp.StandInCentralService;
import com.amazon.dcp.common.BuildInfo;
import com.amazon.dcp.common.ThirdPartyDeviceUtils;
import com.amazon.dcp.metrics.CentralDeviceMetricsCollector;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateState;
import com.amazon.dcp.ota.UpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app would use it, against the stand-in Central Service: run with
 * {@code mvn -B -Pexample test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Example {
    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final StandInCentralService central = StandInCentralService.install(1500000);
        central.ota.osVersion = 10;
        central.ota.appVersions.put("com.example.reader", 4);
        // The catalogue offers OS 11 against OS version 10, reader 5 against installed 4, and
        // music 2, for which no installed version is recorded.
        central.ota.catalogue.add(new Update(UpdateType.OS, "os", 11));
        central.ota.catalogue.add(new Update(UpdateType.App, "com.example.reader", 5));
        central.ota.catalogue.add(new Update(UpdateType.App, "com.example.music", 2));

        System.out.println("Central Service version: " + BuildInfo.getDcpVersion(app));
        System.out.println("Serial number: " + ThirdPartyDeviceUtils.getSerialNumber(app));

        final CentralDeviceMetricsCollector metrics = new CentralDeviceMetricsCollector(app);
        final MetricIdentifier launch = new MetricIdentifier(app.getPackageName(), "launch");
        metrics.incrementMetricCounter(launch, "cold");
        metrics.recordMetricTimerEvent(launch, "firstDraw", 180);
        // deliverStartedServices is called between sending the metrics and reading the counters
        // and timings.
        central.deliverStartedServices();
        System.out.println("Metrics service counters: " + central.metrics.counters);
        System.out.println("Metrics service timings: " + central.metrics.timings);

        final OTAController controller = new OTAController(app);
        try {
            // Both OS and App types are named, and only the first manifest of the returned list is
            // used.
            final UpdateManifest manifest =
                    controller.checkForUpdates(UpdateCheckReason.UserInitiated, UpdateType.OS, UpdateType.App).get(0);
            System.out.println("Found: " + manifest.getUpdates());
            final CountDownLatch complete = new CountDownLatch(1);
            // The listener is registered before startInstallUpdates, and only a Complete state
            // counts the latch down; every other state is just printed.
            controller.registerUpdateStatusListener(manifest, status -> {
                System.out.println("Status: " + status.getState() + ", downloaded " + status.getDownloadProgress() + "%");
                if (status.getState() == UpdateState.Complete) {
                    complete.countDown();
                }
            });
            controller.startInstallUpdates(manifest);
            // await returns false after 10 seconds without Complete; the example goes on in either
            // case.
            complete.await(10, TimeUnit.SECONDS);
            System.out.println("OS installed at: " + controller.getLastOSInstallationDate());
            // This second check names no update types.
            System.out.println("Updates left: " + controller.checkForUpdates(UpdateCheckReason.UserInitiated));
        } finally {
            controller.close();
        }
        // isClosed is read after the finally block has closed the controller.
        System.out.println("Controller closed: " + controller.isClosed());
    }
}
