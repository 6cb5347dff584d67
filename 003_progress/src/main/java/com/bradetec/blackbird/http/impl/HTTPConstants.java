package com.bradetec.blackbird.http.impl;

/**
 * Settings of the HTTP implementation.
 */
public final class HTTPConstants
{
    private HTTPConstants()
    {
    }

    /**
     * A missing or unreadable property counts as false; only "true", in any case, enables.
     */
    private static boolean flag(String name)
    {
        try
        {
            return Boolean.valueOf(System.getProperty(name, "false")).booleanValue();
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    /** Trace HTTP messages (system property HTTP_IMPL_DEBUG). */
    public static final boolean DEBUG = flag("HTTP_IMPL_DEBUG");

    /** Report unexpected events (HTTP_IMPL_DEBUG_UNEXPECTED). */
    public static final boolean DEBUG_UNEXPECTED = DEBUG || flag("HTTP_IMPL_DEBUG_UNEXPECTED");

    /** Report connection life cycle events (HTTP_IMPL_DEBUG_LIFECYCLE). */
    public static final boolean DEBUG_LIFECYCLE = DEBUG || flag("HTTP_IMPL_DEBUG_LIFECYCLE");

    /** Bytes reserved in front of request data for the request line and headers. */
    public static final int HTTP_DATA_RESERVE = 512;

    /** Most requests a client sends ahead of their responses (system property HTTP_MAX_READ_REQUESTS). */
    public static final int MAX_PIPELINE_LENGTH = intValue("HTTP_MAX_READ_REQUESTS", 8);

    /**
     * Falls back to the default when the property is missing, not a number or not readable.
     * HTTPClient raises a value below 1 to 1.
     */
    private static int intValue(String name, int def)
    {
        try
        {
            return Integer.parseInt(System.getProperty(name, String.valueOf(def)));
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    /** Longest request or status line or header line read. */
    public static final int MAX_LINE_LENGTH = 8192;
}
