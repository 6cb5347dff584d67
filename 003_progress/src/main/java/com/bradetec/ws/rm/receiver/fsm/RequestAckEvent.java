/*
 * Sends the receive sequence's current acknowledgement to its AcksTo address through the shared
 * ReceiverClient. RMReceiveSequence.service enqueues this event once the acknowledgement interval
 * has passed. After a send returns, execute records the time and increments the transmission
 * count, which service uses for timing and backoff. Any exception is caught and, unless caused by
 * a SocketException, logged.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;

import java.net.SocketException;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.From;
import org.apache.axis.message.addressing.To;

public class RequestAckEvent extends RMEvent
{
  public void execute()
  {
    // The event's sequence must be an RMReceiveSequence; the cast happens outside the try block,
    // so a mismatch throws ClassCastException to the caller.
    RMReceiveSequence sequence = (RMReceiveSequence) getSequence();
    try
    {
      Constants RMConstants = sequence.getConstants();

      SequenceAcknowledgement seqAck = sequence.getSequenceState().getSequenceAcknowledgement();
      
      // acknowledgements go to the AcksTo address of the sequence
      AcksTo acksTo = sequence.getSequenceState().getAcksTo();
      
      String transportURL = acksTo.getAddress().getAddress().toString();
      
      // if the acks response address is anonymous, do not send it
      if ( AddressingUtils.isAnonymousURI( transportURL ) ) {
        // Returning here leaves the last sent time and transmission count untouched.
        return;
      }
      
      From from = new From(sequence.getSequenceState().getEndpointReference());
      To to = new To(acksTo.getAddress().getAddress());
      
      SOAPEnvelope soapEnvelope = ElementCreator.createAcknowledgementEnvelope(RMConstants, sequence.getSOAPConstants(), 
          seqAck, from, to);
      // Addressing headers are built from the finished envelope, then the AcksTo reference
      // properties and parameters are added.
      AddressingHeaders addrHeaders = new AddressingHeaders(soapEnvelope);
      addrHeaders.setReferenceProperties(acksTo.getAddress().getProperties());
      addrHeaders.setReferenceParameters(acksTo.getAddress().getParameters());
      
      Message message = new Message(soapEnvelope);
      
      ReceiverClient receiverClient = ReceiverClient.getReceiverClient(); 
      MessageContext messageContext = new MessageContext(receiverClient.getAxisClient());

      ReliableHeaders reliableHeaders = new ReliableHeaders(); 
      // Reliable headers parsed from the same envelope travel to the handlers as a context
      // property.
      reliableHeaders.fromSOAPEnvelope(soapEnvelope);

      messageContext.setPastPivot(false);
      messageContext.setResponseMessage(null);
      messageContext.setRequestMessage(message);
      messageContext.setProperty( "COM_SONIC_RM_REQUEST_HEADERS", reliableHeaders);
      String wsa = sequence.getWSANS();
      if (wsa != null)
      {
        messageContext.setProperty("addressing.namespace.URI",wsa);
      }
      
      // for synchronous pivoting, we need to lock
      HttpLock httpLock = new HttpLock(600+10);
      messageContext.setProperty("com.bradetec.net.http.HttpLock",httpLock);
      messageContext.setSOAPConstants(sequence.getSOAPConstants());
      messageContext.setProperty( "org.apache.axis.message.addressing.REQUEST.HEADERS", addrHeaders );
      messageContext.setProperty( "transport.url", transportURL );
      // Addressing headers are marked mustUnderstand here, whereas faultSequence sets this to
      // false.
      messageContext.setProperty( "addressing.setMustUnderstand", "true" );
      messageContext.setMessage(message);
      
      //-- allow other routing handlers to make the determination
      //-- of the actual HTTP routing handler in use
      HttpOutboundHandler httpOutboundHandler = HandlerUtils.locateHttpRoutingHandler(transportURL);
      if (httpOutboundHandler != null)
      {
        messageContext.setProperty("com.bradetec.net.http.HttpOutboundHandler",httpOutboundHandler);
      }

      
      // A fault the chain already marked as handled returns normally and still counts as sent
      // below.
      receiverClient.sendAxis(messageContext);
      
      // Both updates happen only after sendAxis returns, so a failed send lets service enqueue
      // another attempt on its next pass.
      sequence.setLastAcksSentTime( System.currentTimeMillis() );
      sequence.incrementAcksTransmissionCount();
	  
    } 
    catch (Exception error)
    {
      // failure to send the acknowledgement is logged as a warning;
      // network failures are not logged
      Throwable rootThrowable = error.getCause();
      // A null cause counts as a non-network failure and is logged with the stack trace.
      if (rootThrowable == null || !(rootThrowable instanceof SocketException)) {
        BrokerComponent.getComponentContext().logMessage("Failure attempting to send ack for reliable sequence:" + sequence.getId(), error, BrokerComponent.getLevelWarning().intValue());
      }
    } 
  }
  
  public String toString()
  {
    return "RequestAckEvent"; 
  }

}
