// Stand-in for the management framework's IStatistic (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic a component keeps up to date; registered metrics are computed from it.
 */
public interface IStatistic
{
    /** Adds the value (counters) or sets it (value statistics). */
    void updateValue(long value);

    /** The total of a counter or the current value of a value statistic. */
    long getCurrentValue();

    void reset();
}
