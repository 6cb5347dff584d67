/*
 * Computes the WS-Policy for WSDL subjects: a service, an endpoint, an operation, and an
 * operation's input, output or fault message. For each subject it collects policy from every WSDL
 * component that feeds it and merges the results. Policy comes from two sources. One is
 * wsp:PolicyReference extensibility elements, gathered by the private list scanner and
 * dereferenced against the WSDL context. The other is the PolicyURIs extension attribute, read by
 * retrievePolicyUrls and fetched by URL. The get*Policy methods return XMLBeans PolicyDocument
 * results combined with WSPUtils.merge, while the getEffective* methods fold
 * org.apache.ws.policy.Policy objects with Policy.merge, starting from empty policies; separately,
 * wsdl2soap uses Axis to build a SOAP request and main chains it with WSDL loading and a dispatch
 * context to print merged policies.
 */
package com.bradetec.wspa;

import com.bradetec.net.http.ws.WSDLHelper;
import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsdl.WSDLUtils;
import com.bradetec.wsdl.extensions.wsp.WSPConstants;
import com.bradetec.wsdl.extensions.wsp.WSPPolicyReference;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicy2002Exception;
import com.bradetec.wsp.WSPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.AttributeExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.client.Call;
import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/**
 * This utility class contains various functions related to accessing, processing having to do with processing WSDL and WS-Policy.
 *
 */
public class WSPAUtils {
    /**
     * Returns the service policy for the specified WSDL service. This is composed of
     * a combination of one or more WSP Policy References and then the dereferenced policy
     * documents from the whole of the WSDL context.
     * @param wctx the wsdl context
     * @param svc the service
     * @exception ParserConfigurationException
     * @exception XmlException
     * @exception SAXException
     * @exception PolicyException
     * @exception IOException
     * @return The service policy, or null if none applies
     */

    public static PolicyDocument getServicePolicy(WSDLContext wctx, Service svc)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {
        // The empty document created here is replaced by the merge result below, so the method
        // returns whatever WSPUtils.merge yields for the dereferenced references.
        PolicyDocument svcPolicyDoc = WSPUtils.newPolicyDocument();
        // Note that all service policy references are combined
        // into a single policy document. This is done so that
        // later only one document must be managed or processed

        WSPPolicyReference[] svcPolicyRefs = getPolicyReferences(svc);
        // Dereferencing resolves each wsp:PolicyReference against the whole WSDL context; a
        // service with no references yields a zero-length array. Only reference elements are
        // consulted at service level, never the PolicyURIs attribute.
        PolicyDocument[] svcPolicyDocs = WSPUtils.dereference(wctx, svcPolicyRefs);
        svcPolicyDoc = (PolicyDocument)WSPUtils.merge(svcPolicyDocs);

        return svcPolicyDoc;
    }

    /**
     * Returns the endpoint policy for the specified WSDL port within a service.  This is composed of
     * a combination of one or more WSP Policy References and then the dereferenced policy
     * documents from the whole of the WSDL context.
     * @param wctx the wsdl context
     * @param port the port
     * @exception ParserConfigurationException
     * @exception XmlException
     * @exception SAXException
     * @exception PolicyException
     * @exception IOException
     * @return The endpoint policy, or null if none applies
     */
    public static PolicyDocument getEndpointPolicy(WSDLContext wctx, Port port)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {
        // Endpoint policy draws on three components: the port and its binding contribute
        // wsp:PolicyReference elements, while the binding's portType contributes only documents
        // named by its PolicyURIs attribute.
        PolicyDocument combinedPortPolicies;
        // Note that all port policies are combined
        // into a single policy document. This is done so that
        // later only one document must be managed or processed

        WSPPolicyReference[] portPolicyRefs = getPolicyReferences(port);
        PolicyDocument[] portPolicyDocs = WSPUtils.dereference(wctx, portPolicyRefs);
        combinedPortPolicies = WSPUtils.merge(portPolicyDocs);

        // port.getBinding() is used without a null check, so the port must have a binding, and
        // that binding must have a portType for the lookup that follows.
        WSPPolicyReference[] bindingPolicyRefs = getPolicyReferences(port.getBinding());
        PolicyDocument[] bindingPolicyDocs = WSPUtils.dereference(wctx, bindingPolicyRefs);

        PolicyDocument combinedBindingPolicies = WSPUtils.merge(bindingPolicyDocs);
        // Each PolicyURIs list entry on the portType is fetched as one whole URL string by the
        // private list overload.
        PolicyDocument[] portTypePolicyDocs = getPolicyDocuments(wctx, port.getBinding().getPortType());
        PolicyDocument combinedPortTypePolicies = WSPUtils.merge(portTypePolicyDocs);

        // Binding and portType documents are merged first, and that result is merged with the port
        // documents, so the argument order is port, then binding, then portType.
        PolicyDocument endpointSubjectPolicy = WSPUtils.merge(combinedPortPolicies,
                    WSPUtils.merge(combinedBindingPolicies, combinedPortTypePolicies));
        return endpointSubjectPolicy;
    }

