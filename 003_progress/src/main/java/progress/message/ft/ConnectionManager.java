package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.prAccessor;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * The class that manages the failover connection between the peer brokers.
 */
public final class ConnectionManager extends DebugObject implements Runnable, FailureDetectCallback
{
    static final int      DISCONNECTED         = 0;
    static final int      PASSIVE_CONNECT      = 1;
    static final int      PASSIVE_CONVERT      = 2;
    static final int      CONVERT_IN_PROGRESS  = 3;
    static final int      ACTIVE_CONNECT       = 4;
    static final int      ACTIVE               = 5;
    static final int      SEND_WAIT_TIME       = 2000;

    private static final String[] state =
    {
        "DISCONNECTED",
        "PASSIVE_CONNECT",
        "PASSIVE_CONVERT",
        "CONVERT_IN_PROGRESS",
        "ACTIVE_CONNECT",
        "ACTIVE"
    };

    /**
     * The retry interval used while a failure detect timeout is pending.
     */
    final static long     STANDBY_FAILURE_DETECT_RETRY_INTERVAL = 1000;
    /**
     * The message sub-type used to indicate an initial convert request.
     */
    final static byte     INIT_CONVERT         = 1;
    /**
     * The message sub-type used to indicate a final convert request.
     */
    final static byte     FINAL_CONVERT        = 2;
    /**
     * The message sub-type used to indicate a new-channel request.
     */
    final static byte     NEW_CHANNEL          = 3;
    /**
     * The message sub-type used to indicate a last-message request.
     */
    final static byte     LAST_MESSAGE         = 4;
    /**
     * The message sub-type used to indicate a last-message reply.
     */
    final static byte     LAST_MESSAGE_REPLY   = 5;
    /**
     * The message sub-type used to indicate a first-message request.
     */
    final static byte     FIRST_MESSAGE        = 6;
    /**
     * The message sub-type used to indicate a first-message reply.
     */
    final static byte     FIRST_MESSAGE_REPLY  = 7;

    /**
     * @return a nonzero random number in the range [Long.MIN_VALUE, +Long.MAX_VALUE]
     */
    private static long generateToken()
    {
        long token;
        do
        {
            token = ProgressSecureRandom.theSecureRandom().nextLong();
        }
        while (token == 0L);
        return token;
    }

    /*
     * The ConnectionManager acts as a collection of replication channels.  If
     * any one channel is valid, replication can continue. Only when all channels
     * are invalid we declare the faiover conenction is broken (disconnected).
     */

    /*
     * The connect ID of the remote broker.
     */
    private long                   m_remoteId;
    private long                   m_connectId;
    private Thread                 m_conversionThread;
    private long                   m_convertToken;
     // this is the ReplicationConnection handed out to threads who need to send data over a channel
    private ReplicationConnection  m_connection = null;
     //  holds the context used by the connection, this allows us to maintain the session across connects
    private ReplicationSessionContext m_sessionContext = null;
    private Object                m_sessionContextLock = new Object();
    private int                   m_conversionState;
    private long                  m_failureDetectTimeout = -1;
    private AgentRegistrar        m_reg = null;
    private ReplicationManager    m_rm = null;
    // the channel used by the passive convert in progress
    private ReplicationChannel    m_passiveConvertChannel = null;
    /*
     * used to indicate the remote broker is being shutdown (administratively), it was
     * set after a channel being disconnected from an administrative shutdown command
     */
    private boolean                m_remoteAdminShutdown = false;
    
    /**
     * The constructor.
     *
     * @param rm a reference to replication manager
     *
     * @throws Exception on failure
     */
    ConnectionManager(ReplicationManager rm) throws Exception
    {
        super( DebugState.GLOBAL_DEBUG_ON ? "ConnectionManager" : null );

        m_rm = rm;

        m_reg = AgentRegistrar.getAgentRegistrar();
        m_connectId = AddrUtil.stringToClientId( Config.BROKER_NAME,
                                                 "FailoverBroker connect" );

        // look for the failure detect callback, may be null
        try
        {
            if ( Config.FT_FAILURE_DETECT_CALLBACK != null )
            {
                // The class named in the configuration must be a FailureDetectCallback with a
                // public no-arg constructor. Any failure is logged and the broker continues with
                // no callback.
                setFailureDetectCallback( (FailureDetectCallback)
                    Class.forName( Config.FT_FAILURE_DETECT_CALLBACK ).newInstance() );
                if ( DEBUG )
                    debug("successfully installed FT_FAILURE_DETECT_CALLBACK " + Config.FT_FAILURE_DETECT_CALLBACK);
            }
        }
        catch( Exception ex )
        {
            if ( DEBUG )
            {
                debug(ex.toString(), ex);
            }

           String msg = MessageFormat.format(prAccessor.getString("FAILURE_DETECT_CALLBACK_NOT_REGISTERED"), new Object[]{Config.FT_FAILURE_DETECT_CALLBACK});
           BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
        }

        // Registers the CONVERT subscription so the first passive convert request from the peer is
        // picked up.
        prepareForPassiveConvert();
    }

    /**
     * Configure the admin connection so we will detect the first call to convert for the passive side.
     * @throws EGeneralException
     */
    private void prepareForPassiveConvert()
        throws EGeneralException
    {
        MessageHandler mh = new MessageHandler();
        mh.setName("FTConnectionManager msg handler");
        mh.bind( FailoverConfig.addPrefix( "CONVERT" ),
                 new PassiveConvertHandler( this ) );
        m_reg.getAdminConnection().addMessageHandler( mh );

        Label local = new Label();
        // Route limit 1 keeps the subscription local to this broker.
        local.setRouteLimit( 1 );
        m_reg.getAdminSession().submitSubscription( FailoverConfig.addPrefix( "CONVERT" ),
                                                    local ).start();
    }

    /**
     * Build the first ClientAdmin mgram for peer-to-peer exchange.
     * subtype 1
     * 4 bytes - appid
     *
     * @param channel the channel that will be used for the convert
     * @param token the convert token.
     *
     * @return the Mgram
     */
    IMgram buildInitConvertRequest( int channel, long token )
    {
        byte[] data = new byte[4];
        ArrayUtil.writeInt( data, 0, FailoverConfig.RM_APPID_SCODE );
        return buildConvertRequest( channel, token, INIT_CONVERT, data );
    }

    /**
     * Build the "final" mgram needed for passive convert.
     * subtype 2
     *
     * @param channel the channel that will be used for the convert
     * @param token the convert identifier.
     *
     * @return the Mgram
     */
    IMgram buildFinalConvertRequest( int channel, long token )
    {
        return buildConvertRequest( channel, token, FINAL_CONVERT, null );
    }

    /**
     * Build the mgram used to indicate to the peer broker we wish to make a new channel active
     * to replace the old one used by the convert.
     * subtype 3
     * 8 bytes - nounce
     *
     * @param channel the channel that will be used for the NEW_CHANNEL notification.
     * @param token the convert identifier.
     * @param newChannelToken a nonce value carried in the request body.
     *
     * @return the Mgram
     */
    IMgram buildNewChannelRequest( int channel, long token, long newChannelToken )
    {
        byte[] data = new byte[8];
        ArrayUtil.writeLong( data, 0, newChannelToken );
        return buildConvertRequest( channel, token, NEW_CHANNEL, data );
    }

    /*
     * Subtype 6
     * Used to exchange information about the pending messages sent before a connection failure.
     *
     * @param token the convert identifier.
     * @param pendingRequests the tracking numbers of the pending requests.
     */
    IMgram buildFirstMessageRequest( long token, Vector pendingRequests )
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutput data = new DataOutputStream( bos );

        // Layout: an int count, then one long per tracking number. For example, 2 entries give 4 +
        // 16 = 20 payload bytes.
        data.writeInt( pendingRequests.size() );
        for ( Iterator iter = pendingRequests.iterator() ; iter.hasNext() ; )
        {
            // Every element must be a Long; anything else fails the cast.
            data.writeLong((Long )iter.next());
        }

        bos.close();
    
