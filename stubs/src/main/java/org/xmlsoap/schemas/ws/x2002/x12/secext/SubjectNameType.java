// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:SubjectName: the text is the subject name required of the token, compared as MatchType says.
 */
public class SubjectNameType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("SubjectNameType"), null, SubjectNameType.class);

    protected SubjectNameType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }


    public boolean isSetMatchType()
    {
        return isSetAttribute("MatchType");
    }

    /** the MatchType attribute, a QName such as wssp:Prefix */
    public QName getMatchType()
    {
        return attributeQName("MatchType");
    }
}
