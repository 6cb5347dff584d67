package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import org.apache.axis.message.MessageElement;

/**
 * Helpers shared by the protocol elements: which namespaces are WS-RM ones, and finding a named
 * child of an element.
 */
final class RMNames
{
    private RMNames()
    {
    }

    static boolean isRMNamespace(String ns)
    {
        // A null namespace gives false, as equals(null) is false.
        return Constants.FEB2005_CONSTANTS.getNSURI().equals(ns)
            || Constants.MAR2004_CONSTANTS.getNSURI().equals(ns);
    }

    /**
     * The constants for the namespace of the element; the 2005/02 ones for any other namespace.
     */
    static Constants constantsFor(MessageElement e)
    {
        // Any namespace other than 2004/03, null included, maps to 2005/02.
        if (Constants.MAR2004_CONSTANTS.getNSURI().equals(e.getNamespaceURI()))
        {
            return Constants.MAR2004_CONSTANTS;
        }
        return Constants.FEB2005_CONSTANTS;
    }

    /**
     * The first child element with the given local name, or null.
     */
    static MessageElement child(MessageElement parent, String localName)
    {
        Iterator it = parent.getChildElements();
        while (it.hasNext())
        {
            Object o = it.next();
            // Only the local name is compared, so the child's namespace is not checked; text nodes
            // are skipped, and a later child of the same name is never returned.
            if (o instanceof MessageElement && localName.equals(((MessageElement) o).getName()))
            {
                return (MessageElement) o;
            }
        }
        return null;
    }
}
