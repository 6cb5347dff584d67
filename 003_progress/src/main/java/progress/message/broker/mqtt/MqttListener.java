package progress.message.broker.mqtt;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import progress.message.broker.Config;
import progress.message.broker.mqtt.codec.MqttDecoder;
import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.PingRespMessage;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.broker.mqtt.proto.SubAckMessage;
import progress.message.broker.mqtt.proto.SubscribeMessage;
import progress.message.broker.mqtt.proto.UnsubAckMessage;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.broker.protocol.proto.ProtocolException;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.server.ByteBuffer;
import progress.message.zclient.Listener;

/**
 * The MqttListener reads MQTT packets from a client and hands them to the connection's session.
 */
public class MqttListener extends Listener
{
    /** CONNACK return codes */
    private static final byte CONNECTION_ACCEPTED = 0;
    private static final byte SERVER_UNAVAILABLE = 3;
    private static final byte BAD_USERNAME_OR_PASSWORD = 4;
    private static final byte NOT_AUTHORIZED = 5;

    private final MqttBrokerConnection m_connection;
    private InputStream m_is;

    public MqttListener(MqttBrokerConnection connection) throws IOException
    {
        super("MqttListener of", connection);
        m_connection = connection;
    }

    @Override
    public void threadMain()
    {
        try
        {
            if (DEBUG)
            {
                logDebug(128, "Starting MQTT Listener");
            }
            initialize();

            final int bufferSize = m_connection.getMaxRcvBufferSize();
            byte[] buffer = new byte[bufferSize];
            ByteBuffer in = new ByteBuffer(bufferSize);
            int read;

            // The loop ends only on EOF; silence past the socket timeout throws
            // SocketTimeoutException instead.
            while (!isShuttingDown() && (read = m_is.read(buffer)) != -1)
            {
                // Only the read bytes are appended; read ranges from 0 to bufferSize.
                in.write(Arrays.copyOf(buffer, read));
                MqttMessage message;
                // The decoder returns null while no whole packet is buffered, so a packet may span
                // several reads.
                while (!isShuttingDown() && (message = MqttDecoder.decode(in)) != null)
                {
                    handleMessage(message);
                }
                // Keep only the bytes of a packet not yet complete.
                if (in.countUnread() == 0)
                {
                    // With unread bytes left, e.g. 4 after a 6-byte packet out of 10, those 4
                    // become a new buffer that starts at 0.
                    in.clear();
                }
                else if (in.countRead() > 0)
                {
                    in = new ByteBuffer(Arrays.copyOfRange(in.buffer(), in.countRead(), in.count()));
                }
            }

            // EOF without shutdown means the client left without DISCONNECT; fatalError closes the
            // connection and publishes any will.
            if (!isShuttingDown())
            {
                if (DEBUG)
                {
                    debug("Detected EOF on MQTT connection with clientId = " + m_connection.getClientId());
                }
                m_connection.fatalError();
            }
        }
        catch (MqttConnectException ex)
        {
            // A CONNECT refusal raised outside handleConnect still gets a CONNACK with its return
            // code before the close.
            refuseConnect(ex.getReturnCode(), "MQTT CONNECT refused: " + ex.getLocalizedMessage(), ex);
        }
        catch (MqttException | ProtocolException ex)
        {
            // client protocol violation: the connection is closed without an answer
            if (!isShuttingDown())
            {
                String msg = "MQTT protocol violation on connection with clientId = " + m_connection.getClientId()
                    + ": " + ex.getLocalizedMessage();
                BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
                m_connection.fatalError();
            }
        }
        catch (SocketTimeoutException | SocketException ex)
        {
            // The timeout is the connect timeout before CONNECT and one and a half keep-alive
            // periods after it.
            if (!isShuttingDown())
            {
                String msg = "Detected timeout on MQTT connection with clientId = " + m_connection.getClientId();
                BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
                m_connection.fatalError();
            }
        }
        catch (Exception ex)
        {
            if (!isShuttingDown())
            {
                BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
                m_connection.fatalError();
            }
        }
    }

    private void handleMessage(MqttMessage message) throws IOException
    {
        if (DEBUG)
        {
            logDebug(128, "MQTT msg RECEIVED: " + message);
        }

        byte messageType = message.getMessageType();
        // The first packet of a client must be CONNECT, and only the first.
        if (messageType == 1)
        {
            if (m_connection.isConnected())
            {
                throw new MqttException("Second CONNECT on connection with clientId = " + m_connection.getClientId());
            }
            handleConnect((ConnectMessage) message);
            return;
        }
        if (!m_connection.isConnected())
        {
            throw new MqttException("Expected CONNECT, got " + message);
        }

        MqttSession session = m_connection.getSession();
        switch (messageType)
        {
            // The case values are the MQTT control packet types: 3 PUBLISH, 4 PUBACK, 5 PUBREC, 6
            // PUBREL, 7 PUBCOMP.
            case 3:
                session.publish((PublishMessage) message);
                break;
            case 4:
            case 7:
                // PUBACK and PUBCOMP complete a delivery to the client
                session.confirmDelivery((MessageIdMessage) message);
                break;
            // PUBREC: the client received a QoS 2 delivery.
            case 5:
                session.deliveryReceived((MessageIdMessage) message);
                break;
            // PUBREL: the client releases a QoS 2 publish it sent earlier.
            case 6:
                session.releasePublish((MessageIdMessage) message);
                break;
            case 8:
                handleSubscribe((SubscribeMessage) message);
                break;
            case 10:
                handleUnsubscribe((UnsubscribeMessage) message);
                break;
            // PINGREQ is answered at once with PINGRESP, outside the delivery queue.
            case 12:
                m_connection.send(new PingRespMessage());
                break;
            // DISCONNECT discards the will before closing.
            case 14:
                m_connection.disconnect();
                break;
            // Types only the server sends, such as CONNACK or SUBACK, and reserved types close the
            // connection.
            default:
                throw new MqttException("MQTT message (" + message + ") not supported by the broker");
        }
    }

