// Stand-in for the generated XML binding class of the WS-Policy 2004/09 schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2004.x09.policy;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * wsp:OperatorContentType, the content of wsp:Policy, wsp:All and wsp:ExactlyOne: any mix of
 * nested Policy, All, ExactlyOne, PolicyReference and assertion elements.
 */
public class OperatorContentType extends BoundXmlObject
{
    public static final String NSURI = "http://schemas.xmlsoap.org/ws/2004/09/policy";

    static final QName QN_POLICY = new QName(NSURI, "Policy");
    static final QName QN_ALL = new QName(NSURI, "All");
    static final QName QN_EXACTLY_ONE = new QName(NSURI, "ExactlyOne");
    static final QName QN_POLICY_REFERENCE = new QName(NSURI, "PolicyReference");

    public static final SchemaType type =
        schemaType(new QName(NSURI, "OperatorContentType"), null, OperatorContentType.class);

    protected OperatorContentType(XmlObject xml)
    {
        super(xml);
    }

    public SchemaType schemaType()
    {
        return type;
    }

    /**
     * XMLBeans also generates sizeOf, set, insert and remove methods for each child list; this
     * stub has only getters and addNew.
     */
    public OperatorContentType[] getPolicyArray()
    {
        return (OperatorContentType[])children(QN_POLICY, OperatorContentType.class);
    }

    public OperatorContentType getPolicyArray(int i)
    {
        return (OperatorContentType)child(QN_POLICY, OperatorContentType.class, i);
    }

    public OperatorContentType addNewPolicy()
    {
        return (OperatorContentType)addNewChild(QN_POLICY, OperatorContentType.class);
    }

    public OperatorContentType[] getAllArray()
    {
        return (OperatorContentType[])children(QN_ALL, OperatorContentType.class);
    }

    public OperatorContentType getAllArray(int i)
    {
        return (OperatorContentType)child(QN_ALL, OperatorContentType.class, i);
    }

    public OperatorContentType addNewAll()
    {
        return (OperatorContentType)addNewChild(QN_ALL, OperatorContentType.class);
    }

    public OperatorContentType[] getExactlyOneArray()
    {
        return (OperatorContentType[])children(QN_EXACTLY_ONE, OperatorContentType.class);
    }

    public OperatorContentType getExactlyOneArray(int i)
    {
        return (OperatorContentType)child(QN_EXACTLY_ONE, OperatorContentType.class, i);
    }

    public OperatorContentType addNewExactlyOne()
    {
        return (OperatorContentType)addNewChild(QN_EXACTLY_ONE, OperatorContentType.class);
    }

    /**
     * Unlike XMLBeans, there is no indexed getter or addNewPolicyReference here.
     */
    public PolicyReferenceDocument.PolicyReference[] getPolicyReferenceArray()
    {
        return (PolicyReferenceDocument.PolicyReference[])children(QN_POLICY_REFERENCE,
                                                                   PolicyReferenceDocument.PolicyReference.class);
    }
}
