// Stand-in for the management framework's StatisticsFactory (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

public class StatisticsFactory
{
}
