// Stand-in for the management framework's config API type implementation (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

/**
 * A configuration type learned from the beans of that type in the store: each attribute path
 * seen, with the class of its values. (The store keeps no schema of its own.) The entries of a
 * nested map are also described under the path segment "item". A text attribute's
 * "mx.config.enumeration" property lists the values seen for it.
 */
public class ConfigTypeImpl implements IConfigType
{
    private final ConfigServerImpl m_server;
    private final String m_name;
    private final String m_version;
    private final HashMap<String, Class<?>> m_types = new HashMap<String, Class<?>>();
    private final LinkedHashSet<IConfigPath> m_topLevel = new LinkedHashSet<IConfigPath>();
    private final HashMap<String, TreeSet<String>> m_values = new HashMap<String, TreeSet<String>>();

    ConfigTypeImpl(ConfigServerImpl server, String name, String version)
    {
        m_server = server;
        m_name = name;
        m_version = version;
    }

    /** Learns the attribute paths and value classes of a bean of this type. */
    void learn(Map attributes, String prefix)
    {
        for (Object o : attributes.entrySet())
        {
            Map.Entry e = (Map.Entry)o;
            String path = prefix.length() == 0 ? (String)e.getKey() : prefix + "." + e.getKey();
            Object v = e.getValue();
            if (v instanceof String)
            {
                TreeSet<String> seen = m_values.get(path);
                if (seen == null)
                {
                    seen = new TreeSet<String>();
                    m_values.put(path, seen);
                }
                seen.add((String)v);
            }
            if (v instanceof IAttributeMap && !(v instanceof IConfigBean) && prefix.length() > 0 && !"item".equals(e.getKey()))
            {
                learn(java.util.Collections.singletonMap("item", v), prefix);
            }
            Class<?> c = v instanceof IConfigBean ? IConfigBean.class : v instanceof IAttributeMap ? IAttributeMap.class
                : v instanceof IAttributeList ? IAttributeList.class : v == null ? Object.class : v.getClass();
            m_types.put(path, c);
            if (prefix.length() == 0)
            {
                m_topLevel.add(ConfigFactory.createConfigPath(path));
            }
            if (v instanceof IAttributeMap && !(v instanceof IConfigBean))
            {
                learn((Map)v, path);
            }
        }
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }

    public IConfigServer getConfigServer()
    {
        return m_server;
    }

    /** A bean of the type is an attribute map. */
    public Class getType()
    {
        return IAttributeMap.class;
    }

    public Object getProperty(String name)
    {
        return null;
    }

    public Object validate(String value) throws ConfigServiceException
    {
        throw new ConfigServiceException(m_name + " is a configuration type, not a simple value");
    }

    public IAttributeDescription getAttributeDescription(IConfigPath path)
    {
        final String key = path.toString();
        Class<?> c = key.length() == 0 ? IAttributeMap.class : m_types.get(key);
        final Class<?> type = c == null ? String.class : c;
        return new IAttributeDescription()
        {
            public Class getType()
            {
                return type;
            }

            public Object getProperty(String name)
            {
                TreeSet<String> seen = m_values.get(key);
                if ("mx.config.enumeration".equals(name) && type == String.class && seen != null)
                {
                    return seen.toArray(new String[seen.size()]);
                }
                return null;
            }

            public IAttributeDescription getAttributeDescription(IConfigPath path)
            {
                IConfigPath full = key.length() == 0 ? ConfigFactory.createConfigPath() : ConfigFactory.createConfigPath(key);
                return ConfigTypeImpl.this.getAttributeDescription(full.append(path));
            }

            public Object validate(String value) throws ConfigServiceException
            {
                try
                {
                    if (type == Integer.class)
                    {
                        return Integer.valueOf(value.trim());
                    }
                    if (type == Long.class)
                    {
                        return Long.valueOf(value.trim());
                    }
                    if (type == Boolean.class)
                    {
                        return Boolean.valueOf(value.trim());
                    }
                    if (type == BigDecimal.class)
                    {
                        return new BigDecimal(value.trim());
                    }
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigServiceException("\"" + value + "\" is not a valid " + type.getSimpleName() + " for " + key);
                }
            }
        };
    }

    public Set getAttributePaths()
    {
        return new LinkedHashSet<IConfigPath>(m_topLevel);
    }
}
