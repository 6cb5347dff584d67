/*
 * Serves one STOMP client socket: the constructor pairs the socket with a StompSender and a
 * StompListener, startListener begins reading frames, and connectInternal, given a CONNECT
 * message, records the client's settings, gets a new or restored session from StompRegistrar, sets
 * the socket timeout from keep-alive and starts the sender. connectInternal and both close paths
 * synchronize on this object, and the closing and closed flags make the cleanup run at most once.
 * closeStompClientWithFatalError tries to send an error frame before closing.
 */
package progress.message.broker.stomp;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import progress.message.broker.Config;
import progress.message.broker.IAcceptor;
import progress.message.broker.IBrokerConnection;
import progress.message.broker.stomp.agent.StompAgentSession;
import progress.message.broker.stomp.proto.StompConnectMessage;
import progress.message.broker.stomp.proto.StompErrorMessage;
import progress.message.broker.stomp.proto.StompMessage;
import progress.message.broker.stomp.proto.StompVersion;
import progress.message.net.ISocket;
import progress.message.zclient.BaseConnection;

public class StompBrokerConnection extends BaseConnection implements IBrokerConnection, IStompMessageListener
{
    private final IAcceptor m_acceptor;
    private final StompSender m_sender;
    private final StompListener m_listener;
    /**
     * Given by the creator; only getSocketId and toString read it.
     */
    private final long m_socketId;

    private boolean m_closed;
    /**
     * m_closing is set when close(boolean) begins and m_closed in its finally block, so any later
     * close or fatal-error call returns without repeating the cleanup.
     */
    private boolean m_closing;

    private StompAgentSession m_session;
    private StompVersion m_version;
    private String m_clientId;
    private boolean m_connected;
    /**
     * Copied from the CONNECT message; configureSocketTimeout scales it by 1000 and doubles it.
     */
    private int m_keepAliveInterval;
    private boolean m_cleanSession;

    /**
     * These sizes start from Config values and change only through the setters below; nothing in
     * this class reads them itself.
     */
    private int m_maxSendBufferSize = Config.MAX_SEND_IO_BUFFER_SIZE;
    private int m_maxRcvBufferSize = Config.MAX_RCV_IO_BUFFER_SIZE;
    private int m_minSendBufferSize = Config.MIN_SEND_IO_BUFFER_SIZE;
    private int m_minRcvBufferSize = Config.MIN_RCV_IO_BUFFER_SIZE;
    private int m_initialSendBufferSize = Config.INITIAL_SEND_IO_BUFFER_SIZE;
    private int m_initialRcvBufferSize = Config.INITIAL_RCV_IO_BUFFER_SIZE;

    public StompBrokerConnection(ISocket socket, IAcceptor acceptor, long socketId) throws IOException
    {
        // m_socket is a field of BaseConnection, set here; the sender and listener are both built
        // with this connection.
        this.m_socket = socket;
        this.m_acceptor = acceptor;
        this.m_socketId = socketId;
        this.m_sender = new StompSender(this);
        this.m_listener = new StompListener(this);
    }

    public StompAgentSession getSession()
    {
        return m_session;
    }

    public void connectInternal(StompConnectMessage connectMessage) throws IOException
    {
        synchronized (this)
        {
            m_version = connectMessage.getVersion();
            m_cleanSession = connectMessage.isCleanSession();
            m_clientId = connectMessage.getClientID();
            m_keepAliveInterval = connectMessage.getKeepAlive();
            // Null credentials become empty strings, so the registrar always receives non-null
            // values.
            String username = (connectMessage.getUsername() != null) ? connectMessage.getUsername() : "";
            String password = (connectMessage.getPassword() != null) ? connectMessage.getPassword() : "";

            // A session is restored only when the client asked for a non-clean session and the
            // registrar already holds one for this client id; otherwise a new one is created.
            if (!m_cleanSession && StompRegistrar.isSessionPresent(m_clientId))
            {
                m_session = StompRegistrar.restoreSession(this, m_clientId, username, password);
            } else
            {
                m_session = StompRegistrar.createSession(this, m_clientId, username, password);
            }
            // If setting the timeout throws, the sender is not started and m_connected stays
            // false, although m_session is already assigned.
            configureSocketTimeout();
            m_sender.startIfNotStartedOrShutdown();
            m_connected = true;
        }
    }

