// Stand-in for the object-store engine's Database (outside code we do not have).
package com.odi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.odi.GenericObject.Elements;
import com.odi.GenericObject.RefId;
import com.odi.imp.ObjectReference;

/**
 * One database: its stored objects, kept in memory, and its named roots. Opening reads the
 * database's files (NAME.odb and NAME.log, see StoreFile); every object comes back unloaded and
 * is loaded from its image the first time it is used. Within a transaction the database tracks the
 * objects made persistent, changed (dirty) and destroyed, keeping the image each changed object
 * had before; commit writes them to the log, abort puts the images back.
 * <p>
 * An object becomes persistent when it is made a root, migrated into the database, created in it
 * (the collections), or when commit finds it referenced from one of this database's objects.
 */
public class Database
{
    static final byte STATE_TRANSIENT = 0x00;
    static final byte STATE_DIRTY = 0x00;
    static final byte STATE_CLEAN = 0x02;
    static final byte STATE_HOLLOW = (byte) 0x82;

    private static final long COMPACT_MIN_LOG_BYTES = 4L * 1024 * 1024;

    /** Open databases by canonical file name. */
    private static final HashMap s_open = new HashMap();

    private final String m_path;
    private volatile boolean m_open;
    private boolean m_sync;
    private Session m_session;
    private long m_generation;
    private long m_nextId = 1;
    private long m_snapshotBytes;
    private StoreFile.Log m_log;

    private final HashMap m_objects = new HashMap();     // Long id -> IPersistent
    private final HashMap m_images = new HashMap();      // Long id -> GenericObject, unloaded objects
    private LinkedHashMap m_roots = new LinkedHashMap(); // name -> value
    private LinkedHashMap m_committedRoots = new LinkedHashMap();
    private boolean m_rootsChanged;

    // the open transaction's changes
    private final LinkedHashMap m_new = new LinkedHashMap();       // Long id -> IPersistent
    private final LinkedHashMap m_dirty = new LinkedHashMap();     // Long id -> IPersistent
    private final LinkedHashMap m_destroyed = new LinkedHashMap(); // Long id -> IPersistent
    private final HashMap m_before = new HashMap();                // Long id -> GenericObject

    // counters reported by Session.getCounters
    private long m_allocateCount, m_deletedCount, m_readCount, m_writeCount, m_writeBytes,
        m_transactionCount, m_logFileSync, m_dataFileSync, m_dataPagesWrite, m_logPagesWrite;

    private Database(String path, Map params)
    {
        m_path = path;
        if (params != null) {
            Object sync = params.get("DO_FILE_SYNC");
            m_sync = sync != null && Boolean.valueOf(sync.toString()).booleanValue();
        }
    }

    // ===================================================================== open, create, close

    public static Database open(String name, int mode)
    {
        return open(name, mode, null);
    }

    /**
     * Opens an existing database. The mode is not used: the database is always opened for update.
     * params: "DO_FILE_SYNC" (Boolean) forces each commit to disk.
     */
    public static Database open(String name, int mode, Map params)
    {
        String path = canonical(name);
        synchronized (s_open) {
            Database db = (Database) s_open.get(path);
            if (db != null && db.m_open) {
                db.attach(Session.getCurrent());
                return db;
            }
            if (!StoreFile.odbFile(path).exists())
                throw new DatabaseNotFoundException("Database does not exist: " + path);
            db = new Database(path, params);
            db.load();
            db.attach(Session.getCurrent());
            s_open.put(path, db);
            return db;
        }
    }

    /**
     * Creates a database, empty, replacing any database of the same name, and opens it. The mode
     * (file permissions) is not used.
     */
    public static Database create(String name, int mode, Map params)
    {
        String path = canonical(name);
        synchronized (s_open) {
            Database old = (Database) s_open.get(path);
            if (old != null && old.m_open)
                old.close();
            try {
                StoreFile.writeSnapshot(null, path, 1, 1, new HashMap(), new HashMap(), new HashMap());
                StoreFile.startLog(path, 1);
            } catch (IOException e) {
                throw new ObjectStoreException("Cannot create database " + path + ": " + e, e);
            }
            return open(path, mode, params);
        }
    }

