/*
 * Mutable holder for transport-binding settings: a token type name, a transport token, an HTTPS
 * token, a supporting token and an algorithm suite. Each starts as null and changes only through
 * its setter, with no checks or cross-field rules. getType returns a fixed code. The version
 * constructor hands its argument to the superclass, while the no-argument constructor leaves that
 * to the superclass default.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.model.AlgorithmSuite;

public class TransportBindingAction extends AbstractAction implements Action
{	
    /**
     * Constant type code; it does not depend on any field or on the version passed to the
     * constructor.
     */
    public int getType() { return 5; }
	
    public TransportBindingAction()
    {
    }
    
    public TransportBindingAction(int spVersion)
    {
    	super(spVersion);
    }
	
    private QName m_tokenType = null;
    public QName getTokenType()
    {
        return m_tokenType;
    }

    public void setTokenType(QName tokenName)
    {
        m_tokenType = tokenName;
    }
    
    private TransportToken m_transportToken = null;
    public TransportToken getTransportToken() {
    	return m_transportToken;
    }
    
    public void setTransportToken(TransportToken transportToken)
    {
        this.m_transportToken = transportToken;
    }

    private HttpsToken m_httpsToken = null;
    /**
     * Returns the value stored by setHttpsToken, or null if that setter was never called.
     */
    public HttpsToken getHttpsTokenToken() {
    	return m_httpsToken;
    }
    
    public void setHttpsToken(HttpsToken httpsToken)
    {
        this.m_httpsToken = httpsToken;
    }

    private SupportingToken m_supportingToken = null;
    
    public SupportingToken getSupportingToken() {
    	return m_supportingToken;
    }
    
    public void setSupportingToken(SupportingToken supportingToken)
    {
        this.m_supportingToken = supportingToken;
    }
    
	private AlgorithmSuite m_algorithmSuite = null; 
    
    public AlgorithmSuite getAlgorithmSuite() {
    	return m_algorithmSuite;
    }
    
    public void setAlgorithmSuite(AlgorithmSuite algorithmSuite)
    {
        this.m_algorithmSuite = algorithmSuite;
    }
    
}
