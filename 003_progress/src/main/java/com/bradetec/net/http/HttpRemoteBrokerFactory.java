package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouterManager;
import progress.message.gr.RoutingTargetFactory;
import progress.message.broker.Config;

/**
 * Routing target factory for one HTTP route type (direct, JMS, SOAP or WS). It reads the outbound
 * entries of its protocol into an {@link HttpConfigManager} and, for each routing connection of
 * its route type, makes an {@link HttpRemoteBroker} with the handler that the subclass creates
 * for the node's configuration. Connections of other route types go to the next factory.
 */
public abstract class HttpRemoteBrokerFactory extends RoutingTargetFactory
{
    private final int m_routeType;
    private final String m_protocol;
    private final HttpConfigManager m_configManager;

    public HttpRemoteBrokerFactory(RouterManager rmg, AgentRegistrar reg, RoutingTargetFactory next,
                                   int routeType, String protocol, Properties props)
    {
        super(rmg, reg, props, next);
        m_routeType = routeType;
        m_protocol = protocol;
        m_configManager = new HttpConfigManager(props, "OUTBOUND", protocol);
    }

    /**
     * Creates the outbound handler of one node.
     */
    public abstract HttpOutboundHandler createHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException;

    public Integer getRouteType()
    {
        return Integer.valueOf(m_routeType);
    }

    public HttpConfigManager getConfigManager()
    {
        return m_configManager;
    }

    protected IRemoteBroker create(RoutingConnectionInfo rci, String pendingQueueName)
    {
        // Null for no connection or one of another route type; no handler is made for it.
        if (rci == null || rci.getRouteType() != m_routeType)
        {
            return null;
        }
        String node = rci.getRoutingNodeName();
        HttpConfigInfo config = m_configManager.getByName(node);
        // A node without an outbound entry of this protocol is logged as a warning and gets no
        // broker, rather than failing the caller.
        if (config == null)
        {
            BrokerComponent.getComponentContext().logMessage(
                "No " + m_protocol + " HTTP outbound configuration for routing node " + node, Config.WARNING);
            return null;
        }
        try
        {
            HttpOutboundHandler handler = createHandler(rci, config);
            // Without a pending queue name the broker is named after the node; groupOf then gives
            // null, since "n1" does not start with "n1::".
            String name = (pendingQueueName == null) ? node : pendingQueueName;
            return new HttpRemoteBroker(rci, name, groupOf(node, name), handler);
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            return null;
        }
    }

    /**
     * The HTTP group in a pending queue name "node::group", or null. A URL suffix (when the node
     * groups by URL) is not a group: it contains "/".
     */
    private static String groupOf(String node, String pendingQueueName)
    {
        String prefix = node + "::";
        if (!pendingQueueName.startsWith(prefix))
        {
            return null;
        }
        String suffix = pendingQueueName.substring(prefix.length());
        return (suffix.indexOf('/') >= 0) ? null : suffix;
    }
}
