/*
 * Sets the inbound security policy alternatives on an Axis message context from the response
 * policy string held in an operation context, so that a reply is handled under the policy chosen
 * for its operation. On the client side the operation context comes from a message context
 * property, which PolicyFromJMSHandler sets when a request carries both input and output policies,
 * and it is applied only when the response body holds a non-fault element. On the server side the
 * context is looked up by the queue name of an internally generated WS-Addressing From or ReplyTo
 * URL. A fault removes it from the manager, while a reply applies its policy and stores it on the
 * message context, so that handleServerResponse can call onReply with its key.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.security.policy.Assertion;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPUtils;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicy2002Exception;
import com.bradetec.wsp.WSPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

import progress.message.jclient.Queue;

/**
 * Use the operation context to set up the security policy for replies.
 *
 */
public class PolicyFromOperationContextHandler extends UniversalHandler {
    public PolicyFromOperationContextHandler() {}

    public void handleClientRequest(MessageContext mc) throws AxisFault {
    	debug("PolicyFromOperationContextHandler:handleClientRequest", mc);
    }
    
    public void handleClientResponse(MessageContext mc) throws AxisFault {
		final String operationName = "PolicyFromOperationContextHandler:handleClientResponse:";
        try {
    		debug(operationName, mc);
			OperationContext oc = (OperationContext)mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");
            if (oc == null) return;
            // An empty body or a fault body leaves the response without an inbound policy from
            // this handler.
            if (!isOperationReply(mc.getResponseMessage())) return;
        	policyFromString(oc.getResponsePolicy(), mc);
        } catch (AxisFault af) {
        	throw af;
        } catch (Throwable t) {
        	BrokerComponent.getComponentContext().logMessage("Failure in RM handler:"+t, t, BrokerComponent.getLevelWarning().intValue());
        	throw new AxisFault(t.getMessage());
        }
    } 

    public void handleServerRequest(MessageContext mc) throws AxisFault {
		final String operationName = "PolicyFromOperationContextHandler:handleServerRequest:";
        try {
    		debug(operationName, mc);
    		// Precondition: the request came in over HTTP with a WSHttpInRequest stored under this
    		// key.
    		WSHttpInRequest wsreq = (WSHttpInRequest)mc.getProperty("com.bradetec.net.http.HttpInRequest");
            String fullRequestURL = wsreq.getRequest().getRequestURI();
            Destination d = null;
            
            // Only URLs recognised as internally generated From or ReplyTo addresses are mapped
            // back to a destination. Any other URL leaves d null and ends processing.
            if (AddressBinder.isInternallyGeneratedWSAFrom(fullRequestURL)
                    || AddressBinder.isInternallyGeneratedWSAReplyTo(fullRequestURL)) { 
            	d = AddressBinder.getWSADestination(fullRequestURL);
            } 
            if (d == null) return;
            
            // get the queue name if possible.  If not possible, there is no operation context to look up:
            String key = null;
            // Only a queue supplies a name to use as the lookup key; any other destination type
            // ends processing here.
            if (d instanceof Queue)
                key = ((Queue)d).getName();
            if (key == null) return;
            OperationContext oc = 
            	OperationContextManager.getOperationContextManager().getOperationContext(key);
            if(oc == null) return;
            // The fault test runs first, so a faulted operation has its context removed and gets
            // no reply policy.
            if (isOperationFault(mc.getRequestMessage())) {
                OperationContextManager.getOperationContextManager().removeOperationContext(oc,true);
            } else if (isOperationReply(mc.getRequestMessage())) { 
                // The policy is applied before the context is stored, and handleServerResponse
                // later reads the stored context to call onReply.
                policyFromString(oc.getResponsePolicy(), mc);
                mc.setProperty("COM_SONIC_WS_OPERATION_CONTEXT", oc);
			} else {
				// A null or empty body matches neither test and leaves the context in the manager
				// untouched.
				return; // this is not a fault or reply
			}            
		} catch (AxisFault af) {
        	throw af;
        } catch (Throwable t) {
        	BrokerComponent.getComponentContext().logMessage("Failure in RM handler:"+t, t, BrokerComponent.getLevelWarning().intValue());
        	throw new AxisFault(t.getMessage());
        }
    }
    
    public void handleServerResponse(MessageContext mc) throws AxisFault {
    	String operationName = "PolicyFromOperationContextHandler:handleServerResponse:";
    	debug(operationName, mc);
    	
		OperationContext oc = 
			(OperationContext)mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");
		if (oc != null) {
			OperationContextManager.getOperationContextManager().onReply(oc.getKey());
		}
    }
    
