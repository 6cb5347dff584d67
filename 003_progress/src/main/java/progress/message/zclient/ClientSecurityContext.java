package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the broker decided about a connection when it connected: who the
 * user is, the application id and client id, whether security and QOP
 * security are on, the keys of the message protection, the directed
 * address replies come to, and the fault tolerance settings. The broker
 * sends it to the client serialized (serialize / unserialize).
 */
public class ClientSecurityContext implements Cloneable
{
    /** display info type of a user connection */
    public static final short TYPE_USER = 1;
    /** display info type of a broker (interbroker) connection */
    public static final short TYPE_BROKER = 2;
    /** display info type of a routing connection */
    public static final short TYPE_ROUTING = 3;

    /** The name shown for a connection and its kind. */
    public interface ISecurityContextDisplayInfo
    {
        short getType();

        String getName();
    }

    private Principal m_principal;
    private String m_uid;
    private String m_appid;
    private long m_clientId;
    private boolean m_securityEnabled;
    private boolean m_qopSecurityEnabled;
    private byte[] m_digestKey;
    private byte[] m_sessionKey;
    private long m_parentId;
    private long m_faultTolerantReconnectTimeout;
    private boolean m_faultTolerant;
    private String m_clientIPAddress;
    private byte[] m_directedAddr;
    private String m_directedAddrString;
    /**
     * Synchronized because child ids may be added and read from different threads. clone gives the
     * copy its own set.
     */
    private Set m_childIds = Collections.synchronizedSet(new HashSet());

    /**
     * @param principal        the user of the connection
     * @param uid              the user id
     * @param appid            the application id
     * @param clientId         the client id (SessionConfig.stringToClientId)
     * @param securityEnabled  whether the broker authenticates and authorizes
     * @param qopSecurity      whether messages are protected by quality of protection
     * @param digestKey        the message digest key, if any
     * @param sessionKey       the session key, if any
     * @param parentId         the client id of the parent connection (-1 if none)
     */
    public ClientSecurityContext(Principal principal, String uid, String appid, long clientId,
                                 boolean securityEnabled, boolean qopSecurity,
                                 byte[] digestKey, byte[] sessionKey, long parentId)
    {
        m_principal = principal;
        m_uid = uid;
        m_appid = appid;
        m_clientId = clientId;
        m_securityEnabled = securityEnabled;
        m_qopSecurityEnabled = qopSecurity;
        m_digestKey = digestKey;
        m_sessionKey = sessionKey;
        m_parentId = parentId;
    }

    public String getUid() { return m_uid; }
    public String getAppid() { return m_appid; }
    /** Gives the context another appid, and so the client id of uid/appid. */
    public void setAppid(String appid)
    {
        m_appid = appid;
        // The client id is derived from uid and appid. The constructor takes it as given and does
        // not check it against them.
        m_clientId = SessionConfig.stringToClientId(m_uid, appid);
    }

    public void setUidAppid(String uid, String appid)
    {
        m_uid = uid;
        m_appid = appid;
        m_clientId = SessionConfig.stringToClientId(uid, appid);
    }

    public Principal getPrincipal() { return m_principal; }
    public void setPrincipal(Principal principal) { m_principal = principal; }

    public long getClientId() { return m_clientId; }
    public long getParentId() { return m_parentId; }

    public boolean isSecurityEnabled() { return m_securityEnabled; }
    public boolean isQopSecurityEnabled() { return m_qopSecurityEnabled; }

    public byte[] getSessionKey() { return m_sessionKey; }
    public void setSessionKey(byte[] key) { m_sessionKey = key; }
    public byte[] getDigestKey() { return m_digestKey; }
    public void setDigestKey(byte[] key) { m_digestKey = key; }

    public boolean isFaultTolerant() { return m_faultTolerant; }
    public void setFaultTolerant(boolean ft) { m_faultTolerant = ft; }
    public long getFaultTolerantReconnectTimeout() { return m_faultTolerantReconnectTimeout; }
    public void setFaultTolerantReconnectTimeout(long t) { m_faultTolerantReconnectTimeout = t; }

    public String getClientIPAddress() { return m_clientIPAddress; }
    public void setClientIPAddress(String addr) { m_clientIPAddress = addr; }

    public byte[] getDirectedAddr() { return m_directedAddr; }
    public void setDirectedAddr(byte[] addr) { m_directedAddr = addr; }
    public String getDirectedAddrString() { return m_directedAddrString; }
    public void setDirectedAddrString(String s) { m_directedAddrString = s; }

    /** @return the client ids of the child channels (Long) */
    public Set getChildIds() { return m_childIds; }

    /** Forgets the keys (after a disconnect). */
    public void reset()
    {
        // Only the keys go. Principal, ids and directed address stay.
        m_sessionKey = null;
        m_digestKey = null;
    }

    /** Makes the display info of a context (the broker has its own). */
    public interface ISecurityContextDisplayInfoFactory
    {
        ISecurityContextDisplayInfo createSecurityContextDisplayInfo(ClientSecurityContext csc);
    }

    /** the broker's factory; made on first use in the broker */
    private static volatile ISecurityContextDisplayInfoFactory s_displayInfoFactory;

