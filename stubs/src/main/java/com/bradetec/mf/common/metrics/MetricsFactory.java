// Stand-in for the management framework's MetricsFactory (outside code we do not have).
package com.bradetec.mf.common.metrics;

import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.impl.MetricInfo;

/**
 * Makes metric identities and infos.
 */
public final class MetricsFactory
{
    private MetricsFactory()
    {
    }

    public static IMetricIdentity createMetricIdentity(String[] components)
    {
        return new MetricIdentity(components);
    }

    /** From a dot-separated name. */
    public static IMetricIdentity createMetricIdentity(String name)
    {
        return new MetricIdentity(name.split("\\."));
    }

    /** The identity of an instance (or child) of a metric. */
    public static IMetricIdentity createMetricIdentity(IMetricIdentity parent, String child)
    {
        String[] p = parent.getNameComponents();
        String[] c = new String[p.length + 1];
        System.arraycopy(p, 0, c, 0, p.length);
        c[p.length] = child;
        return new MetricIdentity(c);
    }

    /**
     * @param defaultAlerts alerts enabled when the metric is enabled (may be null)
     */
    public static IMetricInfo createMetricInfo(IMetricIdentity id, short valueType, String description, IAlert[] defaultAlerts,
                                               boolean isInstanceMetric, boolean isDynamic)
    {
        return new MetricInfo(id, valueType, description, isInstanceMetric, isDynamic, false, false, null);
    }

    public static IMetricInfo createMetricInfo(IMetricIdentity id, short valueType, String description, IAlert[] defaultAlerts,
                                               boolean isInstanceMetric, boolean isDynamic, boolean supportsHighThresholdAlerts,
                                               boolean supportsLowThresholdAlerts, String units)
    {
        return new MetricInfo(id, valueType, description, isInstanceMetric, isDynamic, supportsHighThresholdAlerts,
                              supportsLowThresholdAlerts, units);
    }
}
