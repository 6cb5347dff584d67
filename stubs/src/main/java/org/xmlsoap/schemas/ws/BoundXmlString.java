// Stand-in for the typed view that the generated XML binding classes (org.xmlsoap.schemas.ws.*) give elements of type xs:string.
package org.xmlsoap.schemas.ws;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;

/**
 * An element whose schema type is xs:string, read and written as its text.
 */
public class BoundXmlString extends BoundXmlObject implements XmlString
{
    protected BoundXmlString(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return XmlString.type;
    }

    public String getStringValue()
    {
        return text();
    }

    public String stringValue()
    {
        return text();
    }

    public void setStringValue(String value)
    {
        XmlCursor c = m_xml.newCursor();
        try
        {
            c.setTextValue(value);
        }
        finally
        {
            c.dispose();
        }
    }

    public void set(String value)
    {
        setStringValue(value);
    }
}
