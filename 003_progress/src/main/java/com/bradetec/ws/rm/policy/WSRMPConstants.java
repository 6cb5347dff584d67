/*
 * Element local names and qualified names for the RM policy assertions; every QName except
 * QN_MILLISECONDS is built from NSURI, its local name and the wsrmp prefix.
 */
package com.bradetec.ws.rm.policy;

public class WSRMPConstants {
    /**
     * Not final, but each QName below copies its value once at class initialization, so
     * reassigning NSURI later leaves those QNames on the earlier namespace.
     */
    public static String NSURI = "http://schemas.xmlsoap.org/ws/2005/02/rm/policy";
    public static final String DEFAULT_PREFIX = "wsrmp";

    public static final String LN_RM_POLICY = "RMAssertion";
    public static final javax.xml.namespace.QName QN_RM_POLICY = new javax.xml.namespace.QName(NSURI, LN_RM_POLICY, DEFAULT_PREFIX);

    public static final String LN_ACK_INTERVAL = "AcknowledgementInterval";
    public static final javax.xml.namespace.QName QN_ACK_INTERVAL = new javax.xml.namespace.QName(NSURI, LN_ACK_INTERVAL, DEFAULT_PREFIX);

    public static final String LN_BASE_RTX_INTERVAL = "BaseRetransmissionInterval";
    public static final javax.xml.namespace.QName QN_BASE_RTX_INTERVAL = new javax.xml.namespace.QName(NSURI, LN_BASE_RTX_INTERVAL, DEFAULT_PREFIX);

    public static final String LN_EXP_BACKOFF = "ExponentialBackoff";
    public static final javax.xml.namespace.QName QN_EXP_BACKOFF = new javax.xml.namespace.QName(NSURI, LN_EXP_BACKOFF, DEFAULT_PREFIX);
    
    public static final String LN_INACTIVITY_TIMEOUT = "InactivityTimeout";
    public static final javax.xml.namespace.QName QN_INACTIVITY_TIMEOUT = new javax.xml.namespace.QName(NSURI, LN_INACTIVITY_TIMEOUT, DEFAULT_PREFIX);

    public static final String LN_MILLISECONDS = "Milliseconds";
    /**
     * Unlike the others, this QName uses the empty namespace and keeps only the wsrmp prefix.
     */
    public static final javax.xml.namespace.QName QN_MILLISECONDS = new javax.xml.namespace.QName("", LN_MILLISECONDS, DEFAULT_PREFIX);

}
