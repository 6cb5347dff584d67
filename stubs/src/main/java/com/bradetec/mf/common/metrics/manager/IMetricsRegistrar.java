// Stand-in for the management framework's IMetricsRegistrar (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * Where a component registers the statistics behind its enabled metrics.
 */
public interface IMetricsRegistrar
{
    void registerMetric(IMetricIdentity id, IStatistic statistic);

    void unregisterMetric(IMetricIdentity id);

    void unregisterMetric(IMetricIdentity id, IStatistic statistic);

    /** True if this (instance) metric was enabled. */
    boolean isInstanceEnabled(IMetricIdentity id);
}
