package com.amazon.dcp.metrics;

/**
 * The name under which the metrics service files a metric: a domain (usually the package name) and a
 * metric name.
 */
public final class MetricIdentifier {
    private final String mDomain;
    private final String mName;

    public MetricIdentifier(final String domain, final String name) {
        mDomain = domain;
        mName = name;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mDomain + ":" + mName;
    }
}
