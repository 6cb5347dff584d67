// Stand-in for the management framework's IMetricInfo (outside code we do not have).
package com.bradetec.mf.common.metrics;

/**
 * Describes a metric. Value types: 0 the value, 4 the maximum, 5 the average per update, 8 per
 * second and 10 per minute over the collection interval.
 */
public interface IMetricInfo
{
    short VALUE = 0;
    short MAXIMUM = 4;
    short AVERAGE = 5;
    short PER_SECOND = 8;
    short PER_MINUTE = 10;

    IMetricIdentity getMetricIdentity();

    short getValueType();

    String getDescription();

    boolean isInstanceMetric();

    boolean isDynamic();

    boolean supportsHighThresholdAlerts();

    boolean supportsLowThresholdAlerts();

    String getUnits();
}
