// Stand-in for the management framework's MFMgmtBeanFactory (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.ConfigServerImpl;

/**
 * The bean factory of the management framework's own configurations (containers, directory
 * service, agent manager, authentication domains); product factories extend it.
 */
public class MFMgmtBeanFactory extends MgmtBeanFactory
{
    private static final String CONFIG_VERSION = "100";
    private static final String PRODUCT_VERSION = "7.6";

    public MFMgmtBeanFactory()
    {
        super();
        register("MF_CONTAINER", ContainerBean.class);
        register("MF_DIRECTORY_SERVICE", DirectoryServiceBean.class);
        register("MF_AGENT_MANAGER", AgentManagerBean.class);
        register("MF_AUTHENTICATION_DOMAIN", AuthenticationDomainBean.class);
    }

    private void register(String type, Class beanClass)
    {
        Map props = new HashMap();
        props.put("_TYPE", type);
        props.put("_C_VERSION", CONFIG_VERSION);
        props.put("_P_VERSION", PRODUCT_VERSION);
        props.put("_CLASS", beanClass);
        props.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(props);
    }

    // ------------------------------------------------------------ containers

    public IContainerBean getContainerBean(String name) throws MgmtException
    {
        ContainerBean bean = new ContainerBean(this);
        bean.loadBean(name, "MF_CONTAINER");
        return bean;
    }

    public IContainerBean createContainerBean(String name) throws MgmtException
    {
        ContainerBean bean = new ContainerBean(this);
        bean.createBean(name, "MF_CONTAINER", CONFIG_VERSION, PRODUCT_VERSION);
        return bean;
    }

    public void saveContainerBean(IContainerBean bean) throws MgmtException
    {
        saveBean(bean);
    }

    // ------------------------------------------------------------ directory service

    public IDirectoryServiceBean getDirectoryServiceBean(String name) throws MgmtException
    {
        DirectoryServiceBean bean = new DirectoryServiceBean(this);
        bean.loadBean(name, "MF_DIRECTORY_SERVICE");
        return bean;
    }

    public IDirectoryServiceBean createDirectoryServiceBean(String name) throws MgmtException
    {
        DirectoryServiceBean bean = new DirectoryServiceBean(this);
        bean.createBean(name, "MF_DIRECTORY_SERVICE", CONFIG_VERSION, PRODUCT_VERSION);
        return bean;
    }

    public void saveDirectoryServiceBean(IDirectoryServiceBean bean) throws MgmtException
    {
        saveBean(bean);
    }

    // ------------------------------------------------------------ agent manager

    public IAgentManagerBean getAgentManagerBean(String name) throws MgmtException
    {
        AgentManagerBean bean = new AgentManagerBean(this);
        bean.loadBean(name, "MF_AGENT_MANAGER");
        return bean;
    }

    public IAgentManagerBean createAgentManagerBean(String name) throws MgmtException
    {
        AgentManagerBean bean = new AgentManagerBean(this);
        bean.createBean(name, "MF_AGENT_MANAGER", CONFIG_VERSION, PRODUCT_VERSION);
        return bean;
    }

    public void saveAgentManagerBean(IAgentManagerBean bean) throws MgmtException
    {
        saveBean(bean);
    }

    // ------------------------------------------------------------ authentication domains

    public IAuthenticationDomainBean getAuthenticationDomainBean(String name) throws MgmtException
    {
        AuthenticationDomainBean bean = new AuthenticationDomainBean(this);
        bean.loadBean(name, "MF_AUTHENTICATION_DOMAIN");
        return bean;
    }

    public IAuthenticationDomainBean createAuthenticationDomainBean(String name) throws MgmtException
    {
        AuthenticationDomainBean bean = new AuthenticationDomainBean(this);
        bean.createBean(name, "MF_AUTHENTICATION_DOMAIN", CONFIG_VERSION, PRODUCT_VERSION);
        return bean;
    }

    public void saveAuthenticationDomainBean(IAuthenticationDomainBean bean) throws MgmtException
    {
        saveBean(bean);
    }

    // ------------------------------------------------------------ boot configuration

    /**
     * The boot file of a stored container: the container file the container stand-in starts from
     * (see ContainerSetup), naming the domain, the container, the component it hosts and that
     * component's configuration, followed by the domain's configurations.
     */
    public String exportContainerBootConfiguration(IContainerBean container, String domainName) throws MgmtException
    {
        IConfigServer server = getConfigServer();
        if (!(server instanceof ConfigServerImpl))
        {
            throw new MgmtException("The configuration server keeps no directory to export from");
        }
        StringWriter out = new StringWriter();
        try (PrintWriter w = new PrintWriter(out))
        {
            ContainerSetup.writeBootConfiguration(w, ((ConfigServerImpl)server).getDirectory(), domainName,
                                                  container.getConfigBeanName());
        }
        return out.toString();
    }
}
