package progress.message.zclient;

import progress.message.msg.IMgram;

public class ClientConnectHandshaker extends ConnectHandshaker
{
    private boolean m_authenticationSPIEnabled;
    private Connection m_ctorArg0;

    public byte[] m_masterSecret;
    public int m_keyBits;
    public String m_newBrokerURL;

    public ClientConnectHandshaker(Connection arg0)
    {
        super(arg0);
        m_ctorArg0 = arg0;
    }

    public static Object buildClientHello(byte arg0, boolean arg1, boolean arg2, boolean arg3, String arg4, String arg5, String arg6, String arg7, ClientConnectParms arg8)
    {
        return null;
    }

    public static Object buildClientHello(byte arg0, boolean arg1, boolean arg2, boolean arg3, Object arg4, Object arg5, Object arg6, Object arg7, ClientConnectParms arg8)
    {
        return null;
    }

    public static Object buildClientHello(byte arg0)
    {
        return null;
    }

    public Object getClientSideCipherSuiteInfo()
    {
        return null;
    }

    public void setAuthenticationSPIEnabled(boolean arg0)
    {
        m_authenticationSPIEnabled = arg0;
    }

    public void handleConnectMgram(IMgram arg0)
    {
    }

    public void connectClient(boolean arg0, boolean arg1)
    {
    }

    public boolean isDone()
    {
        return false;
    }

    public static boolean isConnectSuccessMgram(IMgram arg0)
    {
        return false;
    }

    public ConnectData decodeSuccessMgram(IMgram arg0, byte arg1)
    {
        return null;
    }

    public BrokerConnectParms getBrokerConnectParms()
    {
        return null;
    }
}
