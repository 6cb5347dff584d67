package progress.message.broker.mqtt;

import java.io.IOException;

import progress.message.broker.Config;
import progress.message.broker.IAcceptor;
import progress.message.broker.IBrokerConnection;
import progress.message.broker.mqtt.agent.MqttAgentSession;
import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.net.ISocket;
import progress.message.zclient.BaseConnection;

/**
 * One instance per accepted MQTT socket. It owns its sender and listener, and hands session state
 * to MqttRegistrar keyed by client id.
 */
public class MqttBrokerConnection extends BaseConnection implements IBrokerConnection
{
    private final IAcceptor m_acceptor;
    private final MqttSender m_sender;
    private final MqttListener m_listener;
    private final long m_socketId;

    /**
     * m_closing is set when close begins, so a close reached again on the same thread while the
     * will or session shuts down returns at once.
     */
    private boolean m_closed;
    private boolean m_closing;

    private MqttAgentSession m_session;
    private String m_clientId;
    private boolean m_connected;
    private int m_keepAliveInterval;
    private boolean m_cleanSession;

    /** Published if the connection ends without DISCONNECT; null when there is none. */
    private MqttLastWillTestament m_will;

    /**
     * Read by the sender and listener when they create their streams, so changes after
     * construction do not resize them.
     */
    private int m_maxSendBufferSize = Config.MAX_SEND_IO_BUFFER_SIZE;
    private int m_maxRcvBufferSize = Config.MAX_RCV_IO_BUFFER_SIZE;
    private int m_minSendBufferSize = Config.MIN_SEND_IO_BUFFER_SIZE;
    private int m_minRcvBufferSize = Config.MIN_RCV_IO_BUFFER_SIZE;
    private int m_initialSendBufferSize = Config.INITIAL_SEND_IO_BUFFER_SIZE;
    private int m_initialRcvBufferSize = Config.INITIAL_RCV_IO_BUFFER_SIZE;

    public MqttBrokerConnection(ISocket socket, IAcceptor acceptor, long socketId) throws IOException
    {
        this.m_socket = socket;
        this.m_acceptor = acceptor;
        this.m_socketId = socketId;
        // The sender is only started in connectInternal, so nothing goes out before CONNECT.
        this.m_sender = new MqttSender(this);
        this.m_listener = new MqttListener(this);
    }

    public MqttSession getSession()
    {
        return m_session;
    }

    /**
     * Sets up the session of a CONNECT: a client already connected with the same client id is
     * disconnected first; a resumable session (clean session off) is restored, otherwise a new
     * one is created.
     *
     * @return true if an earlier session was resumed (the CONNACK session-present flag)
     */
    public boolean connectInternal(ConnectMessage connectMessage) throws IOException
    {
        // close and disconnect lock this too, so no close can run halfway through setting up a
        // session.
        synchronized (this)
        {
            m_cleanSession = connectMessage.isCleanSession();
            m_clientId = connectMessage.getClientID();
            m_keepAliveInterval = connectMessage.getKeepAlive();
            // The will is kept until DISCONNECT discards it or close publishes it.
            if (connectMessage.isWillFlag())
            {
                m_will = new MqttLastWillTestament(connectMessage.getWillQos(), connectMessage.getWillTopic(),
                                                   connectMessage.getWillMessage(), connectMessage.isWillRetain());
            }
            // Missing credentials are passed on as empty strings, never null.
            String username = (connectMessage.getUsername() != null) ? connectMessage.getUsername() : "";
            String password = (connectMessage.getPassword() != null) ? connectMessage.getPassword() : "";

            MqttAgentSession existing = MqttRegistrar.getSession(m_clientId);
            // Takeover by client id: the earlier connection's close publishes its will and, for a
            // clean session, destroys the session before it is looked up below.
            if (existing != null && existing.getConnection() != this)
            {
                existing.getConnection().close();
            }

            // A clean session never resumes; createSession then destroys any earlier session of
            // the client id.
            boolean sessionPresent = !m_cleanSession && MqttRegistrar.isSessionPresent(m_clientId);
            if (sessionPresent)
            {
                m_session = MqttRegistrar.restoreSession(this, m_clientId, username, password);
            }
            else
            {
                m_session = MqttRegistrar.createSession(this, m_clientId, username, password);
            }
            configureSocketTimeout();
            // The sender starts here, but deliveries still wait until the listener has sent
            // CONNACK.
            m_sender.startIfNotStartedOrShutdown();
            // Set last, so a failed session setup leaves the connection unconnected and later
            // packets are refused.
            m_connected = true;
            return sessionPresent;
        }
    }

