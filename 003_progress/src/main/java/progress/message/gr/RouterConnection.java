package progress.message.gr;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.net.ISocket;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ProgressSecureRandom;

/**
 * This subclass of <code>AgentConnection</code> is the basis
 * of a Routing Connection object.  It uses a routing listener
 * bound to the remote broker it connects to.
 */
class RouterConnection extends AgentConnection {
	// the remote broker this connection belongs to
	RemoteBroker m_remoteBroker = null;
	/**
	 * Set only by the constructor that reuses another connection's socket. It is closed along with
	 * this connection.
	 */
	AgentConnection old_conn;

	/**
	 * Creates a routing connection on the socket of an existing connection,
	 * which is closed together with this one.
	 * 
	 * @param old_con
	 *            the <code>AgentConnection</code> whose socket is reused.
	 * @param remote
	 *            the remote broker of this connection.
	 * @exception IOException
	 *                throws <code>IOException</code> if communication
	 *                fails.
	 */
	RouterConnection(AgentConnection old_con, 
                         RemoteBroker remote ) 
                         throws IOException 
	{
		// Shares the socket of old_con instead of opening a new one.
		this(old_con.getSocket(),remote);
		old_conn = old_con;
	}
	RouterConnection(ISocket socket, 
                         RemoteBroker remote) 
                         throws IOException 
	{
		// Each connection draws a fresh value from the shared secure random.
		super(socket, 
                      ProgressSecureRandom.theSecureRandom().nextLong(), 
                      false);
		setAgentSender(new AgentSender(this));
		// The listener receives the remote broker so that acks can be offered to it first.
		setAgentListener(new RouterListener(this, remote));
		m_remoteBroker = remote; // maintain the instance of this remote
		// broker
	}

	/**
	 * This method allows you to setup a name to the connection so
	 * that you can know in a statistical statement what connection
	 * object you are dealing with.
	 * 
	 * @return the name of the routing security context, or null
	 */
	protected String getInstanceMetricName() {
		// Stays null unless security context 0 exists and reports display type 3.
		String result = null;
		// get the current username for the statisitc name.
		ClientSecurityContext cs = getSecurityContext(0);

		if (cs != null) {
			ClientSecurityContext.ISecurityContextDisplayInfo displayInfo = cs
					.getDisplayInfo();
			// only a routing context (type 3) supplies the name.
			if (displayInfo.getType() == ClientSecurityContext.TYPE_ROUTING) {
				result = displayInfo.getName();
			}
		}
		return result;
	}
        
    public void appendConnectionMemberProperties(Map properties)
    {
        super.appendConnectionMemberProperties(properties);
        properties.put("ConnectionType", "Routing");

        // The remote node and broker properties are added only when a remote broker is known.
        if(m_remoteBroker != null)
        {
            String node = m_remoteBroker.getNodeName();
            String broker = m_remoteBroker.getBrokerName();
            properties.put("RemoteNode", node);
            properties.put("RemoteBroker", broker);
        }
    }	
	protected void closeInternal()
	{
		super.closeInternal();
		// Null when the connection was built directly on a socket.
		if(old_conn != null)
		{
			old_conn.close();
		}
		
	}
}
