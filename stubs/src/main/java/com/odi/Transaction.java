// Stand-in for the object-store engine's Transaction (outside code we do not have).
package com.odi;

/**
 * The open transaction of a session, over all the session's databases. Commit writes each
 * database's changes to its log; abort undoes them in memory.
 */
public class Transaction
{
    private final Session m_session;
    private volatile boolean m_active = true;

    private Transaction(Session s)
    {
        m_session = s;
    }

    /**
     * Starts a transaction in the calling thread's session. The type (read-only or update) is not
     * used: every transaction may update.
     */
    public static Transaction begin(int type)
    {
        Session s = Session.getCurrent();
        if (s == null)
            throw new ObjectStoreException("No session joined by " + Thread.currentThread());
        if (s.inTransaction())
            throw new ObjectStoreException("Session " + s.getName() + " already has a transaction");
        Transaction t = new Transaction(s);
        s.setTransaction(t);
        return t;
    }

    public boolean isActive()
    {
        return m_active;
    }

    public void commit()
    {
        commit(0);
    }

    /**
     * Commits. The retain mode is not used: committed objects stay loaded in memory.
     */
    public void commit(int retain)
    {
        if (!m_active)
            throw new ObjectStoreException("Transaction is not active");
        Database[] dbs = m_session.databases();
        for (int i = 0; i < dbs.length; i++)
            dbs[i].commit();
        end();
    }

    public void abort()
    {
        abort(0);
    }

    /**
     * Aborts. The retain mode is not used: the changed objects get their earlier contents back
     * when next used.
     */
    public void abort(int retain)
    {
        if (!m_active)
            return;
        Database[] dbs = m_session.databases();
        for (int i = 0; i < dbs.length; i++)
            dbs[i].abort();
        end();
    }

    private void end()
    {
        m_active = false;
        synchronized (m_session) {
            if (m_session.currentTransaction() == this)
                m_session.setTransaction(null);
        }
    }
}
