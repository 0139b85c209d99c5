package com.amazon.dcp.metrics;

import android.os.ParcelFileDescriptor;

/** The Central Service's metrics service, as bound by CrashDetectionHelper. */
interface IMetricsService {
    /** Hands over a crash report of the given domain; true once the service has taken it. */
    boolean sendCrashReport(in ParcelFileDescriptor report, String domain);
}
