// Stand-in for the management framework's IMetricIdentity (outside code we do not have).
package com.bradetec.mf.common.metrics;

/**
 * The name of a metric: dot-separated components, e.g. "queue.messages.Count"; an instance
 * metric adds the instance as last component ("queue.messages.Count.SampleQ1").
 */
public interface IMetricIdentity
{
    String getName();

    /** The full name (same as getName). */
    String getAbsoluteName();

    String[] getNameComponents();
}
