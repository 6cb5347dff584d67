package progress.message.zclient;

/**
 * What the broker and a client agreed on when the client connected (taken
 * from the broker's connect parameters): whether the client takes broker
 * flow control events and how often it reports its flow control state.
 */
public class NegotiatedConnectParms
{
    /**
     * These are set once from the broker's parameters and never change.
     */
    private final boolean m_supportsBrokerFCEvents;
    private final int m_clientFCMonitorInterval;

    public NegotiatedConnectParms(boolean supportsBrokerFCEvents, int clientFCMonitorInterval)
    {
        m_supportsBrokerFCEvents = supportsBrokerFCEvents;
        m_clientFCMonitorInterval = clientFCMonitorInterval;
    }

    /** @return the parameters agreed in the broker's connect parameters; null if there are none */
    public static NegotiatedConnectParms buildNegotiatedConnectParms(BrokerConnectParms bcp)
    {
        // Without broker parameters the result is null, not defaults.
        if (bcp == null)
            return null;
        return new NegotiatedConnectParms(bcp.supportsBrokerFcEvents(), bcp.getClientFCMonitorInterval());
    }

    public boolean getSupportsBrokerFCEvents()
    {
        return m_supportsBrokerFCEvents;
    }

    public int getClientFCMonitorInterval()
    {
        return m_clientFCMonitorInterval;
    }

    public String toString()
    {
        return "NegotiatedConnectParms[brokerFCEvents=" + m_supportsBrokerFCEvents
            + ", clientFCMonitorInterval=" + m_clientFCMonitorInterval + "]";
    }
}