    private void configureSocketTimeout() throws IOException
    {
        // Allows two keep-alive periods: a keep-alive of 10 gives 10 * 1000 * 2 = 20000, a
        // keep-alive of 0 passes 0, and values above 1073741 overflow the int product.
        int keepAliveWait = (m_keepAliveInterval * 1000) * 2;
        m_socket.setSoTimeout(keepAliveWait);
    }

    public boolean isCleanSession()
    {
        return m_cleanSession;
    }

    public String getClientId()
    {
        return m_clientId;
    }

    public int getKeepAliveInterval()
    {
        return m_keepAliveInterval;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public void send(StompMessage message) throws IOException
    {
        // Hands the frame to the StompSender without taking this object's lock.
        m_sender.send(message);
    }

    @Override
    public void messageSent(StompMessage message)
    {
        //Do nothing
    }

    @Override
    public void messageReceived(StompMessage message)
    {
        //Do nothing
    }

    @Override
    public IAcceptor getAcceptor()
    {
        return m_acceptor;
    }

    @Override
    public StompSender getSender()
    {
        return m_sender;
    }

    @Override
    public StompListener getListener()
    {
        return m_listener;
    }

    /**
     * Starts the thread reading the client's frames (it handshakes with the client first),
     * unless it was started or shut down already.
     */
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
        // The client's clean-session flag becomes the force argument passed on to
        // StompRegistrar.clearSession; fatalError also ends up here.
        close(m_cleanSession);
    }

    public void close(boolean force)
    {
        synchronized (this)
        {
            if (m_closed || m_closing)
            {
                return;
            }
            // Set before any cleanup, so a nested close from the same thread during shutdown
            // re-enters the lock and returns at the check above.
            m_closing = true;

            try
            {
                // Only connections whose session the registrar accepted clear the registry. A socket
                // closed before that point skips the registry.
                if (m_clientId != null && m_session != null)
                {
                    StompRegistrar.clearSession(m_clientId, force);
                }
                if (m_sender != null)
                {
                    m_sender.shutdown();
                }
                if (m_listener != null)
                {
                    m_listener.shutdown();
                }
                // The base class close runs last, after the sender and listener are shut down.
                super.close();
            } finally
            {
                // Runs even if clearSession, a shutdown or super.close throws, so the connection
                // is still marked closed.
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

    public StompVersion getVersion()
    {
        return m_version;
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    @Override
    public String toString()
    {
        return "StompBrokerConnection " + m_socketId;
    }

    public void closeStompClientWithFatalError(String errorDescription)
    {
        // Holding the same lock as close keeps the state check and the error send from
        // interleaving with another close.
        synchronized (this)
        {
            if (!m_closed && !m_closing)
            {
                StompErrorMessage errorMessage = new StompErrorMessage();
                // The description becomes the UTF-8 body of the error frame; a null description
                // throws NullPointerException here.
                errorMessage.setContent(errorDescription.getBytes(StandardCharsets.UTF_8));

                try
                {
                    send(errorMessage);
                } catch (IOException e)
                {
                    // If the error frame cannot be sent, the description is only logged at FINEST
                    // and the close still goes ahead.
                    BrokerComponent.getComponentContext().logMessage(errorDescription, Config.FINEST);
                }
                // fatalError calls close, which takes this object's lock again; Java monitors are
                // reentrant, so this does not block.
                fatalError();
            } else
            {
                // The connection is already closed or closing: no frame is sent and only a FINEST
                // log entry remains.
                BrokerComponent.getComponentContext().logMessage(errorDescription, Config.FINEST);
            }
        }
    }

}
