/*
 * Security policy exception subtype with the four usual constructors, each passing its message and
 * cause unchanged to the parent.
 */
package com.bradetec.wsp;

public class SecurityPolicy2002Exception extends SecurityPolicyException
{
	public SecurityPolicy2002Exception()
	{
		super();
	}

	public SecurityPolicy2002Exception(String msg)
	{
		super(msg);
	}
	
	public SecurityPolicy2002Exception(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public SecurityPolicy2002Exception(Throwable cause)
	{
		super(cause);
	}
}
