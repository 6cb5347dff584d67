package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.security.Principal;

public class ClientSecurityContext
{
    /** the user of the connection */
    private Principal m_principal;
    private String m_uid;
    private long m_clientId;
    private boolean m_qopSecurityEnabled;
    private boolean m_anonymous;
    private long m_sessionParm;

    /**
     * @param principal      the user of the connection
     * @param uid            the user id
     * @param appid          the application id
     * @param clientId       the client id (SessionConfig.stringToClientId)
     * @param qopSecurity    whether messages are protected by quality of protection
     * @param anonymous      whether the user is anonymous
     * @param sessionKey     the session key, if any
     * @param digestKey      the message digest key, if any
     * @param sessionParm    the connection's negotiated session parameter
     */
    public ClientSecurityContext(Principal principal, String uid, String appid, long clientId,
                                 boolean qopSecurity, boolean anonymous,
                                 byte[] sessionKey, byte[] digestKey, long sessionParm)
    {
        m_principal = principal;
        m_uid = uid;
        m_appid = appid;
        m_clientId = clientId;
        m_qopSecurityEnabled = qopSecurity;
        m_anonymous = anonymous;
        m_sessionKey = sessionKey;
        m_digestKey = digestKey;
        m_sessionParm = sessionParm;
    }

    private byte[] m_sessionKey;
    private byte[] m_digestKey;
    private String m_appid;
    private long m_faultTolerantReconnectTimeout;
    private boolean m_faultTolerant;
    private String m_clientIPAddress;
    private byte[] m_directedAddr;
    private String m_directedAddrString;

    public String getAppid()
    {
        return m_appid;
    }

    public static ClientSecurityContext getClientSecurityContext(Message arg0, short arg1)
    {
        return null;
    }

    public String getUid()
    {
        return m_uid;
    }

    public void reset()
    {
    }

    public String getDirectedAddrString()
    {
        return m_directedAddrString;
    }

    public boolean isSecurityEnabled()
    {
        return false;
    }

    public boolean isQopSecurityEnabled()
    {
        return m_qopSecurityEnabled;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public void dump(Object arg0)
    {
    }

    public void setSessionKey(byte[] arg0)
    {
        m_sessionKey = arg0;
    }

    public void setDigestKey(byte[] arg0)
    {
        m_digestKey = arg0;
    }

    public void setAppid(String arg0)
    {
        m_appid = arg0;
    }

    public byte[] getSessionKey()
    {
        return m_sessionKey;
    }

    public boolean isFaultTolerant()
    {
        return m_faultTolerant;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public Object getDisplayInfo()
    {
        return null;
    }

    public static ClientSecurityContext unserialize(InputStream arg0)
    {
        return null;
    }

    public int writeToStream(Message arg0, short arg1)
    {
        return 0;
    }

    public String getClientIPAddress()
    {
        return m_clientIPAddress;
    }

    public void setFaultTolerantReconnectTimeout(long arg0)
    {
        m_faultTolerantReconnectTimeout = arg0;
    }

    public long getParentId()
    {
        return 0;
    }

    public long getFaultTolerantReconnectTimeout()
    {
        return m_faultTolerantReconnectTimeout;
    }

    public void setFaultTolerant(boolean arg0)
    {
        m_faultTolerant = arg0;
    }

    public void setClientIPAddress(String arg0)
    {
        m_clientIPAddress = arg0;
    }

    public void setDirectedAddr(byte[] arg0)
    {
        m_directedAddr = arg0;
    }

    public void setUidAppid(String arg0, String arg1)
    {
    }

    public int length()
    {
        return 0;
    }

    public void serialize(DataOutput arg0)
    {
    }

    public static Object unserialize(DataInput arg0)
    {
        return null;
    }

    public void serialize(OutputStream arg0)
    {
    }

    public byte[] getDigestKey()
    {
        return m_digestKey;
    }

    public void setDirectedAddrString(String arg0)
    {
        m_directedAddrString = arg0;
    }

    public Set getChildIds()
    {
        return null;
    }
}
