// Stand-in for the management framework's IAgentManagerBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

public interface IAgentManagerBean
{
}
