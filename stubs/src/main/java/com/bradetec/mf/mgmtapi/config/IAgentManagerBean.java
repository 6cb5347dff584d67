// Stand-in for the management framework's IAgentManagerBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;

/**
 * The agent manager's configuration.
 */
public interface IAgentManagerBean extends IMgmtBeanBase
{
}
