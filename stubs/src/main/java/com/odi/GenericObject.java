// Stand-in for the object-store engine's GenericObject (outside code we do not have).
package com.odi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored image of one object: a value for each field slot, a slot being named by the
 * ClassInfo of the class that declares the field and the field's number there (so a subclass and
 * its superclass can both use slot 1). flushContents fills an image, initializeContents reads
 * one. A reference to another stored object is kept as that object, or, in an image read back from
 * the database file, as its id until it is read.
 */
public class GenericObject
{
    /** Slot name: declaring class and field number. */
    static final class Slot
    {
        final String m_className;
        final int m_index;

        Slot(String className, int index)
        {
            m_className = className;
            m_index = index;
        }

        public int hashCode()
        {
            return m_className.hashCode() * 31 + m_index;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Slot))
                return false;
            Slot s = (Slot) o;
            return s.m_index == m_index && s.m_className.equals(m_className);
        }
    }

    /** A reference read back from the file, named by object id. */
    static final class RefId
    {
        final long m_id;

        RefId(long id)
        {
            m_id = id;
        }
    }

    /** The elements of a collection; refs and plain values. */
    static final class Elements
    {
        // Either m_items (values, objects or RefIds) or m_ids (all references, by id).
        Object[] m_items;
        java.util.LinkedHashSet m_ids;

        Elements(Object[] items)
        {
            m_items = items;
        }

        Elements(java.util.LinkedHashSet ids)
        {
            m_ids = ids;
        }

        int size()
        {
            return m_items != null ? m_items.length : m_ids.size();
        }
    }

    private final Database m_db;
    private final boolean m_copyArrays;
    private final LinkedHashMap m_slots = new LinkedHashMap();

    GenericObject(Database db, boolean copyArrays)
    {
        m_db = db;
        m_copyArrays = copyArrays;
    }

    Map slots()
    {
        return m_slots;
    }

    void putSlot(String className, int index, Object value)
    {
        m_slots.put(new Slot(className, index), value);
    }

    private Object get(int index, ClassInfo ci)
    {
        return m_slots.get(new Slot(ci.getClassName(), index));
    }

    private void set(int index, Object value, ClassInfo ci)
    {
        m_slots.put(new Slot(ci.getClassName(), index), value);
    }

    private Object resolve(Object v)
    {
        if (v instanceof RefId)
            return m_db.lookup(((RefId) v).m_id);
        return v;
    }

    // ---------------------------------------------------------------- reads

    public boolean getBooleanField(int index, ClassInfo ci)
    {
        Object v = get(index, ci);
        return v != null && ((Boolean) v).booleanValue();
    }

    public int getIntField(int index, ClassInfo ci)
    {
        Object v = get(index, ci);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public long getLongField(int index, ClassInfo ci)
    {
        Object v = get(index, ci);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public String getStringField(int index, ClassInfo ci)
    {
        return (String) get(index, ci);
    }

    public Object getArrayField(int index, ClassInfo ci)
    {
        return get(index, ci);
    }

    public Object getClassField(int index, ClassInfo ci)
    {
        return resolve(get(index, ci));
    }

    public Object getInterfaceField(int index, ClassInfo ci)
    {
        return resolve(get(index, ci));
    }

    /**
     * The elements of a collection stored with setElementsField, references resolved; an element
     * whose object is gone is returned as null.
     */
    public Object[] getElementsField(int index, ClassInfo ci)
    {
        Elements e = (Elements) get(index, ci);
        if (e == null)
            return new Object[0];
        Object[] out = new Object[e.size()];
        if (e.m_items != null) {
            for (int i = 0; i < out.length; i++)
                out[i] = resolve(e.m_items[i]);
        } else {
            int i = 0;
            for (Iterator it = e.m_ids.iterator(); it.hasNext(); i++)
                out[i] = m_db.lookup(((Long) it.next()).longValue());
        }
        return out;
    }

    // ---------------------------------------------------------------- writes

    public void setBooleanField(int index, boolean value, ClassInfo ci)
    {
        set(index, Boolean.valueOf(value), ci);
    }

    public void setIntField(int index, int value, ClassInfo ci)
    {
        set(index, Integer.valueOf(value), ci);
    }

    public void setLongField(int index, long value, ClassInfo ci)
    {
        set(index, Long.valueOf(value), ci);
    }

    public void setStringField(int index, String value, ClassInfo ci)
    {
        set(index, value, ci);
    }

    /**
     * An image kept to undo a transaction holds its own copy of the array, so later writes into
     * the object's array do not change it.
     */
    public void setArrayField(int index, Object value, ClassInfo ci)
    {
        if (m_copyArrays && value != null)
            value = copyArray(value);
        set(index, value, ci);
    }

    public void setClassField(int index, Object value, ClassInfo ci)
    {
        set(index, value, ci);
    }

    public void setInterfaceField(int index, Object value, ClassInfo ci)
    {
        set(index, value, ci);
    }

    /**
     * Stores the elements of a collection (stored objects and plain values).
     */
    public void setElementsField(int index, Object[] elements, ClassInfo ci)
    {
        set(index, new Elements(elements.clone()), ci);
    }

    static Object copyArray(Object a)
    {
        if (a instanceof byte[]) return ((byte[]) a).clone();
        if (a instanceof long[]) return ((long[]) a).clone();
        if (a instanceof int[]) return ((int[]) a).clone();
        if (a instanceof short[]) return ((short[]) a).clone();
        if (a instanceof char[]) return ((char[]) a).clone();
        if (a instanceof boolean[]) return ((boolean[]) a).clone();
        if (a instanceof double[]) return ((double[]) a).clone();
        if (a instanceof float[]) return ((float[]) a).clone();
        if (a instanceof Object[]) return ((Object[]) a).clone();
        return a;
    }
}
