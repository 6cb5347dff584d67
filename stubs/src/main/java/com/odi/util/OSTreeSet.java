// Stand-in for the object-store engine's OSTreeSet (outside code we do not have).
package com.odi.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.odi.ClassInfo;
import com.odi.Database;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.imp.ObjectReference;

/**
 * A persistent set (elements compared by identity) with indexes. The index given to the
 * constructor is the primary one: its keys are unique, and plain iteration follows it. Further
 * indexes come from addIndex. Adding an element whose key is already taken in a unique index
 * throws DuplicateKeyException. An index keeps the key an element had when it was added; after
 * changing a key, the caller moves the element with removeFromIndex / addToIndex.
 * <p>
 * Stored: the index definitions and the elements (in the order they were added); the indexes are
 * rebuilt when the set is loaded.
 */
public class OSTreeSet extends AbstractSet implements IPersistent
{
    /** An element with its sequence number and its key in each index. */
    static final class Member
    {
        final Object m_element;
        final long m_seq;
        Object[] m_keys;

        Member(Object element, long seq, int nIndexes)
        {
            m_element = element;
            m_seq = seq;
            m_keys = new Object[nIndexes];
        }
    }

    /** Identity key for the member table. */
    private static final class Identity
    {
        final Object m_o;

        Identity(Object o)
        {
            m_o = o;
        }

        public int hashCode()
        {
            return System.identityHashCode(m_o);
        }

        public boolean equals(Object o)
        {
            return o instanceof Identity && ((Identity) o).m_o == m_o;
        }
    }

    private transient ConcurrentHashMap m_members;      // Identity -> Member
    private transient ConcurrentSkipListMap m_order;    // Long seq -> Member
    private transient CopyOnWriteArrayList m_indexes;   // IndexMap; the primary first
    private transient IndexMap m_primary;
    private transient long m_nextSeq;

    public OSTreeSet(Database db)
    {
        init();
        ObjectStore.migrate(this, db, false);
    }

    /**
     * A set in db whose primary index is the accessor path of elementClass.
     */
    public OSTreeSet(Database db, Class elementClass, String path)
    {
        init();
        m_primary = new IndexMap(this, elementClass, path, true, false);
        m_indexes.add(m_primary);
        ObjectStore.migrate(this, db, false);
    }

    private void init()
    {
        m_members = new ConcurrentHashMap();
        m_order = new ConcurrentSkipListMap();
        m_indexes = new CopyOnWriteArrayList();
        m_primary = null;
        m_nextSeq = 1;
    }

    /**
     * Changes are made under the lock of the set's database (the store takes the same lock while
     * it loads, writes or destroys objects), or of the set while it is transient.
     */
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

    // ------------------------------------------------------------------ Set

    public int size()
    {
        load();
        return m_members.size();
    }

    public boolean isEmpty()
    {
        load();
        return m_members.isEmpty();
    }

    public boolean contains(Object o)
    {
        load();
        return o != null && m_members.containsKey(new Identity(o));
    }

    /**
     * Adds an element; false if it is already in the set. DuplicateKeyException if a unique index
     * already has its key.
     */
    public boolean add(Object o)
    {
        synchronized (lock()) {
            load();
            if (o == null)
                throw new NullPointerException("OSTreeSet elements cannot be null");
            Identity id = new Identity(o);
            if (m_members.containsKey(id))
                return false;
            int n = m_indexes.size();
            Object[] keys = new Object[n];
            for (int i = 0; i < n; i++) {
                IndexMap ix = (IndexMap) m_indexes.get(i);
                keys[i] = ix.keyOf(o);
                if (!ix.m_duplicates && ix.containsKey(keys[i]))
                    throw new DuplicateKeyException("Duplicate key " + keys[i] + " in index " + ix.m_path);
            }
            change();
            Member m = new Member(o, m_nextSeq++, n);
            m.m_keys = keys;
            insert(id, m);
            return true;
        }
    }

    private void insert(Identity id, Member m)
    {
        m_members.put(id, m);
        m_order.put(Long.valueOf(m.m_seq), m);
        for (int i = 0; i < m_indexes.size(); i++)
            ((IndexMap) m_indexes.get(i)).m_entries.put(new IndexMap.Entry(m.m_keys[i], m.m_seq), m);
    }

