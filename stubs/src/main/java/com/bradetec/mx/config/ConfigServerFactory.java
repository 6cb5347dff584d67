// Stand-in for the management framework's config API ConfigServerFactory (outside code we do not have).
package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mx.config.impl.ConfigServerImpl;

/**
 * Makes config servers over a directory service.
 */
public final class ConfigServerFactory
{
    private ConfigServerFactory()
    {
    }

    public static IConfigServer connectTransactedConfigServer(IDirectoryFileSystemService directoryService) throws ConfigServiceException
    {
        return new ConfigServerImpl(DirectoryServiceProxy.directoryOf(directoryService), true);
    }
}
