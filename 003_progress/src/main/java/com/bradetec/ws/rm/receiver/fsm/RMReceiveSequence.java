package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.SequenceFault;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.From;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.To;
import org.apache.axis.message.addressing.util.AddressingUtils;

import progress.message.broker.Config;
import progress.message.util.server.ReOrderBuffer;

/**
 * Reliable Messaging Receiving Sequence.
 */
public class RMReceiveSequence extends RMSequenceSupport implements ReOrderBuffer.BufferConditionListener
{
	
	/**
	 * Ceiling for the binary exponential backoff of acknowledgement intervals
	 */	
	private static final int MAX_BACKOFF = 10;
	

  public RMReceiveSequence( )
  {
    super();
    // Every new receive sequence starts in the initial state, before any message is handled.
    this.changeState( new InitialReceiveState() );
  }

  /**
   * A receive sequence is never outbound.
   * @return false
   */
  public boolean isOutbound()
  {
    return false;
  }
  
  /**
   * Called before a fault is sent for this sequence. Does nothing here.
   */
  public void uncirculateSequence()
  {
  }
  
	/**
	 * Sends a internally generated SOAP fault back to client.
	 *  
	 * @param fault
	 */
  public void faultSequence(AxisFault fault)
  {
    faultSequence( fault, true );
  }
  /**
   * Sends a internally generated SOAP fault back to client.
   *  
   * @param fault
   * @param alwaysFault 
   */
  public void faultSequence(AxisFault fault, boolean alwaysFault)
  {
  	// Any exception raised while building or sending the fault is caught below and only logged, so
  	// callers never see a send failure.
  	try
    {
      // uncirculate from original sequence storage
      uncirculateSequence();
      
      AddressingHeaders addrHeaders = new AddressingHeaders();

      SOAPEnvelope envelope = ElementCreator.createSimpleEnvelope( AddressingUtils.getFaultActionURI(),null,getSOAPConstants(),getConstants() );
      SOAPBody soapBody = (SOAPBody) ( envelope.getBody() );

      SOAPFault soapFault = (SOAPFault)soapBody.addFault();
      soapFault.setFault(fault);

      // the fault is sent to the AcksTo address, which must not be anonymous
      AcksTo acksTo = getSequenceState().getAcksTo();
      String toURL = acksTo.getAddress().getAddress().toString();
      // An anonymous AcksTo has no address to send to, so the fault is dropped after a warning and
      // nothing is sent.
      if ( com.bradetec.ws.addressing.AddressingUtils.isAnonymousURI( toURL ) ) {
        // generate a warning message to the log
        BrokerComponent.getComponentContext().logMessage( "Unable to send sequence fault for reliable SOAP receive sequence - the sequence fault address is anonymous:" + getId(), BrokerComponent.getLevelWarning().intValue() );
        return;
      } 
      
      Message responseOutbound = new Message( envelope );
  
      From retFrom = new From(getSequenceState().getEndpointReference());
      Address address = new Address(toURL);
      To to = new To(address);
      addrHeaders.setTo(to);
      // Reference properties and parameters of AcksTo are copied so the fault reaches the same
      // endpoint reference as acknowledgements do.
      addrHeaders.setReferenceProperties(acksTo.getAddress().getProperties());
      addrHeaders.setReferenceParameters(acksTo.getAddress().getParameters());
      addrHeaders.setFrom(retFrom);
      addrHeaders.setAction(AddressingUtils.getFaultActionURI());
      
  
      ReceiverClient receiverClient = ReceiverClient.getReceiverClient(); 
      MessageContext messageContext = new MessageContext(receiverClient.getAxisClient());
  		
      // add a sequence fault header carrying the first fault subcode (empty if none)
      QName[] faultSubCodes = fault.getFaultSubCodes();
      String subcodeValue = "";
      // Only the first subcode is carried; a fault with no subcodes gets an empty subcode value.
      if ( faultSubCodes != null && faultSubCodes.length > 0 ) {
        subcodeValue = faultSubCodes[0].getLocalPart();
      }
      SequenceFault.toSequenceFaultHeader( getConstants(), envelope, getId(), subcodeValue );

      messageContext.setPastPivot( false );
      messageContext.setResponseMessage( null);
      messageContext.setRequestMessage( responseOutbound);
      
	    // for synchronous pivoting, we need to lock
	    HttpLock httpLock = new HttpLock(600+10);
	    messageContext.setProperty("com.bradetec.net.http.HttpLock",httpLock);
      messageContext.setSOAPConstants( getSOAPConstants() );
      messageContext.setProperty( "org.apache.axis.message.addressing.REQUEST.HEADERS", addrHeaders );
      messageContext.setProperty( "transport.url", toURL );
      // Unlike acknowledgements, fault addressing headers are sent without mustUnderstand.
      messageContext.setProperty( "addressing.setMustUnderstand", Boolean.toString( false ) );
      String wsa = getWSANS();
      if (wsa != null)
      {
        messageContext.setProperty("addressing.namespace.URI",wsa);
      }
      //-- allow other routing handlers to make the determination
      //-- of the actual HTTP routing handler in use
      HttpOutboundHandler httpOutboundHandler = HandlerUtils.locateHttpRoutingHandler(toURL);
      if (httpOutboundHandler != null)
      {
        messageContext.setProperty("com.bradetec.net.http.HttpOutboundHandler",httpOutboundHandler);
      }
      messageContext.setMessage( responseOutbound );
        
      receiverClient.sendAxis(messageContext );
    }
    catch( Exception x )
    {
      // failure to send the fault is only logged as a warning;
      // network failures are logged without a stack trace
      Throwable rootThrowable = x.getCause();
      // Socket failures are logged without a stack trace; any other failure logs the exception
      // too.
      if ( rootThrowable != null && rootThrowable instanceof SocketException ) {
        BrokerComponent.getComponentContext().logMessage( "Network failure attempting to fault inbound reliable sequence:" + getId(), BrokerComponent.getLevelWarning().intValue() );
      } else {
        BrokerComponent.getComponentContext().logMessage( "Failure attempting to fault inbound reliable sequence:" + getId(), x, BrokerComponent.getLevelWarning().intValue() );
      }
    }
  }
  
