/*
 * Builds and sends a TerminateSequence request for the send sequence to the address of its
 * endpoint reference. execute() creates the SOAP envelope and derives addressing and reliable
 * headers from it. It fills a new Axis MessageContext with the request, headers, SOAP constants,
 * transport URL and, when one is found, an HTTP routing handler, then sends it through the shared
 * ReceiverClient. If any step throws, the sequence is still treated as terminated and torn down.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.receiver.fsm.ReceiverClient;

import java.net.SocketException;
import java.util.Hashtable;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;

public class RequestTerminateEvent extends RMEvent{

	public RequestTerminateEvent(){
	
	}
	
	public void execute(){
		try{
		    
			Constants RMConstants = getSequence().getConstants();
		
			
			SOAPEnvelope se = ElementCreator.createTerminateSequence(getSequence().getId(), getSequence().getSequenceState().getEndpointReference(), getSequence().getSOAPConstants(), RMConstants);

			ElementCreator.addNamespaceDeclarations(se, RMConstants);

			// The addressing headers are read back from the built envelope so that its Action can
			// supply the SOAPAction HTTP header below.
			AddressingHeaders ah = new AddressingHeaders(se, false, true);
    		
    		Message m = new Message(se);

			ReceiverClient rc = ReceiverClient.getReceiverClient();
    
			// The reliable headers are parsed from the same envelope and attached to the context
			// as the request headers.
			ReliableHeaders rh = new ReliableHeaders();
			rh.fromSOAPEnvelope(se);
    
			MessageContext mc = new MessageContext(rc.getAxisClient());
    		
    		String transportURL = getSequence().getSequenceState().getEndpointReference().getAddress().toString();
    		
    		mc.setPastPivot(false);
    		mc.setResponseMessage(null);
    		
    		
    		mc.setRequestMessage(m);			
            
		    mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS", rh);
		    // With no Action in the envelope, no HTTP request properties are set, and the request
		    // goes out without an explicit SOAPAction or Content-Type.
		    if (ah.getAction() != null) {
				// Set HTTP request properties to insure expected SOAP Action measure
				Hashtable props = new Hashtable();
				props.put("SOAPAction", ah.getAction().toString());
				props.put("Content-Type", "text/xml");
				mc.setProperty("HTTP_OUT_REQUEST_PROPERTIES", props);
			}
		    HttpLock lock = new HttpLock(610);
		    mc.setProperty("com.bradetec.net.http.HttpLock", lock);
                 
		    // set the SOAP Constants to be used in the communication
            mc.setSOAPConstants(getSequence().getSOAPConstants());
            
            mc.setProperty("org.apache.axis.message.addressing.REQUEST.HEADERS", ah);
            
            // set the namespace URI
            String wsaNS = getSequence().getWSANS();
            if (wsaNS != null)
                mc.setProperty ("addressing.namespace.URI", wsaNS);
            
            mc.setProperty("transport.url", transportURL); //$NON-NLS-1$
            
            mc.setProperty("addressing.setMustUnderstand", Boolean.toString(false));
    		
    		mc.setMessage(m);		    
    		
            // The routing handler is chosen by the transport URL; when none matches, the handler
            // property is left unset and the send still proceeds.
            HttpOutboundHandler handler = HandlerUtils.locateHttpRoutingHandler(transportURL);
            
            if(handler != null){
                mc.setProperty("com.bradetec.net.http.HttpOutboundHandler", handler);
            }
                    
			rc.sendAxis(mc);				
		}catch(Exception e){
			
			RMSendSequence support = (RMSendSequence)getSequence();
			RMManager rmm = RMManager.getRMManager();
			// Teardown runs only while the manager still holds the sequence, so a sequence that
			// was already removed is not torn down a second time.
			if (rmm.getRMSendSequenceSupport(support.getId()) != null) {
				// Even if the termination request fails - the RMSendSequence is considered terminated.
				support.markForTermination(null);
				rmm.onSequenceTermination(support.getId());
				// With both flags false, no fault is posted internally and no onSequenceFault is
				// raised; the sequence's unacknowledged messages are only taken out of
				// circulation.
				support.faultSequence(SequenceFault.makeSequenceTerminatedFault(support.getConstants(), support.getId()), false, false);
    			rmm.removeRMSequenceSupport(support);
			}
			// A SocketException cause is logged as a network failure with only its message; any
			// other failure is logged with the full exception.
			Throwable t = e.getCause();
			if(t != null && (t instanceof SocketException))
			    BrokerComponent.getComponentContext().logMessage("Network failure attempting to send TerminateSequence message for SOAP reliable send sequence - "+t.getMessage()+" :"+getSequence().getId(), BrokerComponent.getLevelWarning().intValue());  // warning
			else
			    BrokerComponent.getComponentContext().logMessage("Failure attempting to send TerminateSequence message for SOAP reliable send sequence:"+getSequence().getId(), e, BrokerComponent.getLevelWarning().intValue());  // warning
		}
	}

    public String toString() {
        return "RequestTerminateEvent";
    }
}
