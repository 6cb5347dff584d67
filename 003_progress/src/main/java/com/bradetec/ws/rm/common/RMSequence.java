package com.bradetec.ws.rm.common;

import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcknowledgementRange;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.Destination;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.EndpointReference;

import progress.message.broker.Config;
import progress.message.util.server.ReOrderBuffer;
import progress.message.zclient.DebugObject;

/**
 *          Sequence encapsulation.
 *          Contains a sorted map of sent / received messages
 */

public class RMSequence extends DebugObject
{ 
    //Policy for this sequence - to cause us to hold the replies of unackable messages
    private RMPolicy              m_policy;
    
    //The AcksTo from the create request
    private AcksTo                m_acksTo; 
    // Sorted[Long - messageNumber, ReliableMessageWrapper - message sent ]
    // or for received messages a state string ("INSERTED" / "COMMITED")
    private SortedMap             m_messageList; 
    /**
     * Optional buffer for collecting and reordering out of sequence messages
     */
    private ReOrderBuffer         m_buffer;
    
    // **** server accepting sequence only
    // endpoint - where we send/push RM control messages, useful for multi transport situations
    private EndpointReference     m_endpoint;
    // destination in the internal broker where we can send faults to the client
    private Destination           m_internalFaultDestination;
    
    private Identifier            m_sequenceIdentifier; // id to establish teh sequence 
    private String                m_returnSequenceIdentifier; 
    private Constants m_rmConstants;
    private long                  m_nextMessageNo;
    private long                  m_maxReceivedMessageNumber;
    /*
     * create sequence-response (implied)
     *     This attribute is true if the sequence has been implied at the receiving side. The assignment of the Sequence Id
     *     is done at the client side and the server cames to know of it when receiving a Sequence-bound Message
     *     invocable unto a service application. Also when this attribute is true the Sequence SOAP message header
     *     should be skipped when returning the response.
     *     This attribute has only meaning at a Server so default is False for a Client.
     */
    private boolean               m_isClientAssigned;    
    private long                  m_lastConsumedMessageNumber;
    private long                  m_designatedLastMessageNumber;
    private boolean               m_allAcknowledged;
    
    //a timestamp set when the last message activity on this sequence occurs
    private long                  m_lastActivity;
    
    // an expires value used to age out the sequence
    private Date                  m_expires;
    
    public RMSequence (final Identifier identifier)
    {
        super ("RMSequence");
        m_sequenceIdentifier = identifier;
        m_returnSequenceIdentifier = null;
        // The map is synchronized because getMessageList and retrieveMessage read it outside this
        // object's monitor.
        m_messageList = Collections.synchronizedSortedMap (new TreeMap());
        m_nextMessageNo = 1;
        m_maxReceivedMessageNumber = 0;
        m_lastConsumedMessageNumber = 0;
        m_designatedLastMessageNumber = 0;
        // Both constructors start numbering at 1 with nothing received, so a message number of 0
        // never matches "next expected".
        m_buffer = new ReOrderBuffer (Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);
    }
    
    public RMSequence()
    {
        super ("RMSequence");
        m_messageList = Collections.synchronizedSortedMap (new TreeMap());
        m_nextMessageNo = 1;
        m_allAcknowledged = false;
        m_maxReceivedMessageNumber = 0;
        m_lastConsumedMessageNumber = 0;
        m_designatedLastMessageNumber = 0;
        m_returnSequenceIdentifier = null;
        m_buffer = new ReOrderBuffer (Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);
    }

    
    public Identifier getSequenceIdentifier()
    {
        return m_sequenceIdentifier;
    }
    public void setSequenceIdentifier(Identifier sequenceIdentifier)
    {
        m_sequenceIdentifier = sequenceIdentifier;
    }
    public AcksTo getAcksTo()
    {
        return m_acksTo;
    }
    public void setAcksTo(AcksTo acksTo)
    {
        m_acksTo = acksTo;
    }
    public EndpointReference getEndpointReference()
    {
        return m_endpoint;
    }
    public Destination getInternalFaultDestination()
    {
        return m_internalFaultDestination;
    }
    public void setEndpointReference(EndpointReference epr)
    {
        m_endpoint = epr;
    }
    public void setInternalFaultDestination(Destination dest)
    {
        m_internalFaultDestination = dest;
    }
    public Constants getRMConstants() 
    {
        return m_rmConstants;
    }
    public void setRMConstants(Constants constants) 
    {
        m_rmConstants = constants;
    }
    
