// Stand-in for the management framework's IMetricsRegistrar (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

public interface IMetricsRegistrar
{
}