    public boolean remove(Object o)
    {
        synchronized (lock()) {
            load();
            if (o == null)
                return false;
            Member m = (Member) m_members.get(new Identity(o));
            if (m == null)
                return false;
            removeMember(m);
            return true;
        }
    }

    void removeMember(Member m)
    {
        synchronized (lock()) {
            load();
            Identity id = new Identity(m.m_element);
            if (m_members.get(id) != m)
                return;
            change();
            m_members.remove(id);
            m_order.remove(Long.valueOf(m.m_seq));
            for (int i = 0; i < m_indexes.size(); i++) {
                IndexMap ix = (IndexMap) m_indexes.get(i);
                if (i < m.m_keys.length)
                    ix.m_entries.remove(new IndexMap.Entry(m.m_keys[i], m.m_seq));
            }
        }
    }

    /**
     * Iterates the elements in primary index order (in the order added when there is none).
     */
    public Iterator iterator()
    {
        load();
        final Iterator it = m_primary != null ? m_primary.m_entries.values().iterator()
                                              : m_order.values().iterator();
        return new Iterator() {
            private Member m_last;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public Object next()
            {
                m_last = (Member) it.next();
                return m_last.m_element;
            }

            public void remove()
            {
                if (m_last == null)
                    throw new IllegalStateException();
                removeMember(m_last);
                m_last = null;
            }
        };
    }

    // ------------------------------------------------------------------ indexes

    /**
     * Adds an index on the accessor path of elementClass (nothing if the set has one on that path);
     * with duplicates false its keys must be unique.
     */
    public void addIndex(Class elementClass, String path, boolean ordered, boolean duplicates)
    {
        synchronized (lock()) {
            load();
            if (findIndex(path) != null)
                return;
            IndexMap ix = new IndexMap(this, elementClass, path, ordered, duplicates);
            for (Iterator it = m_order.values().iterator(); it.hasNext();) {
                Member m = (Member) it.next();
                Object key = ix.keyOf(m.m_element);
                if (!duplicates && ix.containsKey(key))
                    throw new DuplicateKeyException("Duplicate key " + key + " in index " + path);
                ix.m_entries.put(new IndexMap.Entry(key, m.m_seq), m);
            }
            change();
            int pos = m_indexes.size();
            for (Iterator it = m_order.values().iterator(); it.hasNext();) {
                Member m = (Member) it.next();
                Object[] keys = new Object[pos + 1];
                System.arraycopy(m.m_keys, 0, keys, 0, Math.min(pos, m.m_keys.length));
                keys[pos] = ix.keyOf(m.m_element);
                m.m_keys = keys;
            }
            m_indexes.add(ix);
        }
    }

    private IndexMap findIndex(String path)
    {
        String p = path.trim();
        for (int i = 0; i < m_indexes.size(); i++) {
            IndexMap ix = (IndexMap) m_indexes.get(i);
            if (ix.m_path.trim().equals(p))
                return ix;
        }
        return null;
    }

    private int indexPosition(String path)
    {
        IndexMap ix = findIndex(path);
        if (ix == null)
            throw new ObjectStoreException("No index " + path);
        return m_indexes.indexOf(ix);
    }

    /** The index on path, or null. */
    public IndexMap getIndex(Class elementClass, String path, boolean ordered)
    {
        load();
        return findIndex(path);
    }

    public IndexMap getPrimaryIndex()
    {
        load();
        return m_primary;
    }

