/*
 * Agent connection to one interbroker neighbor, opened either on a given socket or over the socket
 * of an existing connection. In the second case it closes that earlier connection when it closes
 * itself. Its properties tag it as a cluster connection to the peer broker.
 */
package progress.message.interbroker;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.net.ISocket;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ProgressSecureRandom;

//
// InterbrokerConnection
// ---------------------
// represents a connection to a Interbroker neighbor -- handles
// reads and writes specific to that neighbor and instantiates
// the associated InterbrokerListener and InterbrokerSender
// client agents.
//
public final class InterbrokerConnection extends AgentConnection
{
	private final String m_peerName;
    private AgentConnection old_conn;
            
    InterbrokerConnection(AgentConnection old_conn, Neighbor n) throws IOException
    {
    	// Reuses the old connection's socket. old_conn is kept only so that closeInternal can
    	// close it after this connection has closed.
    	this(old_conn.getSocket(), n);
    	this.old_conn = old_conn;
    }
            
    InterbrokerConnection(ISocket socket, Neighbor n) 
        throws IOException
    {
	// The connection id is a secure random long.
	super(socket, ProgressSecureRandom.theSecureRandom().nextLong(),false);
	m_peerName = n.getBrokerName();
	
	debugName("InterbrokerConnection");
	    
	// Sender and listener are both bound to this connection and to the same neighbor.
	setAgentSender(new InterbrokerSender(this, n));
	setAgentListener(new InterbrokerListener(this, n));
        
        if (CALLBACK)
            callback("", IBCallbackConstants.InterbrokerConnection_CREATE, this);
    }

    public final String getNeighborName()
    {
    	return m_peerName;
    }

    /**
     * The superclass close runs first, then the close callback, then the close of any earlier
     * connection whose socket was reused.
     */
    protected void closeInternal() 
    {
        super.closeInternal();

        if (CALLBACK)
            callback("", IBCallbackConstants.InterbrokerConnection_CLOSE, this);
        
        if(old_conn != null) 
            old_conn.close();
    }

    /**
     * Returns the broker name from security context 0 only when that context is of broker type.
     * Otherwise it returns null.
     */
    protected String getInstanceMetricName()
    {
        String instanceName = null;
        ClientSecurityContext csc = getSecurityContext(0);

        if (csc != null)
        {
            ClientSecurityContext.ISecurityContextDisplayInfo displayInfo = csc.getDisplayInfo();
            if (displayInfo.getType() == ClientSecurityContext.TYPE_BROKER)
                instanceName = displayInfo.getName();
        }

        return instanceName;
    }

    public void appendConnectionMemberProperties(Map properties)
    {
        super.appendConnectionMemberProperties(properties);
        properties.put("ConnectionType", "Cluster");
        properties.put("PeerBroker", m_peerName);
    }
}
