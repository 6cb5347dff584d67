package progress.message.zclient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;

/**
 * Binds subjects to the code that handles their messages. Each bound
 * subject has an IMessageHandler: the one given to bind, or the handler of
 * this MessageHandler. While the MessageHandler is assigned to a
 * connection its bindings are in the connection's subject space, where the
 * message sorter finds them.
 */
public class MessageHandler implements IMessageHandler
{
    /** the handler of the subjects bound without one */
    private IMessageHandler m_handler;

    private String m_name;
    private boolean m_guaranteed;
    private boolean m_jms;
    private boolean m_visible = true;

    /** subject string -> handler */
    private final Map<String, IMessageHandler> m_bindings = new LinkedHashMap<String, IMessageHandler>();

    /** the connection the bindings are registered with, if any */
    private Connection m_connection;

    /** the session the messages are delivered on */
    private Session m_session;

    private boolean m_okToInterrupt;
    private volatile boolean m_interrupted;
    private int m_numSMPThreads = 1;
    private int m_queueSize;

    public MessageHandler()
    {
        this(null, false, false);
    }

    /**
     * @param handler  the handler of the subjects bound without one; null
     *                 makes this object its own handler
     */
    public MessageHandler(IMessageHandler handler)
    {
        this(handler, false, false);
    }

    /**
     * @param handler     the handler of the subjects bound without one
     * @param guaranteed  whether the subscriptions made are guaranteed
     * @param jms         whether the handler serves the JMS layer
     */
    public MessageHandler(IMessageHandler handler, boolean guaranteed, boolean jms)
    {
        m_handler = handler;
        m_guaranteed = guaranteed;
        m_jms = jms;
    }

    /** Passes a message to the handler of this object. */
    public void handleMessage(Session session, Envelope envelope)
    {
        // Skipping this object stops handleMessage from calling itself forever. When there is no
        // handler of its own, messages bound to this object are dropped.
        if (m_handler != null && m_handler != this)
            m_handler.handleMessage(session, envelope);
    }

    /** Makes handler the handler of the subjects bound without one. */
    public void replaceHandler(IMessageHandler handler) throws EGeneralException
    {
        // This must be read before m_handler changes. It uses the same rule as defaultHandler, so
        // bindings that were made to this object also move.
        IMessageHandler old = (m_handler == null) ? this : m_handler;
        m_handler = handler;
        IMessageHandler current = defaultHandler();
        // The copy holds the map's own entries, so setValue changes the binding in place. register
        // and unregister leave m_bindings alone.
        for (Map.Entry<String, IMessageHandler> e : new ArrayList<Map.Entry<String, IMessageHandler>>(m_bindings.entrySet()))
        {
            if (e.getValue() == old)
            {
                // The subject space entry holds the old handler, so it is removed first. It is
                // registered again once the binding points at the new handler.
                unregister(e.getKey(), old);
                e.setValue(current);
                register(e.getKey(), current);
            }
        }
    }

    private IMessageHandler defaultHandler()
    {
        return (m_handler == null) ? this : m_handler;
    }

    /** Binds a subject to the handler of this object. */
    public void bind(String subject) throws EInvalidSubjectSyntax
    {
        bind(subject, defaultHandler());
    }

    public void bind(ISubject subject, IMessageHandler handler) throws EInvalidSubjectSyntax
    {
        bind(subject.getSubjectString(), handler);
    }

    /** Binds a subject to the handler of this object. */
    public void bind(ISubject subject) throws EInvalidSubjectSyntax
    {
        bind(subject.getSubjectString(), defaultHandler());
    }

