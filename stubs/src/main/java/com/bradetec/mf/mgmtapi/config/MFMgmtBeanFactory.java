// Stand-in for the management framework's MFMgmtBeanFactory (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;

/**
 * The bean factory of the management framework's own configurations (containers, directory
 * service, agent manager, authentication domains); product factories extend it.
 * TODO(mfmx): the MF bean methods (get/create/saveContainerBean, ...DirectoryServiceBean,
 * ...AgentManagerBean, ...AuthenticationDomainBean, exportContainerBootConfiguration) are to be
 * built on MgmtBeanFactory/MgmtBeanBase of the console stand-in once those exist.
 */
public class MFMgmtBeanFactory extends MgmtBeanFactory
{
    public MFMgmtBeanFactory()
    {
        super();
    }
}
