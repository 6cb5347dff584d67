package com.bradetec.wsdl;

import com.bradetec.wsp.PolicyException;
import com.bradetec.wspa.WSPAUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.addressing.util.AddressingUtils;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/**
 * Holds one parsed WSDL definition together with its serialized bytes and its URI, and dispatches
 * incoming SOAP requests against that definition.
 */
public class WSDLContext
{
	private Definition 		m_def = null;
	public Definition getDefinition(){
		return m_def;
	}
	public void setDefinition(Definition def){
		m_def = def;
	}	

	private byte[] 			m_serialized = null;
	public byte[] getSerialized(){
		return m_serialized;
	}
	private String	m_uri = null;
	public String getWSDLUri(){
		return m_uri;
	}
	
	private boolean 		m_outMessagePolicyRequired = false;
	public void setOutMessagePolicyRequired(boolean b){
		m_outMessagePolicyRequired = b;
	}
	public boolean getOutMessagePolicyRequired(){
		return m_outMessagePolicyRequired;
	}
	
	public WSDLContext(String wsdlURI, Definition def, byte[] serialized)
	{
		m_uri = wsdlURI;
		m_def = def;
		m_serialized = serialized;
	}	
	
	/**
	 * Each call wraps the same byte array in a new stream, so callers can read the WSDL more than
	 * once.
	 */
	public InputStream getWSDLInputStream(){
		return new ByteArrayInputStream(m_serialized);
	}
	
	
	/**
	 * Tries each port whose address path matches the endpoint URL; for each port, action matching
	 * is tried before the body-element heuristic, and the first success wins.
	 */
	public RequestDispatchContext getRequestDispatchContext(
		String endpointURL,
		String wsaActionURI, 
		String soapActionURI, 
		SOAPMessage soapm) 	throws WSDLException, SOAPException, ParserConfigurationException, 
								SAXException, XmlException, PolicyException, IOException
	{
		// A null or empty result ends dispatch here, before any operation matching is tried.
		Port[] ports = WSDLUtils.getPorts(endpointURL, m_def);
		if (ports == null || ports.length == 0){
			throw new WSDLException("", "A port matching the location URL was not found");
		}
		
		// One context is shared by all attempts, so a failed attempt on one port can leave nothing
		// set, since fields are written only on a match.
		RequestDispatchContext ctx = new RequestDispatchContext();
		for (int i = 0; i < ports.length; i++){
			if (dispatchAction(ctx, ports[i], wsaActionURI, soapActionURI, soapm)){
				return ctx;
			}
			if (dispatchHeuristic(ctx, ports[i], soapm)){
				return ctx;
			}
		}
		
		throw new WSDLException("", "An operation matching the request was not found");
	}
	
	// we've already matched the location URL and have a port
	// now we try to match the appropriate operation
	private boolean dispatchAction(
		DispatchContext ctx, Port port, 
		String wsaActionURI, 
		String soapActionURI, 
		SOAPMessage soapm) 
		throws SOAPException, ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
	{
		Binding binding = port.getBinding();
		binding.getPortType();
		
		Iterator ops = binding.getBindingOperations().iterator();
		while (ops.hasNext())
		{
			BindingOperation bindingOp = (BindingOperation)ops.next();			
			if (dispatchAction(ctx, wsaActionURI, soapActionURI, binding, bindingOp)){
				return configCtxPortAndEndpointPolicy(ctx, port);
			}			
		}
		return false;
	}

	// we've already matched the location URL and have a port
	// now we try to match a binding operation based on the child elements
	// of the SOAP body
	private boolean dispatchHeuristic(
		DispatchContext ctx, 
		Port port, 
		SOAPMessage soapm) 
		throws SOAPException, ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
	{	
		Binding binding = port.getBinding();
		binding.getPortType();
	
		// The body children are collected once per port and reused for every binding operation.
		SOAPBodyElement[] bodyElements = SOAPUtils.getSOAPBodyElements(soapm.getSOAPBody());
	
		Iterator ops = binding.getBindingOperations().iterator();
		while (ops.hasNext())
		{
			BindingOperation bindingOp = (BindingOperation)ops.next();			
			if (dispatchHeuristic(ctx, bodyElements, binding, bindingOp)){
				return configCtxPortAndEndpointPolicy(ctx, port);
			}				
		}
		return false;
	}		
	
