package progress.message.broker.stomp.agent;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import progress.message.broker.RemotePipeSocket;
import progress.message.broker.stomp.IStompSession;
import progress.message.broker.stomp.StompBrokerConnection;
import progress.message.broker.stomp.StompUtils;
import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompAckMessage;
import progress.message.broker.stomp.proto.StompConnectException;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompMessageMessage;
import progress.message.broker.stomp.proto.StompSendMessage;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.jimpl.Session;
import progress.message.zclient.ClientData;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.broker.Config;

/**
 * Bridges one STOMP client to the broker through three kinds of internal connection: a client
 * connection, a child session connection used for publishing and acks, and one child consumer
 * connection per subscription.
 */
public class StompAgentSession implements IStompSession {

    /**
     * Guards m_deliveryTracking, which is a plain LinkedHashMap and not thread-safe on its own.
     */
    private final Object m_deliveryTrackingLock = new Object();
    /** Map: ACK ID --> Envelop (Map: key - String, value - MessageToEnvelopePair) */
    private final LinkedHashMap<String, MessageToEnvelopePair> m_deliveryTracking = new LinkedHashMap<>();
    /**
     * Serialises connect and restore against clearConnections, so sockets and connections are
     * never swapped while being closed.
     */
    private final Object m_connectionLock = new Object();
    private final Object m_subscriptionsLock = new Object();
    private final Map<String, StompAgentSubscription> m_subscriptions = new ConcurrentHashMap<>();
    private final String m_clientId;
    private StompBrokerConnection m_connection;
    private Connection clientSessionConnection;
    private StompConnectionIdentification clientSessionConnectionIdentification;
    private StompClientConnection clientConnection;
    /**
     * Unbounded, so receive() only blocks if interrupted; deliveries are drained in order by the
     * single session thread.
     */
    private LinkedBlockingDeque<StompSubscriptionDelivery> stompSubscriptionDeliveryQueue = new LinkedBlockingDeque<>();
    private StompAgentConnection m_agentConnection;
    private String m_username;
    private String m_password;
    private boolean m_cleanSession;
    private StompAgentSessionThread sessionThread;

    private StompAgentSubscriptionBuilder stompAgentSubscriptionBuilder;

    public static StompAgentSession createAgentSession(String clientId) {
        return new StompAgentSession(clientId);
    }

    

    public StompAgentSession(String clientId) {

        Objects.requireNonNull(clientId);

        m_clientId = clientId;
        stompAgentSubscriptionBuilder = new StompAgentSubscriptionBuilder(this);
        // Created here but started only in connect(); restore() replaces it, because a Thread
        // cannot be started twice.
        sessionThread = new StompAgentSessionThread(); // a single thread per Session for now - to verify
        sessionThread.setDaemon(true);



    }

    @Override
    public StompClientConnection getClientConnection() {
        return clientConnection;
    }

    @Override
    public Connection getClientSessionConnection() {
        return clientSessionConnection;
    }

    @Override
    public void restore(StompBrokerConnection connection,
            String username, String password) {
        synchronized (m_connectionLock) {
            // Restore only succeeds for the same username and password given to connect();
            // m_username is null until connect() runs, so calling restore first throws a
            // NullPointerException.
            if (!validateCredentials(username, password)) {
                throw new StompConnectException("Invalid username and password (BAD_USERNAME_OR_PASSWORD)");
            }

            // TODO: Do we need try { if ... }catch { throw ... } instead ?
            if (!clientConnection.isConnected() || clientConnection.getConnectionDropped()) {
                throw new StompConnectException("Session not connected (SERVER_UNAVAILABLE)");
            }

            setConnection(connection);

            // Both internal pipes are re-pointed at the new client socket so later broker traffic
            // flows to the reconnected STOMP client.
            RemotePipeSocket remoteBrokerSocket = (RemotePipeSocket) m_agentConnection.getSocket();
            remoteBrokerSocket.setRemoteSocket(connection.getSocket());

            RemotePipeSocket remoteClientSocket = (RemotePipeSocket) clientConnection.getSocket();
            remoteClientSocket.setRemoteSocket(connection.getSocket());

            m_agentConnection.setAcceptor(connection.getAcceptor());

            // The previous thread has been stopped and interrupted; its loop also exits once
            // sessionThread no longer refers to it.
            sessionThread = new StompAgentSessionThread();
            sessionThread.setDaemon(true);

            start();


        }
    }

