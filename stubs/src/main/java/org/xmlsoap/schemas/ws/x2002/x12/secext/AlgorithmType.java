// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:Algorithm: the algorithm's kind (Type attribute, a QName such as wssp:AlgEncryption) and its URI.
 */
public class AlgorithmType extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(SecextNames.type("AlgorithmType"), null, AlgorithmType.class);

    protected AlgorithmType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    /** the Type attribute, a QName resolved against the namespaces in scope */
    public QName getType()
    {
        return attributeQName("Type");
    }

    /** the URI attribute naming the algorithm */
    public String getURI()
    {
        return attributeText("URI");
    }
}
