// Stand-in for the management framework's SonicFSFile (outside code we do not have).
package com.bradetec.mx.config.util;

/**
 * A file (or folder) of the directory's file system.
 */
public class SonicFSFile
{
    private final String m_fullName;
    private final boolean m_directory;

    public SonicFSFile(String fullName)
    {
        this(fullName, false);
    }

    public SonicFSFile(String fullName, boolean directory)
    {
        m_fullName = fullName;
        m_directory = directory;
    }

    /** The full logical path, e.g. "/wsdl/service.wsdl". */
    public String getFullName()
    {
        return m_fullName;
    }

    /** The last part of the path. */
    public String getName()
    {
        return m_fullName.substring(m_fullName.lastIndexOf('/') + 1);
    }

    public boolean isDirectory()
    {
        return m_directory;
    }

    /** The "sonicfs://" URL of the file, e.g. "sonicfs:///wsdl/service.wsdl". */
    public String toURL()
    {
        return "sonicfs://" + m_fullName;
    }

    public String toString()
    {
        return m_fullName;
    }
}
