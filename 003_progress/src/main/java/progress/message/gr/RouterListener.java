package progress.message.gr;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.msg.IMgram;

/**
 * 
 * Purpose: A listener for routing connections. Acks meant for the remote
 * broker are handled by it; everything else is handled by the base class.
 * 
 *  
 */
final class RouterListener extends AgentListener {
    
    /**
     * handleAck dereferences this without a check, so the constructor must receive a non-null
     * remote.
     */
    private RemoteBroker m_remote = null;
	/**
	 * simple calls into the parent class to setup a listener marked as a
	 * router.
	 * @param conn  The AgentConnection in which the mgram messages are acquired.
         * @param remote the remote broker of this connection
	 * @throws IOException if the listener cannot be set up
	 */
	RouterListener(AgentConnection conn, RemoteBroker remote) throws IOException {
		super(conn);


		// Marks this listener as serving a routing connection.
		setRouter(true);
                
                m_remote = remote;
	}
        
    protected void setClientSessionVer(byte version)
    {
        super.setClientSessionVer(version);
    }
    
    protected void setClientMgramVer(byte version)
    {
        super.setClientMgramVer(version);
    }
    
    @Override
    protected void handleAck(IMgram m) throws InterruptedException
    {
        // A true result means the remote broker consumed the ack, and the base class never sees
        // it.
        if(m_remote.handleQAckAck(m) == false)
        {
            // we got the ack, but it wasn't for us,
            // let the super handle it...
            super.handleAck(m);
        }
    }
}
