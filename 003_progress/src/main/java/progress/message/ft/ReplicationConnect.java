/*
 * Opens a client connection to the paired FT broker and converts its socket into the replication
 * channel. `convert` connects and exchanges a CONVERT request and reply, which carry each side's
 * role and recovery state and return an authentication token and app id. It then pauses this
 * connection's listener and hands the socket to `ReplicationChannel` with a new session context.
 * Finally it registers the connection, starts the channel's listener and sends the final convert
 * request. `pauseListener`, `pauseIfMark` and `connDroppedIBHook` coordinate through `m_mark`
 * under this object's monitor.
 */
package progress.message.ft;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;

/**
 * This class is a connection to the peer FT broker which is converted
 * into the replication channel.
 */

final class ReplicationConnect extends Connection
{
    /**
     * Prefix for the warning logged when an optional trailing field is missing from the peer's
     * reply.
     */
    private static final String PARAMETER_ABSENT = ReplicationConnect.class.getName() + " - parameter absent in message: ";

    /**
     * Guarded by this object's monitor. It is 0 at start, 1 once a pause is requested, 2 once the
     * listener has paused, and -1 after the connection drops.
     */
    private byte    m_mark;

    private ConnectionManager     m_connMgr = null;
    private ReplicationChannel    m_channel = null;

    /**
     * Set from `checkDebugFlags` in the constructor; it enables only the version trace right after
     * connecting.
     */
    private boolean DEBUG1 = false;

    
    /**
     * Credentials come from the broker name and password in `Config`. Connection properties from
     * `Config` are adjusted by `ReplicationChannel` before being applied. Both timeouts use
     * `FT_CONNECT_TIMEOUT`.
     */
    ReplicationConnect(ReplicationChannel  channel, ConnectionManager cm) throws EGeneralException
    {
        super("FailoverBroker connect", 
              new Credentials(Config.BROKER_NAME, Config.BROKER_PWD), 
              new TempMessageHandler());

        m_connMgr = cm;
        m_channel = channel;

        if(DebugState.GLOBAL_DEBUG_ON)
            debugName("ReplicationConnect " + m_channel.getName());

        DEBUG1 = checkDebugFlags(64);

        // set properties
        Hashtable properties = new Hashtable();
        Config.getConnectionProperties(properties);
        setProperties(properties);

        // set convert connections properties
        ReplicationChannel.setConnectionProperties(properties);

        // set to allow connection from standby broker
        setStandbyBrokerConnectAllowed(true);

        // set socket connect time-out
        super.setSocketConnectTimeout(Config.FT_CONNECT_TIMEOUT);

        // The cast to int drops the high bits if the configured timeout exceeds the int range.
        super.setConnectTimeout((int)Config.FT_CONNECT_TIMEOUT);
    }    

    public String toString()
    {
        return "ReplicationConnect " + m_connMgr;
    }


    /**
     * The request is built before any locking. The mark is set to 1 before sending, so a
     * `pauseIfMark` call that happens after the peer responds will act on it. The method then
     * blocks until the mark becomes 2 (listener paused) or -1 (connection dropped).
     */
    void pauseListener(long token) throws ENotConnected, InterruptedException
    {
        if (DEBUG) debug("ReplicationConnect: Pause Listening, token = " + token);

        IMgram request = m_connMgr.buildInitConvertRequest(getChannel(), token);
            
        // set the connection mark to be marked and notify the channel to 
        // stop listening
        synchronized(this)
        {
            // A connection that already dropped must not be marked, or the wait below would have
            // nobody to wake it.
            if (m_mark == -1)
                throw new ENotConnected();

            m_mark = 1;
        }

        if (DEBUG) 
            debug("sending mgram of type " + request.getType() + ", length of request is " + request.networkLength());

        // get sender and send the initial FT_CONVERT passive mgram request
        getSender().send(request);

        if (DEBUG) 
            debug("sent FT_CONVERT mgram to initiate passive convert on the paired FT broker");

        // wait for the listener to pause
        synchronized(this)
        {
            // The loop also guards against spurious wakeups; it ends only when `pauseIfMark` or
            // `connDroppedIBHook` changes the mark.
            while (m_mark == 1)
            {
                this.wait();
            }
            if (m_mark == -1)
                throw new ENotConnected();
        }

        if (DEBUG) debug("ReplicationConnect: ClientListener paused");

    }
    

    /**
     * Returns at once unless a pause was requested. Otherwise it reports the pause to the waiter
     * in `pauseListener` and then ends the calling thread.
     */
    protected void pauseIfMark() 
    {
        synchronized(this)
        {
            if (m_mark != 1)
                return;
            if (DEBUG) debug("ReplicationConnect: About to pause the listener");
            m_mark = 2;
            this.notifyAll();
        } 

        // Runs after the waiter has been notified and the monitor released. `Thread.stop` throws
        // `ThreadDeath` in the calling thread, so nothing after this line runs.
        Thread.currentThread().stop();
    } 


