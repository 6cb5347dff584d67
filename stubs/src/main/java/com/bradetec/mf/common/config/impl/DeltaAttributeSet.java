// Stand-in for the management framework's delta attribute set implementation (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import java.util.ArrayList;
import java.util.HashMap;

import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

/**
 * The added, modified and deleted attributes of one attribute set.
 */
public class DeltaAttributeSet implements IDeltaAttributeSet
{
    private final ArrayList<String> m_new = new ArrayList<String>();
    private final ArrayList<String> m_modified = new ArrayList<String>();
    private final ArrayList<String> m_deleted = new ArrayList<String>();
    private final HashMap<String, Object> m_values = new HashMap<String, Object>();

    void addNew(String name, Object value)
    {
        m_new.add(name);
        m_values.put(name, value);
    }

    void addModified(String name, Object value)
    {
        m_modified.add(name);
        m_values.put(name, value);
    }

    void addDeleted(String name)
    {
        m_deleted.add(name);
    }

    boolean isEmpty()
    {
        return m_new.isEmpty() && m_modified.isEmpty() && m_deleted.isEmpty();
    }

    public String[] getNewAttributesNames()
    {
        return m_new.toArray(new String[m_new.size()]);
    }

    public String[] getModifiedAttributesNames()
    {
        return m_modified.toArray(new String[m_modified.size()]);
    }

    public String[] getDeletedAttributesNames()
    {
        return m_deleted.toArray(new String[m_deleted.size()]);
    }

    public Object getNewValue(String name) throws NotModifiedAttException
    {
        if (!m_values.containsKey(name))
        {
            throw new NotModifiedAttException("Attribute \"" + name + "\" was not added or modified");
        }
        return m_values.get(name);
    }

    public String toString()
    {
        return "new=" + m_new + " modified=" + m_modified + " deleted=" + m_deleted;
    }
}
