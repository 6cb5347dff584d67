/*
 * Holds SP 2005 parts as MessagePart objects and supports adding, removing and clearing them one
 * at a time. It renders the parts in list order, either as a semicolon-joined string or as an
 * array of QNames.
 */
package com.bradetec.ws.security.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class MessageParts2005 
    extends SP2005
    implements MessageParts
{
    List m_parts = new ArrayList();
    
    public void clear()
    {
        m_parts.clear();
    }
    
    public void addParts(List parts)
    {
        // Only the first element is type-checked; a null or empty list is ignored.
        if (parts != null && !parts.isEmpty())
        {
            Object entry = parts.get(0);
            if (entry instanceof MessagePart)
            {
                m_parts.addAll(parts);
            }
            else
            {
                throw new RuntimeException("Invalid message parts type: " + entry.getClass().getName());
            }
        }
    }
    
    public void addPart(Object obj) 
    {
        if (obj instanceof MessagePart)
        {
            m_parts.add((MessagePart)obj);
        }
        else
        {
            throw new RuntimeException("Invalid part type: " + obj);
        }
    }
    
    public boolean removePart(Object obj)
    {
        if (obj instanceof MessagePart)
        {
            // Relies on MessagePart.equals, so the first part with the same name, namespace and
            // modifier is removed; returns false if none matches.
            return m_parts.remove((MessagePart)obj);
        }
        else
        {
            throw new RuntimeException("Invalid part type: " + obj);
        }
    }
    
    public List getPartList() 
    {
        return m_parts;
    }

    public String getPartsAsString() 
    {
        StringBuffer buf = new StringBuffer();
        if (m_parts != null && !m_parts.isEmpty())
        {
            Iterator itor = m_parts.iterator();
            while (itor.hasNext())
            {
                MessagePart part = (MessagePart)itor.next();
                // Each part renders as {modifier}{namespace}localName; for example, a content part
                // named Data in namespace urn:ex gives {Content}{urn:ex}Data.
                buf.append("{" + part.getEncryptionModifier() + "}");
                buf.append("{" + part.getNamespace() + "}");
                buf.append(part.getName());
                if (itor.hasNext())
                {
                    buf.append(";");
                }
            }
        }
        return buf.toString();
    }

    public QName[] getPartsAsQNames() 
    {
        QName[] qNames = new QName[m_parts.size()];
        for (int i = 0; i < qNames.length; i++)
        {
            qNames[i] = ((MessagePart)m_parts.get(i)).getQName();
        }

        return qNames;
    }
}
