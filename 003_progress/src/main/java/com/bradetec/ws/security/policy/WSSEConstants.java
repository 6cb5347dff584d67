/*
 * Holds wsse-prefixed names under the same namespace URI as WSSPConstants; SecurityTokenAssertion
 * finds the UsePassword element through QN_PASSWORD_TYPE and matches its Type attribute by LN_TYPE
 * alone.
 */
package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 *  Wraps WSS Constants.
 */
public abstract class WSSEConstants
{
	public static final String NSURI = "http://schemas.xmlsoap.org/ws/2002/12/secext";
	
	public static final String DEFAULT_PREFIX = "wsse";
	
	public static final String LN_PASSWORD_TYPE = "UsePassword";
	
	public static final QName QN_PASSWORD_TYPE = new QName(NSURI, LN_PASSWORD_TYPE, DEFAULT_PREFIX);
	
	public static final String LN_TYPE = "Type";
	
	public static final QName QN_TYPE = new QName(NSURI, LN_TYPE, DEFAULT_PREFIX);
}
