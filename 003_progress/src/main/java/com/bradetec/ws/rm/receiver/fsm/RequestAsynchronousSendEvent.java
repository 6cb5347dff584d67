/*
 * Builds an Axis MessageContext around a stored SOAP envelope and passes it to the receiver client
 * for sending. execute reads the WS-Addressing and reliable-messaging headers from the envelope
 * and copies several optional properties from the event's own context. It then attaches a new
 * HttpLock and any routing handler found for the destination, and calls sendAxis. setEnvelope must
 * be called before execute, since execute builds everything from that envelope; send failures are
 * logged as warnings, not thrown.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.protocol.ReliableHeaders;

import java.net.SocketException;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;

import progress.message.msg.IMgram;

/**
 * Represents an outbound message that must be sent asynchronously.
 */
public class RequestAsynchronousSendEvent extends RMEvent
{
    private SOAPEnvelope m_envelope = null;
    
    /**
     * Holds the SOAPEnvelope from which the outbound Message is created when 
     * the event executes.
     * 
     * @param se
     */
    public void setEnvelope(SOAPEnvelope se)
    {
    	this.m_envelope = se;
    }
    
    public SOAPEnvelope getEnvelope()
    {
        return this.m_envelope;
    }

    public void execute()
    {
    	// Declared outside the try so the catch block can name the destination in its log message;
    	// it is still null if the failure happens before the To header is read.
    	String transportURL=null;
        try
        {
            AddressingHeaders ah = new AddressingHeaders(m_envelope);
            
            Message m = new Message(m_envelope);
            
            ReceiverClient rc = ReceiverClient.getReceiverClient();

            // create a new context using the client system
            org.apache.axis.MessageContext mc = new org.apache.axis.MessageContext(rc.getAxisClient());
            // The To address is used in three places: as the transport URL, as the context's
            // transport.url property and as the key for the routing-handler lookup.
            transportURL=ah.getTo().toString();
            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope(m_envelope);
            
            
            // Marks the context as a fresh outbound request with no response yet, before the
            // request message is attached.
            mc.setPastPivot(false);
            mc.setResponseMessage(null);
            mc.setRequestMessage(m);
            mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS",rh );
            
            // A new lock is created for each send and passed to the transport through the context
            // under its class name.
            HttpLock lock = new HttpLock(610);
            
            // Each property below is copied from the event's context only when present, so an
            // absent value leaves that key unset on the new context.
            String wsaNS = (String)getContext().getProperty("addressing.namespace.URI");
            
            if (wsaNS != null)
            {
                mc.setProperty("addressing.namespace.URI", wsaNS);
            }
            
            IMgram mg = (IMgram)getContext().getProperty("progress.message.msg.IMgram");
            
            if (mg != null)
            {
                mc.setProperty("progress.message.msg.IMgram", mg );
            }
            
            // The mg variable is reused here for the response mgram, which is copied the same way.
            mg = (IMgram)getContext().getProperty("COM_SONIC_RESPONSEMGRAM");
            
            if (mg != null)
            {
                mc.setProperty("COM_SONIC_RESPONSEMGRAM", mg );
            }
            
            SequenceCapsule capsule = (SequenceCapsule)getContext().getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            if (capsule != null)
            {
                mc.setProperty("com.bradetec.ws.rm.common.SequenceCapsule", capsule);
            }
            
            mc.setProperty("com.bradetec.net.http.HttpLock", lock);
                        
            mc.setSOAPConstants(m_envelope.getSOAPConstants());
            
            mc.setProperty("org.apache.axis.message.addressing.REQUEST.HEADERS", ah);
            mc.setProperty("transport.url", transportURL);
            
        
            mc.setProperty("addressing.setMustUnderstand", "true");
            mc.setMessage(m);
            // The routing handler is set on the context only when one is found for this
            // destination URL.
            HttpOutboundHandler hoh = HandlerUtils.locateHttpRoutingHandler(transportURL);
            if (hoh != null)
            {
                mc.setProperty("com.bradetec.net.http.HttpOutboundHandler",hoh);
            }
            // send the Axis message
            rc.sendAxis(mc);
        }
        catch (Exception e)
        {
            // A SocketException cause is logged as a short message naming the URL without the
            // exception; any other failure is logged together with the exception.
            Throwable cause= e.getCause();
            if (cause != null && cause instanceof SocketException)
            {
            	BrokerComponent.getComponentContext().logMessage("Failure attempting to send to "+transportURL, BrokerComponent.getLevelWarning().intValue()); 
            }
            else
            {
	            BrokerComponent.getComponentContext().logMessage(
	                "Failure attempting to send for RM", e,
	                BrokerComponent.getLevelWarning().intValue());
            }
        }
        
    }

    public String toString()
    {
        return "RequestAsynchronousSendEvent";
    }
}
