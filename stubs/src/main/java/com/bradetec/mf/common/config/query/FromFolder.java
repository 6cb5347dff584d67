// Stand-in for the management framework's query FromFolder (outside code we do not have).
package com.bradetec.mf.common.config.query;

/**
 * The elements directly in one folder.
 */
public class FromFolder extends From
{
    private final String m_folder;

    public FromFolder(String folder)
    {
        m_folder = normalize(folder);
    }

    public String getFolder()
    {
        return m_folder;
    }

    public boolean includes(String elementName, String elementType)
    {
        return parentOf(elementName).equals(m_folder);
    }
}
