// Stand-in for the management framework's IStatisticProvider (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

/**
 * Supplies the value of a sampled statistic when metrics are computed, and is told when the
 * statistics are reset.
 */
public interface IStatisticProvider
{
    void updateStatistic(ISampledStatistic statistic);

    void resetStatistic(ISampledStatistic statistic);
}
