// Stand-in for the object-store engine's OSVector (outside code we do not have).
package com.odi.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.RandomAccess;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

/**
 * A persistent growable list. Its elements (stored objects or plain values) are stored with it
 * and reached through it, so they become persistent with it.
 */
public class OSVector extends AbstractList implements IPersistent, RandomAccess
{
    private transient ArrayList m_items;

    public OSVector()
    {
        m_items = new ArrayList();
    }

    private Object lock()
    {
        ObjectReference ref = ODIref;
        return ref != null ? (Object) ref.getDatabase() : this;
    }

    private void load()
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this);
    }

    private void change()
    {
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
    }

    public Object get(int index)
    {
        synchronized (lock()) {
            load();
            return m_items.get(index);
        }
    }

    public int size()
    {
        synchronized (lock()) {
            load();
            return m_items.size();
        }
    }

    public Object set(int index, Object element)
    {
        synchronized (lock()) {
            load();
            change();
            return m_items.set(index, element);
        }
    }

    public void add(int index, Object element)
    {
        synchronized (lock()) {
            load();
            change();
            m_items.add(index, element);
            modCount++;
        }
    }

    public Object remove(int index)
    {
        synchronized (lock()) {
            load();
            change();
            modCount++;
            return m_items.remove(index);
        }
    }

    public void addElement(Object element)
    {
        add(size(), element);
    }

    public boolean equals(Object o)
    {
        return o == this;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    // ------------------------------------------------------------------ storage

    public void initializeContents(GenericObject gobj)
    {
        Object[] elements = gobj.getElementsField(1, myOdiClassInfoInstance);
        m_items = new ArrayList(elements.length);
        for (int i = 0; i < elements.length; i++)
            m_items.add(elements[i]);
    }

    public void flushContents(GenericObject gobj)
    {
        gobj.setElementsField(1, m_items.toArray(), myOdiClassInfoInstance);
    }

    public void clearContents()
    {
        m_items = new ArrayList();
    }

    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public OSVector(ClassInfo ci)
    {
        m_items = new ArrayList();
    }

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(OSVector.class);
}
