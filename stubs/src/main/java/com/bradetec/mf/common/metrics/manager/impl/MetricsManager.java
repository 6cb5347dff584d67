// Stand-in for the management framework's MetricsManager (outside code we do not have).
package com.bradetec.mf.common.metrics.manager.impl;

public class MetricsManager
{
}
