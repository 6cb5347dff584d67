// Stand-in for the management framework's config API attribute list implementation (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.util.ArrayList;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

/**
 * An attribute list of a bean, kept in memory.
 */
public class AttributeListImpl extends ArrayList implements IAttributeList
{
    ConfigBeanImpl m_bean;
    IConfigPath m_path = ConfigFactory.createConfigPath();

    public AttributeListImpl()
    {
    }

    AttributeListImpl(ConfigBeanImpl bean, IConfigPath path)
    {
        m_bean = bean;
        m_path = path;
    }

    public void addAttribute(Object value) throws ConfigServiceException
    {
        if (value instanceof AttributeMapImpl && !(value instanceof ConfigBeanImpl))
        {
            ((AttributeMapImpl)value).attach(m_bean, m_path);
        }
        add(value);
    }

    public IAttributeMap createAttributeMap(String itemName) throws ConfigServiceException
    {
        return new AttributeMapImpl(m_bean, ((IConfigPath)m_path.clone()).append(itemName));
    }

    public Object removeAttribute(int index) throws ConfigServiceException
    {
        return remove(index);
    }

    public boolean removeAttribute(Object value) throws ConfigServiceException
    {
        return remove(value);
    }

    public IAttributeDescription getAttributeDescription()
    {
        return m_bean == null ? null : m_bean.getConfigType().getAttributeDescription(m_path);
    }

    void attach(ConfigBeanImpl bean, IConfigPath path)
    {
        m_bean = bean;
        m_path = path;
        for (Object v : this)
        {
            if (v instanceof AttributeMapImpl && !(v instanceof ConfigBeanImpl))
            {
                ((AttributeMapImpl)v).attach(bean, path);
            }
        }
    }

    public Object clone()
    {
        AttributeListImpl c = new AttributeListImpl();
        for (Object v : this)
        {
            c.add(AttributeMapImpl.copyValue(v));
        }
        return c;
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
