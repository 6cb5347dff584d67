// Stand-in for the management framework's Reference, an attribute value naming another element (outside code we do not have).
package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * An attribute value that refers to another configuration element by its full name.
 */
public class Reference implements Serializable
{
    private final String m_elementName;

    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public boolean equals(Object o)
    {
        return o instanceof Reference && String.valueOf(m_elementName).equals(String.valueOf(((Reference)o).m_elementName));
    }

    public int hashCode()
    {
        return String.valueOf(m_elementName).hashCode();
    }

    public String toString()
    {
        return m_elementName;
    }
}
