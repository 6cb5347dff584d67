package progress.message.zclient;

import java.util.ArrayDeque;
import java.util.HashSet;

/**
 * A dispatch list that keeps the objects with work to do, in the order
 * they got it: an object is visited once per add, and again if the visit
 * puts it back (reenqueue). A sender with many channels uses it instead of
 * walking all of them.
 */
public class CDispatchListImpl implements ICDispatchList
{
    private final ArrayDeque<IDispatchable> m_queue = new ArrayDeque<IDispatchable>();
    /**
     * The set mirrors the queue, so an object is queued at most once. Adding it again while it is
     * queued keeps its place.
     */
    private final HashSet<IDispatchable> m_queued = new HashSet<IDispatchable>();

    public synchronized boolean addDispatchable(IDispatchable obj)
    {
        if (obj == null)
            return false;
        // It returns true even when the object was already queued.
        if (m_queued.add(obj))
            m_queue.addLast(obj);
        return true;
    }

    public synchronized void remove(IDispatchable obj)
    {
        if (m_queued.remove(obj))
            m_queue.remove(obj);
    }

    public synchronized void removeAll()
    {
        m_queue.clear();
        m_queued.clear();
    }

    public synchronized IDispatchable startDispatch()
    {
        return next();
    }

    public synchronized IDispatchable getNextDispatchable(IDispatchable last, boolean reenqueue)
    {
        // A re-enqueued object goes to the tail, behind everything already waiting.
        if (reenqueue && last != null)
            addDispatchable(last);
        return next();
    }

    /**
     * Only called while a synchronized caller holds the lock.
     */
    private IDispatchable next()
    {
        IDispatchable obj = m_queue.pollFirst();
        // It leaves the set when taken, so it can be added again while it is being visited.
        if (obj != null)
            m_queued.remove(obj);
        return obj;
    }

    public synchronized int size()
    {
        return m_queue.size();
    }
}
