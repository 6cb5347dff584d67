package progress.message.broker.mqtt.agent;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import progress.message.broker.AgentConnection;
import progress.message.broker.RemotePipeSocket;
import progress.message.broker.mqtt.MqttBrokerConnection;
import progress.message.broker.mqtt.MqttRegistrar;
import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.MqttTopic;
import progress.message.broker.mqtt.proto.PubAckMessage;
import progress.message.broker.mqtt.proto.PubCompMessage;
import progress.message.broker.mqtt.proto.PubRecMessage;
import progress.message.broker.mqtt.proto.PubRelMessage;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.broker.stomp.agent.StompConnectionIdentification;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Session;
import progress.message.jimpl.Topic;
import progress.message.zclient.ClientData;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;
import progress.message.broker.Config;

/**
 * Bridges one MQTT client to the broker through internal connections: a client connection, a
 * child session connection used for publishing and acks, and one child consumer connection per
 * subscription. MQTT topic levels map to JMS topic levels ("a/b" is "a.b", "+" is "*", "#" stays).
 */
public class MqttAgentSession implements MqttSession
{
  /**
   * MQTT packet ids are 16-bit and 0 is not used, so ids run from 1 to 65535.
   */
  private static final int MAX_PACKET_ID = 65535;

  /**
   * Serialises connect and restore against clearing the connections.
   */
  private final Object m_connectionLock = new Object();
  /**
   * Guards m_subscriptions. subscribe holds it across its unsubscribe and the new put (the lock is
   * reentrant), so other threads see a replacement as one step.
   */
  private final Object m_subscriptionsLock = new Object();
  /** Map: topic filter --> subscription */
  private final Map<String, MqttAgentSubscription> m_subscriptions = new HashMap<>();
  /** Map: packet id --> QoS 1 or 2 delivery to the client not yet completed by it, in send order */
  private final LinkedHashMap<Integer, InFlightDelivery> m_inFlight = new LinkedHashMap<>();
  /** Packet ids of QoS 2 publishes of the client that are published but not yet released */
  private final Set<Integer> m_pendingReleases = new HashSet<>();
  private final String m_clientId;

  private MqttBrokerConnection m_connection;
  private AgentConnection m_agentConnection;
  private MqttClientConnection m_clientConnection;
  private Connection m_sessionConnection;
  private StompConnectionIdentification m_sessionConnectionIdentification;
  private String m_username;
  private String m_password;
  /**
   * Last packet id handed out; 0 means none yet, so the first id given is 1.
   */
  private int m_lastPacketId = 0;

  public MqttAgentSession(String clientId)
  {
    Objects.requireNonNull(clientId);
    m_clientId = clientId;
  }

  /**
   * Connects the internal client connection over a pipe to the broker, then the session
   * connection as its child.
   */
  public void connect(MqttBrokerConnection connection, String username, String password) throws IOException
  {
    synchronized (m_connectionLock) {
      setConnection(connection);
      // Kept for restore(), which resumes the session only for this same username and password.
      m_username = username;
      m_password = password;

      // The broker-side end of the pipe, answering the internal client as any client connection
      RemotePipeSocket internalServerSocket = new RemotePipeSocket(connection.getSocket());
      m_agentConnection = new AgentConnection(internalServerSocket, connection.getSocketId());
      m_agentConnection.setAcceptor(connection.getAcceptor());

      RemotePipeSocket internalClientSocket = new RemotePipeSocket(connection.getSocket(), internalServerSocket);
      // Must run before the client connection below connects over the paired pipe, and after
      // the pipe is paired (reading an unpaired one fails).
      m_agentConnection.startListener();

      // For a client id "c1" this gives "c1$CONNECTION$".
      String appId = getClientId() + "$CONNECTION$";
      Credentials credentials = new Credentials(username, password);
      MessageHandler messageHandler = new MessageHandler(null, true, true);
      messageHandler.setGuaranteed(true);

      m_clientConnection = new MqttClientConnection(internalClientSocket, appId, credentials, messageHandler);

      // Bound before connect so a drop notification arriving during or right after connect is
      // not missed.
      String connectionDroppedSubject = SessionConfig.getClientPrefix() + "brokerConnectionDropped";
      IMessageHandler connectionDroppedHandler = new MqttConnectionDroppedHandler(this);
      messageHandler.bind(connectionDroppedSubject, connectionDroppedHandler);

      ClientData clientData = new ClientData(internalServerSocket.getRemoteAddress(), 0, getClientId(), null);
      m_clientConnection.setClientData(clientData);

      // The internal connection takes the buffer limits of the MQTT connection it serves, and flow
      // control stays on (disabled is false).
      m_clientConnection.setAuthenticationSPIEnabled(false);
      m_clientConnection.setEnableLoadBalancing(false);
      m_clientConnection.setEnableFaultTolerance(false);
      m_clientConnection.setFlowControlDisabled(false);
      m_clientConnection.setMaxRcvBufferSize(connection.getMaxRcvBufferSize());
      m_clientConnection.setMaxSendBufferSize(connection.getMaxSendBufferSize());
      m_clientConnection.setMinRcvBufferSize(connection.getMinRcvBufferSize());
      m_clientConnection.setMinSendBufferSize(connection.getMinSendBufferSize());
      m_clientConnection.setInitialRcvBufferSize(connection.getInitialRcvBufferSize());
      m_clientConnection.setInitialSendBufferSize(connection.getInitialSendBufferSize());

      m_clientConnection.connect("");
      // Started before createSessionConnection, which connects its child through this connection.
      startStopConnection(m_clientConnection, false);

      createSessionConnection();
    }
  }

