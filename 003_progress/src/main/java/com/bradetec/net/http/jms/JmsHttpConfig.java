package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Hashtable;

/**
 * JMS HTTP Configuration information.
 * Holds all configuration information.  This class is a factory for creating
 * objects related to the JMS HTTP protocol that rely on some of this information.
 */
public class JmsHttpConfig {

    /** Whether DuplicateDetection active. */
    private boolean dupDetect = false;
    /** Whether confirm messages need to be sent. */
    private boolean reqConfirm = false;
    private Boolean oneway = null;

    /** Timeout in secs to use when waiting for a reply. */
    public int contentReplyTimeout = 0;
    private boolean isReceive = false;

    /** Whether HTTP Header authentication is enabled. */
    public boolean headerAuthentication = JmsHttpConstants.HEADER_AUTHENTICATION_DEFAULT;
    /** Whether HTTP Basic authentication is enabled. */
    public boolean basicAuthentication = JmsHttpConstants.BASIC_AUTHENTICATION_DEFAULT;
    /** Whether Certificate based authentication is enabled. */
    public boolean certificateAuthentication = JmsHttpConstants.CERTIFICATE_AUTHENTICATION_DEFAULT;
    /** Whether the user is pre-configured. */
    public boolean userPreconfigured = JmsHttpConstants.USER_PRECONFIGURED_DEFAULT;
    /** User handle. */
    public String user = null;
    
    /** Contains my list of Content Mappings */
    private Hashtable contentMaps = null;

    /**
     * Create a Configuration object.
     * @param cfg The Configuration Information.
     */
    public JmsHttpConfig(HttpConfigInfo cfg) {
        dupDetect = cfg.getBooleanElement(JmsHttpConstants.CONFIG_DUP_DETECT, false);
        reqConfirm = cfg.getBooleanElement(JmsHttpConstants.CONFIG_REQ_CONFIRM, false);

        String requestMode = cfg.getStringElement("RequestMode");
        // Receive mode is ContentReply plus the isReceive flag, so it also sets oneway to false
        // below.
        if (requestMode != null && requestMode.equalsIgnoreCase("Receive")) {
            requestMode = "ContentReply";
            isReceive = true;
        }

        // Any other mode, including none configured, is one-way.
        if (requestMode != null && requestMode.equalsIgnoreCase("ContentReply")) {
            oneway = new Boolean(false);
        } else {
            oneway = new Boolean(true);
        }
        // Minimum time for receive is one sec.
        if (isReceive()) {
            contentReplyTimeout = cfg.getIntElement("ContentReplyTimeout", 3);
            contentReplyTimeout = Math.max(contentReplyTimeout, 1);
        } else {
            contentReplyTimeout = cfg.getIntElement("ContentReplyTimeout", 60);
            contentReplyTimeout = Math.max(contentReplyTimeout, 10);
        }

        headerAuthentication = cfg.getBooleanElement(JmsHttpConstants.CONFIG_HEADER_AUTHENTICATION,
                                                     JmsHttpConstants.HEADER_AUTHENTICATION_DEFAULT);
        basicAuthentication = cfg.getBooleanElement(JmsHttpConstants.CONFIG_BASIC_AUTHENTICATION,
                                                    JmsHttpConstants.BASIC_AUTHENTICATION_DEFAULT);
        certificateAuthentication = cfg.getBooleanElement(JmsHttpConstants.CONFIG_CERTIFICATE_AUTHENTICATION,
                                                          JmsHttpConstants.CERTIFICATE_AUTHENTICATION_DEFAULT);
        userPreconfigured = cfg.getBooleanElement(JmsHttpConstants.CONFIG_USER_PRECONFIGURED,
                                                  JmsHttpConstants.USER_PRECONFIGURED_DEFAULT);
        user = cfg.getStringElement(JmsHttpConstants.CONFIG_USER);
        contentMaps = cfg.getContentMappings();
    }

    /**
     * Gets whether Duplicate detection is in use.
     * @return Whether duplicate detection is active.
     */
    public boolean isDupDetect() {
        return dupDetect;
    }
    
    /**
     * Gets confirm flag.
     * @return Whether confirm requested.
     */
    public boolean isRequestConfirm() {
        return reqConfirm;
    }

    /**
     * Gets Mode of Communication.
     * @return False if ContentReply, otherwise true.
     */
    public boolean isOneway() {
        // Unset counts as one-way, matching the constructor's default branch.
        if (oneway == null) {
            return true;
        }

        return oneway.booleanValue();
    }

    /**
     * Gets whether the request mode is Receive.
     * @return True if Receive, otherwise false.
     */
    public final boolean isReceive() {
        return isReceive;
    }

    /**
     * Gets whether HTTP Header authentication is active.
     * @return Whether enabled.
     */
    public boolean headerAuthentication() {
        return headerAuthentication;
    }

    /**
     * Get my list of Content Mappings
     * @return the my list of Content Mappings
     */
    public Hashtable getContentMappings() {
        return contentMaps;
    }

}
