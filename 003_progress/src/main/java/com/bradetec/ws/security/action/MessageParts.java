/*
 * Lists the operations every policy-version part collection offers. The two implementations accept
 * different element types, and MessageParts2002 rejects addPart, removePart and clear.
 */
package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

public interface MessageParts
{
    public void addParts(List partList);
    public void addPart(Object part);
    public List getPartList();
    public String getPartsAsString();
    public QName[] getPartsAsQNames();
    public void clear();
    public boolean removePart(Object part);
}
