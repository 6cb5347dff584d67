// Stand-in for the object-store engine's ObjectReference (outside code we do not have).
package com.odi.imp;

import com.odi.Database;

/**
 * The link from a stored object to its database: the database and the object's id there, and
 * whether the object has been destroyed.
 */
public final class ObjectReference
{
    private final Database m_db;
    private final long m_id;
    private volatile boolean m_destroyed;

    public ObjectReference(Database db, long id)
    {
        m_db = db;
        m_id = id;
    }

    public Database getDatabase()
    {
        return m_db;
    }

    public long getId()
    {
        return m_id;
    }

    public boolean isDestroyed()
    {
        return m_destroyed;
    }

    public void setDestroyed(boolean destroyed)
    {
        m_destroyed = destroyed;
    }

    public String toString()
    {
        return "ObjectReference " + m_id + (m_destroyed ? " (destroyed)" : "") + " in " + m_db;
    }
}
