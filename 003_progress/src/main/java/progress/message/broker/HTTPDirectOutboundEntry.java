/*
 * Settings for sending to one outbound node: protocol, request mode, timeout and retry values,
 * optional content-reply settings and content mappings. All of them are set only in the
 * constructor and read through getters.
 */
package progress.message.broker;

import java.util.Hashtable;

public class HTTPDirectOutboundEntry {

    private String m_nodeName;
    private String m_protocol;
    private String m_requestMode;
    private int m_timeoutInSecs;
    private int m_retryCount;
    private int m_retryIntervalInSecs;
    private String m_contentreplyUserName;
    private int m_contentreplyTimeoutInSecs;
    private int m_contentreplyRetryCount;
    private Hashtable m_contentMappings;

    public HTTPDirectOutboundEntry (String nodeName, String protocol, String requestMode, 
                                    Integer timeoutInSecs, Integer retryCount, Integer retryIntervalInSecs,
                                    String contentreplyUserName, Integer contentreplyTimeout, 
                                    Integer contentreplyRetryCount, Hashtable contentMappings) {

        m_nodeName = nodeName;
        m_protocol = protocol;
        m_requestMode = requestMode;
        // A null wrapper leaves the int at its default of 0, so getTimeout, getRetryCount and
        // getRetryInterval then report 0.
        if (timeoutInSecs != null) m_timeoutInSecs = timeoutInSecs.intValue();
        if (retryCount != null) m_retryCount = retryCount.intValue();
        if (retryIntervalInSecs != null) m_retryIntervalInSecs = retryIntervalInSecs.intValue();
        
        // requestMode must not be null here. Only the ContentReply mode, matched ignoring case (so
        // "contentreply" also counts), keeps the content-reply user name, timeout and retry count.
        // In that mode the two Integer arguments must be non-null or unboxing throws
        // NullPointerException. For any other mode they are ignored, and the getters return null
        // and 0.
        if (m_requestMode.equalsIgnoreCase("ContentReply")) {
            m_contentreplyUserName = contentreplyUserName;
            m_contentreplyTimeoutInSecs = contentreplyTimeout.intValue();
            m_contentreplyRetryCount = contentreplyRetryCount.intValue();
        }
        m_contentMappings = contentMappings;
    }
 
    public String getNodeName() { return m_nodeName; }

    public String getProtocol() { return m_protocol; }

    public String getRequestMode() { return m_requestMode; }

    public int getRetryCount() { return m_retryCount; }

    public int getRetryInterval() { return m_retryIntervalInSecs; }

    public int getTimeout() { return m_timeoutInSecs; }

    public String getContentReplyUserName() { return m_contentreplyUserName; }

    public int getContentReplyTimeout() { return m_contentreplyTimeoutInSecs; }

    public int getContentReplyRetryCount() { return m_contentreplyRetryCount; }

    public Hashtable getContentMappings() { return m_contentMappings; }

    @Override
    public String toString( ) {
        // The content mappings are not part of this text.
        return "HTTPDirectOutboundEntry(nodeName:" + m_nodeName + 
               ", protocol: "  + m_protocol + 
               ", requestMode:  " + m_requestMode +
               ", timeoutInSecs:  " + m_timeoutInSecs +
               ", retryCount:  " + m_retryCount +
               ", retryIntervalInSecs:  " + m_retryIntervalInSecs +
               ", contentreplyUserName:  " + m_contentreplyUserName +
               ", contentreplyTimeoutInSecs:  " + m_contentreplyTimeoutInSecs +
               ", contentreplyRetryCount:  " + m_contentreplyRetryCount;
    }
}