  /**
   * Runs the periodic checks in a fixed order: inactivity, then expiry, then acknowledgements. It
   * stops at the first check that marks the sequence for termination.
   */
  public void service()
  {
    // already terminating, nothing more to do
    if (isMarkedForTermination()) {
      return;
    }
    
    // determine if inactive and terminate sequence if it has been sitting around without activity.
    // retrieve the inactivityTimeout from the policy for this sequence
    long inactivityTimeout = 0;
    long lastActivityTime = 0;
    RMSequence rmSequence = this.getSequenceState();
    RMPolicy policy = rmSequence.getPolicy();
    if (policy != null) {
      inactivityTimeout = getSequenceState().getPolicy().getInactivityTimeout();
    }
    // A zero or negative timeout, or a missing policy, turns the inactivity check off; last
    // activity is only read when the check is on.
    if (inactivityTimeout > 0) {
      lastActivityTime = getSequenceState().getLastActivity();
    }
    // A last activity time of 0 means no activity was recorded yet, so the sequence cannot time
    // out for inactivity.
    if (inactivityTimeout > 0 && lastActivityTime > 0)
    {
      // need to evaluate if exceeded
      long currentMillis = System.currentTimeMillis();
      long delta = currentMillis - lastActivityTime;
      // Example: a 60000 ms timeout and last activity 60001 ms ago gives a delta above the
      // timeout, so the sequence terminates.
      if (delta > inactivityTimeout)
      {
        // mark for termination by inactivity
        InboundInactivityTimeoutEvent evt = new InboundInactivityTimeoutEvent();
        evt.setSequence( this );
        this.markForTermination( evt );
        return;
      } 
    }
    
    // determine if the sequence has exceeded it's expiration time
    Date expiration = getSequenceState().getExpires();
    if ( expiration != null )
    {
      // have expiration, determine if currently past
      Date nowDate = new Date();
      // Expiry is only tested once the sequence has passed the inactivity check; a null Expires
      // means the sequence never expires.
      if ( nowDate.after( expiration ) )
      {
        // past expiration... mark for termination by expiry
        InboundExpiresEvent evt = new InboundExpiresEvent();
        evt.setSequence( this );
        this.markForTermination( evt );
        return;
      }
    }
    
    // check if acknowledgements need to be sent to the AcksTo address
    RMSequence sequenceState = rmSequence;
    // The sequence state is locked so the ack checks and the enqueue decision see a consistent
    // view of it.
    synchronized( sequenceState ) {
      if ( sequenceState.isAllAcknowledged() ) {
        // everything already acknowledged
        return;
      }
      
      if ( sequenceState.getMaxReceivedMessageNumber() <= 0 ) {
        // received nothing, have nothing to check
        return;
      }
      
      AcksTo acksTo = sequenceState.getAcksTo();
      // Acks only go out by this path when AcksTo names a real address; anonymous AcksTo returns
      // here without sending.
      if ( acksTo == null || com.bradetec.ws.addressing.AddressingUtils.isAnonymousURI( acksTo.getAddress().getAddress().toString() ) ) {
        // no AcksTo, or an anonymous one: nothing to send here
        return;
      }
      
      long currentTime = System.currentTimeMillis();
	  long acksInterval = 0;
	
      if ( policy != null )
      {
        // check the time-based acks delivery interval (which is configurable by policy)
        acksInterval = policy.getAcknowledgementInterval();
      }
      // Backoff is always off here, so the ceiling is always -1 and MAX_BACKOFF is never reached.
      boolean backoffPolicy = false;
    	
      long backoffCeiling;
      
      if (backoffPolicy)
      {
    	  // go exponential, bounded by the ceiling
    	  backoffCeiling = MAX_BACKOFF;
      }
      else
      {
    	  backoffCeiling = -1;
      }
      // The first ack transmission gives power 0; before any ack is sent the count is 0 and the
      // power is -1.
      long backoffPower = getAcksTransmissionCount() - 1;
      
      // An ack is due once more than the computed interval has passed since the last ack was sent.
      // With a last sent time of 0 (none yet), the first check enqueues right away.
      if ( getLastAcksSentTime() < currentTime -
              evaluateBinaryExponentialInterval(acksInterval, backoffCeiling, backoffPower) )
      {
        // enqueue high priority sending of the acknowledgement
        RequestAckEvent requestAckEvent = new RequestAckEvent();
        requestAckEvent.setSequence( this );
        // The ack request is enqueued with priority 12 and is not sent directly here.
        enqueue( requestAckEvent, 12 );
      }
    }
    
  }
  
