package com.bradetec.net.http.soap;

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
 * The SoapHttpRemoteBrokerFactory is the outbound factory for
 * creating outbound HTTP routing handler instances.
 */
public class SoapHttpRemoteBrokerFactory extends HttpRemoteBrokerFactory
{
	/**
	 * Create an instance of the SOAP HTTP remote broker factory.
	 * @param props Broker properties
	 */
	public SoapHttpRemoteBrokerFactory(RouterManager rmg, 
                                     AgentRegistrar reg, 
                                     Properties props, 
                                     RoutingTargetFactory next)
	{
		// Outbound handlers for SOAP route type; each connection gets a SoapHttpOutboundHandler
		// with its WS delegate enabled.
		super(rmg, reg, next, RoutingConnectionInfo.ROUTE_TYPE_SOAP, "SOAP", props);
	}
    
	/**
	 * Creates a new SoapHttpOutboundHandler.	  
	 */
    public HttpOutboundHandler createHandler(  RoutingConnectionInfo   connectInfo, 
                                               HttpConfigInfo          config) 
                                                            throws ConfigurationException, 
                                                                   HttpServiceException 
    {        
	    // The two-argument constructor always creates the WS delegate.
	    return (new SoapHttpOutboundHandler(connectInfo, config));
    }

}