    /**
     * @return the display type and name of the connection: in the broker
     *         as the broker's factory reads them from the appid; outside it
     *         from the routing node of the user and the appid
     */
    public ISecurityContextDisplayInfo getDisplayInfo()
    {
        if (SessionConfig.IN_BROKER)
        {
            // Read once into a local, so the null check and the call use the same factory. Two
            // threads may each make one; the later write stays.
            ISecurityContextDisplayInfoFactory factory = s_displayInfoFactory;
            if (factory == null)
                s_displayInfoFactory = factory = new progress.message.broker.BrokerSecurityContextDisplayInfoFactory();
            return factory.createSecurityContextDisplayInfo(this);
        }
        final short type;
        final String name;
        String routingNode = (m_principal instanceof ProgressPasswordUser)
            ? ((ProgressPasswordUser) m_principal).getRoutingNodeName() : null;
        // A routing node wins over the appid. An appid starting with "Broker" marks a broker
        // connection, shown by its uid.
        if (routingNode != null)
        {
            type = TYPE_ROUTING;
            name = routingNode;
        }
        else if (m_appid != null && m_appid.startsWith("Broker"))
        {
            type = TYPE_BROKER;
            name = m_uid;
        }
        else
        {
            type = TYPE_USER;
            name = m_uid;
        }
        return new ISecurityContextDisplayInfo()
        {
            public short getType() { return type; }
            public String getName() { return name; }
        };
    }

    /** Writes the context (without keys) to a StringBuffer, StringBuilder or PrintStream. */
    public void dump(Object out)
    {
        // toString holds no keys. Any other kind of out is ignored.
        String s = toString();
        if (out instanceof StringBuffer)
            ((StringBuffer) out).append(s).append('\n');
        else if (out instanceof StringBuilder)
            ((StringBuilder) out).append(s).append('\n');
        else if (out instanceof PrintStream)
            ((PrintStream) out).println(s);
    }

    public void serialize(DataOutput out) throws IOException
    {
        // Keys, principal and child ids are not written. Null strings go as "", and only ip and
        // the directed string come back as null; uid and appid come back as "".
        out.writeUTF(m_uid == null ? "" : m_uid);
        out.writeUTF(m_appid == null ? "" : m_appid);
        out.writeLong(m_clientId);
        out.writeLong(m_parentId);
        out.writeBoolean(m_securityEnabled);
        out.writeBoolean(m_qopSecurityEnabled);
        out.writeBoolean(m_faultTolerant);
        out.writeLong(m_faultTolerantReconnectTimeout);
        out.writeUTF(m_clientIPAddress == null ? "" : m_clientIPAddress);
        out.writeUTF(m_directedAddrString == null ? "" : m_directedAddrString);
        // -1 marks a null address, so null and empty round-trip differently. The length must fit a
        // signed short.
        out.writeShort(m_directedAddr == null ? -1 : m_directedAddr.length);
        if (m_directedAddr != null)
            out.write(m_directedAddr);
    }

    public void serialize(OutputStream os) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        serialize((DataOutput) dos);
        dos.flush();
    }

    /** @return the number of bytes serialize writes */
    public int length()
    {
        // Serializes a fresh copy each call. Example: uid "u", appid "a", nothing else set: 3 + 3
        // + 16 + 3 + 8 + 2 + 2 + 2 = 39 bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            serialize(bos);
        }
        catch (IOException e)
        {
            return 0;
        }
        return bos.size();
    }

    public static ClientSecurityContext unserialize(DataInput in) throws IOException
    {
        String uid = in.readUTF();
        String appid = in.readUTF();
        long clientId = in.readLong();
        long parentId = in.readLong();
        boolean sec = in.readBoolean();
        boolean qop = in.readBoolean();
        // An unserialized context has no keys. Its principal is a ProgressPrincipal of the uid
        // read.
        ClientSecurityContext csc = new ClientSecurityContext(null, uid, appid, clientId, sec, qop, null, null, parentId);
        csc.m_faultTolerant = in.readBoolean();
        csc.m_faultTolerantReconnectTimeout = in.readLong();
        String ip = in.readUTF();
        csc.m_clientIPAddress = ip.length() == 0 ? null : ip;
        String dir = in.readUTF();
        csc.m_directedAddrString = dir.length() == 0 ? null : dir;
        int len = in.readShort();
        if (len >= 0)
        {
            csc.m_directedAddr = new byte[len];
            in.readFully(csc.m_directedAddr);
        }
        csc.m_principal = new ProgressPrincipal(uid);
        return csc;
    }

    public static ClientSecurityContext unserialize(InputStream is) throws IOException
    {
        return unserialize((DataInput) new DataInputStream(is));
    }

    /** Writes the context into a message body; @return the bytes written. */
    public int writeToStream(Message m, short version) throws IOException
    {
        // The version is not used. The count comes from serializing once more through length().
        serialize((DataOutput) m);
        return length();
    }

    /** Reads the context a broker wrote with writeToStream. */
    public static ClientSecurityContext getClientSecurityContext(Message m, short version) throws IOException
    {
        return unserialize((DataInput) m);
    }

    /**
     * @return a copy that may be changed (uid, appid, principal) without
     *         changing this one; the keys are shared, the child ids copied
     */
    public Object clone()
    {
        try
        {
            // Shallow: key and directed address arrays are shared with the original, so changing
            // their contents changes both.
            ClientSecurityContext c = (ClientSecurityContext) super.clone();
            c.m_childIds = Collections.synchronizedSet(new HashSet(m_childIds));
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString()
    {
        return "ClientSecurityContext[uid=" + m_uid + ", appid=" + m_appid + ", clientId=" + m_clientId
            + ", parentId=" + m_parentId + ", security=" + m_securityEnabled + ", qop=" + m_qopSecurityEnabled
            + ", ft=" + m_faultTolerant + ", ip=" + m_clientIPAddress + ", directed=" + m_directedAddrString + "]";
    }
}
