// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:MessageAge: the Age attribute, the message's time to live in seconds.
 */
public class MessageAgeType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("MessageAgeType"), null, MessageAgeType.class);

    protected MessageAgeType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    /** the Age attribute; 0 when absent */
    public long getAge()
    {
        String age = attributeText("Age");
        return (age == null) ? 0L : Long.parseLong(age.trim());
    }
}
