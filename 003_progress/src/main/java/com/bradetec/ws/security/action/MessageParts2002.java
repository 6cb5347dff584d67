/*
 * Collects SP 2002 part entries, each a com.bradetec.ws.security.policy.MessageParts holding
 * MessagePartWSS4J items, and renders them as a string or as QNames. Only addParts can change the
 * collection; the single-part and clear operations throw. getPartsAsString joins every entry's
 * item strings with semicolons, while getPartsAsQNames reads only the first entry.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.MessagePartWSS4J;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class MessageParts2002 
    extends SP2002
    implements MessageParts
{
    List m_parts = new ArrayList();
    
    public void addParts(List parts)
    {
        // Only the first element's type is checked. A null or empty list is ignored, and a wrong
        // first type raises RuntimeException naming its class.
        if (parts != null && !parts.isEmpty())
        {
            Object entry = parts.get(0);
            if (entry instanceof com.bradetec.ws.security.policy.MessageParts)
            {
                if (m_parts == null)
                { 
                  m_parts = new ArrayList(parts);
                }
                else
                {
                    m_parts.addAll(parts);
                }
            }
            else
            {
                throw new RuntimeException("Invalid message parts type: " + entry.getClass().getName());
            }
        }
    }
    
    public void addPart(Object obj) 
    {
        throw new UnsupportedOperationException("Invalid operation for WS-SecurityPolicy 2002 MessageParts");
    }
    
    public boolean removePart(Object obj)
    {
        throw new UnsupportedOperationException("Invalid operation for WS-SecurityPolicy 2002 MessageParts");        
    }

    public void clear() 
    {
        throw new UnsupportedOperationException("Invalid operation for WS-SecurityPolicy 2002 MessageParts");        
    }

    /**
     * Returns the live list, so a caller's changes alter this collection.
     */
    public List getPartList() 
    {
        return m_parts;
    }

    public String getPartsAsString() 
    {
        StringBuffer parts = new StringBuffer();
        if (m_parts != null && !m_parts.isEmpty())
        {
          // Counts the entries appended so far; a semicolon follows an entry only while that count
          // is below the list size. For example, two non-empty entries "A" and "B" give "A;B".
          short index = 0;
          for (Iterator iter = m_parts.iterator(); iter.hasNext();)
          {
            com.bradetec.ws.security.policy.MessageParts msgParts = (com.bradetec.ws.security.policy.MessageParts)iter.next();
            String s = getParts(msgParts);
            // An entry whose item string is null or blank is skipped and does not count toward the
            // separator test.
            if (s != null && s.trim().length() > 0)
            {
              parts.append(s);
              index++;
              if (index < m_parts.size()) 
              {
                  parts.append(";");
              }
            }
          }
        }
        return parts.toString();
    }

    /**
     * Joins each item's WSS4J part string with semicolons. Returns null for a null entry, an entry
     * with no items, or a blank result, so the caller can skip that entry.
     */
    private String getParts(com.bradetec.ws.security.policy.MessageParts parts)
    {
        if (parts == null)  return null;
        MessagePartWSS4J[] wss4jParts = parts.getParts();
        if (wss4jParts != null && wss4jParts.length != 0)
        {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < wss4jParts.length; i++)
            {
                MessagePartWSS4J msgPartsQName = wss4jParts[i];
                buffer.append(msgPartsQName.getWss4jPartString());
                if ((i+1) < wss4jParts.length)  buffer.append(";");
            }
            String s = buffer.toString();
            if (s != null && s.trim().length() == 0)
            {
              s = null;
            }
            return s;
        }
        else
        {
          return null;
        }
    }

    public QName[] getPartsAsQNames() 
    {
        // only the first entry of the part list is used
        QName[] requiredParts = new QName[0];
        if (m_parts != null && !m_parts.isEmpty())
        {
          Iterator iter = m_parts.iterator();
          com.bradetec.ws.security.policy.MessageParts mp = (com.bradetec.ws.security.policy.MessageParts)iter.next();
          MessagePartWSS4J[] wss4JParts = mp.getParts();
          ArrayList aList = new ArrayList();
          // Null items are skipped, so the array can be shorter than the first entry's item count.
          for (int i = 0; i < wss4JParts.length; i++)
          {
            MessagePartWSS4J wss4JPart = wss4JParts[i];
            if (wss4JPart != null)
            {
              aList.add(wss4JPart.getQName());
            }
          }
          return (QName[])aList.toArray(requiredParts);
        }
        return requiredParts;
    }
}
