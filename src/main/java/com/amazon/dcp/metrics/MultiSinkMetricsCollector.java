/*
 * Sends each metric call to every collector that getCollectors returns, in array order, so
 * subclasses only have to supply the array. Extra counter names from the string form and the keys
 * of the state map are validated once, before any collector is called, so a bad name reaches none
 * of them. Both stop timer methods ignore the collectors' results and return 0.
 */
package com.amazon.dcp.metrics;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.CollectionHelpers;

import java.util.Map;

/**
 * A {@link MetricsCollector} which combines multiple underlying collectors.
 */
public abstract class MultiSinkMetricsCollector implements MetricsCollector {
    @Override
    public void incrementMetricCounter(final MetricIdentifier metricIdentifier, final String... extraCounters) {
        validateExtraCounterNames(extraCounters);
        for (final MetricsCollector collector : getCollectors()) {
            collector.incrementMetricCounter(metricIdentifier, extraCounters);
        }
    }

    /**
     * Each name is rejected if it equals "counter" or contains a colon, with
     * IllegalArgumentException as the failure type; for example, "load:ok" fails. An empty array
     * skips the checks.
     */
    private void validateExtraCounterNames(final String... counterNames) {
        if (counterNames.length != 0) {
            for (final String counterName : counterNames) {
                Checks.checkNotEquals("counter", counterName, IllegalArgumentException.class, "Illegal extra counter name: counter");
                Checks.checkFalse(counterName.contains(":"), IllegalArgumentException.class, "Extra counter name may not contain a colon: " + counterName);
            }
        }
    }

    @Override
    public void incrementMetricCounter(final MetricIdentifier metricIdentifier, final Map<String, Integer> extraCounters) {
        // The map with Integer values is passed on without any name checks.
        for (final MetricsCollector collector : getCollectors()) {
            collector.incrementMetricCounter(metricIdentifier, extraCounters);
        }
    }

    @Override
    public void incrementStateMetricCounter(final MetricIdentifier metricIdentifier, final Map<String,String> extraCounters) {
        // Only the keys are checked; a null map fails on keySet before any collector is called.
        validateExtraCounterNames(CollectionHelpers.toArray(extraCounters.keySet(), String.class));
        for (final MetricsCollector collector : getCollectors()) {
            collector.incrementStateMetricCounter(metricIdentifier, extraCounters);
        }
    }

    @Override
    public void recordMetricTimerEvent(final MetricIdentifier metricIdentifier,
            final String timerName, final long timeMs) {
        for (final MetricsCollector collector : getCollectors()) {
            collector.recordMetricTimerEvent(metricIdentifier, timerName, timeMs);
        }
    }

    @Override
    public void startDurableTimer(final MetricIdentifier metricIdentifier, final String timerName) {
        for (final MetricsCollector collector : getCollectors()) {
            collector.startDurableTimer(metricIdentifier, timerName);
        }
    }

    @Override
    public long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName) {
        for (final MetricsCollector collector : getCollectors()) {
            collector.stopDurableTimer(metricIdentifier, timerName);
        }
        // Each collector's return value is discarded and 0 is returned.
        return 0L;
    }

    @Override
    public long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName, final String... extraTimerNames) {
        for (final MetricsCollector collector : getCollectors()) {
            collector.stopDurableTimer(metricIdentifier, timerName, extraTimerNames);
        }
        return 0L;
    }

    /**
     * Called once per metric call, so it may return the same array each time, as
     * CentralDeviceMetricsCollector does.
     */
    protected abstract MetricsCollector[] getCollectors();
}
