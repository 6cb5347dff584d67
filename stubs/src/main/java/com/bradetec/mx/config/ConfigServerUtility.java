// Stand-in for the management framework's config API ConfigServerUtility (outside code we do not have).
package com.bradetec.mx.config;

import java.io.File;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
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
}
