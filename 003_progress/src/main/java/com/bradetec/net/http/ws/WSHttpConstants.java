/*
 * Holds the string constants for web-service traffic over HTTP, adding a URL prefix, a protocol
 * name, reliable-messaging version labels, a system-assigned request marker and two configuration
 * keys to the inherited direct-HTTP constants.
 */
package com.bradetec.net.http.ws;

import com.bradetec.net.http.direct.DirectHttpConstants;

public class WSHttpConstants extends DirectHttpConstants
{
    // WS URL Prefix
    
    public static final String WS_URL_PREFIX = "[ws]";
    
    public static final String WS_CONFIG_PROTOCOL = "WS";
    
    // WS Reliable Messaging Versions
    public static final String WS_RM_Version_MAR2004    = "WSRMVersionMAR2004";
    public static final String WS_RM_Version_FEB2005    = "WSRMVersionFEB2005";
    public static final String REQUEST_SYSTEM_ASSIGNED = "REQUEST_SYSTEM_ASSIGNED";
	/**
	 * Same marker as the line above, with "urn:" put in front of it.
	 */
	public static final String URN_REQUEST_SYSTEM_ASSIGNED = "urn:REQUEST_SYSTEM_ASSIGNED";
    
	/////////////////////////////////////////////////////////////////////////
	// KEYS
	/////////////////////////////////////////////////////////////////////////
	public static final String CONFIG_SOAP_ROLES = "SOAP_ROLES";
	public static final String CONFIG_WSDL_LOCATION = "WSDL_LOCATION";
    
}
