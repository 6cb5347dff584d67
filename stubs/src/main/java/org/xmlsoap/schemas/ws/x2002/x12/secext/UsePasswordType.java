// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:UsePassword: the Type attribute names the password form (wsse:PasswordText or wsse:PasswordDigest). Objects of this type are made as UsePasswordTypeImpl.
 */
public abstract class UsePasswordType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("UsePasswordType"), null, UsePasswordType.class);

    protected UsePasswordType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }


    public boolean isSetType()
    {
        return isSetAttribute("Type");
    }

    /** the Type attribute, a QName resolved against the namespaces in scope */
    public QName getType()
    {
        return attributeQName("Type");
    }
}