  /**
   * @return Returns the lastAcksSendTime.
   */
  public long getLastAcksSentTime()
  {
    return m_lastAcksSentTime;
  }
  
  /**
   * The count is synchronized but the last-sent time is not; the two are updated separately by
   * RequestAckEvent.
   */
  public synchronized long getAcksTransmissionCount()
  {
    return m_acksTransmissionCount;
  }

  /**
   * @param lastAcksSentTime The lastAcksSendTime to set.
   */
  public void setLastAcksSentTime( long lastAcksSentTime )
  {
    m_lastAcksSentTime = lastAcksSentTime;
  }
  
  public synchronized void setAcksTransmissionCount( long acksTransmissionCount )
  {
    m_acksTransmissionCount = acksTransmissionCount;
  }
  /**
   * Returns the new count, e.g. 0 becomes 1 after the first ack.
   */
  public synchronized long incrementAcksTransmissionCount()
  {
     m_acksTransmissionCount += 1;
     return m_acksTransmissionCount;
  }
  private long m_lastAcksSentTime;
  private long m_acksTransmissionCount;

  /**
   * Message ID which started this sequence.
   */
  public void setRequestMessageID( MessageID messageID )
  {
    m_requestMessageID = messageID;
  }
  /**
   * Message ID which started this sequence.
   */
  public MessageID getRequestMessageID()
  {
    return m_requestMessageID;
  }
  private MessageID m_requestMessageID;

