package com.bradetec.wsp;

/**
 * A policy failure in the security (WS-SecurityPolicy) assertions of a policy.
 */
public class SecurityPolicyException extends PolicyException
{
	/**
	 * Callers catching PolicyException also catch this; catch it first to tell security assertion
	 * failures apart.
	 */
	public SecurityPolicyException()
	{
		super();
	}

	public SecurityPolicyException(String msg)
	{
		super(msg);
	}

	public SecurityPolicyException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public SecurityPolicyException(Throwable cause)
	{
		super(cause);
	}
}
