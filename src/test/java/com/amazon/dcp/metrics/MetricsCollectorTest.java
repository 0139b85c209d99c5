/*
 * Checks that CentralDeviceMetricsCollector turns counter, state and timer calls into requests
 * that the metrics service records under "domain:name:key" names. Reserved or colon-containing
 * keys must be refused before any service is started. A second test shows
 * IntentBasedMetricsCollector sends nothing when no metrics service is found. Requests travel as
 * started services, so nothing is recorded until deliverStartedServices hands them over.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.amazon.dcp.StandInCentralService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/** Metrics through CentralDeviceMetricsCollector to the metrics service. */
@RunWith(RobolectricTestRunner.class)
public class MetricsCollectorTest {
    /**
     * Domain "my.app" and name "launch" make up the "my.app:launch" prefix of every recorded key
     * below.
     */
    private static final MetricIdentifier LAUNCH = new MetricIdentifier("my.app", "launch");

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void callsReachTheMetricsServiceWithTheirValues() {
        final StandInCentralService central = StandInCentralService.install(1);
        final CentralDeviceMetricsCollector collector = new CentralDeviceMetricsCollector(mApp);

        // Nine calls follow in all; the log check at the end expects exactly one log entry per
        // call.
        collector.incrementMetricCounter(LAUNCH, "cold");
        collector.incrementMetricCounter(LAUNCH);
        collector.incrementMetricCounter(LAUNCH, Collections.singletonMap("retries", 2));
        collector.incrementStateMetricCounter(LAUNCH, Collections.singletonMap("screen", "home"));
        collector.recordMetricTimerEvent(LAUNCH, "draw", 42);
        collector.startDurableTimer(LAUNCH, "session");
        // Stopping with a second name records the same elapsed time under both "session" and
        // "total", which the equality check below compares.
        collector.stopDurableTimer(LAUNCH, "session", "total");
        collector.startDurableTimer(LAUNCH, "load");
        // Without an extra name, the duration is recorded once, under "load" only.
        collector.stopDurableTimer(LAUNCH, "load");
        // Until this runs, the started-service requests sit undelivered and the metrics maps stay
        // empty.
        central.deliverStartedServices();

        assertEquals(Integer.valueOf(2), central.metrics.counters.get("my.app:launch:counter"));
        assertEquals(Integer.valueOf(1), central.metrics.counters.get("my.app:launch:cold"));
        assertEquals(Integer.valueOf(2), central.metrics.counters.get("my.app:launch:retries"));
        assertEquals("home", central.metrics.states.get("my.app:launch:screen"));
        assertEquals(Arrays.asList(42L), central.metrics.timings.get("my.app:launch:draw"));
        assertEquals(central.metrics.timings.get("my.app:launch:session"), central.metrics.timings.get("my.app:launch:total"));
        assertEquals(1, central.metrics.timings.get("my.app:launch:load").size());
        // One log entry for each of the nine calls above.
        assertEquals(9, ShadowLog.getLogsForTag(CentralDeviceMetricsCollector.class.getName()).size());
    }

    @Test
    public void reservedAndColonNamesAreRefusedBeforeAnythingIsSent() {
        StandInCentralService.install(1);
        final CentralDeviceMetricsCollector collector = new CentralDeviceMetricsCollector(mApp);

        // "counter" is refused as an explicit key, even next to the valid "ok". So is any key or
        // state name containing a colon, the character that separates the parts of recorded names.
        expectRefused(() -> collector.incrementMetricCounter(LAUNCH, "ok", "counter"));
        expectRefused(() -> collector.incrementMetricCounter(LAUNCH, "a:b"));
        expectRefused(() -> collector.incrementStateMetricCounter(LAUNCH, Collections.singletonMap("a:b", "x")));
        // No started service at all proves each refusal happens before anything is sent.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void nothingIsSentWithoutAMetricsService() {
        // No service is installed in this test, so findMetricsService finds none and the collector
        // has nowhere to send.
        final IntentBasedMetricsCollector collector =
                new IntentBasedMetricsCollector(mApp, MetricsServiceIntentFactory.findMetricsService(mApp));
        collector.incrementMetricCounter(LAUNCH, "cold");
        collector.incrementStateMetricCounter(LAUNCH, Collections.singletonMap("screen", "home"));
        collector.recordMetricTimerEvent(LAUNCH, "draw", 42);
        collector.startDurableTimer(LAUNCH, "session");
        // With no service, stopping a timer returns 0 rather than a measured duration.
        assertEquals(0, collector.stopDurableTimer(LAUNCH, "session", "total"));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    private static void expectRefused(final Runnable call) {
        try {
            call.run();
            fail();
        } catch (final IllegalArgumentException expected) {
            // refused
        }
    }
}
