package com.bradetec.wsp;

/**
 * Thrown when a WS-Policy document cannot be read, is not valid, or asks for
 * something the broker does not support.
 */
public class PolicyException extends Exception
{
	public PolicyException()
	{
		super();
	}

	public PolicyException(String msg)
	{
		super(msg);
	}

	public PolicyException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public PolicyException(Throwable cause)
	{
		super(cause);
	}
}
