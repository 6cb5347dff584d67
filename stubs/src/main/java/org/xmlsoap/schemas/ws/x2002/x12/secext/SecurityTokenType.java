// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:SecurityToken: TokenType, TokenIssuer, Claims and the token-reference attributes.
 */
public class SecurityTokenType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("SecurityTokenType"), null, SecurityTokenType.class);

    protected SecurityTokenType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }
}