    /**
     * Keep-alive is in seconds; 60 gives setSoTimeout(90000), 90 seconds.
     */
    private void configureSocketTimeout() throws IOException
    {
        // A client silent for one and a half keep-alive periods is disconnected; 0 turns the
        // check off.
        m_socket.setSoTimeout(m_keepAliveInterval * 1500);
    }

    public boolean isCleanSession()
    {
        return m_cleanSession;
    }

    public String getClientId()
    {
        return m_clientId;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public void send(MqttMessage message) throws IOException
    {
        m_sender.send(message);
    }

    /** The client sent DISCONNECT: its will is discarded and the connection closed. */
    public void disconnect()
    {
        synchronized (this)
        {
            // Cleared first so that close does not publish the will.
            m_will = null;
            close();
        }
    }

    @Override
    public IAcceptor getAcceptor()
    {
        return m_acceptor;
    }

    @Override
    public MqttSender getSender()
    {
        return m_sender;
    }

    @Override
    public MqttListener getListener()
    {
        return m_listener;
    }

    @Override
    public void startListener()
    {
        m_listener.startIfNotStartedOrShutdown();
    }

    @Override
    public int getMaxSendBufferSize()
    {
        return m_maxSendBufferSize;
    }

    @Override
    public void setMaxSendBufferSize(int size)
    {
        m_maxSendBufferSize = size;
    }

    @Override
    public int getMinSendBufferSize()
    {
        return m_minSendBufferSize;
    }

    @Override
    public void setMinSendBufferSize(int size)
    {
        m_minSendBufferSize = size;
    }

    @Override
    public int getMaxRcvBufferSize()
    {
        return m_maxRcvBufferSize;
    }

    @Override
    public void setMaxRcvBufferSize(int size)
    {
        m_maxRcvBufferSize = size;
    }

    @Override
    public int getMinRcvBufferSize()
    {
        return m_minRcvBufferSize;
    }

    @Override
    public void setMinRcvBufferSize(int size)
    {
        m_minRcvBufferSize = size;
    }

    @Override
    public int getInitialSendBufferSize()
    {
        return m_initialSendBufferSize;
    }

    @Override
    public void setInitialSendBufferSize(int size)
    {
        m_initialSendBufferSize = size;
    }

    @Override
    public int getInitialRcvBufferSize()
    {
        return m_initialRcvBufferSize;
    }

    @Override
    public void setInitialRcvBufferSize(int size)
    {
        m_initialRcvBufferSize = size;
    }

    @Override
    public void close()
    {
        // A clean session ends with its connection; any other session is only stopped, to be
        // resumed by the next CONNECT of the client id.
        close(m_cleanSession);
    }

    /**
     * Closes once; later calls return. force true destroys the session, false only stops it for a
     * later resume.
     */
    public void close(boolean force)
    {
        synchronized (this)
        {
            if (m_closed || m_closing)
            {
                return;
            }
            m_closing = true;

            try
            {
                // The will goes out while the session's internal connections are still up.
                if (m_will != null && m_session != null)
                {
                    m_session.publishWill(m_will);
                    m_will = null;
                }
                // No client id means CONNECT never got this far, so there is no session to clear.
                if (m_clientId != null)
                {
                    MqttRegistrar.clearSession(this, force);
                }
                // Session and will are handled first, while the socket is still open; then the
                // threads stop and the socket closes.
                m_sender.shutdown();
                m_listener.shutdown();
                super.close();
            }
            finally
            {
                // Marked closed even if a step throws, so close never runs twice.
                m_connected = false;
                m_closed = true;
            }
        }
    }

    @Override
    public void fatalError()
    {
        this.close();
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    @Override
    public String toString()
    {
        return "MqttBrokerConnection " + m_socketId;
    }
}
