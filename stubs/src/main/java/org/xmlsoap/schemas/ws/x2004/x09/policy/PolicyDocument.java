// Stand-in for the generated XML binding class of the WS-Policy 2004/09 schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2004.x09.policy;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Node;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * A document whose root is wsp:Policy.
 */
public class PolicyDocument extends BoundXmlObject
{
    public static final SchemaType type =
        schemaType(null, OperatorContentType.QN_POLICY, PolicyDocument.class);

    protected PolicyDocument(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    public PolicyDocument.Policy getPolicy()
    {
        return (PolicyDocument.Policy)firstChild(OperatorContentType.QN_POLICY, PolicyDocument.Policy.class);
    }

    /** adds the root wsp:Policy of a new document */
    public PolicyDocument.Policy addNewPolicy()
    {
        return (PolicyDocument.Policy)addNewChild(OperatorContentType.QN_POLICY, PolicyDocument.Policy.class);
    }

    /**
     * The wsp:Policy element: operator content with its own attributes (Name, wsu:Id, xml:base).
     */
    public static class Policy extends OperatorContentType
    {
        /**
         * XMLBeans would generate accessors for Name, Id and base; this stub has none.
         */
        public static final SchemaType type = schemaType(null, null, PolicyDocument.Policy.class);

        protected Policy(XmlObject xml)
        {
            super(xml);
        }

        public SchemaType schemaType()
        {
            return type;
        }
    }

    /**
     * XMLBeans also generates parse overloads for File, URL, InputStream and Reader; this stub has
     * only String and Node.
     */
    public static final class Factory
    {
        private Factory()
        {
        }

        public static PolicyDocument newInstance()
        {
            return new PolicyDocument(XmlObject.Factory.newInstance());
        }

        public static PolicyDocument parse(String xml) throws XmlException
        {
            return new PolicyDocument(parseDocument(XmlObject.Factory.parse(xml), OperatorContentType.QN_POLICY));
        }

        public static PolicyDocument parse(Node node) throws XmlException
        {
            return new PolicyDocument(parseDocument(XmlObject.Factory.parse(node), OperatorContentType.QN_POLICY));
        }

        public static PolicyDocument parse(Node node, XmlOptions options) throws XmlException
        {
            return new PolicyDocument(parseDocument(XmlObject.Factory.parse(node, options),
                                                    OperatorContentType.QN_POLICY));
        }
    }
}
