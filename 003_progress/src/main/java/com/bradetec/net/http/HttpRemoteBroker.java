package com.bradetec.net.http;

import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * The routing target for messages routed to an HTTP node (direct, JMS, SOAP or WS-HTTP). There is
 * one per pending queue name: a node, or a node and HTTP group, or a node and URL when the node
 * groups messages by URL. Messages sent to it wait in order until a thread of the broker's
 * {@link HttpDirectDispatchThreadPool} takes this destination and hands them, one by one, to the
 * node's {@link HttpOutboundHandler}, which posts them and acknowledges or dead-queues each.
 * <p>
 * A dispatch thread may stay on a destination (waitForNextMessageIfEmpty): it then waits up to the
 * idle timeout for a next message before giving the destination up. Destinations without an HTTP
 * group are low-priority: some threads are kept for grouped requests.
 */
public class HttpRemoteBroker extends DebugObject implements IRemoteBroker
{
    /** how long a dispatch thread waits on an empty destination, and how long one stays unused */
    private static long s_idleTimeout = 5000L;

    private final RoutingConnectionInfo m_connectInfo;
    private final String m_pendingQueueName;
    private final HttpOutboundHandler m_handler;
    private final boolean m_lowPriority;

    private final LinkedList m_messages = new LinkedList();
    private Thread m_dispatchThread = null;
    private boolean m_waitForNextMessageIfEmpty = false;
    private boolean m_disconnected = false;
    private long m_lastActivity = System.currentTimeMillis();

    /**
     * @param connectInfo the routing connection of the node
     * @param pendingQueueName the name returned by getHTTPDirectPendingQueueName for this target
     * @param groupID the HTTP group of the messages, or null
     * @param handler the node's outbound handler
     */
    public HttpRemoteBroker(RoutingConnectionInfo connectInfo, String pendingQueueName, String groupID,
                            HttpOutboundHandler handler)
    {
        super("HttpRemoteBroker " + pendingQueueName);
        m_connectInfo = connectInfo;
        m_pendingQueueName = pendingQueueName;
        m_handler = handler;
        // A destination without an HTTP group is low-priority, so the pool can keep threads free
        // for grouped ones.
        m_lowPriority = (groupID == null);
    }

    /**
     * The pending queue name of an HTTP target: the node name, followed by "::" and the HTTP group
     * when there is one, otherwise by "::" and the destination URL when the node groups messages
     * by URL.
     */
    public static String getHTTPDirectPendingQueueName(String nodeName, String httpGroupID, String httpDestURL,
                                                       boolean groupMessagesByUrl)
    {
        // A group takes precedence over the URL. With node n, group g and URL u the name is
        // "n::g"; with no group and grouping by URL it is "n::u"; otherwise it is "n".
        if (httpGroupID != null && httpGroupID.length() > 0)
        {
            return nodeName + "::" + httpGroupID;
        }
        if (groupMessagesByUrl && httpDestURL != null && httpDestURL.length() > 0)
        {
            return nodeName + "::" + httpDestURL;
        }
        return nodeName;
    }

    /** sets the idle timeout (milliseconds) of all HTTP targets */
    public static void debugSetIdleTimeout(Long idleTimeout)
    {
        // Static, so it affects every destination; a wait already in progress keeps its deadline.
        s_idleTimeout = idleTimeout.longValue();
    }

    public HttpOutboundHandler getHandler()
    {
        return m_handler;
    }

    public boolean isLowPriorityDestination()
    {
        return m_lowPriority;
    }

    //
    // Dispatching, driven by HttpDirectDispatchThreadPool (under its list lock where it selects)
    //

    public synchronized boolean isEmpty()
    {
        return m_messages.isEmpty();
    }

    public synchronized boolean isDispatching()
    {
        return m_dispatchThread != null;
    }

    public synchronized Thread getDispatchThread()
    {
        return m_dispatchThread;
    }

    /**
     * Assigns (or, with null, releases) the thread that dispatches this destination.
     *
     * @param waitForNextMessageIfEmpty whether that thread should wait for further messages
     *        rather than give the destination up when it runs empty
     */
    public synchronized void setDispatchThread(Thread dispatchThread, boolean waitForNextMessageIfEmpty)
    {
        m_dispatchThread = dispatchThread;
        // A released destination never keeps the wait flag, so a later dequeue does not wait
        // unless the flag is set again.
        m_waitForNextMessageIfEmpty = (dispatchThread != null) && waitForNextMessageIfEmpty;
        // Counts as activity, so isOkToRemove holds off for a full idle timeout after a thread is
        // assigned or released.
        m_lastActivity = System.currentTimeMillis();
        // Wakes a thread waiting in dequeueAndNotify so it rechecks whether it should still wait.
        notifyAll();
    }

    public synchronized void setWaitForNextMessageIfEmpty(boolean wait)
    {
        m_waitForNextMessageIfEmpty = wait;
        notifyAll();
    }

