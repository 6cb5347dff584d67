package com.bradetec.ws.rm.protocol;

/**
 * The names that differ between the two supported WS-ReliableMessaging versions (2004/03 and
 * 2005/02): the namespace and the action URIs built on it. One shared instance exists for each
 * version; callers pick one from the namespace bound to the wsrm prefix.
 */
public final class Constants
{
    /**
     * The constructor is private, so these two are the only instances and any Constants value is
     * one of them.
     */
    public static final Constants MAR2004_CONSTANTS = new Constants("http://schemas.xmlsoap.org/ws/2004/03/rm");

    public static final Constants FEB2005_CONSTANTS = new Constants("http://schemas.xmlsoap.org/ws/2005/02/rm");

    private final String m_nsURI;

    private Constants(String nsURI)
    {
        m_nsURI = nsURI;
    }

    public String getNSURI()
    {
        return m_nsURI;
    }

    public String getCreateSequenceAction()
    {
        // Each action is the namespace with the message name appended, so the actions change with
        // the version.
        return m_nsURI + "/CreateSequence";
    }

    public String getCreateSequenceResponseAction()
    {
        return m_nsURI + "/CreateSequenceResponse";
    }

    public String getTerminateSequenceAction()
    {
        return m_nsURI + "/TerminateSequence";
    }

    public String getSequenceAcknowledgementAction()
    {
        return m_nsURI + "/SequenceAcknowledgement";
    }

    public String toString()
    {
        return m_nsURI;
    }
}