    public String getReturnSequenceIdentifier()
    {
        return m_returnSequenceIdentifier;
    }
    public void setReturnSequenceIdentifier(String returnSequenceIdentifier)
    {
        m_returnSequenceIdentifier = returnSequenceIdentifier;
    }
    /**
     * Insert a previously unstored message into our list.
     * @param  message the produced message
     * Note: When we insert sent Produced messages into our internal storage we just list them in order
     */
    public synchronized void insertProducedMessage (ReliableMessageWrapper message)
    {
        // The policy is taken from the first produced message's context only; later messages never
        // replace it.
        if (m_policy == null)
            setPolicy ((RMPolicy)message.getMsgContext().getProperty ("com.bradetec.ws.rm.policy.RMPolicy"));
            
        // Keyed by the sequence number, so re-inserting the same number replaces the earlier
        // wrapper instead of adding a second entry.
        m_messageList.put (message.getSequenceInfo().getNr(), message);
      
    }
   
    /**
     * Insert a previously unstored message into our list.
     * @param  ReliableMessageWrapper message
     * Note: Received messages higher in message number than the next one we are expecting,
     * or following a not yet committed message, are put into the re-order buffer.
     * @return false if the message was inserted as the next in sequence
     */
    public synchronized boolean insertReceivedMessage (ReliableMessageWrapper message)
    {
        // Returns true when the caller must not process the message now: duplicate, buffered for
        // later, or older than the next expected number.
        long         msgNo  = message.getSequenceInfo().getNr();
        boolean      last   = message.getSequenceInfo().getLast();
        
        // short circuit !!!  - DUPLICATE message checking
        if (m_messageList.get(new Long(msgNo)) != null)
            return true;
        else if (msgNo == m_maxReceivedMessageNumber + 1)
        {
            Object state;
            
            // Even the next number in order waits in the re-order buffer while its predecessor is
            // inserted but not yet committed, which keeps processing strictly one at a time.
            if (m_maxReceivedMessageNumber >= 1)
            {
                state = m_messageList.get(new Long(m_maxReceivedMessageNumber));
                if ((state != null) && (!state.equals("COMMITED")))
                {
                    configBuffer(message, msgNo);
                    return true;
                }
            }
            
            // Only this path records the message and advances the maximum; the buffered paths
            // leave the map untouched.
            configMsgNo(last, msgNo);
            
            return false;
        }
        else  if (msgNo > m_maxReceivedMessageNumber + 1)
        {
            configBuffer(message, msgNo);
        }
    
        return true;
    }
    
    /**
     * Buffers messages into the re-order buffer.
     * @param message
     * @param msgNo
     */
    private void configBuffer(ReliableMessageWrapper message, long msgNo) {
        try {
            // The content length is the size charged against the buffer limit; a length above the
            // int range wraps when narrowed.
            int size = (int) message.getMsgContext().getRequestMessage().getContentLength();
            // Any failure while preparing or buffering is swallowed, so the message is neither
            // stored nor reported and only a resend can bring it back.
            prepareToBuffer(message);
            m_buffer.buffer(message, msgNo, size);
        } catch (Exception e) {}
    }