  /**
   * ReplyTo which started this sequence.
   */
  public void setRequestReplyTo( EndpointReference replyToEPR )
  {
    m_requestReplyTo = replyToEPR;
  }
  /**
   * ReplyTo which started this sequence.
   */
  public EndpointReference getRequestReplyTo()
  {
    return m_requestReplyTo;
  }
  private EndpointReference m_requestReplyTo;

  
  
  // ---------------------------------------------------------------------------------------------
  // 
  // engine "flow" control
  
  /**
   * Records that sending a message was blocked, and generates one pause notification exactly once
   * on the transition from unblocked to blocked.  The matching resume notification is generated by
   * messageSent.
   * @param mctx current message context 
   * @throws IOException, JMSException
   */
  public void messageBlocked( MessageContext mctx ) throws IOException, JMSException
  {
    // The notification is sent only on the change from unblocked to blocked, so repeated blocks
    // send one notification. The flag is set even if sending throws.
    if( !m_flowControlBlocked )
    {
      generateBlockedNotification(mctx);
    }
    m_flowControlBlocked = true;
  }
  
  
  /**
   * Records that a message was sent successfully, and generates one resume notification exactly once
   * on the transition from blocked to unblocked.  The matching pause notification is generated by
   * messageBlocked.
   * @param mctx current message context
   * @throws IOException, JMSException
   */
  public void messageSent( MessageContext mctx ) throws IOException, JMSException
  {
    if( m_flowControlBlocked )
    {
      generateResumedNotification(mctx);
    }
    m_flowControlBlocked = false;
  }
  
  private boolean m_flowControlBlocked = false;
  
  // 
  // ---------------------------------------------------------------------------------------------
  
  
  // ---------------------------------------------------------------------------------------------
  // 
  // reorder buffer "flow" control
  
  /** Records the current state of the reorder buffer so that we can detect
   *  changes from full to available or available to full  */
  private boolean m_flowControlReorderBufferFull = false;
  
  /** Called by the Reorder Buffer to notify that a message was blocked.  If
   *  this changes the reorder buffer state from available to full, then this
   *  method sends a buffer full notification.
   *  @param wrapper instance of com.bradetec.ws.rm.common.ReliableMessageWrapper
   *         that was blocked
   */
  public void bufferFull( Object wrapper )
  {
    // The wrapper must be a ReliableMessageWrapper, or the cast fails.
    if( !m_flowControlReorderBufferFull )
    {
      generateBufferFullNotification(((ReliableMessageWrapper)wrapper).getMsgContext());
    }
    m_flowControlReorderBufferFull = true;
  }
  
  /** Called by the Reorder Buffer to notify that resources are now available.
   *  If this is a change from the reordering buffer being full, this method
   *  sends a buffer available notification.
   */
  public void bufferAvailable()
  {
    if( m_flowControlReorderBufferFull )
    {
      generateBufferAvailableNotification();
    }
    m_flowControlReorderBufferFull = false;
  }
  
  /** Holds the user name of the last message that was blocked because the
   *  reorder buffer was full */
  private String m_blockedUser;
  
  // 
  // ---------------------------------------------------------------------------------------------
  
