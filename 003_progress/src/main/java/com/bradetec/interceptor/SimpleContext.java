/*
 * Holds named attributes in a plain HashMap, which subclasses extend with message-backed lookups.
 * getProperties returns the live map itself, so edits made through it change this context.
 */
package com.bradetec.interceptor;

import java.util.HashMap;

public class SimpleContext implements IContext
{

    private HashMap m_properties = new HashMap();

    public SimpleContext()
    {
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void removeProperty(String propName)
    {
        m_properties.remove(propName);
    }

    public boolean containsProperty(String name)
    {
        return m_properties.containsKey(name);
    }

    public void reset()
    {
        m_properties.clear();
    }

    public HashMap getProperties()
    {
        return m_properties;
    }
}