    /**
     * The database an object is stored in.
     */
    public static Database of(Object o)
    {
        ObjectReference ref = o instanceof IPersistent ? Linkage.ref(o) : null;
        if (ref == null)
            throw new ObjectStoreException("Object is not persistent: " + o);
        return ref.getDatabase();
    }

    private static String canonical(String name)
    {
        try {
            return new File(name).getCanonicalPath();
        } catch (IOException e) {
            return new File(name).getAbsolutePath();
        }
    }

    private void attach(Session s)
    {
        if (s != null) {
            m_session = s;
            s.addDatabase(this);
        }
    }

    private synchronized void load()
    {
        try {
            StoreFile.Contents c = StoreFile.read(this, m_path);
            m_generation = c.m_generation;
            m_nextId = c.m_nextId;
            for (Iterator it = c.m_classNames.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Long id = (Long) e.getKey();
                IPersistent p = ClassInfo.get(loadClass((String) e.getValue())).create();
                Linkage.setRef(p, new ObjectReference(this, id.longValue()));
                Linkage.setState(p, STATE_HOLLOW);
                m_objects.put(id, p);
                m_images.put(id, c.m_images.get(id));
            }
            for (Iterator it = c.m_roots.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                if (v instanceof RefId)
                    v = m_objects.get(Long.valueOf(((RefId) v).m_id));
                m_roots.put(e.getKey(), v);
            }
            m_committedRoots = new LinkedHashMap(m_roots);
            m_snapshotBytes = StoreFile.odbFile(m_path).length();
            if (c.m_validLogLength < 16) {
                StoreFile.startLog(m_path, m_generation);
                m_log = new StoreFile.Log(this, m_path, 16);
            } else {
                m_log = new StoreFile.Log(this, m_path, c.m_validLogLength);
            }
            m_open = true;
        } catch (IOException e) {
            throw new ObjectStoreException("Cannot read database " + m_path + ": " + e, e);
        }
        if (m_log.length() > COMPACT_MIN_LOG_BYTES && m_log.length() > m_snapshotBytes)
            compact();
    }

