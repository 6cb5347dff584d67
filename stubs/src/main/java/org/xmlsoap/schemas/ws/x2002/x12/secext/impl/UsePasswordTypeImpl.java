// Stand-in for the generated XML binding implementation class of the WS-Security 2002/12 (secext) policy schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2002.x12.secext.impl;

import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2002.x12.secext.UsePasswordType;

/**
 * The object made for each wssp:UsePassword element.
 */
public class UsePasswordTypeImpl extends UsePasswordType
{
    /**
     * XMLBeans impl constructors take a SchemaType; this one wraps an XmlObject.
     */
    public UsePasswordTypeImpl(XmlObject xml)
    {
        super(xml);
    }
}
