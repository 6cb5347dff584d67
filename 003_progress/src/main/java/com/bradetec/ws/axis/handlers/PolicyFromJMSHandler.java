package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.policy.WSRMPUtils;
import com.bradetec.ws.security.policy.Assertion;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPUtils;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicy2002Exception;
import com.bradetec.wsp.WSPUtils;

import java.util.Iterator;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

import progress.message.msg.IMgram;

/**
 * Handler to pick up policy for a request or response, based on 
 * the X-WS-MessagePolicy JMS properties of the message
 * 
 */
public class PolicyFromJMSHandler extends UniversalHandler {
	public PolicyFromJMSHandler() {}

	/**
	 * Reads the policy for an outgoing request from the JMS properties of the request mgram and
	 * puts RM and security policies into the message context. Returns at once when no mgram is
	 * attached, leaving the context untouched.
	 */
	public void handleClientRequest(MessageContext mc) throws AxisFault {
		debug("PolicyFromJMSHandler:handleClientRequest", mc);
		IMgram mg = (IMgram)mc.getProperty("progress.message.msg.IMgram");
		if (mg == null) return;
		try {
			String inPolicy = (String)mg.getSidebandDataReadOnly().getProperty("X-WS-MessagePolicy");  
			String outPolicy = (String)mg.getSidebandDataReadOnly().getProperty("X-WS-MessagePolicy-Out");
			String faultPolicy = (String)mg.getSidebandDataReadOnly().getProperty("X-WS-MessagePolicy-Fault");
			String policyProp;
			// A reply policy is recorded only when both the input and output properties are
			// present, so that the response handler can find it later under the operation context
			// key.
			if (outPolicy != null && inPolicy != null){
				DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: establishing operation context with reply policy\n" + outPolicy);
				OperationContext oc = new OperationContext(null, outPolicy);
				mc.setProperty("COM_SONIC_WS_OPERATION_CONTEXT", oc);
			} 
			String desc = "input";
			policyProp = inPolicy;
			// Selection order is input, then output, then fault. Fault is chosen only when both
			// input and output are absent; if all three are missing, policyProp stays null and
			// empty policies are set.
			if (inPolicy == null) {
				if (outPolicy == null && faultPolicy != null){
					desc = "fault";
					policyProp = faultPolicy;
				} else {
					desc = "output";
					policyProp = outPolicy;
				}
			}
			DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: MEP " + desc + " policy doc from JMS property -\n" + policyProp);
			// An empty string is treated the same as a missing property. Both cases install blank
			// RM and security policies, so later handlers always find a value in the context.
			if ((policyProp == null) || (policyProp.length() == 0)) {
				// no policy in the message, so set empty policy in message context
				mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", new RMPolicy());
				mc.setProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative", new SecurityPolicyAlternative());
			} else {
				// parse the policy doc and establish security and RM policies
				apply(mc, policyProp);		
			}
		} catch (Exception e) {
			// Any parse or conversion failure is wrapped and surfaces to Axis as a fault.
			throw AxisFault.makeFault(e);
		}      
	}
	
	public void handleClientResponse(MessageContext mc) throws AxisFault {
		debug("PolicyFromJMSHandler:handleClientResponse", mc);
	}
	
	public void handleServerRequest(MessageContext mc) throws AxisFault {
		debug("PolicyFromJMSHandler:handleServerRequest", mc);
	}

