// Stand-in for the management framework's config API path implementation (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.util.ArrayList;

import com.bradetec.mx.config.IConfigPath;

/**
 * A '.'-separated attribute path.
 */
public final class ConfigPath implements IConfigPath, java.io.Serializable
{
    private ArrayList<String> m_components = new ArrayList<String>();

    public ConfigPath()
    {
    }

    public ConfigPath(String path)
    {
        if (path != null && path.length() > 0)
        {
            for (String c : path.split("\\."))
            {
                m_components.add(c);
            }
        }
    }

    public int size()
    {
        return m_components.size();
    }

    public String getComponent(int index)
    {
        return m_components.get(index);
    }

    public String getFirstComponent()
    {
        return m_components.isEmpty() ? null : m_components.get(0);
    }

    public String getLastComponent()
    {
        return m_components.isEmpty() ? null : m_components.get(m_components.size() - 1);
    }

    public IConfigPath append(IConfigPath path)
    {
        for (int i = 0; i < path.size(); i++)
        {
            m_components.add(path.getComponent(i));
        }
        return this;
    }

    public IConfigPath append(String component)
    {
        m_components.add(component);
        return this;
    }

    public IConfigPath append(String[] components)
    {
        for (int i = 0; i < components.length; i++)
        {
            append(components[i]);
        }
        return this;
    }

    public IConfigPath getParent()
    {
        ConfigPath p = new ConfigPath();
        p.m_components.addAll(m_components.subList(0, Math.max(0, m_components.size() - 1)));
        return p;
    }

    public IConfigPath subPath(int start, int end)
    {
        ConfigPath p = new ConfigPath();
        p.m_components.addAll(m_components.subList(start, end));
        return p;
    }

    public Object clone()
    {
        ConfigPath p = new ConfigPath();
        p.m_components.addAll(m_components);
        return p;
    }

    public boolean equals(Object o)
    {
        return o instanceof ConfigPath && m_components.equals(((ConfigPath)o).m_components);
    }

    public int hashCode()
    {
        return m_components.hashCode();
    }

    public String toString()
    {
        return String.join(".", m_components);
    }
}
