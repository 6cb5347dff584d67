// Stand-in for the management framework's attribute set implementation (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

/**
 * An attribute set kept in memory: an ordered name to value map. A set knows the element it
 * belongs to and its place in it, so change handlers registered on it can be found again when the
 * element changes.
 */
public class AttributeSet implements IAttributeSet
{
    private final LinkedHashMap<String, Object> m_values = new LinkedHashMap<String, Object>();

    /** The element this set belongs to (null while detached). */
    Element m_element;
    /** The set or list that holds this set (null for an element's top-level set). */
    Object m_parent;
    /** The key of this set in its parent set, or its Integer index in its parent list. */
    Object m_key;

    public AttributeSet()
    {
    }

    // ------------------------------------------------------------------ reading

    public synchronized Object getAttribute(String name)
    {
        return m_values.get(name);
    }

    public Object getAttribute(AttributeName name)
    {
        Object value = this;
        for (int i = 0; i < name.getComponentCount(); i++)
        {
            if (!(value instanceof IAttributeSet))
            {
                return null;
            }
            value = ((IAttributeSet)value).getAttribute(name.getComponent(i));
        }
        return value;
    }

    public synchronized HashMap getAttributes()
    {
        return new HashMap<String, Object>(m_values);
    }

    public synchronized String[] getAttributeNames()
    {
        return m_values.keySet().toArray(new String[m_values.size()]);
    }

    // ------------------------------------------------------------------ writing

