// Stand-in for the typed view that the generated XML binding classes (org.xmlsoap.schemas.ws.*) give elements of open content.
package org.xmlsoap.schemas.ws;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

/**
 * An element of open content (such as wssp:Claims) whose own children are still typed by their
 * element names when selected.
 */
public class BoundAnyType extends BoundXmlObject
{
    protected BoundAnyType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return XmlObject.type;
    }
}
