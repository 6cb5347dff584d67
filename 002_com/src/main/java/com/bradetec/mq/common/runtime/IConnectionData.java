package com.bradetec.mq.common.runtime;

/**
 * Runtime information on one connection to the broker: who made it, from where, and whether it
 * is an application, cluster or routing connection.
 */
public interface IConnectionData
{
    public String getUser();

    public String getConnectID();

    /**
     * The routing node of a routing connection.
     */
    public String getNode();

    /**
     * The peer broker of a cluster or routing connection.
     */
    public String getBroker();

    public String getHost();

    /**
     * Reference of the connection's member in the connection tree.
     */
    public Long getConnectionMemberRef();

    /**
     * The kind of connection. getNode applies to routing connections, and getBroker to cluster or
     * routing ones.
     */
    public boolean isApplicationConnection();

    public boolean isClusterConnection();

    public boolean isRoutingConnection();
}