  /**
   * Resumes this session on the new connection of its client: the internal pipes are re-pointed
   * at the new socket, deliveries the client had not completed are sent again, and delivery
   * restarts.
   *
   * @throws MqttConnectException if the credentials differ from those of the session or its
   *         internal connection is gone
   */
  public void restore(MqttBrokerConnection connection, String username, String password)
  {
    synchronized (m_connectionLock) {
      // A resume needs the exact username and password the session was connected with; return code
      // 4 otherwise.
      if (!m_username.equals(username) || !m_password.equals(password)) {
        throw new MqttConnectException("Invalid username and password (BAD_USERNAME_OR_PASSWORD)", (byte) 4);
      }
      // A dropped internal connection cannot be resumed; return code 3.
      if (!m_clientConnection.isConnected() || m_clientConnection.getConnectionDropped()) {
        throw new MqttConnectException("Session not connected (SERVER_UNAVAILABLE)", (byte) 3);
      }

      // Taken from the old connection's sender before it is replaced; only its QoS 0 messages are
      // queued again below.
      List<MqttMessage> waiting = m_connection.getSender().takeQueued();
      setConnection(connection);

      ((RemotePipeSocket) m_agentConnection.getSocket()).setRemoteSocket(connection.getSocket());
      ((RemotePipeSocket) m_clientConnection.getSocket()).setRemoteSocket(connection.getSocket());
      // Both pipe ends and the acceptor now point at the new connection; the internal connections
      // themselves are kept.
      m_agentConnection.setAcceptor(connection.getAcceptor());

      // QoS 1 and 2 deliveries go again (PUBREL for those the client already received), then the
      // QoS 0 ones that had not gone out.
      synchronized (m_inFlight) {
        // m_inFlight is a LinkedHashMap, so deliveries go again in the order they were first sent.
        for (Map.Entry<Integer, InFlightDelivery> e : m_inFlight.entrySet()) {
          if (e.getValue().m_released) {
            PubRelMessage pubRel = new PubRelMessage();
            pubRel.setMessageId(e.getKey());
            connection.getSender().enqueue(pubRel);
          }
          else {
            // DUP marks a resend of a PUBLISH the client may already have seen.
            e.getValue().m_message.setDupFlag(true);
            connection.getSender().enqueue(e.getValue().m_message);
          }
        }
      }
      for (MqttMessage message : waiting) {
        // QoS 1 and 2 messages in the waiting list are also in m_inFlight and were queued above;
        // queuing them again would send them twice.
        if (message.getQos() == MqttQoS.AT_MOST_ONCE) {
          connection.getSender().enqueue(message);
        }
      }

      // Delivery restarts only after the resends are queued, so new messages follow them.
      startStopConnections(false);
    }
  }

