// Stand-in for the management framework's config API attribute map implementation (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

/**
 * An attribute map of a bean, kept in memory. It knows its bean and its path in it.
 */
public class AttributeMapImpl extends HashMap implements IAttributeMap
{
    /** The bean this map belongs to (null for a detached map). */
    ConfigBeanImpl m_bean;
    /** The path of this map in its bean (empty for the bean itself). */
    IConfigPath m_path = ConfigFactory.createConfigPath();

    public AttributeMapImpl()
    {
    }

    AttributeMapImpl(ConfigBeanImpl bean, IConfigPath path)
    {
        m_bean = bean;
        m_path = path;
    }

    public Object getAttribute(String name)
    {
        return get(name);
    }

    public Object getAttribute(IConfigPath path)
    {
        Object node = this;
        for (int i = 0; i < path.size(); i++)
        {
            if (!(node instanceof IAttributeMap))
            {
                return null;
            }
            node = ((IAttributeMap)node).getAttribute(path.getComponent(i));
        }
        return node;
    }

    public void setAttribute(String name, Object value) throws ConfigServiceException
    {
        if (value == null)
        {
            remove(name);
            return;
        }
        put(name, adopt(name, value));
    }

    public void setAttribute(IConfigPath path, Object value) throws ConfigServiceException
    {
        parentFor(path, true).setAttribute(path.getLastComponent(), value);
    }

    public Object removeAttribute(String name) throws ConfigServiceException
    {
        return remove(name);
    }

    public Object removeAttribute(IConfigPath path) throws ConfigServiceException
    {
        AttributeMapImpl parent = parentFor(path, false);
        return parent == null ? null : parent.remove(path.getLastComponent());
    }

    /** A new map described as this map's child of that name; the caller puts it where it belongs. */
    public IAttributeMap createAttributeMap(String name) throws ConfigServiceException
    {
        return new AttributeMapImpl(m_bean, childPath(name));
    }

    public IAttributeList createAttributeList(String name) throws ConfigServiceException
    {
        AttributeListImpl l = new AttributeListImpl(m_bean, childPath(name));
        put(name, l);
        return l;
    }

    public Set getAttributeNames()
    {
        return new TreeSet(keySet());
    }

    public IAttributeDescription getAttributeDescription()
    {
        return m_bean == null ? null : m_bean.getConfigType().getAttributeDescription(m_path);
    }

    IConfigPath childPath(String name)
    {
        return ((IConfigPath)m_path.clone()).append(name);
    }

    /** Takes over a nested map or list value (so it knows its bean and path). */
    Object adopt(String name, Object value)
    {
        if (value instanceof AttributeMapImpl && !(value instanceof ConfigBeanImpl))
        {
            ((AttributeMapImpl)value).attach(m_bean, childPath(name));
        }
        else if (value instanceof AttributeListImpl)
        {
            ((AttributeListImpl)value).attach(m_bean, childPath(name));
        }
        return value;
    }

    void attach(ConfigBeanImpl bean, IConfigPath path)
    {
        m_bean = bean;
        m_path = path;
        for (Object k : keySet())
        {
            adopt((String)k, get(k));
        }
    }

    private AttributeMapImpl parentFor(IConfigPath path, boolean create) throws ConfigServiceException
    {
        AttributeMapImpl node = this;
        for (int i = 0; i < path.size() - 1; i++)
        {
            Object next = node.get(path.getComponent(i));
            if (next == null && create)
            {
                next = node.createAttributeMap(path.getComponent(i));
                node.put(path.getComponent(i), next);
            }
            if (!(next instanceof AttributeMapImpl))
            {
                if (create)
                {
                    throw new ConfigServiceException("\"" + path.getComponent(i) + "\" of " + path + " is not an attribute map");
                }
                return null;
            }
            node = (AttributeMapImpl)next;
        }
        return node;
    }

    /** A deep copy (detached); referenced beans are not copied. */
    public Object clone()
    {
        AttributeMapImpl c = new AttributeMapImpl();
        for (Object o : entrySet())
        {
            java.util.Map.Entry e = (java.util.Map.Entry)o;
            c.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    static Object copyValue(Object v)
    {
        if (v instanceof ConfigBeanImpl)
        {
            return v;
        }
        if (v instanceof AttributeMapImpl)
        {
            return ((AttributeMapImpl)v).clone();
        }
        if (v instanceof AttributeListImpl)
        {
            return ((AttributeListImpl)v).clone();
        }
        if (v instanceof byte[])
        {
            return ((byte[])v).clone();
        }
        return v;
    }

    public boolean equals(Object o)
    {
        return this == o;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