    private void handleSubscribe(SubscribeMessage subscribeMessage) throws IOException
    {
        // One granted QoS per subscription, in request order; SUBACK goes out only after all are
        // subscribed.
        SubAckMessage subAck = new SubAckMessage();
        subAck.setMessageId(subscribeMessage.getMessageId());
        for (MqttSubscription subscription : subscribeMessage.subscriptions())
        {
            subAck.addGrantedQos(m_connection.getSession().subscribe(subscription));
        }
        m_connection.send(subAck);
    }

    private void handleUnsubscribe(UnsubscribeMessage unsubscribeMessage) throws IOException
    {
        for (String topicFilter : unsubscribeMessage.topicFilters())
        {
            m_connection.getSession().unsubscribe(topicFilter);
        }
        // UNSUBACK is sent only after every filter is removed, and also for an empty list.
        UnsubAckMessage unsubAck = new UnsubAckMessage();
        unsubAck.setMessageId(unsubscribeMessage.getMessageId());
        m_connection.send(unsubAck);
    }

    /**
     * Connects the session and answers CONNACK; deliveries to the client start only after it.
     */
    private void handleConnect(ConnectMessage message) throws IOException
    {
        try
        {
            boolean sessionPresent = m_connection.connectInternal(message);
            ConnAckMessage connAck = new ConnAckMessage();
            connAck.setSessionPresent(sessionPresent);
            connAck.setReturnCode(CONNECTION_ACCEPTED);
            m_connection.send(connAck);
            // Set only after CONNACK is written, so no PUBLISH reaches the client before CONNACK.
            m_connection.getSender().setStartDelivery(true);
        }
        catch (MqttConnectException e)
        {
            refuseConnect(e.getReturnCode(), "MQTT CONNECT refused: " + e.getLocalizedMessage(), e);
        }
        catch (EPasswordExpired | EInauthenticClient | EInauthenticBroker | ECredentialInUse | EAnonymousConnectionDisallowed e)
        {
            // Return codes 3, 4 and 5 are the MQTT CONNACK refusal codes.
            refuseConnect(BAD_USERNAME_OR_PASSWORD,
                "Authentication error (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage(), e);
        }
        catch (EAlreadyConnected | EUserAlreadyConnected | EConnectionLimitExceeded | ESecurityGeneralException e)
        {
            refuseConnect(NOT_AUTHORIZED,
                "Authorization error (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage(), e);
        }
        catch (IOException e)
        {
            refuseConnect(SERVER_UNAVAILABLE,
                "Server unavailable (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage(), e);
        }
    }

    /** Answers CONNACK with the refusal code, then closes the connection. */
    private void refuseConnect(byte returnCode, String errorDescription, Exception e)
    {
        BrokerComponent.getComponentContext().logMessage(errorDescription, e, Config.WARNING);
        ConnAckMessage connAck = new ConnAckMessage();
        connAck.setReturnCode(returnCode);
        try
        {
            // A failed CONNACK send is only logged at FINEST, since the connection is closed
            // anyway.
            m_connection.send(connAck);
        }
        catch (IOException sendEx)
        {
            BrokerComponent.getComponentContext().logMessage(sendEx, Config.FINEST);
        }
        // The connection is closed even when the CONNACK could not be sent.
        m_connection.fatalError();
    }

    private void initialize() throws IOException
    {
        ISocket socket = m_connection.getSocket();

        // Until CONNECT sets the keep-alive, a client has the broker's connect timeout to send it.
        socket.setSoTimeout(Config.BROKER_CONNECT_TIMEOUT);

        if (DEBUG)
        {
            logDebug(128, "Starting transport handshake");
        }
        // The transport handshake comes first; no MQTT bytes are read before it ends.
        socket.startTransportHandshake();

        if (DEBUG)
        {
            logDebug(128, "Starting MQTT handshake");
        }
        socket.startProgressHandshake();

        // The input stream is created only after both handshakes.
        m_is = StreamFactory.getListenerInputStream(socket, m_connection.getMaxRcvBufferSize(),
            m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize(), false);

        if (DEBUG)
        {
            logDebug(64, "Created InputStream " + m_is);
        }
    }
}
