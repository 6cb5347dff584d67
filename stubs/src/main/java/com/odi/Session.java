// Stand-in for the object-store engine's Session (outside code we do not have).
package com.odi;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A context for using databases: it holds the databases opened in it and its one open
 * transaction. A thread works in a session after join(), until leave().
 */
public class Session
{
    private static final ThreadLocal s_current = new ThreadLocal();

    private final String m_name;
    private final List m_databases = new ArrayList();
    private volatile boolean m_active = true;
    private Transaction m_txn;

    private Session(String name)
    {
        m_name = name;
    }

    /**
     * Creates a session. The host is not used (the store is embedded), nor are the properties
     * (cache and query tuning of the engine).
     */
    public static Session create(String host, Properties props, String name)
    {
        return new Session(name);
    }

    /** The session the calling thread has joined, or null. */
    public static Session getCurrent()
    {
        return (Session) s_current.get();
    }

    /** The calling thread leaves its session. */
    public static void leave()
    {
        s_current.remove();
    }

    /** The calling thread works in this session from now on. */
    public void join()
    {
        if (!m_active)
            throw new ObjectStoreException("Session " + m_name + " is terminated");
        s_current.set(this);
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isActive()
    {
        return m_active;
    }

    public synchronized boolean inTransaction()
    {
        return m_txn != null && m_txn.isActive();
    }

    public synchronized Transaction currentTransaction()
    {
        return m_txn;
    }

    synchronized void setTransaction(Transaction t)
    {
        m_txn = t;
    }

    /**
     * Ends the session: an open transaction is aborted and the session's databases are closed.
     */
    public void terminate()
    {
        if (!m_active)
            return;
        Transaction t = currentTransaction();
        if (t != null && t.isActive())
            t.abort();
        Database[] dbs = databases();
        for (int i = 0; i < dbs.length; i++)
            dbs[i].close();
        m_active = false;
        if (getCurrent() == this)
            leave();
    }

    /**
     * The counters of the session's databases, named DBPATH.COUNTER_statistics, with cumulative
     * values; reset sets them back to zero after reading.
     */
    public Properties getCounters(boolean reset)
    {
        Properties props = new Properties();
        Database[] dbs = databases();
        for (int i = 0; i < dbs.length; i++)
            dbs[i].addCounters(props, reset);
        return props;
    }

    synchronized Database[] databases()
    {
        return (Database[]) m_databases.toArray(new Database[m_databases.size()]);
    }

    synchronized void addDatabase(Database db)
    {
        if (!m_databases.contains(db))
            m_databases.add(db);
    }

    synchronized void removeDatabase(Database db)
    {
        m_databases.remove(db);
    }

    public String toString()
    {
        return "Session " + m_name;
    }
}
