/*
 * Holds the constants for SOAP over HTTP, on top of the direct HTTP constants: header and property
 * names, the version strings matched by SOAPUtils.getSoapConstants, the fault codes, and the HTTP
 * status used for fault replies.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.direct.DirectHttpConstants;

public class SoapHttpConstants extends DirectHttpConstants
{
    /**
     * An HTTP status number, not a SOAP fault code string.
     */
    public static final int SOAP_FAULT_CODE = 500;
    public static final String SOAP_URL_PREFIX = "[soap]";
    public static final String SOAP_CONFIG_PROTOCOL = "SOAP";
    public static final String SOAP_ACTION = "SOAPAction";
    public static final String SOAP_VERSION = "SOAPVersion";
    public static final String SOAP_VERSION_11 = "SOAP 1.1";
    public static final String SOAP_VERSION_12 = "SOAP 1.2";
    public static final String SOAP_FAULT_CODE_SERVER = "Server";
    public static final String SOAP_FAULT_CODE_EXCEPTION = "Server.Exception";
    public static final String SOAP_NULL_RESPONSE_NAME = "nullResponse";
}
