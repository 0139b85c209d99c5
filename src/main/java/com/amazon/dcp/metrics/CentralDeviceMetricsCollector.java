/*
 * Sends every metric call, in order, to two sinks: a LoggingMetricsCollector tagged with this
 * class name, and an IntentBasedMetricsCollector aimed at the metrics service found for the
 * context when the object is built.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

/**
 * An {@link MetricsCollector} that sends data to Central's {@link IMetricsService}.
 */
public class CentralDeviceMetricsCollector extends MultiSinkMetricsCollector {
    private static final String TAG = CentralDeviceMetricsCollector.class.getName();

    private final MetricsCollector[] mCollectors;

    public CentralDeviceMetricsCollector(Context context) {
        mCollectors = new MetricsCollector[] {
                new LoggingMetricsCollector(TAG),
                new IntentBasedMetricsCollector(context, MetricsServiceIntentFactory.findMetricsService(context))
        };
    }

    @Override
    protected MetricsCollector[] getCollectors() {
        return mCollectors;
    }
}
