// Stand-in for the management framework's ContainerBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IContainerBean;

/**
 * A container's configuration (type MF_CONTAINER), kept under the container's own path:
 * CONTAINER_NAME, HOSTS_DIRECTORY_SERVICE, the CONNECTION group (CONNECTIONURLS, DEFAULT_USER,
 * DEFAULT_PASSWORD, MANAGEMENT_NODE) and the COMPONENTS map, whose entries hold CONFIG_REF (the
 * component's configuration) and AUTO_START.
 */
public class ContainerBean extends MgmtBeanBase implements IContainerBean
{
    public ContainerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /** A new container is named after the last part of its path. */
    public void createBean(String name, String type, String configVersion, String productVersion) throws MgmtException
    {
        super.createBean(name, type, configVersion, productVersion);
        setStringAttribute("CONTAINER_NAME", getConfigBeanNameTail());
    }

    public IConnectionType getConnection() throws MgmtException
    {
        return new ConnectionType(this, "CONNECTION", getAttribute("CONNECTION") == null);
    }

    public IComponentsType getComponents() throws MgmtException
    {
        return new ComponentsType(this, "COMPONENTS", false);
    }

    public void setHostsDirectoryService(boolean hosts) throws MgmtException
    {
        setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", hosts);
    }

    public static class ConnectionType extends MgmtSubBeanBase implements IConnectionType
    {
        public ConnectionType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
        {
            super(parent, name, createIfNeeded);
        }

        public void setConnectionURLs(String urls) throws MgmtException
        {
            setStringAttribute("CONNECTIONURLS", urls);
        }

        public void setDefaultUser(String user) throws MgmtException
        {
            setStringAttribute("DEFAULT_USER", user);
        }

        public void setDefaultPassword(String password) throws MgmtException
        {
            setStringAttribute("DEFAULT_PASSWORD", password);
        }

        public void setManagementNode(String node) throws MgmtException
        {
            setStringAttribute("MANAGEMENT_NODE", node);
        }
    }

    public static class ComponentsType extends MgmtMapBase implements IComponentsType
    {
        public ComponentsType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
        {
            super(parent, name, createIfNeeded);
        }

        /** A detached entry; addEntry stores it under the component's name. */
        public IStartupParams createEntry() throws MgmtException
        {
            return new StartupParams(this, "entry", true);
        }

        public void addEntry(String name, IStartupParams entry) throws MgmtException
        {
            add(name, entry);
        }
    }

    public static class StartupParams extends MgmtSubBeanBase implements IStartupParams
    {
        public StartupParams(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
        {
            super(parent, name, createIfNeeded);
        }

        public void setConfigRef(IMgmtBeanBase config) throws MgmtException
        {
            setReferenceAttribute("CONFIG_REF", config);
        }

        public void setAutoStart(boolean autoStart) throws MgmtException
        {
            setBooleanAttribute("AUTO_START", autoStart);
        }
    }
}
