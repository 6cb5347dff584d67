// Stand-in for the management framework's SonicFSFileSystem, the directory's file store (outside code we do not have).
package com.bradetec.mx.config.util;

import java.nio.charset.StandardCharsets;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;

/**
 * Files kept by the directory service (certificates, WSDL documents, ...).
 */
public class SonicFSFileSystem
{
    private final InMemoryDirectory m_directory;
    private final String m_user;

    public SonicFSFileSystem(IDirectoryFileSystemService directoryService, String user)
    {
        m_directory = DirectoryServiceProxy.directoryOf(directoryService);
        m_user = user;
    }

    public boolean exists(String path)
    {
        return m_directory.fileExists(path) || m_directory.directoryExists(path);
    }

    public byte[] getContentBytes(String path) throws SonicFSException
    {
        byte[] b = m_directory.getFile(path);
        if (b == null)
        {
            throw new SonicFSException("File " + path + " does not exist");
        }
        return b;
    }

    public void createFile(String path, String content) throws SonicFSException
    {
        if (m_directory.fileExists(path))
        {
            throw new SonicFSException("File " + path + " exists");
        }
        m_directory.putFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the file's content; a missing file is created only if create is true. */
    public void updateFile(String path, String content, boolean create) throws SonicFSException
    {
        if (!create && !m_directory.fileExists(path))
        {
            throw new SonicFSException("File " + path + " does not exist");
        }
        m_directory.putFile(path, content.getBytes(StandardCharsets.UTF_8));
    }
}
