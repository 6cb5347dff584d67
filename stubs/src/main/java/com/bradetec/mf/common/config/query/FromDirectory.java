// Stand-in for the management framework's query FromDirectory (outside code we do not have).
package com.bradetec.mf.common.config.query;

/**
 * The elements directly in one directory.
 */
public class FromDirectory extends From
{
    private final String m_folder;

    public FromDirectory(String folder)
    {
        m_folder = normalize(folder);
    }

    public String getDirectory()
    {
        return m_folder;
    }

    public boolean includes(String elementName, String elementType)
    {
        return parentOf(elementName).equals(m_folder);
    }
}
