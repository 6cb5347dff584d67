// Stand-in for the generated XML binding class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wssp:MessageParts: an expression in some dialect (Dialect attribute, XPath 1.0 when absent) selecting the parts of the message, and the Signer URIs it applies to.
 */
public class XPathSoap extends BoundXmlObject
{
    private static final String DEFAULT_DIALECT = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    public static final SchemaType type =
        schemaType(SecextNames.type("XPathSoap"), null, XPathSoap.class);

    protected XPathSoap(XmlObject xml)
    {
        super(xml);
    }

    /**
     * Getters only; the XMLBeans class would also have setters for Dialect and Signer.
     */
    public SchemaType schemaType()
    {
        return type;
    }

    /** the Dialect attribute, or the schema's default (XPath 1.0) when absent */
    public String getDialect()
    {
        String dialect = attributeText("Dialect");
        return (dialect == null) ? DEFAULT_DIALECT : dialect.trim();
    }

    /** the Signer attribute, a whitespace-separated list of URIs; null when absent */
    public List getSigner()
    {
        String signer = attributeText("Signer");
        if (signer == null)
        {
            return null;
        }
        List list = new ArrayList();
        StringTokenizer st = new StringTokenizer(signer);
        while (st.hasMoreTokens())
        {
            list.add(st.nextToken());
        }
        return list;
    }
}