    /**
     * Operation policy combines three inputs: the binding operation's wsp:PolicyReference
     * elements, the documents named by the binding operation's own PolicyURIs attribute, and those
     * named by the portType operation's PolicyURIs attribute.
     */
    public static PolicyDocument getOperationPolicy(WSDLContext wctx, BindingOperation bindingOp)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        //
        //  Get the policy references from the binding operation. This represents policy references made a the
        //  binding level to PortType components. (operation, input and output)
        //

        WSPPolicyReference[] bindingOpPolicyRefs = getPolicyReferences(bindingOp);
        PolicyDocument[] bindingOpPolicyRefDocs = WSPUtils.dereference(wctx, bindingOpPolicyRefs);
        PolicyDocument combinedBindingOpRefPolicies = WSPUtils.merge(bindingOpPolicyRefDocs);

        // End of binding operation policies assembly
        //
        // Get the operation out of the binding op and then get the policy
        // references from the operation info
        //

        PolicyDocument[] bindingOpPolicies = getPolicyDocuments(wctx, bindingOp);
        // Unlike the reference lookup above, this reads the PolicyURIs extension attribute of the
        // binding operation itself; when the attribute is absent the lookup yields an empty array.
        PolicyDocument combinedBindingOpPolicies = WSPUtils.merge(bindingOpPolicies);

        //
        // Get the operation from the binding operation. This represents the base
        // level policies that can be made against the portType and include the concrete
        // attributes
        //

        PolicyDocument[] opPolicies = new PolicyDocument[0];
        // If the binding operation has no portType operation, the empty array set above is kept,
        // so the merge below still receives a non-null array.
        Operation op = bindingOp.getOperation();
        if (op != null) {
            opPolicies = getPolicyDocuments(wctx, op);
        }
        PolicyDocument combinedOpPolicies = WSPUtils.merge(opPolicies);

        // End of operation policies assembly.
        // Merge together all of the operation related Policy documents
        //