  /**
   * Sends a pause notification for the message's destination (queue) or a blocked event (topic).
   */
  private void generateBlockedNotification(MessageContext mctx) throws IOException, JMSException
  {
    System.err.println("PBM: RMReceiveSequence.generateBlockedNotification() called");
    // With notifications turned off in Config, nothing is sent, but callers still update their
    // blocked flags.
    if (!Config.ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION)
    {
      return;
    }

    HttpClientContext ctx = (HttpClientContext) mctx.getProperty("com.bradetec.net.http.HttpClientContext");
    String msgID = getSequenceState().getSequenceIdentifier().getIdentifier();
    
    //--send notification
    boolean useQueue = true; // send queue pause notification

    String topic = null;
    // Without a DEST property, useQueue stays true and the queue notification is sent with a null
    // name in the array.
    if (mctx.getProperty("DEST") != null)
    {
      Object tempDest = (Object) mctx.getProperty("DEST");
      Destination jmsDest = (Destination) tempDest;
      // Any destination that is not a Queue is cast to Topic; another Destination type throws
      // ClassCastException.
      if (jmsDest instanceof Queue)
      {
        topic = ((Queue) jmsDest).getQueueName();
        useQueue = true;
      }
      else
      {
        topic = ((Topic) jmsDest).getTopicName();
        useQueue = false;
      }
    }
    if (useQueue)
    {
      BrokerManagementNotificationsHelper.sendFlowControlSendPauseNotification(Config.BROKER_NAME, ctx, msgID,
          new String[] { topic });
      System.err.println("PBM:   -- sent PTP pause notification");
    }
    else
    {
      ctx.getPublishLimiter().generateBlockedEvent(ctx.getMinTopicPriority(), msgID);
      System.err.println("PBM:   -- sent PubSub pause notification");
    }
  }
 
  /**
   * Sends a resume notification (queue) or an unblocked event (topic).
   */
  private void generateResumedNotification(MessageContext mctx) throws IOException, JMSException
  {
    System.err.println("PBM: generateResumedNotification() called");
    if (!Config.ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION)
    {
      return;
    }

    HttpClientContext ctx = (HttpClientContext) mctx.getProperty("com.bradetec.net.http.HttpClientContext");
    String msgID = getSequenceState().getSequenceIdentifier().getIdentifier();

    boolean useQueue = true; // send queue resume notification

    String topic = null;
    // Destination handling must match generateBlockedNotification so the resume goes the same way
    // as the pause.
    if (mctx.getProperty("DEST") != null)
    {
      Object tempDest = (Object) mctx.getProperty("DEST");
      Destination jmsDest = (Destination) tempDest;
      if (jmsDest instanceof Queue)
      {
        topic = ((Queue) jmsDest).getQueueName();
        useQueue = true;
      }
      else
      {
        topic = ((Topic) jmsDest).getTopicName();
        useQueue = false;
      }
    }
    
    //-- send NOTIFICATION
    if (useQueue)
    {
      BrokerManagementNotificationsHelper.sendFlowControlSendResumeNotification(Config.BROKER_NAME, ctx,
          msgID
                                                                                );
      System.err.println("PBM:   -- sent PTP resume notification");
    }
    else
    {
      ctx.getPublishLimiter().generateUnblockedEvent(msgID);
      System.err.println("PBM:   -- sent PubSub resume notification");
    }
  }
  
 
  /** Called internally when we receive notification from the reorder buffer */
  private void generateBufferFullNotification(MessageContext mctx)
  {
    if (!Config.ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION)
    {
      return;
    }

    HttpClientContext ctx = (HttpClientContext) mctx.getProperty("com.bradetec.net.http.HttpClientContext");
    String msgID = getSequenceState().getSequenceIdentifier().getIdentifier();

    // The user is recorded here because the later buffer-available notification has no message
    // context of its own to read it from.
    m_blockedUser = ctx.getUid();
    BrokerManagementNotificationsHelper.sendRMBufferFullNotification(Config.BROKER_NAME, ctx.getUid(), msgID);
  }
  
  /** Called internally when we receive notification from the reorder buffer */
  private void generateBufferAvailableNotification()
  {
    if (!Config.ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION)
    {
      return;
    }

    String msgID = getSequenceState().getSequenceIdentifier().getIdentifier();
    // m_blockedUser is null if no buffer-full notification was ever generated with notifications
    // turned on.
    BrokerManagementNotificationsHelper.sendRMBufferAvailableNotification(Config.BROKER_NAME, m_blockedUser, msgID);
  }

}
