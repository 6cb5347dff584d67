// Stand-in for the management framework's ISampledStatistic (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic whose value its providers supply when the metrics are sampled.
 */
public interface ISampledStatistic extends IStatistic
{
}
