// Stand-in for the management framework's DirectoryServiceProxy (outside code we do not have).
package com.bradetec.mf.jmx.client;

import javax.management.ObjectName;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;

/**
 * The domain's directory service reached through a connector; in this process that is the
 * in-memory directory.
 */
public class DirectoryServiceProxy implements IDirectoryAdminService
{
    private final JMSConnectorClient m_connector;
    private final ObjectName m_name;

    public DirectoryServiceProxy(JMSConnectorClient connector, ObjectName name)
    {
        m_connector = connector;
        m_name = name;
    }

    public InMemoryDirectory getDirectory()
    {
        return InMemoryDirectory.getDirectory();
    }

    /** The directory behind a directory service handle. */
    public static InMemoryDirectory directoryOf(IDirectoryFileSystemService service)
    {
        return InMemoryDirectory.getDirectory();
    }

    public String toString()
    {
        return String.valueOf(m_name);
    }
}
