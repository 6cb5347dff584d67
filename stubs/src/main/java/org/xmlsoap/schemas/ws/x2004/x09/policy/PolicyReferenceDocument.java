// Stand-in for the generated XML binding class of the WS-Policy 2004/09 schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2004.x09.policy;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * A document whose root is wsp:PolicyReference; only its element type is used.
 */
public class PolicyReferenceDocument extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(null, OperatorContentType.QN_POLICY_REFERENCE, PolicyReferenceDocument.class);

    protected PolicyReferenceDocument(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    /**
     * The wsp:PolicyReference element, which points at a policy by its URI attribute.
     */
    public static class PolicyReference extends BoundXmlObject
    {
        public static final SchemaType type = schemaType(null, null, PolicyReferenceDocument.PolicyReference.class);

        protected PolicyReference(XmlObject xml)
        {
            super(xml);
        }

        public SchemaType schemaType()
        {
            return type;
        }

        /**
         * Only a getter here; XMLBeans would also generate setURI.
         */
        public String getURI()
        {
            return attributeText("URI");
        }
    }
}
