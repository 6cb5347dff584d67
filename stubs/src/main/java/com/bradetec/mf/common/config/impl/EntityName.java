// Stand-in for the management framework's EntityName (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import java.util.ArrayList;

/**
 * A '/'-separated name, e.g. "/Containers/Container1".
 */
public class EntityName
{
    private final String m_name;

    public EntityName(String name)
    {
        m_name = name;
    }

    /** The non-empty components, e.g. {"Containers", "Container1"}. */
    public String[] getNameComponents()
    {
        ArrayList<String> c = new ArrayList<String>();
        for (String s : m_name.split("/"))
        {
            if (s.length() > 0)
            {
                c.add(s);
            }
        }
        return c.toArray(new String[c.size()]);
    }

    public String toString()
    {
        return m_name;
    }
}
