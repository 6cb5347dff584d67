/*
 * Gives an action a collection of message parts and forwards every part operation to it, so the
 * collection's version-specific rules apply.
 */
package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

public abstract class ActionWithParts 
    extends AbstractAction
{    

    /**
     * Stays null until a subclass constructor assigns a MessageParts2002 or MessageParts2005; any
     * part call made before then throws NullPointerException.
     */
    protected MessageParts m_parts = null;

    public ActionWithParts()
    {
    }

    public ActionWithParts(int spVersion)
    {
        super(spVersion);
    }

    public void addParts(List partList)
    {
        m_parts.addParts(partList);
    }

    public void addPart(MessagePart part)
    {
        m_parts.addPart(part);        
    }

    public List getPartList()
    {
        return m_parts.getPartList();
    }

    public String getPartsAsString()
    {
        return m_parts.getPartsAsString();
    }

    public QName[] getPartsAsQNames()
    {
        return m_parts.getPartsAsQNames();
    }

    public MessageParts getParts()
    {
      return m_parts;
    }
}
