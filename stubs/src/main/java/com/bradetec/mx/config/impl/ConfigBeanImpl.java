// Stand-in for the management framework's config API ConfigBeanImpl (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.util.Set;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

/**
 * A configuration bean kept in memory; it is read from and stored to the directory by its
 * {@link ConfigServerImpl}.
 */
public class ConfigBeanImpl extends AttributeMapImpl implements IConfigBean
{
    final ConfigServerImpl m_server;
    String m_name;
    /** The name it was read under (null for a new bean). */
    String m_storedName;
    final String m_type;
    final String m_version;
    AttributeMapImpl m_meta = new AttributeMapImpl();

    protected ConfigBeanImpl(ConfigServerImpl server, String name, String type, String version)
    {
        m_server = server;
        m_name = name;
        m_type = type;
        m_version = version;
        m_bean = this;
        m_path = ConfigFactory.createConfigPath();
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name) throws ConfigServiceException
    {
        m_name = name;
    }

    public IConfigType getConfigType()
    {
        return m_server.getType(m_type, m_version);
    }

    public IConfigServer getConfigServer()
    {
        return m_server;
    }

    public void refresh() throws ConfigServiceException
    {
        m_server.reload(this);
    }

    public AttributeMapImpl getMetaAttributes()
    {
        return m_meta;
    }

    public String getAnnotation()
    {
        return (String)m_meta.get("ANNOTATION");
    }

    public void setAnnotation(String annotation)
    {
        if (annotation == null)
        {
            m_meta.remove("ANNOTATION");
        }
        else
        {
            m_meta.put("ANNOTATION", annotation);
        }
    }

    public boolean isPrototypeInstance()
    {
        return "instance".equals(m_meta.get("TEMPLATE_TYPE")) && m_meta.get("INSTANCE_OF") != null;
    }

    public IConfigPrototype getPrototype()
    {
        Object p = m_meta.get("INSTANCE_OF");
        if (p == null)
        {
            return null;
        }
        try
        {
            Object bean = m_server.loadConfigElement((String)p);
            return bean instanceof IConfigPrototype ? (IConfigPrototype)bean : null;
        }
        catch (ConfigServiceException e)
        {
            return null;
        }
    }

    public String toString()
    {
        return m_name;
    }

    /** A prototype (template) bean. */
    static class Prototype extends ConfigBeanImpl implements IConfigPrototype
    {
        Prototype(ConfigServerImpl server, String name, String type, String version)
        {
            super(server, name, type, version);
        }

        public Set getPrototypeInstances()
        {
            return m_server.getInstancesOf(m_name);
        }
    }
}
