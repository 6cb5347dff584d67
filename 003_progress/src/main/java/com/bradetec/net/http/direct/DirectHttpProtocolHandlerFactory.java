package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * DirectHttpProtocolHandlerFactory
 * 
 */
public class DirectHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{

    /**
     * Constructor
     * @param properties
     * @param next 
     */
    public DirectHttpProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        // "DIRECT" is the protocol name this factory handles; other names go to the next factory
        // in the chain.
        super(next, "DIRECT", properties);
    }

    /**
     * Returns the new instance of the protocol specific sub class
     * 
     * @return the handler
     * @see com.bradetec.net.http.HttpProtocolHandlerFactory#createHandler(com.bradetec.net.http.HttpConfigInfo)
     */
    public HttpProtocolHandler createHandler(HttpConfigInfo config)
    {
        // A new handler is made for each config; no instance is shared.
        return new DirectHttpProtocolHandler(config);
    }

}
