/*
 * Holds one PolicyReference element of a WSDL: its URI, its element QName and the optional
 * required flag that WSDL extensibility elements carry. Resolving the URI is handed to the shared
 * WS-Policy helpers on every call, with the caller's context and the stored URI, so nothing
 * resolved is kept in this object.
 */
package com.bradetec.wsdl.extensions.wsp;

import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.PolicyException;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

public class WSPPolicyReferenceImpl implements WSPPolicyReference
{
    /**
     * Defaults to the WS-Policy PolicyReference QName; toString dereferences it, so it must stay
     * non-null.
     */
    protected QName m_elementType = WSPConstants.QNAME_ELEMENT_WSP_POLICYREFERENCE;
    /**
     * Null means the required flag was never set.
     */
    protected Boolean   m_required = null;
    
    protected String    m_uri = null;


    public WSPPolicyReferenceImpl()
    {
    }
    

    public String getURI()
    {
        return m_uri;
    }

    public void setURI(String uri)
    {
        m_uri = uri;
    }
    
    public PolicyDocument getPolicyDocument(WSDLContext wctx) 
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        // The stored URI is passed as is, so it is still null if neither setURI nor unmarshall
        // supplied one.
        return com.bradetec.wsp.WSPUtils.getPolicyDocumentFromURL(wctx, m_uri);
    }
    
    public Policy getPolicy(WSDLContext wctx)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        return com.bradetec.wsp.WSPUtils.getPolicyFromURL(wctx, m_uri);
    }
    
    
    public QName getElementType()
    {
        return m_elementType;
    }
    
    public void setElementType(QName elementType)
    {
        m_elementType = elementType;
    }
    
    public Boolean getRequired()
    {
        return m_required;
    }
    
    public void setRequired(Boolean required)
    {
        m_required = required;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("WSPPolicyReference (");
        buf.append(m_elementType.toString());
        buf.append("): ");
        buf.append("URI=");
        buf.append(m_uri);
        return buf.toString();
    }
}