        return buildConvertRequest( 0,  // TODO - select the channel we will use after the convert.
                                    token, 
                                    FIRST_MESSAGE,
                                    bos.toByteArray() );
    }

    /**
     * Subtype 4
     * Build the mgram to indicate the last message transferred.
     */
    IMgram buildLastMessageRequest( long token )
    {
        return buildConvertRequest( 0,  // TODO - select the channel we will use after the convert.
                                    token,
                                    LAST_MESSAGE,
                                    null );
    }

    /**
     * Subtype 5
     * Build the mgram to indicate the action taken for the last message received.
     */
    IMgram buildLastMessageReply( long token )
    {
        return buildConvertRequest( 0,  // TODO - select the channel we will use after the convert.
                                    token,
                                    LAST_MESSAGE_REPLY,
                                    null );
    }

    /**
     * Subtype 7
     * Build the reply to a first-message request.
     *
     * @return an IMgram containing the subtype
     */
    IMgram buildFirstMessageReply( long token,
                                   long LMR,
                                   long[] DNR )
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutput data = new DataOutputStream( bos );

        // Layout: the long LMR, an int count, then the DNR longs. For example, 3 DNR entries give
        // 8 + 4 + 24 = 36 bytes.
        data.writeLong( LMR );
        data.writeInt( DNR.length );
        for ( int i = 0 ; i < DNR.length ; i++ )
        {
            data.writeLong( DNR[i] );
        }

        bos.close();
    
        return buildConvertRequest( 0,  // TODO - select the channel we will use after the convert.
                                    token,
                                    FIRST_MESSAGE_REPLY,
                                    bos.toByteArray() );
    }

    private IMgram buildConvertRequest( int channel,
                                        long token,
                                        byte subType,
                                        byte[] data )
    {
        IMgram request = MgramFactory.getMgramFactory().createMgram( true );
        request.setType( (byte) 22 );
        request.setRequestReplySend();
        request.setChannel( channel );

        // Body layout shared by every convert mgram: bytes 0-7 hold the token, byte 8 the subtype,
        // and any payload starts at byte 9. With a 4-byte payload the body is 13 bytes; with no
        // payload it is 9. convertEvent() and initConvert() read the same offsets.
        byte[] body = new byte[ 9 + (data == null ? 0 : data.length) ];
        ArrayUtil.writeLong( body, 0, token );
        body[8] = subType;
        if ( data != null )
            System.arraycopy( data, 0, body, 9, data.length );
        request.setBody( body );

        return request;
    }

    /**
     * Accessor to return the ReplicationManager.
     */
    ReplicationManager getReplicationManager()
    {
        return m_rm;
    }

    /**
     * @return the connect ID used by the failover connection in the local broker
     */
    long getConnectID()
    {
        return m_connectId;
    }

    /**
     * @return TRUE if there is an active failover connection between the brokers
     */
    synchronized boolean isActive()
    {
        return m_conversionState == ACTIVE;
    }
    

    /**
     * @return the connect ID used by the failover connection in the remote broker
     */
    synchronized long getRemoteID()
    {
        return m_remoteId;
    }

    synchronized void setRemoteID( long id )
    {
        m_remoteId = id;
        m_rm.setRemoteID( id );
    }

    void setSessionContext( ReplicationConnection conn )
    {
        synchronized( m_sessionContextLock )
        {
            m_sessionContext = conn.getSessionContext();
            m_sessionContextLock.notifyAll();
        }
    }

    void resetSessionContext()
    {
        synchronized( m_sessionContextLock )
        {
            m_connection = null;
            m_sessionContext = null;
            m_sessionContextLock.notifyAll();
        }
    }

    /**
     * Returns current replication session context without waiting.
     *
     * @return ConnectionManager's current ReplicationSessionContext, may be null.
     */
    ReplicationSessionContext acquireSessionContext()
    {
        ReplicationSessionContext ctx = null;
        try
        {
            ctx = acquireSessionContext( false );
        }
        catch (InterruptedException e)
        {
            //  Should never happen.
        }
        return ctx;
    }

    /**
     * Returns current replication session context if existing.
     *
     * @param wait if true then block until a session context is available, if false then return the
     * current session context which may be null
     * @return ConnectionManager's current ReplicationSessionContext.  May return null if false==wait.
     * @throws InterruptedException if wait==true and an interrupt happens while waiting for the
     * session context to become available
     */
    ReplicationSessionContext acquireSessionContext( boolean wait ) throws InterruptedException
    {
        if (! wait )
        {
            return m_sessionContext;
        }
        
        // This local shadows the field on purpose: it receives the value read under the lock so it
        // can be returned after the lock is released. The non-waiting path above reads the field
        // without the lock.
        ReplicationSessionContext     m_sessionContext;

        synchronized( m_sessionContextLock )
        {
            // This loop guards against spurious wakeups. notifyAll() also fires on reset, when the
            // context becomes null again.
            while( this.m_sessionContext == null )
            {
                try
                {
                    if ( DEBUG )
                        debug(Thread.currentThread() + ": session context not available, waiting...");
                    m_sessionContextLock.wait();
                }
                catch( InterruptedException ex )
                {
                    if ( DEBUG )
                        debug(Thread.currentThread() + ": interrupted, connection state = " + state[m_conversionState]);
                    throw ex;
                }
            }
            m_sessionContext = this.m_sessionContext;
        }
        return m_sessionContext;
    }

    /** 
     * Checks that the session context a caller was using is still the current one.
     * 
     * @param ctx - the context to check
     * 
     * @return true - the context is still valid
     */
    boolean validateSessionContext( ReplicationSessionContext ctx )
    {
        // A null context, or any context during broker shutdown, is never valid. Otherwise the
        // context is valid only if it is the same object currently published.
        if ( ctx == null )
            return false;
        
        if ( Broker.isInShutdown() )
            return false;

        synchronized( m_sessionContextLock )
        {
            if ( ctx == m_sessionContext )
                return true;

            return false;
        }
    }

    /**
     * Accept a connection from a new channel, since this is before the socket is
     * connected the socket has yet to perform a handshake and must do so before
     * we can send any messages over it.
     *
     * @param socket the socket to listen on.
     * @param channelName the name of the new channel
     * @throws IOException on failure
     */
    void handleSocket( ISocket socket, String channelName ) throws IOException
    {
        if ( DEBUG )
            debug("handleSocket() - new socket connection accepted, channel = " + channelName);

        // The handshake starts before any channel checks, so a socket that is rejected below has
        // still gone through the handshake start.
        socket.startTransportHandshake();

        ReplicationChannel channel = ReplicationChannel.getChannel( channelName );
        if (  channel == null || channel.isValid() == false )
        {
            if ( DEBUG )
                debug("handleSocket() - closing accepted socket, channel " + channelName + " invalid.");
            socket.close();
        }
        else if ( channel.isConnected() == true )
        {
            /* active channel - connected for data transfer, the failover connection is probably up.

            Close the accepted socket here and ping the channel that is still connected; if the
            ping fails the channel is reset and the disconnect is reported. */
            if ( DEBUG )
            {
                debug( "handleSocket() - channel " + channelName +
                       " is active - closing accepted socket and ping the channel." );
            }

            // A channel that is already connected keeps its existing socket, and the new one is
            // always closed. A failed ping means the existing link is dead. A reconnect thread is
            // started only while a connection object still exists.
            if ( ! channel.pingIfAlive( ReplicationConnection.s_heartbeat) )
            {
                // only reset/notify disconnect if the broker is not shutting down
                if ( channel.reset() && ( ! m_rm.isShuttingDown() ) )
                {
                    m_rm.onDisconnect( channel );

                    if ( getConnection() != null )
                        channel.startConnectThread();
                }
            }
            socket.close();
        }
        else
        {
            synchronized( this )
            {
                /* if we are already active, don't allow any callbacks */
                if ( m_conversionState == ACTIVE )
                {
                    if ( DEBUG )
                        debug("handleSocket() - activate channel " + channelName + " with current session context.");
                    channel.passiveConnect( socket,
                                                   ProgressSecureRandom.theSecureRandom().nextLong(),
                                                   acquireSessionContext() );
                    return;
                }
                else
                {
                    /*
                     * Only one passive convert is accepted at a time.
                     */
                    if ( m_passiveConvertChannel == null )
                    {
                        // The callback runs before the field is set, so it sees the state before
                        // this accept.
                        callBackBeforePassiveConnect( channel, socket );
                        m_passiveConvertChannel = channel;
                        new AgentConnection ( socket,
                                              ProgressSecureRandom.theSecureRandom().nextLong() ).startListener();
                        if ( DEBUG )
                            debug("handleSocket() - starting listener ");
                        return;
                    }
                    /*
                     * If a convert is in progress, then wait for it to conclude:
                     *   - If it failed, a passive convert with the new channel goes thru a convert listener.
                     *   - If it succeeded, the channel is connected directly, unless it is already active,
                     *     in which case the socket and the channel are closed immediately.
                     */
                    while ( m_conversionState != DISCONNECTED && m_conversionState != ACTIVE)
                    {
                        if ( DEBUG )
                        {
                            debug( "handleSocket() - conversion already in progress w/ channel " +
                                          m_passiveConvertChannel.getName() +
                                          ", wait until the previous attempt to succeed or fail." );
                        }
                        try
                        {
                            wait();
                        }
                        catch ( InterruptedException e )
                        {
                            // TODO - log an error
                            socket.close();
                            return;
                        }
                    }
                    
                    callBackBeforePassiveConnect( channel, socket );
                    // the previous convert has failed or we failed to listen to the convert request
                    // on the previous channel to be activated
                    if ( m_conversionState == DISCONNECTED )
                    {
                        m_passiveConvertChannel = channel;
                        new AgentConnection ( socket, ProgressSecureRandom.theSecureRandom().nextLong() ).startListener();
                    }
                    else
                    {
                        // make sure we close the accepted socket and the channel associated w/ it, 
                        // current ACTIVE failover connection will be kept alive.
                        if ( channel.isConnected() == true )
                        {
                            if ( DEBUG )
                                debug("handleSocket() - closing accepted socket and the newly converted channel, channel " 
                                      + channelName + " still active.");
                            socket.close();
                            channel.close();
                            
                        }
                        else
                        {   
                            channel.passiveConnect( socket, 
                                                    ProgressSecureRandom.theSecureRandom().nextLong(),
                                                    acquireSessionContext() );
                        }
                    }
                }
            }
        }
    }

    private void callBackBeforePassiveConnect( ReplicationChannel channel, ISocket socket )
    {
        if ( CALLBACK )
            callback( state[ m_conversionState ],
                      1,
                      new Object[]{ channel, socket, this } );
    }

    /**
     * Called to move into PASSIVE_CONNECT for the channel waiting on a passive convert.
     * @throws EConnectFailure if there is no valid passive convert channel or a connect is already in progress
     */
    synchronized void passiveConnect()
        throws EConnectFailure
    {
        // Both failure paths clear m_passiveConvertChannel through debugRejectedPassiveConnect(),
        // so a rejected channel cannot be converted later. A missing or invalid channel is
        // refused; a busy state is reported as "already connected".
        if ( m_passiveConvertChannel != null && m_passiveConvertChannel.isValid() )
        {
            if ( m_conversionState != DISCONNECTED )
            {
                debugRejectedPassiveConnect();
                throw new EUserAlreadyConnected( this.toString() );
            }
            else
            {
                m_conversionState = PASSIVE_CONNECT;
                if ( DEBUG )
                    debug( "state changed to PASSIVE_CONNECT by thread " + Thread.currentThread() );
                return;
            }
        }

        debugRejectedPassiveConnect();
        throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
    }

    private void debugRejectedPassiveConnect()
    {
        if ( DEBUG )
            debug( "rejected passive connect, state is " + state[ m_conversionState ] );
        m_passiveConvertChannel = null;
    }

    /**
     * Called to activate a new ReplicationChannel connected to an incoming connection.
     *
    * @return token that can be used for a convert, returns 0 if convert is not allowed
     */
    synchronized long passiveConvert()
    {
        // Assumes m_passiveConvertChannel is non-null; passiveConnect() must have succeeded first.
        if ( m_passiveConvertChannel.isValid() &&
             ( m_conversionState == PASSIVE_CONNECT || m_conversionState == PASSIVE_CONVERT ) )
        {
            // Only the passive convert channel accepted in handleSocket() can convert, and only
            // from PASSIVE_CONNECT or PASSIVE_CONVERT. A repeated call issues a fresh token,
            // replacing the old one.
            long token = 0;
            while ( ( token = ConnectionManager.generateToken() ) == 0 );
            m_convertToken = token;
            m_conversionState = PASSIVE_CONVERT;
            if ( DEBUG )
                debug( "state changed to PASSIVE_CONVERT by thread " +
                       Thread.currentThread() +
                       ", returning token " + token );
            return token;
        }
        else
        {
            if ( DEBUG )
                debug( "attempted passive convert rejected, thread " + Thread.currentThread() );
            return 0;
        }
    }

    /**
     * Called for an incoming convert request to determine if the convert is allowed.
     *
     * @param token             the token that was previous returned from passiveConvert()
     * @param op                receives operation identifier for the client request (either
     *                          INIT_CONVERT or FINAL_CONVERT)
     * @param cid               the client id of the connection the request arrived on
     * @return true if ok to call convert for this thread, otherwise false
     */
    synchronized boolean okToConvert( long token, byte op, long cid )
    {
        boolean ok = false;
        if ( m_passiveConvertChannel != null &&
             m_passiveConvertChannel.isValid() &&
             token == m_convertToken )
        {
            if ( op == INIT_CONVERT &&
                 m_conversionState == PASSIVE_CONVERT &&
                 cid == m_connectId )
            {
                ok = true;
            }
            else if ( op == FINAL_CONVERT &&
                      m_conversionState == CONVERT_IN_PROGRESS &&
                      cid == m_remoteId )
            {
                ok = true;
            }
        }

        if ( !ok && DEBUG )
        {
            debug( "okToConvert() returned false to thread " + Thread.currentThread() +
                   ", state = " + state[ m_conversionState ] +
                   ", requested op = " + ( op == INIT_CONVERT ? "INIT_CONVERT" : "FINAL_CONVERT" ) +
                   ", received token = " + token + " and expected token = " + m_convertToken );
        }

        return ok;
    }

    /**
     * Accept the last connection and determine which connction process to start.
     * @param conn the connection to use.
     * @param m the mgram received to initiate the convert.
     * @throws EUnexpectedMgram thrown when an invalid convert all is received.
     * @throws EGeneralException thrown from agent registration
     * @throws IOException
     */
    void convertEvent( AgentConnection conn, IMgram m )
        throws EUnexpectedMgram, EGeneralException, IOException
    {
        byte op = -1;
        long token;
        try
        {
            byte[] body = m.getRawBody();
            token = ArrayUtil.readLong( body, 0 );
            op = body[8];
        }
        catch( IndexOutOfBoundsException e )
        {
            if ( DEBUG )
                debug( "invalid convert request.", e );
            throw new EUnexpectedMgram( m );
        }

        // Subtypes LAST_MESSAGE (4) and higher are channel-switch traffic on an established
        // connection, not convert steps, so they bypass the token and state checks below. They are
        // silently dropped when no connection exists.
        if ( ((short)op) >= LAST_MESSAGE )
        {
            synchronized ( this )
            {
                if ( m_connection != null )
                    m_connection.handleChannelSwitch( conn, op, m );
            }
            return;
        }

        // The client id of the arriving connection must match the phase: the local connect ID for
        // INIT_CONVERT and the remote ID for FINAL_CONVERT (see okToConvert).
        long cid = conn.getSecurityContext( m.getChannel() ).getClientId();

        // Token, op, state and sender are checked together under the monitor. A request that does
        // not match the current phase is rejected as an unexpected mgram, and the state is left
        // unchanged.
        if ( ! okToConvert( token, op, cid ) )
            throw new EUnexpectedMgram( m );
        if ( DEBUG )
        {
            debug( "starting " +
                   ( op == INIT_CONVERT ? "initial passive convert" : "final passive convert" ) );
        }
        if ( op == INIT_CONVERT )
        {
            initConvert( conn, m );
        }
        else if ( op == FINAL_CONVERT )
            finalConvert();
    }

    /**
     * Validate the appid we get from the remote side, then set it and return a string equivalent.
     * @param appid the appid to set.
     * @return A string equivalent of the appid i.e. RM_BACKUP_APPID_SCODE = "BACKUP" RM_PRIMARY_APPID_SCODE = "PRIMARY"
     * @throws EAssertFailure if the remote appid equals the local one.
     */
    String setRemoteAppID( int appid )
    {
        String remoteAppid = null;
        if (appid == FailoverConfig.RM_PRIMARY_APPID_SCODE)
        {
            remoteAppid = "PRIMARY";
        }
        else if (appid == FailoverConfig.RM_BACKUP_APPID_SCODE)
        {
            remoteAppid = "BACKUP";
        }

        if ( DEBUG )
            debug( "remote appid = " + remoteAppid );

        if ( FailoverConfig.RM_APPID.equals( remoteAppid ) )
        {   //  ASSERT:  Should be different values for each broker.
            throw new EAssertFailure( "remote and local broker were both configured as " + remoteAppid );
        }
        setRemoteID( AddrUtil.stringToClientId( Config.BROKER_NAME, remoteAppid ) );

        return remoteAppid;
    }

    /**
     * Accessor method for the connection.
     */
    public ReplicationConnection getConnection()
    {
        synchronized( m_sessionContextLock )
        {
            return m_connection;
        }
    }

    /*
     * Connect using a new socket the peer broker
     *
     * @param old_con the AgentConnection associated w/ the convert request.
     * @param m the mgram used to initiate the convert.
     */
    private void initConvert(AgentConnection old_con, IMgram m)
    {
        // Called without the monitor, but only after okToConvert() accepted INIT_CONVERT in
        // PASSIVE_CONVERT.
        m_conversionState = CONVERT_IN_PROGRESS;

        if ( DEBUG )
            debug( "state changed to CONVERT_IN_PROGRESS by thread " + Thread.currentThread());

        byte[] body = m.getRawBody();
        // The appid written by buildInitConvertRequest() sits right after the 9-byte header.
        int appid = ArrayUtil.readInt( body, 9 );
        String remoteAppid = setRemoteAppID( appid );
        long old_cid = old_con.getSecurityContext( m.getChannel() ).getClientId();

        ClientSecurityContext csc =
            (ClientSecurityContext) old_con.getSecurityContext( m.getChannel() ).clone();
        csc.setAppid( remoteAppid );
        
        ReplicationSessionContext       sc = 
            new ReplicationSessionContext( m_convertToken,
                                           old_con.getAgentListener().getClientSessionVer(),
                                           csc,
                                           old_con.getPartnerProductVersion() );
    
        // The accepted socket is handed over to the passive convert channel. If that fails, the
        // convert is aborted and the old connection is closed.
        boolean ok = m_passiveConvertChannel.connect( old_con.getSocket(),
                                                      old_con.getSocketId(),
                                                      sc,
                                                      true );
            
        if ( !ok )
        {
            if ( DEBUG )
                debug( "passive convert failed to activate the channel, channel = " + m_passiveConvertChannel.getName() );
    
            abortConvert();
            old_con.close();
            return;
        }

        // The old listener's buffered input is moved to the new listener, so bytes already read
        // from the socket are not lost when the listener changes.
        m_passiveConvertChannel.getAgentListener().copyInputStreams
            ( old_con.getAgentListener() );

        try
        {
            // sending a mgram down the old channel to put the remote brokers listener in a state to receive data
            if ( DEBUG )
                debug( "passive convert returning FT_CONVERT mgram to pause the peer broker's listener, channel = " + m_passiveConvertChannel.getName() );
            m_reg.getClient(old_cid).sendThrough( m );
            if ( DEBUG )
                debug( "passive convert returned FT_CONVERT mgram to pause the peer broker's listener, channel = " + m_passiveConvertChannel.getName() );

            // TODO replace this disconnect/connect using registerCAA( cc, true )?
            // disconnect this AgentConnection from the local AgentRegister
            m_reg.prepareDisconnect(old_cid, 5);
            // The old client id is disconnected before the remote ID is registered with this
            // connection. The remote-CC lookup below depends on that registration.
            m_reg.disconnect(old_cid, true);

            // now use our ClientConnection to authenticate on our AgentRegister
            try
            {
                m_reg.connect( this.getRemoteID(),
                               getConnection(),
                               false );
                getConnection().setRemoteCC( AgentRegistrar.getAgentRegistrar().getClient( getRemoteID() ) );
            }
            catch (InterruptedException e)
            {
                // Assumption is that we bailed out of wait
                // because the broker is shutting down.
                if (!Broker.exiting)  // Sanity check.
                {
                    throw new EInterrupted() ;
                }
            }
        }
        catch ( Exception e )
        {
            if ( DEBUG )
                debug( "passive convert failed, channel = " + m_passiveConvertChannel.getName() + " : " + e, e );

            abortConvert();
            old_con.close();

            ReplicationConnection connection = getConnection();
            if ( connection != null )
                connection.close();

            // we have set the state back to DISCONNECT before this, which is protected by the lock
            // for ConnectionManager, hence the failover connection will be flushed and recreated once
            // the next channel is alive.

            throw new ThreadDeath();
        }

        if ( DEBUG )
            debug( "passive convert starting new listener " + m_passiveConvertChannel );

        m_passiveConvertChannel.startListener();

        if ( DEBUG )
            debug( "passive convert stopping old listener " + Thread.currentThread() );

        // On success the old listener thread also ends. The new channel listener, started just
        // above, carries on.
        throw new ThreadDeath();
    }

    /**
     * Activate the new sender w/o sending the final mgram for the convert,
     * the other side will drive the protocol.
     * If the activation fails throw a thread death so the listener will stop.
     */
    private void finalConvert()
    {
        try
        {
            activate();
            postConnect();
        }
        catch( Exception e )
        {
            if ( DEBUG )
                debug( "unable to start new sender: " + e, e );

            abortConvert();

            throw new ThreadDeath();
        }
    }

    void logConnect( ReplicationChannel channel )
    {
        String versionText = "";
        VersionData remoteVersion = channel.getSessionContext().getPartnerProductVersion();
        if ( ! SessionConfig.getCurrentVersionData().equals( remoteVersion ) )
        {   //  Peer broker is at different version...
            versionText = " (" + VersionData.getReleaseAndBuildString( remoteVersion, "Release Unknown" ) + ")";
        }

        Object[] params = new Object[] { (Config.PRIMARY ? "BACKUP" : "PRIMARY"),
                                         versionText,
                                         channel.getName(),
                                         channel.getRemoteURL()};

            //  Format and log the message...
        String msg = MessageFormat.format(prAccessor.getString("CONNECTED_TO_PEER"), params);
        BrokerComponent.getComponentContext().logMessage(msg, Config.INFO);
    }

    void logDisconnect( ReplicationChannel channel )
    {
        //  Params to format the message string...
        Object[] params = new Object[] { (Config.PRIMARY ? "BACKUP" : "PRIMARY"),
                                         channel.getName(),
                                         channel.getRemoteURL()};

            //  Format and log the message...
        String msg = MessageFormat.format(prAccessor.getString("DISCONNECTED_FROM_PEER"), params);
        BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
    }

    /**
     * Called from convert() to put the state into ACTIVE, stating that the failover connection
     * is established between the two brokers.
     *
     * @throws EGeneralException - if the connection is shutting down and the start notifications
     *                             are ignored
     */
    synchronized void activate()
        throws EGeneralException, IOException
    {
        // Only the two connect paths may activate: a passive CONVERT_IN_PROGRESS or an active
        // ACTIVE_CONNECT.
        if (m_conversionState != CONVERT_IN_PROGRESS && m_conversionState != ACTIVE_CONNECT)
        {
            throw new EAssertFailure("Invalid state for activate: " + this + ", " + state[ m_conversionState ]);
        }
        
        activateInternal( false );
    }

    /**
     * See activate().
     */   
    private synchronized void activateInternal( boolean resume )
        throws EGeneralException, IOException
    {
        if ( DEBUG )
            debug( "activate() - changing connection state to ACTIVE by "
                   + Thread.currentThread() );
        
        // State, flags and failure-detect timer are reset before waking anyone. Threads waiting in
        // handleSocket() or convert() then see ACTIVE, and the retry waiter wakes at once.
        m_conversionState = ACTIVE;
        m_passiveConvertChannel = null;
        m_remoteAdminDisconnected = false;
        m_remoteAdminShutdown = false;
        m_failureDetectTimeout = -1;
        notifyAll();
        
        synchronized (m_waitForRetry)
        {
            m_waitForRetry.notifyAll();
        }
        
        // Assumes newChannel() has already created m_connection for the connecting channel.
        m_connection.start();
        
        if ( DEBUG )
            debug( "activate() - connecting the remaining channels w/ the newly established session context." );
        
        // The session context is published before the other channels start, so they can join using
        // it. This also releases any acquireSessionContext(true) waiters.
        setSessionContext( m_connection );

        ReplicationChannel.startChannels();
    }
    
    /**
     * Called from convert() to inform RM to start post-connect processing including the role resolution,
     * after state has been put into ACTIVE and the listeners for the other channels are started if the
     * application protocol resolved the final role of the local broker.
     */
    synchronized void postConnect()
        throws EGeneralException
    {
        if ( DEBUG )
            debug( "inform RM to start post-connect processing including the role resolution." );
        
        m_rm.postConnect( m_connection );
    }

    /**
     * Called when a channel has connected; creates the connection or adds the channel to it.
     *
     * @param channel the newly connected channel
     *
     * @throws IOException on failure
     */
    void newChannel( ReplicationChannel channel ) throws java.io.IOException, java.lang.InterruptedException
    {
        if ( DEBUG )
            debug( "channel " + channel.getName() +
                   " connected, conversion state = " + state[ m_conversionState ] );

            //  send a JMX notification about this connection...
            BrokerManagementNotificationsHelper.sendReplicateConnectionConnectNotification( channel.getName(),
                                                                                            channel.getPrimaryAddr(),
                                                                                            channel.getPrimaryPort(),
                                                                                            channel.getBackupAddr(),
                                                                                            channel.getBackupPort(),
                                                                                            channel.getWeight() );

            //  log an appropriate message...
            logConnect(channel);

        synchronized( m_sessionContextLock )
        {
            if ( m_connection == null )
            {
                if ( DEBUG )
                    debug( "creating a new connection with channel " + channel );

                m_connection = new ReplicationConnection( channel, this );
            }
            else
            {   //  have a connection, add the channel to it...
                    // onNewChannel() returning true means replication had stopped and this channel
                    // restarted it. The standby-to-WAITING timer is then cancelled.
                    boolean resumed = m_connection.onNewChannel( channel );

                    if ( resumed )
                    {
                        stopStandbyConnectionPinger();
                        m_rm.onReplicationResume();
                    }

                    if ( DEBUG )
                        debug( "adding new channel " + channel +
                               ( resumed ? ", replication resumed" : "" ) );
            }
        }
    }

    /**
     * Called to handle a channel disconnection.
     * @return true if replication is still active over the remaining channels; false otherwise.
     */
    synchronized boolean disconnect( ReplicationChannel channel )
    {
        if ( DEBUG )
            debug( "channel " + channel.getName() +
                   " disconnecting, connect state = " + state[ m_conversionState ] );

            //  send a JMX notification about this disconnection...
            BrokerManagementNotificationsHelper.sendReplicateConnectionDisconnectNotification( channel.getName(),
                                                                                              channel.getPrimaryAddr(),
                                                                                              channel.getPrimaryPort(),
                                                                                              channel.getBackupAddr(),
                                                                                              channel.getBackupPort(),
                                                                                              channel.getWeight() );

            //  log an appropriate message...
            logDisconnect(channel);

        boolean replicating = false;
        ReplicationConnection disconnectedConnection = null;
        
        synchronized( m_sessionContextLock )
        {
            if ( m_connection == null )
            {
                return false;
            }
            
            // NOTE - channel.isAdminShutdown() is a user initiated disconnect.
            if ( ! channel.isValid() || channel.isAdminShutdown() )
            {   //  Indicates disconnect due to admin action or an invalid channel
                // Marks an administrative or invalid-channel disconnect. This suppresses both the
                // standby timer and the failure-detect timer set in disconnectInternal().
                m_remoteAdminDisconnected = true;
            }
            
            // True means the connection lost its last channel and must be torn down. Otherwise
            // channels remain but may no longer be replicating.
            if ( m_connection.onDisconnect( channel ) )
            {
                replicating = false;
                disconnectedConnection = m_connection;
            }
            else
            {
                    replicating = m_connection.isActive();

                // The STANDBY timer starts only in that state and only when the disconnect was not
                // administrative.
                if (!replicating && m_rm.getBrokerState() == BrokerStatus.STANDBY && !isRemoteAdminShutdown() && 
                    !isRemoteAdminDisconnected())
                {
                    startStandbyConnectionPinger();
                }
            }
        }

        // Teardown runs after m_sessionContextLock is released; disconnectInternal() takes the
        // monitor, which this synchronized method already holds.
        if ( ! replicating && disconnectedConnection != null )
        {
                // this thread will continue to hold the connection lock
            disconnectedConnection.unregisterCC();
            disconnectInternal();
            }

        return replicating;
        }

    /**
     * Started when replication stops but channels remain.  After a timeout, if channels are
     * still active, the broker is transitioned to WAITING.  Interrupted when replication resumes.
     */
    Thread m_standbyPinger = null;
    private void startStandbyConnectionPinger()
    {
        stopStandbyConnectionPinger();
        Runnable runner = new Runnable()
        {
            // 60 s grace period. If channels are still up but not replicating after that, the
            // broker is moved to state 4.
            long timer = 60000;
            // stopTime is computed but not read by run().
            long stopTime = System.currentTimeMillis() + timer;

            public void run()
            {
                try
                {
                    if ( DEBUG )
                        debug("replication stopped, waiting " + timer + " ms before transitioning from " +  BrokerStatus.State.get(getReplicationManager().getBrokerState())  + " to WAITING");

                    Thread.sleep( timer );

                    if ( ReplicationChannel.getActiveChannelCount() > 0 )
                    {
                        if ( DEBUG )
                            debug("replication stopped, transitioning from " +  BrokerStatus.State.get(getReplicationManager().getBrokerState())  + " to WAITING" + ", active channel count = " + ReplicationChannel.getActiveChannelCount());

                        getReplicationManager().setBrokerState( BrokerStatus.WAITING );
                    }
                }
                catch( InterruptedException e )
                {
                    // stopStandbyConnectionPinger() clears the field before interrupting, so a
                    // mismatch here means the timer was cancelled on purpose.
                    if ( Thread.currentThread() != m_standbyPinger )
                    {
                        if ( DEBUG )
                            debug("timer for transitioning broker from STANDBY to WAITING canceled, active channel count = " + ReplicationChannel.getActiveChannelCount());
                        return;
                    }
                }
            }
        };

        m_standbyPinger = new Thread( runner );
        m_standbyPinger.setDaemon( true );
        m_standbyPinger.start();
    }

    private void stopStandbyConnectionPinger()
    {
        Thread t = m_standbyPinger;
        // The field is cleared before interrupt() so the pinger can tell cancellation apart from
        // other interrupts.
        m_standbyPinger = null;
        if ( t != null )
            t.interrupt();
    }
    
    /**
     * Cleanup an active failover connection. It resets all data to prepare for the next convert.
     */
    private synchronized void disconnectInternal()
    {
        //set up so we will try failure detect when we return to the convert() loop.
        if ( DEBUG )
            debug("disconnecting the replication connection...");

        stopStandbyConnectionPinger();
        
        //remove current failure timeout
        m_failureDetectTimeout = -1;
        
        // only set failure detect callback timer if the broker isn't being shut down (in admin or operator initiated state)
        if ( ( m_rm.getBrokerState() == BrokerStatus.STANDBY ) && !isRemoteAdminShutdown() && !isRemoteAdminDisconnected() )
        {
            m_failureDetectTimeout = System.currentTimeMillis() + Config.FT_FAILURE_DETECT_TIMEOUT;
        }
        resetData();
    }

    /**
     * Handles a weight change of a channel: replication stops or resumes as the connection reports.
     *
     * @param channel the channel that has changed weight.
     */
    synchronized void newChannelWeight( ReplicationChannel channel )
    {
        if ( DEBUG )
            debug( "channel " + channel + ", new weight = " +
                   channel.getWeight() );

        synchronized( m_sessionContextLock )
        {
            if ( m_connection != null )
            {
                int ret = m_connection.onWeightChange( channel );
            
                // A negative result means the last active channel lost its weight, and replication
                // stops and counts as admin-disconnected. A positive result means replication
                // resumed; zero means no change.
                if ( ret < 0 )
                {
                    if ( DEBUG )
                        debug( "replication ceased due to weight change on the last active channel - " + channel.getName() );
                    m_remoteAdminDisconnected = true;
                    m_rm.onReplicationStop();
                }
                else if ( ret > 0 )
                {
                    if ( DEBUG )
                        debug( "replication resumes due to weight change on channel " + channel.getName() );
                    stopStandbyConnectionPinger();
                    m_rm.onReplicationResume();
                }
            }
        }
    }

    /**
     * Disconnect on the thread doing a passive convert.
     */
    synchronized void abortConvert()
    {
        if ( DEBUG )
        {
            debug( "abortConvert() - state changed to DISCONNECTED by thread " +
                   Thread.currentThread() + " old state= " + state[ m_conversionState ] );
        }

        // TODO - get a specific error from the aborted convert and send it down the old channel...
        m_passiveConvertChannel = null;
        // Also clears the session context and connection, and wakes waiters in handleSocket() and
        // convert().
        resetData();
    }

    /**
     * Abort a passive connect or convert if it is still in progress.
     */
    synchronized void abortConnect()
    {
        if ( m_conversionState == PASSIVE_CONNECT ||
             m_conversionState == PASSIVE_CONVERT )
        {
            abortConvert();
        }
    }

    /**
     * Called from the receiving side of a new connection to set a "state" used to
     * indicate whether the other broker is active or not.
     */
    void setRemoteBrokerState( boolean isPeerActive, int peerRecoveredState, boolean peerHasClientConnected,
                               long peerConnectionCount, long peerFailoverMetricsDifference )
    {
        m_rm.setRemoteBrokerState( isPeerActive, peerRecoveredState, peerHasClientConnected,
                                   peerConnectionCount, peerFailoverMetricsDifference );
    }

    /**
     * Create the thread that manages the remote broker connection.
     */
    void start()
    {
        // start() is idempotent while the thread reference is set. stopConversionThread() clears
        // it, which allows a restart.
        if ( m_conversionThread != null )
            return;
        
        if ( DEBUG )
        {
            debug("FT_FAILURE_DETECT_TIMEOUT = " + Config.FT_FAILURE_DETECT_TIMEOUT);
            debug("FT_PING_INTERVAL = " + Config.FT_PING_INTERVAL);
            debug("FT_RETRY_INTERVAL = " + Config.FT_RETRY_INTERVAL);
            debug("FT_FAILURE_DETECT_CALLBACK = " + Config.FT_FAILURE_DETECT_CALLBACK);
        }
        
        m_conversionThread = new Thread( this, this.getClass().getName() );
        m_conversionThread.setDaemon( true );
        m_conversionThread.start();
    }

    /**
     * Cleanup our threads so we can shutdown.
     */
    void shutdown()
    {
        stopConversionThread();

        synchronized( m_sessionContextLock )
        {
            if ( m_connection != null )
                m_connection.stopChannelSwitchHandler();
        }

        ReplicationChannel.shutdownChannels();
    }

    /**
     * Stop the conversion thread that attempt to maintain the failover connection by intermittently
     * creating new replication channels.
     */
    void stopConversionThread()
    {
        if (m_conversionThread == null)
        {
            return;
        }

        if ( DEBUG )
            debug( "stopConversionThread: Stopping conversion thread... " +
                   Thread.currentThread().getName() );

        Thread t = m_conversionThread;
        // The field is cleared before interrupting, because every loop checks currentThread() ==
        // m_conversionThread to decide whether to exit.
        m_conversionThread = null;
        t.interrupt();
    }

    // fail-over detect callback
    private FailureDetectCallback m_failureDetectCallback = null;

    // used to indicate remote disconnect to prevent failover detect callback on remote disconnects (admin or last known connection lost)
    private boolean m_remoteAdminDisconnected = false;

    /**
     * setFailureDetectCallback
     *
     * @param d the impl of this interface
     */
    public void setFailureDetectCallback( FailureDetectCallback d )
    {
        m_failureDetectCallback = d;
    }

    /**
     * Invoked by the failure detector on timeout. Calls the user-set failure detect callback.
     * 
     * If no user-defined callback is defined, return false, otherwise return the result of the callback.
     *
     * @return true if the remote broker is alive (based on the failure detect callback)
     */
    public boolean isPeerAlive()
    {
        if ( DEBUG )
            debug( "isPeerAlive(): last active removed = "+ m_remoteAdminDisconnected +
                   ", active channel count = " + ReplicationChannel.getActiveChannelCount() + 
                   ", callback = " + (m_failureDetectCallback == null ? "null" : m_failureDetectCallback.getClass().getName() ) 
                   );

        // Without a callback the peer is assumed to be down.
        if ( m_failureDetectCallback == null ) 
            return false; 

        return m_failureDetectCallback.isPeerAlive();
    }

    /**
     * called by the AgentListener to indicate that the remote is being shutdown administratively
     */
    void setRemoteAdminShutdown( )
    {
        if ( DEBUG )
            debug("peer was being shut down administratively...");
        m_remoteAdminShutdown = true;
    }

    /**
     * isRemoteAdminShutdown
     *
     * @return true if the remote broker is being shutdown administratively
     */
    boolean isRemoteAdminShutdown()
    {
        return m_remoteAdminShutdown;
    }

    boolean isRemoteAdminDisconnected()
    {
        return m_remoteAdminDisconnected;
    }

    private boolean m_newChannelAvailable = false;
    private Object m_waitForRetry = new Object();

    /**
     * Called by ReplicationChannel to inform ConnectionManager that a new channel is useable for a failover connection.
     */
    void newChannelAvailable()
    {
        synchronized( m_waitForRetry )
        {
            m_newChannelAvailable = true;
            m_waitForRetry.notifyAll();
        }
    }
    
    /**
     * Called to wait for a new channel.
     *
     * @param interval the interval to wait if no new channel notification is received.
     * @return a list of the currently registered channels.
     * @throws InterruptedException if the wait is interrupted
     */
    ReplicationChannel[] waitForRetry( long interval, int count ) throws InterruptedException
    {
        synchronized( m_waitForRetry )
        {
            // A pending notification returns at once without logging, so a newly available channel
            // is retried with no delay.
            if ( m_newChannelAvailable )
            {
                m_newChannelAvailable = false;
                return ReplicationChannel.getChannels();
            }
            else
            {
                BrokerManagementNotificationsHelper.sendReplicationConnectionRetryNotification( (Config.PRIMARY ? "PRIMARY" : "BACKUP" ),
                                                                                                count,
                                                                                                (int)(interval / 1000) );

                Object[] args = new Object[] {String.valueOf(interval)};
                String msg = MessageFormat.format( prAccessor.getString("REPLICATION_CONNECT_ATTEMPT_FAILED"), args );
                BrokerComponent.getComponentContext().logMessage( msg, Config.WARNING );
            
                m_waitForRetry.wait( interval );
                
                // The flag is cleared whether the wait ended by timeout or by notification.
                m_newChannelAvailable = false;
                return ReplicationChannel.getChannels();
            }
        }
    }

    /**
     * Get a list of the replication channels from the ChannelManager.
     */
    private ReplicationChannel[] getChannels()
    {
        synchronized( m_waitForRetry )
        {
            m_newChannelAvailable = false;
            return ReplicationChannel.getChannels();
        }
    }

    /**
     * Loop over all the replication channels continually trying to connect.  This method will not
     * exit on failure to connect, it only returns once connected or on thread termination.
     */
    private void convert() throws InterruptedException
    {
        BrokerComponent.getComponentContext().logMessage( prAccessor.getString("REPLICATION_CONNECT_ATTEMPT_START"),
                                                          Config.INFO );

        long retryInterval = Config.FT_RETRY_INTERVAL;
        if ( m_failureDetectTimeout > System.currentTimeMillis() )
        {
            // While the failure-detect deadline is pending, retries run at most every 1000 ms, so
            // a returning peer is found before the deadline.
            retryInterval = Math.min( Config.FT_RETRY_INTERVAL, STANDBY_FAILURE_DETECT_RETRY_INTERVAL );
        }
        ReplicationChannel[] channels = getChannels();
        int index = 0;

        if ( DEBUG )
            debug("connecting all replication channels, # of channels = " + (channels != null ? channels.length : 0) + 
                  ", retry interval = " + retryInterval + ", failure detect timeout = " + m_failureDetectTimeout +
                  ", current time = " + System.currentTimeMillis() );

        while ( Thread.currentThread() == m_conversionThread )
        {
            // if we don't have any channels then wait for a retry interval before trying again
            if (  channels == null || index == channels.length )
            {
                // m_failureDetectTimeout is -1 when no deadline is armed; any positive value is an
                // absolute time in milliseconds.
                if ( m_failureDetectTimeout > 0 )
                {
                    long timeLeft = m_failureDetectTimeout - System.currentTimeMillis();

                    if ( timeLeft <= 0 )
                    {
                        if ( DEBUG )
                            debug("failure detect timeout expired at " + m_failureDetectTimeout + ", current time = " + System.currentTimeMillis());

                        m_failureDetectTimeout = -1;
                        retryInterval = Config.FT_RETRY_INTERVAL;

                        // The peer is judged alive only by the user callback; without one it is
                        // treated as down. Alive leads to state 4. Down while still in state 6
                        // leads to state 1.
                        if ( isPeerAlive() )
                        {
                                // coming up as WAITING
                            m_rm.setBrokerState( BrokerStatus.WAITING );
                        }
                        else if ( m_rm.getBrokerState() == BrokerStatus.STANDBY )
                        {   //  Peer broker is down and the last channel has disconnected.
                            m_rm.setBrokerState( BrokerStatus.STANDALONE );
                        }
                    }
                    else
                    {
                        // The wait is shortened so the deadline is checked on time. For example,
                        // with 400 ms left and a 1000 ms interval, the wait is 400 ms.
                        retryInterval = Math.min(timeLeft, retryInterval);
                    }
                }

                index = 0;
                // Passes the previous channel count for the retry notification.
                channels = waitForRetry( retryInterval, channels == null ? 0 : channels.length );

                if ( channels == null )
                    continue;

                if ( DEBUG )
                    debug("connecting all replication channels, # of channel = " + channels.length);
            }
            ReplicationChannel channel = null;

            while ( index < channels.length )
            {
                ReplicationChannel ch = channels[ index ];
                
                /* weight is the primary filter for channel use,
                   it overrides even channel validity; this allows the channel switch to close
                   "invalid" channels by removing their weight */
                if ( ch == null || ( ! ch.isValid() ) || ch.getWeight() == 0 )
                {
                    index++;
                    continue;
                }

                if (!ch.isPeerAddressAvailable())
                {
                    String msg = "Skipping channel " + ch.getName() + " - peer address not available";
                    BrokerComponent.getComponentContext().logMessage(msg, Config.INFO);

                    index++;
                    continue;
                }

                channel = ch;
                break;
            }

            int delayForSameChannel = 0;

            synchronized( this )
            {
                // Waits while another thread (for example a passive convert) owns the state. It
                // returns if that attempt reached ACTIVE or this thread was stopped.
                while ( m_conversionState != DISCONNECTED )
                {
                    if ( DEBUG )
                        debug( Thread.currentThread() + ": stop active convert, state = " + state[ m_conversionState ] );
                    if ( m_conversionState == ACTIVE || m_conversionThread != Thread.currentThread() )
                        return;
                    
                    this.wait();
                }

                // With no usable channel, the loop restarts and, because index equals
                // channels.length, waits for a retry.
                if ( channel == null )
                    continue;
                
                if ( CALLBACK )
                    callback( state[ m_conversionState ],
                              0,
                              new Object[]{ channel,
                                            this } );
                
                // Claiming ACTIVE_CONNECT under the monitor blocks any passive connect
                // (passiveConnect() requires DISCONNECTED).
                m_conversionState = ACTIVE_CONNECT;
            }

            try
            {
                if ( DEBUG )
                    debug( Thread.currentThread() + ": connecting using channel " + channel.getName() + " state changed to ACTIVE_CONNECT." );

                ReplicationConnect con = new ReplicationConnect( channel, this );
                boolean ok = con.convert();
                if ( ok )
                    return;
            }
            catch( EUserAlreadyConnected e )
            {
                if ( DEBUG )
                    debug( "connect collision, channel = " + channel.getName(), e );

                // connecting at the same time, give simultaneous connects a chance to fail
                // prevent the same connect from failing repeatedly
                delayForSameChannel = (int) ( 10000 * ( Math.random() + ( Config.PRIMARY ? 0.5 : 0.0 ) ) );
            }
            catch( EBrokerVersionMismatch ebvm )
            {
                if ( DEBUG )
                    debug( "failed to connect, channel = " + channel.getName() + " : " + ebvm, ebvm );
            }
            catch( EGeneralException e )
            {
                if ( DEBUG )
                    debug( "failed to connect, channel = " + channel.getName() + " : " + e, e );
            }

            synchronized( this )
            {
                if ( checkDebugFlags(64) )
                    debug( Thread.currentThread() + ": state changed back to DISCONNECT." );
                // Every failed attempt returns to DISCONNECTED and wakes waiters before the next
                // channel is tried.
                resetData();
            }

            if ( delayForSameChannel > 0 )
            {
                if ( DEBUG )
                    debug( "sleeping for " + delayForSameChannel + " ms " +
                           "before connecting using the same channel, channel = " +
                           channel.getName() );

                Thread.sleep( delayForSameChannel );
                
                continue;
            }
            else
            {
                if ( DEBUG )
                    debug( "connecting using the next channel" );

                index++;
            }
        }
    }

    /**
     * reset the thread data.
     */
    private void resetData()
    {
        m_conversionState = DISCONNECTED;
        resetSessionContext();
        notifyAll();
    }

    /**
     * This method will attempt to call connection's pingIfAlive() method
     * every FT_PING_INTERVAL to keep the active channel alive.
     *
     * @throws InterruptedException if the wait is interrupted
     */
    private void pingIfAlive() throws InterruptedException
    {
        while ( Thread.currentThread() == m_conversionThread )
        {
            synchronized( m_sessionContextLock )
            {
                if ( m_connection == null )
                    return;
                // Waits one ping interval unless woken early by a context change or reset. It
                // returns to convert() once the connection is gone.
                m_sessionContextLock.wait( Config.FT_PING_INTERVAL );
            }
                
            ReplicationConnection conn = getConnection();
            if ( conn != null )
                conn.pingIfAlive();
        }
    }
    
    /**
     * Repeatedly connects the replication channels and then keeps the connection alive.
     */
    public void run()
    {
        if (checkDebugFlags(64))
        {
            debug("Starting connect thread");
        }
        
        while ( Thread.currentThread() == m_conversionThread )
        {
            try
            {
                convert();
                pingIfAlive();
            }
            catch( InterruptedException e )
            {
                if ( m_conversionThread != Thread.currentThread() )
                {
                    if ( DEBUG )
                        debug( Thread.currentThread() + ": stopped." );
                    return;
                }
             
                // An unexpected interrupt also stops the loop, because the thread-identity check
                // then fails.
                m_conversionThread = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Send a message along the channel that is active.
     *
     * @param m the mgram
     * @return true if the mgram was sent.
     */
    boolean sendReplicationMgram( IMgram m )
    {
        return sendReplicationMgram( m, false );
    }

    /**
     * Send a message along the channel that is active.
     *
     * @param m the mgram
     * @return true if the mgram was sent.
     */
    private boolean sendReplicationMgram( IMgram m, boolean nonstop )
    {
        boolean sentOk = false;
        int result = ReplicationConnection.SEND_RESULT_NOTSENT;
        int numWaits = 0;
        while ( true )
        {
            synchronized( m_sessionContextLock )
            {
                if ( m_connection != null )
                    result = m_connection.sendReplicationMgram( m, nonstop, false );
            }

            // Result 3 means "retry later": sleep 2000 ms outside the lock, then try again. Result
            // 2 (the default) means not sent, including when there is no connection. Only 1 counts
            // as sent.
            if ( result == ReplicationConnection.SEND_RESULT_NEEDRETRY )
            {
                result = ReplicationConnection.SEND_RESULT_NOTSENT;
                try 
                {
                    if (checkDebugFlags(64))
                        debug("sendReplicationMgram; need retry;  sleeping " + SEND_WAIT_TIME);

                    Thread.currentThread();
                    Thread.sleep( SEND_WAIT_TIME );
                }
                catch (InterruptedException ex)
                {
                    break;  // out of loop
                }

                numWaits = debugSendRelicationMGram(numWaits);
            }
            else
                break; // out of loop
        }
        
        if ( result == ReplicationConnection.SEND_RESULT_SENT )
            sentOk = true;
        
        return sentOk;
    }

    void sendReplicationAck( IMgram ack )
    {
        int numWaits = 0;
        int result = ReplicationConnection.SEND_RESULT_NOTSENT;

        while ( true )
        {
            synchronized( m_sessionContextLock )
            {
                if ( m_connection != null )
                result = m_connection.sendReplicationAck( ack, false );
            }

            if ( result == ReplicationConnection.SEND_RESULT_NEEDRETRY )
            {
                result = ReplicationConnection.SEND_RESULT_NOTSENT;
                try
                {
                    if (checkDebugFlags(64))
                        debug("sendReplicationAck; need retry;  sleeping " + SEND_WAIT_TIME);

                    Thread.currentThread();
                    Thread.sleep( SEND_WAIT_TIME );
                }
                catch (InterruptedException ex)
                {
                    break;  // out of loop
                }

                numWaits = debugSendRelicationMGram(numWaits);
            }
            else
                break; // out of loop
        }
    }

    /**
     * Called when a replication ack is received.
     *
     * @param ack the ack mgram
     */
    void rcvdReplicationAck( IMgram ack )
    {
        if ( ack.isReply() )
        {
            rcvdReplicationReplyAck( ack );
        }
        else
        {
            long seqNo = ack.getAckHandle().getTrackingNumber();
    
            long tracking = -1;
            synchronized( m_sessionContextLock )
            {
                if ( m_connection != null )
                    tracking = m_connection.rcvdReplicationAck( seqNo );
            }
    
            if ( tracking != -1 )
                m_rm.onReplicationAck( tracking );
        }
    }

    /**
     * Called when a replicated mgram is received; passes it to the connection and the replication manager.
     *
     * @param m the mgram
     */
    void rcvdReplicationMgram( IMgram m )
    {
        synchronized( m_sessionContextLock )
        {
            if ( m_connection != null )
                m_connection.rcvdReplicationMgram( m );
        }

        m_rm.onReplicatedMgram( m );
    }
    
    /**
     * Used to send a replicated request out to the remote broker.
     *
     * @param m the mgram to send for replication.
     * @return true if the request was sent successfully
     */
    boolean sendReplicationRequest( IMgram m )
    {
        if ( DEBUG )
            debug( "sending replication request, request tracking # = " +
                   m.getGuarenteedTrackingNum() );

        return sendReplicationMgram( m );
    }
    
    /**
     * Receives a replicated request from the remote broker, acknowledges it and passes it to the
     * request handler registered for its subject.
     *
     * If this broker is active the mgram is handled as a replication reply.
     *
     * @param m the replicated request Mgram.
     * @return true if the mgram was passed to a registered handler.
     */
    boolean rcvdReplicationRequest( IMgram m )
    {
        // On the active broker an incoming replicated request is treated as a reply.
        if ( BrokerStateManager.getBrokerStateManager().isActive() )
        {
            return rcvdReplicationReply( m );
        }
        
        boolean handled = false;
        
        if ( DEBUG )
            debug( "rcvd replication request, request subject = " + m.getSubject() + 
                   ", request tracking = " + m.getGuarenteedTrackingNum() );

        boolean sent = false;
        
        IMgram ack = MgramFactory.getMgramFactory().buildAck( m.getGuarenteedTrackingNum(), (short)0, 0 );
        synchronized( m_sessionContextLock )
        {
            if ( m_connection != null )
            {
                if ( DEBUG )
                    debug( "sending request ack, request tracking = " + m.getGuarenteedTrackingNum() );

                // Sent while holding m_sessionContextLock, which the inner send takes again
                // (reentrant). The request goes to a handler only after its ack was sent.
                sent = sendReplicationMgram( ack, true );
            }
        }

        if ( !sent )
        {
            if ( DEBUG )
                debug( "failed to send replication request ack, request tracking = " + m.getGuarenteedTrackingNum() );
            return handled;
        }
        
        IRequestHandler handler = m_rm.getRequestHandler( m.getSubject().getSubjectString() );
        
        if ( handler != null )
        {   
                // TODO: call handler on another thread
            handler.handleRequest( m );
            handled = true;
        }
        else
        {
            if ( DEBUG )
                debug( "no registered handler for replication request " + m.getSubject() );
        }
        
        return handled;
    }

    /**
     * Sends a reply mgram to the remote side over the active channel.
     *
     * @param m the reply mgram
     */
    void sendReplicationReply( IMgram m )
    {
        int numWaits = 0;

        if ( DEBUG )
            debug( "sending replication reply, reply tracking # = " +
                   m.getGuarenteedTrackingNum() );

        int result = ReplicationConnection.SEND_RESULT_NOTSENT;

        while ( true )
        {
            synchronized( m_sessionContextLock )
            {
                if ( m_connection != null )
                result = m_connection.sendReplicationReply( m, false );
            }

            if ( result == ReplicationConnection.SEND_RESULT_NEEDRETRY )
            {
                result = ReplicationConnection.SEND_RESULT_NOTSENT;
                try
                {
                    if (checkDebugFlags(64))
                        debug("sendReplicationReply; need retry;  sleeping " + SEND_WAIT_TIME);

                    Thread.currentThread();
                    Thread.sleep( SEND_WAIT_TIME );
                }
                catch (InterruptedException ex)
                {
                    break;  // out of loop
                }

                numWaits = debugSendRelicationMGram(numWaits);
            }
            else
                break; // we are done
        }
    }

    private int debugSendRelicationMGram(int numWaitsParam)
    {
        int numWaits = numWaitsParam;

        if (checkDebugFlags(64))
        {
            numWaits++;

            // With debug flag 64 set, logs every 10th wait; for example 10 waits is about 20000
            // ms. The text labels that figure "sec."
            if ( numWaits % 10 == 0 )
                debug("sendReplicationMgram; numwaits= " + numWaits + " ~" + (numWaits  * SEND_WAIT_TIME) + " sec.");
        }

        return numWaits;
    }

    /**
     * Invoked when receiving a replication reply; passes it to the replication manager
     * and acknowledges it if it was handled.
     *
     * @param m the reply mgram
     * @return true if the mgram was accepted by the replication manager
     */
  boolean rcvdReplicationReply( IMgram m )
  {
      if ( DEBUG )
          debug( "rcvd replication reply, reply tracking # = " +
                 m.getGuarenteedTrackingNum() );

      boolean handled = m_rm.onReplicationReply( m );

      if ( handled )
      {
          if ( DEBUG )
              debug( "sending replication reply ack, reply tracking # = " + m.getGuarenteedTrackingNum() );

          boolean ackOk = false;
          IMgram ack = MgramFactory.getMgramFactory().buildAck( m.getGuarenteedTrackingNum(), (short)0, 0 );
          ack.setRequestReplyReply();
          ackOk = sendReplicationMgram( ack );
      }

      return handled;
  }

    /**
     * Called when the ack of a replication reply is received.
     *
     * @param ack the ack mgram
     */
    void rcvdReplicationReplyAck( IMgram ack )
    {
        long tracking = ack.getAckHandle().getTrackingNumber();

        if ( DEBUG )
            debug( "rcvd replication reply ack, reply tracking # = " + tracking );

        synchronized( m_sessionContextLock )
        {
            if ( m_connection != null )
                m_connection.rcvdReplicationReplyAck( tracking );
        }
    }
    
    /**
     * @param negotiatedSessionVer  The version to validate as negotiated by the connection
     *          to determine compatibility w/ the CAA generic agent WireProtocol Messaging Version
     *
     * @throws  EBrokerVersionMismatch  Thrown for any Version or compatibility mismatch exception
     */
    void validateSessionVer( byte negotiatedSessionVer )
        throws EBrokerVersionMismatch
    {   //  Verify the server version number passed into the method when reading
        //  the connectionChallenge.
        if (! SessionConfig.isCAASessionVersionSupported( negotiatedSessionVer ) )
        {
            if ( checkDebugFlags(64) )
            {
                debug( "validateSessionVer (passive side):  not supported: " + negotiatedSessionVer);
            }
            
            //  This is a fatal error, do not want to allow the connection to complete.
            String msg =
                MessageFormat.format(progress.message.client.prAccessor.getString("CAA_BROKER_VERSION_MISMATCH"),
                    Integer.toString(negotiatedSessionVer),
                    Integer.toString(32));
            throw new EBrokerVersionMismatch(msg);
        }
        else if ( checkDebugFlags(64) )
        {
            debug( "validateSessionVer (passive side):  isSupported: " + negotiatedSessionVer);
        }

        return;
    }
    
    /**
     * Validates the direction of replication using the information for both the local and remote sides
     * of the transport connection participating in a broker-to-broker conversion.
     * 
     * @param remoteSessionVer          The session version of the remote side of the conversion
     * @param remoteProductVers         The product version of the remote side of the conversion
     *                                  that was passed to this broker during the conversion
     *                                  connect phase.        
     *                                  
     * @throws EBrokerVersionMismatch if the remote vers are incompatible with the local vers
     * 
     * @return true if replication direction is OK, false otherwise
     */
    boolean validateDirectionOfReplication( byte remoteSessionVer,
                                            VersionData remoteProductVers )
    throws EBrokerVersionMismatch
    {
        boolean isActive = m_rm.getRemoteStateSolicitator().resolveBrokerRole( true );
        return validateDirectionOfReplication( ! isActive,
                                               (byte) 32,
                                               SessionConfig.getCurrentVersionData(),
                                               remoteSessionVer,
                                               remoteProductVers );
    }
    
    boolean validateDirectionOfReplication( boolean localIsStandby,
                                            byte localSessionVer,
                                            VersionData localProductVers,
                                            byte negotiatedSessionVer,
                                            VersionData remoteProductVers )
    throws EBrokerVersionMismatch
    {
        boolean result = true;
        
        if ( localIsStandby )
        {   //  Local side is a STANDBY, remote is ACTIVE
            //  Local side must have broker version >= remote active broker version
            if (localSessionVer == negotiatedSessionVer)// else we let this pass on this test.
            {
                validateVers( localProductVers,
                              remoteProductVers,
                              localSessionVer,
                              negotiatedSessionVer );
                
                if ( localProductVers.isLT( remoteProductVers ) )
                {   //  Standby side is older than the ACTIVE (producer)
                    //  This is a fatal error, do not want to allow the connection to complete.
                    result = false;
                }
            } 
        }
        else
        {   //  Local side is ACTIVE
            // An active broker refuses a peer that negotiated a lower session version, or the same
            // session version with an older product version. A higher negotiated version always
            // passes.
            if (localSessionVer > negotiatedSessionVer)
            {   //  Standby side is older than the current ACTIVE (producer)
                //  This is a fatal error, do not want to allow the connection to complete.
                result = false;
            } 
            else if (localSessionVer == negotiatedSessionVer)
            {   //  Same version...check the product vers
                validateVers(localProductVers,
                                  remoteProductVers,
                                  localSessionVer,
                                  negotiatedSessionVer);
                if ( localProductVers.isGT( remoteProductVers ) )
                {   //  This is a fatal error, do not want to allow the connection to complete
                    result = false;
                }
            } 
            // negotiatedSessionVers > localSessionVer, always allow replication to continue
        }
            
        if ( checkDebugFlags(64) )
        {
            debug( "validateDirectionOfReplication:"
                   + "  localSessionVer= " + localSessionVer
                   + " localProductVers= " + localProductVers
                   + " peerSessionVer= " + negotiatedSessionVer
                   + " remoteProductVers= " + remoteProductVers
                   + " localIsStandby= " + localIsStandby
                   + " result= " + result + " " + Thread.currentThread() );
        }
        
        // A false result never returns; it is raised as a version mismatch carrying both release
        // strings.
        if ( ! result )
        {
            String remoteV = " (" + VersionData.getReleaseAndBuildString( remoteProductVers, "Release Unknown" ) + ")";
            String localV = " (" + VersionData.getReleaseAndBuildString( localProductVers, "Release Unknown" ) + ")";
            String msg =
                MessageFormat.format(progress.message.client.prAccessor.getString("CAA_REPL_DIRECTION_ERROR"),
                                     remoteV,
                                     localV );
            throw new EBrokerVersionMismatch( msg );
        }
        
        return result;
    }

    private void validateVers( VersionData localProductVers,
                               VersionData remoteProductVers,
                               byte localSessionVer,
                               byte negotiatedSessionVer ) throws EAssertFailure
    {
        // Both product versions must be present; a missing one is an assertion failure, not a
        // mismatch.
        if (localProductVers != null && remoteProductVers != null)
        {
            return;
        }
        //  Version data should always be available.
        throw new EAssertFailure
            ( "validateDirectionOfReplication: productVers is Null:" 
                + "  localSessionVer= " + localSessionVer
                + " localProductVers= " + localProductVers
                + " remoteSessionVer= " + negotiatedSessionVer
                + " remoteProductVers= " + remoteProductVers );
    }

    /**
     * Selects remote broker's requested CAA session version: if serverSessionVer is supported
     * it is selected, otherwise the latest supported version is used.
     *
     * @param defaultSessionVer Local default session version for client-broker transport protocol
     * @param serverSessionVer Retrieved server-side requested session version for CAA generic agent transport protocol
     *
     * @return selected CAA sessionVers
     */
    public byte selectSessionVer( byte defaultSessionVer,
                                  byte serverSessionVer )
    {
        byte selectedVer = 0;

        // Make sure requested server version is valid.  Negotiate one back if not.
        if (! SessionConfig.isCAASessionVersionSupported( serverSessionVer ) )
        {   //  Not supported, fall back to the latest supported version
            selectedVer = SessionConfig.getLatestSupportedCAASessionVers();
        }
        else
        {   //  Accept peer broker's version if it is within our window (supported)
            selectedVer = serverSessionVer;
        }
        if ( checkDebugFlags(64) )
        {
            debug( "selectSessionVer: "
                   + "Selected CAA SessionVer (active side)"
                   + "  ServerSessionVer= " + serverSessionVer
                   + " selectedVer= " + selectedVer );
        }
        
        return selectedVer;
    }

}
