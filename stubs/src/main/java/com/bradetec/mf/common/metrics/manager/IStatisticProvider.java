// Stand-in for the management framework's IStatisticProvider (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

public interface IStatisticProvider
{
}
