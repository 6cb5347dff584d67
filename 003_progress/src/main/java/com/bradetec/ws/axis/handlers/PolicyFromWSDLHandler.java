package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.policy.WSRMPUtils;
import com.bradetec.ws.security.policy.Assertion;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPUtils;
import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicy2002Exception;
import com.bradetec.wsp.WSPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;
import org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument;

/**
 * Apache Axis compatible message handler which retrieves the
 * WS-Policy of a Sonic ESB endpoint from its WSDL and installs
 * it into the request's message context.
 */
public class PolicyFromWSDLHandler extends  BasicHandler
{

  /*
   * Implements initial message invocation. Set a refernce to the
   * handler into the message context. This handler will be later 
   * called to retrieve the policy, when the endpoint will be determined.
   */
  public void invoke(MessageContext mc) throws AxisFault
  {
	  // Only a reference to this handler is stored here; the policy lookup runs later through
	  // getPolicy, once the endpoint is known.
	  mc.setProperty(PolicyFromWSDLHandler.class.getName(), this);
  }
  
  /*
   * Looks up the WSDL related to the addressed endpoint and installs
   * the effective inbound and outbound policies into the message
   * context properties.
   */
  public void getPolicy(MessageContext mc) throws AxisFault
  {
	DebugObjects.getHandlerDebug().debug( 
			PolicyFromWSDLHandler.class.getSimpleName() + ":" + mc.hashCode() );
	  // get the WSDL context
	  WSDLContext wctx = (WSDLContext) mc.getProperty( WSDLContext.class.getName() );

	  // Without a WSDL context there is nothing to look up, so no policy properties are set and
	  // the message passes through unchanged.
	  if (wctx == null) {
	  	return;
	  }
	  
	  // Set before any lookup, so the WSDL context asks for an outbound policy even if a later
	  // step throws.
	  wctx.setOutMessagePolicyRequired( true );
	  
	  // get the SOAP message
	  // (we need some WS-Addressing and request URI info from it)
	  WSHttpInRequest wsreq = (WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest");
      // The request must carry the HTTP request property; if it is absent this line throws a
      // NullPointerException, outside the try block below.
      SOAPMessage msg = wsreq.getSoapMessage();

      // get the wsa:Action URI header value
      String wsaActionURI = null;
      String soapActionURI = null;
      
      // A missing or unparsable wsa:Action is not fatal; wsaActionURI stays null and dispatch
      // falls back to the SOAPAction and the URL.
      try {
      
      	AddressingHeaders ah = new AddressingHeaders( msg.getSOAPPart().getEnvelope() );
      	// If the message has no Action header, getAction() returns null and this call throws,
      	// which the catch below logs at debug level.
      	wsaActionURI = ah.getAction().toString();
      	
      } catch ( Exception e ) {
      		DebugObjects.getHandlerDebug().debug( 
      				PolicyFromWSDLHandler.class.getSimpleName() + ":" + e.getMessage() );
      }
      
      // Read after the addressing attempt, so both action hints reach the dispatch lookup even
      // when one of them is null.
      soapActionURI = mc.getSOAPActionURI();
      
      // get the request URL from the HTTP request
      String endpointURL = wsreq.getRequest().getRequestURL().toString();
      
      // get the SOAP envelope namespace URI
      // needed for the parsing of WSS header by WSS4J
      String soapEnvNSUri = mc.getSOAPConstants().getEnvelopeURI();
      
      // Any failure from here to the end becomes a SOAP fault whose details are stripped, so
      // internal errors are not echoed to the caller.
      try {
    	  
          // ask dispatch context to give use operation information
          WSDLContext.RequestDispatchContext rctx = wctx.getRequestDispatchContext(
                  endpointURL, wsaActionURI, soapActionURI, mc.getRequestMessage());

          // save dispatch context in the message context (for later reference)
          mc.setProperty( "com.bradetec.wsdl.WSDLContext$DispatchContext", rctx );
                    
          // policy references all the way up (from outer to inner)
          PolicyDocument endpoint = rctx.getEndpointPolicy();
          PolicyDocument message 	= rctx.getMessagePolicy();
          PolicyDocument operation = rctx.getOperationPolicy();
          
          // merge: flattening the policy hierarchy from outside to inside
          PolicyDocument[] subjects = {endpoint, message, operation};
          // The order endpoint, message, operation is the outer-to-inner merge order; reordering
          // the array changes which policy the merge applies last.
          PolicyDocument effective = WSPUtils.merge( subjects );

          // The labels print operation before message, unlike the merge order above.
          DebugObjects.getHandlerDebug().debug("PolicyFromWSDLHandler: policy subjects"
        		                + "\nendpoint policy:\n" + endpoint
        						+ "\noperation policy:\n" + operation
                                + "\nmessage policy:\n" + message
                                + "\neffective policy:\n" + effective);
          
          // build the security alternatives and the RM policy from the
          // effective policy and install them into the message context
         
          if (effective != null) {
        	  // The newer policy model is tried first; a SecurityPolicy2002Exception selects the
        	  // 2002 path below, which parses the same effective document.
        	  try {
	              // convert PolicyDocument into Policy
        		  Policy policy = WSPUtils.getPolicy( effective.toString() );
	              mc.setProperty( "com.bradetec.ws.security.policy.InboundPolicy", 
	            		          WSSPUtils.getPolicyAlternatives( policy ) );
	              mc.setProperty( "com.bradetec.ws.rm.policy.RMPolicy",
	            		          WSRMPUtils.convertRMPolicy( policy ) );
              
        	  } catch (SecurityPolicy2002Exception e) {
		              // On the 2002 path every normalized alternative is installed, so consumers
		              // of InboundPolicy may receive several alternatives.
		              mc.setProperty( "com.bradetec.ws.security.policy.InboundPolicy", 
	            		          getSecurityPolicyAlternatives( soapEnvNSUri, effective ) );
		              mc.setProperty( "com.bradetec.ws.rm.policy.RMPolicy",
	            		          getRMPolicy( effective) );
        	  }
          }
          
          // One-way operations have no reply, so no outbound policy is computed for them.
          if ( !rctx.isOneway() ) {
        	  
        	  // save outbound message policy in a request/reply synch mode 
              PolicyDocument output = rctx.getOutMessagePolicy();
              // The outbound merge uses the output message policy in place of the input one;
              // endpoint and operation policies apply in both directions.
              PolicyDocument[] policySubjects = {endpoint, output, operation};
              PolicyDocument effectiveOutPolicy = WSPUtils.merge( policySubjects );
              
              DebugObjects.getHandlerDebug().debug( 
            		  					"PolicyFromWSDLHandler - effective response policy:\n" + effectiveOutPolicy );
              
              if (effectiveOutPolicy != null) {
            	  // Exactly one security alternative is installed for the reply because only a
            	  // single action set can be applied when sending.
            	  try {
		              // convert PolicyDocument into Policy
	            	  Policy policyOut = WSPUtils.getPolicy( effectiveOutPolicy.toString() );
	            	  SecurityPolicyAlternative securityAlternative = new SecurityPolicyAlternative();
	            	  WSSPUtils.buildActions( policyOut, securityAlternative );
	            	  mc.setProperty( "com.bradetec.ws.security.policy.SecurityPolicyAlternative", securityAlternative );
            	  } catch (SecurityPolicy2002Exception e) {
	            	  	// only a single, unambiguous alternative is installed
	            	  	SecurityPolicyAlternative[] alternatives = getSecurityPolicyAlternatives( soapEnvNSUri, effectiveOutPolicy );
	            	  	// With zero alternatives, or with several that would be ambiguous, no
	            	  	// reply security alternative is set.
	            	  	if (alternatives.length == 1)
	            	  		mc.setProperty( "com.bradetec.ws.security.policy.SecurityPolicyAlternative", alternatives[0] );
            	  }
              }                
          } // isOneway
           
         
      } catch(Exception e) {
         // The failure is logged with the endpoint URL at warning level before the detail-free
         // fault is built.
         BrokerComponent.getComponentContext().logMessage(
                "Error retrieving the policy for endpoint " + endpointURL + " " + e, 
                BrokerComponent.getLevelWarning().intValue());

          // send a server exception as SOAP fault back to the caller,
          // without the details of the exception
          AxisFault fault;
          
          fault = AxisFault.makeFault(e);
          // The fault details are cleared so that the stack trace and cause are not sent in the
          // SOAP fault.
          fault.clearFaultDetails();
          throw fault;
      }
      

  }

  /**
   * Nothing is undone on fault; properties already placed in the context stay set.
   */
  public void onFault(MessageContext mc)
  {
      DebugObjects.getHandlerDebug().debug( 
			  PolicyFromWSDLHandler.class.getSimpleName() + ":onFault:" + mc.hashCode() );
      
  }
  
  /*
   *  builds one security policy alternative for each normalized
   *  alternative of the effective policy
   */
  private static SecurityPolicyAlternative[] getSecurityPolicyAlternatives( 
		  String soapEnvNSUri, PolicyDocument effectivePolicy) throws PolicyException
  {
	  // Returns null, not an empty array, for a null policy; callers reading length must handle
	  // null.
	  if ( effectivePolicy == null ) return null;
	  List alternatives = new ArrayList();
	  // Each normalized All element is one alternative, so the result has one entry per
	  // alternative, including alternatives with no security assertions.
	  Iterator allIterator = WSPUtils.getNormalizedAllIterator( effectivePolicy );
	  while ( allIterator.hasNext() ) {
		  // objects to carry components of alternative
		  SecurityPolicyAlternative sp = new SecurityPolicyAlternative();
		  // get current alternative
		  OperatorContentType currentAll = (OperatorContentType) allIterator.next();
		  // for each security assertion in alternative
		  XmlObject[] xmlobjs = WSSPUtils.getAllSecurityAssertions( currentAll );
		  for (int i=0; i < xmlobjs.length; i++) {
			  // make an assertion object from it
			  Assertion assertion = WSSPUtils.createAssertionObject( soapEnvNSUri, xmlobjs[i] );
			  // add an assertion to the current alternative
			  sp.addAction( assertion );
		  }
		  // add alternative to the set
		  alternatives.add(sp); 
	  }
	  // The result is a typed array, so callers can index it without casts.
	  SecurityPolicyAlternative[] result = new SecurityPolicyAlternative[alternatives.size()];
	  alternatives.toArray(result);
	  return result;
  }
  
  /*
   *  uses the first RM assertion found in the normalized alternatives;
   *  a default RM policy is returned if there is none
   */  
  private static RMPolicy getRMPolicy( PolicyDocument effectivePolicy) throws PolicyException
  {
	  // A null policy gives a null RM policy, whereas a policy with no RM assertion gives a
	  // default RMPolicy.
	  if ( effectivePolicy == null ) return null;
	  Iterator allIterator = WSPUtils.getNormalizedAllIterator( effectivePolicy );
	  while ( allIterator.hasNext() ) {
		  // get current alternative
		  OperatorContentType currentAll = (OperatorContentType) allIterator.next();
		  // RM assertions in alternative
		  XmlObject[] xmlobjs = WSRMPUtils.getRMAssertions( currentAll );
		  // take 1st assert 
		  if ((xmlobjs != null) && (xmlobjs.length > 0)) {
			  // Only the first RM assertion of the first alternative that has one is used; any
			  // later ones are ignored.
			  RMAssertionDocument.RMAssertion rm = (RMAssertionDocument.RMAssertion) xmlobjs[0];
			  		  return WSRMPUtils.convertRMPolicy( rm );
		  }
	  }
	  // No alternative contained an RM assertion, so RM settings fall back to defaults.
	  return new RMPolicy();
  }  
}