    private static Class loadClass(String name)
    {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    return Class.forName(name, true, cl);
                } catch (ClassNotFoundException e) {
                    // try this class's loader
                }
            }
            return Class.forName(name, true, Database.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ObjectStoreException("Stored class not found: " + name, e);
        }
    }

    public boolean isOpen()
    {
        return m_open;
    }

    /**
     * Closes the database. Changes not yet committed are dropped.
     */
    public void close()
    {
        synchronized (s_open) {
            synchronized (this) {
                if (!m_open)
                    return;
                abort();
                m_open = false;
                try {
                    m_log.close();
                } catch (IOException e) {
                    // nothing more to write
                }
                if (s_open.get(m_path) == this)
                    s_open.remove(m_path);
                if (m_session != null)
                    m_session.removeDatabase(this);
            }
        }
    }

    /**
     * Closes the database and deletes its files.
     */
    public void destroy()
    {
        close();
        StoreFile.odbFile(m_path).delete();
        StoreFile.logFile(m_path).delete();
    }

    /** Size of the database's files. */
    public long getSizeInBytes()
    {
        return StoreFile.odbFile(m_path).length() + StoreFile.logFile(m_path).length();
    }

    // ===================================================================== roots

    public synchronized Object getRoot(String name)
    {
        checkOpen();
        if (!m_roots.containsKey(name))
            throw new DatabaseRootNotFoundException("No root " + name + " in " + m_path);
        return m_roots.get(name);
    }

    public synchronized void setRoot(String name, Object value)
    {
        checkOpen();
        if (!m_roots.containsKey(name))
            throw new DatabaseRootNotFoundException("No root " + name + " in " + m_path);
        putRoot(name, value);
    }

    public synchronized void createRoot(String name, Object value)
    {
        checkOpen();
        putRoot(name, value);
    }

    public synchronized void destroyRoot(String name)
    {
        checkOpen();
        if (!m_roots.containsKey(name))
            throw new DatabaseRootNotFoundException("No root " + name + " in " + m_path);
        m_roots.remove(name);
        m_rootsChanged = true;
    }

    private void putRoot(String name, Object value)
    {
        if (value instanceof IPersistent)
            makePersistent((IPersistent) value);
        m_roots.put(name, value);
        m_rootsChanged = true;
    }

    private void checkOpen()
    {
        if (!m_open)
            throw new ObjectStoreException("Database is not open: " + m_path);
    }

    // ===================================================================== objects

    /** The object with this id, or null when the database has none. */
    synchronized IPersistent lookup(long id)
    {
        return (IPersistent) m_objects.get(Long.valueOf(id));
    }

    private static Long idOf(IPersistent p)
    {
        return Long.valueOf(Linkage.ref(p).getId());
    }

    /** Makes a transient object persistent in this database (in the open transaction). */
    synchronized void makePersistent(IPersistent p)
    {
        if (Linkage.ref(p) != null)
            return;
        checkOpen();
        long id = m_nextId++;
        Linkage.setRef(p, new ObjectReference(this, id));
        Linkage.setState(p, STATE_DIRTY);
        Long key = Long.valueOf(id);
        m_objects.put(key, p);
        m_new.put(key, p);
        m_allocateCount++;
    }

    /** Loads an unloaded object from its image. */
    synchronized void fetch(IPersistent p)
    {
        if (Linkage.state(p) >= 0)
            return;
        ObjectReference ref = Linkage.ref(p);
        Long id = idOf(p);
        GenericObject img = (GenericObject) m_images.remove(id);
        if (img == null) {
            if (ref.isDestroyed())
                throw new ObjectNotFoundException("Object was destroyed: " + ref);
            Linkage.setState(p, STATE_CLEAN);
            return;
        }
        try {
            p.initializeContents(img);
        } catch (RuntimeException e) {
            m_images.put(id, img);
            throw e;
        }
        Linkage.setState(p, STATE_CLEAN);
        m_readCount++;
        if (p instanceof IPersistentHooks)
            ((IPersistentHooks) p).postInitializeContents();
    }

    /** Notes that an object is about to change, keeping its image for abort. */
    synchronized void dirty(IPersistent p)
    {
        ObjectReference ref = Linkage.ref(p);
        if (ref.isDestroyed())
            return;
        if (Linkage.state(p) < 0)
            fetch(p);
        Long id = idOf(p);
        if (!m_new.containsKey(id) && !m_dirty.containsKey(id)) {
            GenericObject before = new GenericObject(this, true);
            p.flushContents(before);
            m_before.put(id, before);
            m_dirty.put(id, p);
        }
        Linkage.setState(p, STATE_DIRTY);
    }

    /** Removes an object from the database (in the open transaction). */
    synchronized void destroy(IPersistent p)
    {
        ObjectReference ref = Linkage.ref(p);
        if (ref.isDestroyed())
            return;
        if (Linkage.state(p) < 0)
            fetch(p);
        Long id = idOf(p);
        boolean isNew = m_new.containsKey(id);
        if (!isNew && !m_dirty.containsKey(id)) {
            GenericObject before = new GenericObject(this, true);
            p.flushContents(before);
            m_before.put(id, before);
            m_dirty.put(id, p);
        }
        Linkage.setState(p, STATE_DIRTY);
        if (p instanceof IPersistentHooks)
            ((IPersistentHooks) p).preDestroyPersistent();
        ref.setDestroyed(true);
        m_new.remove(id);
        m_dirty.remove(id);
        m_destroyed.put(id, p);
        m_objects.remove(id);
        m_deletedCount++;
    }

    // ===================================================================== commit, abort

    /**
     * Writes the transaction's changes to the log: the image of each new and changed object (and
     * of every transient object they reach, which becomes persistent here), the ids destroyed, and
     * the roots when they changed.
     */
    synchronized void commit()
    {
        m_transactionCount++;
        if (!m_open)
            return;
        if (m_new.isEmpty() && m_dirty.isEmpty() && m_destroyed.isEmpty() && !m_rootsChanged)
            return;

        LinkedHashMap flushed = new LinkedHashMap(); // Long id -> GenericObject
        LinkedHashMap flushedObjs = new LinkedHashMap(); // Long id -> IPersistent
        boolean more = true;
        while (more) {
            more = false;
            List work = new ArrayList(m_new.values());
            work.addAll(m_dirty.values());
            for (int i = 0; i < work.size(); i++) {
                IPersistent p = (IPersistent) work.get(i);
                ObjectReference ref = Linkage.ref(p);
                if (ref == null || ref.isDestroyed())
                    continue;
                Long id = idOf(p);
                if (flushed.containsKey(id))
                    continue;
                more = true;
                if (p instanceof IPersistentHooks)
                    ((IPersistentHooks) p).preFlushContents();
                if (ref.isDestroyed())
                    continue;
                GenericObject go = new GenericObject(this, false);
                p.flushContents(go);
                reach(go);
                flushed.put(id, go);
                flushedObjs.put(id, p);
            }
        }

        StoreFile.Record rec = new StoreFile.Record();
        rec.m_nextId = m_nextId;
        for (Iterator it = flushed.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Long id = (Long) e.getKey();
            rec.m_ids.add(id);
            rec.m_classNames.add(flushedObjs.get(id).getClass().getName());
            rec.m_images.add(e.getValue());
            rec.m_befores.add(m_before.get(id));
        }
        for (Iterator it = m_destroyed.keySet().iterator(); it.hasNext();) {
            Long id = (Long) it.next();
            if (m_before.containsKey(id))
                rec.m_deleted.add(id);
        }
        if (m_rootsChanged)
            rec.m_roots = m_roots;
        try {
            int bytes = m_log.append(rec, m_sync);
            m_writeBytes += bytes;
            m_logPagesWrite += (bytes + 4095) / 4096;
            if (m_sync)
                m_logFileSync++;
        } catch (IOException e) {
            throw new ObjectStoreException("Commit failed writing " + m_path + ": " + e, e);
        }

        for (Iterator it = flushedObjs.values().iterator(); it.hasNext();) {
            IPersistent p = (IPersistent) it.next();
            if (!Linkage.ref(p).isDestroyed() && Linkage.state(p) >= 0)
                Linkage.setState(p, STATE_CLEAN);
        }
        m_writeCount += flushed.size();
        m_new.clear();
        m_dirty.clear();
        m_destroyed.clear();
        m_before.clear();
        m_committedRoots = new LinkedHashMap(m_roots);
        m_rootsChanged = false;

        if (m_log.length() > COMPACT_MIN_LOG_BYTES && m_log.length() > 2 * m_snapshotBytes)
            compact();
    }

    /** Makes persistent the transient objects an image refers to. */
    private void reach(GenericObject go)
    {
        for (Iterator it = go.slots().values().iterator(); it.hasNext();) {
            Object v = it.next();
            if (v instanceof IPersistent) {
                reachOne(v);
            } else if (v instanceof Elements) {
                Object[] items = ((Elements) v).m_items;
                if (items != null)
                    for (int i = 0; i < items.length; i++)
                        reachOne(items[i]);
            } else if (v instanceof Object[]) {
                Object[] items = (Object[]) v;
                for (int i = 0; i < items.length; i++)
                    reachOne(items[i]);
            }
        }
    }

    private void reachOne(Object v)
    {
        if (v instanceof IPersistent && Linkage.ref(v) == null)
            makePersistent((IPersistent) v);
    }

    /**
     * Drops the transaction's changes: new objects become transient again, changed and destroyed
     * ones are unloaded and get their image from before the transaction back, so their next use
     * loads it.
     */
    synchronized void abort()
    {
        for (Iterator it = m_new.values().iterator(); it.hasNext();) {
            IPersistent p = (IPersistent) it.next();
            m_objects.remove(idOf(p));
            Linkage.setRef(p, null);
            Linkage.setState(p, STATE_TRANSIENT);
        }
        for (Iterator it = m_destroyed.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Long id = (Long) e.getKey();
            IPersistent p = (IPersistent) e.getValue();
            GenericObject before = (GenericObject) m_before.get(id);
            if (before == null) {
                Linkage.setRef(p, null);
                Linkage.setState(p, STATE_TRANSIENT);
            } else {
                Linkage.ref(p).setDestroyed(false);
                m_objects.put(id, p);
                unload(p, id, before);
            }
        }
        for (Iterator it = m_dirty.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Long id = (Long) e.getKey();
            unload((IPersistent) e.getValue(), id, (GenericObject) m_before.get(id));
        }
        m_new.clear();
        m_dirty.clear();
        m_destroyed.clear();
        m_before.clear();
        m_roots = new LinkedHashMap(m_committedRoots);
        m_rootsChanged = false;
    }

    private void unload(IPersistent p, Long id, GenericObject image)
    {
        if (p instanceof IPersistentHooks)
            ((IPersistentHooks) p).preClearContents();
        p.clearContents();
        m_images.put(id, image);
        Linkage.setState(p, STATE_HOLLOW);
    }

    /**
     * Rewrites the .odb with every live object and starts an empty log. Called after a commit when
     * the log has grown past twice the .odb, and on open.
     */
    private void compact()
    {
        LinkedHashMap classNames = new LinkedHashMap();
        LinkedHashMap images = new LinkedHashMap();
        for (Iterator it = m_objects.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Long id = (Long) e.getKey();
            IPersistent p = (IPersistent) e.getValue();
            GenericObject img = (GenericObject) m_images.get(id);
            if (img == null || Linkage.state(p) >= 0) {
                img = new GenericObject(this, false);
                p.flushContents(img);
            }
            classNames.put(id, p.getClass().getName());
            images.put(id, img);
        }
        long size;
        try {
            size = StoreFile.writeSnapshot(this, m_path, m_generation + 1, m_nextId, classNames,
                                           images, m_roots);
        } catch (IOException e) {
            // the .odb and log are unchanged; compaction is tried again after a later commit
            System.err.println("Object store: compaction of " + m_path + " failed: " + e);
            return;
        }
        m_generation++;
        m_snapshotBytes = size;
        m_dataPagesWrite += (size + 4095) / 4096;
        m_dataFileSync++;
        try {
            m_log.close();
            StoreFile.startLog(m_path, m_generation);
            m_log = new StoreFile.Log(this, m_path, 16);
        } catch (IOException e) {
            throw new ObjectStoreException("Cannot restart the log of " + m_path + ": " + e, e);
        }
    }

    /** Adds this database's counters, named PATH.NAME_statistics, to props. */
    synchronized void addCounters(Properties props, boolean reset)
    {
        put(props, "allocateCount", m_allocateCount);
        put(props, "deletedCount", m_deletedCount);
        put(props, "readCount", m_readCount);
        put(props, "writeBytes", m_writeBytes);
        put(props, "writeCount", m_writeCount);
        put(props, "transactionCount", m_transactionCount);
        put(props, "logPagesWrite", m_logPagesWrite);
        put(props, "logFileSync", m_logFileSync);
        put(props, "dataPagesWrite", m_dataPagesWrite);
        put(props, "dataFileSync", m_dataFileSync);
        if (reset) {
            m_allocateCount = m_deletedCount = m_readCount = m_writeBytes = m_writeCount = 0;
            m_transactionCount = m_logPagesWrite = m_logFileSync = m_dataPagesWrite = m_dataFileSync = 0;
        }
    }

    private void put(Properties props, String name, long value)
    {
        props.setProperty(m_path + "." + name + "_statistics", Long.toString(value));
    }

    public String toString()
    {
        return "Database " + m_path;
    }
}
