package com.bradetec.wsdl.extensions.wsp;

import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.PolicyException;

import java.io.IOException;
import java.io.Serializable;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/**
 * Contract for a WS-Policy PolicyReference extension element inside a WSDL: it carries the
 * referenced URI and resolves it, given a WSDLContext, either to a parsed policy document or to a
 * Policy object, where resolution can fail with parser, XML, policy or I/O errors.
 */
public interface WSPPolicyReference extends ExtensibilityElement, Serializable
{
    public String getURI();
    public void setURI(String uri);

    public PolicyDocument getPolicyDocument(WSDLContext wctx) 
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException;
    
    public Policy getPolicy(WSDLContext wctx)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException;
}
