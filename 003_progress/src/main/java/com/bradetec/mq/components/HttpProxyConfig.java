/*
 * Builds the tunnel library's HTTP proxy settings from explicit values, a proxy URL, a full
 * configuration attribute set or a delta attribute set. The attribute forms read PROXY_URL,
 * PROXY_USER_NAME and PROXY_PASSWORD. They store the user name and password in inherited fields
 * and leave URL parsing to the inherited processURL.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

public class HttpProxyConfig extends progress.message.net.http.client.tunnel.HttpProxyConfig {

	HttpProxyConfig() {
		// default constructor
	}
	
	public HttpProxyConfig(String proxyProtocol, String proxyHost, int proxyPort, String userName, String userPassword) {
		super(proxyProtocol, proxyHost, proxyPort, userName, userPassword);
	}

    public HttpProxyConfig(String proxyUrl, String userName, String userPassword) {
        
        processURL(proxyUrl);
        
        m_proxyUserName = userName;
        m_proxyUserPassword = userPassword;       
    }
	
	/**
	 * Values come from the full set, so any of the three attributes absent from it becomes null.
	 */
	HttpProxyConfig(IAttributeSet attributeSet) {
		String proxyURL = (String)attributeSet.getAttribute("PROXY_URL");
		m_proxyUserName = (String)attributeSet.getAttribute("PROXY_USER_NAME");
		m_proxyUserPassword = (String)attributeSet.getAttribute("PROXY_PASSWORD");

		processURL(proxyURL);
	}
	
    /**
     * Reads the delta's new values. A NotModifiedAttException from any of the three reads
     * propagates, so the caller gets no object.
     */
    public HttpProxyConfig (IDeltaAttributeSet attributeSet) throws NotModifiedAttException {
        String proxyURL = (String)attributeSet.getNewValue("PROXY_URL");
        m_proxyUserName = (String)attributeSet.getNewValue("PROXY_USER_NAME");
        m_proxyUserPassword = (String)attributeSet.getNewValue("PROXY_PASSWORD");

        processURL(proxyURL);
    }
	
}
