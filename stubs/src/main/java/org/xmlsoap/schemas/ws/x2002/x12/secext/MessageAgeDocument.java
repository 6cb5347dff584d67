// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * A document whose root is wssp:MessageAge (of type MessageAgeType).
 */
public class MessageAgeDocument extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(null, SecextNames.element("MessageAge"), MessageAgeDocument.class);

    protected MessageAgeDocument(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }
}