    // TODO: Need to handle exceptions
    @Override
    public void connect(StompBrokerConnection connection,
            String username, String password) throws IOException {

        synchronized (m_connectionLock) {

            setConnection(connection);
            m_username = username;
            m_password = password;
            m_cleanSession = connection.isCleanSession();

            // A socket to handle connection-level self-management and responses
            // (e.g. the ZBrokerEnvelope.SIGNAL_SERVER_SHUTDOWN handler)
            // TODO: Why RemoteBrokerPipe.queueResponse needs a broker ID to send a response to?
            RemotePipeSocket internalServerSocket = new RemotePipeSocket(getConnection().getSocket());

            //TODO: use SocketAddress version instead
            m_agentConnection = new StompAgentConnection(
                    getConnection(),
                    internalServerSocket);
            m_agentConnection.setAcceptor(getConnection().getAcceptor());

            // The socket to communicate with the Broker - we are here as a "client"
            RemotePipeSocket internalClientSocket = new RemotePipeSocket(
                    getConnection().getSocket(),
                    internalServerSocket);
            // The agent listener must be running before the client connection below connects over
            // the paired pipe, otherwise the broker side would have nobody to answer; it starts
            // once the pipe is paired, as it fails reading an unpaired one.
            m_agentConnection.startListener();

            String appId = getClientId() + "$CONNECTION$";
            Credentials credentials = new Credentials(username, password);
            MessageHandler messageHandler = new MessageHandler(null, true, true);
            messageHandler.setGuaranteed(true);

            clientConnection = new StompClientConnection(
                    internalClientSocket,
                    appId,
                    credentials,
                    messageHandler);

            // We do it to receive brokerDropsConnection notification
            String connectionDroppedSubject = SessionConfig.getClientPrefix() + "brokerConnectionDropped";
            IMessageHandler connectionDroppedHandler = new StompConnectionDroppedHandler(this);
            // Bound before connect so a drop notification arriving during or right after connect
            // is not missed.
            messageHandler.bind(connectionDroppedSubject, connectionDroppedHandler);

            String clientHost = internalServerSocket.getRemoteAddress();
            ClientData clientData = new ClientData(clientHost,
                    0,
                    getClientId(),
                    null);
            clientConnection.setClientData(clientData);

            clientConnection.setAuthenticationSPIEnabled(false);
            clientConnection.setEnableLoadBalancing(false);
            clientConnection.setEnableFaultTolerance(false);
            clientConnection.setFlowControlDisabled(false);
            clientConnection.setMaxRcvBufferSize(getConnection().getMaxRcvBufferSize());
            clientConnection.setMaxSendBufferSize(getConnection().getMaxSendBufferSize());
            clientConnection.setMinRcvBufferSize(getConnection().getMinRcvBufferSize());
            clientConnection.setMinSendBufferSize(getConnection().getMinSendBufferSize());
            clientConnection.setInitialRcvBufferSize(getConnection().getInitialRcvBufferSize());
            clientConnection.setInitialSendBufferSize(getConnection().getInitialSendBufferSize());

            // Client Connection start
            clientConnection.connect(""); // can be empty
            // Delivery is started explicitly; connecting alone does not deliver messages to the
            // handlers.
            startStopConnection(clientConnection, false);

            // Client Session Connection start
            createSessionConnection();

            // Started last so queued deliveries are only processed once every connection is up.
            sessionThread.start();

            // TODO: add send connected
        }
    }

    // TODO: Catch exception here
    // TODO: need to add logging
    // TODO: need to try to create queue if doesn't exist here
    // TODO: need to add full durable support for STOMP here
    @Override
    public boolean subscribe(StompDestination stompDestination, String subscriptionId, StompAck ack) throws IOException {

        Objects.requireNonNull(stompDestination);
        Objects.requireNonNull(subscriptionId);

        // isSubscribeAllowed includes Destination Security Policies (ACLs)
        if (!getClientSessionConnection().getDefaultSession().isSubscribeAllowed(stompDestination.getJmsTopic())) {
            m_connection.closeStompClientWithFatalError(String.format("Current user cannot subscribe to messages on a %s %s", stompDestination.getType(), stompDestination.getName()));
            return false;
        }

        synchronized (m_subscriptionsLock) {

            if (m_subscriptions.containsKey(subscriptionId)) {
                // A clean session replaces an existing subscription with the same id; otherwise
                // the existing subscription is reused and delivery resumes, and the new
                // destination and ack mode are ignored.
                if (m_cleanSession) {
                    unsubscribe(subscriptionId);
                    StompAgentSubscription subscription = stompAgentSubscriptionBuilder.create(subscriptionId, stompDestination, ack);
                    m_subscriptions.put(subscriptionId, subscription);
                } else {
                    StompAgentSubscription subscription = m_subscriptions.get(subscriptionId);
                    subscription.getSubscriptionHandler().setStartDelivery(true);
                }
            } else {
                StompAgentSubscription subscription = stompAgentSubscriptionBuilder.create(subscriptionId, stompDestination, ack);
                m_subscriptions.put(subscriptionId, subscription);
            }

        }

        return true;
    }

