/*
 * Describes one neighboring broker connection. It gives names and host/port strings, a weight,
 * connection state and its client context. It offers a way to send messages through and a view as
 * a remote broker. It also holds per-neighbor counters for sessions, subscribers, receivers and
 * browsers that callers both set and read.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

/*
 * <code>INeighbor</code> representes all outbound interbroker
 * connection currently making up our neighbors
 */
public interface INeighbor
{
    public String getName();

    public String getHostPort();

    public String getDefaultHostPort();

    /**
     * Unlike the other address getters, this one takes a hostname argument to build its result.
     */
    public String getAcceptorURLs(String hostname);

    public String getCollectiveName();

    public int getWeight();

    public boolean isConnected();

    public IClientContext getClient();

    public void sendThrough(IMgram m);

    public IRemoteBroker getAsRemoteBroker();

    /**
     * The connection count can only be incremented, while every other counter below has a setter
     * and can be overwritten.
     */
    public void incrementNeighborConnectionCount();
    public int getNeighborConnectionCount();

    public int getSessionCount();

    public void setSessionCount(int sessionCount);

    public int getDurableSubscribersCount();

    public void setDurableSubscribersCount(int durableSubscribersCount);

    public int getNonDurableSubscribersCount();

    public void setNonDurableSubscribersCount(int nonDurableSubscribersCount);

    public int getQueueReceiversCount();

    public void setQueueReceiversCount(int queueReceiversCount);

    public int getQueueBrowsersCount();

    public void setQueueBrowsersCount(int queueBrowsersCount);
}
