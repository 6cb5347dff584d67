// Stand-in for the management API's attribute meta data (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.mx.config.IAttributeDescription;

/**
 * An attribute's name with its description from the config type.
 */
public class MgmtAttributeMetaData implements IMgmtAttributeMetaData
{
    private final String m_name;
    private final IAttributeDescription m_description;

    public MgmtAttributeMetaData(String name, IAttributeDescription description)
    {
        m_name = name;
        m_description = description;
    }

    public String getName()
    {
        return m_name;
    }

    public Object getAttributeDescription()
    {
        return m_description;
    }

    public String toString()
    {
        return m_name;
    }
}