    @Override
    public void unsubscribe(String subscriptionId) throws IOException {

        Objects.requireNonNull(subscriptionId);

        synchronized (m_subscriptionsLock) {

            if (m_subscriptions.containsKey(subscriptionId)) {

                StompAgentSubscription subscription = m_subscriptions.get(subscriptionId);
                subscription.unsubscribe();
                m_subscriptions.remove(subscriptionId);

            }
        }
    }

    protected void publishToSubscribers(StompSendMessage message) {

        try {
            Envelope envelope = message.convertToJmsMessage();

            // Gives each published envelope a unique ID from the session connection's broker id
            // and its running message counter.
            envelope.setMessageID(
                    clientSessionConnectionIdentification.getBrokerId(),
                    clientSessionConnectionIdentification.getNextMessageID(),
                    "stomp");

            // TODO: Handle tx case
            envelope.setAsyncDelivery(true);
            IJobCompletionListener publicationListener = new StompPublicationListener(this);

            getClientSessionConnection().getDefaultSession().publishMs(
                    envelope,
                    0,
                    true,
                    publicationListener);

        } catch (IOException ex) {
            String msg = "Failed to publish STOMP message = " + message
                    + ", error = " + ex.toString();
            BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
        }
    }

    // TODO: check the thread sentiment
    protected void trackDelivery(StompMessageMessage message, Envelope envelope) {

        Objects.requireNonNull(message.getAckId());

        synchronized (m_deliveryTrackingLock) {
            // A duplicate ack id replaces the earlier entry but keeps its original insertion
            // position.
            m_deliveryTracking.put(message.getAckId(), new MessageToEnvelopePair(message, envelope));
        }
    }

    @Override
    public void confirmDelivery(StompAckMessage ackMessage) {

        String ackId = ackMessage.getAckId();

        Objects.requireNonNull(ackId);

        synchronized (m_deliveryTrackingLock) {

            MessageToEnvelopePair messageToEnvelopePair = m_deliveryTracking.get(ackId);

            if (messageToEnvelopePair != null) {
                Envelope envelope = messageToEnvelopePair.envelope;
                StompMessageMessage message = messageToEnvelopePair.message;

                String subscriptionId = message.getSubscriptionId();

                // Can be null if the subscription was removed after delivery; the next call then
                // throws NullPointerException, as noted below.
                StompAgentSubscription stompAgentSubscription = m_subscriptions.get(subscriptionId);

                // We are okay with NPE - STOMP and Sonic have different rules around "active" object references
                // and it is not possible to make them as equals
                StompAck subscriptionStompAck = stompAgentSubscription.getStompAck();
                Connection clientConsumerConnection = stompAgentSubscription.getClientConsumerConnection();

                try {
                    // The acknowledged message itself is completed first; the loop below only
                    // handles entries inserted before it.
                    deliveryComplete(envelope, clientConsumerConnection, true);
                } catch (EGeneralException ex) {
                    String msg = "Failed to acknowledge STOMP message = " + ackId +
                            " in session = " + getClientSessionConnection();
                    BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
                }

                // Acknowledge all the previous messages as indicated by client
                // TODO: take neighbour Ack ID to optimize :)
                // LinkedHashMap allows us preserve the order in which messages were sent -
                // to acknowledge them in the same order per STOMP Spec
                if (subscriptionStompAck == StompAck.CLIENT && m_deliveryTracking.size() > 1) {

                    Iterator<Map.Entry<String, MessageToEnvelopePair>> iterator = m_deliveryTracking.entrySet().iterator();

                    outer:
                    while (iterator.hasNext()) {
                        Map.Entry<String, MessageToEnvelopePair> e = iterator.next();

                        String previousMessageAckId = e.getKey();
                        MessageToEnvelopePair previousPair = e.getValue();
                        Envelope previousEnvelope = previousPair.envelope;
                        String previousMessageSubscriptionId = previousPair.message.getSubscriptionId();

                        // do not ack or move further back
                        if (Objects.equals(previousMessageAckId , ackId)) {
                            // Entries after the acked id are newer and stay pending.
                            break outer;
                        }

                        if (Objects.equals(previousMessageSubscriptionId, subscriptionId)) {
                            try {
                                deliveryComplete(previousEnvelope, clientConsumerConnection, true);
                                // remove acknowledged messageToEnvelopePair from map
                                iterator.remove();
                            } catch (EGeneralException ex) {
                                String msg = "Failed to acknowledge STOMP message = " + previousMessageAckId +
                                        " in session = " + getClientSessionConnection();
                                BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
                            }
                        }

                    }
                }

                // remove acknowledged messageToEnvelopePair from map
                m_deliveryTracking.remove(ackMessage.getAckId());

                // maybe sent basic STOMP error messages? It would be nice
            } else {
                // An unknown ack id is a fatal protocol error and closes the STOMP client.
                m_connection.closeStompClientWithFatalError(String.format("Acknowledge ID \"%s\" is not found (was not sent)", ackId));
            }
        }
    }

