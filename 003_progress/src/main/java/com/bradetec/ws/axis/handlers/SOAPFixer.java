package com.bradetec.ws.axis.handlers;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPEnvelope;

/**
 * A universal handler (a part of both client and server pipeline)
 * which normalizes SOAP messages to avoid the following exception:
 * 
 *   org.xml.sax.SAXParseException: cvc-complex-type.2.4.b: 
 *   The content of element '{http://schemas.xmlsoap.org/soap/envelope/}Envelope' 
 *   is not complete. One of '{http://schemas.xmlsoap.org/soap/envelope/}Header', 
 *   '{http://schemas.xmlsoap.org/soap/envelope/}Body' is expected.
 *   
 * In some case SOAP response the reply message could contain first a body and then
 * a header (as opposed to what WS-I Basic Profile + schemas say). 
 * SOAPFixer.fixup() moves such a body behind the elements that follow it.
 */

public class SOAPFixer extends UniversalHandler {

	/**
	 * The outgoing client request is normalized before the handlers after it see it.
	 */
	public void handleClientRequest(MessageContext mc) throws AxisFault {
		fixup(mc.getRequestMessage());
	}

	/**
	 * Incoming messages are not reordered by this handler.
	 */
	public void handleClientResponse(MessageContext mc) throws AxisFault {		
	}

	public void handleServerRequest(MessageContext mc) throws AxisFault {
	}

	/**
	 * The outgoing server response is reordered before SecurityHandler, which comes later in the
	 * response chain in WSService.
	 */
	public void handleServerResponse(MessageContext mc) throws AxisFault {
		fixup(mc.getResponseMessage());
	}
	public void onClientResponseFault(MessageContext mc) {
	    debug("SOAPFixer:onClientResponseFault:" + mc.hashCode() );
	}
	public void onServerRequestFault(MessageContext mc) {
	    debug("SOAPFixer:onServetRequestFault:" + mc.hashCode() );
	}
	public void onClientRequestFault(MessageContext mc) {
	    debug("SOAPFixer:onClientRequestFault:" + mc.hashCode() );
	}
	public void onServerResponseFault(MessageContext mc) {
	    debug("SOAPFixer:onServerResponseFault:" + mc.hashCode() );
	}

    /**
     * Fixes up the given SOAP message - if the body is the first of several
     * envelope children, it is detached and re-added after them.
     */
    public static void fixup(Message m) throws AxisFault {
    	
    	// A context without a message is left alone and is not treated as an error.
    	if (m == null) {
    		return;
    	}
    	
    	SOAPEnvelope env = null;  
    	
    	// A message that cannot be parsed into an envelope is passed on unchanged; errors here are
    	// swallowed.
    	try {
    		env = m.getSOAPEnvelope();
    	}
    	catch(Exception e) {
    		return;
    	}
    	
    	// If there is more than one child and the body comes
    	// first, detach the body and set it again so that it
    	// follows the other children (e.g. the header).
    	
    	if (( env != null ) &&
    		( env.getChildren().size() > 1 ) &&  	
    		( env.getFirstChild() instanceof SOAPBody )) {
    		// A single-child envelope is skipped, because a lone body is already in valid order.
    		try {
    			SOAPBody b = (SOAPBody)env.getBody();
    			if (b != null) {
    				// Detach and setBody re-append the body, placing it after the header and any
    				// other envelope children.
    				b.detachNode();
    				env.setBody(b);
    			}
    		}
    		catch(SOAPException se) {
    			// SOAP errors during the move become Axis faults and stop the chain.
    			throw AxisFault.makeFault(se);
    		}
    	}
    }
}
