package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import progress.message.client.Username;

public class ClientSecurityContext
{
    private byte[] m_sessionKey;
    private byte[] m_digestKey;
    private String m_appid;
    private long m_faultTolerantReconnectTimeout;
    private boolean m_faultTolerant;
    private String m_clientIPAddress;
    private byte[] m_directedAddr;
    private String m_directedAddrString;
    private ProgressPasswordUser m_ctorArg0;
    private String m_ctorArg1;
    private String m_ctorArg2;
    private long m_ctorArg3;
    private boolean m_ctorArg4;
    private boolean m_ctorArg5;
    private byte[] m_ctorArg6;
    private byte[] m_ctorArg7;
    private int m_ctorArg8;

    public ClientSecurityContext(ProgressPasswordUser arg0, String arg1, String arg2, long arg3, boolean arg4, boolean arg5, byte[] arg6, byte[] arg7, int arg8)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
        m_ctorArg7 = arg7;
        m_ctorArg8 = arg8;
    }

    public ClientSecurityContext(ProgressPasswordUser arg0, String arg1, String arg2, long arg3, boolean arg4, boolean arg5, byte[] arg6, byte[] arg7, long arg8)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
        m_ctorArg7 = arg7;
        m_ctorArg8 = arg8;
    }

    public ClientSecurityContext(ProgressPasswordUser arg0, String arg1, String arg2, long arg3, boolean arg4, boolean arg5, Object arg6, Object arg7, int arg8)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
        m_ctorArg7 = arg7;
        m_ctorArg8 = arg8;
    }

    public ClientSecurityContext(Username arg0, String arg1, String arg2, long arg3, boolean arg4, boolean arg5, Object arg6, Object arg7, long arg8)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
        m_ctorArg7 = arg7;
        m_ctorArg8 = arg8;
    }

    public ClientSecurityContext(ProgressPasswordUser arg0, String arg1, String arg2, long arg3, boolean arg4, boolean arg5, Object arg6, Object arg7, long arg8)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
        m_ctorArg3 = arg3;
        m_ctorArg4 = arg4;
        m_ctorArg5 = arg5;
        m_ctorArg6 = arg6;
        m_ctorArg7 = arg7;
        m_ctorArg8 = arg8;
    }

    public String getAppid()
    {
        return m_appid;
    }

    public static ClientSecurityContext getClientSecurityContext(Message arg0, short arg1)
    {
        return null;
    }

    public List getUid()
    {
        return null;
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
        return false;
    }

    public long getClientId()
    {
        return 0;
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

    public Object getPrincipal()
    {
        return null;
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
