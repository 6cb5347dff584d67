/*
 * Sets up the JMS kind of HTTP remote-broker route. The constructor passes the router manager,
 * registrar, target factory, the JMS route type, the "JMS" name and the properties to the
 * superclass. createHandler then builds a JmsHttpOutboundHandler for each routing connection it is
 * given.
 */
package com.bradetec.net.http.jms;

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

public class JmsHttpRemoteBrokerFactory extends HttpRemoteBrokerFactory {
    public JmsHttpRemoteBrokerFactory(
        RouterManager                    rmg,
        AgentRegistrar                   reg,
        Properties                       p,
        RoutingTargetFactory             factory) {
        
        // The argument order differs from this constructor's own: the target factory comes before
        // the route type, and the properties go last.
        super(
            rmg,
            reg, 
            factory, 
            RoutingConnectionInfo.ROUTE_TYPE_JMS, 
            "JMS", 
            p);
    }


    /** 
     * @see com.bradetec.net.http.HttpRemoteBrokerFactory#createHandler(RoutingConnectionInfo, HttpConfigInfo)
     */
    @Override
    public HttpOutboundHandler createHandler(
        RoutingConnectionInfo      connectInfo,
        HttpConfigInfo     parameters)
        throws ConfigurationException, HttpServiceException {
        
        return new JmsHttpOutboundHandler(connectInfo, parameters);
    }

}
