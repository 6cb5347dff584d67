// Stand-in for the management framework's config API ConfigServerUtility (outside code we do not have).
package com.bradetec.mx.config;

import java.io.File;
import java.util.Hashtable;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

/**
 * Connects to a domain's directory service. Here the directory is this process's in-memory
 * directory; connecting with a directory service file (see ConfigFile) loads that file into it.
 */
public class ConfigServerUtility
{
    private DirectoryServiceProxy m_directoryService;

    public ConfigServerUtility()
    {
    }

    /**
     * @param url the management broker URL (not used in process)
     * @param dsFile a directory service configuration file to load, or null/empty
     */
    public void connect(String url, String dsFile, String user, String password, boolean transacted) throws ConfigServiceException
    {
        try
        {
            if (dsFile != null && dsFile.length() > 0 && new File(dsFile).isFile())
            {
                new ConfigFile(new File(dsFile)).load(InMemoryDirectory.getDirectory());
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("Cannot load " + dsFile + ": " + e.getMessage(), e);
        }
        m_directoryService = new DirectoryServiceProxy(new JMSConnectorClient(), null);
    }

    public void disconnect()
    {
        m_directoryService = null;
    }

    public IDirectoryAdminService getDirectoryService()
    {
        return m_directoryService;
    }

    public String getDomain()
    {
        return InMemoryDirectory.getDirectory().getDomainName();
    }

    /**
     * Deletes what is at the path through the config server: the element of that name, or else
     * the folder with everything in it.
     */
    public void deleteBeanPath(IConfigServer server, String path) throws ConfigServiceException
    {
        if (server.loadConfigElement(path) != null)
        {
            server.removeConfigElement(path);
        }
        else if (server.pathExists(path))
        {
            server.deleteFolder(path);
        }
        else
        {
            throw new ConfigServiceException(path + " does not exist");
        }
    }

    /** A new connection to the domain's components, as the given user. */
    public IRemoteMBeanServer createMBeanServerConnection(String url, String user, String password)
    {
        Hashtable env = new Hashtable();
        env.put("BrokerURL", url);
        if (user != null)
        {
            env.put("DefaultUser", user);
        }
        if (password != null)
        {
            env.put("DefaultPassword", password);
        }
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(new JMSConnectorAddress(env), 60000);
        return client;
    }
}
