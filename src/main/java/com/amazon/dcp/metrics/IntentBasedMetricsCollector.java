/*
 * Turns each metric call into an intent built by the given MetricsServiceIntentFactory and starts
 * the metrics service with it, without waiting for any reply. When the factory is null, every
 * method logs an error and drops the metric. Durable timers send the client's wall-clock time at
 * start and at stop, and leave the elapsed time to the service.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * An {@link MetricsCollector} that sends data to metrics service using explicit intents.
 */
public class IntentBasedMetricsCollector implements MetricsCollector {
    private static final String TAG = IntentBasedMetricsCollector.class.toString();

    private final Context mContext;
    private final MetricsServiceIntentFactory mIntentFactory;

    /**
     * A null factory is accepted here; it is checked again on every call.
     */
    public IntentBasedMetricsCollector(Context context, MetricsServiceIntentFactory intentFactory) {
        mContext = context;
        mIntentFactory = intentFactory;
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier metricIdentifier, String... extraCounters) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            Intent intent = mIntentFactory.buildIncrementMetricWithExtraCountersIntent(metricIdentifier,
                    extraCounters);
            mContext.startService(intent);
        }
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier metricIdentifier, Map<String, Integer> extraCounters) {
        incrementExtraCounters(metricIdentifier, extraCounters);
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier metricIdentifier, Map<String, String> extraCounters) {
        incrementExtraCounters(metricIdentifier, extraCounters);
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier metricIdentifier, String timerName, long timeMs) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            Intent intent = mIntentFactory.buildRecordTimingIntent(metricIdentifier, timerName, timeMs);
            mContext.startService(intent);
        }
    }

    @Override
    public void startDurableTimer(MetricIdentifier metricIdentifier, String timerName) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            // The start time is read on the client when this method runs, not when the service
            // handles the intent.
            Intent intent = mIntentFactory.buildRecordStartTimerIntent(metricIdentifier, timerName,
                    System.currentTimeMillis());
            mContext.startService(intent);
        }
    }

    @Override
    public long stopDurableTimer(MetricIdentifier metricIdentifier, String timerName) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            Intent intent = mIntentFactory.buildRecordStopTimerIntent(metricIdentifier, timerName,
                    System.currentTimeMillis());
            mContext.startService(intent);
        }
        // Always 0: the duration is worked out by the service, not here.
        return 0;
    }

    @Override
    public long stopDurableTimer(MetricIdentifier metricIdentifier, String timerName, String... extraTimerNames) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            Intent intent = mIntentFactory.buildRecordStopTimerWithExtraIntent(metricIdentifier, timerName,
                    extraTimerNames,
                    System.currentTimeMillis());
            mContext.startService(intent);
        }
        return 0;
    }

    /**
     * Shared by both map-based methods. Unlike the string-array variant, it adds the calling
     * package name to the intent as an extra before starting the service.
     */
    private void incrementExtraCounters(MetricIdentifier metricIdentifier, Map<String, ? extends Object> extraCounters) {
        if (mIntentFactory == null) {
            Log.e(TAG, "Could not find metrics service, metric not recorded");
        } else {
            Intent incrementMetricWithExtraCountersIntent = mIntentFactory.buildIncrementMetricWithExtraCountersIntent(
                    metricIdentifier, extraCounters);
            incrementMetricWithExtraCountersIntent.putExtra("com.amazon.dcp.metrics.PACKAGE", mContext.getPackageName());
            mContext.startService(incrementMetricWithExtraCountersIntent);
        }
    }
}
