// Stand-in for the object-store engine's OSHashtable (outside code we do not have).
package com.odi.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

/**
 * A persistent hash table. Keys and values (stored objects or plain values) are stored with it.
 * The views it returns (keySet, entrySet, elements) are copies taken when asked for.
 */
public class OSHashtable extends AbstractMap implements IPersistent
{
    private transient LinkedHashMap m_map;

    public OSHashtable()
    {
        m_map = new LinkedHashMap();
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

    public Object get(Object key)
    {
        synchronized (lock()) {
            load();
            return m_map.get(key);
        }
    }

    public boolean containsKey(Object key)
    {
        synchronized (lock()) {
            load();
            return m_map.containsKey(key);
        }
    }

    public Object put(Object key, Object value)
    {
        synchronized (lock()) {
            load();
            change();
            return m_map.put(key, value);
        }
    }

    public Object remove(Object key)
    {
        synchronized (lock()) {
            load();
            if (!m_map.containsKey(key))
                return null;
            change();
            return m_map.remove(key);
        }
    }

    public int size()
    {
        synchronized (lock()) {
            load();
            return m_map.size();
        }
    }

    /**
     * The key object stored in the table that equals key, or null.
     */
    public Object getKey(Object key)
    {
        synchronized (lock()) {
            load();
            for (Iterator it = m_map.keySet().iterator(); it.hasNext();) {
                Object k = it.next();
                if (k == null ? key == null : k.equals(key))
                    return k;
            }
            return null;
        }
    }

    /** Iterates the values. */
    public Iterator elements()
    {
        synchronized (lock()) {
            load();
            return Collections.unmodifiableList(new java.util.ArrayList(m_map.values())).iterator();
        }
    }

    public Set keySet()
    {
        synchronized (lock()) {
            load();
            return Collections.unmodifiableSet(new java.util.LinkedHashSet(m_map.keySet()));
        }
    }

    public Set entrySet()
    {
        synchronized (lock()) {
            load();
            return Collections.unmodifiableMap(new LinkedHashMap(m_map)).entrySet();
        }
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
        Object[] keys = gobj.getElementsField(1, myOdiClassInfoInstance);
        Object[] values = gobj.getElementsField(2, myOdiClassInfoInstance);
        m_map = new LinkedHashMap();
        for (int i = 0; i < keys.length && i < values.length; i++)
            if (keys[i] != null)
                m_map.put(keys[i], values[i]);
    }

    public void flushContents(GenericObject gobj)
    {
        Object[] keys = new Object[m_map.size()];
        Object[] values = new Object[keys.length];
        int i = 0;
        for (Iterator it = m_map.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry e = (Map.Entry) it.next();
            keys[i] = e.getKey();
            values[i] = e.getValue();
        }
        gobj.setElementsField(1, keys, myOdiClassInfoInstance);
        gobj.setElementsField(2, values, myOdiClassInfoInstance);
    }

    public void clearContents()
    {
        m_map = new LinkedHashMap();
    }

    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public OSHashtable(ClassInfo ci)
    {
        m_map = new LinkedHashMap();
    }

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(OSHashtable.class);
}
