/*
 * Checked exception for browsing failures, with a flag marking the message as informational; the
 * one-argument constructor sets it false.
 */
package com.bradetec.mq.gui.runtime.browser;

public class BrowserException extends Exception
{
	private boolean m_informational;
	
	public BrowserException( String message )
	{
		this( message, false );
	}
	
	public BrowserException( String message, boolean informational)
	{
		super( message );
		m_informational = informational;
	}
	
	public boolean isInformational()
	{
		return m_informational;
	}
}
