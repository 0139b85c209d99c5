/*
 * Implements MetricsCollector by writing one info-level log line per call under the constructor's
 * tag. Each line names the method, the identifier as domain:name and the other arguments; nothing
 * is stored or sent anywhere.
 */
package com.amazon.dcp.metrics;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * A {@link MetricsCollector} that writes each call to the Android log.
 */
public class LoggingMetricsCollector implements MetricsCollector {
    private final String mTag;

    public LoggingMetricsCollector(final String tag) {
        mTag = tag;
    }

    @Override
    public void incrementMetricCounter(final MetricIdentifier metricIdentifier, final String... extraCounters) {
        // Arrays.toString renders the counters as, for example, [cold, warm], and renders a null
        // array as "null".
        Log.i(mTag, "incrementMetricCounter " + metricIdentifier + " " + Arrays.toString(extraCounters));
    }

    @Override
    public void incrementMetricCounter(final MetricIdentifier metricIdentifier, final Map<String, Integer> extraCounters) {
        Log.i(mTag, "incrementMetricCounter " + metricIdentifier + " " + extraCounters);
    }

    @Override
    public void incrementStateMetricCounter(final MetricIdentifier metricIdentifier, final Map<String, String> extraCounters) {
        Log.i(mTag, "incrementStateMetricCounter " + metricIdentifier + " " + extraCounters);
    }

    @Override
    public void recordMetricTimerEvent(final MetricIdentifier metricIdentifier, final String timerName, final long timeMs) {
        // The time is printed with an "ms" suffix, so (launch, "firstDraw", 180) logs "...
        // firstDraw 180ms".
        Log.i(mTag, "recordMetricTimerEvent " + metricIdentifier + " " + timerName + " " + timeMs + "ms");
    }

    @Override
    public void startDurableTimer(final MetricIdentifier metricIdentifier, final String timerName) {
        Log.i(mTag, "startDurableTimer " + metricIdentifier + " " + timerName);
    }

    @Override
    public long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName) {
        Log.i(mTag, "stopDurableTimer " + metricIdentifier + " " + timerName);
        // No timer is kept, so both stop methods return 0 instead of an elapsed time.
        return 0;
    }

    @Override
    public long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName, final String... extraTimerNames) {
        Log.i(mTag, "stopDurableTimer " + metricIdentifier + " " + timerName + " " + Arrays.toString(extraTimerNames));
        return 0;
    }
}
