/*
 * Models an HTTPS token policy assertion as a Token that also acts as a TokenWrapper, holding the
 * wrapped token in one field. Instances are built three ways: empty, from an existing DOM element
 * whose qualified name is checked, or from a Document in which a new element is created. The
 * client-certificate flag is kept apart from the element and is set from an attribute string.
 */
package com.bradetec.ws.security.policy.model;

import com.bradetec.ws.security.policy.WSSPConstants;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.model.Token;
import org.apache.ws.security.policy.model.TokenWrapper;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpsToken extends Token implements TokenWrapper {

	/**
	 * Shared store for both setHttpsToken and setToken; stays null until one of them runs.
	 */
	private Token httpsToken;

	protected Element element = null;

	private boolean requireClientCert = false;


	/* (non-Javadoc)
	 * @see org.apache.ws.security.policy.model.TokenWrapper#getProtectionToken()
	 */
	public Token getProtectionToken() {
		// Returns whatever was last stored through either setter, or null if neither has been
		// called.
		return httpsToken;
	}

	/**
	 * Set the "https token"
	 *
	 * @param httpsToken Token object
	 */
	public void setHttpsToken(Token httpsToken) {
		this.httpsToken = httpsToken;
	}
	
    /* (non-Javadoc)
     * @see org.apache.ws.security.policy.model.TokenWrapper#setToken(org.apache.ws.security.policy.model.Token)
     */
    public void setToken(Token tok) throws WSSPolicyException {
		// The TokenWrapper contract routes here, so a token wrapped during parsing lands in the
		// same field that getProtectionToken reads.
		setHttpsToken(tok);
    }
	


    public HttpsToken() {
    }
    
    public HttpsToken(Element elem) throws WSSecurityException {
        
        this.element = elem;

        QName el = new QName(this.element.getNamespaceURI(), this.element.getLocalName());

        // Both the namespace URI and the local name must match, so an element with the right local
        // name in another namespace is still rejected with the badTokenType00 key.
        if (!el.equals(WSSPConstants.QN_HTTPSTTOKEN))
        {
            throw new WSSecurityException(WSSecurityException.INVALID_SECURITY_TOKEN, "badTokenType00", new Object[] { el });
        }

    }
    
    public HttpsToken(Document doc) {
        this.element = doc.createElementNS("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", "wsse:HttpsToken");
        WSSecurityUtil.setNamespace(this.element,
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
    }
    
    public boolean isClientCertificateRequired() {
    	return this.requireClientCert;
    }
    
    /**
     * Set from the RequireClientCertificate attribute value ("true" or "false").
     */
    public void setClientCertificateRequired(String certRequired) {
    	// Boolean.valueOf is case-insensitive and never throws: "TRUE" gives true, while null,
    	// "yes" or "1" all give false.
    	this.requireClientCert = Boolean.valueOf(certRequired).booleanValue();
    }
}
