/*
 * Resolves the service that BuildInfo.DCP_PACKAGE_NAME declares for ACTION_METRICS_SERVICE, keeps
 * its ComponentName and builds explicit intents for it. Each metric intent carries the
 * MetricIdentifier's domain and name. Counter intents add EXTRA_COUNTERS, and timer intents add a
 * timer name and a millisecond time. The constructor is private, so callers get instances only
 * from findMetricsService and must handle its null result.
 */
package com.amazon.dcp.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.amazon.dcp.common.BuildInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the metrics service of the Central Service and builds the explicit intents sent to it.
 */
public final class MetricsServiceIntentFactory {
    /** The action under which the Central Service declares its metrics service. */
    public static final String ACTION_METRICS_SERVICE = "com.amazon.dcp.metrics.action.METRICS_SERVICE";
    /**
     * The action tells the service which operation a delivered intent asks for; record, start and
     * stop timer intents all send their time under EXTRA_TIME_MS.
     */
    public static final String ACTION_INCREMENT_COUNTER = "com.amazon.dcp.metrics.action.INCREMENT_COUNTER";
    public static final String ACTION_RECORD_TIMING = "com.amazon.dcp.metrics.action.RECORD_TIMING";
    public static final String ACTION_START_TIMER = "com.amazon.dcp.metrics.action.START_TIMER";
    public static final String ACTION_STOP_TIMER = "com.amazon.dcp.metrics.action.STOP_TIMER";

    public static final String EXTRA_DOMAIN = "com.amazon.dcp.metrics.DOMAIN";
    public static final String EXTRA_METRIC_NAME = "com.amazon.dcp.metrics.METRIC_NAME";
    /** A String[] of counter names, or a map of counter names to counts or states. */
    public static final String EXTRA_COUNTERS = "com.amazon.dcp.metrics.COUNTERS";
    public static final String EXTRA_TIMER_NAME = "com.amazon.dcp.metrics.TIMER_NAME";
    public static final String EXTRA_EXTRA_TIMER_NAMES = "com.amazon.dcp.metrics.EXTRA_TIMER_NAMES";
    /** The time of a timing, or the current time for the durable timers, in milliseconds. */
    public static final String EXTRA_TIME_MS = "com.amazon.dcp.metrics.TIME_MS";

    /**
     * Set once by findMetricsService; every intent built afterwards targets this component.
     */
    private final ComponentName mService;

    private MetricsServiceIntentFactory(final ComponentName service) {
        mService = service;
    }

    /**
     * @return a factory for the Central Service's metrics service, or null if the device has none
     */
    public static MetricsServiceIntentFactory findMetricsService(final Context context) {
        // setPackage limits resolution to the Central Service package, so another app declaring
        // the same action is not matched.
        final Intent intent = new Intent(ACTION_METRICS_SERVICE).setPackage(BuildInfo.DCP_PACKAGE_NAME);
        final ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // resolveService returns null when nothing matches, and a match without serviceInfo is
        // also treated as no service.
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new MetricsServiceIntentFactory(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
    }

    /**
     * @return the explicit intent with which to bind to the metrics service
     */
    public Intent buildIntent() {
        // Carries only the action and component, with no metric extras; this is the intent for
        // binding, not for sending a metric.
        return new Intent(ACTION_METRICS_SERVICE).setComponent(mService);
    }

    public Intent buildIncrementMetricWithExtraCountersIntent(final MetricIdentifier metricIdentifier,
            final String[] extraCounters) {
        // Counter names go in as a String[] under the same EXTRA_COUNTERS key that the map
        // overload uses.
        return buildIntent(ACTION_INCREMENT_COUNTER, metricIdentifier).putExtra(EXTRA_COUNTERS, extraCounters);
    }

    public Intent buildIncrementMetricWithExtraCountersIntent(final MetricIdentifier metricIdentifier,
            final Map<String, ?> extraCounters) {
        // The map is copied into a HashMap, which is Serializable and fits putExtra. Later changes
        // to the caller's map do not reach the intent.
        return buildIntent(ACTION_INCREMENT_COUNTER, metricIdentifier)
                .putExtra(EXTRA_COUNTERS, new HashMap<String, Object>(extraCounters));
    }

    public Intent buildRecordTimingIntent(final MetricIdentifier metricIdentifier, final String timerName,
            final long timeMs) {
        return buildTimerIntent(ACTION_RECORD_TIMING, metricIdentifier, timerName, timeMs);
    }

    public Intent buildRecordStartTimerIntent(final MetricIdentifier metricIdentifier, final String timerName,
            final long nowMs) {
        return buildTimerIntent(ACTION_START_TIMER, metricIdentifier, timerName, nowMs);
    }

    public Intent buildRecordStopTimerIntent(final MetricIdentifier metricIdentifier, final String timerName,
            final long nowMs) {
        return buildTimerIntent(ACTION_STOP_TIMER, metricIdentifier, timerName, nowMs);
    }

    public Intent buildRecordStopTimerWithExtraIntent(final MetricIdentifier metricIdentifier,
            final String timerName, final String[] extraTimerNames, final long nowMs) {
        // Builds the plain stop intent first and adds the extra timer names, so the service sees
        // ACTION_STOP_TIMER with both the main and extra names.
        return buildRecordStopTimerIntent(metricIdentifier, timerName, nowMs)
                .putExtra(EXTRA_EXTRA_TIMER_NAMES, extraTimerNames);
    }

    private Intent buildTimerIntent(final String action, final MetricIdentifier metricIdentifier,
            final String timerName, final long timeMs) {
        return buildIntent(action, metricIdentifier).putExtra(EXTRA_TIMER_NAME, timerName)
                .putExtra(EXTRA_TIME_MS, timeMs);
    }

    private Intent buildIntent(final String action, final MetricIdentifier metricIdentifier) {
        // A null MetricIdentifier throws NullPointerException at getDomain.
        return new Intent(action).setComponent(mService)
                .putExtra(EXTRA_DOMAIN, metricIdentifier.getDomain())
                .putExtra(EXTRA_METRIC_NAME, metricIdentifier.getName());
    }
}
