// Stand-in support for the generated XML binding classes of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;

/**
 * Names of the secext schema's types and elements.
 */
final class SecextNames
{
    static final String NSURI = "http://schemas.xmlsoap.org/ws/2002/12/secext";

    private SecextNames()
    {
    }

    static QName type(String localName)
    {
        return new QName(NSURI, localName);
    }

    static QName element(String localName)
    {
        return new QName(NSURI, localName);
    }
}