    /**
     * Setting -1 and notifying makes a blocked `pauseListener` throw `ENotConnected` instead of
     * waiting forever.
     */
    protected synchronized void connDroppedIBHook() 
    {
        if (DEBUG) debug("ReplicationConnect: connection dropped by " + Thread.currentThread() + ", setting m_mark to -1");
        m_mark = -1;
        this.notifyAll();
    }
    


    /**
     * Returns false for a null channel, an unreadable or rejected reply, a missing principal, a
     * refused channel connect or a failed final send. `EGeneralException` is rethrown after
     * cleanup, and an interrupt becomes `EInterrupted`.
     */
    boolean convert() throws EGeneralException
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
     
        // the convert authentication token returned by the peer
        long token = 0;
        
        // the convert application id
        String remoteAppID = null;

	String peerURL = null;
        // With no channel there is no peer URL, so nothing is connected.
        if (m_channel == null)
        {
            return false;
        }
        else
	{	    
	    peerURL = m_channel.getRemoteURL();
	}

        try
        {
            if (DEBUG) debug("ReplicationConnect: Connecting to " + peerURL + " using id = " + m_connMgr.getConnectID());

            // Connect to the peer FT broker
	    connect(peerURL);

            if (DEBUG1) 
                debug("ReplicationConnect.convert: Connected " + peerURL +
                      " partnerSessionVer= " + getBrokerSessionVer() + 
                      " partnerProductVer= " + getPartnerProductVersion());
        	    
             Label local = new Label();
             local.setRouteLimit(1);

             // send token request  
             Message msg = new Message(FailoverConfig.addPrefix("CONVERT"));
             msg.write((byte) 1); 
             // pass on the local state
	            
             // **************************************************************************************
             // Determine the current broker state:
             // 1) If broker state for re-assuming active role, then it is in ACTIVE state regardless if BrokerState is ACTIVE.
             // 2) If broker state is REPLICATING, then it is in ACTIVE state regardless if BrokerState is ACTIVE.
             //    Connecting FT broker should be in STANDBY state at this point.
             // ************************************************************************************** 

             boolean isLocalActive = m_connMgr.getReplicationManager().isAssertingActive() || BrokerStateManager.getBrokerStateManager().isActive() 
                                         || m_connMgr.getReplicationManager().getBrokerState() == BrokerStatus.STANDBY;                
             // The role is recorded locally before it is sent, so both sides act on the same
             // value.
             m_connMgr.getReplicationManager().setLocalBrokerRole(isLocalActive);
             // Written in the order role flag, recovered state, received-connections flag,
             // standalone connection count and failover metrics difference; the peer must read
             // them in this order.
             msg.writeBoolean(isLocalActive);
             msg.writeInt(m_connMgr.getReplicationManager().getRecoveredState());
             msg.writeBoolean(m_connMgr.getReplicationManager().hasReceivedConnections());
             msg.writeLong(m_connMgr.getReplicationManager().getStandaloneConnectionCount());
             msg.writeLong(m_connMgr.getReplicationManager().getFailoverMetricsDifference());

             // Blocks until the peer's reply arrives on the default session.
             Message respMsg = getDefaultSession().request(new Envelope(msg, local));
             if (DEBUG) debug("ReplicationConnect: Received reply for the GET_TOKEN convert request");

             // read the received response
             try
             {
                 // get the auth token and the convertappID
                 token = respMsg.readLong();

                 // The int app id is turned into the string later put into the cloned security
                 // context.
                 remoteAppID = m_connMgr.setRemoteAppID(respMsg.readInt());
                 boolean isPeerActive = respMsg.readBoolean();
                 int peerRecoveredState = respMsg.readInt();
                 boolean peerHasClientConnected = respMsg.readBoolean();               
                 
                 /* Need to track the connection count on the standby */
                 long peerConnectionCount = 0;
                 // This field is read only if bytes remain. If the reply ends after the
                 // client-connected flag, the count stays 0 and a warning is logged; the metrics
                 // difference below works the same way.
                 if (respMsg.available() > 0) {              
                    peerConnectionCount = respMsg.readLong();
                 } else {
                    Config.logMessage(PARAMETER_ABSENT + "peerConnectionCount", Config.WARNING);
                 } 

                 /* Need to track the failover metrics difference. */                 
                 long peerFailoverMetricsDifference = 0;
                 if (respMsg.available() > 0) {              
                    peerFailoverMetricsDifference = respMsg.readLong();
                 } else {
                    Config.logMessage(PARAMETER_ABSENT + "peerFailoverMetricsDifference", Config.WARNING);
                 }

                 // The peer state is stored before the version check. That check can throw
                 // `EBrokerVersionMismatch`, which is caught below.
                 m_connMgr.setRemoteBrokerState(isPeerActive, peerRecoveredState, peerHasClientConnected,
                                                peerConnectionCount, peerFailoverMetricsDifference);
                 m_connMgr.validateDirectionOfReplication(getBrokerSessionVer(), getPartnerProductVersion());

             }
             catch(EBrokerVersionMismatch e)
             {
                 if (DEBUG)
                     debug("ReplicationConnect: BrokerVersionMismatch from the paired FT broker : " + e, e);
                 // Every failure while reading the reply cleans up this connection before
                 // returning false.
                 cleanUp();
                 return false;
             }
             catch (EOFException e)
             {
                 // no token in the reply: the paired broker rejected the convert request.
                 if (DEBUG)
                     debug("ReplicationConnect: Paired FT broker rejected convert request: no token returned", e);
                 cleanUp();
                 return false;
             }
             catch(IOException e)
             {
                 if (DEBUG)
                     debug("ReplicationConnect: Error reading convert reply from the paired FT broker : " + e, e);
                 cleanUp();
                 return false;
             }

             // `pauseListener` next sends the initial convert request with this token and waits
             // for this connection's listener to stop.
             if (DEBUG) debug("ReplicationConnect: Received token from the paired FT broker, token = " + token);

             // build convert request and pause listening
             pauseListener(token);
             if (DEBUG) debug("ReplicationConnect: Listener paused");
        }
        catch (EGeneralException e)
        {
            // Cleanup runs on each exit path here, so no half-converted connection stays open.
            cleanUp();
            throw e;
        }
        catch (InterruptedException e)
        {
            cleanUp();
            throw new EInterrupted();
        }
        catch (Exception e)
        {
            cleanUp();
            e.printStackTrace();
            return false;
        }

