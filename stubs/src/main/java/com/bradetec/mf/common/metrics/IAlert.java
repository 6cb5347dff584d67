// Stand-in for the management framework's IAlert (outside code we do not have).
package com.bradetec.mf.common.metrics;

/**
 * A threshold alert on a metric.
 */
public interface IAlert
{
}