  @Override
  public MqttQoS subscribe(MqttSubscription mqttSubscription)
  {
    String topicFilter = mqttSubscription.getTopicFilter();
    MqttQoS qos = mqttSubscription.getQos();
    String jmsTopic = toJmsTopic(topicFilter);

    // isSubscribeAllowed includes Destination Security Policies (ACLs)
    if (!m_sessionConnection.getDefaultSession().isSubscribeAllowed(jmsTopic)) {
      BrokerComponent.getComponentContext().logMessage("MQTT client " + m_clientId
          + " is not allowed to subscribe to " + topicFilter, Config.WARNING);
      // Refused before the lock is taken, so an existing subscription to this filter stays in
      // place.
      return MqttQoS.FAILURE;
    }

    synchronized (m_subscriptionsLock) {
      // A subscription to the same filter is replaced.
      unsubscribe(topicFilter);
      try {
        MessageHandler messageHandler = new MessageHandler(null, true, true);
        messageHandler.setName("mqttConsumerConnectionHandler");
        messageHandler.setGuaranteed(true);

        Connection consumerConnection = new Connection("$NONDURABLE$", null, messageHandler);
        // QoS 0 is done once handed to the client; QoS 1 and 2 wait for the client's ack.
        int jmsAckMode = (qos == MqttQoS.AT_MOST_ONCE) ? Session.AUTO_ACKNOWLEDGE : Session.CLIENT_ACKNOWLEDGE;
        consumerConnection.setAckMode(Session.j2zAckMode(jmsAckMode, false));
        // A child of the client connection, under the session connection's client id.
        consumerConnection.connect(m_clientConnection, m_sessionConnection.getClientId());

        Subject subject = new Subject(jmsTopic);
        MqttSubscriptionHandler subscriptionHandler = new MqttSubscriptionHandler(this, qos);
        // Bound before the subscription is submitted, so the handler is in place when its messages
        // arrive.
        messageHandler.bind(subject, subscriptionHandler);

        Label label = new Label();
        label.setPersistent(false);
        Subscription subscription = consumerConnection.getDefaultMessageHandler().getSession()
            .submitJMSSubscription(subject, label, null, false, false, 0, false);

        // The connection delivers first and the handler is switched on last; startStopConnections
        // switches the handler off again on stop.
        startStopConnection(consumerConnection, false);
        subscriptionHandler.setStartDelivery(true);

        // Stored only once fully set up. On IOException nothing is stored, and any earlier
        // subscription to the filter has already been removed.
        m_subscriptions.put(topicFilter,
            new MqttAgentSubscription(consumerConnection, messageHandler, subscription, subscriptionHandler));
        return qos;
      }
      catch (IOException ex) {
        BrokerComponent.getComponentContext().logMessage("Failed to subscribe MQTT client " + m_clientId
            + " to " + topicFilter, ex, Config.WARNING);
        return MqttQoS.FAILURE;
      }
    }
  }

  @Override
  public void unsubscribe(String topicFilter)
  {
    synchronized (m_subscriptionsLock) {
      // Removed from the map first, so a failing unsubscribe is only logged and the filter still
      // counts as unsubscribed.
      MqttAgentSubscription subscription = m_subscriptions.remove(topicFilter);
      if (subscription != null) {
        try {
          subscription.unsubscribe();
        }
        catch (EGeneralException ex) {
          BrokerComponent.getComponentContext().logMessage("Failed to unsubscribe MQTT client " + m_clientId
              + " from " + topicFilter, ex, Config.WARNING);
        }
      }
    }
  }

  @Override
  public void publish(PublishMessage message)
  {
    Integer messageId = message.getMessageId();
    MessageIdMessage ack = null;
    // QoS 0 gets no acknowledgement: ack stays null.
    if (message.getQos() == MqttQoS.AT_LEAST_ONCE) {
      ack = new PubAckMessage();
      ack.setMessageId(messageId);
    }
    else if (message.getQos() == MqttQoS.EXACTLY_ONCE) {
      ack = new PubRecMessage();
      ack.setMessageId(messageId);
      synchronized (m_pendingReleases) {
        // A resent QoS 2 publish not yet released was published already: only acknowledged.
        if (!m_pendingReleases.add(messageId)) {
          ackPublish(ack);
          return;
        }
      }
    }

    String jmsTopic = toJmsTopic(message.getTopic().getName());
    if (!m_sessionConnection.getDefaultSession().isPublishAllowed(jmsTopic)) {
      // MQTT 3.1.1 has no refusal for a PUBLISH: the client is disconnected.
      BrokerComponent.getComponentContext().logMessage("MQTT client " + m_clientId
          + " is not allowed to publish to " + message.getTopic(), Config.WARNING);
      // A refused publish gets no PUBACK or PUBREC.
      m_connection.fatalError();
      return;
    }
    // async true: the ack goes out from MqttPublicationListener once the broker has taken the
    // message.
    publishToBroker(message, ack, true);
  }

  @Override
  public void publishWill(MqttLastWillTestament will)
  {
    // Waits for the publish, as the session's connections may close right after.
    publishToBroker(will.createMessage(), null, false);
  }

