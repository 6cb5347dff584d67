package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpConstants;

import java.util.Hashtable;

/**
 * The settings of a direct HTTP inbound configuration, read once from its
 * configuration info: authentication, destinations and request mode.
 */
public class DirectHttpInConfig implements Cloneable
{
    private final HttpConfigInfo m_info;

    public String user;
    public boolean basicAuthentication;
    public boolean userPreconfigured;
    public boolean certificateAuthentication;
    public String receiveQueue;
    public int contentReplyTimeout;
    public String destinationQueue;
    public String destinationTopic;
    /** the WSDL of a web-service entry (WSDL_LOCATION), or null */
    public String wsdlLocation;
    private final String m_requestMode;

    public DirectHttpInConfig(HttpConfigInfo info)
    {
        m_info = info;
        user = info.getStringElement(HttpConstants.CONFIG_USER);
        // Missing boolean settings fall back to the HttpConstants defaults.
        basicAuthentication = info.getBooleanElement(HttpConstants.CONFIG_BASIC_AUTHENTICATION, HttpConstants.BASIC_AUTHENTICATION_DEFAULT);
        userPreconfigured = info.getBooleanElement(HttpConstants.CONFIG_USER_PRECONFIGURED, HttpConstants.USER_PRECONFIGURED_DEFAULT);
        certificateAuthentication = info.getBooleanElement(HttpConstants.CONFIG_CERTIFICATE_AUTHENTICATION, HttpConstants.CERTIFICATE_AUTHENTICATION_DEFAULT);
        receiveQueue = info.getStringElement("ReceiveQueue");
        contentReplyTimeout = info.getIntElement("ContentReplyTimeout", 60);
        destinationQueue = info.getStringElement("DestinationQueue");
        destinationTopic = info.getStringElement("DestinationTopic");
        wsdlLocation = info.getStringElement("WSDL_LOCATION");
        // A missing RequestMode means "Oneway".
        m_requestMode = info.getStringElement("RequestMode", "Oneway");
    }

    /** Whether the request only sends (no content reply). */
    public boolean isOneway()
    {
        // Only "ContentReply" and "WS" (in any case) expect a reply. Every other mode counts as
        // one-way, including "Receive" and unknown values.
        return m_requestMode == null || !(m_requestMode.equalsIgnoreCase("ContentReply") || m_requestMode.equalsIgnoreCase("WS"));
    }

    /** Whether requests receive from the configured receive queue. */
    public boolean isReceive()
    {
        // Example: mode "Oneway" with ReceiveQueue "q1" is a receive. Under "URLReceive" the
        // configured queue is ignored.
        return "Receive".equalsIgnoreCase(m_requestMode) || (receiveQueue != null && receiveQueue.length() > 0 && !isURLReceive());
    }

    /** Whether requests receive from the queue named in their URL. */
    public boolean isURLReceive()
    {
        return "URLReceive".equalsIgnoreCase(m_requestMode);
    }

    public Hashtable getContentMappings()
    {
        return m_info.getContentMappings();
    }

    /** A copy whose fields may be changed for one request. */
    public DirectHttpInConfig clonedCopy()
    {
        // The copy is shallow: m_info and the strings are shared, and only field assignments stay
        // separate. The class is Cloneable, so the catch is never reached.
        try
        {
            return (DirectHttpInConfig) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String toString()
    {
        return "DirectHttpInConfig[" + m_info.getName() + ", mode=" + m_requestMode + ", queue=" + destinationQueue + ", topic=" + destinationTopic + "]";
    }
}
