// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:X509Extension: the text is the value required of the certificate extension named by the OID attribute, compared as MatchType says.
 */
public class X509ExtensionType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("X509ExtensionType"), null, X509ExtensionType.class);

    protected X509ExtensionType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }


    /**
     * Read-only: XMLBeans would also generate setters for MatchType and OID.
     */
    public boolean isSetMatchType()
    {
        return isSetAttribute("MatchType");
    }

    /** the MatchType attribute, a QName such as wssp:Exact */
    public QName getMatchType()
    {
        return attributeQName("MatchType");
    }

    /** the OID attribute */
    public String getOID()
    {
        return attributeText("OID");
    }
}