    /** Binds a subject to a handler. */
    public synchronized void bind(String subject, IMessageHandler handler) throws EInvalidSubjectSyntax
    {
        // A null or empty subject is refused before the syntax check.
        if (subject == null || subject.length() == 0)
            throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));
        try
        {
            // This call only checks the syntax and its result is discarded. Its
            // IllegalArgumentException becomes the declared EInvalidSubjectSyntax.
            SubjectUtil.computeMatchVector(subject, true);
        }
        catch (IllegalArgumentException e)
        {
            throw new EInvalidSubjectSyntax(e.getMessage());
        }
        // A subject has at most one binding here. Rebinding drops the old handler's registration
        // before the new one is added, even when both handlers are the same.
        IMessageHandler old = m_bindings.put(subject, handler);
        if (old != null)
            unregister(subject, old);
        register(subject, handler);
    }

    public void unbind(String subject) throws EInvalidSubjectSyntax
    {
        unbind(subject, null);
    }

    public void unbind(ISubject subject, IMessageHandler handler) throws EInvalidSubjectSyntax
    {
        unbind(subject.getSubjectString(), handler);
    }

    /** Removes the binding of a subject (only if it is to handler, when one is given). */
    public synchronized void unbind(String subject, IMessageHandler handler) throws EInvalidSubjectSyntax
    {
        // An unknown subject is a no-op. A handler that is given must be the bound one by
        // identity; null removes any binding.
        IMessageHandler bound = m_bindings.get(subject);
        if (bound == null || (handler != null && bound != handler))
            return;
        m_bindings.remove(subject);
        unregister(subject, bound);
    }

    private void register(String subject, IMessageHandler handler)
    {
        // m_connection is read once, so the check and the use see the same connection.
        Connection c = m_connection;
        if (c != null && c.m_subjects != null)
        {
            try
            {
                // unregister builds a container for the same pair to take this entry out.
                c.m_subjects.put(new Subject(subject), new HandlerIHandlerContainer(this, handler));
            }
            catch (EInvalidSubjectSyntax e)
            {
                // bind checked the subject already
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }

    private void unregister(String subject, IMessageHandler handler)
    {
        Connection c = m_connection;
        if (c != null && c.m_subjects != null)
            c.m_subjects.removeSubjectObject(new Subject(subject), new HandlerIHandlerContainer(this, handler));
    }

    /** Registers the bindings with the connection's subject space. */
    public synchronized void assignConnection(Connection connection)
    {
        // A session belongs to one connection, so it is dropped only when the connection changes.
        // deassignConnection keeps it.
        if (m_connection != connection)
            m_session = null;
        m_connection = connection;
        // Assigning the same connection twice registers every binding twice.
        for (Map.Entry<String, IMessageHandler> e : m_bindings.entrySet())
            register(e.getKey(), e.getValue());
    }

    /** Removes the bindings from the connection's subject space. */
    public synchronized MessageHandler deassignConnection()
    {
        // This must run before m_connection is cleared, since unregister does nothing without a
        // connection.
        for (Map.Entry<String, IMessageHandler> e : m_bindings.entrySet())
            unregister(e.getKey(), e.getValue());
        m_connection = null;
        return this;
    }

    /** @return the connection the handler is assigned to, null if none */
    public Connection getConnection() { return m_connection; }

    /**
     * @return the session the messages of this handler are delivered on
     *         (made on first use for the connection it is assigned to)
     */
    public synchronized Session getSession()
    {
        // This is null without a connection. If making the session fails, the default session is
        // returned but not kept, so the next call tries again.
        if (m_session == null && m_connection != null)
        {
            try
            {
                m_session = new Session(m_connection);
            }
            catch (EGeneralException e)
            {
                return m_connection.getDefaultSession();
            }
        }
        return m_session;
    }

    /** @return true if the sorter calls this handler on the receiving thread */
    public boolean isInline() { return m_jms; }

    /** @return true if the handler reports handlerDone itself (else the sorter does after each call) */
    public boolean selfReportsDone() { return m_jms; }

    protected void setVisible(boolean visible) { m_visible = visible; }

    public void setName(String name) { m_name = name; }
    public String getName() { return m_name; }

    public void setGuaranteed(boolean guaranteed) { m_guaranteed = guaranteed; }
    public boolean isGuaranteed() { return m_guaranteed; }

    public boolean isJMS() { return m_jms; }

    /** @return false for the handlers a connection makes for itself */
    public boolean isVisible() { return m_visible; }

    public void setOkToInterrupt(boolean ok) { m_okToInterrupt = ok; }

    public boolean wasInterrupted() { return m_interrupted; }
    public void setInterrupted(boolean interrupted) { m_interrupted = interrupted; }

    /**
     * The thread count is at least 1; 0 or a negative n gives 1.
     */
    public void setNumSMPThreads(int n) { m_numSMPThreads = Math.max(1, n); }

    /** @return the number of messages waiting for this handler */
    public int getQueueSize() { return m_queueSize; }

    private MessageQueue m_messageQueue;

    /**
     * Delivers a message passed on to this handler (a reply to its solicitation, the rest of a
     * message sent to the client address): an inline handler on this thread, the others by
     * this handler's queue thread, so that they may publish and wait as on a thread of their own.
     */
    void deliver(Envelope envelope, IMessageHandler handler)
    {
        // Non-inline handlers get a queue thread of their own, so they may publish and wait
        // without holding up the receiving thread.
        if (!isInline())
        {
            getMessageQueue().addElement(envelope, handler);
            return;
        }
        Session session = getSession();
        handler.handleMessage(session != null ? session : m_connection.getDefaultSession(), envelope);
    }

    /**
     * @return the queue of envelopes handed back to this handler for another
     *         delivery (made on first use)
     */
    public synchronized MessageQueue getMessageQueue()
    {
        // The queue is created once under this object's lock, so callers on any thread share one
        // queue.
        if (m_messageQueue == null)
            m_messageQueue = new MessageQueue();
        return m_messageQueue;
    }

    /**
     * Envelopes waiting to be delivered (again) through this message
     * handler, each to the IMessageHandler it was queued for, in the order
     * they were queued, by one delivery thread.
     */
    public class MessageQueue
    {
        private final java.util.LinkedList<Object[]> m_queue = new java.util.LinkedList<Object[]>();
        private Thread m_thread;

        public synchronized void addElement(Envelope envelope, IMessageHandler handler)
        {
            m_queue.addLast(new Object[] { envelope, handler });
            // This is kept in step under the queue's lock, so getQueueSize can read it without
            // that lock.
            m_queueSize = m_queue.size();
            // At most one delivery thread runs. deliverQueued clears m_thread under the same lock
            // when it finds the queue empty, so an element added after that starts a new thread.
            if (m_thread == null)
            {
                m_thread = new Thread("MessageHandler queue " + m_name)
                {
                    public void run()
                    {
                        deliverQueued();
                    }
                };
                // As a daemon, a waiting or running delivery thread does not keep the JVM alive.
                m_thread.setDaemon(true);
                m_thread.start();
            }
        }

        public synchronized int size()
        {
            return m_queue.size();
        }

        private void deliverQueued()
        {
            while (true)
            {
                Object[] next;
                // The handler is called outside the lock, so addElement is not blocked while a
                // message is handled. Order is still kept because one thread takes the elements.
                synchronized (this)
                {
                    if (m_queue.isEmpty())
                    {
                        m_thread = null;
                        return;
                    }
                    next = m_queue.removeFirst();
                    m_queueSize = m_queue.size();
                }
                // The session is looked up for each message, so one made since the last delivery
                // is used. It stays null if there is no connection.
                Session session = getSession();
                if (session == null && m_connection != null)
                    session = m_connection.getDefaultSession();
                try
                {
                    ((IMessageHandler) next[1]).handleMessage(session, (Envelope) next[0]);
                }
                catch (RuntimeException e)
                {
                    // The exception is logged and the loop goes on, so a failing handler does not
                    // stop the envelopes queued after it.
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            }
        }
    }

    public String toString()
    {
        return "MessageHandler[" + m_name + ", " + m_bindings.keySet() + "]";
    }
}
