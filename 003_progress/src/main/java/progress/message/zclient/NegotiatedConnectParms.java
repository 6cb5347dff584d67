package progress.message.zclient;

public class NegotiatedConnectParms
{
    public int getClientFCMonitorInterval()
    {
        return 0;
    }

    public static void buildNegotiatedConnectParms(BrokerConnectParms arg0)
    {
    }

    public Object getSupportsBrokerFCEvents()
    {
        return null;
    }
}
