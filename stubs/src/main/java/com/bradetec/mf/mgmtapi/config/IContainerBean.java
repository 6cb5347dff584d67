// Stand-in for the management framework's IContainerBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * A container's configuration: how it connects to the domain and the components it hosts.
 */
public interface IContainerBean extends IMgmtBeanBase
{
    IConnectionType getConnection() throws MgmtException;

    IComponentsType getComponents() throws MgmtException;

    void setHostsDirectoryService(boolean hosts) throws MgmtException;

    /** How the container connects to the management broker. */
    interface IConnectionType
    {
        void setConnectionURLs(String urls) throws MgmtException;

        void setDefaultUser(String user) throws MgmtException;

        void setDefaultPassword(String password) throws MgmtException;

        void setManagementNode(String node) throws MgmtException;
    }

    /** The components deployed in the container, by name. */
    interface IComponentsType
    {
        IStartupParams createEntry() throws MgmtException;

        void addEntry(String name, IStartupParams entry) throws MgmtException;
    }

    /** One deployed component: its configuration and whether it starts with the container. */
    interface IStartupParams
    {
        void setConfigRef(IMgmtBeanBase config) throws MgmtException;

        void setAutoStart(boolean autoStart) throws MgmtException;
    }
}