        // call kill to reject all channels that have not been converted
        getClientSender().kill(true,getChannel(),false);    

        // A clone is changed, so the connection's own context is not modified here. It is given
        // the broker name as uid and the peer's app id.
        ClientSecurityContext csc = (ClientSecurityContext)getSecurityContext().clone();
        String uid = Config.BROKER_NAME;
        csc.setUidAppid(uid, remoteAppID);

        // With security on, a principal must exist for the broker name; without one the conversion
        // stops.
        if (Config.ENABLE_SECURITY)
        {
            csc.setPrincipal(reg.getSecurityBean().getUser(uid));
            if (csc.getPrincipal() == null)
            {
 	        if (DEBUG)
	            debug("Conversion stop due to principal is not set in the client security context");
	        cleanUp();
	        return false;
            }
        }

        // The token and the partner's session and product versions travel with the channel in this
        // context.
        ReplicationSessionContext sc = new ReplicationSessionContext(
                                               token, getBrokerSessionVer(), csc,
                                               getPartnerProductVersion());

        // The socket is handed to the channel along with a fresh random long from the secure
        // random generator.
        if (!m_channel.connect(getSocket(), ProgressSecureRandom.theSecureRandom().nextLong(), sc, true))
        {
            cleanUp();
            return false;
        }

        m_state = 1;
	    
        // close the connection and clean up resources
        cleanUp();
	    
        // Each registration or activation failure closes the channel, then surfaces as
        // `ENotConnected` or `EInterrupted`.
        try
        {
	    // register the new connection
            reg.connect(m_connMgr.getRemoteID(), m_connMgr.getConnection(), false);

            m_connMgr.activate();
        }
        catch (EClientNotRegistered e)
        {
            m_channel.close();
	    	    	
            throw new ENotConnected();
        }
        catch(EGeneralException e)
        {
            m_channel.close();
	    	    	
            throw new EInterrupted();
        }
        catch (IOException e)
        {
            m_channel.close();
	    	    	
            throw new EInterrupted();
        }
	catch(InterruptedException e)
	{
            m_channel.close();
	    
	    throw new EInterrupted();
        }
		
        // The channel listener starts only after registration and activation succeed, and before
        // the final request is sent on the channel.
        m_channel.startListener();
	    
        // build the final convert request
        IMgram request = m_connMgr.buildFinalConvertRequest(getChannel(), token);
            
        if (DEBUG) debug("ReplicationConnect: Sending FT_CONVERT mgram to complete passive convert on the paired FT broker");
	    
        try
        {
            m_channel.getAgentSender().sendThrough(request);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
	    
        // Runs only when every step, including the final send, succeeded.
        m_connMgr.postConnect();
        if (DEBUG) debug("ReplicationConnect: Connected!!!!!!!!!!!!!!!");

        return true;
    }
    
    /**
     * Delegates the session version selection to the connection manager.
     */
    public byte selectSessionVer(byte defaultSessionVer, byte ServerSessionVer) {
        return m_connMgr.selectSessionVer(defaultSessionVer, ServerSessionVer);
    }
}