    /**
     * <p>Can be called as a result of:
     * (1) Client explicit ACK message invocation
     * (2) Cleanup procedure post-delivery to the client
     *
     **/

    // TODO: need to think where we actually call return/accept exactly - after ACK or after sending to a client?
    protected void deliveryComplete(Envelope envelope, Connection clientConsumerConnection,
                                    boolean runEnvelopAcknowledge) throws EGeneralException {
        // Queue messages need an acknowledgement naming the consuming connection. Topic messages
        // are acked on the session, and then the handler is released.
        if (envelope.isQueueMessage()) {
            // Queue message
            queueMessageDeliveryComplete(envelope, clientConsumerConnection);
        } else {

            if (runEnvelopAcknowledge) {
                // Simply ack in session connection
                getClientSessionConnection().getDefaultSession().acknowledge(envelope);
            }
            // Should we also check for dest.getLocal() * as in DynamicProxy delivery()?
            envelope.handlerDone(envelope.isGuaranteed());
        }
    }

    /**
     * <p> Finish the handling of the queue a message from one of
     * the clients since the client has acknowledged it as received.
     * Does nothing unless both the session connection and the consumer
     * connection are connected. </p>
     *
     * @param envelop The queue message
     * @param clientConsumerConnection Client Connection Stomp Agent Connection
     */
    public void queueMessageDeliveryComplete(Envelope envelop, Connection clientConsumerConnection)
            throws EGeneralException {

        if (getClientSessionConnection().isConnected() && clientConsumerConnection.isConnected()) {
            getClientSessionConnection().getDefaultSession()
                    .acknowledgeQmsg(
                            envelop,
                            clientConsumerConnection.getClientId(),
                            clientConsumerConnection);
        }
    }

    @Override
    public void stop() {
        startStopConnections(true);
        // The flag is set before the interrupt so the thread returns instead of looping back to
        // take().
        sessionThread.isStopped = true;
        sessionThread.interrupt();
    }

    @Override
    public void start() {
        startStopConnections(false);
        // Throws IllegalThreadStateException if this thread was already started; only restore()
        // supplies a fresh thread first.
        sessionThread.start();
    }


    // TODO: Review all the uncovered acks  in the map, e.g. when queueMessageDeliveryComplete was not invoked
    // TODO: or the previous "subscribe" session messages were not acked + including Auto ack messages
    protected void closeInternal() {
        // Tracking is cleared before connections close, so pending unacked deliveries are dropped
        // rather than completed.
        clearDeliveryTracking();
        clearSubscriptions();
        clearConnections();
        sessionThread.isStopped = true;
        sessionThread.interrupt();
    }

    protected void clearDeliveryTracking() {
        synchronized (m_deliveryTrackingLock) {
            m_deliveryTracking.clear();
        }
    }


    private boolean validateCredentials(String username, String password) {
        return m_username.equals(username) && m_password.equals(password);
    }