    public void setStringAttribute(String name, String value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, String.class);
    }

    public void setIntegerAttribute(String name, Integer value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, Integer.class);
    }

    public void setLongAttribute(String name, Long value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, Long.class);
    }

    public void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, Boolean.class);
    }

    public void setBigDecimalAttribute(String name, BigDecimal value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, BigDecimal.class);
    }

    public void setReferenceAttribute(String name, Reference value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value, Reference.class);
    }

    public synchronized IAttributeSet createAttributeSet(String name) throws ReadOnlyException, AttributeSetTypeException
    {
        checkWritable();
        checkType(name, AttributeSet.class);
        AttributeSet set = new AttributeSet();
        attach(set, name);
        m_values.put(name, set);
        return set;
    }

    public synchronized IAttributeList createAttributeList(String name) throws ReadOnlyException, AttributeSetTypeException
    {
        checkWritable();
        checkType(name, AttributeList.class);
        AttributeList list = new AttributeList();
        attach(list, name);
        m_values.put(name, list);
        return list;
    }

    public synchronized void deleteAttribute(String name) throws ReadOnlyException
    {
        checkWritable();
        m_values.remove(name);
    }

    /**
     * Sets any supported value (copying sets and lists into this set); used when elements are
     * built from files and when deltas are applied.
     */
    public synchronized void setAttribute(String name, Object value)
    {
        Object v = copyValue(value);
        attach(v, name);
        m_values.put(name, v);
    }

    private synchronized void put(String name, Object value, Class<?> type) throws ReadOnlyException, AttributeSetTypeException
    {
        checkWritable();
        checkType(name, type);
        if (value == null)
        {
            m_values.remove(name);
        }
        else
        {
            m_values.put(name, value);
        }
    }

    private void checkType(String name, Class<?> type) throws AttributeSetTypeException
    {
        Object old = m_values.get(name);
        if (old != null && !type.isInstance(old))
        {
            throw new AttributeSetTypeException("Attribute \"" + name + "\" holds a " + old.getClass().getName() + ", not a " + type.getName());
        }
    }

    void checkWritable() throws ReadOnlyException
    {
        if (m_element != null && m_element.isReadOnly())
        {
            throw new ReadOnlyException("Element " + m_element.getIdentity().getName() + " is read-only");
        }
    }

    void attach(Object value, Object key)
    {
        if (value instanceof AttributeSet)
        {
            AttributeSet s = (AttributeSet)value;
            s.m_parent = this;
            s.m_key = key;
            s.setElement(m_element);
        }
        else if (value instanceof AttributeList)
        {
            AttributeList l = (AttributeList)value;
            l.m_parent = this;
            l.m_key = key;
            l.setElement(m_element);
        }
    }

    synchronized void setElement(Element element)
    {
        m_element = element;
        for (Object v : m_values.values())
        {
            if (v instanceof AttributeSet)
            {
                ((AttributeSet)v).setElement(element);
            }
            else if (v instanceof AttributeList)
            {
                ((AttributeList)v).setElement(element);
            }
        }
    }

    // ------------------------------------------------------------------ change handlers

    public void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler)
    {
        registerAttributeChangeHandler(context, null, handler);
    }

    public void registerAttributeChangeHandler(IComponentContext context, String attributeName, IAttributeChangeHandler handler)
    {
        if (context instanceof IChangeHandlerRegistry)
        {
            ((IChangeHandlerRegistry)context).registerHandler(elementName(), getPath(), attributeName, handler);
        }
    }

    public void unregisterAttributeChangeHandler(IComponentContext context)
    {
        if (context instanceof IChangeHandlerRegistry)
        {
            ((IChangeHandlerRegistry)context).unregisterHandlers(elementName(), getPath());
        }
    }

    private String elementName()
    {
        return m_element == null ? null : m_element.getIdentity().getName();
    }

    /** The keys (String) and list indexes (Integer) that lead from the element's top set here. */
    public List<Object> getPath()
    {
        ArrayList<Object> path = new ArrayList<Object>();
        Object node = this;
        while (node != null)
        {
            Object parent;
            Object key;
            if (node instanceof AttributeSet)
            {
                parent = ((AttributeSet)node).m_parent;
                key = ((AttributeSet)node).m_key;
            }
            else
            {
                parent = ((AttributeList)node).m_parent;
                key = ((AttributeList)node).m_key;
            }
            if (parent != null)
            {
                path.add(0, key);
            }
            node = parent;
        }
        return path;
    }

    // ------------------------------------------------------------------ copies and deltas

    /** A deep copy of the set (detached). */
    public synchronized AttributeSet copy()
    {
        AttributeSet c = new AttributeSet();
        for (Map.Entry<String, Object> e : m_values.entrySet())
        {
            Object v = copyValue(e.getValue());
            c.attach(v, e.getKey());
            c.m_values.put(e.getKey(), v);
        }
        return c;
    }

    static Object copyValue(Object value)
    {
        if (value instanceof AttributeSet)
        {
            return ((AttributeSet)value).copy();
        }
        if (value instanceof AttributeList)
        {
            return ((AttributeList)value).copy();
        }
        if (value instanceof byte[])
        {
            return ((byte[])value).clone();
        }
        return value;
    }

    /**
     * The changes that turn before into after, or null if they hold the same values. The sets and
     * lists a delta holds keep their place in after (element and path), so handlers can be
     * registered on them.
     */
    public static DeltaAttributeSet diff(AttributeSet before, AttributeSet after)
    {
        DeltaAttributeSet delta = new DeltaAttributeSet();
        Map<String, Object> b = before.getAttributes();
        Map<String, Object> a = after.getAttributes();
        for (Map.Entry<String, Object> e : a.entrySet())
        {
            String name = e.getKey();
            Object nv = e.getValue();
            if (!b.containsKey(name))
            {
                delta.addNew(name, after.copyInPlace(name, nv));
            }
            else
            {
                Object ov = b.get(name);
                if (ov instanceof AttributeSet && nv instanceof AttributeSet)
                {
                    DeltaAttributeSet d = diff((AttributeSet)ov, (AttributeSet)nv);
                    if (d != null)
                    {
                        delta.addModified(name, d);
                    }
                }
                else if (!valueEquals(ov, nv))
                {
                    delta.addModified(name, after.copyInPlace(name, nv));
                }
            }
        }
        for (String name : b.keySet())
        {
            if (!a.containsKey(name))
            {
                delta.addDeleted(name);
            }
        }
        return delta.isEmpty() ? null : delta;
    }

    /** A copy of the value of name that keeps its place in this set. */
    private Object copyInPlace(String name, Object value)
    {
        Object v = copyValue(value);
        attach(v, name);
        return v;
    }

    /** Applies a delta to this set in place, keeping nested sets that stay. */
    public synchronized void apply(IDeltaAttributeSet delta)
    {
        for (String name : delta.getDeletedAttributesNames())
        {
            m_values.remove(name);
        }
        String[][] changed = { delta.getNewAttributesNames(), delta.getModifiedAttributesNames() };
        for (String[] names : changed)
        {
            for (String name : names)
            {
                Object nv;
                try
                {
                    nv = delta.getNewValue(name);
                }
                catch (NotModifiedAttException e)
                {
                    continue;
                }
                Object ov = m_values.get(name);
                if (nv instanceof IDeltaAttributeSet && ov instanceof AttributeSet)
                {
                    ((AttributeSet)ov).apply((IDeltaAttributeSet)nv);
                }
                else if (!(nv instanceof IDeltaAttributeSet))
                {
                    setAttribute(name, nv);
                }
            }
        }
    }

    static boolean valueEquals(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        if (a instanceof AttributeSet && b instanceof AttributeSet)
        {
            return diff((AttributeSet)a, (AttributeSet)b) == null;
        }
        if (a instanceof AttributeList && b instanceof AttributeList)
        {
            List<Object> x = ((AttributeList)a).getItems();
            List<Object> y = ((AttributeList)b).getItems();
            if (x.size() != y.size())
            {
                return false;
            }
            Iterator<Object> i = x.iterator();
            Iterator<Object> j = y.iterator();
            while (i.hasNext())
            {
                if (!valueEquals(i.next(), j.next()))
                {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof byte[] && b instanceof byte[])
        {
            return java.util.Arrays.equals((byte[])a, (byte[])b);
        }
        return a.equals(b);
    }

    public synchronized String toString()
    {
        return m_values.toString();
    }
}
