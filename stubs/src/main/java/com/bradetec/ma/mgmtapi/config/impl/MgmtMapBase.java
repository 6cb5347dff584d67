// Stand-in for the management API's MgmtMapBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

/**
 * A keyed collection inside a bean: the nested attribute map stored under a name in its parent.
 * Entries are groups of attributes (stored as their maps) or references to other beans' elements
 * (read back as beans).
 */
public class MgmtMapBase extends MgmtAttributeAccess implements IMgmtMapBase
{
    protected final IMgmtBase m_parent;
    private final String m_name;
    private IAttributeMap m_map;

    public MgmtMapBase(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
    {
        m_parent = parent;
        m_name = name;
        IAttributeMap parentMap = parent.getAttributeMap();
        try
        {
            Object value = parentMap.getAttribute(name);
            if (value instanceof IAttributeMap)
            {
                m_map = (IAttributeMap)value;
            }
            else if (createIfNeeded || value == null)
            {
                m_map = parentMap.createAttributeMap(name);
                parentMap.setAttribute(name, m_map);
            }
            else
            {
                throw new MgmtException("Attribute " + name + " is not a map");
            }
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to reach map " + name, ex);
        }
    }

    public String getName()
    {
        return m_name;
    }

    public IMgmtBase getParent()
    {
        return m_parent;
    }

    public MgmtBeanFactory getMgmtBeanFactory()
    {
        return m_parent.getMgmtBeanFactory();
    }

    public IConfigBean getConfigBean()
    {
        return m_parent.getConfigBean();
    }

    public IAttributeMap getAttributeMap()
    {
        return m_map;
    }

    /** The name of the element the map belongs to. */
    public String getConfigBeanName()
    {
        IConfigBean bean = getConfigBean();
        return bean == null ? null : bean.getName();
    }

    /** The entry under the key: a bean for a reference, else the stored value. */
    protected Object getAttribute(String key) throws MgmtException
    {
        Object value = super.getAttribute(key);
        if (value instanceof IConfigBean)
        {
            return getMgmtBeanFactory().createBeanObject((IConfigBean)value);
        }
        return value;
    }

    /** Stores an entry: a bean as a reference to its element, a group as its map. */
    public void add(String key, Object value) throws MgmtException
    {
        if (value instanceof IMgmtBeanBase)
        {
            value = ((IMgmtBeanBase)value).getConfigBean();
        }
        setAttribute(key, value);
    }

    public void delete(String key) throws MgmtException
    {
        removeAttribute(key);
    }

    public void addItem(String key, IMgmtBeanBase item) throws MgmtException
    {
        add(key, item);
    }

    public void deleteItem(String key) throws MgmtException
    {
        delete(key);
    }

    public Object getItem(String key) throws MgmtException
    {
        return getAttribute(key);
    }

    /** The keys of the entries, in order. */
    public List getKeyNames() throws MgmtException
    {
        try
        {
            List keys = new ArrayList(m_map.keySet());
            Collections.sort(keys);
            return keys;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to list map " + m_name, ex);
        }
    }
}
