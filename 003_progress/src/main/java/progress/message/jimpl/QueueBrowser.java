package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * Browses the messages of a queue without removing them.
 * <p>
 * Like a QueueReceiver, a browser has a broker connection of its own (a
 * child of the session's, application id "$QB$"), under whose client id the
 * broker keeps the browse position. The browser is opened at the broker with
 * an "openBrowser" request; an enumeration then asks for messages in batches
 * with browse requests (request type 3) on the queue's delivery subject. The
 * broker delivers copies of the next matching messages and, when it runs out,
 * sends "endOfBrowse" to the browser's queue client subject.
 */
public class QueueBrowser extends DebugObject implements javax.jms.QueueBrowser
{
    /** request type of a browse request */
    private static final short BROWSE_REQUEST = 3;
    /** the number of messages asked for at a time unless the connection sets a prefetch count */
    private static final int DEFAULT_BROWSE_COUNT = 3;

    private static final String END_OF_BROWSE_SUFFIX = ".endOfBrowse";
    private static final String CONNECTION_RECONNECTING = "$SYS.client.brokerConnectionReconnecting";
    private static final String CONNECTION_DROPPED = "$SYS.client.brokerConnectionDropped";
    private static final String BROWSER_CLOSED = "The QueueBrowser is closed";

    private final Session m_jsession;
    private final Connection m_jconnection;
    private final javax.jms.Queue m_jqueue;
    private final String m_queueName;
    private final String m_selector;
    private final int m_browseCount;

    private progress.message.zclient.Connection m_zconnection = null;
    private MessageHandler m_zmessageHandler = null;
    private Envelope m_browseEnvelope = null;

    /** messages delivered for the current enumeration, in queue order; also the lock of the browse state */
    private final LinkedList m_buffer = new LinkedList();
    /** the number of the current enumeration; older enumerations are over */
    private int m_generation = 0;
    /** messages asked for and not yet delivered */
    private int m_outstanding = 0;
    /** the broker has reported the end of the queue for the current enumeration */
    private boolean m_endOfBrowse = false;
    /** the broker's browse position is at the head of the queue */
    private boolean m_atHead = true;
    /** the broker connection was lost or is reconnecting; the browser can no longer browse */
    private boolean m_broken = false;

    private volatile boolean m_closing = false;

    public QueueBrowser(Session jsession, javax.jms.Queue queue) throws JMSException {
        this(jsession, queue, null);
    }

    public QueueBrowser(Session jsession, javax.jms.Queue queue, String messageSelector)
        throws JMSException {
        // A debug name is given only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "jimpl.QueueBrowser" : null);
        if (queue == null) {
            throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
        }
        m_jsession = jsession;
        m_jconnection = jsession.m_jconnection;
        m_jqueue = queue;

        // Only queues of this routing node can be browsed.
        String routingNodeName = DestUtil.getRoutingName(queue);
        String localRoutingNodeName = m_jconnection.getRoutingNodeName();
        // A null or empty routing name means the local routing node.
        if (routingNodeName != null && !"".equals(routingNodeName)
            && !routingNodeName.equals(localRoutingNodeName)) {
            throw new InvalidDestinationException(
                prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));
        }
        m_queueName = DestUtil.getDestinationName(queue);
        // An empty selector is stored as null, so getMessageSelector returns null and openBrowser
        // sends "".
        m_selector = (messageSelector != null && messageSelector.length() == 0) ? null
                                                                              : messageSelector;
        int prefetchCount = m_jconnection.getPrefetchCount();
        // This is the batch size. For example, a prefetch count of 10 asks for 10 messages per
        // request, and a count of 0 asks for 3.
        m_browseCount = (prefetchCount > 0) ? prefetchCount : DEFAULT_BROWSE_COUNT;

        try {
            m_zmessageHandler = new BrowseHandler();
            m_zconnection = new progress.message.zclient.Connection("$QB$", null, m_zmessageHandler);
            m_jconnection.addZConnection(m_zconnection);
            m_zconnection.connect(m_jconnection.m_zconnection, jsession.m_zconnection.getClientId());

            // Browsed copies arrive on the queue's delivery subject (any "$Q." subject, so that
            // the dead message queue and the routing queue can be browsed too), the end of a
            // browse on the browser's queue client subject.
            m_zmessageHandler.bind("$Q.#");
            String clientSubject = "$QSYS.client." + m_zconnection.getEffectiveUid() + "."
                                   + m_zconnection.getApplicationId() + ".*";
            m_zmessageHandler.bind(clientSubject);
            // the broker subscribes receivers to it when they open, but not browsers
            m_zconnection.getDefaultSession().subscribe(clientSubject);

            // The open comes before the browse request is built. A bad selector or an unknown
            // queue fails the constructor here, and the catch removes and cleans up the child
            // connection.
            openAtBroker();

            progress.message.zclient.Message browseRequest =
                new progress.message.zclient.Message("$Q." + m_queueName);
            browseRequest.writeShort(BROWSE_REQUEST);
            // The request body is the type, then the batch size. The same envelope is published
            // for every batch.
            browseRequest.writeInt(m_browseCount);
            m_browseEnvelope = new Envelope(browseRequest);
            m_browseEnvelope.setPtp((byte) 13);

            // Browsing does not wait for the connection to be started; stopping the connection
            // (stop) holds the delivery of browsed messages back.
            m_zconnection.startDelivery();
            // The browser is registered with the session only after every step succeeded, so a
            // failing constructor leaves nothing registered.
            jsession.addBrowser(this);
        } catch (ESecurityPolicyViolation e) {
            cleanUpZConnection();
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            cleanUpZConnection();
            throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            cleanUpZConnection();
            throw JMSExceptionUtil.createJMSException(e);
        } catch (JMSException e) {
            cleanUpZConnection();
            throw e;
        }
    }

    private void cleanUpZConnection() {
        // This is null if the failure came before the connection was created.
        if (m_zconnection != null) {
            m_jconnection.removeZConnection(m_zconnection);
            m_zconnection.cleanUp();
        }
    }

    /**
     * Opens the browser at the broker. The reply is a boolean, followed on
     * failure by the error text and an error code (1: bad selector, 3005: no
     * such queue).
     */
    private void openAtBroker() throws JMSException, EGeneralException, IOException {
        progress.message.zclient.Message openReq =
            new progress.message.zclient.Message(adminSubject("openBrowser"));
        openReq.writeUTF(m_queueName);
        openReq.writeUTF(m_selector == null ? "" : m_selector);
        progress.message.zclient.Message reply = request(openReq);
        if (!reply.readBoolean()) {
            String errmsg = reply.readUTF();
            int errcode = reply.readInt();
            if (errcode == 1) {
                throw new InvalidSelectorException(errmsg + " (Queue: " + m_queueName
                    + ", Selector: \"" + m_selector + "\")");
            }
            if (errcode == 3005) {
                throw new InvalidDestinationException(errmsg);
            }
            throw JMSExceptionUtil.createJMSException(errmsg, null);
        }
    }

    /**
     * Closes the browser at the broker. The reply is a boolean, followed on
     * failure by the error text.
     */
    private void closeAtBroker() throws JMSException, EGeneralException, IOException {
        progress.message.zclient.Message closeReq =
            new progress.message.zclient.Message(adminSubject("closeBrowser"));
        closeReq.writeUTF(m_queueName);
        progress.message.zclient.Message reply = request(closeReq);
        if (!reply.readBoolean()) {
            String errmsg = reply.readUTF();
            // A failed close is only logged, so getEnumeration and close carry on.
            if (DEBUG) debug("closeBrowser failed: " + errmsg);
        }
    }

    private progress.message.zclient.Message request(progress.message.zclient.Message req)
        throws EGeneralException {
        return m_zconnection.getDefaultSession().request(req, -1, (IJobResolver)m_zconnection);
    }

    private String adminSubject(String operation) {
        return SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(),
                                            m_zconnection.getApplicationId()) + "." + operation;
    }

    /**
     * @see javax.jms.QueueBrowser#getQueue()
     */
    public javax.jms.Queue getQueue() throws JMSException {
        if (isClosing()) {
            throw new javax.jms.IllegalStateException(BROWSER_CLOSED);
        }
        return m_jqueue;
    }

    /**
     * @see javax.jms.QueueBrowser#getMessageSelector()
     */
    public String getMessageSelector() throws JMSException {
        if (isClosing()) {
            throw new javax.jms.IllegalStateException(BROWSER_CLOSED);
        }
        return m_selector;
    }

    /**
     * Starts a new enumeration of the queue from its head. An enumeration
     * that was already started ends.
     *
     * @see javax.jms.QueueBrowser#getEnumeration()
     */
    public Enumeration getEnumeration() throws JMSException {
        if (isClosing()) {
            throw new javax.jms.IllegalStateException(BROWSER_CLOSED);
        }
        int generation;
        boolean reopen;
        // The reset is done under the lock. notifyAll wakes threads of older enumerations, which
        // see the new generation and end.
        synchronized (m_buffer) {
            if (m_broken) {
                throw new javax.jms.IllegalStateException(
                    prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"));
            }
            // A reopen is needed only if a batch was asked for since the position was last at the
            // head. A fresh browser, or one whose browse reached the end, starts from the head as
            // it is.
            reopen = !m_atHead;
            generation = ++m_generation;
            m_buffer.clear();
            m_outstanding = 0;
            m_endOfBrowse = false;
            m_buffer.notifyAll();
        }
        if (reopen) {
            // The broker keeps one browse position per browser; it goes back to the head of the
            // queue only when the browser is opened again.
            try {
                // The broker requests run without holding the buffer, so the handler can still
                // take deliveries meanwhile.
                closeAtBroker();
                openAtBroker();
            } catch (ESecurityPolicyViolation e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            } catch (EGeneralException e) {
                throw JMSExceptionUtil.createJMSException(e);
            } catch (IOException e) {
                throw JMSExceptionUtil.createJMSException(e);
            }
            synchronized (m_buffer) {
                // copies of the old enumeration delivered before the reopen are dropped
                m_buffer.clear();
                m_outstanding = 0;
                m_endOfBrowse = false;
                m_atHead = true;
            }
        }
        return new BrowserEnumeration(generation);
    }

    /**
     * Waits until the enumeration of the given number has a message or is
     * over; asks the broker for the next batch when nothing is on the way.
     * The request is sent without holding the buffer, which the delivery of
     * browsed messages needs.
     *
     * @return true if a message is there
     */
    private boolean hasMoreMessages(int generation) {
        while (true) {
            boolean request = false;
            synchronized (m_buffer) {
                // A newer enumeration ends this one.
                if (generation != m_generation) {
                    return false;
                }
                if (!m_buffer.isEmpty()) {
                    return true;
                }
                if (m_endOfBrowse || m_broken || m_closing) {
                    return false;
                }
                if (m_outstanding == 0) {
                    // m_outstanding is set before the request is published, so other callers wait
                    // for this batch instead of sending a second request.
                    m_outstanding = m_browseCount;
                    // Once a batch is asked for, the position has left the head, and the next
                    // getEnumeration must reopen the browser.
                    m_atHead = false;
                    request = true;
                } else {
                    try {
                        // Woken by a delivery, the end of the browse, a lost connection, close, or
                        // a newer enumeration.
                        m_buffer.wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is kept, and the enumeration reports no more
                        // elements.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            if (request) {
                try {
                    m_zconnection.getDefaultSession().publish(m_browseEnvelope, 0, false);
                } catch (EGeneralException e) {
                    if (DEBUG) debug("browse request failed: " + e);
                    synchronized (m_buffer) {
                        m_outstanding = 0;
                        // A failed request makes the browser unusable; later getEnumeration calls
                        // throw IllegalStateException.
                        m_broken = true;
                        m_buffer.notifyAll();
                    }
                    return false;
                }
            }
        }
    }

    private Message nextMessage(int generation) {
        while (true) {
            if (!hasMoreMessages(generation)) {
                throw new NoSuchElementException();
            }
            synchronized (m_buffer) {
                // Another thread may take the message between hasMoreMessages and here, so the
                // loop checks again.
                if (generation == m_generation && !m_buffer.isEmpty()) {
                    return (Message)m_buffer.removeFirst();
                }
            }
        }
    }

    /**
     * Resumes the delivery of browsed messages (the session started).
     */
    void start() throws JMSException {
        try {
            m_zconnection.startDelivery();
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Holds the delivery of browsed messages back (the session stopped).
     */
    void stop() throws JMSException {
        try {
            m_zconnection.stopDelivery();
        } catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    boolean isClosing() {
        return m_closing;
    }

    /**
     * Closes the browser at the broker, ends its enumerations and
     * disconnects its broker connection.
     *
     * @see javax.jms.QueueBrowser#close()
     */
    public void close() throws JMSException {
        // m_closing is set under the lock, so a second close returns at once and waiting
        // enumerations wake and end.
        synchronized (m_buffer) {
            if (m_closing) {
                return;
            }
            m_closing = true;
            m_buffer.clear();
            m_buffer.notifyAll();
        }
        JMSException exc = null;
        try {
            // The broker is not asked to close a browser whose connection was lost.
            if (!m_broken) {
                closeAtBroker();
            }
        } catch (ENotConnected e) {
            // the broker connection is already gone
        } catch (EUnusableConnection e) {
            // the broker connection is already gone
        } catch (ESecurityPolicyViolation e) {
            exc = JMSExceptionUtil.createJMSSecurityException(e);
        } catch (EGeneralException e) {
            exc = JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            exc = JMSExceptionUtil.createJMSException(e);
        }
        // Removal, disconnect and removeBrowser always run, even when closing at the broker
        // failed. The first error is thrown at the end.
        m_jconnection.removeZConnection(m_zconnection);
        try {
            m_zconnection.disconnect(false);
        } catch (ENotConnected e) {
            // the broker connection is already gone
        } catch (ENetworkFailure e) {
            if (exc == null) {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        } catch (EGeneralException e) {
            if (exc == null) {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        m_jsession.removeBrowser(this);
        if (exc != null) {
            throw exc;
        }
    }

    /**
     * An enumeration of the queue's messages; it is over once the broker
     * reports the end of the queue or a newer enumeration is started.
     */
    private final class BrowserEnumeration implements Enumeration {
        private final int m_enumGeneration;

        BrowserEnumeration(int generation) {
            m_enumGeneration = generation;
        }

        public boolean hasMoreElements() {
            return hasMoreMessages(m_enumGeneration);
        }

        public Object nextElement() {
            return nextMessage(m_enumGeneration);
        }
    }

    /**
     * The browser's broker connection handler: browsed copies go to the
     * buffer of the current enumeration; the end of a browse and the loss of
     * the broker connection end it.
     */
    private final class BrowseHandler extends MessageHandler {
        BrowseHandler() {
            super(null, false, true);
            setName("Queue Browser msg handler");
        }

        public void handleMessage(progress.message.zclient.Session s, Envelope env) {
            String subject = env.getMessage().getSubject().getSubjectString();
            try {
                // Only the end-of-browse notice on the client subject matters; other "$QSYS."
                // messages are ignored.
                if (subject.startsWith("$QSYS.")) {
                    if (subject.endsWith(END_OF_BROWSE_SUFFIX)) {
                        synchronized (m_buffer) {
                            m_endOfBrowse = true;
                            m_outstanding = 0;
                            // The end of the browse puts the broker's position back at the head,
                            // so the next getEnumeration needs no reopen.
                            m_atHead = true;
                            m_buffer.notifyAll();
                        }
                    }
                } else if (CONNECTION_RECONNECTING.equals(subject)
                           || CONNECTION_DROPPED.equals(subject)) {
                    synchronized (m_buffer) {
                        m_broken = true;
                        m_buffer.notifyAll();
                    }
                } else if (!subject.startsWith("$SYS.") && !subject.startsWith("$ISYS.")) {
                    Message msg = Message.createMessage(env);
                    // Browsed copies cannot be changed by the application.
                    msg.setPropertiesReadOnly(true);
                    msg.setBodyReadOnly(true);
                    synchronized (m_buffer) {
                        // A copy nobody asked for is left over from an enumeration whose browse
                        // position was reset; it is not part of the current one.
                        if (m_outstanding > 0 && !m_closing) {
                            // When this reaches 0 and the buffer has been drained, the next
                            // hasMoreMessages sends another batch request.
                            m_outstanding--;
                            m_buffer.addLast(msg);
                            m_buffer.notifyAll();
                        }
                    }
                }
            } catch (JMSException e) {
                // the envelope cannot be read as a JMS message; it is not browsed
                if (DEBUG) debug("dropped browsed message: " + e);
                synchronized (m_buffer) {
                    // An unreadable copy still counts against the batch, so the batch can finish
                    // and the next one is requested.
                    if (m_outstanding > 0) {
                        m_outstanding--;
                        m_buffer.notifyAll();
                    }
                }
            } finally {
                // The envelope is always released, whether it was kept, ignored or unreadable.
                env.handlerDone(false, false);
            }
        }
    }
}