    /**
     * 
     * @param capsule
     * @return true if successful
     */
    public synchronized boolean backoutReceivedMessage (SequenceCapsule capsule)
    {
        long         msgNo  = capsule.getNr();
        // Must have linked capsule for backout
        capsule.getLast().booleanValue();
           
        // We can only backout the last message received
        if (msgNo != m_maxReceivedMessageNumber)
            return false;
            
        // Removing the entry and stepping the maximum back by one lets the same number be inserted
        // again; e.g. maximum 5 becomes 4 and 5 is next expected.
        m_messageList.remove(new Long(m_maxReceivedMessageNumber));
        m_maxReceivedMessageNumber--;
        if (m_designatedLastMessageNumber == msgNo)
            m_designatedLastMessageNumber = 0;
        
        return true;
    }
   
    /**
     * Stores the request path and creates the JMS message so the message can be buffered.
     * @param message
     */
    
    private void prepareToBuffer(ReliableMessageWrapper message) throws Exception {
        MessageContext ctx = message.getMsgContext();        
        WSHttpInRequest request = (WSHttpInRequest) ctx.getProperty("com.bradetec.net.http.HttpInRequest");
        // The request path and the JMS message are captured now, while the HTTP request is still
        // available, because a buffered message is processed later.
        ctx.setProperty("HTTP_IN_REQUEST_PATH", request.getRequest().getRequestURI());
        WSHttpProtocolHandler pro = (WSHttpProtocolHandler)ctx.getProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler");
        if (HandlerUtils.hasSOAPEnvelope(message.getMsgContext().getRequestMessage())) {
            pro.createJmsMessage(message.getMsgContext());
        }    
    }

    /**
     * Insert a previously unstored message at the server side into our list.
     * @param messageNo
     * @param isLast
     * Note: When we insert received messages into our internal storage we discard any that are
     * higher in message number than the next one we are expecting.
     *    
     * @return false if the message was inserted as the next in sequence
     */
    public synchronized boolean insertReceivedMessage (long messageNo, boolean isLast)
    {        
        // short circuit !!!  - DUPLICATE message checking
        if (m_messageList.get(new Long(messageNo)) != null)
            return true;
        else if (messageNo == m_maxReceivedMessageNumber + 1)
        {
            configMsgNo(isLast, messageNo);
            return false;
        }
        
        return true;  
    }
    
    private void configMsgNo(boolean isLast, long messageNo) {
        m_messageList.put (new Long(messageNo), "INSERTED");
        // keep track of our last received message
        m_maxReceivedMessageNumber = messageNo;
        
        if (isLast) 
            m_designatedLastMessageNumber = messageNo;
        
        // Drops any buffered copies numbered up to the new maximum, since those numbers are now
        // recorded in the map.
        m_buffer.clearTo(m_maxReceivedMessageNumber + 1);
        }

    public synchronized void commitReceivedMessage (SequenceCapsule capsule)
    {
        long         msgNo  = capsule.getNr();
           
        commitReceivedMessage(msgNo, capsule.getLast().booleanValue()); 
    }
    
    public synchronized void commitReceivedMessage (long msgNo, boolean isLast)
    {
        // Committing moves the maximum only forward, so committing a lower number leaves the
        // maximum and the designated last number alone.
        m_messageList.put(new Long(msgNo), "COMMITED");   
        if (msgNo > m_maxReceivedMessageNumber)
        {
            m_maxReceivedMessageNumber = msgNo;
            if (isLast)
                m_designatedLastMessageNumber = msgNo;
        }
    }
       
    /**
     * Attempts to retrieve the next buffered message.
     * @return the next in sequence buffered message,
     * or null if none is available or it could not be inserted as the next in sequence
     */
    public synchronized ReliableMessageWrapper tryRetrieveBufferedMessage() {
        ReliableMessageWrapper rmw = null;
        
        try {
            if (!m_buffer.available()) {
                return null;
            }
            
            // An IllegalStateException from the buffer is treated the same as having nothing
            // available.
            rmw = (ReliableMessageWrapper) m_buffer.remove();
         } catch (IllegalStateException ise) {}
            
        if (rmw != null) {
            // The retrieved message goes through the normal insert rules; if it still cannot be
            // next in sequence, null is returned and the message does not go back into the buffer.
            if (insertReceivedMessage(rmw)) {
                rmw = null;
            } 
        }
        
        return rmw;
    }