    /**
     * Takes the next message. When there is none, waits for one while the dispatch thread is to
     * stay on this destination, but not longer than the idle timeout.
     *
     * @return the next message, or null when the destination is (still) empty
     */
    public synchronized IMgram dequeueAndNotify() throws InterruptedException
    {
        // The deadline is fixed once, so wakeups from sends or flag changes do not extend it: with
        // 5000 ms and a wakeup after 3000, the next wait is 2000.
        long deadline = System.currentTimeMillis() + s_idleTimeout;
        // The wait ends as soon as a message arrives, the flag is cleared, or the target is
        // disconnected.
        while (m_messages.isEmpty() && m_waitForNextMessageIfEmpty && !m_disconnected)
        {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
            {
                break;
            }
            wait(wait);
        }
        // Updated even when nothing was taken, so an idle wait also counts as activity.
        m_lastActivity = System.currentTimeMillis();
        IMgram m = m_messages.isEmpty() ? null : (IMgram)m_messages.removeFirst();
        notifyAll();
        return m;
    }

    /**
     * True when nothing is queued or dispatching and the destination has been unused for the idle
     * timeout, so the router may drop it.
     */
    public synchronized boolean isOkToRemove()
    {
        // All three conditions must hold: with the default 5000 ms, an empty, released destination
        // unused for 4999 ms is kept.
        return m_messages.isEmpty() && m_dispatchThread == null
               && (System.currentTimeMillis() - m_lastActivity) >= s_idleTimeout;
    }

    /**
     * Stops taking messages; the ones still waiting are handed back to be routed again.
     */
    public void disconnect(int reason)
    {
        Vector left;
        synchronized (this)
        {
            // Set under the same lock as the copy and clear; send checks the flag under this lock,
            // so no message can slip in after the copy.
            m_disconnected = true;
            left = new Vector(m_messages);
            m_messages.clear();
            notifyAll();
        }
        if (DEBUG)
        {
            debug("disconnect(" + reason + "): rerouting " + left.size() + " message(s)");
        }
        if (!left.isEmpty())
        {
            // Rerouting runs outside the lock so the helper's work does not block senders or the
            // dispatch thread on this object.
            getRemoteBrokerHelper().rerouteUnacknowledged(left.elements());
        }
    }

    private static RemoteBrokerHelper getRemoteBrokerHelper()
    {
        return AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
    }

    //
    // IRemoteBroker
    //

    /**
     * Queues the message for dispatch and wakes a dispatch thread.
     *
     * @return false if this target is disconnected (the message is then not taken)
     */
    public boolean send(IMgram m) throws InterruptedException
    {
        boolean needThread;
        synchronized (this)
        {
            if (m_disconnected)
            {
                return false;
            }
            m_messages.addLast(m);
            m_lastActivity = System.currentTimeMillis();
            // Only a destination without a thread asks the pool; an assigned thread is woken by
            // notifyAll instead.
            needThread = (m_dispatchThread == null);
            notifyAll();
        }
        // The pool is called after leaving this lock. The pool calls into this object while
        // holding its list lock, so nesting the locks the other way could deadlock.
        if (needThread)
        {
            HttpDirectDispatchThreadPool pool = getRemoteBrokerHelper().getHttpDispatchThreadPool();
            if (pool != null)
            {
                // With no pool the message simply stays queued.
                pool.needDispatch(m_lowPriority);
            }
        }
        return true;
    }

    public void sendThrough(IMgram m)
    {
        try
        {
            // A disconnected target takes no message, so the message goes back to routing rather
            // than being dropped.
            if (!send(m))
            {
                Vector left = new Vector();
                left.addElement(m);
                getRemoteBrokerHelper().rerouteUnacknowledged(left.elements());
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt status is restored, since sendThrough cannot declare
            // InterruptedException.
            Thread.currentThread().interrupt();
        }
    }

    /** HTTP targets have no client connection of their own */
    public long getClientID()
    {
        return -1;
    }

    public String getNodeName()
    {
        return m_connectInfo.getRoutingNodeName();
    }

    public String getPendingQueueName()
    {
        return m_pendingQueueName;
    }

    public RoutingConnectionInfo getConnectInfo()
    {
        return m_connectInfo;
    }

    public String getBrokerName()
    {
        return m_connectInfo.getRoutingNodeName();
    }

    public String getConnectURL()
    {
        return m_connectInfo.getConnectionURLs();
    }

    /** an HTTP target needs no connection: it is "connected" until disconnected */
    public synchronized boolean isConnected()
    {
        return !m_disconnected;
    }

    public boolean isConnecting()
    {
        return false;
    }

    public boolean isNeighbor()
    {
        return false;
    }

    public boolean isHttp()
    {
        return true;
    }

    /** messages are acknowledged by the handler as each HTTP request completes: none is in doubt */
    public boolean hasInDoubtState()
    {
        return false;
    }

    public long getInDoubtTime()
    {
        return 0;
    }

    public void setInDoubtTime(long time)
    {
    }

    public int getInDoubtQMsgsCount()
    {
        return 0;
    }

    public synchronized int getPendingQMsgsCount()
    {
        return m_messages.size();
    }

    public void expireInDoubt() throws InterruptedException
    {
    }

    public boolean isOkToSend(PublishLimiterNotify plimNotify)
    {
        // Sending is limited only by the connection state; there is no publish flow control here.
        return isConnected();
    }

    public boolean isOkToDispatch(IMinEnqueuePriorityListener listener)
    {
        return isConnected();
    }

    public int getMinSendPriority(PublishLimiterNotify plimNotify)
    {
        return 0;
    }

    /** queued messages are checked for expiry by the handler when dispatched */
    public void expireSent() throws InterruptedException
    {
    }

    public String toString()
    {
        return "HttpRemoteBroker[" + m_pendingQueueName + ", queued " + getPendingQMsgsCount()
               + (isDispatching() ? ", dispatching" : "") + "]";
    }
}