    private void createSessionConnection() throws IOException {

        // To add to Agent Options?
        // How about smarter definition using Broker properties?
        // Longer-term: doesn't need to be re-set everytime for every new socket connection(RemotePipeSocket=>new broker)
        MessageHandler messageHandler = new MessageHandler(null, true, true);
        messageHandler.setGuaranteed(true);

        String appId = "$SESSION$"; // Config?
        long parentId = clientConnection.getClientId();

        // A child connection; the client connection's id becomes its parent id at connect time.
        clientSessionConnection = new Connection(appId, null, messageHandler);
        clientSessionConnectionIdentification =
                new StompConnectionIdentification(clientSessionConnection);
        // TODO: where does this magic come from?
        short ackMode = Session.j2zAckMode(Session.AUTO_ACKNOWLEDGE, false);
        getClientSessionConnection().setAckMode(ackMode);
        // Delivery close timeout, in milliseconds: 30000 is 30 seconds.
        getClientSessionConnection().setDeliveryCloseTimeout(30000L);
        // We are good with using default tx mode

        getClientSessionConnection().setReturnDbLimitExceptions(2);

        // We need to pass the parent connection as it is a child session from client point of view
        getClientSessionConnection().connect(clientConnection, parentId);

        startStopConnection(getClientSessionConnection(), false);
        // Called after connect, so message ids produced by publishToSubscribers use the new
        // connection id.
        clientSessionConnectionIdentification.setNewConnectionID();

    }

    private void startStopConnections(boolean stop) {

        startStopConnection(clientConnection, stop);
        startStopConnection(getClientSessionConnection(), stop);

        synchronized (m_subscriptionsLock) {
            for (StompAgentSubscription subscription : m_subscriptions.values()) {
                startStopConnection(subscription.getClientConsumerConnection(), stop);
                if (stop) {
                    // On stop, subscription handlers also stop delivering; on start, delivery is
                    // resumed elsewhere, for example by subscribe().
                    subscription.getSubscriptionHandler().setStartDelivery(!stop);
                }
            }
        }
    }

    private void clearConnection(Connection connection) {
        try {
            if (connection.isConnected()) {
                connection.disconnect(false);
            }
        } catch (EGeneralException ex) {
            BrokerComponent.getComponentContext().logMessage("Failed to clear connection id = " + connection,
                    ex, Config.WARNING);
        }
    }

    private void clearSubscriptions() {

        synchronized (m_subscriptionsLock) {
            try {
                for (StompAgentSubscription subscription : m_subscriptions.values()) {
                    clearConnection(subscription.getClientConsumerConnection());
                }
            } finally {
                // Done in finally so the map empties even if a disconnect throws unexpectedly.
                m_subscriptions.clear();
            }
        }
    }

    private void clearConnections() {
        synchronized (m_connectionLock) {

            clearConnection(getClientSessionConnection());

            if (clientConnection != null) {
                clientConnection.close();
            }
            if (m_agentConnection != null) {
                m_agentConnection.close();
            }
        }
    }

    // IStompSession
    @Override
    public void receive(StompSubscriptionDelivery stompSubscriptionDelivery) {
        try {
            // Called on broker delivery threads; handing off to the queue keeps STOMP frame
            // writing on the session thread.
            stompSubscriptionDeliveryQueue.put(stompSubscriptionDelivery);
        } catch (InterruptedException e) {
            String errorDescription = "Unable to queue a message for a delivery to the STOMP subscriber";

            m_connection.closeStompClientWithFatalError(errorDescription);
        }
    }

    public void receiveProcess(StompSubscriptionDelivery stompSubscriptionDelivery) throws IOException {

            StompMessageMessage message = StompUtils.createStompMessageMessage(stompSubscriptionDelivery.envelope, stompSubscriptionDelivery.stompSubscriptionId, stompSubscriptionDelivery.stompAck);

            // AUTO messages are completed immediately, with the envelope acknowledge skipped. All
            // other modes are tracked until the client sends ACK.
            if (stompSubscriptionDelivery.stompAck == StompAck.AUTO) {
                // Ack in both Subscription and CS connections
                // Replicates Broker Agent and MessageListener.delivery
                StompAgentSubscription stompAgentSubscription = m_subscriptions.get(stompSubscriptionDelivery.stompSubscriptionId);
                // In case we deal with a queue persistent message we ACK at ZBroker side
                // Run envelop ACK to ack at broker and session level in case we do not ack in ConfirmJMSRetrieve
                try {
                    deliveryComplete(stompSubscriptionDelivery.envelope, stompAgentSubscription.getClientConsumerConnection(), false);
                } catch (EGeneralException ex) {
                    String msg = "Failed to acknowledge STOMP message in session = " + getClientSessionConnection();
                    BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
                }
            } else {
                trackDelivery(message, stompSubscriptionDelivery.envelope);
            }

            // Enqueued after tracking, so an ACK arriving quickly still finds its entry.
            m_connection.getSender().enqueue(message);
    }

