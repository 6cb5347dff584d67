package com.bradetec.mq.common.runtime;

/**
 * IAcceptorData provides access to the configuration and runtime information for 
 * one of a broker's acceptors.
 */

public interface IAcceptorData 
{
	
	/**
	 * Get the name associated with this acceptor.
	 */
    public String getAcceptorName ();
    
	/**
	 * Get the current state of this acceptor.
	 */
    public int getAcceptorState ();

	/**
	 * Get the protocol associated with this acceptor.
	 */
    public String getProtocol ();

	/**
	 * Get the external URL for this acceptor.
	 */
    public String getExternalURL ();

	/**
	 * Get the URL for this acceptor.
	 */
    public String getURL ();

	/**
	 * Get the port number for this acceptor.
	 */
    public int getPort ();

	/**
	 * Get the current connection count for this acceptor.
	 */
    public int getConnectionCount ();
}