    /**
     * 
     * @param messageNo of interest
     * @return the message, or null if we do not have it
     */
    public ReliableMessageWrapper retrieveMessage (Long messageNo)
    {
        // This cast fails on the receiving side, where values are state strings rather than
        // wrappers.
        ReliableMessageWrapper message = 
            (ReliableMessageWrapper)m_messageList.get (messageNo);
            
        return message;            
    }
    
    /**
     * @return a SequenceAcknowledgement containing zero or more AcknowledgementRanges indicating all messages currently
     * committed in this RM instance for this sequence. 
     */
    public SequenceAcknowledgement getSequenceAcknowledgement() 
    {
        SequenceAcknowledgement seqAck = new SequenceAcknowledgement(m_rmConstants);

        //UP TO max received for forward maps - shouldn't this be the max up to the block size?
        long min = 0, max = 0;
        boolean gotMsgRange = false;
        
        if (m_maxReceivedMessageNumber > 0) {
            // The loop runs one past the maximum so that a committed run reaching the maximum
            // meets a null and is closed. E.g. 1,2 committed, 3 inserted, 4 committed with maximum
            // 4 gives ranges 1-2 and 4-4.
            for (long i = 1; i <= m_maxReceivedMessageNumber + 1; i++) {
                Object state = m_messageList.get(new Long(i));
                //increase current range
                if (state != null && state.equals("COMMITED")) {
                    if (!gotMsgRange) {
                        min = i;
                        gotMsgRange = true;
                    }
                }
                //set current range
                else if (gotMsgRange) {
                    max = i - 1;
                    gotMsgRange = false;
                    AcknowledgementRange ackRange = new AcknowledgementRange(m_rmConstants);
                    ackRange.setMinValue(min);
                    ackRange.setMaxValue(max);
                    seqAck.addAckRanges(ackRange);
                }
            }
            
        }
        
        seqAck.setIdentifier(getSequenceIdentifier());
        return seqAck;
    }
    
    /**
     * Marks all messages contained in the acknowledgement ranges as acknowledged and
     * notifies the listener for each newly acknowledged message.
     * Sets the all acknowledged flag once the last message is acknowledged and the ranges are contiguous.
     * This method should only be called by a Sender.
     * @param acknowledgement
     * @param listener
     */
    public void updateAckedMessages(SequenceAcknowledgement acknowledgement, IRMAckListener listener) {
        //ok, use real ack messages to check
        List msgList = acknowledgement.getAckRanges();
        // Ranges are assumed to come in ascending order starting at 1; any gap or overlap between
        // consecutive ranges clears the contiguous flag for good.
        Iterator ite = msgList.iterator();
        boolean contiguous = true;
        boolean lastAcked = false;
        long max = 0, min = 0;
        
        while (ite.hasNext()) {
            AcknowledgementRange range = (AcknowledgementRange) ite.next();
            
            if (range != null) {
                min = range.getMinValue();
                if (min != max + 1)
                    contiguous = false;
                
                max = range.getMaxValue();

                for (long i = min; i <= max; ++i) {
                    // A number missing from the list may be rebuilt from the manager's pending
                    // data, which also puts the message into the list.
                    ReliableMessageWrapper msg = createReliableMessageWrapper(i);
                    
                    if (msg != null && msg.getSequenceInfo().getLast())
                        lastAcked = true;
                    
                    acknowledgeData(i, listener, msg);
                }
            }
            
            // Evaluated after every range, so the flag is set as soon as the last message is
            // acknowledged while all ranges so far are contiguous, and it is never cleared.
            if (lastAcked && contiguous)
                m_allAcknowledged = true;
        }
    }

