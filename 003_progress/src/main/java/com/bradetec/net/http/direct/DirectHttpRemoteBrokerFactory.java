/*
 * Supplies the outbound side of direct HTTP routing: the constructor passes the router manager,
 * agent registrar, properties and next routing target factory to the base class under the direct
 * route type, and createHandler builds one direct outbound handler per routing connection.
 */
package com.bradetec.net.http.direct;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRemoteBrokerFactory;
import com.bradetec.net.http.HttpServiceException;

import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouterManager;
import progress.message.gr.RoutingTargetFactory;

/**
 * DirectHttpRemoteBrokerFactory 
 */
public class DirectHttpRemoteBrokerFactory extends HttpRemoteBrokerFactory
{
    /**
     * Constructor
     * @param rmg
     * @param reg
     * @param props
     * @param next
     */
    public DirectHttpRemoteBrokerFactory(RouterManager rmg, AgentRegistrar reg, Properties props, RoutingTargetFactory next) 
    {
        // The base class takes next before the route type and name, unlike this constructor's
        // parameter order.
        super(rmg, reg, next, RoutingConnectionInfo.ROUTE_TYPE_DIRECT, "DIRECT", props);
    }
    /**
     * Creates the outbound handler for the given connection.
     */
    public HttpOutboundHandler createHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config) throws ConfigurationException, HttpServiceException
    {
        // The two-argument constructor always creates a SOAP delegate, so messages flagged for
        // SOAP replies go to it.
        return new DirectHttpOutboundHandler(connectInfo, config);
    }
}
