package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * Factory class for JmsHttpProtocolHandler instances.
 */
public class JmsHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
    /**
     * Constructor.
     */
    public JmsHttpProtocolHandlerFactory(
    		Properties 						aProperties,
            HttpXProtocolHandlerFactory  nextProtocolHandlerFactory)
    {
    	// Registers under the protocol name "JMS" and passes other protocols to the next factory.
    	super(nextProtocolHandlerFactory, "JMS", aProperties);
    }


    /**
     * Creates a JMS protocol handler for the given configuration.
     *
     * @return the new handler
     */
    @Override
    public HttpProtocolHandler createHandler(HttpConfigInfo parameters)
    {
        // A new handler per configuration, each with its own JmsHttpConfig.
        return new JmsHttpProtocolHandler(parameters);
    }
}
