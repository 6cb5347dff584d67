/*
 * Holds the outcome of a validation, made of an error string and a lazily created list of message
 * parts identified by QName. Both start null and reset returns them to null, so callers must
 * expect getError and getMessageParts to return null when nothing was recorded.
 */
package com.bradetec.ws.security.processingresult;

import java.util.Vector;

import javax.xml.namespace.QName;

public class ValidationStatus
{
    private String m_err = null;
    /**
     * A raw Vector whose elements are the QNames passed to addMessagePart.
     */
    private Vector m_messageParts = null;  //QNames
    
    //-----------------------------------------
    public void reset()
    //-----------------------------------------
    {
        m_err = null;
        m_messageParts = null;
    }
    
    //-----------------------------------------
    public void setError(String err)
    //-----------------------------------------
    {
        m_err = err;
    }
    
    //-----------------------------------------
    public String getError()
    //-----------------------------------------
    {
        return m_err;
    }
    
    //-----------------------------------------
    public void addMessagePart(QName qname)
    //-----------------------------------------
    {
        // The Vector is created on the first add, and repeated QNames are kept as separate
        // entries.
        if (m_messageParts == null)
        {
            m_messageParts = new Vector();
        }
        
        m_messageParts.add(qname);
    }
    
    //-----------------------------------------
    public Vector getMessageParts()
    //-----------------------------------------
    {
        // Returns the internal Vector itself, so a caller who changes it changes this status.
        return m_messageParts;
    }
}
