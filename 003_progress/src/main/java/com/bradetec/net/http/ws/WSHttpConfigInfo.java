package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Properties;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;

/**
 * HTTP configuration for a web-service inbound entry; it also carries the acceptor the request
 * arrived on, which WSDLHelper uses for address rewriting.
 */
public class WSHttpConfigInfo extends HttpConfigInfo
{
	// Constructors
	/**
	 * Constructor
	 * 
	 * @param name the name
	 * @param properties the properties object
	 * @param entry the inbound configuration entry
	 */
	public WSHttpConfigInfo( String name, Properties properties, HTTPDirectInboundEntry entry )
	{
		super( name, properties );
		m_configEntry = entry;
	}
	
	// Methods
	public HTTPDirectInboundEntry getConfigEntry()
	{
		return m_configEntry;
	}
	
	public void setHTTPAccptor( HTTPAcceptor httpAcceptor)
	{
	     m_httpAcceptor = httpAcceptor;
	}
	public HTTPAcceptor getHTTPAccptor()
	{
	     return m_httpAcceptor;
	}
	
	// Data members
	private HTTPDirectInboundEntry m_configEntry;
 	// This http acceptor can be used to get the corresponding serverPeer
	private HTTPAcceptor m_httpAcceptor = null;
	
	
	
}
