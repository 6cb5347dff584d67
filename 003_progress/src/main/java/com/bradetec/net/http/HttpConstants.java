package com.bradetec.net.http;

/**
 * Constants of the HTTP direct protocols: those of the JMS/HTTP protocol,
 * and the SOAP values and debug switch of the protocol handlers.
 */
public class HttpConstants extends com.bradetec.net.http.jms.JmsHttpConstants
{

    /** HTTP status code of a SOAP fault. */
    public static final int SOAP_FAULT_CODE = 500;
    /** SOAP action header. */
    public static final String SOAP_ACTION = "SOAPAction";
    public static final String SOAP_VERSION_11 = "SOAP 1.1";
    public static final String SOAP_VERSION_12 = "SOAP 1.2";
    public static final String SOAP_FAULT_CODE_SERVER = "Server";
    public static final String SOAP_FAULT_CODE_EXCEPTION = "Server.Exception";
    public static final String SOAP_NULL_RESPONSE_NAME = "nullResponse";

    /**
     * Debug tracing of the HTTP protocol handlers; set from the HTTP configuration.
     */
    public static boolean DEBUG = false;

    /** Level 0: always printed when tracing; higher levels are more detailed. */
    public static int DEBUG_LEVEL = 0;

    /**
     * Prints the message when tracing is on and the level is within the configured one.
     */
    public static void DEBUG(String message, int level)
    {
        // The level is compared with DEBUG_LEVEL: with DEBUG_LEVEL 1, levels 0 and 1 print and
        // level 2 does not.
        if (DEBUG && level <= DEBUG_LEVEL)
        {
            // Printed to standard output, not to the broker log.
            System.out.println("[HTTP] " + message);
        }
    }

    /**
     * Prints the exception (and its stack) when tracing is on and the level is within the configured one.
     */
    public static void DEBUG(Throwable thrown, int level)
    {
        if (DEBUG && level <= DEBUG_LEVEL)
        {
            System.out.println("[HTTP] " + thrown);
            // The stack also goes to standard output, so it stays next to the message it belongs
            // to.
            thrown.printStackTrace(System.out);
        }
    }
}
