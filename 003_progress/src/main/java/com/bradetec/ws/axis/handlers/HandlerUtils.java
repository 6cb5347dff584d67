/*
 * Stateless static helpers for handlers on outbound and inbound HTTP web service exchanges. They
 * locate the HTTP handler of a remote broker for a URL. They build a SOAP fault, optionally with a
 * wsrm SequenceFault header for SOAP 1.1, and send it through the outbound handler using objects
 * read from the message context. They also remove header elements in a given namespace, test a
 * message for a SOAP envelope, and work out the outbound or inbound URL of the current message.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRemoteBroker;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.rm.protocol.Constants;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.MessageElement;
import org.w3c.dom.Element;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouteForwarder;
import progress.message.msg.IMgram;

public class HandlerUtils {
	
    /**
     * Returns null when the route forwarder gives no broker, or one that is not an
     * HttpRemoteBroker.
     */
    public static HttpOutboundHandler locateHttpRoutingHandler(String transportURL) {
        RouteForwarder rf = AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder();
        
        // Default node name, replaced below when the registrar maps the URL to a routing node
        // name.
        String nodeName = "sonic.http";
        String httpDestURL = transportURL;
        boolean newconnect = false;
        int[] destination = null;
        String httpGroupID = null;
        
        // HTTP Routing Node hack
        String rnn = AgentRegistrar.getAgentRegistrar().routingNodeReverseLookup(transportURL);
        if(rnn != null) {
        	nodeName = rnn;
        }
        
        // Destination and group id are passed as null and newconnect as false, so the node name
        // and the URL are the only keys given for the lookup.
        IRemoteBroker rb = rf.getRemoteBroker(nodeName,  destination, httpGroupID, httpDestURL, newconnect);

        if (rb == null || !(rb instanceof HttpRemoteBroker))
            return null;

        HttpRemoteBroker hrb = (HttpRemoteBroker) rb;

        return hrb.getHandler();

    	}

    public static void faultOutboundMessage(MessageContext mc, AxisFault af) {
    	HandlerUtils.faultOutboundMessage(mc, af, false); // default behavior is not to include the SequenceFault
    }
    
    /**
     * The RM constants come from a context property; if it is absent, makeFaultMessage fails on
     * getNSURI and the exception is only printed, so the caller carries on.
     */
    public static void faultOutboundMessage(MessageContext mc, AxisFault af, boolean includeSOAP11SequenceFaultElement) {
        try{
	        Constants RMConstants = (Constants)mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
	        
	        Message resp = makeFaultMessage(mc, af, includeSOAP11SequenceFaultElement, RMConstants);
	    
	    	faultOutboundMessage(mc,resp);
        }
        catch(Exception e) {
        	e.printStackTrace();  // called while handling a fault, so only report
        }
    }

    public static void faultOutboundMessage(MessageContext mc, Message flt) {
        try {
	        IMgram m = (IMgram) mc.getProperty("progress.message.msg.IMgram");
	        WSHttpOutboundHandler handler = (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
	        HttpLock lock = (HttpLock) mc.getProperty("com.bradetec.net.http.HttpLock");
	        WSHttpOutRequest req = (WSHttpOutRequest) mc.getProperty("com.bradetec.net.http.HttpOutRequest");
	        WSHttpOutResponse response = (WSHttpOutResponse) mc.getProperty("com.bradetec.net.http.HttpOutResponse");
	        
        // The fault goes out with the lock's current status code and message, and onResponse
        // completes the exchange as it would for any response.
        response.setAxisResponse(flt);
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());
        handler.onResponse(lock, m, req, response);
        }
	    catch(Exception e) {
	    	e.printStackTrace();  // called while handling a fault, so only report
	    }
    }
    
    /**
     * Every fault gets a wsrm namespace declaration. With the flag set and a SOAP 1.1 request,
     * subcodes and details are moved into a SequenceFault header; for example, two subcodes become
     * two FaultCode children whose text is prefix:localPart. Afterwards they are cleared from af,
     * so the AxisFault itself no longer carries them.
     */
    public static Message makeFaultMessage(MessageContext mc, AxisFault af, boolean includeSOAP11SequenceFaultElement, Constants RMConstants) throws Exception {

		Message resp;
		
	    WSHttpOutRequest req = (WSHttpOutRequest) 
			mc.getProperty("com.bradetec.net.http.HttpOutRequest");
	
	    resp = SOAPUtils.buildFaultMessage(af, req.getSoapVersion());
	    resp.getSOAPEnvelope().addNamespaceDeclaration("wsrm",RMConstants.getNSURI());
	    
        if(req.getSoapVersion() == "SOAP 1.1" && includeSOAP11SequenceFaultElement) { //the SequenceFault header should only ever be inserted in a SOAP 1.1 fault message
            SOAPEnvelope env = resp.getSOAPEnvelope();
            // Adds a header when the fault envelope has none, so that addHeaderElement below has a
            // target.
            if(env.getHeader() == null)
            	env.addHeader();
            
            Name name = env.createName("SequenceFault", "wsrm", RMConstants.getNSURI());
            SOAPHeaderElement headerElement = env.getHeader().addHeaderElement(name);
            // wrap each fault subcode in a FaultCode element
            QName[] qn = af.getFaultSubCodes();
            for(int i = 0; i < qn.length; i++){
            	headerElement.addChildElement("FaultCode","wsrm",RMConstants.getNSURI()).addTextNode(qn[i].getPrefix() + ":" + qn[i].getLocalPart());
            }
            // move the fault details into the SequenceFault header
            Element[] el = af.getFaultDetails();
            for(int i = 0; i < el.length; i++){
            	MessageElement me = new MessageElement(el[i]);
            	headerElement.appendChild(me);
            }
            af.clearFaultDetails();
            af.clearFaultSubCodes();
        }
        
        return resp;
    }

    /**
     * Detaches each header element whose namespace URI equals URI, exactly as compared by equals;
     * an envelope without a header is left unchanged.
     */
    public static void stripHeaders(SOAPEnvelope env, String URI) throws SOAPException {
        SOAPHeader header = env.getHeader();
        if(header == null) return;
        Iterator iter = header.examineAllHeaderElements();
        Vector trash = new Vector();
        while (iter.hasNext()) {
            SOAPHeaderElement headerElement = (SOAPHeaderElement) iter.next();
            Name name = headerElement.getElementName();
            if(name.getURI().equals(URI)) {
                trash.add(headerElement);
            }
        }
        // remove all the identified elements -- doing this to avoid concurrent modification
        Iterator trashiter = trash.iterator();
        while(trashiter.hasNext()) {
            SOAPHeaderElement h = (SOAPHeaderElement)trashiter.next();
            h.detachNode();
        }
    }

    /**
     * Any exception while reading the envelope counts as no envelope, so this method never throws.
     */
    public static boolean hasSOAPEnvelope(Message m) {
        try {
            if(m==null) return false;
            if(m.getSOAPEnvelope() == null) {
                return false;
            }
            else {
                return true;
            }
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Compute the outbound URL for this message.
     * This is the currently set dynamic URL or the static route
     */

    public static String evaluateOutboundTransportURL(MessageContext mc) {

        // Without an outbound handler there is no static route to fall back on, so null is
        // returned.
        WSHttpOutboundHandler handler =
            (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        if(handler == null) return null;

        IMgram m = (IMgram) mc.getProperty("progress.message.msg.IMgram");
        String messageURL = MgramURLHelper.getEffectiveURLDestination(m);
        // The message's own URL destination wins; only a null or empty value falls back to the
        // handler's routing URL.
        if((messageURL == null) || (messageURL.equals(""))) {
            messageURL = handler.getHttpRoutingInfo().getUrlString();
        }
        return messageURL;
    }
    
    /**
     * Compute the inbound URL for the current message.
     * 
     * @param mc the message context
     * @return the inbound URL
     */
    public static String evaluateInboundHandlerURL(MessageContext mc) {

        String receiveURL = null;
        // Applies only to inbound exchanges; with no inbound request object in the context, the
        // result is null.
        WSHttpInRequest wsreq = (WSHttpInRequest) 	mc.getProperty("com.bradetec.net.http.HttpInRequest");
        if(wsreq == null) return null;
        // Try to grab the request path
        receiveURL = (String)mc.getProperty("HTTP_IN_REQUEST_PATH");
        // A request path property takes precedence; otherwise the full URL of the underlying
        // request is used, or null if there is no request.
        if((receiveURL == null) && (wsreq.getRequest() != null)) {
            // Can't get it so compute it from the request
            receiveURL = wsreq.getRequest().getRequestURL().toString();
        }
        return receiveURL;
    }
}
