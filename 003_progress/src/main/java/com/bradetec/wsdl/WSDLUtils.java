/*
 * Static helpers over a parsed WSDL4J Definition that support SOAP request dispatch. getPorts
 * selects ports whose soap:address path matches the request URL. The other methods pull SOAP
 * extension elements out of bindings, operations, inputs, outputs and faults, work out the
 * effective soap style, build the QName an RPC wrapper element should carry, and compare SAAJ
 * element names with WSDL QNames. Lookups return null when the extension element is absent.
 */
package com.bradetec.wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class WSDLUtils
{
	private static final String SOAP_STYLE_RPC = "rpc";
	private static final String SOAP_STYLE_DOCUMENT = "document";
	
	/**
	 * Scans every port of every service and keeps those whose soap:address path matches url; ports
	 * without a soap:address are skipped, and the result is empty rather than null when nothing
	 * matches.
	 */
	public static Port[] getPorts(String url, Definition def){    			
		ArrayList list = new ArrayList();
		
		Map servicesMap = def.getServices();
		Iterator serviceNames = servicesMap.keySet().iterator();
		while (serviceNames.hasNext()){
			QName serviceName = (QName)serviceNames.next();
			Service svc = (Service)servicesMap.get(serviceName);
			
			Map portsMap = svc.getPorts();
			Iterator portNames = portsMap.keySet().iterator();
			while (portNames.hasNext()){
				String portName = (String)portNames.next();
				Port port = (Port)portsMap.get(portName);
				
				SOAPAddress soapAddress = WSDLUtils.getSOAPAddress(port);								
				if (soapAddress != null && WSDLUtils.compareLocationURI(soapAddress.getLocationURI(), url)) {
					list.add(port);
				}
			}
		}
		Port[] result = new Port[list.size()];
		list.toArray(result);
		return result;
	}
				
	private static boolean compareLocationURI(String requestUrl, String locationUri){
		try {
			URL request = new URL(requestUrl);
			URL location = new URL(locationUri);
			return request.getPath().equals(location.getPath());
		} catch (MalformedURLException e){
			return false;
		}
	}
		
	
	public static void setDispatchContext(
		SOAPDispatchContext dctx,
		String locationUrl, 
		String actionUrl,
		SOAPMessage soapm
	) throws WSDLException, SOAPException {
		Port[] ports = WSDLUtils.getPorts(locationUrl, dctx.getDefinition());
		// Two or more ports sharing the location path are reported as a WSDLException.
		if (ports.length > 1){
			throw new WSDLException("", "Port location URL not unique");
		}
		Port port = ports[0];
		
		SOAPUtils.getSOAPBodyElements(soapm.getSOAPBody());		
	}
	
	/**
	 * Matches only when the namespaces are equivalent under equivalentURIs and the local names are
	 * identical.
	 */
	public static boolean isEqual(Name n, QName q){
		if (!WSDLUtils.equivalentURIs(n.getURI(), q.getNamespaceURI())){
			return false;
        } 
                      
        if (!n.getLocalName().equals(q.getLocalPart())) {	        
            return false;
        } 

	    return true;			
    }
	
	/**
	 * Treats null and the two-character literal made of a pair of double quotes as the empty
	 * namespace, so null, that literal and an empty string all equal one another; any other values
	 * must match exactly.
	 */
	public static boolean equivalentURIs(String s1, String s2) {
		String norm1 = s1;
		String norm2 = s2;
		if (norm1 == null || norm1.equals("\"\"")){ //$NON-NLS-1$
			norm1 = "";
		}
		if (norm2 == null || norm2.equals("\"\"")){ //$NON-NLS-1$
			norm2 = "";
		}
		return norm1.equals(norm2);
	}
	
	/**
	 * A part declared by type rather than by element has no element name, so it never matches a
	 * body element.
	 */
	public static boolean comparePartElement(Part part, SOAPBodyElement bodyElement) {
	   	QName partElementName = part.getElementName();
	   	if (partElementName != null) {
	   		return WSDLUtils.isEqual(bodyElement.getElementName(), partElementName);
	   	}
	   	return false;
	}
	
   
	/**
	 * Namespace comes from the input soap:body's namespace attribute and the local part is the
	 * operation name, so the binding input must carry a soap:body.
	 */
	public static QName getRPCElementName(BindingOperation bindingOp, BindingInput bin) { 
		return new QName(getSOAPBody(bin).getNamespaceURI(), bindingOp.getName());
	}
	
	public static QName getRPCElementName(BindingOperation bindingOp, BindingOutput bout) { 
		// An operation named getQuote yields getQuoteResponse in the output soap:body namespace.
		String opName = bindingOp.getName() + "Response"; //$NON-NLS-1$
		return new QName(getSOAPBody(bout).getNamespaceURI(), opName);
	}
		
	/**
	 * Built from the binding input's soap:body, so it equals the input-side RPC name.
	 */
	public static QName getFaultRPCElementName(BindingOperation bindingOp) { 
		return new QName(getSOAPBody(bindingOp.getBindingInput()).getNamespaceURI(), bindingOp.getName());
	}
	
	/**
	 * Returns the first soap:body extension on the input, or null if there is none; the output and
	 * fault overloads below follow the same rule.
	 */
	public static SOAPBody getSOAPBody(BindingInput bin) {	    
		Iterator extElements = bin.getExtensibilityElements().iterator();
	    while (extElements.hasNext()) {	      	
	    	ExtensibilityElement extEl = (ExtensibilityElement) extElements.next();	    
	    	if (extEl instanceof SOAPBody) {
	    		return (SOAPBody) extEl;
	        }
	      }	
	      return null;	      	
	}
	

	public static SOAPBody getSOAPBody(BindingOutput bout) {	    
		Iterator extElements = bout.getExtensibilityElements().iterator();
	    while (extElements.hasNext()) {	      	
	    	ExtensibilityElement extEl = (ExtensibilityElement) extElements.next();	    
	    	if (extEl instanceof SOAPBody) {
	    		return (SOAPBody) extEl;
	        }
	    }	
	    return null;	      	
	}

	public static SOAPBody getSOAPBody(BindingFault bfault) {	    
		Iterator extElements = bfault.getExtensibilityElements().iterator();
	    while (extElements.hasNext()) {	      	
	    	ExtensibilityElement extEl = (ExtensibilityElement) extElements.next();	    
	    	if (extEl instanceof SOAPBody) {
	    		return (SOAPBody) extEl;
	        }
	    }	
	    return null;	      	
	}
	
	/**
	 * Maps the part names in the soap:body parts attribute to the message's Part objects in that
	 * order; dispatch compares this list's size and order with the SOAP body elements.
	 */
	public static List getPartsBoundToSOAPBody(Message message, SOAPBody soapBody) {    	
		List soapBodyPartList = soapBody.getParts();	// list of Strings	
	   	return message.getOrderedParts(soapBodyPartList); // list of Part objects	
	}
	
	public static boolean isRPCStyle(String soapStyle) {
		return SOAP_STYLE_RPC.equals(soapStyle);
	}
	
	private static boolean isDocumentStyle(String soapStyle) {
		return SOAP_STYLE_DOCUMENT.equals(soapStyle);
	}
	
	/**
	 * Operation style wins over binding style, which wins over document: a binding style of rpc
	 * with no operation style gives rpc, while an operation style of document overrides it.
	 */
	public static String getSoapStyle(SOAPBinding soapBinding, SOAPOperation soapOp) {    	//* defaults to DOCUMENT, optional for soap style
	    String style = SOAP_STYLE_DOCUMENT;  // default
	    if (soapBinding != null) {	    	
	      	String bindingStyle = soapBinding.getStyle();
	      	if (bindingStyle != null) {
	      		style = bindingStyle;
	      	}	
	      }
	    if (soapOp != null) {	 	    	
	       	String opStyle = soapOp.getStyle();
	      	if (opStyle != null) {
	      		style = opStyle;
	      	}	      
	    }	    
	    return style;
	}

	/**
	 * Returns the first soap:binding extension, or null; getSOAPAddress and getSOAPOperation below
	 * use the same first-match rule.
	 */
	public static SOAPBinding getSOAPBinding(Binding binding) {
	    SOAPBinding soapBinding = null;
	    Iterator bindingExtElements = binding.getExtensibilityElements().iterator();
	    while (bindingExtElements.hasNext()) {
	      ExtensibilityElement extEl = (ExtensibilityElement) bindingExtElements.next();
	      if (extEl instanceof SOAPBinding) {
	      	soapBinding = (SOAPBinding) extEl;
	      	break;	
	      }
	    }	    
	    return soapBinding;
	}
	
	public static SOAPAddress getSOAPAddress(Port port) {
		SOAPAddress soapAddress = null;
		Iterator portExtElements = port.getExtensibilityElements().iterator();
		while (portExtElements.hasNext()) {
			  ExtensibilityElement extEl = (ExtensibilityElement) portExtElements.next();
			  if (extEl instanceof SOAPAddress) {
			  	soapAddress = (SOAPAddress) extEl;
			  	break;
			}
		}	  
		return soapAddress;
	}
		
	public static SOAPOperation getSOAPOperation(BindingOperation bindingOp) {
		SOAPOperation soapBindingOp = null;
		Iterator bindingOpExtElements = bindingOp.getExtensibilityElements().iterator();
		while (bindingOpExtElements.hasNext()) {
			ExtensibilityElement extEl = (ExtensibilityElement) bindingOpExtElements.next();
			if (extEl instanceof SOAPOperation) {
				soapBindingOp	= (SOAPOperation) extEl;
				break;
			}
		}
		return soapBindingOp;
	}
}