	/**
	 * The port and its endpoint policy are written only after an operation has matched; always
	 * returns true so callers can return its result directly.
	 */
	private boolean configCtxPortAndEndpointPolicy(
		DispatchContext ctx, 
		Port port
	) throws IOException, ParserConfigurationException, PolicyException, SAXException, XmlException
	{
		ctx.setPort(port);		
		ctx.setEndpointPolicy(WSPAUtils.getEndpointPolicy(this, port));
		return true;
	}


	/** Function/returns
	 *  Match: care about type of soap body, number of parts, element qname on part
	 *  No match: if unable to determine a match
	 *  Exception: For errors
	 *  ctx.bindingOperation: current Binding Operation
	 */
	public boolean dispatchHeuristic(DispatchContext ctx, SOAPBodyElement[] bodyElements, Binding binding, BindingOperation bindingOp) throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
	{
		 // Style comes from the operation's soap:operation if it has one, else from soap:binding,
		 // else defaults to document.
		 Operation abstractOp = bindingOp.getOperation();

		// test for element name on body child match	    	  
		SOAPBinding soapBinding = WSDLUtils.getSOAPBinding(binding);
		SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bindingOp);
		String soapStyle = WSDLUtils.getSoapStyle(soapBinding, soapOperation);    
		
		if (WSDLUtils.isRPCStyle(soapStyle)) {
									
			// The loop index is not used, so every pass compares the first body element; with an
			// empty body the loop does not run and the result is no match.
			for (int idx=0; idx<bodyElements.length; idx++) {								  		 
				 // match incoming soap body first child QName to RPC-based operation name
				 Name bodyName = bodyElements[0].getElementName();
				 QName bopQName = WSDLUtils.getRPCElementName(bindingOp, bindingOp.getBindingInput());
				   
				 if (WSDLUtils.isEqual(bodyName, bopQName)) {			    	  
					 setupDispatchContext(ctx, bindingOp, abstractOp);
					 return true;
				 }
				 // a match on the local name is enough if one of the namespaces is empty
				 else if ( (bopQName.getNamespaceURI() == null || bopQName.getNamespaceURI().length() == 0 || bopQName.getNamespaceURI().equals("\"\"") ||
						    bodyName.getURI() == null || bodyName.getURI().length() == 0 || bodyName.getURI().equals("\"\"")  )   &&
				      		bodyName.getLocalName().equals(bopQName.getLocalPart()) ) { 
					 setupDispatchContext(ctx, bindingOp, abstractOp);
					 return true;
				 }
			}
			return false;
		} else {  // document or no style
		
			// match number of soap body children to message parts of type element			
			SOAPBody soapBody = WSDLUtils.getSOAPBody(bindingOp.getBindingInput());
			// Parts listed on soap:body are returned in message order, and the count must equal
			// the number of body children exactly.
			List partsBoundToBody = WSDLUtils.getPartsBoundToSOAPBody(abstractOp.getInput().getMessage(), soapBody);
			  		  
			if (partsBoundToBody.size() != bodyElements.length) {
			 return false;  // No match
			}			   
			else 
			{				 
				Iterator iter = partsBoundToBody.iterator();
				 int bodyElementIndex = 0;
				 while (iter.hasNext())
				 {
				  	Part part = (Part) iter.next();				
                // test element match in ordering, null-check done in comparePartElement 
                	if (!WSDLUtils.comparePartElement(part, bodyElements[bodyElementIndex])) {
                 		return false;
              	 	}
              	 	bodyElementIndex++;  // Iterate over body elements
				 } 
				 setupDispatchContext(ctx, bindingOp, abstractOp);
				 return true;
			}
		}  
	}	
	
   
	/** Function
	 *  Purpose - determines if wsa action and soap action match either the WSDL input action or binding:operation:soapaction
	 *  Scenarios:
	 *  -only WSA action is set and it matches wsdl - WSA [match]
	 *  -WSA action is set but mismatches wsdl but soapAction header is set to wsdl SOAPAction - WSA [match], SOAPAction [mismatch]
	 *  -only SOAP Action is set and it matches wsdl - SOAPAction [match]
	 *  -neither WSA nor SOAP action is present or applicable - WSA [no match], SOAPAction [no match]
	 *   Field contents must match exactly.
	 */
	public boolean dispatchAction(DispatchContext ctx, String wsaActionURIParam, String soapActionURIParam, Binding binding, BindingOperation bindingOp) 
						throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
	{
		String wsaActionURI = wsaActionURIParam;
		String soapActionURI = soapActionURIParam;
		 
		Operation abstractOp = bindingOp.getOperation();
	   
		SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bindingOp);
		// get SOAP Action value from WSDL
		String wsdlSoapActionURI = normalize(soapOperation.getSoapActionURI());

		// WSA input action value in WSDL is obtained from AddressingUtils
		String wsdlInputWSAOp = normalize(AddressingUtils.getInputAction(binding.getPortType().getQName(), abstractOp));

		soapActionURI = normalize(soapActionURI);
		wsaActionURI = normalize(wsaActionURI);
				
		// Only MATCH counts; NOT_APPLICABLE (no usable action) is treated the same as DONT_MATCH,
		// leaving the heuristic to decide.
		MatchResult result = actionMatch(wsaActionURI, wsdlInputWSAOp, soapActionURI, wsdlSoapActionURI);
		if (result.getResult() != MatchResult.MATCH){
			return false;
		}
		
		setupDispatchContext(ctx, bindingOp, abstractOp);	
		return true;
	}
	
	/**
	 * Always sets the operation, operation policy and input message policy; the output policy is
	 * read only when required, and a missing binding output marks the operation one-way.
	 */
	private void setupDispatchContext(
		DispatchContext ctx, 
		BindingOperation bindingOp,
		Operation abstractOp
	) throws ParserConfigurationException, XmlException, SAXException, PolicyException, IOException
	{
		ctx.setBindingOperation(bindingOp);
		ctx.setOperation(abstractOp);
		ctx.setOperationPolicy(WSPAUtils.getOperationPolicy(this, bindingOp));
		ctx.setMessagePolicy(WSPAUtils.getInputMessagePolicy(this, bindingOp.getBindingInput(), bindingOp.getOperation().getInput()));
  		if (bindingOp.getBindingOutput() != null) {
  			if (this.getOutMessagePolicyRequired()){
  				ctx.setOutMessagePolicy(WSPAUtils.getOutputMessagePolicy(this, bindingOp.getBindingOutput(), bindingOp.getOperation().getOutput()));
  			}
		} else {    
			ctx.setOneway(true);
		}	
	}
 
	/**
	 * Three-way result so that "no action to compare" can be told apart from a real mismatch.
	 */
	private class MatchResult {
	  static final short MATCH = 0;
	  static final short DONT_MATCH = 1;
	  static final short NOT_APPLICABLE = 2;
		
	  private short m_result = NOT_APPLICABLE;
	
	  MatchResult(short result) {
		m_result = result;
	  }
	
	 short getResult() {
		return m_result;
	 }
	}

	/**
	 * Returns NOT_APPLICABLE unless a WSA action is present, or both the request and WSDL
	 * SOAPActions are non-empty. A WSA action that differs from the WSDL input action still
	 * matches if it equals the WSDL SOAPAction, or if the request SOAPAction does.
	 */
	private MatchResult actionMatch(String wsaAction, String wsdlWSAAction, String soapAction, String wsdlSoapAction) {
		boolean soapActionSet = false;
		boolean wsaActionSet = false;
		boolean wsdlSoapActionSet = false;
	
		if (soapAction.length() > 0) soapActionSet = true;
		if (wsaAction.length() > 0) wsaActionSet = true;
		if (wsdlSoapAction.length() > 0) wsdlSoapActionSet = true;
		// don't evaluate further unless wsa action or both soap actions are set
		if ( (wsdlSoapActionSet && soapActionSet) || wsaActionSet) {
			if (wsaActionSet) {
				if (wsaAction.equals(wsdlWSAAction)) {
					return new MatchResult(MatchResult.MATCH);
				} else {
					// may not have WSA action if SOAPAction set
					// to match the action                	
					if (wsdlSoapActionSet) {						 
						// wsaAction equals wsdlSoapAction, or soap action present and soapAction = wsdlSoapAction, then its a match
						if (wsdlSoapAction.equals(wsaAction) ||
							(soapActionSet && wsdlSoapAction.equals(soapAction))) {
							return new MatchResult(MatchResult.MATCH);
						} else {
							return new MatchResult(MatchResult.DONT_MATCH);
						}
					} else {
						// wsaAction is wrong and no SOAP action in the WSDL
						return new MatchResult(MatchResult.DONT_MATCH);
					}
				}
			} else { 
				// wsaAction not set, but SOAPAction set 
				if (wsdlSoapAction.equals(soapAction)) {
					return new MatchResult(MatchResult.MATCH);
				} else {
					return new MatchResult(MatchResult.DONT_MATCH);
				}
			}
		}
	  	return new MatchResult(MatchResult.NOT_APPLICABLE);
	}
	
	/**
	 * Strips one pair of enclosing double quotes only when the string is longer than 2 characters;
	 * "\"a\"" becomes "a", while "\"\"" is left as it is.
	 */
	private String normalize(String stringParam) 
	{						
		String string = stringParam;  
		if (string == null) {
			string = "";  // returns empty string if string from WSDL is null
		}
		else if (string.length() > 2 && string.charAt(0) == '"' && string.charAt(string.length()-1) == '"') {
			string = string.substring(1, string.length()-1);
		}	  	
		return string;
	}
	
	/**
	 * Filled in by the dispatch methods above; fields stay null until a match sets them, and
	 * oneway defaults to false.
	 */
	public static class DispatchContext
	{
		// the WSDL Service element match by the dispatcher
		private Service			m_service = null;
		public Service getService(){
			return m_service;
		}
		public void setService(Service svc){
			m_service = svc;
		}
		// the WSDL Port element match by the dispatcher
		private Port			m_port = null;
		public Port getPort(){
			return m_port;
		}
		public void setPort(Port port){
			m_port = port;
		}
		// the WSDL Policy element associated with the port
		private PolicyDocument 	m_endpointPolicy = null;
		public PolicyDocument getEndpointPolicy(){
			return m_endpointPolicy;
		}
		public void setEndpointPolicy(PolicyDocument policy){
			m_endpointPolicy = policy;
		}
		// the WSDL Policy element associated with the message
		private PolicyDocument 	m_messagePolicy = null;
		public PolicyDocument getMessagePolicy(){
			return m_messagePolicy;
		}
		public void setMessagePolicy(PolicyDocument policy){
			m_messagePolicy = policy;
		}
		// the WSDL Policy element associated with the output message
		private PolicyDocument 	m_outMessagePolicy = null;
		public PolicyDocument getOutMessagePolicy(){
			return m_outMessagePolicy;
		}
		public void setOutMessagePolicy(PolicyDocument policy){
			m_outMessagePolicy = policy;
		}		
		// the WSDL Operation element match by the dispatcher
		private Operation		m_operation = null;
		public Operation getOperation(){
			return m_operation;
		}
		public void setOperation(Operation operation){
			m_operation = operation;
		}
		// the WSDL Operation policy
		private PolicyDocument m_operationPolicy = null;
		public PolicyDocument getOperationPolicy(){
			return m_operationPolicy;
		}
		public void setOperationPolicy(PolicyDocument policy){
			m_operationPolicy = policy;
		}	
		// the WSDL Binding Operation element match by the dispatcher
		private BindingOperation m_bindingOperation = null;
		public BindingOperation getBindingOperation(){
			return m_bindingOperation;
		}
		public void setBindingOperation(BindingOperation bindingOp){
			m_bindingOperation = bindingOp;
		}	
		// the request bindingOperation has no response
		private boolean m_oneway = false;
		public boolean isOneway(){
			return m_oneway;
		}
		public void setOneway(boolean b){
			m_oneway = b;
		}
	}
	
	public static class RequestDispatchContext extends DispatchContext
	{
		/**
		 * Needs a matched operation; if no operation is set, getOperation() returns null and this
		 * call fails.
		 */
		public boolean hasResponse(){
			if (getOperation().getOutput() != null){
				return true;
			}
			return false;
		}
	}
	
	public static class ResponseDispatchContext extends DispatchContext
	{
		// the WSDL Binding Output element match by the dispatcher
		private BindingOutput 	m_output = null;
	}
	
	public static class FaultDispatchContext extends DispatchContext
	{
		// the WSDL Binding Fault element match by the dispatcher
		private BindingFault m_fault = null;
	}	
}
