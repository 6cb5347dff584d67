/*
 * Carries a request to trim a durable subscriber's stored messages up to a timestamp. It is either
 * built from its fields or decoded from a type-28 operation mgram whose payload is a version byte,
 * the client id and the trim time, the same layout getMgram writes. doit locks the subscriber's
 * client context and hands this operation to the delete-subscription manager only when the
 * subscriber is disconnected and not mid-disconnect. In every other case it records an error code
 * and sends a cancellation notification, then enqueues a DurableTrimReplyOp. The send methods turn
 * the client context into management notifications, and getInvoker names who asked.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.DurableSubscriptionUtil;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

public class DurableTrimOp implements IDurableOperation {
    private IDurableReplyQueue m_replyQueue;
    private long m_clientId;
    private long m_trimDateTime;
    /**
     * The value -1 marks a management API request; any other value is looked up as a registered
     * client in getInvoker.
     */
    private long m_invokerId;
    /**
     * The broker-wide registrar, used both to lock the subscriber's context in doit and for plain
     * lookups in the notification methods.
     */
    private AgentRegistrar m_reg = null;
    
    /**
     * Written as the first payload byte; the decoding constructor reads and discards it, so the
     * value is never checked.
     */
    private static final byte CURRENT_VERSION = 0;

    public DurableTrimOp(IDurableReplyQueue queue, long clientId, long trimDateTime, long invokerId) {
        m_replyQueue = queue;
        m_clientId = clientId;
        m_trimDateTime = trimDateTime;
        m_invokerId = invokerId;
        m_reg = AgentRegistrar.getAgentRegistrar();
    }

    /**
     * The invoker id comes from the caller rather than the payload, because getMgram does not
     * write it.
     */
    public DurableTrimOp(IDurableReplyQueue queue, IMgram mg, long invokerId) {
    	m_replyQueue = queue;
        m_reg = AgentRegistrar.getAgentRegistrar();
    	
        IOperationHandle iopHandle = mg.getOperationHandle();

    	// 28 is the type getMgram builds; any other type fails before a field is read.
    	if (iopHandle.getOperationType() != 28) {
    		throw new EAssertFailure("Invalid Operation type!");
    	}

        try {
            // Reads must follow the write order in getMgram: one byte, then the client id long,
            // then the trim time long.
            DataInput dinput = mg.getPayloadInputStreamHandle();            
            // version byte
            dinput.readByte();
            
            m_clientId = dinput.readLong();
            m_trimDateTime = dinput.readLong();
            
            m_invokerId = invokerId;
        } 
        catch (IOException e) {}
    }

    /**
     * Exactly one of three outcomes is chosen while the context is locked: not found (4), accepted
     * (0) or active (2). Any exception gives unable to complete (1) instead.
     */
    public void doit(BrokerDatabase db) throws IOException {
    	DurableTrimReplyOp result = null;
    	
    	long maxTrimmedMessageId = -1;

    	IClientContext cc = null;
    	try {
    		// This may block and throw InterruptedException, which the first catch handles; a null
    		// return means this broker has no context for the id.
    		cc = m_reg.lockContext(m_clientId);
    		
    		if (cc == null) {
        		result = new DurableTrimReplyOp(Config.BROKER_NAME);
        		result.setErrorCode(EDurableOperationException.SUBSCRIBER_NOT_FOUND);
        		
        		sendTrimInvocationCancelled("Subscriber not found on this broker");
    		}
    		else if ((cc.isDisconnected()) && (!cc.isDisconnecting())) {
    			// 'beginTrimDurableSubscription' returns the last trimmed message id;
    			// it is not used here
    			maxTrimmedMessageId = m_reg.getDeleteSubscriptionManager().beginTrimDurableSubscription(this, cc);
        		// NO_ERROR here only means beginTrimDurableSubscription returned without throwing;
        		// the manager receives this operation itself.
        		result = new DurableTrimReplyOp(Config.BROKER_NAME);
        		result.setErrorCode(EDurableOperationException.NO_ERROR);
    		}
    		else {
        		// Reached when the subscriber is connected, or disconnected but still
        		// disconnecting, for example while a close is under way.
        		result = new DurableTrimReplyOp(Config.BROKER_NAME);
        		result.setErrorCode(EDurableOperationException.SUBSCRIBER_ACTIVE);
        		
        		sendTrimInvocationCancelled("Subscriber already active on this broker");
    		}
    	}
    	catch (InterruptedException e) {
    		// Both catch blocks reply with UNABLE_TO_COMPLETE and pass the exception message,
    		// which may be null, as the cancellation reason.
    		result = new DurableTrimReplyOp(Config.BROKER_NAME);
    		result.setErrorCode(EDurableOperationException.UNABLE_TO_COMPLETE);
    		
    		sendTrimInvocationCancelled(e.getMessage());
    	}
    	catch (Exception e) {
    		result = new DurableTrimReplyOp(Config.BROKER_NAME);
    		result.setErrorCode(EDurableOperationException.UNABLE_TO_COMPLETE);
    		
    		sendTrimInvocationCancelled(e.getMessage());
    	}
    	finally {
    		// cc is non-null only after a successful lockContext, so unlock pairs with a real lock
    		// and also runs on the exception paths.
    		if (cc != null) {
    			cc.unlock();
    		}
    	}

    	// The reply is enqueued after the context is unlocked, and result has been set on every
    	// path through the try and catch blocks.
    	m_replyQueue.enqueue(result);
    }

    public void postProcess() {
        // nothing to do.
    }

    /**
     * Writes the version byte, client id and trim time in the order the decoding constructor reads
     * them. An IOException is logged as a warning and the mgram is returned anyway.
     */
    public static IMgram getMgram(long clientId, long trimDateTime, long invokerId) {
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(28);

        try {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeLong(clientId);
            doutput.writeLong(trimDateTime);
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }

        return result;
    }

    public boolean isReplicateable() {
        // The trim runs only on this broker and is not passed to a peer.
        return false;
    }

    public long getClientID() {
    	return m_clientId;
    }

    public long getTrimTimestamp() {
    	return m_trimDateTime;
    }

    /**
     * For example, a registered invoker with uid u1 and appid a1 gives "u1:a1", and an id the
     * registrar does not know gives the broker name with the cleaner label.
     */
    public String getInvoker() {
    	if (m_invokerId == -1) {
    		return "Management API invocation";
    	}

    	try {
    		IClientContext cc = m_reg.getClient(m_invokerId);
    		
    		return cc.getUid() + ":" + cc.getAppid();
    	}
    	catch (EClientNotRegistered e) {
    		// this is the DB Cleaner Background Thread
    		return (Config.BROKER_NAME + " (DB Cleaner Background Thread)");
    	}
	}
	
	/**
	 * Looks up the subscriber by m_clientId. A non-group subscriber gives the topic from its
	 * durable subscription's subject, or "Unavailable" when there is none, and the subscription
	 * name and JMS client id parsed from its appid. A group subscriber uses its uid as the topic
	 * and leaves both names empty. The other three send methods gather their fields the same way,
	 * and an unregistered client id means no notification is sent.
	 */
	public void sendDBMsgDeleteNotification(int totalDeleted) {
    	try {
    		IClientContext cc = m_reg.getClient(m_clientId);
    		
        	String topicName = null;
        	String subscriptionName = null;
        	String clientID = null;

        	if (cc.isGroupSubscription() == false) {
        		BrokerSubscription dbs = cc.getDurableBrokerSubscription();
        		if (dbs != null) {
        			topicName = dbs.getSubject().getLookupName();
        		}
        		else {
        			topicName ="Unavailable";
        		}
        		
        		subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());
        		clientID = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
        	}
        	else {
        		topicName = cc.getUid();
        	}
        	
        	// Nulls become empty strings, as always happens for group subscriptions and for
        	// non-group ones when parsing the appid gives null.
        	if (subscriptionName == null) subscriptionName = "";
        	if (clientID == null) clientID = "";
        		
        	// The deleted count is passed with the trim time, so the notification reports how many
        	// stored messages went.
        	BrokerManagementNotificationsHelper.sendDurSubTrimDbMsgDeleteDoneNotification(
        			getInvoker(), clientID, cc.getUid(), subscriptionName, topicName, m_trimDateTime, totalDeleted);
    	}
    	catch (EClientNotRegistered e) {
    		// unable to obtain IClientContext using client id - don't send notification
    	}
    }

    /**
     * Same field gathering as sendDBMsgDeleteNotification, but it emits the initiated notification
     * with no count.
     */
    public void sendTrimInvocationInitiated() {
    	try {
    		IClientContext cc = m_reg.getClient(m_clientId);
    		
        	String topicName = null;
        	String subscriptionName = null;
        	String clientID = null;

        	if (cc.isGroupSubscription() == false) {
        		BrokerSubscription dbs = cc.getDurableBrokerSubscription();
        		if (dbs != null) {
        			topicName = dbs.getSubject().getLookupName();
        		}
        		else {
        			topicName ="Unavailable";
        		}
        		
        		subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());
        		clientID = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
        	}
        	else {
        		topicName = cc.getUid();
        	}
        	
        	if (subscriptionName == null) subscriptionName = "";
        	if (clientID == null) clientID = "";
        		
        	BrokerManagementNotificationsHelper.sendDurSubTrimInitiatedNotification(
        			getInvoker(), clientID, cc.getUid(), subscriptionName, topicName, m_trimDateTime);
    	}
    	catch (EClientNotRegistered e) {
    		// unable to obtain IClientContext using client id - don't send notification
    	}
	}
	
	/**
	 * Same field gathering as sendDBMsgDeleteNotification, but it emits the completed notification
	 * with no count.
	 */
	public void sendTrimInvocationCompleted() {
    	try {
    		IClientContext cc = m_reg.getClient(m_clientId);
    		
        	String topicName = null;
        	String subscriptionName = null;
        	String clientID = null;

        	if (cc.isGroupSubscription() == false) {
        		BrokerSubscription dbs = cc.getDurableBrokerSubscription();
        		if (dbs != null) {
        			topicName = dbs.getSubject().getLookupName();
        		}
        		else {
        			topicName ="Unavailable";
        		}
        		
        		subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());
        		clientID = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
        	}
        	else {
        		topicName = cc.getUid();
        	}
        	
        	if (subscriptionName == null) subscriptionName = "";
        	if (clientID == null) clientID = "";
        		
        	BrokerManagementNotificationsHelper.sendDurSubTrimCompletedNotification(
                    getInvoker(), clientID, cc.getUid(), subscriptionName, topicName, m_trimDateTime);
    	}
    	catch (EClientNotRegistered e) {
    		// unable to obtain IClientContext using client id - don't send notification
    	}
	}
	
	/**
	 * Same field gathering as sendDBMsgDeleteNotification, plus the reason, which doit passes as
	 * fixed text or as an exception message that may be null.
	 */
	public void sendTrimInvocationCancelled(String reason) {
    	try {
    		IClientContext cc = m_reg.getClient(m_clientId);
    		
        	String topicName = null;
        	String subscriptionName = null;
        	String clientID = null;

        	if (cc.isGroupSubscription() == false) {
        		BrokerSubscription dbs = cc.getDurableBrokerSubscription();
        		if (dbs != null) {
        			topicName = dbs.getSubject().getLookupName();
        		}
        		else {
        			topicName ="Unavailable";
        		}
        		
        		subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());
        		clientID = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
        	}
        	else {
        		topicName = cc.getUid();
        	}
        	
        	if (subscriptionName == null) subscriptionName = "";
        	if (clientID == null) clientID = "";
        		
        	BrokerManagementNotificationsHelper.sendDurSubTrimCanceledNotification(
                    getInvoker(), clientID, cc.getUid(), subscriptionName, topicName, m_trimDateTime, reason);
    	}
    	catch (EClientNotRegistered e) {
    		// unable to obtain IClientContext using client id - don't send notification
    	}
	}
}