  /**
   * Publishes a PUBLISH as a JMS bytes message on the mapped topic through the session connection.
   * QoS 0 is non-persistent, while QoS 1 and 2 are persistent. A null ack, as for QoS 0 and wills,
   * sends nothing.
   */
  private void publishToBroker(PublishMessage message, MessageIdMessage ack, boolean async)
  {
    try {
      BytesMessage jmsMessage = new BytesMessage();
      jmsMessage.writeBytes(message.getPayload());
      jmsMessage.setJMSDestination(new Topic(toJmsTopic(message.getTopic().getName())));
      jmsMessage.setJMSDeliveryMode(message.getQos() == MqttQoS.AT_MOST_ONCE
          ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT);

      Envelope envelope = jmsMessage.getEnvelope();
      // Message id from the session connection's broker id and its counter, which
      // createSessionConnection resets.
      envelope.setMessageID(m_sessionConnectionIdentification.getBrokerId(),
          m_sessionConnectionIdentification.getNextMessageID(), "mqtt");
      envelope.setAsyncDelivery(async);

      m_sessionConnection.getDefaultSession().publishMs(envelope, 0, true,
          new MqttPublicationListener(this, ack));
    }
    catch (JMSException | IOException ex) {
      // Frees a failed QoS 2 id, so that the client's resend is published instead of only
      // acknowledged.
      publishFailed(ack);
      String msg = "Failed to publish MQTT message = " + message + ", error = " + ex.toString();
      BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
    }
  }

  /** Forgets a failed QoS 2 publish of the client, so that its resend is published again. */
  void publishFailed(MessageIdMessage ack)
  {
    // Only QoS 2 ids are tracked, so a PUBACK or null needs nothing.
    if (ack instanceof PubRecMessage) {
      synchronized (m_pendingReleases) {
        m_pendingReleases.remove(ack.getMessageId());
      }
    }
  }

  @Override
  public void ackPublish(MessageIdMessage ackMessage)
  {
    try {
      // A send failure is only logged; the caller is not told.
      m_connection.send(ackMessage);
    }
    catch (IOException ex) {
      BrokerComponent.getComponentContext().logMessage("Failed to send " + ackMessage + " to MQTT client "
          + m_clientId, ex, Config.WARNING);
    }
  }

  @Override
  public void releasePublish(MessageIdMessage pubRelMessage)
  {
    // The id is dropped before PUBCOMP goes out, and a PUBREL for an id never seen is still
    // answered with PUBCOMP.
    synchronized (m_pendingReleases) {
      m_pendingReleases.remove(pubRelMessage.getMessageId());
    }
    PubCompMessage pubComp = new PubCompMessage();
    pubComp.setMessageId(pubRelMessage.getMessageId());
    ackPublish(pubComp);
  }

  @Override
  public void confirmDelivery(MessageIdMessage ackMessage)
  {
    InFlightDelivery delivery;
    synchronized (m_inFlight) {
      // Removed under the lock, then acknowledged outside it. An id not in flight, such as a
      // duplicate or late ack, is ignored.
      delivery = m_inFlight.remove(ackMessage.getMessageId());
    }
    if (delivery != null) {
      try {
        // The broker-side acknowledgement happens only now, once the client has completed the
        // delivery.
        deliveryComplete(delivery.m_envelope, true);
      }
      catch (EGeneralException ex) {
        String msg = "Failed to acknowledge MQTT message = " + ackMessage.getMessageId()
            + " in session = " + m_sessionConnection;
        BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
      }
    }
  }

  @Override
  public void deliveryReceived(MessageIdMessage pubRecMessage)
  {
    synchronized (m_inFlight) {
      // The entry stays in m_inFlight until PUBCOMP; the mark makes a resume send PUBREL instead
      // of the PUBLISH again.
      InFlightDelivery delivery = m_inFlight.get(pubRecMessage.getMessageId());
      if (delivery != null) {
        delivery.m_released = true;
      }
    }
    // PUBREL is answered even when the id is not in flight.
    PubRelMessage pubRel = new PubRelMessage();
    pubRel.setMessageId(pubRecMessage.getMessageId());
    ackPublish(pubRel);
  }

