// Stand-in for the management API's attribute access shared by its bean bases (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

import java.math.BigDecimal;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

/**
 * Typed reads and writes of the attributes of one attribute map: the work behind the beans'
 * generated getters and setters. A typed getter throws AttributeNotFoundException when the
 * attribute has no value.
 */
public abstract class MgmtAttributeAccess implements IMgmtBase
{
    public abstract IAttributeMap getAttributeMap();

    protected Object getAttribute(String name) throws MgmtException
    {
        IAttributeMap map = getAttributeMap();
        if (map == null)
        {
            throw new MgmtException("No attributes to read " + name + " from");
        }
        try
        {
            return map.getAttribute(name);
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to read attribute " + name, ex);
        }
    }

    protected void setAttribute(String name, Object value) throws MgmtException
    {
        IAttributeMap map = getAttributeMap();
        if (map == null)
        {
            throw new MgmtException("No attributes to set " + name + " in");
        }
        if (value instanceof MgmtAttributeAccess)
        {
            value = ((MgmtAttributeAccess)value).getAttributeMap();
        }
        try
        {
            if (value == null)
            {
                map.removeAttribute(name);
            }
            else
            {
                map.setAttribute(name, value);
            }
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to set attribute " + name, ex);
        }
    }

    public void removeAttribute(String name) throws MgmtException
    {
        IAttributeMap map = getAttributeMap();
        try
        {
            if (map != null)
            {
                map.removeAttribute(name);
            }
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to remove attribute " + name, ex);
        }
    }

    private Object getRequired(String name) throws MgmtException
    {
        Object value = getAttribute(name);
        if (value == null)
        {
            throw new AttributeNotFoundException(name);
        }
        return value;
    }

    public String getStringAttribute(String name) throws MgmtException
    {
        Object value = getRequired(name);
        return value instanceof String ? (String)value : value.toString();
    }

    public void setStringAttribute(String name, String value) throws MgmtException
    {
        setAttribute(name, value);
    }

    public int getIntegerAttribute(String name) throws MgmtException
    {
        Object value = getRequired(name);
        return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public void setIntegerAttribute(String name, int value) throws MgmtException
    {
        setAttribute(name, Integer.valueOf(value));
    }

    public long getLongAttribute(String name) throws MgmtException
    {
        Object value = getRequired(name);
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
    }

    public void setLongAttribute(String name, long value) throws MgmtException
    {
        setAttribute(name, Long.valueOf(value));
    }

    public boolean getBooleanAttribute(String name) throws MgmtException
    {
        Object value = getRequired(name);
        return value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public void setBooleanAttribute(String name, boolean value) throws MgmtException
    {
        setAttribute(name, Boolean.valueOf(value));
    }

    public BigDecimal getBigDecimalAttribute(String name) throws MgmtException
    {
        Object value = getRequired(name);
        return value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString().trim());
    }

    public void setBigDecimalAttribute(String name, BigDecimal value) throws MgmtException
    {
        setAttribute(name, value);
    }

    /**
     * The bean over the element a reference attribute points at, or null when it is not set.
     */
    public IMgmtBeanBase getReferenceAttribute(String name) throws MgmtException
    {
        Object value = getAttribute(name);
        if (value == null)
        {
            return null;
        }
        if (!(value instanceof IConfigBean))
        {
            throw new MgmtException("Attribute " + name + " is not a reference");
        }
        return getMgmtBeanFactory().createBeanObject((IConfigBean)value);
    }

    /** Points a reference attribute at the element of a bean (null clears it). */
    public void setReferenceAttribute(String name, IMgmtBeanBase bean) throws MgmtException
    {
        setAttribute(name, bean == null ? null : bean.getConfigBean());
    }

    /** What the config type says about an attribute of this map. */
    public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException
    {
        IAttributeMap map = getAttributeMap();
        IAttributeDescription description = null;
        try
        {
            IAttributeDescription own = map == null ? null : map.getAttributeDescription();
            if (own != null)
            {
                description = own.getAttributeDescription(ConfigFactory.createConfigPath(name));
            }
        }
        catch (Exception ex)
        {
            throw new MgmtException("No meta data for attribute " + name, ex);
        }
        return new MgmtAttributeMetaData(name, description);
    }
}
