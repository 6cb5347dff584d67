// Stand-in for the management framework's attribute list implementation (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import java.math.BigDecimal;
import java.util.ArrayList;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;

/**
 * An attribute list kept in memory.
 */
public class AttributeList implements IAttributeList
{
    private final ArrayList<Object> m_items = new ArrayList<Object>();

    Element m_element;
    Object m_parent;
    Object m_key;

    public AttributeList()
    {
    }

    public synchronized int getCount()
    {
        return m_items.size();
    }

    public synchronized Object getItem(int index)
    {
        return m_items.get(index);
    }

    public synchronized ArrayList getItems()
    {
        return new ArrayList<Object>(m_items);
    }

    public void addStringItem(String value) throws ReadOnlyException
    {
        add(value);
    }

    public void addIntegerItem(Integer value) throws ReadOnlyException
    {
        add(value);
    }

    public void addLongItem(Long value) throws ReadOnlyException
    {
        add(value);
    }

    public void addBooleanItem(Boolean value) throws ReadOnlyException
    {
        add(value);
    }

    public void addBigDecimalItem(BigDecimal value) throws ReadOnlyException
    {
        add(value);
    }

    public void addReferenceItem(Reference value) throws ReadOnlyException
    {
        add(value);
    }

    public synchronized IAttributeSet addNewAttributeSetItem() throws ReadOnlyException
    {
        AttributeSet set = new AttributeSet();
        add(set);
        return set;
    }

    public synchronized com.bradetec.mf.common.config.IAttributeList addNewAttributeListItem() throws ReadOnlyException
    {
        AttributeList list = new AttributeList();
        add(list);
        return list;
    }

    public synchronized void deleteAttributeItem(int index) throws ReadOnlyException
    {
        checkWritable();
        m_items.remove(index);
        reindex();
    }

    /** Adds any supported value, copying sets and lists; used when elements are built from files. */
    public synchronized void addItem(Object value)
    {
        Object v = AttributeSet.copyValue(value);
        m_items.add(v);
        reindex();
    }

    private synchronized void add(Object value) throws ReadOnlyException
    {
        checkWritable();
        m_items.add(value);
        reindex();
    }

    private void checkWritable() throws ReadOnlyException
    {
        if (m_element != null && m_element.isReadOnly())
        {
            throw new ReadOnlyException("Element " + m_element.getIdentity().getName() + " is read-only");
        }
    }

    private void reindex()
    {
        for (int i = 0; i < m_items.size(); i++)
        {
            Object v = m_items.get(i);
            if (v instanceof AttributeSet)
            {
                AttributeSet s = (AttributeSet)v;
                s.m_parent = this;
                s.m_key = Integer.valueOf(i);
                s.setElement(m_element);
            }
            else if (v instanceof AttributeList)
            {
                AttributeList l = (AttributeList)v;
                l.m_parent = this;
                l.m_key = Integer.valueOf(i);
                l.setElement(m_element);
            }
        }
    }

    synchronized void setElement(Element element)
    {
        m_element = element;
        reindex();
    }

    /** A deep copy of the list (detached). */
    public synchronized AttributeList copy()
    {
        AttributeList c = new AttributeList();
        for (Object v : m_items)
        {
            c.m_items.add(AttributeSet.copyValue(v));
        }
        c.reindex();
        return c;
    }

    public synchronized String toString()
    {
        return m_items.toString();
    }
}