	public void handleServerResponse(MessageContext mc) throws AxisFault {
		debug("PolicyFromJMSHandler:handleServerResponse", mc);
		// The response mgram is stored under its own key, separate from the request mgram used by
		// handleClientRequest.
		IMgram mg = (IMgram)mc.getProperty("COM_SONIC_RESPONSEMGRAM");
		if (mg == null) return;
		try {
			boolean MEPfault = false;
			// The output policy takes precedence. The fault policy is read only when the output
			// property is absent, and MEPfault only affects the debug text.
			String policyProp =(String)mg.getSidebandDataReadOnly().getProperty("X-WS-MessagePolicy-Out");
			if ( policyProp == null) {
				policyProp = (String)mg.getSidebandDataReadOnly().getProperty("X-WS-MessagePolicy-Fault");
				MEPfault = (policyProp != null);
			}
			PolicyDocument pdoc = null;
			DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: MEP " + (MEPfault? "fault" : "output") + " policy doc from JMS property -\n" + policyProp);
			SecurityPolicyAlternative sp = 
				(SecurityPolicyAlternative)mc.getProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative");
			RMPolicy rmp = (RMPolicy) mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");
			// Unlike the request side, policies already in the context, such as those taken from
			// WSDL, are kept here. Empty ones are added only where nothing is set.
			if ((policyProp == null) || (policyProp.length() == 0)) {
				// set a security policy inside mc
				if (sp == null) {
					mc.setProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative", new SecurityPolicyAlternative());
				} else {
					DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: using the WSS output policy from WSDL for the service response");	
				}
				if (rmp == null) {
					mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", new RMPolicy());
				}else{
					DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: using the WSRM output policy from WSDL for the service response");
				}
			} else {
				// parse the policy doc and establish security and RM policies
				apply(mc, policyProp);						
			}      
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
	
	/**
	 * First tries the newer Policy model. If getPolicy throws SecurityPolicy2002Exception, the
	 * same string is re-read as a 2002 PolicyDocument, and both RM and security policies are
	 * rebuilt from that.
	 */
	private void apply(MessageContext mc, String policyProp) throws Exception {
		Policy policy = null;
		try {
			policy = WSPUtils.getPolicy(policyProp);
			setWSRMPolicyContext(mc, policy);
			setWSSEPolicyContext(mc, policy);
		}catch(SecurityPolicy2002Exception e) {
			// handle 2002 policy through the policy document
			PolicyDocument pdoc = WSPUtils.getPolicyDocument(policyProp);
			setWSRMPolicyContext(mc, pdoc);
			setWSSEPolicyContext(mc, pdoc);
		}
	}
		
	public void onFault(MessageContext mc) {
		DebugObjects.getHandlerDebug().debug("PolicyFromJMSHandler:onFault:"+mc.hashCode());
	}
	
	/**
	 * sets WS RM policy context based on policy document
	 * @param mc MessageContext
	 * @param policy Policy
	 */
	private void setWSRMPolicyContext(MessageContext mc, Policy policy)
	{
		//is it possible to use several different RM policies in one doc??
		//e.g. In - strict, Out - lax???
		mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", WSRMPUtils.convertRMPolicy(policy));
	}

	/**
	* sets WS SE policy context based on policy document
	* @param mc MessageContext
	* @param policy Policy
	* @throws PolicyException if the security actions cannot be built from the policy
	* @throws AxisFault if the security actions cannot be built from the policy
	*/
	private void setWSSEPolicyContext(MessageContext mc, Policy policy) throws AxisFault, PolicyException
	{
		// currently we only support one alternative
		SecurityPolicyAlternative sp = 
			(SecurityPolicyAlternative)mc.getProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative");
		if (sp != null) 
			DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: overriding the policy from WSDL.");			
		// A fresh alternative always replaces any existing one, including one taken from WSDL. It
		// is stored before buildActions fills it, so if building fails partway, the context holds
		// a partially populated alternative.
		sp = new SecurityPolicyAlternative();		
		mc.setProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative",sp);
		WSSPUtils.buildActions(policy,sp);
	}
	
	/**
	 * sets WS RM policy context based on policy document
	 * @param mc MessageContext
	 * @param policy Policy
	 */
	private void setWSRMPolicyContext(MessageContext mc, PolicyDocument policy) {
		//is it possible to use several different RM policies in one doc??
		//e.g. In - strict, Out - lax???
		RMPolicy rmp = (RMPolicy) mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");
		if (rmp != null) 
			DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: overriding the RM policy from WSDL.");			
		XmlObject rma = WSRMPUtils.getRMAssertion(policy);
		mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", WSRMPUtils.convertRMPolicy(rma));
	}

	/**
	 * sets WS SE policy context based on policy document
	 * @param mc MessageContext
	 * @param policy Policy
	 * @throws PolicyException if the security assertions cannot be read from the policy
	 * @throws AxisFault if policy is not normalized
	 */
	private void setWSSEPolicyContext(MessageContext mc, PolicyDocument policy) throws AxisFault, PolicyException {
        // Only normalized documents are accepted, because just the first normalized All element is
        // read below.
        if (!WSPUtils.isNormalized(policy))
            throw new AxisFault("Policy must be normalized");
	    // currently we only support one alternative
	    SecurityPolicyAlternative sp = (SecurityPolicyAlternative)mc.getProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative");
	    if (sp != null)
	        DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: overriding the WSS policy from WSDL.");			
	    sp = new SecurityPolicyAlternative();		
	    mc.setProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative", sp);
	    String soapEnvNSUri = mc.getSOAPConstants().getEnvelopeURI();    		    
	    Iterator alls = WSPUtils.getNormalizedAllIterator(policy);
	    // Only the first alternative is used and any others are ignored. A document with no All
	    // element leaves the alternative empty, with no actions.
	    if (alls.hasNext()) { 
	        // we support only single alternative, find it:
	        OperatorContentType all = (OperatorContentType)alls.next();
	        XmlObject[] xmlobjs = WSSPUtils.getAllSecurityAssertions(all);
	        for (int i = 0; i < xmlobjs.length; i++) {
	            // populate alternative with actions corresponding to WSS assertions (if any):
                Assertion a = WSSPUtils.createAssertionObject(soapEnvNSUri, xmlobjs[i]);
                DebugObjects.getHandlerDebug().debug("PolicyFromJMSHandler: populating security assertion -\n" + a);
                sp.addAction(a);
	        }
	    }
	}

}
