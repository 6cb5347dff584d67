package com.bradetec.net.http.ws;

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
 * The outbound factory of the WS route type: routes to web services (WS-Addressing, WS-RM,
 * WS-Security) through WSHttpOutboundHandler.
 */
public class WSHttpRemoteBrokerFactory extends HttpRemoteBrokerFactory
{
    public WSHttpRemoteBrokerFactory(RouterManager rmg, AgentRegistrar reg, Properties props, RoutingTargetFactory next)
    {
        // Registers the "WS" route type. The superclass takes the next factory before the type,
        // unlike this constructor.
        super(rmg, reg, next, RoutingConnectionInfo.ROUTE_TYPE_WS, "WS", props);
    }

    public HttpOutboundHandler createHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        // Each routing connection gets a new handler with its own Axis chains.
        return new WSHttpOutboundHandler(connectInfo, config);
    }
}
