package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * One element of a message to sign or encrypt, in the form WSS4J takes it:
 * {modifier}{namespace}localName, where the modifier (Element or Content) says whether the whole
 * element or only its content is encrypted.
 */
public class MessagePartWSS4J
{
    public static final String ELEMENT = "Element";
    public static final String CONTENT = "Content";

    private QName m_qname;
    private String m_modifier;

    public MessagePartWSS4J(QName qname, String modifier)
    {
        // The prefix is dropped. It plays no part in equality or in the WSS4J string.
        m_qname = new QName(qname.getNamespaceURI(), qname.getLocalPart());
        m_modifier = modifier;
    }

    public QName getQName()
    {
        return m_qname;
    }

    public String getWss4jPartString()
    {
        return "{" + m_modifier + "}{" + m_qname.getNamespaceURI() + "}" + m_qname.getLocalPart();
    }

    public String toString()
    {
        return getWss4jPartString();
    }
}
