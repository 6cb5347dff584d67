// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:TokenType: a QName (wssp:UsernameToken, wssp:X509v3, or any other token type).
 */
public class TokenTypeOpenEnum extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("TokenTypeOpenEnum"), null, TokenTypeOpenEnum.class);

    protected TokenTypeOpenEnum(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    /** the element's value: its text as a QName resolved against the namespaces in scope */
    public Object getObjectValue()
    {
        return resolveQName(text().trim());
    }
}
