/*
 * Describes one route, binding a node name and global destination name to a broker chain, with a
 * hop count, timestamp, reconcile flag, a link to another route and optional connection details.
 * writeToStream and readFromStream share one fixed binary layout: three UTF strings, the timestamp
 * as a long, the hop count, a presence flag and, when that flag is set, the connection fields. The
 * two methods must keep the same order. getHashName derives a lookup key from the node name and
 * the destination's match vector. length estimates the streamed size, which RouteSaver uses as the
 * queue size of an operation.
 */
package progress.message.gr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.util.DebugState;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;

public class RouteInfo extends DebugObject 
{
    private String	m_nodeName;
    private String	m_sendingBrokerName;
    private String	m_globalName;
    private String	m_brokerName; // Broker Name to which the route applies, not necessarily broker name from which this originated
    /**
     * Starts as the creation time. readFromStream updates this same Date object in place rather
     * than replacing it, so anything holding the reference sees the new value.
     */
    private Date	m_timestamp = new Date();
    private int		m_networkHops = 0;
    private boolean	m_reconcilePending;
    /**
     * Lets RouteInfo objects form a singly linked chain; it is not part of the streamed form.
     */
    private RouteInfo	m_next = null;
    private RouteNodeHolder m_RemoteNode; // this route's remote node
    private RoutingConnectionInfo m_ConnectionInfo = null;

