/*
 * Records one client's subscription to a subject, with its label, as a log event. The handler
 * builds it with the request envelope, and the registrar receives it. When the log is flushed,
 * onFlush runs localSubscribeDone, which detaches the event from the client's proxying handle and
 * sends the success reply at most once. The body is written to the log or to streams in a fixed
 * field order. readBodyFromStream parses that order back, choosing the older layouts by
 * m_eventType, and marks the event as already done. redo then hands it to
 * RecoveryMgr.redoSubscribe.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Subject;

public class SubscribeEvt extends LogEvent {
    /**
     * Values for getDurableModification; the base event always reports DURABLE_MOD_NONE and has no
     * added or removed subject, while SubscribeEvtForSelector stores and logs a real value.
     */
    public static final byte DURABLE_MOD_NONE = 0;
    public static final byte DURABLE_MOD_ADDED_SUBJECTS = 1;
    public static final byte DURABLE_MOD_REMOVED_SUBJECTS = 2;

    /**
     * Id of the requesting client; localSubscribeDone uses it to look up the client context, and
     * it is the first field written to the log.
     */
    private long m_id;
    private ISubject m_subject;
    private Label m_label;
    // for reply
    private Envelope m_req;
    /**
     * Both flags are set together under the object lock in localSubscribeDone, so two concurrent
     * calls cannot both decide to reply.
     */
    private boolean m_localSubscribeDone,
	    m_replyDone;
    /**
     * Read by the Subscribe handler to choose the reply code when the subscribe fails with a
     * security policy violation.
     */
    private int m_errcode;
    /**
     * Logged as the last long of the body; -1 is the default, and recovered events older than
     * SUBSCRIBE_TYPE_V6_0 are reset to it.
     */
    private long m_TTE = -1;
    private boolean m_enforceDurableStrictMessageOrder = false;
    private boolean m_suppressCWADS = false;
    private int m_flowToDisk = 0;
    private boolean m_suppressNotification = false;
    /**
     * Stays -1 only until a constructor stamps the current time; recovery of V5_0-or-newer events
     * overwrites it with the logged value.
     */
    private long m_creationTime = -1L;
    /**
     * Both broker CIDs default to -1 and are written to the log after the creation time, so their
     * order must match readBodyFromStream.
     */
    private long m_previousBrokerCID = -1L;
    private long m_restoreToBrokerCID = -1L;
    /**
     * Version tag that readBodyFromStream tests to pick the layout; it is set only by the
     * protected constructor, while type() always returns SUBSCRIBE_TYPE.
     */
    protected short m_eventType = SUBSCRIBE_TYPE;

    
    public long getTTE(){
    	return m_TTE;
    }
    
    public void setTTE(long expiration){
    	m_TTE = expiration;
    }
    
    /**
     * Whether this event is applied to the subscription table;
     * can be turned off with disableUsesSubscpriontTable().
     */
    private boolean m_usesSubscriptionTable = true;

    public void disableUsesSubscpriontTable () {
        m_usesSubscriptionTable = false;
    }

    public SubscribeEvt (Envelope req, long id, ISubject subject, Label label) {
        m_id = id;
        m_subject = subject;
        m_label = label;
        m_req = req;
        // With no request envelope there is nobody to answer, so the reply is marked done up front
        // and localSubscribeDone never sends one.
        m_replyDone = (req == null);
		// Equivalent to System.currentTimeMillis(); the Date wrapper does not change the value.
		setCreationTime(new Date(System.currentTimeMillis()).getTime());
    }

    /**
     * Used when reading events back from a stream; the id, subject and label are left unset until
     * readBodyFromStream fills them.
     */
    protected SubscribeEvt (short type) {
	m_eventType = type;
	setCreationTime(new Date(System.currentTimeMillis()).getTime());
    }

    public long getClientId () {
        return m_id;
	}
	
	/**
	* @return the creationTime
	*/
	public long getCreationTime() {
		return m_creationTime;
	}


	public boolean getDurableStrictMessageOrder(){
		return m_enforceDurableStrictMessageOrder;
	}
	
	/**
	 * Returns the flowToDisk value set by client 
	 * @return int
	 */
	public int getFlowToDisk() {
		return m_flowToDisk;
	}

    public ISubject getSubject () {
        return m_subject;
    }

    /**
     * The plain event has no selector; the empty string is the same value the selector subclass
     * returns when its selector array is null.
     */
    public String getMessageSelector() {
        return "";
    }
    
    public byte getDurableModification() {
        return DURABLE_MOD_NONE;
    }
    
    public ISubject getAddedSubject() {
        return null;
    }
    
    public ISubject getRemovedSubject() {
        return null;
    }

    public Label getLabel () {
        return m_label;
    }

    public Envelope getRequest () {
        return m_req;
    }

    public int getErrorCode () {
        return m_errcode;
    }
    
    
   public boolean getSuppressNotification() {
	   return m_suppressNotification;
   }
    
   
   public void setSuppressNotification(boolean m_suppressNotification) {
	   this.m_suppressNotification = m_suppressNotification;
	}
 public boolean getSuppressCWADSPropagation() {
	   return m_suppressCWADS;
   }
    
   
   public void setSuppressCWADSPropagation(boolean m_suppressCWADS) {
	   this.m_suppressCWADS = m_suppressCWADS;
	}
 
    
    void setErrorCode (int errcode) {
        m_errcode = errcode;
    }

    /**
     * reply to subscibe request if not already sent,
     * and cleanup
     */
    void localSubscribeDone () {
        boolean reply = false;
        IClientContext cc;
        // Only the flag updates happen under the lock; the registrar lookup and reply below run
        // outside it.
        synchronized (this) {
            m_localSubscribeDone = true;
            // Assignment inside the test: reply becomes true only for the first call that finds no
            // reply sent, and that call marks it sent for every later call.
            if (reply = !m_replyDone)
                m_replyDone = true;
            cc = null;
        }
        try {
            // An unregistered client leaves cc null, which skips both the proxy cleanup and the
            // reply.
            cc = AgentRegistrar.getAgentRegistrar().getClient(m_id);
        } catch (EClientNotRegistered ex) {}
        if (cc != null) {
            if (cc.getProxyingHandle() != null)
                cc.getProxyingHandle().removeSubscribeEvt(this);
            if (reply) {
                // A success reply is sent only for clients without a remote node; it carries a
                // fresh id from Subscribe.getSubscriptionId.
                if (cc.getRemoteNode() == null) {
		    Subscribe.sendSuccessReply(this);
                }
            }
        }
    }

    protected boolean getReplyDone() {
        return m_replyDone;
    }

    // on SS log flush
    protected void onFlush () {
        localSubscribeDone();
    }

    public short type () { return SUBSCRIBE_TYPE; }

    /**
     * Estimates memory use, not log size: 26 fixed bytes, the subject's memory length, the label
     * length plus one, and the request envelope's length when one is held.
     */
    protected int memSizeBody () {
        // 26 = long, int, boolean, boolean, short header, utf size
        return 26
	    + m_subject.memoryLength()
	    + m_label.length() + 1
	    + (m_req == null ? 0 : m_req.length());
    }

    /**
     * @throws ELogEventTooLong
     */
    protected void writeBodyToLog (OutputStream out, long maxbytes)
	throws IOException, ELogEventTooLong {
	// The size check comes before any write, so an event too large for maxbytes throws without
	// writing part of its body.
	if (maxbytes < serializedSizeBody()) {
	    throw new ELogEventTooLong(this);
	}
	writeBody(out, false);
    }
    
    /**
     * The field order here must match readBodyFromStream and the sum in serializedSizeBody: 8 +
     * subject + label + 8 + 8 + 8 + 1 + 8, i.e. 41 bytes plus the subject and label lengths.
     */
    private void writeBody(OutputStream out, boolean tteTTLConvert) throws IOException {
    	StreamUtil.writeLong(m_id, out);
    	m_subject.writeToStream(out);
    	m_label.serialize(out, tteTTLConvert);
	  	StreamUtil.writeLong(m_creationTime, out);
	  	StreamUtil.writeLong(m_previousBrokerCID, out);
	  	StreamUtil.writeLong(m_restoreToBrokerCID, out);
	  	StreamUtil.writeBoolean(m_enforceDurableStrictMessageOrder, out);
	  	StreamUtil.writeLong(m_TTE, out);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
		  throws IOException {   
    	writeBody(os, tteTTLConvert);
    }

    protected void readBodyFromStream (InputStream in, boolean tteTTLConvert)
	throws IOException {
	m_id = StreamUtil.readLong(in);
	// older event versions stored the subject as a UTF string
	if (m_eventType <= SUBSCRIBE_TYPE_V6_0) { 
	    m_subject = new Subject(StreamUtil.readUTF(in));
	} else {
	    m_subject = Subject.createFromStream(in);
	}   
	m_label = Label.unserialize(in, tteTTLConvert);
	// Creation time and both broker CIDs exist only from SUBSCRIBE_TYPE_V5_0 on; older events keep
	// the constructor's current time and -1 CIDs.
	if (m_eventType >= SUBSCRIBE_TYPE_V5_0) { 
		setCreationTime(StreamUtil.readLong(in));
		setPreviousBrokerCID(StreamUtil.readLong(in));	
		setRestoreToBrokerCID(StreamUtil.readLong(in));	
	}
	if(m_eventType >= SUBSCRIBE_TYPE_V6_0) {
		m_enforceDurableStrictMessageOrder = StreamUtil.readBoolean(in);
		m_TTE = StreamUtil.readLong(in);	
	} else {
		// Events logged before V6_0 carry neither field, so strict order defaults to on and the
		// expiration to -1.
		m_enforceDurableStrictMessageOrder = true;
		m_TTE = -1;
	}
		
	// A recovered subscription is treated as already applied and answered, so localSubscribeDone
	// will not reply again.
	m_localSubscribeDone = true; // all this done at recovery
	m_replyDone = true;          // no reply will be sent
	
	// recovered events don't propagate CWADS
	setSuppressCWADSPropagation(true);
    }

    public void redo (RecoveryMgr rm) {
        rm.redoSubscribe(this);
    }

    public String toString () {
	return super.toString()
            + "Client " + m_id
            + " Subscribe to " + m_subject;
    }

    protected void setClientId (long id) {
        m_id = id;
    }
	/**
	 * @param creationTime the creationTime to set
	 */
	protected final void setCreationTime(long creationTime) {
		m_creationTime = creationTime;
	}

	protected void setDurableStrictMessageOrder(boolean enforceDurableStrictMessageOrder) {
		// A grouped subject with strict order only logs a warning; the flag is still stored as
		// requested on the next line.
		if (enforceDurableStrictMessageOrder && m_subject != null && m_subject.hasGroup()) {
			// group subscriptions and strict message order don't go together; only warn
			BrokerComponent.getComponentContext().logMessage(
					m_id + 
					" requested a durable subscription to be both part of a group " +
					"and to have Strict Message Order.   These are not compatible and " +
					"the Strict Message Order will be ignored. ", Config.WARNING);
			
			
		}

		m_enforceDurableStrictMessageOrder = enforceDurableStrictMessageOrder;
	}

    /**
	 * Sets the flowToDisk value to the value set by the client
	 * 
	 * @param flowToDisk
	 */
	protected void setFlowToDisk(int flowToDisk) {
		this.m_flowToDisk = flowToDisk;
	}

    protected void setPreviousBrokerCID (long pCID) {
        m_previousBrokerCID = pCID;
    }
    
    protected void setRestoreToBrokerCID (long rCID) {
        m_restoreToBrokerCID = rCID;
    }

    protected long getPreviousBrokerCID() {
    	return m_previousBrokerCID;
	}
	
    protected long getRestoreToBrokerCID() {
    	return m_restoreToBrokerCID;
	}
	
    protected void setSubject (ISubject subject)
    {
	m_subject = subject;
    }

    protected void setLabel (Label label)
    {
	m_label = label;
    }

    protected void setLocalSubscriptionDone (boolean flag)
    {
	m_localSubscribeDone = flag;
    }

    protected void setReplyDone (boolean flag) {
        m_replyDone = flag;
    }

    public boolean usesClientRegistry () { return true; }

    public boolean usesSubscriptionTable () {
        return m_usesSubscriptionTable;
    }

    public long getClientID () { return m_id; }

    // serializedSizeBody() means (bytes written to medium - header size - trailer size)
    // memSize can include other overheads, etc and is used internally to calc memory usage
    /**
     * @see progress.message.broker.LogEvent#streamSizeBody()
     */
    public int streamSizeBody() { 
	// Equal to serializedSizeBody because writeBodyToStream uses the same writeBody layout as the
	// log.
	return serializedSizeBody();
    };

	/**
     * @see progress.message.broker.LogEvent#serializedSizeBody()
     */
    public int serializedSizeBody() {
    	// id + sub + lbl + creationTime + prevBrokerCID + restoreToBrokerCID + enforceDurableStrictMessageOrder + tte
    	return   8 			// len id 8 >> long
    		+ m_subject.getSerializedLength()  // as in ss writeTo...
	    	+ m_label.length()
		 	+ 8 			// creation time >> long 
		 	+ 8 			// getPreviousBrokerCID()		
		 	+ 8 			// getRestoreToBrokerCID()
	 		+ 1				// 1 == byte representation of enforceDurableStrictMessageOrder 
		 	+ 8; 			// getTTE()		
    } 

}
