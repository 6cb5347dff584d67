package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.XAConnection;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.QueueReceiver;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 *  This class implements javax.jms.ConnectionConsumer
 *@exclude
 */
final class ConnectionConsumer implements javax.jms.ConnectionConsumer, IConnectionConsumer
{
    /** the MessageSelector
     */
    IMessageSelector        m_selector          = null;

    /** the ServerSessionPool
     */
    ServerSessionPool           m_sessionPool       = null;

    /** the MessageConsumer
     */
    MessageConsumer             m_msgConsumer       = null;

    /** the JMS Connection
     */
    Connection      m_jconnection   = null;

    /**
     * Consumer kinds; only QUEUE changes behaviour, through the request top-up in
     * doGetRequestIfNecessary.
     */
    static final int TOPIC_NONDURABLE     = 1;
    static final int TOPIC_DURABLE = 2;
    static final int QUEUE = 3;

    private static final String DEFAULT_JSESSION_NAME = "DefaultSession(CC)";


    int m_type                  = 0;
    private Session         m_ackSession;
    private ServerSession   m_serverSession     = null;
    private IMessageHandler m_ihdr;

    private javax.jms.Session           m_defaultJSession   = null;

    ConnectionConsumer(Connection connection,   Destination dest,
                       String messageSelector,        ServerSessionPool sessionPool,
                       int maxMessages) throws JMSException
    {
        populateConnectionData(maxMessages, sessionPool, connection);
        // The handler is kept in m_ihdr so that redeliver can queue envelopes back to this same
        // handler.
        m_msgConsumer =
                ((progress.message.jimpl.Session)m_defaultJSession).createConsumer(dest, messageSelector, m_ihdr = new IHandler());
        // This must run after the consumer exists, because it reads the consumer's handler session
        // and selector.
        configConnectionSessionSelector(connection);

        //
        // If the destination is a Queue then it must be a QueueReceiver;
        // otherwise, just be a Topic subscriber
        //
        if (dest instanceof Queue)
        {
            m_type = QUEUE;
        }
        else
        {
            m_type = TOPIC_NONDURABLE;
        }
    }

    ConnectionConsumer(Connection connection,   Topic topic,
                       String subscriptionName,       String messageSelector,
                       ServerSessionPool sessionPool,
                       int maxMessages) throws JMSException
    {
        populateConnectionData(maxMessages, sessionPool, connection);

        m_msgConsumer = new DurableSubscriber(connection,
                             (progress.message.jimpl.Session)m_defaultJSession, subscriptionName,
                             topic, messageSelector, false, m_ihdr = new IHandler());
        configConnectionSessionSelector(connection);
        m_type = TOPIC_DURABLE;
    }

    private void populateConnectionData(int maxMessages,
                    ServerSessionPool sessionPool,
                    Connection connection) throws JMSException
    {
        // maxMessages is only validated here; it must be at least 1 but is not used further.
        if (maxMessages < 1)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_MAXMESSAGES"), null);
        }

