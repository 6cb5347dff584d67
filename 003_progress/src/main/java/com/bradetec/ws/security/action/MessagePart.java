/*
 * Identifies one SOAP message part by qualified name, and records whether the whole element or
 * only its content is to be encrypted. The default constructor targets the SOAP 1.1 Body. equals
 * and hashCode let parts be found and removed in MessageParts2005 lists.
 */
package com.bradetec.ws.security.action;

import javax.xml.namespace.QName;

public class MessagePart
{
    private static final String CONTENT = "Content";
    private static final String ELEMENT = "Element";

    private   QName    m_qName;
    private   boolean  m_encryptElement = false;

    public MessagePart()
    {
        m_qName = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body");
    }

    public MessagePart(QName qname)
    {
        // Rebuilds the QName from the namespace and local part only, so any prefix on the argument
        // is dropped.
        m_qName = new QName(qname.getNamespaceURI(), qname.getLocalPart());
    }

    public MessagePart(String namespace, String name)
    {
        m_qName = new QName(namespace, name);
    }

    public MessagePart(String namespace, String name, boolean encryptElement)
    {
        m_qName = new QName(namespace, name);
        m_encryptElement = encryptElement;
    }

    public String getName()
    {
        return m_qName.getLocalPart();
    }

    public String getNamespace()
    {
        return m_qName.getNamespaceURI();
    }
 
    public QName getQName()
    {
        return m_qName;
    }
     
    /**
     * Returns ELEMENT when encryptElement was set and CONTENT otherwise; constructors that take no
     * flag give CONTENT.
     */
    public String getEncryptionModifier()
    {
        if (m_encryptElement)
        {
            return ELEMENT;
        }
        else
        {
            return CONTENT;
        }
    }
    
    public boolean equals(Object obj)
    {
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        
        MessagePart part = (MessagePart)obj;
        // modifiers are always one of the two constants, so identity comparison suffices
        if ((getEncryptionModifier() == part.getEncryptionModifier())
            && getName().equals(part.getName())
            && getNamespace().equals(part.getNamespace()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Adds one for element encryption, so parts that differ only in modifier usually hash apart,
     * while equal parts still hash the same.
     */
    public int hashCode()
    {
        int hashCode = m_qName.hashCode();
        if (m_encryptElement)
        {
            hashCode++;
        }
        return hashCode;
    }

}
