// Stand-in for the management console's DomainConnectionModel (outside code we do not have).
package com.bradetec.ma.gui.domain;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigServer;

/**
 * The console's connection to a domain: where and as whom, the directory service, the config
 * server made over it, and the utility that made the connection.
 */
public class DomainConnectionModel
{
    private final String m_domainName;
    private final String m_url;
    private final String m_userName;
    private final String m_password;
    private final ConfigServerUtility m_configServerUtility;
    private final IDirectoryFileSystemService m_directoryService;
    private final IConfigServer m_configServer;
    private final AgentManagerConnection m_agentManagerConnection;

    public DomainConnectionModel(String domainName, String url, String userName, String password,
                                 ConfigServerUtility configServerUtility, IDirectoryFileSystemService directoryService,
                                 IConfigServer configServer, AgentManagerConnection agentManagerConnection)
    {
        m_domainName = domainName;
        m_url = url;
        m_userName = userName;
        m_password = password;
        m_configServerUtility = configServerUtility;
        m_directoryService = directoryService;
        m_configServer = configServer;
        m_agentManagerConnection = agentManagerConnection;
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getUrl()
    {
        return m_url;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public ConfigServerUtility getConfigServerUtility()
    {
        return m_configServerUtility;
    }

    public IDirectoryFileSystemService getDirectoryService()
    {
        return m_directoryService;
    }

    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    public AgentManagerConnection getAgentManagerConnection()
    {
        return m_agentManagerConnection;
    }
}
