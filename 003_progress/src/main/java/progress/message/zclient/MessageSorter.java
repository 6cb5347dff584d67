package progress.message.zclient;

import java.util.LinkedList;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * Sorts the messages a connection receives to the handlers bound to their
 * subjects (the connection's subject space); a message no handler is bound
 * for goes to the default handler. Handlers of the JMS layer are called on
 * the receiving thread (they queue the message themselves and report
 * handlerDone when it is consumed); other handlers are called in turn on
 * the sorter's delivery thread, and the sorter reports handlerDone after
 * each call. The bytes of received messages not yet handled are counted;
 * when they pass the limit the broker is asked (flow control) to send only
 * higher priorities until they drain.
 */
public class MessageSorter extends DebugObject
{
    private final Connection m_connection;
    private final SubjectSpace m_subjects;
    private volatile MessageHandler m_defaultHandler;
    private final PrioQueueLimiter m_limiter;

    private volatile int m_minEnqueuePriority = 0;
    private boolean m_recovering = false;

    /** deliveries waiting for the delivery thread */
    private final LinkedList m_deliveries = new LinkedList();
    private Thread m_deliveryThread;

    public MessageSorter(Connection connection, SubjectSpace subjects, boolean useSingleMessageLimiter)
    {
        super("MessageSorter");
        m_connection = connection;
        m_subjects = subjects;
        PrioQueueLimiter.Builder b = new PrioQueueLimiter.Builder();
        // A single-message limiter sets all three limits to 0.
        if (useSingleMessageLimiter)
            b.normLimit(0).highLimit(0).restartThreshold(0);
        m_limiter = b.build(new IQuencher()
        {
            public void setMinEnqueuePriority(int prio)
            {
                setFlowControlPriority(prio);
            }
        });
    }

    /** Sets the handler of the messages no handler is bound for. */
    public void defaultHandler(MessageHandler handler)
    {
        m_defaultHandler = handler;
    }

    private void setFlowControlPriority(int prio)
    {
        // The priority is kept even during recovery, so notifyEndOfRecovery can send the last one.
        m_minEnqueuePriority = prio;
        synchronized (this)
        {
            // During recovery nothing is sent to the broker.
            if (m_recovering)
                return;
        }
        m_connection.sendFlowControlMgram(prio);
    }

    /** Dispatches a message received from the broker. */
    public void dispatchRemoteEnv(Envelope env)
    {
        env.setTrackHandlers(this);
        // The bytes are counted before any handler runs. freeQueueMemory takes them off again.
        m_limiter.add(env.length(), env.getLabel().getPriority());
        dispatch(env);
    }

    /**
     * Dispatches a message made locally (connection events); it is synced into its envelope, as a
     * sent one is, so that its subject finds its handlers.
     */
    public void dispatchLocalEnv(Envelope env)
    {
        env.syncEnvelopeData();
        dispatch(env);
    }

    private void dispatch(Envelope env)
    {
        Vector handlers = findHandlers(env.getSubject());
        // Only a message with no bound handler goes to the default handler. It is paired with
        // itself, so its own handleMessage is called.
        if (handlers.isEmpty() && m_defaultHandler != null)
            handlers.addElement(new HandlerIHandlerContainer(m_defaultHandler, m_defaultHandler));

        // Every handler is added to the envelope before any is delivered, so a handlerDone from an
        // early handler cannot arrive before the later handlers are known.
        for (int i = 0; i < handlers.size(); i++)
        {
            HandlerIHandlerContainer hih = (HandlerIHandlerContainer) handlers.elementAt(i);
            env.addHandler(hih.getMessageHandler().isGuaranteed());
        }
        for (int i = 0; i < handlers.size(); i++)
        {
            HandlerIHandlerContainer hih = (HandlerIHandlerContainer) handlers.elementAt(i);
            if (hih.getMessageHandler().isInline())
                deliver(hih, env);
            else
                enqueueDelivery(hih, env);
        }
        // This is called once all handlers have been called or queued. Queued deliveries may still
        // be pending.
        env.noMoreHandlers();
    }

    private Vector findHandlers(ISubject subject)
    {
        // With no subject or subject space the list is empty, so the default handler takes the
        // message.
        if (subject == null || m_subjects == null)
            return new Vector();
        SearchResults r = new SearchResults();
        m_subjects.get(subject, r);
        Vector found = r.getObjects();
        Vector handlers = new Vector(found.size());
        // Only handler containers are kept; other objects in the subject space are skipped.
        for (int i = 0; i < found.size(); i++)
            if (found.elementAt(i) instanceof HandlerIHandlerContainer)
                handlers.addElement(found.elementAt(i));
        return handlers;
    }

    private void deliver(HandlerIHandlerContainer hih, Envelope env)
    {
        MessageHandler mh = hih.getMessageHandler();
        Session session = mh.getSession();
        if (session == null)
            session = m_connection.getDefaultSession();
        try
        {
            hih.getHandler().handleMessage(session, env);
        }
        catch (RuntimeException e)
        {
            // A failing handler is logged, not rethrown, so the other handlers of the envelope
            // still get it.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        finally
        {
            // In finally, handlerDone is reported even after an exception, except by handlers that
            // report it themselves.
            if (!mh.selfReportsDone())
                env.handlerDone(mh.isGuaranteed());
        }
    }

    private synchronized void enqueueDelivery(HandlerIHandlerContainer hih, Envelope env)
    {
        m_deliveries.addLast(new Object[] { hih, env });
        if (m_deliveryThread == null)
        {
            m_deliveryThread = new Thread("MessageSorter " + m_connection)
            {
                public void run()
                {
                    deliveryLoop();
                }
            };
            m_deliveryThread.setDaemon(true);
            m_deliveryThread.start();
        }
        notifyAll();
    }

    private void deliveryLoop()
    {
        while (true)
        {
            Object[] d;
            synchronized (this)
            {
                while (m_deliveries.isEmpty())
                {
                    try
                    {
                        // The thread waits up to 60 s. If nothing arrives it ends and clears
                        // m_deliveryThread under the lock, so the next enqueueDelivery starts a
                        // new one.
                        wait(60000);
                    }
                    catch (InterruptedException e)
                    {
                        m_deliveryThread = null;
                        return;
                    }
                    if (m_deliveries.isEmpty())
                    {
                        // idle: let the thread end, a new one starts on the next delivery
                        m_deliveryThread = null;
                        return;
                    }
                }
                d = (Object[]) m_deliveries.removeFirst();
            }
            // Delivery runs outside the lock, so a slow handler does not block enqueueDelivery.
            deliver((HandlerIHandlerContainer) d[0], (Envelope) d[1]);
        }
    }

    /** Acknowledges a part of a split delivery, waiting for the broker's confirmation. */
    public void sendSyncSplitDeliveryAck(long tracking, short subjectTracking)
    {
        m_connection.sendSplitDeliveryAck(tracking, subjectTracking);
    }

    /** Acknowledges a guaranteed message. */
    public void sendAck(long tracking)
    {
        m_connection.sendAck(tracking);
    }

    /** Releases the bytes of a handled message. */
    public void freeQueueMemory(int length, byte priority)
    {
        // The negative length takes the handled bytes off the limiter's count.
        m_limiter.add(-length, priority);
    }

    public synchronized void notifyStartOfRecovery()
    {
        m_recovering = true;
    }

    /** After a disconnect: the broker is no longer held back. */
    public void resetMinEnqueuePriority()
    {
        // Nothing is sent to the broker here; after recovery priority 0 sends no flow control
        // message.
        m_limiter.reset();
        m_minEnqueuePriority = 0;
    }

    /** After recovery: tells the new broker connection the flow control in force. */
    public void notifyEndOfRecovery()
    {
        synchronized (this)
        {
            m_recovering = false;
        }
        int prio = m_minEnqueuePriority;
        // Priority 0 means the broker is not held back, so only a higher one is sent.
        if (prio > 0)
            m_connection.sendFlowControlMgram(prio);
    }

    public long getQueuedBytes()
    {
        return m_limiter.size();
    }
}
