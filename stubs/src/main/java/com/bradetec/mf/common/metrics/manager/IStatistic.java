// Stand-in for the management framework's IStatistic (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

public interface IStatistic
{
}
