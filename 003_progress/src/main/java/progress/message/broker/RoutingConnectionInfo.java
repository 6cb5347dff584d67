/*
 * Holds the configuration for one routing node: its name, a comma-separated list of connection
 * URLs with a lazily cached parsed array, credentials, load-balancing and routing flags, HTTP
 * proxy settings and token or certificate credentials. Configuration code fills it through
 * setters, and the token setters also report each change through SessionConfig logging. The
 * password is kept both as a String and as a byte array, and each password setter rewrites both
 * forms so they stay in step. Java serialization goes through serialize and unserialize, which
 * write and read a fixed subset of twelve values in one order. As an ISubjectMatchObject it
 * reports itself as a routing node to any subject search that reaches it.
 */
package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.SearchResults;
import progress.message.zclient.SessionConfig;

/**
 * This class is used for storing connection information for a routing
 * node.
 */
@SuppressWarnings("serial")
public class RoutingConnectionInfo extends DebugObject 
                                   implements Cloneable,
                                              Serializable, ISubjectMatchObject
{
    /** The routing node name. */
    private String m_routingNodeName = null;

    /** The URLs as a single comma separated String. */
    private String m_connectionURLs = null;

    /** m_connectionURLs parsed into an array.
     * Set lazily to cache the parsed out brokers.
     */
    private String[] m_arrayOfConnectionURLs = null;

    private String m_userName = null;
    /**
     * m_passwordBytes and m_passwordString are two encodings of one password: the byte form holds
     * two high-byte-first bytes per char, as DataOutput.writeChars produces, and both setPassword
     * overloads update the pair together.
     */
    private byte[] m_passwordBytes = null;
    private String m_passwordString = null;

    /**
     * These flags and the values below are plain settings that the setters store without checks;
     * for example a negative timeout is kept as given.
     */
    private boolean m_loadBalance = false;
    private boolean m_sequentialLoadBalancing = false;
    private int     m_timeoutSecs = 0;

    private long m_globalSubscriptionExpiration = 0;
    private boolean m_forwardRoutings = false;
    private boolean m_staticRouting = false;

    /** If this is a static routing, specifies the name of the
     *  outbound broker. */
    private String m_outboundBrokerName = null;

    // whether to group messages by url by default
    private boolean m_groupMessagesByUrl = true;

    /** Whether this routing node was advertised as an ACL subject. */
    private boolean m_advertised = false;

    /**
     * Starts as the empty string rather than null, and setRoutingAcceptor maps null to empty, so
     * serialize can always write it with writeUTF.
     */
    private String m_routingAcceptor = "";

	private boolean m_propagateJMSXUserID = false;

    // information about the HTTP proxy
    private IHttpProxyConfig m_proxyConfig;
    // information about UsernameTokens & X509 certificates 

    private String m_utName = null;
    /**
     * The token and certificate passwords are char arrays held by reference: the setters store the
     * caller's array and the getters return that same array, so a change made through either side
     * shows up here.
     */
    private char [] m_utPassword = null;
    private String m_x509Alias = null;
    private char [] m_x509Password = null;
    private String m_destX509IssuerName = null;
    private String m_destX509SerialNumber = null;
    
    // RM timeouts
    // Not serialized
    private long m_rmIdleTimeout = 0;
    private long m_rmSequenceExpiration = 0;

    /**
     * Route type codes; setRouteType stores any int without checking it against these values.
     */
    public static int ROUTE_TYPE_SONIC = 0;
    public static int ROUTE_TYPE_DIRECT = 1;
    public static int ROUTE_TYPE_JMS = 2;
    public static int ROUTE_TYPE_SOAP = 3;
    public static int ROUTE_TYPE_WS = 4;

    /**
     * Default for the no-argument constructor; the one-argument constructor passes the same value
     * explicitly through setRouteType.
     */
    private int m_routeType = ROUTE_TYPE_SONIC;


    //----------------------------------------------------------------------
    public RoutingConnectionInfo()
    {
        // A debug name is passed only when global debugging is on, otherwise null; the node name
        // stays null until setRoutingNodeName or unserialize supplies it.
        super(DebugState.GLOBAL_DEBUG_ON ? "RoutingConnectionInfo" : null);
        m_routingNodeName = null;
    }

    public RoutingConnectionInfo(String routingNodeName)
    {
        // Delegates so that both named constructors share the debug-name setup and the route type
        // assignment.
        this(routingNodeName, ROUTE_TYPE_SONIC);
    }

    public RoutingConnectionInfo(String routingNodeName, int routeType)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "RoutingConnectionInfo" : null);
        m_routingNodeName = routingNodeName;
        // setRouteType is final, so this call from the constructor cannot be redirected to a
        // subclass override before the subclass is initialized.
        setRouteType(routeType);
    }

    //----------------------------------------------------------------------
    public String getRoutingNodeName() { return m_routingNodeName; }

    public String getConnectionURLs() { return m_connectionURLs; }

    public String getUserName() { return m_userName; }

    /**
     * Returns the internal array itself, the same bytes the String from getPassword was decoded
     * from or encoded into.
     */
    public byte[] getPasswordBytes() { return m_passwordBytes; }

    public String getPassword() { return m_passwordString; }

    public int getTimeout() { return m_timeoutSecs; }

    public void setGlobalSubscriptionExpiration(long l) 
    { 
        m_globalSubscriptionExpiration = l; 
    }

    public long getGlobalSubscriptionExpiration() 
    { 
        return m_globalSubscriptionExpiration; 
    }
    
    public boolean isLoadBalance() { return m_loadBalance; }

    public boolean isSequentialLoadBalancing() 
    { 
        return m_sequentialLoadBalancing; 
    }

    public boolean isForwardRoutings() { return m_forwardRoutings; }

    public boolean isStaticRouting() { return m_staticRouting; }

    /**
     * Returns null only before setOutboundBrokerName has run; afterwards it is at least the empty
     * string.
     */
    public String getOutboundBrokerName() { return m_outboundBrokerName; }

    public int getRouteType() 
    {
        return m_routeType; 
    }

    public boolean isAdvertised()
    {
        return m_advertised;
    }

    public boolean groupMessagesByUrl()
    {
        return m_groupMessagesByUrl;
    }

    public String getUsernameTokenName() { return m_utName; }
    public char [] getUsernameTokenPassword() { return m_utPassword; }
    public String getX509Alias() { return m_x509Alias; }
    public char [] getX509Password() { return m_x509Password; }
    public String getDestinationX509IssuerName() { return m_destX509IssuerName; }
    public String getDestinationX509SerialNumber() 
    {
        return m_destX509SerialNumber; 
    }
    
    //----------------------------------------------------------------------
    public String getRoutingAcceptor() { return m_routingAcceptor; }

	public long getRmIdleTimeout() {
		return m_rmIdleTimeout;
	}
	
	public long getRmSequenceExpiration() {
		return m_rmSequenceExpiration;
	}	

	public boolean getPropagateJMSXUserID() { return m_propagateJMSXUserID; } 

	//----------------------------------------------------------------------
    // this is the username Token Name as a setter
    public void setUsernameTokenName(String utName) 
    {
        if (DEBUG) {
            debug("Routing node " + m_routingNodeName +  ": setting UsernameToken name to " +
                  utName);
        }
        // Besides the debug trace, each change is written to the session log at info level with
        // the node name and the new value; the two password setters log only that a reset
        // happened.
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                "\" - Username token name \"" + utName + "\"", 
                SessionConfig.getLevelInfo());
        m_utName = utName;
    }
    // this is the username token password as a setter
    // NOTE: the plain text password is not logged
    public void setUsernameTokenPassword(char [] pwd) 
    {
        if (DEBUG) {
            debug("Routing node " + m_routingNodeName +  ": setting UsernameToken password");
        }
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                "\" - Username token password is (re)set", 
                SessionConfig.getLevelInfo());
        m_utPassword = pwd;
    }
    
    // this is the X509 user alias as a setter
    public void setX509Alias(String alias) 
    {
    	if (DEBUG) {
            debug("Routing node " + m_routingNodeName +  ": setting X509V3 token alias to " +
                  alias);
        }
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                "\" - X509V3 token alias \"" + alias + "\"", 
                SessionConfig.getLevelInfo());
        m_x509Alias = alias;
    }
    // this is the X509 user password as a setter
    // NOTE: the plain text password is not logged
    public void setX509Password(char [] pwd) 
    {
    	if (DEBUG) {
            debug("Routing node " + m_routingNodeName +  ": setting X509V3 token password");
        }
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                "\" - X509V3 token password is (re)set", 
                SessionConfig.getLevelInfo());
        m_x509Password = pwd;
    }
    
    // this is the X509 user's issuer name as a setter
    public void setDestinationX509IssuerName(String issuer) 
    {
        if (DEBUG) {
            debug("Routing node " + m_routingNodeName + 
                  ": setting destination X509v3 token, issuer name = " + 
                  issuer);
        }
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                "\" - destination X509V3 token issuer \"" + issuer + "\"", 
                SessionConfig.getLevelInfo());
        m_destX509IssuerName = issuer;
    }
    
    // this is the X509 user's serial number as a setter
    public void setDestinationX509SerialNumber(String sn) 
    {
        if (DEBUG) {
            debug("Routing node " + m_routingNodeName + 
                  ": setting destination X509V3 token, serial number = " + sn);
        }
        SessionConfig.logMessage("Configuring node \"" + m_routingNodeName + 
                                 "\" - destination X509V3 token serial number \"" + 
                                 sn + "\"", SessionConfig.getLevelInfo());
        m_destX509SerialNumber = sn;
    }
    
    //----------------------------------------------------------------------
    public void setRoutingNodeName(String routingNodeName)
    {
        m_routingNodeName = routingNodeName;
    }

    //----------------------------------------------------------------------
    public void setConnectionURLs(String connectionURLs)
    {
        // The cached array is rebuilt at once, so getArrayOfURLs never returns entries parsed from
        // an earlier URL string.
        m_connectionURLs = connectionURLs;
        setArrayOfURLs();
    }

    //----------------------------------------------------------------------
    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    //----------------------------------------------------------------------
    public void setPassword(byte[] passwordBytes)
    {
        m_passwordBytes = passwordBytes;
        
        // Each char takes two bytes, so the char count is half the byte length; with 5 bytes, 2
        // chars are decoded and the last byte is left out of the String while staying in
        // m_passwordBytes.
        char[] passwordChars = new char[m_passwordBytes.length / 2];
        DataInputStream dis = 
            new DataInputStream(new ByteArrayInputStream(m_passwordBytes));
        try
          {
            for (int i = 0; i < passwordChars.length; i++)
              {
                // readChar joins two bytes high byte first, matching writeChars in the other
                // overload, so the bytes 0x00 0x61 0x00 0x62 decode to "ab".
                passwordChars[i] = dis.readChar();
              }
          }
        catch (IOException ex)
          {
            // cannot happen since we're reading from a byte array
          }
        
        m_passwordString = new String(passwordChars);
    }

    //----------------------------------------------------------------------
    public void setPassword(String password)
    {
        m_passwordString = password;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
          {
            // writeChars emits each char as two bytes, high byte first, with no length prefix;
            // "ab" becomes four bytes, which setPassword(byte[]) turns back into "ab".
            dos.writeChars(password);
            dos.flush();
          }
        catch (IOException ex)
          {
            // cannot happen since we're writing to a byte array
          }
        
        // With both fields assigned, the String and byte forms describe the same password when the
        // method returns.
        m_passwordBytes = baos.toByteArray();
    }

    //----------------------------------------------------------------------
    public void setTimeout(int timeoutSecs)
    {
        m_timeoutSecs = timeoutSecs;
    }

    //----------------------------------------------------------------------
    public void setLoadBalance(boolean loadBalance)
    {
        m_loadBalance = loadBalance;
    }

    //----------------------------------------------------------------------
    public void setSequentialLoadBalancing(boolean sequentialLoadBalancing)
    {
        m_sequentialLoadBalancing = sequentialLoadBalancing;
    }

    //----------------------------------------------------------------------
    public void setForwardRoutings(boolean forwardRoutings)
    {
        m_forwardRoutings = forwardRoutings;
    }

    //----------------------------------------------------------------------
    public void setStaticRouting(boolean staticRouting)
    {
        m_staticRouting = staticRouting;
    }

    public void setOutboundBrokerName(String outboundBrokerName)
    {
        // Null becomes "" so the value can pass through writeUTF in serialize.
        m_outboundBrokerName = ((outboundBrokerName == null)
                                ? "" : outboundBrokerName);
    }

    public void setGroupByUrl(boolean groupByUrl)
    {
        m_groupMessagesByUrl = groupByUrl;
    }

    public void setAdvertised(boolean advertised)
    {
        m_advertised = advertised;
    }

    public final void setRouteType(int type) 
    {
        m_routeType = type;
    }

    //----------------------------------------------------------------------
    public void setRoutingAcceptor(String routingAcceptor)
    {
        // Same null-to-empty mapping as the outbound broker name, for the same writeUTF reason.
        m_routingAcceptor = ((routingAcceptor == null) ? "" : routingAcceptor);
    }
    
    public void setRmIdleTimeout(long rmIdleTimeout) {
    	m_rmIdleTimeout = rmIdleTimeout;
    }
    
    public void setRmSequenceExpiration(long rmSequenceExpiration) {
    	m_rmSequenceExpiration = rmSequenceExpiration;
    }
    
    public void setPropagateJMSXUserID(boolean propagateJMSXUserID)
    {
        m_propagateJMSXUserID = propagateJMSXUserID;
    }

    /** Returns the URLs parsed out into an array.
     */
    public String[] getArrayOfURLs()
    {
        // setConnectionURLs already parses eagerly, so this branch mainly runs when the string
        // held no tokens; each such call tokenizes again and again yields null.
        if (m_arrayOfConnectionURLs == null) {
            setArrayOfURLs();
        }

        return m_arrayOfConnectionURLs;
    }

    /** Parses the connectionURLs String and splits into the array
     * m_arrayOfConnectionURLs
     */
    public void setArrayOfURLs()
    {
        if (m_connectionURLs == null) {
            m_arrayOfConnectionURLs = null;
            return;
        }
        
        String delim = ",";
        // StringTokenizer treats a run of commas as one separator, drops empty tokens and does not
        // trim spaces: "u1,,u2, u3" gives three entries, the last being " u3" with its leading
        // space.
        StringTokenizer st = new StringTokenizer(m_connectionURLs, delim);
        int numBrokers = st.countTokens();
        
        if (numBrokers > 0)
        {
            m_arrayOfConnectionURLs = new String[numBrokers];
            for(int i=0; i < numBrokers; i++) {
                m_arrayOfConnectionURLs[i] = st.nextToken();
            }
        } else { 
            // An empty string or one of only commas yields zero tokens and a null array rather
            // than an empty one, so callers of getArrayOfURLs must handle null.
            m_arrayOfConnectionURLs = null;
        }
    }

    //------------------------------------------------------------------
    public Object clone()
    {
        RoutingConnectionInfo clone = null;

        try {
            clone = (RoutingConnectionInfo)super.clone();
        } catch (CloneNotSupportedException ex) {
            // clone() declares no checked exception, so the failure is rethrown wrapped in
            // EAssertFailure with the original as its cause.
            throw new EAssertFailure("caught: " + ex, ex);
        }

        // Shallow clone: primitives are copied, references are shared.
        return (Object)clone;
    }

    //----------------------------------------------------------------------
    public void serialize(DataOutput _output) throws IOException
    {
        // Writes twelve values in a fixed order that unserialize reads back in exactly the same
        // order; adding, dropping or reordering a write here needs the matching change there, or
        // every later value is misread. Proxy settings, token and certificate data, route type,
        // advertised, grouping, JMSXUserID and RM timeout fields are not part of this stream.
        _output.writeUTF(getRoutingNodeName());
        _output.writeUTF(getConnectionURLs());
        _output.writeUTF(getUserName());
        // Only the String form of the password is written; on reading, setPassword(String)
        // rebuilds the byte form from it.
        _output.writeUTF(getPassword());
        _output.writeBoolean(isLoadBalance());
        _output.writeBoolean(isSequentialLoadBalancing());
        _output.writeInt(getTimeout());
        _output.writeLong(getGlobalSubscriptionExpiration());
        _output.writeBoolean(isForwardRoutings());
        _output.writeBoolean(isStaticRouting());
        _output.writeUTF(getOutboundBrokerName());
        _output.writeUTF(getRoutingAcceptor());
    }

    //----------------------------------------------------------------------
    public void unserialize(DataInput _input) throws IOException
    {
        // Each value goes through its setter, so the URL array is re-parsed, the password bytes
        // are rebuilt and the null-to-empty mapping for broker name and acceptor applies.
        setRoutingNodeName(_input.readUTF());
        if (DEBUG) debug("routing node: " + getRoutingNodeName());
        setConnectionURLs(_input.readUTF());
        if (DEBUG) debug("connectionURLs: " + getConnectionURLs());
        setUserName(_input.readUTF());
        if (DEBUG) debug("username: " + getUserName());
        setPassword(_input.readUTF());
        // The password value itself is masked in the debug trace.
        if (DEBUG) debug("password: ********");
        setLoadBalance(_input.readBoolean());
        if (DEBUG) debug("load balance: " + isLoadBalance());
        setSequentialLoadBalancing(_input.readBoolean());
        if (DEBUG) debug("sequential: " + isSequentialLoadBalancing());
        setTimeout(_input.readInt());
        if (DEBUG) debug("timeout: " + getTimeout());
        setGlobalSubscriptionExpiration(_input.readLong());
        if (DEBUG) debug("sub expi: " + getGlobalSubscriptionExpiration());
        setForwardRoutings(_input.readBoolean());
        if (DEBUG) debug("forward routings: " + isForwardRoutings());
        setStaticRouting(_input.readBoolean());
        if (DEBUG) debug("static routing: " + isStaticRouting());
        setOutboundBrokerName(_input.readUTF());
        if (DEBUG) debug("broker name: " + getOutboundBrokerName());
        setRoutingAcceptor(_input.readUTF());
        if (DEBUG) debug("routing acceptor: " + getRoutingAcceptor());

	}

    //----------------------------------------------------------------------
    private void writeObject(ObjectOutputStream _out) throws IOException
    {
        // Java serialization calls these private hooks instead of writing fields by default, so
        // the object stream carries only what serialize writes, with ObjectOutputStream used as a
        // DataOutput.
        serialize((DataOutput)_out);
    }

    //----------------------------------------------------------------------
    private void readObject(ObjectInputStream _in)
        throws IOException, ClassNotFoundException
    {
        // Deserialization does not run this class's constructors, so the debug name they would
        // pass is set here when global debugging is on.
        if (DebugState.GLOBAL_DEBUG_ON) debugName("RoutingConnectionInfo");

        unserialize((DataInput)_in);
    }

    //----------------------------------------------------------------------
    public String toString()
    {
        // Passwords, token and certificate data are left out of the text, and the proxy values
        // print as " null" when no proxy config is set.
        return "RoutingConnectionInfo(" +
            "Node:" + m_routingNodeName +
            ",URLs:\"" + m_connectionURLs + "\"" +
            ",User:" + m_userName +
            ",LB:" + m_loadBalance + 
            ",Seq:" + m_sequentialLoadBalancing +
            ",Timeout:" + m_timeoutSecs + 
            ",Glob Sub Exp:" + m_globalSubscriptionExpiration +
            ",FWD:" + m_forwardRoutings + 
            ",Static:" + m_staticRouting + 
            ",Outbound Broker:" + m_outboundBrokerName +
            ",proxyHost:"+ (m_proxyConfig != null ? m_proxyConfig.getHost() : " null")+
            ",proxyPort:"+(m_proxyConfig != null ? Integer.toString(m_proxyConfig.getPort()) : " null")+
            ",proxyUserName:"+(m_proxyConfig != null ? m_proxyConfig.getUserName() : " null")+
            ",proxyUserPassword:DO NOT DISPLAY)" +
            ",routingAcceptor:" + m_routingAcceptor;
    }

    /** Return the HTTP proxy configuration for this connection.
     */
    public IHttpProxyConfig getProxyConfig(){
        return m_proxyConfig;
    }

    /** Set the HTTP proxy configuration for this connection.
     */
    public void setProxyConfig(IHttpProxyConfig pc){
        m_proxyConfig = pc;
    }

	//--------------------------------------------------------------
    // ISubjectMatchObject Interface
    //--------------------------------------------------------------

    //--------------------------------------------------------------
    /**
     * return match for ACL subject
     */
    final public void prefixMatch(ISubject subj,
                                  SearchResults results) {
        // The subject is not inspected: whatever subject search reaches this object, it adds
        // itself to the results as a routing node.
        results.addRoutingNode(this);
    }


    /**
     * @return true if this subscription only has local effect, i.e.
     * is not global in scope.
     */
    final public boolean localEffect()
    {
        // Returning false marks this object's effect as global rather than local.
        return false;
    }

    public boolean isBatchable()
    {
        // Neither batching query depends on state; both return false, and isBatchAtomic ignores
        // its argument.
        return false;
    }

    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
    {
        return false;
    }

}
