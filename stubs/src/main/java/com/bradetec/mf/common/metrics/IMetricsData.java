// Stand-in for the management framework's IMetricsData (outside code we do not have).
package com.bradetec.mf.common.metrics;

/**
 * A set of metric values computed at one time.
 */
public interface IMetricsData
{
    IMetric[] getMetrics();

    long getCurrencyTimestamp();
}