        PolicyDocument operationSubjectPolicy = WSPUtils.merge(combinedBindingOpRefPolicies,
                                                            WSPUtils.merge(combinedBindingOpPolicies,
                                                                        combinedOpPolicies));
        return operationSubjectPolicy;
    }

    /**
     * Input message policy combines the binding input's references, the portType input's
     * PolicyURIs documents, and the PolicyURIs documents of the message that input refers to.
     */
    public static PolicyDocument getInputMessagePolicy(WSDLContext wctx, BindingInput bin, Input in)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException,
            org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        // This empty document is overwritten by the final merge, so it only matters if an
        // exception escapes before that point, and then it is never returned.
        PolicyDocument messageSubjectPolicy = WSPUtils.newPolicyDocument();

        //
        // Get the policy references for the binding input policies
        //
        WSPPolicyReference[] bindingInputPolicyRefs = getPolicyReferences(bin);
        PolicyDocument[] bindingInputPolicyDocs = WSPUtils.dereference(wctx, bindingInputPolicyRefs);
        PolicyDocument combinedBindingInputPolicies = WSPUtils.merge(bindingInputPolicyDocs);

        // Get the policy references from the input object

        PolicyDocument[] inputPolicies = getPolicyDocuments(wctx, in);
        PolicyDocument combinedInputPolicies = WSPUtils.merge(inputPolicies);

        //
        // Get the policy references from the message associated with the input. This is actually a component
        // of the portType.
        //

        Message msg = in.getMessage();
        // Defaults to an empty array so that an input without a message contributes no documents
        // instead of failing.
        PolicyDocument[] messagePolicies = new PolicyDocument[0];
        if (msg != null) {
            messagePolicies = getPolicyDocuments(wctx, msg);
        }
        PolicyDocument combinedMessagePolicies = WSPUtils.merge(messagePolicies);

        // End of input message policies assembly.
        // Merge together all of the input message related Policy documents
        //

        messageSubjectPolicy = WSPUtils.merge(combinedBindingInputPolicies, WSPUtils.merge(combinedInputPolicies, combinedMessagePolicies));
        return messageSubjectPolicy;
    }

    /**
     * Either parameter may be null. A missing binding output or portType output leaves its
     * combined documents null, and those nulls are passed straight into the final two-argument
     * merges.
     */
    public static PolicyDocument getOutputMessagePolicy(WSDLContext wctx, BindingOutput bout, Output out)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        PolicyDocument combinedBindingOutputPolicies = null;

        if (bout != null) {
            //
            // Get the policy references for the binding output policies
            //
            WSPPolicyReference[] bindingOutputPolicyRefs = getPolicyReferences(bout);
            PolicyDocument[] bindingOutputPolicyDocs = WSPUtils.dereference(wctx, bindingOutputPolicyRefs);
            combinedBindingOutputPolicies = WSPUtils.merge(bindingOutputPolicyDocs);
        }

        PolicyDocument combinedOutputPolicies = null;
        PolicyDocument combinedMessagePolicies = null;

        if (out != null) {
            //
            // Get the policy references from the output component of the portType
            //

            PolicyDocument[] outputPolicyDocs = getPolicyDocuments(wctx, out);
            // out.getMessage() is passed on unchecked. A null message still works because
            // retrievePolicyUrls returns null for a null component, and the list overload turns
            // that into an empty array.
            combinedOutputPolicies = WSPUtils.merge(outputPolicyDocs);

            //
            // Get the policy references from the message component of the portType
            //

            PolicyDocument[] messagePolicyDocs = getPolicyDocuments(wctx, out.getMessage());
            combinedMessagePolicies = WSPUtils.merge(messagePolicyDocs);
        }

        // End of output message policies assembly.
        // Merge together all of the output message related Policy documents
        //

        return WSPUtils.merge(combinedBindingOutputPolicies, WSPUtils.merge(combinedOutputPolicies, combinedMessagePolicies));
    }

    /**
     * Neither bfault nor fault is checked for null: both must be present, since bfault's
     * extensibility elements and fault.getMessage() are read directly. The message itself may be
     * null for the same reason as in the output case.
     */
    public static PolicyDocument getFaultMessagePolicy(WSDLContext wctx, BindingFault bfault, Fault fault)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException,
            org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        WSPPolicyReference[] bindingFaultPolicyRefs = getPolicyReferences(bfault);
        PolicyDocument[] bindingFaultPolicyDocs = WSPUtils.dereference(wctx, bindingFaultPolicyRefs);
        PolicyDocument combinedBindingFaultPolicies = WSPUtils.merge(bindingFaultPolicyDocs);

        //
        // Get the policy references from the fault component of the portType
        //

        PolicyDocument[] faultPolicyDocs = getPolicyDocuments(wctx, fault);
        PolicyDocument combinedFaultPolicies = WSPUtils.merge(faultPolicyDocs);

        //
        // Get the policy references from the message component of the portType
        //

        PolicyDocument[] messagePolicyDocs = getPolicyDocuments(wctx, fault.getMessage());
        PolicyDocument combinedMessagePolicies = WSPUtils.merge(messagePolicyDocs);

        // End of fault message policies assembly.
        // Merge together all of the fault message related Policy documents
        //

        return WSPUtils.merge(combinedBindingFaultPolicies, WSPUtils.merge(combinedFaultPolicies, combinedMessagePolicies));
    }

    public static Operation getMessageOperation(Definition def, Port port, SOAPBody body) {

        Binding binding = port.getBinding();
        binding.getPortType();

        Iterator bodyElements = body.getChildElements();
        while (bodyElements.hasNext()) {
            SOAPBodyElement element = (SOAPBodyElement)bodyElements.next();
            //
            // Have to match up the details to look at the wsdl:operation in the portType
            //
        }
        return null;
    }

    /**
     * Looks the service up by qualified name in the definition and scans its extensibility
     * elements for policy references.
     */
    public static WSPPolicyReference[] getServicePolicyReferences(Definition def, QName service) {
        Service svc = def.getService(service);
        return getPolicyReferences(svc);
    }

    /**
     * These public overloads differ only in which component's extensibility element list they hand
     * to the shared scanner below.
     */
    public static WSPPolicyReference[] getPolicyReferences(Service svc) {
        return getPolicyReferences(svc.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(Port port) {
        return getPolicyReferences(port.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(Binding binding) {
        return getPolicyReferences(binding.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(BindingInput input) {
        return getPolicyReferences(input.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(BindingOutput output) {
        return getPolicyReferences(output.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(BindingFault fault) {
        return getPolicyReferences(fault.getExtensibilityElements());
    }

    public static WSPPolicyReference[] getPolicyReferences(BindingOperation bindingOp) {
        return getPolicyReferences(bindingOp.getExtensibilityElements());
    }

    /**
     * Keeps only elements whose element type equals the wsp:PolicyReference QName, in list order.
     * The cast requires that such elements were deserialized as WSPPolicyReference by the WSDL
     * reader.
     */
    private static WSPPolicyReference[] getPolicyReferences(List extElements) {
        List policyRefs = new ArrayList();

        Iterator iter = extElements.iterator();
        while (iter.hasNext()) {
            ExtensibilityElement ext = (ExtensibilityElement)iter.next();
            if (ext.getElementType().equals(WSPConstants.QNAME_ELEMENT_WSP_POLICYREFERENCE)) {
                policyRefs.add((WSPPolicyReference)ext);
            }
        }

        // An empty or non-matching list gives a zero-length array, never null. The
        // effective-policy loops depend on this for their length checks.
        WSPPolicyReference[] refs = new WSPPolicyReference[policyRefs.size()];
        policyRefs.toArray(refs);
        return refs;
    }

    /**
     * Simple local overloading
     */
    private static PolicyDocument[] getPolicyDocuments(WSDLContext wctx, AttributeExtensible aext)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        // A null component or a missing PolicyURIs attribute gives a null list, which the list
        // overload below turns into an empty array.
        List listOfUrls = retrievePolicyUrls(aext);
        return getPolicyDocuments(wctx, listOfUrls);
    }

    /**
     * Each list entry is passed whole as a single URL: entries are not split on whitespace as
     * deferencePolicyURIs does. Fetched documents are added without a null check, so the array
     * mirrors the list one-to-one.
     */
    private static PolicyDocument[] getPolicyDocuments(WSDLContext wctx, List listOfUrls)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {
        List policies = new ArrayList();
        if (listOfUrls != null) {
            Iterator iter = listOfUrls.iterator();
            while (iter.hasNext()) {
                String url = (String)iter.next();
                PolicyDocument policy = WSPUtils.getPolicyDocumentFromURL(wctx, url);
                policies.add(policy);
            }
        }
        PolicyDocument[] result = new PolicyDocument[policies.size()];
        policies.toArray(result);
        return result;
    }

    /**
     * Effective service policy starts from an empty Policy and folds in each reference's resolved
     * Policy in order. References that resolve to null are skipped, so a service without usable
     * references yields an empty Policy, not null.
     */
    public static org.apache.ws.policy.Policy getEffectiveServicePolicy(WSDLContext wctx, Service svc)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        // A set of wsp policy references
        WSPPolicyReference[] svcPolicyRefs = getPolicyReferences(svc);

        // Policy.merge returns a new combined value that is reassigned on each pass; the cast
        // narrows the result back to Policy.
        org.apache.ws.policy.Policy mergedPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < svcPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = svcPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedPolicy = (org.apache.ws.policy.Policy)mergedPolicy.merge(p);
            }
        }

        return mergedPolicy;
    }

    /**
     * Effective endpoint policy folds port references and binding references separately, each
     * starting from an empty Policy. It then merges them with the portType's PolicyURIs policy in
     * port, binding, portType order.
     */
    public static org.apache.ws.policy.Policy getEffectiveEndpointPolicy(WSDLContext wctx, Port port)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        //  Get any WSP policy references under a port

        WSPPolicyReference[] portPolicyRefs = getPolicyReferences(port);
        org.apache.ws.policy.Policy mergedPortPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < portPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = portPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedPortPolicy = (org.apache.ws.policy.Policy)mergedPortPolicy.merge(p);
            }
        }

        // Get any WSP policy references under a binding

        WSPPolicyReference[] bindingPolicyRefs = getPolicyReferences(port.getBinding());
        org.apache.ws.policy.Policy mergedBindingPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < bindingPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = bindingPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedBindingPolicy = (org.apache.ws.policy.Policy)mergedBindingPolicy.merge(p);
            }
        }

        // deferencePolicyURIs is called in merge mode, so policies[0] always exists. With no
        // PolicyURIs on the portType, it is the empty Policy created inside that method.
        AttributeExtensible portType = (AttributeExtensible)port.getBinding().getPortType();
        Policy[] policies = deferencePolicyURIs(wctx, portType, true);

        org.apache.ws.policy.Policy mergedPortTypePolicy = policies[0];

        // Chained merges apply left to right: port with binding first, and that result with the
        // portType policy.
        return (org.apache.ws.policy.Policy)mergedPortPolicy.merge(mergedBindingPolicy).merge(mergedPortTypePolicy);
    }

    /**
     * Effective operation policy merges the binding operation's resolved references with the
     * policy named by the portType operation's PolicyURIs attribute.
     */
    public static org.apache.ws.policy.Policy getEffectiveOperationPolicy(WSDLContext wctx, BindingOperation bindingOp)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        // Get any WSP policy references under the binding
        WSPPolicyReference[] bindingOpPolicyRefs = getPolicyReferences(bindingOp);
        org.apache.ws.policy.Policy mergedBindingOpPolicy = new org.apache.ws.policy.Policy();

        for (int i = 0; i < bindingOpPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = bindingOpPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedBindingOpPolicy = (org.apache.ws.policy.Policy)mergedBindingOpPolicy.merge(p);
            }
        }
        //
        // Now look at the operation element which lives in the portType
        //
        Operation op = bindingOp.getOperation();
        // A null portType operation is tolerated: casting null succeeds, and retrievePolicyUrls
        // returns null for it, so policies[0] is then an empty Policy.
        Policy[] policies = deferencePolicyURIs(wctx, (AttributeExtensible)op, true);

        org.apache.ws.policy.Policy mergedPortTypeOpPolicy = policies[0];

        return (org.apache.ws.policy.Policy)mergedBindingOpPolicy.merge(mergedPortTypeOpPolicy);
    }

    /**
     * Effective input policy merges, in order, the binding input's resolved references, the
     * portType input's PolicyURIs policy and its message's PolicyURIs policy.
     */
    public static org.apache.ws.policy.Policy getEffectiveInputMessagePolicy(WSDLContext wctx, BindingInput bindingInput, Input input)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException,
            org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        //
        // Start with the binding input object to retrieve all WSP POlicy References
        //

        WSPPolicyReference[] bindingInputPolicyRefs = getPolicyReferences(bindingInput);
        org.apache.ws.policy.Policy mergedBindingInputPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < bindingInputPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = bindingInputPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedBindingInputPolicy = (org.apache.ws.policy.Policy)mergedBindingInputPolicy.merge(p);
            }
        }

        // Merge mode guarantees exactly one element, so indexing [0] cannot go out of bounds even
        // when the input has no PolicyURIs.
        Policy[] policies = deferencePolicyURIs(wctx, (AttributeExtensible)input, true);
        org.apache.ws.policy.Policy mergedInputPolicy = policies[0];

        Message msg = input.getMessage();

        // The message may be null. retrievePolicyUrls then yields null, and this step contributes
        // an empty Policy.
        policies = deferencePolicyURIs(wctx, (AttributeExtensible)msg, true);
        org.apache.ws.policy.Policy mergedMessagePolicy = policies[0];

        return (org.apache.ws.policy.Policy)mergedBindingInputPolicy.merge(mergedInputPolicy).merge(mergedMessagePolicy);
    }

    /**
     * Same assembly as the input case, applied to the binding output, the portType output and the
     * output's message. A null message again contributes an empty Policy.
     */
    public static org.apache.ws.policy.Policy getEffectiveOutputMessagePolicy(WSDLContext wctx, BindingOutput bindingOutput, Output output)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException,
            org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        //
        // Start with the binding output object to retrieve all WSP POlicy References
        //
        WSPPolicyReference[] bindingOutputPolicyRefs = getPolicyReferences(bindingOutput);
        org.apache.ws.policy.Policy mergedBindingOutputPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < bindingOutputPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = bindingOutputPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedBindingOutputPolicy = (org.apache.ws.policy.Policy)mergedBindingOutputPolicy.merge(p);
            }
        }

        Policy[] policies = deferencePolicyURIs(wctx, (AttributeExtensible)output, true);
        org.apache.ws.policy.Policy mergedOutputPolicy = policies[0];

        Message msg = output.getMessage();

        policies = deferencePolicyURIs(wctx, (AttributeExtensible)msg, true);
        org.apache.ws.policy.Policy mergedMessagePolicy = policies[0];

        return (org.apache.ws.policy.Policy)mergedBindingOutputPolicy.merge(mergedOutputPolicy).merge(mergedMessagePolicy);
    }
    /**
     * Same assembly for faults: binding fault references, then the portType fault's PolicyURIs
     * policy, then its message's PolicyURIs policy.
     */
    public static org.apache.ws.policy.Policy getEffectiveFaultMessagePolicy(WSDLContext wctx, BindingFault bindingFault, Fault fault)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException,
            org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        //
        // Start with the binding fault object to retrieve all WSP POlicy References
        //
        WSPPolicyReference[] bindingFaultPolicyRefs = getPolicyReferences(bindingFault);
        org.apache.ws.policy.Policy mergedBindingFaultPolicy = new org.apache.ws.policy.Policy();
        for (int i = 0; i < bindingFaultPolicyRefs.length; i++) {
            org.apache.ws.policy.Policy p = bindingFaultPolicyRefs[i].getPolicy(wctx);
            if (p == null) {
                continue;
            }
            else {
                mergedBindingFaultPolicy = (org.apache.ws.policy.Policy)mergedBindingFaultPolicy.merge(p);
            }
        }

        Policy[] policies = deferencePolicyURIs(wctx, (AttributeExtensible)fault, true);
        org.apache.ws.policy.Policy mergedFaultPolicy = policies[0];

        Message msg = fault.getMessage();

        policies = deferencePolicyURIs(wctx, (AttributeExtensible)msg, true);
        org.apache.ws.policy.Policy mergedMessagePolicy = policies[0];

        return (org.apache.ws.policy.Policy)mergedBindingFaultPolicy.merge(mergedFaultPolicy).merge(mergedMessagePolicy);
    }

    /**
     * Fetches every policy named in the component's PolicyURIs attribute. With merge true it
     * returns a one-element array holding the fold of all fetched policies, which is the empty
     * Policy if none were found. With merge false it returns only the non-null policies, possibly
     * a zero-length array.
     */
    private static Policy[] deferencePolicyURIs(WSDLContext wctx, AttributeExtensible attrs, boolean merge)
            throws javax.xml.parsers.ParserConfigurationException,
            org.apache.xmlbeans.XmlException, org.xml.sax.SAXException,
            PolicyException,
            java.io.IOException {

        List listOfUrls = retrievePolicyUrls(attrs);
        List policies = new ArrayList();
        org.apache.ws.policy.Policy mergedPolicy = new org.apache.ws.policy.Policy();

        if (listOfUrls != null) {
            Iterator iter = listOfUrls.iterator();
            while (iter.hasNext()) {
                String urls = (String)iter.next();
                // Each list entry is split on whitespace, so one entry such as "a.xml b.xml"
                // yields two tokens and two separate fetches.
                StringTokenizer st = new StringTokenizer(urls);
                while (st.hasMoreTokens()) {
                    org.apache.ws.policy.Policy policy = WSPUtils.getPolicyFromURL(wctx, st.nextToken());
                    // A URL whose fetch returns null is skipped in both modes, so it neither
                    // breaks the fold nor leaves a null slot in the array.
                    if (policy != null) {
                        if (merge) {
                            mergedPolicy = (org.apache.ws.policy.Policy)mergedPolicy.merge(policy);
                        } else {
                            policies.add(policy);
                        }
                    }
                }
            }
        }

        Policy[] result = null;
        // The merge flag decides the array's shape: exactly one element in merge mode, one element
        // per fetched policy otherwise.
        if (merge) {
            result = new Policy[1];
            result[0] = mergedPolicy;

        } else {
            result = new Policy[policies.size()];
            policies.toArray(result);
        }
        return result;
    }

    private static List retrievePolicyUrls(AttributeExtensible attrs) {
        List listOfUrls = null;
        if (attrs != null) {
            // Returns null when attrs is null or when getExtensionAttribute gives null for the
            // PolicyURIs QName. Every caller checks for null before iterating.
            listOfUrls = (List)attrs.getExtensionAttribute(WSPConstants.QNAME_ATTRIBUTE_WSP_POLICYURIS);
        }
        return listOfUrls;
    }


    /**
     * This method will take the WSDL Service, Port, Operation name and with
     * a set of parameters will create a SOAPMessage using Axis.
     * @param serviceName The service name, either prefix qualified or in the form {uri}localname
     */

    public static SOAPMessage wsdl2soap(String wsdlLocation, String serviceName, String portName, String operationName, Object[] parameters, QName[] headers)
            throws Exception {

        // pos is reused for both name parses below. The pre-increment inside each substring call
        // moves it past the closing brace.
        int pos = -1;

        QName serviceQName = null;
        // A name such as "{urn:x}Svc" has its brace at index 6, giving namespace substring(1,6) =
        // "urn:x" and local part substring(7) = "Svc". The opening brace is assumed to sit at
        // index 0.
        if ((pos = serviceName.indexOf("}")) != -1) {
            serviceQName = new QName(serviceName.substring(1,pos), serviceName.substring(++pos));
        }
        else {
            // Without a brace, the whole string becomes the local part with no namespace. A prefix
            // such as "tns:Svc" is therefore kept as part of the local name.
            serviceQName = new QName(serviceName);
        }

        org.apache.axis.client.Service service = new org.apache.axis.client.Service(wsdlLocation, serviceQName);

        QName portQName = null;
        if ((pos = portName.indexOf("}")) != -1) {
            portQName = new QName(portName.substring(1,pos), portName.substring(++pos));
        }
        else {
            portQName = new QName(portName);
        }


        // Axis resolves the port and operation against the WSDL loaded into the service, so both
        // names must match entries in that document.
        Call call = (Call)service.createCall(portQName, operationName);

        // The request is sent to a fixed local address, and exceptions from the dispatch are
        // swallowed. The method then reads the request back from the call's message context, so
        // that context must still hold the built message after a failed send.
        call.setTargetEndpointAddress(new URL("http://127.0.0.1:9999"));

        try {
            call.invoke(parameters);
        }
        catch (Exception ex) {
            // Ignore errors on this dispatch
        }

        // A non-empty headers array replaces the default headers. Each QName becomes one header
        // element named by its local part, prefix and namespace, with mustUnderstand off.
        if (headers != null && headers.length > 0) {
            for (int i = 0; i < headers.length; i++) {
                SOAPFactory soapFactory = SOAPFactory.newInstance();
                SOAPHeader header = call.getMessageContext().getRequestMessage().getSOAPHeader();
                SOAPHeaderElement wsaAction = header.addHeaderElement(soapFactory.createName(headers[i].getLocalPart(), headers[i].getPrefix(), headers[i].getNamespaceURI()));
                // The text content is the QName's string form, which is "{namespace}local" when a
                // namespace is set.
                wsaAction.addTextNode(headers[i].toString());
                wsaAction.setMustUnderstand(false);
            }
        }
        else {
            SOAPFactory soapFactory = SOAPFactory.newInstance();
            SOAPHeader header = call.getMessageContext().getRequestMessage().getSOAPHeader();
            // The default branch adds headers only when the request message already has a SOAP
            // header. Otherwise the message is returned without them.
            if (header != null) {
                // The addressing Action header carries the call's SOAPAction URI as its text.
                SOAPHeaderElement wsaAction = header.addHeaderElement(soapFactory.createName("Action", "wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing"));
                wsaAction.addTextNode(call.getSOAPActionURI());
                wsaAction.setMustUnderstand(false);

                // A second header carries "Application Id: " followed by the current time in
                // milliseconds.
                SOAPHeaderElement appHeader = header.addHeaderElement(soapFactory.createName("Id", "app", "http://www.foo.com/application"));
                appHeader.addTextNode("Application Id: " + System.currentTimeMillis());
                appHeader.setMustUnderstand(false);
            }
        }

        // The returned object is the request message held in the call's message context, including
        // any headers added above.
        return call.getMessageContext().getRequestMessage();
    }

    /**
     * This is to test both WSDLContext, WS-Policy and SOAPMessage functionality as a whole
     */
    public static void main(String[] argv) {
        // Expects at least four arguments: WSDL URL, service name, port name and operation name.
        // Any further arguments become string parameters for the operation.
        try {
            String wsdlURL = argv[0];
            String service = argv[1];
            String port = argv[2];
            String operation = argv[3];
            // With six arguments, parameterCount is 2, and argv[4] and argv[5] are copied into
            // parameters[0] and parameters[1].
            int parameterCount = argv.length - 4;
            String[] parameters = new String[parameterCount];

            int index = 0;
            for (int i = 4; i < argv.length; i++) {
                parameters[index++] = argv[i];
            }

            // Leaving headers null makes wsdl2soap take its default-header branch.
            QName[] headerQNames = null;

            SOAPMessage msg = WSPAUtils.wsdl2soap(wsdlURL, service, port, operation, parameters, headerQNames);
            // The cast relies on Axis returning its own Message type, which provides the SOAP part
            // as a string.
            System.out.println("SOAP message to be dispatched:\n" + ((org.apache.axis.Message)msg).getSOAPPartAsString());

            // The WSDL is read a second time, independently of Axis, to get a definition for the
            // namespace scan and the address lookup.
            InputStream wsdlIs = new URL(wsdlURL).openStream();

            WSDLHelper wsdlHelper = new WSDLHelper(wsdlIs);

            String sp2005 = new String("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
            String sp2002 = new String("http://schemas.xmlsoap.org/ws/2002/12/secext");

            // Prints every namespace declared in the WSDL, and prints an extra line when one
            // matches either security-policy namespace, compared case-insensitively.
            Iterator iter = wsdlHelper.getDefinition().getNamespaces().values().iterator();
            while (iter.hasNext()) {
                String ns = (String)iter.next();
                System.out.println("Namespace " + ns + " in scope...");
                if (ns.equalsIgnoreCase(sp2002)) {
                    System.out.println("Namespace " + sp2002 + " in scope...");
                }

                if (ns.equalsIgnoreCase(sp2005)) {
                    System.out.println("Namespace " + sp2005 + " in scope...");
                }
            }

            int pos = -1;
            QName serviceQName = null;
            // Same brace parsing as in wsdl2soap, repeated here because the service must be found
            // in the definition by QName.
            if ((pos = service.indexOf("}")) != -1) {
                serviceQName = new QName(service.substring(1,pos), service.substring(++pos));
            }
            else {
                serviceQName = new QName(service);
            }

            String portLN = port;
            // Service.getPort takes a plain name, so only the local part is kept: "{urn:x}P1"
            // becomes "P1".
            if ((pos = port.indexOf("}")) != -1) {
                portLN = port.substring(++pos);
            }

            // The named service and port must exist in the definition and carry a soap:address;
            // otherwise this lookup chain fails.
            SOAPAddress soapAddress = WSDLUtils.getSOAPAddress(wsdlHelper.getDefinition().getService(serviceQName).getPort(portLN));

            ByteArrayOutputStream wsdlOS = new ByteArrayOutputStream();
            // The definition is serialized to bytes so the WSDLContext receives both the parsed
            // definition and its raw document.
            wsdlHelper.writeWSDL(wsdlOS);

            WSDLContext ctx = new WSDLContext(wsdlURL, wsdlHelper.getDefinition(), wsdlOS.toByteArray());

            // The soap:address refers to the physcial endpoint URL
            String endpointURL = soapAddress.getLocationURI();
            String actionURI = null;

            // The action URI and the third argument are null, so the dispatch context has only the
            // endpoint URL and the built message to go on.
            WSDLContext.RequestDispatchContext disp = ctx.getRequestDispatchContext(endpointURL, actionURI, null, msg);

            PolicyDocument endpointPolicy = disp.getEndpointPolicy();
            PolicyDocument messagePolicy = disp.getMessagePolicy();
            PolicyDocument operationPolicy = disp.getOperationPolicy();

            System.out.println("Merged endpoint policy:\n" + endpointPolicy);
            System.out.println("Merged operation policy:\n" + operationPolicy);
            System.out.println("Merged message policy:\n" + messagePolicy);

            // Endpoint, message and operation policies are merged in that order into a single
            // effective document.
            PolicyDocument[] subjects = {endpointPolicy, messagePolicy, operationPolicy};

            PolicyDocument effective = WSPUtils.merge(subjects);
            System.out.println("Merged effective policy:\n" + effective);

            // A null merge result ends the run before the effective policy is parsed below.
            if (effective == null) {
                return;
            }

            try {
                // Parsing the effective policy decides which security-policy line is printed:
                // success prints the 2005 namespace, and SecurityPolicy2002Exception prints the
                // 2002 one.
                WSPUtils.getPolicy(effective.toString());
                System.out.println("Namespace " + sp2005 + " in scope...");
            }
            catch (SecurityPolicy2002Exception ex) {
                System.out.println("Namespace " + sp2002 + " in scope...");
            }

        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
