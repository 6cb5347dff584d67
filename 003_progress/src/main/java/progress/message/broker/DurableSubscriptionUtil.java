package progress.message.broker;

import progress.message.zclient.SessionConfig;

/**
 * Reads the parts of a subscriber's application id: the JMS client id and
 * subscription name of a durable subscription, and the connect id of the
 * connection a subscriber belongs to.
 */
public final class DurableSubscriptionUtil
{
    private static final String CONNECTION_MARK = "$CONNECTION$";

    private DurableSubscriptionUtil()
    {
    }

    /**
     * @return the JMS client id of a durable subscription's appid ("" when the
     *         subscription was made without a client id)
     * @throws IllegalArgumentException for a null appid
     */
    public static String getJMSClientID(String appid)
    {
        checkAppid(appid);
        return SessionConfig.getDurableJMSClientIDFromAppid(appid);
    }

    /**
     * @return the subscription name of a durable subscription's appid
     * @throws IllegalArgumentException for a null appid
     */
    public static String getSubscriptionName(String appid)
    {
        checkAppid(appid);
        return SessionConfig.getDurableSubNameFromAppid(appid);
    }

    /**
     * The connect id of the connection that holds the subscriber: for a
     * durable subscription, the part of its connection's channel-0 appid
     * before "$CONNECTION$"; for sessions, subscribers and queue receivers,
     * the part of their own appid before their mark.
     * @throws IllegalArgumentException for a null appid
     */
    public static String getConnectID(String appid, IClientContext cc)
    {
        checkAppid(appid);
        // For a durable context the appid is only null-checked. The connect id comes from the
        // connection's channel-0 appid. It is "" when there is no connection, no listener, no
        // channel-0 appid or no mark.
        if (cc != null && cc.isDurable())
        {
            String chan0Appid = null;
            AgentConnection ac = cc.getConnection();
            if (ac != null && ac.getAgentListener() != null)
            {
                chan0Appid = ac.getAgentListener().getChan0Appid();
            }
            if (chan0Appid != null && chan0Appid.indexOf(CONNECTION_MARK) >= 0)
            {
                return chan0Appid.substring(0, chan0Appid.indexOf(CONNECTION_MARK));
            }
            return "";
        }
        // The checks run in this order. An appid holding the mark takes the prefix before its
        // first occurrence, e.g. "abc$CONNECTION$x" gives "abc".
        if (appid.indexOf(CONNECTION_MARK) >= 0)
        {
            return appid.substring(0, appid.indexOf(CONNECTION_MARK));
        }
        if (SessionConfig.isJMSSession(appid))
        {
            return SessionConfig.getConnectIDFromSessionAppID(appid);
        }
        if (SessionConfig.isNonDurableSubscriber(appid) || appid.indexOf("$CC$$TS$") >= 0)
        {
            return SessionConfig.getConnectIDFromSubscriberAppid(appid);
        }
        // An appid matching none of the forms above is read as a queue receiver appid.
        return SessionConfig.getConnectIDFromQueueReceiverAppid(appid);
    }

    private static void checkAppid(String appid)
    {
        if (appid == null)
        {
            throw new IllegalArgumentException("null appid");
        }
    }
}
