// Stand-in for the management framework's ISampledStatistic (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

public interface ISampledStatistic
{
}
