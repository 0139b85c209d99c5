package com.amazon.dcp.metrics;

import java.util.Map;

/**
 * An API that clients use for reporting metrics related data.
 */
public interface MetricsCollector {
    /**
     * Increment a metric counter that comes bundled with DCP.
     * @param metricIdentifier identifier for the counter to be incremented.
     * @param extraCounters set of additional custom counters to be incremented.
     */
    void incrementMetricCounter(final MetricIdentifier metricIdentifier, final String... extraCounters);

    /**
     * Increment a metric counter that comes bundled with DCP.
     * @param metricIdentifier identifier for the counter to be incremented.
     * @param extraCounters set of additional custom counters to be incremented.
     */
    void incrementMetricCounter(final MetricIdentifier metricIdentifier, final Map<String, Integer> extraCounters);

    /**
     * Assign a state string to a counter
     * @param metricIdentifier identifier for counter container
     * @param extraCounters {@link Map} of counter name to state
     */
    void incrementStateMetricCounter(final MetricIdentifier metricIdentifier, final Map<String,String> extraCounters);

    /**
     * Record a time value into a stored set.
     * @param metricIdentifier identifier for the metric to store the timing in.
     * @param timerName id of the timing metric event.
     * @param timeMs time elapsed in milliseconds.
     */
    void recordMetricTimerEvent(final MetricIdentifier metricIdentifier, final String timerName, final long timeMs);

    /**
     * Start a durable timer event.
     * @param metricIdentifier identifier for the metric to store the timing in.
     * @param timerName id of the timing metric event.
     */
    void startDurableTimer(final MetricIdentifier metricIdentifier, final String timerName);

    /**
     * Stop a durable timer event. Store the response into the timer associated with {@code metricsIdentifier}, {@code timerName}.
     * @param metricIdentifier identifier for the metric to store the timing in.
     * @param timerName id of the timing metric event.
     * @return the time elapsed. Note: If you are capturing this value, it will likely not be a true-value.
     */
    long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName);

    /**
     * Stop a durable timer event. Store the response into the timer associated with {@code metricsIdentifier}, {@code timerName}.
     * @param metricIdentifier identifier for the metric to store the timing in.
     * @param timerName id of the timing metric event.
     * @param extraTimerNames {@code String} array of additional names to be associated with {@code timerName}.
     * @return the time elapsed. Note: If you are capturing this value, it will likely not be a true-value.
     */
    long stopDurableTimer(final MetricIdentifier metricIdentifier, final String timerName, final String... extraTimerNames);
}