    public RouteInfo()
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "RouteInfo" : null);
    }

    public static final int VERSION = 1;

    public void setNodeName(String nodeName)
    {
	m_nodeName = nodeName;
    }

    public String getNodeName()
    {
	return m_nodeName;
    }

    public void setGlobalName(String globalName)
    {
	m_globalName = globalName;
    }

    public String getGlobalName()
    {
	return m_globalName;
    }

    /**
     * m_brokerName is the full routed broker name.
     */
    public void setBrokerName(String brokerName)
    {
	m_brokerName = brokerName;
    }

    /**
     * getBrokerName:  returns the full broker name, which can be a
     * chain i.e. "foo,bar,etc"
     */
    public String getBrokerName()
    {
	return m_brokerName;
    }

    public void setSendingBrokerName(String sendingBrokerName)
    {
	m_sendingBrokerName = sendingBrokerName;
    }

    public String getSendingBrokerName()
    {
	return m_sendingBrokerName;
    }

    public String getHashName()
    {
	// Appends the hex form of each element of the destination's match vector to the node name with
	// no separator: node "n1" and a vector {10, 255} give "n1aff". m_nodeName must be non-null or
	// concat throws NullPointerException.
	String strHash = m_nodeName;
	int[] destination = QueueUtil.queueNameToMatchVector(m_globalName);

	for(int i = 0; i < destination.length; i++)
	{
	    strHash = strHash.concat(Integer.toHexString(destination[i]));
	}

	return strHash;
    }

    public void setHops(int hops)
    {
	m_networkHops = hops;
    }

    public int getHops()
    {
	return m_networkHops;
    }

    public void setTimestamp(Date timestamp)
    {
	m_timestamp = timestamp;
    }

    public Date getTimestamp()
    {
	return m_timestamp;
    }

    public void setNext(RouteInfo ri)
    {
	m_next = ri;
    }

    public RouteInfo getNext()
    {
	return m_next;
    }

    public void setRemoteNode(RouteNodeHolder rnh)
    {
	m_RemoteNode=rnh;
    }

    public RouteNodeHolder getRemoteNode()
    {
	return m_RemoteNode;
    }

    public void setConnectionInfo(RoutingConnectionInfo rci)
    {
	m_ConnectionInfo=rci;
    }

    public RoutingConnectionInfo getConnectionInfo()
    {
	return m_ConnectionInfo;
    }

    public void setReconcilePending()
    {
	m_reconcilePending = true;
    }

    public void clearReconcilePending()
    {
	m_reconcilePending = false;
    }

    public boolean isReconcilePending()
    {
	return m_reconcilePending;
    }

    @Override
    public Object clone()
    {
	// Builds a new instance field by field. The timestamp Date, remote node holder and connection
	// info are shared references, so mutating one of them affects both routes.
	RouteInfo ri = new RouteInfo();
	ri.setNodeName(m_nodeName);
	ri.setGlobalName(m_globalName);
	ri.setBrokerName(m_brokerName);
	ri.setTimestamp(m_timestamp);
	ri.setHops(m_networkHops);
	ri.setRemoteNode(m_RemoteNode);
	ri.setConnectionInfo(m_ConnectionInfo);
			
	return ri;
    }

    /**
     * length() returns an approximation of the packed length on the stream
     */
    public int length()
    {
	// Starts at 4, then adds the character count of the three names, 8 for the timestamp long and
	// 4 for the hop int. For example, node "n1", global "q.a", broker "b" and no connection info
	// give 4+2+3+1+8+4 = 22. It counts characters, not encoded bytes, and the three names must be
	// non-null.
	int len=4;
	len += m_nodeName.length();
	len += m_globalName.length();
	len += m_brokerName.length();

	//Date Objects
	len += 8;
	//m_networkHops
	len +=4;

	/** if connection info */
	if (m_ConnectionInfo != null) {
	    // Adds the connection string lengths plus 4 for the timeout and 4 for the flags; the
	    // acceptor is counted only when it is non-null.
	    len += m_ConnectionInfo.getRoutingNodeName().length();
	    len += m_ConnectionInfo.getConnectionURLs().length();
	    len += m_ConnectionInfo.getUserName().length();
	    len += m_ConnectionInfo.getPasswordBytes().length;

	    // timeout and flags
	    len += 4;
	    len += 4;
	    if(m_ConnectionInfo.getRoutingAcceptor() != null)
		{
		    len += m_ConnectionInfo.getRoutingAcceptor().length();
		}
	}
	
	return len;
    }

    /**
     * RouteInfo should be advertised routes only.
     */
    public void writeToStream(DataOutput stream, short version)
	throws IOException
    {
 	// The version argument is not consulted, so the layout is fixed. writeUTF throws
 	// NullPointerException on a null string, so all three names must be set, and when connection
 	// info is present its URLs and routing acceptor must be set too.
 	stream.writeUTF(m_nodeName);
	stream.writeUTF(m_globalName);
	stream.writeUTF(m_brokerName);
	stream.writeLong(m_timestamp.getTime());
	stream.writeInt(m_networkHops);

	// The presence flag tells readFromStream whether the connection block follows.
	stream.writeBoolean(m_ConnectionInfo != null);
	if (m_ConnectionInfo != null) {
	    stream.writeUTF(m_ConnectionInfo.getConnectionURLs());
	    stream.writeInt(m_ConnectionInfo.getTimeout());
	    stream.writeBoolean(m_ConnectionInfo.isForwardRoutings());
	    stream.writeBoolean(m_ConnectionInfo.isLoadBalance());
	    stream.writeBoolean(m_ConnectionInfo.isSequentialLoadBalancing());
	    stream.writeBoolean(m_ConnectionInfo.isStaticRouting());
	    stream.writeUTF(m_ConnectionInfo.getRoutingAcceptor());
	}
    }

    /**
     * RouteInfo should be advertised routes only.
     */
    public void readFromStream(DataInput stream, short version)
	throws IOException
    {
 	// Reads in exactly the order writeToStream writes. Fields not in the stream (sending broker
 	// name, remote node, reconcile flag, next link) keep whatever values this instance already
 	// holds.
 	m_nodeName = stream.readUTF();
	m_globalName = stream.readUTF();
	m_brokerName = stream.readUTF();
	// Sets the existing Date in place, so m_timestamp must be non-null, which holds unless
	// setTimestamp(null) was called.
	m_timestamp.setTime(stream.readLong());
	m_networkHops =stream.readInt();
	boolean isConnectionInfo = stream.readBoolean();

	if (isConnectionInfo) {	    
	    // user name and password are not streamed; the routing node
	    // name is taken from the route itself
	    m_ConnectionInfo = new RoutingConnectionInfo();
	    m_ConnectionInfo.setRoutingNodeName(m_nodeName);
	    m_ConnectionInfo.setUserName("");
	    m_ConnectionInfo.setPassword("");
	    m_ConnectionInfo.setConnectionURLs(stream.readUTF());
	    m_ConnectionInfo.setTimeout(stream.readInt());

	    m_ConnectionInfo.setForwardRoutings(stream.readBoolean());
	    m_ConnectionInfo.setLoadBalance(stream.readBoolean());
	    m_ConnectionInfo.setSequentialLoadBalancing(stream.readBoolean());
	    m_ConnectionInfo.setStaticRouting(stream.readBoolean());

	    String acceptor = stream.readUTF();
	    m_ConnectionInfo.setRoutingAcceptor(acceptor); 
	} else {
	    // Clears any earlier connection info, so a reused instance matches the stream.
	    m_ConnectionInfo = null;
	}
    }

    @Override
    public String toString()
    {
	return "Route: " + m_nodeName +"::" + m_globalName + " from " + m_sendingBrokerName + " Hops: " + m_networkHops + " ts: " + m_timestamp + " Broker: " + m_brokerName + " RNH: " + m_RemoteNode;
    }
}
