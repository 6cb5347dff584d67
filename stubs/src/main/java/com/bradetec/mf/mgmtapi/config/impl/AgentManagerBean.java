// Stand-in for the management framework's AgentManagerBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;

/**
 * The agent manager's configuration (type MF_AGENT_MANAGER), kept as "_Default" in the folder
 * named for it.
 */
public class AgentManagerBean extends MgmtBeanBase implements IAgentManagerBean
{
    public AgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public void createBean(String name, String type, String configVersion, String productVersion) throws MgmtException
    {
        super.createBean(name + "/_Default", type, configVersion, productVersion);
    }

    public void loadBean(String name, String type) throws MgmtException
    {
        super.loadBean(name + "/_Default", type);
    }
}