    /** The set's indexes by accessor path. */
    public Map getIndexes()
    {
        load();
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < m_indexes.size(); i++) {
            IndexMap ix = (IndexMap) m_indexes.get(i);
            map.put(ix.m_path, ix);
        }
        return Collections.unmodifiableMap(map);
    }

    /** Takes an element out of one index (it stays in the set), before its key changes. */
    public void removeFromIndex(Class elementClass, String path, Object element)
    {
        synchronized (lock()) {
            load();
            Member m = (Member) m_members.get(new Identity(element));
            if (m == null)
                return;
            int pos = indexPosition(path);
            IndexMap ix = (IndexMap) m_indexes.get(pos);
            ix.m_entries.remove(new IndexMap.Entry(m.m_keys[pos], m.m_seq));
        }
    }

    /** Puts an element back into one index under its current key. */
    public void addToIndex(Class elementClass, String path, Object element)
    {
        synchronized (lock()) {
            load();
            Member m = (Member) m_members.get(new Identity(element));
            if (m == null)
                return;
            int pos = indexPosition(path);
            IndexMap ix = (IndexMap) m_indexes.get(pos);
            Object key = ix.keyOf(element);
            if (!ix.m_duplicates && ix.containsKey(key) && ix.get(key) != element)
                throw new DuplicateKeyException("Duplicate key " + key + " in index " + path);
            ix.m_entries.remove(new IndexMap.Entry(m.m_keys[pos], m.m_seq));
            m.m_keys[pos] = key;
            ix.m_entries.put(new IndexMap.Entry(key, m.m_seq), m);
        }
    }

    public Object getFromPrimaryIndex(Object key)
    {
        load();
        return primary().get(key);
    }

    public IndexIterator primaryIndexIterator()
    {
        load();
        return primary().iterator();
    }

    public IndexIterator primaryIndexIterator(Object start)
    {
        load();
        return primary().iterator(start);
    }

    /** Highest primary key, or null when the set is empty. */
    public Object getMaxPrimaryKey()
    {
        load();
        return primary().lastKey();
    }

    /** Lowest primary key, or null when the set is empty. */
    public Object getMinPrimaryKey()
    {
        load();
        return primary().firstKey();
    }

    private IndexMap primary()
    {
        if (m_primary == null)
            throw new ObjectStoreException("Set has no primary index");
        return m_primary;
    }

    // ------------------------------------------------------------------ storage

    public void initializeContents(GenericObject gobj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        init();
        String[] defs = (String[]) gobj.getArrayField(1, ci);
        if (defs != null) {
            for (int i = 0; i < defs.length; i++) {
                String[] f = defs[i].split("\\|", -1);
                Class c = null;
                if (f[0].length() > 0) {
                    try {
                        c = Class.forName(f[0], true, OSTreeSet.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        c = null; // keys then come from each element's own class
                    }
                }
                IndexMap ix = new IndexMap(this, c, f[1], "true".equals(f[2]), "true".equals(f[3]));
                m_indexes.add(ix);
                if ("true".equals(f[4]))
                    m_primary = ix;
            }
        }
        Object[] elements = gobj.getElementsField(2, ci);
        int n = m_indexes.size();
        for (int i = 0; i < elements.length; i++) {
            Object o = elements[i];
            if (o == null)
                continue; // its object is gone
            Member m = new Member(o, m_nextSeq++, n);
            for (int k = 0; k < n; k++)
                m.m_keys[k] = ((IndexMap) m_indexes.get(k)).keyOf(o);
            insert(new Identity(o), m);
        }
    }

    public void flushContents(GenericObject gobj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        String[] defs = new String[m_indexes.size()];
        for (int i = 0; i < defs.length; i++) {
            IndexMap ix = (IndexMap) m_indexes.get(i);
            defs[i] = (ix.m_elementClass == null ? "" : ix.m_elementClass.getName()) + "|" + ix.m_path
                      + "|" + ix.m_ordered + "|" + ix.m_duplicates + "|" + (ix == m_primary);
        }
        gobj.setArrayField(1, defs, ci);
        List elements = new ArrayList(m_order.size());
        for (Iterator it = m_order.values().iterator(); it.hasNext();)
            elements.add(((Member) it.next()).m_element);
        gobj.setElementsField(2, elements.toArray(), ci);
    }

    public void clearContents()
    {
        init();
    }

    public boolean equals(Object o)
    {
        return o == this;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    public String toString()
    {
        return "OSTreeSet" + (m_primary != null ? " on " + m_primary.m_path : "");
    }

    // ------------------------------------------------------------------ store linkage

    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public OSTreeSet(ClassInfo ci)
    {
        init();
    }

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(OSTreeSet.class);
}
