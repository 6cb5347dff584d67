package progress.message.broker;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

/**
 * A dispatch list that holds only the contexts that had something queued
 * since they were last dispatched, each once, in the order they were added.
 * The enumeration takes each context off the list as it hands it out, so the
 * pending size counts the contexts still to be dispatched, and a context added
 * again while a pass runs is dispatched in that same pass.
 */
class DispatchListImpl implements IDispatchList
{
    /**
     * A set kept in insertion order: a context already pending is not added twice, and contexts
     * come out first in, first out.
     */
    private final LinkedHashSet m_list = new LinkedHashSet();

    public synchronized boolean addDispatchable(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Returns false for null and for a context that is already pending.
        return m_list.add(obj);
    }

    public Enumeration getDispatchListEnum()
    {
        return new Enumeration()
        {
            public boolean hasMoreElements()
            {
                synchronized (DispatchListImpl.this)
                {
                    // Another consumer may empty the list between this call and nextElement, and
                    // nextElement then throws NoSuchElementException.
                    return !m_list.isEmpty();
                }
            }

            public Object nextElement()
            {
                synchronized (DispatchListImpl.this)
                {
                    Iterator it = m_list.iterator();
                    if (!it.hasNext())
                    {
                        throw new NoSuchElementException();
                    }
                    // The context is taken off the list as it is handed out, so it can be added
                    // again while it is being dispatched.
                    Object obj = it.next();
                    it.remove();
                    return obj;
                }
            }
        };
    }

    public synchronized int getPendingSize()
    {
        return m_list.size();
    }
}
