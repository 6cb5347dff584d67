// Stand-in for the management framework's IMetric (outside code we do not have).
package com.bradetec.mf.common.metrics;

/**
 * One metric value.
 */
public interface IMetric
{
    IMetricIdentity getMetricIdentity();

    long getValue();

    /** When the value was computed. */
    long getCurrencyTimestamp();
}
