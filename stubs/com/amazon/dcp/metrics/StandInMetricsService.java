/*
 * Records each started intent by action into public maps keyed "domain:metric:" plus a counter or
 * timer name. A counter intent with a name array adds one to a "counter" total and to each name;
 * one with a map adds its integer values and stores its other values as strings. Timings append
 * durations, and stop-timer pairs with the stored start time. The bound binder keeps each crash
 * report as UTF-8 text under its domain.
 */
package com.amazon.dcp.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not part of the library: the Central Service's metrics service. It records what each intent of
 * {@link MetricsServiceIntentFactory} carries, under "domain:metric:counter-or-timer" keys, and keeps the crash
 * reports handed to its {@link IMetricsService} by domain.
 */
public class StandInMetricsService extends Service {
    public final Map<String, Integer> counters = new ConcurrentHashMap<String, Integer>();
    public final Map<String, String> states = new ConcurrentHashMap<String, String>();
    public final Map<String, List<Long>> timings = new ConcurrentHashMap<String, List<Long>>();
    public final Map<String, String> crashReports = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> mTimerStarts = new ConcurrentHashMap<String, Long>();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String metric = intent.getStringExtra(MetricsServiceIntentFactory.EXTRA_DOMAIN) + ":"
                + intent.getStringExtra(MetricsServiceIntentFactory.EXTRA_METRIC_NAME) + ":";
        final String timer = metric + intent.getStringExtra(MetricsServiceIntentFactory.EXTRA_TIMER_NAME);
        final long timeMs = intent.getLongExtra(MetricsServiceIntentFactory.EXTRA_TIME_MS, 0);
        switch (intent.getAction()) {
        case MetricsServiceIntentFactory.ACTION_INCREMENT_COUNTER:
            final String[] names = intent.getStringArrayExtra(MetricsServiceIntentFactory.EXTRA_COUNTERS);
            if (names != null) {
                counters.merge(metric + "counter", 1, Integer::sum);
                for (final String name : names) {
                    counters.merge(metric + name, 1, Integer::sum);
                }
            } else {
                final Map<?, ?> map = (Map<?, ?>) intent.getSerializableExtra(MetricsServiceIntentFactory.EXTRA_COUNTERS);
                for (final Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getValue() instanceof Integer) {
                        counters.merge(metric + entry.getKey(), (Integer) entry.getValue(), Integer::sum);
                    } else {
                        states.put(metric + entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            break;
        case MetricsServiceIntentFactory.ACTION_RECORD_TIMING:
            record(timer, timeMs);
            break;
        case MetricsServiceIntentFactory.ACTION_START_TIMER:
            mTimerStarts.put(timer, timeMs);
            break;
        case MetricsServiceIntentFactory.ACTION_STOP_TIMER:
            final Long start = mTimerStarts.remove(timer);
            if (start != null) {
                record(timer, timeMs - start);
                final String[] extras = intent.getStringArrayExtra(MetricsServiceIntentFactory.EXTRA_EXTRA_TIMER_NAMES);
                for (final String extra : extras == null ? new String[0] : extras) {
                    record(metric + extra, timeMs - start);
                }
            }
            break;
        default:
            break;
        }
        return START_NOT_STICKY;
    }

    private void record(final String timer, final long timeMs) {
        timings.computeIfAbsent(timer, key -> new CopyOnWriteArrayList<Long>()).add(timeMs);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new IMetricsService.Stub() {
            @Override
            public boolean sendCrashReport(final ParcelFileDescriptor report, final String domain) {
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(report)) {
                    crashReports.put(domain, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    return true;
                } catch (final IOException e) {
                    return false;
                }
            }
        };
    }
}
