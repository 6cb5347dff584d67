// Stand-in for the management framework's SonicFSFile (outside code we do not have).
package com.bradetec.mx.config.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A file of the directory's file system.
 */
public class SonicFSFile
{
    private final String m_fullName;

    public SonicFSFile(String fullName)
    {
        m_fullName = fullName;
    }

    /** The full logical path, e.g. "/wsdl/service.wsdl". */
    public String getFullName()
    {
        return m_fullName;
    }

    /** A "sonicfs:" URL of the file. */
    public URL toURL() throws MalformedURLException
    {
        return new URL(null, "sonicfs://" + m_fullName, new java.net.URLStreamHandler()
        {
            protected java.net.URLConnection openConnection(URL u)
            {
                throw new UnsupportedOperationException("sonicfs URLs are read through SonicFSFileSystem");
            }
        });
    }

    public String toString()
    {
        return m_fullName;
    }
}