  @Override
  public void receive(Envelope envelope, MqttQoS qos)
  {
    try {
      // Built first, so a QoS 0 envelope is released only after its body has been read.
      PublishMessage message = createPublishMessage(envelope, qos);
      if (qos == MqttQoS.AT_MOST_ONCE) {
        // false: a QoS 0 delivery has nothing to acknowledge in the session connection and is
        // finished before it is even queued.
        deliveryComplete(envelope, false);
      }
      else {
        synchronized (m_inFlight) {
          // The id is chosen and the entry stored under one lock, so no two deliveries in flight
          // share an id.
          int messageId = nextPacketId();
          message.setMessageId(messageId);
          // Stored before the PUBLISH is queued, so an ack that arrives quickly finds the entry.
          m_inFlight.put(messageId, new InFlightDelivery(message, envelope));
        }
      }
      m_connection.getSender().enqueue(message);
    }
    catch (IOException ex) {
      String msg = "Unable to deliver message to the MQTT subscriber " + m_clientId + ": " + ex.getLocalizedMessage();
      BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);
    }
  }

  /**
   * Builds the PUBLISH of a consumed message: its JMS topic as MQTT topic name, text and XML
   * bodies as UTF-8, any other body as its raw bytes.
   */
  private PublishMessage createPublishMessage(Envelope envelope, MqttQoS qos) throws IOException
  {
    Message zmessage = envelope.getMessage();
    byte[] payload;
    switch (envelope.getBodyType()) {
      // text and XML bodies
      case progress.message.jimpl.Message.TEXT_MESSAGE_TYPE:
      case progress.message.jimpl.Message.XML_MESSAGE_TYPE:
        payload = zmessage.readUTF().getBytes(StandardCharsets.UTF_8);
        break;
      default:
        // Any other body type is sent byte for byte.
        payload = zmessage.getRawBody();
    }

    PublishMessage message = new PublishMessage();
    message.setTopic(new MqttTopic(toMqttTopic(zmessage.getSubject().getJMSName())));
    message.setQos(qos);
    message.setPayload(payload);
    return message;
  }

  /** The next packet id (1 to 65535) not held by a delivery in flight; called holding m_inFlight. */
  private int nextPacketId()
  {
    // At most 65535 tries, so each id from 1 to 65535 is checked once.
    for (int i = 0; i < MAX_PACKET_ID; i++) {
      // Wraps without ever giving 0: (65535 % 65535) + 1 = 1, (7 % 65535) + 1 = 8.
      m_lastPacketId = (m_lastPacketId % MAX_PACKET_ID) + 1;
      if (!m_inFlight.containsKey(m_lastPacketId)) {
        return m_lastPacketId;
      }
    }
    // Reached only when 65535 deliveries are in flight.
    throw new MqttException("All " + MAX_PACKET_ID + " packet ids of MQTT client " + m_clientId + " are in flight");
  }

  /**
   * Ends the handling of a delivered message: acknowledged in the session connection when the
   * client acknowledged it, then released by its handler.
   */
  protected void deliveryComplete(Envelope envelope, boolean runEnvelopeAcknowledge) throws EGeneralException
  {
    if (runEnvelopeAcknowledge) {
      // Only for client-acknowledged deliveries (QoS 1 and 2); QoS 0 skips it.
      m_sessionConnection.getDefaultSession().acknowledge(envelope);
    }
    envelope.handlerDone(envelope.isGuaranteed());
  }

  @Override
  public void close(boolean remove)
  {
    // remove=true tears everything down; otherwise connections only pause so restore() can
    // resume them.
    if (remove) {
      closeInternal();
    }
    else {
      // Stopping leaves m_inFlight and m_pendingReleases untouched for restore().
      startStopConnections(true);
    }
  }

  protected void closeInternal()
  {
    // Deliveries in flight are dropped here without acknowledgement.
    synchronized (m_inFlight) {
      m_inFlight.clear();
    }
    synchronized (m_pendingReleases) {
      m_pendingReleases.clear();
    }
    // The consumer connections go before the session and client connections they are children of.
    clearSubscriptions();
    clearConnections();
  }

  @Override
  public void dropConnection()
  {
    // Read once, so the close and the registrar clear act on the same connection.
    MqttBrokerConnection connection = getConnection();
    connection.close(true);
    // A session whose client had already gone (clean session off) is destroyed as well.
    MqttRegistrar.clearSession(connection, true);
  }

  private void createSessionConnection() throws IOException
  {
    MessageHandler messageHandler = new MessageHandler(null, true, true);
    messageHandler.setGuaranteed(true);

    long parentId = m_clientConnection.getClientId();

    // A child connection; the client connection's id becomes its parent id at connect time.
    m_sessionConnection = new Connection("$SESSION$", null, messageHandler);
    m_sessionConnectionIdentification = new StompConnectionIdentification(m_sessionConnection);
    // JMS AUTO_ACKNOWLEDGE, not transacted
    m_sessionConnection.setAckMode(Session.j2zAckMode(Session.AUTO_ACKNOWLEDGE, false));
    // Delivery close timeout, in milliseconds
    m_sessionConnection.setDeliveryCloseTimeout(30000L);
    m_sessionConnection.setReturnDbLimitExceptions(2);

    m_sessionConnection.connect(m_clientConnection, parentId);

    startStopConnection(m_sessionConnection, false);
    // After connect, so message ids of published messages use the new connection id.
    m_sessionConnectionIdentification.setNewConnectionID();
  }

  private void startStopConnections(boolean stop)
  {
    // The order is client, then session, then consumers, whether starting or stopping.
    startStopConnection(m_clientConnection, stop);
    startStopConnection(m_sessionConnection, stop);

    synchronized (m_subscriptionsLock) {
      for (MqttAgentSubscription subscription : m_subscriptions.values()) {
        startStopConnection(subscription.getConsumerConnection(), stop);
        if (stop) {
          subscription.getSubscriptionHandler().setStartDelivery(false);
        }
      }
    }
  }

  private void startStopConnection(Connection connection, boolean stop)
  {
    try {
      if (stop) {
        // Checked first so that stopping a stopped connection, or starting a started one, does
        // nothing; close(false) and restore() may repeat either.
        if (connection.getDeliveryStarted()) {
          connection.stopDelivery();
        }
      }
      else {
        if (!connection.getDeliveryStarted()) {
          connection.startDelivery();
        }
      }
    }
    catch (EGeneralException ex) {
      BrokerComponent.getComponentContext().logMessage("Failed to start/stop connection id = " + connection, ex, Config.WARNING);
    }
  }

  private void clearSubscriptions()
  {
    synchronized (m_subscriptionsLock) {
      try {
        for (MqttAgentSubscription subscription : m_subscriptions.values()) {
          clearConnection(subscription.getConsumerConnection());
        }
      }
      finally {
        // The map is emptied even if closing a consumer connection throws.
        m_subscriptions.clear();
      }
    }
  }

  private void clearConnections()
  {
    // The same lock as connect and restore, so the connections are not closed halfway through
    // either.
    synchronized (m_connectionLock) {
      // Any of these may be null when connect failed partway through.
      if (m_sessionConnection != null) {
        // The child session connection goes first, then its parent client connection, then the
        // broker end of the pipe.
        clearConnection(m_sessionConnection);
      }
      if (m_clientConnection != null) {
        m_clientConnection.close();
      }
      if (m_agentConnection != null) {
        m_agentConnection.close();
      }
    }
  }

  private void clearConnection(Connection connection)
  {
    try {
      // A connection that is already disconnected is skipped.
      if (connection.isConnected()) {
        connection.disconnect(false);
      }
    }
    catch (EGeneralException ex) {
      BrokerComponent.getComponentContext().logMessage("Failed to clear connection id = " + connection, ex, Config.WARNING);
    }
  }

  /** "a/+/#" becomes "a.*.#" */
  private static String toJmsTopic(String mqttTopic)
  {
    return mqttTopic.replace('+', '*').replace('/', '.');
  }

  /** "a.b" becomes "a/b" */
  private static String toMqttTopic(String jmsTopic)
  {
    return jmsTopic.replace('.', '/');
  }

  @Override
  public String getClientId()
  {
    return m_clientId;
  }

  @Override
  public MqttBrokerConnection getConnection()
  {
    return m_connection;
  }

  /**
   * This only swaps the reference; restore() re-points the internal pipes.
   */
  public void setConnection(MqttBrokerConnection connection)
  {
    m_connection = connection;
  }

  @Override
  public String toString()
  {
    return "MqttAgentSession " + m_clientId;
  }

  /** A PUBLISH sent to the client at QoS 1 or 2, with the envelope it came in. */
  private static final class InFlightDelivery
  {
    /**
     * Kept so that restore() can send it again with DUP set.
     */
    final PublishMessage m_message;
    /**
     * Acknowledged and released once the client completes the delivery.
     */
    final Envelope m_envelope;
    /** true once the client sent PUBREC for it (QoS 2) */
    boolean m_released;

    InFlightDelivery(PublishMessage message, Envelope envelope)
    {
      m_message = message;
      m_envelope = envelope;
    }
  }
}