	/**
	 * Parse the argument (a policy doc) and set up AXIS handler context.
	 * @param policyProp the policy doc
	 * @param mc message context for the current AXIS module and handler
	 * @throws AxisFault if the policy cannot be processed
	 */
	private void policyFromString(String policyProp, MessageContext mc) throws AxisFault {
		try {
			// A null or empty policy gives a one-element array holding an empty alternative, not
			// an empty array.
			if ((policyProp == null) || (policyProp.length() == 0)) {
				// no policy in the operation context, so set empty policies in req.  context
				SecurityPolicyAlternative[] policyAlternatives = {new SecurityPolicyAlternative()};
				mc.setProperty("com.bradetec.ws.security.policy.InboundPolicy",policyAlternatives);
			} else {
				// parse the policy doc and establish security policies
	            Policy policy = null;
	            try {
	                policy = WSPUtils.getPolicy(policyProp);
	                // Unless policy debugging is on, a successfully parsed Policy is discarded and
	                // the 2002 exception is thrown on purpose. Normal runs therefore take the
	                // policy-document path below.
	                if (!DebugObjects.getPolicyDebug().getDebug()) 
	                    // unless debugging, handle all policies through the policy document
	                    throw new SecurityPolicy2002Exception();
	                DebugObjects.getPolicyDebug().debug("PolicyFromOperationContextHandler: policy doc from op ctx -" + policy);
	                mc.setProperty("com.bradetec.ws.security.policy.InboundPolicy",WSSPUtils.getPolicyAlternatives(policy));
	            }catch(SecurityPolicy2002Exception e) {
	                // handle 2002 policy through the policy document
	                String soapEnvNSUri = mc.getSOAPConstants().getEnvelopeURI();		    
	                PolicyDocument pdoc = WSPUtils.getPolicyDocument(policyProp);
	                DebugObjects.getHandlerDebug().debug("PolicyFromOperationContextHandler: policy doc from op ctx -\n" + pdoc);
	                mc.setProperty("com.bradetec.ws.security.policy.InboundPolicy",
	                        getSecurityPolicyAlternatives(soapEnvNSUri, pdoc));
	            }
			}
        } catch (Exception e) {
        	// Any exception, including parse failures, reaches the caller as an AxisFault.
        	throw AxisFault.makeFault(e);
        }
	}
    /**
     * builds one security policy alternative per normalized alternative of the policy document
     * @param soapEnvNSUri SOAP envelope namespace URI
     * @param effectivePolicy PolicyDocument
     * @throws PolicyException if the policy document cannot be processed
     */
    private static SecurityPolicyAlternative[] getSecurityPolicyAlternatives(String soapEnvNSUri,
            PolicyDocument effectivePolicy) throws PolicyException {	
        // Each normalized All element yields one alternative, in iteration order, and an All with
        // no security assertions still yields an empty alternative. For example, a policy with two
        // alternatives, only one of which carries assertions, gives an array of length two.
        List alternatives = new ArrayList();
        Iterator allIterator = WSPUtils.getNormalizedAllIterator(effectivePolicy);
        while (allIterator.hasNext()) {
            SecurityPolicyAlternative sp = new SecurityPolicyAlternative();
            OperatorContentType currentAll = (OperatorContentType)allIterator.next();
            XmlObject[] xmlobjs = WSSPUtils.getAllSecurityAssertions(currentAll);
            for (int i = 0; i < xmlobjs.length; i++) {
                // populate alternative with actions corresponding to WSS assertions (if any):
                Assertion a = WSSPUtils.createAssertionObject(soapEnvNSUri, xmlobjs[i]);
                sp.addAction(a);
            }
            alternatives.add(sp);
        }

        // A document with no normalized alternatives gives a zero-length array, unlike the
        // empty-string case in policyFromString.
        SecurityPolicyAlternative[] result = 
            new SecurityPolicyAlternative[alternatives.size()];
        alternatives.toArray(result);
        return result;
    }
    
	public void onClientRequestFault(MessageContext mc) {
		debug("PolicyFromOperationContextHandler:onClientRequestFault:", mc);
    } 

	public void onClientResponseFault(MessageContext mc) {
		debug("PolicyFromOperationContextHandler:onClientResponseFault:", mc);
	}
	
	public void onServerRequestFault(MessageContext mc) {
		debug("PolicyFromOperationContextHandler:onServetResponseFault:", mc);
	} 

	public void onServerResponseFault(MessageContext mc) {        
		debug("PolicyFromOperationContextHandler:onServerResponseFault:", mc);
	} 

    /**
     * A fault needs a body with at least one child node whose hasFault is true. A SOAPException
     * while reading the body counts as no fault.
     */
    public boolean isOperationFault(Message m) throws Exception {
        try {
            SOAPBody b = m.getSOAPBody();
            return ((b != null) && 
                    (b.getChildNodes().getLength() > 0) && b.hasFault());
        } catch (SOAPException se) {
            return false;
        }
    }
    
    /**
     * This is the exact complement of isOperationFault for a non-empty body. A null or childless
     * body, or a SOAPException, makes both checks false.
     */
    public boolean isOperationReply(Message m) throws Exception {
        try {
            SOAPBody b = m.getSOAPBody();
            boolean rc = ((b != null) && 
                          (b.getChildNodes().getLength() > 0) && !b.hasFault());
            return rc;
        } catch (SOAPException se) {
            return false;
        }
    }

}
