package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * The SoapHttpProtocolHandlerFactory is the inbound factory for
 * creating inbound HTTP protocol handler instances.
 */
public class SoapHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
	/**
	 * Create an inbound HTTP protocol handler factory
	 * @param props Broker properties
	 */
	public SoapHttpProtocolHandlerFactory(Properties props, HttpXProtocolHandlerFactory next)
	{
		// Registers under the protocol name "SOAP" and chains to next for other types.
		super(next, "SOAP", props);
	}
	
	/**
	 * Creates a new HttpProtocolHandler.
	 */
	public HttpProtocolHandler createHandler(HttpConfigInfo config)
	{
		return new SoapHttpProtocolHandler(config);
	}
}