        if (sessionPool == null)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_SSPOOL"), null);
        }

        m_sessionPool = sessionPool;

        // All connection consumers on a connection share one default session, created lazily and
        // stored back on the connection.
        m_defaultJSession = connection.getDefaultJSession();
        if (m_defaultJSession == null) {
            m_defaultJSession = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE,
                                                         DEFAULT_JSESSION_NAME);
            connection.setDefaultJSession(m_defaultJSession);
        }
        // On an XA connection the shared session is marked as coming from an XA session.
        if (connection instanceof XAConnection){
            ((progress.message.jimpl.Session)m_defaultJSession).setFromXASession(true);
        }
    }

    private void configConnectionSessionSelector(Connection connection)
    {
        m_jconnection = connection;
        // The session of the underlying handler acknowledges messages that the selector rejects.
        m_ackSession = m_msgConsumer.getZmessageHandler().getSession();
        m_selector = m_msgConsumer.getSelector();
    }

    /**
     * Get the server session pool associated with this connection consumer.
     * This will return the pool of ServerSessions that should be used to process
     * messages from this connection consumer.
     */
    public ServerSessionPool getServerSessionPool()
    throws JMSException
    {
        return m_sessionPool;
    }


    /**
     *  Close this connection consumer.
     */
    public void close() throws JMSException
    {
        m_msgConsumer.close();
    }

    private class IHandler implements IMessageHandler
    {

        /**
         *    This method is called to handle the message received.
         *    <BR>
         *
         *    @param     session    Session on which the message has been received.
         *    @param     envlp    Message received.
         */
        public void handleMessage(Session session,  Envelope envlp)
        {
            // Set on every failure path so that the finally block releases the envelope exactly
            // once; the success paths either hand the message on or release it themselves.
            boolean needReleaseMsg = false;
            try
            {
                Message msg = extract(envlp);
                // The message is bound first to the default session, so checkUndeliverable sees a
                // consumer context.
                msg.setConnectionConsumer(ConnectionConsumer.this, (progress.message.jimpl.Session)m_defaultJSession,
                                    ConnectionConsumer.this.m_msgConsumer);
                msg = ConnectionConsumer.this.m_msgConsumer.checkUndeliverable(msg);
                // A null result means the message was consumed as undeliverable; a queue consumer
                // still needs a new request.
                if(msg == null)
                {
                    doGetRequestIfNecessary();
                    return;
                }
                // While closing, the envelope is released unprocessed and no new request is made.
                if (ConnectionConsumer.this.isClosing() ||
                    ConnectionConsumer.this.m_jconnection.isClosing())
                {
                    ConnectionConsumer.this.m_msgConsumer.release(envlp);
                    return;
                }


                //
                // Apply the client-side selector to see if the session pool
                // should get this message.
                //
                if ((ConnectionConsumer.this.m_selector == null) ||
                    (ConnectionConsumer.this.m_selector.match(msg)))
                {
                    // The server session is kept in a field, so concurrent deliveries would
                    // overwrite each other's value.
                    ConnectionConsumer.this.m_serverSession = getServerSessionPool().getServerSession();
                    progress.message.jimpl.Session jsession = null;
                    if (ConnectionConsumer.this.m_serverSession != null)
                    {
                        jsession = (progress.message.jimpl.Session)ConnectionConsumer.this.m_serverSession.getSession();
                    }

                    if ( jsession == null || ConnectionConsumer.this.m_serverSession == null)
                    {
                        needReleaseMsg = true;
                        //  Throw the exception with an error message.
                        throw JMSExceptionUtil.createJMSException(prAccessor.getString("NO_SESSION"), null);
                    }
                    if (jsession.isClosing())
                    {
                        needReleaseMsg = true;
                        throw new JMSException(prAccessor.getString("NO_SESSION"));
                    }
                    // A pool session from another connection is refused, as the JMS rule for
                    // connection consumers requires.
                    if (jsession.getJconnection() != m_jconnection)
                    {
                        needReleaseMsg = true;
                        //  Throw the exception with an error message.
                        throw JMSExceptionUtil.createJMSException(prAccessor.getString("NOT_SAME_CONNECTION"), null);
                    }
                    // Each delivery gets its own clone of the consumer, bound to the pool's
                    // session, so the shared consumer stays unbound.
                    MessageConsumer sessionMessageConsumer = (MessageConsumer)ConnectionConsumer.this.m_msgConsumer.clone();
                    msg.setConnectionConsumer(ConnectionConsumer.this, jsession, sessionMessageConsumer);

                    //  Stuff the message in the session.
                    jsession.loadMsgFromCC(msg);

                    //  Bind our session to the Message Consumer.
                    sessionMessageConsumer.bindSession(jsession);

                    //  Connect them to the Server Session.
                    jsession.setServerSession(ConnectionConsumer.this.m_serverSession);

                    //  Start the server session's thread.
                    //  If we are set to use an "internal" thread for CC message delivery,
                    //  start the delivery thread for the session. Otherwise, hand connection consumer
                    //  a server session and tell it to start it's thread.
                    if (jsession.getUseInternalThreadForCCDelivery())
                    {
                        jsession.startDeliveryThread();
                    }
                    else
                    {
                        m_serverSession.start();
                    }
                }
                else
                {
                    // A message rejected by the client-side selector is acknowledged and dropped
                    // so it does not block the queue.
                    try {
                        //Acknowledge the message so that it can take off from the queue
                        ConnectionConsumer.this.m_msgConsumer.acknowledge(envlp, m_ackSession);
                        ConnectionConsumer.this.m_msgConsumer.release(envlp);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // The envelope is already released here, so a request failure is only printed.
                    try {
                        doGetRequestIfNecessary();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // This early return keeps the outer handler from releasing the envelope again.
                    return;
                }


                doGetRequestIfNecessary();
            }
            catch (JMSException je)
            {
                needReleaseMsg = true;
                // Errors are printed only while open, since failures during close are expected.
                if (!ConnectionConsumer.this.isClosing())
                {
                    je.printStackTrace();
                }
            }
            catch (EGeneralException ee)
            {
                needReleaseMsg = true;
                if (!ConnectionConsumer.this.isClosing())
                {
                    ee.printStackTrace();

                }
            }
            catch (Exception e)
            {
                needReleaseMsg = true;
                if (!ConnectionConsumer.this.isClosing())
                {
                    e.printStackTrace();
                }
            }
            finally {
                if(needReleaseMsg) {
                    ConnectionConsumer.this.m_msgConsumer.release(envlp);
                }
            }
        }
    }

    /**
     *    This method creates a read-only JMS message from a message envelope.
     *
     *    @param    env the message envelope from which a JMS message is extracted.
     *
     *    @exception    javax.jms.JMSException
     */
    private Message extract( Envelope env ) throws JMSException
    {
        // The message reaches listeners read-only, so the body and properties cannot be changed
        // after delivery.
        Message msg = Message.createMessage(env);
        msg.setPropertiesReadOnly(true);
        msg.setBodyReadOnly(true);
        return msg;
    }

    public void redeliver(Envelope envlp)
    {
        // An envelope arriving after close is dropped rather than queued.
        if(!m_msgConsumer.isClosing()) {
            m_msgConsumer.getZmessageHandler().getMessageQueue().addElement(envlp, m_ihdr);
        }
    }

    public boolean isClosing()
    {
        return this.m_msgConsumer.isClosing();
    }

    public MessageConsumer getMessageConsumer()
    {
        return m_msgConsumer;
    }

    private void doGetRequestIfNecessary() throws Exception
    {
        // Only queue receivers use request-based flow; each handled message frees one slot and
        // asks for more based on the current local queue size.
        if(m_type == QUEUE)
        {
            ((QueueReceiver)m_msgConsumer).decrementOutstandingRequested();
            int msgQsize = m_msgConsumer.getZmessageHandler().getQueueSize();
            ((QueueReceiver)m_msgConsumer).makeGetRequest(msgQsize);
        }
    }
}