    /**
     *
     * @param subject Destination Subject for a Queue
     * @return Envelope with Message written that is ready to be sent
     */
    public Envelope prepareGetRequest(ISubject subject) {

        // per JMS Spec: redeliveries go out before new messages (add as parameter to this method?)
        int prefetchCount = 1; // later on will be client configurable
        Message getMessage = new Message(subject.getSubjectString());
        // The request body is a short flag of 1 followed by the prefetch count.
        getMessage.writeShort(1); // Use QMSGFlag instead?
        getMessage.writeInt(prefetchCount);

        Envelope getEnvelope = new Envelope(getMessage);

        getEnvelope.setPtp((byte) 13);

        return getEnvelope;

    }

    @Override
    public void close(boolean remove) {
        // remove=true tears everything down; otherwise connections only pause so restore() can
        // resume them.
        if (remove) {
            closeInternal();
        } else {
            stop();
        }
    }

    // TODO: add error handling here
    @Override
    public void send(StompSendMessage message) {

        // First - check Destination, not Session per Destination Security policies

        StompDestination stompDestination = message.getDestination();
        if (!getClientSessionConnection().getDefaultSession().isPublishAllowed(stompDestination.getJmsTopic())) {
            m_connection.closeStompClientWithFatalError(String.format("Current user cannot publish messages on a %s %s", stompDestination.getType(), stompDestination.getName()));
        } else {
            // 1. Convert to Sonic Envelope
            // 2. Populate Message ID in EnvelopeBrokerIDfactory
            // 3. MFactory
            // 4. Send to the Txn session: see Broker Agents module
            // 5. (Reference to sendToPublic in Agent Handler)

            // no need for normal SELM node check here (dstSession.getSELM().isPrimary) - assume the node is primary already from Agent point of view
            // planned to be updated in the future to add specific STOMP logic?

            // increase received broker stats here for subject. aggregate later in the Stats component
            // makes sense for TCP connections too?

            publishToSubscribers(message);

        }
    }

    @Override
    public String getClientId() {
        return m_clientId;
    }

    @Override
    public StompBrokerConnection getConnection() {
        return m_connection;
    }

    @Override
    public void setConnection(StompBrokerConnection m_connection) {
        this.m_connection = m_connection;
    }

    @Override
    public void dropConnection() {
        getConnection().close(true);
    }

    @Override
    public String toString() {
        return "StompAgentSession " + m_clientId;
    }

    // TODO: synchronization here?
    // Do we actually set connection to agent after connect? But if it timed out and dropped...
    protected void startStopConnection(Connection connection, boolean stop) {
        try {
            if (stop) {
                // Checks the current state first so repeated start or stop calls do nothing;
                // failures are logged, not thrown.
                if (connection.getDeliveryStarted()) {
                    connection.stopDelivery();
                }

            } else {
                if (!connection.getDeliveryStarted()) {
                    connection.startDelivery();
                }
            }
        } catch (EGeneralException ex) {
            BrokerComponent.getComponentContext()
                    .logMessage("Failed to start/stop connection id = " + connection, ex, Config.WARNING);
        }
    }

    // Takes queued subscription deliveries and passes them on to the STOMP client
    private final class StompAgentSessionThread extends Thread {
        boolean isStopped = false;

        StompAgentSessionThread() {
            super("Stomp Session Thread: " + (
                    (getConnection() == null) ? "-" : getConnection().toString())
            );
        }

        @Override
        public void run() {

            // Also exits when a restore has installed a replacement thread, so two threads never
            // drain the same queue.
            while (!isStopped && sessionThread == Thread.currentThread()) {

                StompSubscriptionDelivery stompSubscriptionDelivery = null;

                try {
                    stompSubscriptionDelivery = stompSubscriptionDeliveryQueue.take(); // blocks if queue is empty
                } catch (InterruptedException e) {
                    if (isStopped) {
                        return;
                    }
                    continue;
                }

                try {
                    StompAgentSession.this.receiveProcess(stompSubscriptionDelivery);
                } catch (Exception e) {

                    String errorDescription = "Unable to deliver message to the STOMP subscriber: " + e.getLocalizedMessage();
                    // Any failure while delivering one message closes the whole STOMP client.
                    m_connection.closeStompClientWithFatalError(errorDescription);

                }
            }
        }
    }

    // A delivered STOMP message kept with its envelope until the client acknowledges it
    protected static class MessageToEnvelopePair {

        public StompMessageMessage message;
        public Envelope envelope;

        public MessageToEnvelopePair(StompMessageMessage message, Envelope envelope) {
            this.message = message;
            this.envelope = envelope;
        }
    }
}