    /**
     * Creates the necessary record if one exists in the pending data. 
     * @param i messageNo of interest.
     * @return The reliablemessage wrapper
     */
    private ReliableMessageWrapper createReliableMessageWrapper(long i) {
        ReliableMessageWrapper msg = (ReliableMessageWrapper) m_messageList.get(new Long(i));
        
        if (msg == null) {
            SequenceCapsule sc = new SequenceCapsule(
                    getSequenceIdentifier().getIdentifier(),
                    new Long(i),
                    new Boolean(false));
            
            // The lookup capsule carries last=false; the stored capsule from the pending data
            // replaces it in sequenceInfo.
            SequencedDataContext sdc = RMManager.getRMManager().getAndClearPendingSequencedData(sc);
            
            if (sdc != null) {            
                // probably could not have received an ack if we were not
                // to get this far.
                msg = new ReliableMessageWrapper ();           
                
                msg.setLastSentTime (System.currentTimeMillis());
                msg.setMsgContext(sdc.getContext());
                msg.setSequenceInfo (sdc.getCapsule());

                setLastActivity(System.currentTimeMillis());
                insertProducedMessage (msg);
                
      
                msg.setLastSentTime (System.currentTimeMillis());
                msg.incrementTransmissionCount ();
                
            }
        }
        return msg;
    }
    
    /**
     * Marks a message as acknowledged and notifies the listener.
     * @param i
     * @param listener
     * @param msg
     */
    private void acknowledgeData(long i, IRMAckListener listener, ReliableMessageWrapper msg) {        
        if (DEBUG)
            debug("UPDATE ACKED :" + i + "-" + (msg != null ? msg.getSequenceInfo().toString() : "???"));
        
        // The listener hears about each message at most once, even when acknowledgements repeat.
        if (msg != null && !msg.getAcknowledged())
        {
            msg.setAcknowledged(true);
            if (listener != null)
                listener.onAck(msg);
        }
    }

    /**
     * @param policy to set
     */
    public void setPolicy (RMPolicy policy)
    {
        m_policy = policy;
    }

    /**
     * @return RMPolicy for sequence
     */
    public RMPolicy getPolicy ()
    {
        return m_policy;
    }
    
    public long getLastActivity()
    {
        return m_lastActivity;
    }
    public void setLastActivity(long lastActivity)
    {
        m_lastActivity = lastActivity;
    }
    public Date getExpires()
    {
        return m_expires;
    }
    public void setExpires(Date expires)
    {
        m_expires = expires;
    }
    public long getLastConsumedMessageNumber()
    {
        return m_lastConsumedMessageNumber;
    }
    
    public long getDesignatedLastMessageNumber()
    {
        return m_designatedLastMessageNumber;
    }
    
    public long getMaxReceivedMessageNumber()
    {
        return m_maxReceivedMessageNumber;
    }
    
    public SortedMap getMessageList()
    {
        return m_messageList;
    }
    
    public void setLastConsumedMessageNumber(long lastConsumedMessageNumber)
    {
        m_lastConsumedMessageNumber = lastConsumedMessageNumber;
    }
    
    public void setDesignatedLastMessageNumber(long designatedLastMessageNumber)
    {
        m_designatedLastMessageNumber = designatedLastMessageNumber;
    }
    
    public void setMaxReceivedMessageNumber(long maxReceivedMessageNumber)
    {
        m_maxReceivedMessageNumber = maxReceivedMessageNumber;
    }
    
    public boolean isClientAssigned()
    {
        return m_isClientAssigned;
    }
    
    public boolean isAllAcknowledged()
    {
        return m_allAcknowledged;
    }

    
    public void setClientAssigned(boolean clientAssigned)
    {
        m_isClientAssigned = clientAssigned;
    }
    
    public long getPendingReorderCount() {
        if (m_buffer != null)
            return m_buffer.getCount();
        else
            return 0;
    }

    public ReOrderBuffer getReorderBuffer() {
        return m_buffer;
    }

    @Override
    public String toString ()
    {
        // The endpoint may never have been set, as is the case on a sequence that is not a
        // server-accepting one.
        return m_sequenceIdentifier.getIdentifier() + " to: " + ((m_endpoint != null) ? m_endpoint.getAddress() : null) 
       + ((m_expires != null) ? 
               " expires:" + m_expires 
               : "");
    }
}
