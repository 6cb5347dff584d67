package progress.message.ft;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.PluggableSecureInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.broker.AgentListener;
import progress.message.broker.AgentSender;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.crypto.SecureInputStream;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * The listener of a replication channel. Everything the peer FT broker sends over the
 * channel is replication traffic, so this listener does not run the client protocol of its
 * super class:
 * <ul>
 * <li>before the channel is connected it runs the channel handshake: the connecting side
 *     sends a NEW_CHANNEL convert request carrying the session token, the accepting side
 *     checks it and echoes it back (both through {@link ReplicationChannel#handleConvert});</li>
 * <li>once connected it reads the mgrams and passes them on: pings to the channel, convert
 *     mgrams (channel switch) to the replication manager, acks, requests/replies and
 *     replicated mgrams to the connection manager.</li>
 * </ul>
 * When the socket fails the channel is reset and the replication manager told of the drop.
 */
final class ReplicationListener extends AgentListener
{
    /** the channel this listener reads for */
    private final ReplicationChannel m_channel;

    /** the replication manager that receives the traffic */
    private final ReplicationManager m_rm;

    /** true if this side opened the socket (and so starts the channel handshake) */
    private boolean m_activeConnect = false;

    /** id of the socket this listener reads, so a late reset cannot close a newer one */
    private final long m_socketId;

    /** session key given through initMessageProtection, used once the channel is connected */
    private byte[] m_sessionKey = null;

    /** the stream the mgrams are read from */
    private InputStream m_in = null;

    /** converter assembling the mgrams read */
    private IMgramConverter m_mgramConverter = null;

    ReplicationListener(ReplicationChannel channel, ReplicationManager rm)
        throws IOException
    {
        super("ReplicationListener of", channel);
        m_channel = channel;
        m_rm = rm;
        m_socketId = channel.getSocketId();
    }

    /**
     * @param active true if this side opened the socket and so sends the NEW_CHANNEL request
     */
    void setActiveConnect(boolean active)
    {
        m_activeConnect = active;
    }

    @Override
    protected void setClientSessionVer(byte version)
    {
        super.setClientSessionVer(version);
    }

    /**
     * Keeps the session key; the listener protects its input with it once the channel is
     * connected (the channel calls this from inside the handshake).
     */
    @Override
    public void initMessageProtection(byte[] rawSessionKey)
    {
        // Only stored here. protectInput applies it after the handshake, because the handshake
        // mgrams are read with the plain converter.
        m_sessionKey = rawSessionKey;
    }

    @Override
    public void threadMain() throws Exception
    {
        ISocket socket = m_channel.getSocket();
        // With no socket there is nothing to read, and connectionDropped is not run.
        if (socket == null)
            return;

        try {
            // the same buffered stream is handed out on every call, so nothing read ahead is
            // lost between the handshake and the main loop (or a listener this one replaces)
            if (m_is != null)
                m_in = m_is;
            else
                m_in = socket.getInputStream(m_channel.getMaxRcvBufferSize(),
                                             m_channel.getMinRcvBufferSize(),
                                             m_channel.getInitialRcvBufferSize());
            // A plain converter for the handshake. protectInput may replace it with one that reads
            // through a secure stream.
            m_mgramConverter = createConverter(null, null);

            if (!m_channel.isConnected()) {
                // The connect timeout bounds only the handshake and is replaced by the ping
                // timeout after it. A value of 0 or less leaves the socket's timeout as it is.
                if (Config.FT_CONNECT_TIMEOUT > 0)
                    socket.setSoTimeout((int) Config.FT_CONNECT_TIMEOUT);
                if (!negotiate(socket)) {
                    // The channel is reset here because returning skips connectionDropped. A
                    // channel that never connected is not reported as a disconnect.
                    m_channel.reset(m_socketId);
                    return;
                }
            }

            // After the handshake, a peer silent longer than the ping timeout fails the read. 0 is
            // passed when no ping timeout is set.
            socket.setSoTimeout(Config.FT_PING_TIMEOUT > 0 ? Config.FT_PING_TIMEOUT : 0);
            // Must run after the handshake and before the first read of the loop, so no protected
            // mgram is read with the plain converter.
            protectInput();
            readLoop();
        } catch (IOException ex) {
            // also an unexpected mgram (EUnexpectedMgram is an IOException)
            if (DEBUG) debug("replication channel " + m_channel.getName() + " dropped: " + ex);
        } catch (EMgramFormatError ex) {
            if (DEBUG) debug("malformed mgram on replication channel " + m_channel.getName(), ex);
        } catch (InterruptedException ex) {
            if (DEBUG) debug("replication listener interrupted");
        }
        // Reached after the loop ends or a listed exception is caught. Any other exception skips
        // it.
        connectionDropped();
    }

    /**
     * Runs the channel handshake.
     *
     * @return true if the channel got connected
     */
    private boolean negotiate(ISocket socket)
        throws IOException, EMgramFormatError, EUnexpectedMgram
    {
        ReplicationSessionContext sc = m_channel.getSessionContext();
        if (sc == null)
            return false;

        // Only the side that opened the socket speaks first. The other side waits for the request
        // in the loop below.
        if (m_activeConnect) {
            socket.startTransportHandshake();
            IMgram request = m_rm.getConnectionMgr().buildNewChannelRequest(
                    0, sc.getSessionId(), ProgressSecureRandom.theSecureRandom().nextLong());
            if (DEBUG) debug("sending NEW_CHANNEL request over " + m_channel.getName());
            m_channel.getAgentSender().sendThrough(request);
        }

        // Pings may come before the convert mgram. Any other type ends the handshake with
        // EUnexpectedMgram.
        while (!isShuttingDown()) {
            IMgram m = m_mgramConverter.createMgram(m_in);
            switch (m.getType()) {
                case 0:
                    handlePing(m);
                    break;
                case 22:
                    // the accepting side echoes the request, the connecting side activates
                    m_channel.handleConvert(m);
                    // The first mgram passed to handleConvert decides the handshake, whatever it
                    // left the channel as.
                    return m_channel.isConnected();
                default:
                    throw new EUnexpectedMgram(m);
            }
        }
        // A shutdown during the handshake counts as a failed handshake.
        return false;
    }

    /**
     * Reads the replication traffic until the socket fails or the listener is stopped.
     */
    private void readLoop()
        throws IOException, EMgramFormatError, EUnexpectedMgram, InterruptedException
    {
        ConnectionManager cm = m_rm.getConnectionMgr();
        while (!isShuttingDown()) {
            IMgram m = m_mgramConverter.createMgram(m_in);

            if ((debugFlags & 1) > 0) {
                logDebug(1, "RECEIVED replication Mgram:");
                m.dump();
            }

            switch (m.getType()) {
                case -1:
                    // the peer reports an error and closes the channel
                    if (DEBUG) debug("error mgram received, code = " + m.getErrorHandle().getErrCode());
                    // Returning ends the loop like a drop, and threadMain goes on to
                    // connectionDropped.
                    return;
                case 0:
                    handlePing(m);
                    break;
                case 3:
                    cm.rcvdReplicationAck(m);
                    break;
                case 22:
                    // A failed convert is only logged and reading goes on, so the channel is not
                    // dropped for it.
                    try {
                        m_rm.onConvert(m_channel, m);
                    } catch (progress.message.client.EGeneralException ex) {
                        if (DEBUG) debug("convert mgram failed: " + ex, ex);
                    }
                    break;
                case 34:
                    cm.rcvdReplicationRequest(m);
                    break;
                default:
                    // Every type not listed above is passed on as replicated traffic.
                    cm.rcvdReplicationMgram(m);
                    break;
            }
        }
    }

    /**
     * Lets the channel see the heartbeat (and an administrative shutdown of the peer), then
     * answers it as every listener does.
     */
    @Override
    protected void handlePing(IMgram m) throws EUnexpectedMgram
    {
        // The channel sees every ping first, before any answer is sent.
        m_channel.handlePing(m);
        if (m.isRequest()) {
            AgentSender sender = m_channel.getAgentSender();
            // With no sender the ping request goes unanswered.
            if (sender != null) {
                try {
                    sender.sendThrough(MgramFactory.getMgramFactory().buildPingReply(m));
                } catch (IOException ex) {
                    if (DEBUG) debug("unable to return PING: " + ex);
                }
            }
        } else if (m.isReply() && m_channel.isConnected()) {
            // Ping replies are registered only on a connected channel. During the handshake only
            // the channel sees them.
            s_reg.pingReplyRcvd(getClientId(m.getChannel()));
        }
    }

    /**
     * With QOP security the input of a connected channel is protected with the session key.
     */
    private void protectInput()
    {
        // Input stays unprotected without QOP security, or with no key from initMessageProtection
        // or the security context. The key from initMessageProtection wins.
        if (!Config.ENABLE_QOPSECURITY)
            return;

        byte[] key = m_sessionKey;
        ClientSecurityContext csc = m_channel.getSecurityContext(0);
        if (key == null && csc != null)
            key = csc.getSessionKey();
        if (key == null)
            return;

        IMessageProtection mp;
        try {
            mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        } catch (Exception ex) {
            // Failing to get a protection instance is an assertion failure, not a fallback to
            // plain input.
            throw new progress.message.util.EAssertFailure(ex);
        }
        mp.init(2, key);
        InputStream sis;
        // The cipher suite picks the secure stream class. Both wrap the raw stream with a buffer
        // of IO_SECURITY_BUFFER_SIZE.
        if (mp.isSonicCipherSuite())
            sis = new SecureInputStream(m_in, mp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
        else
            sis = new PluggableSecureInputStream(m_in, mp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
        m_mgramConverter = createConverter(sis, mp);
    }

    private IMgramConverter createConverter(InputStream sis, IMessageProtection mp)
    {
        IMgramConverter converter = MgramFactory.getMgramConverter(26);
        Hashtable props = new Hashtable();
        props.put(MgramConstants.MGRAM_STATUS_LISTENER, this);
        if (sis != null)
            props.put(MgramConstants.SECURE_INPUT_STREAM, sis);
        if (mp != null)
            props.put(MgramConstants.MESSAGE_PROTECTION, mp);
        ClientSecurityContext csc = m_channel.getSecurityContext(0);
        if (csc != null)
            props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        converter.initializeConverter(props);
        return converter;
    }

    /**
     * The socket failed or the listener was stopped: reset the channel and, if it was this
     * listener's connection that dropped, tell the replication manager and retry to connect.
     */
    private void connectionDropped()
    {
        boolean wasConnected = m_channel.isConnected();
        // Stops here unless the channel was connected and its reset acted on this listener's
        // socket. A stale listener or failed handshake never reports a disconnect.
        if (!m_channel.reset(m_socketId) || !wasConnected)
            return;
        // No disconnect report or reconnect while the replication manager or the broker is
        // shutting down.
        if (m_rm.isShuttingDown() || Broker.isInShutdown())
            return;

        m_rm.onDisconnect(m_channel);
        // Reconnects only if the channel is not shutting down and a replication connection still
        // exists.
        if (!m_channel.isShuttingDown() && m_rm.getConnectionMgr().getConnection() != null)
            m_channel.startConnectThread();
    }
}
