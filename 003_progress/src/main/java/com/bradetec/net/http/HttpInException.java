/*
 * Checked exception that carries the HttpInRequest being processed when the failure happened,
 * alongside an optional message and cause.
 */
package com.bradetec.net.http;

/**
 * Exception indicating error occurred while processing HTTP request
 *
 */
public class HttpInException extends Exception 
{

	private HttpInRequest m_request;

	public HttpInException(HttpInRequest req, String message, Throwable cause)
	{
		super(message, cause);
		m_request = req;
	}
	
	public HttpInException(HttpInRequest req, String message)
	{
		super(message);
		m_request = req;
	}

	public HttpInException(HttpInRequest req, Throwable cause)
	{
		super(cause);
		m_request = req;
	}

}
