package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.util.Hashtable;

import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSearchResults;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.QueueMsgAckedEvt;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Base class for the HTTP handlers. It contains broker specific methods and attributes.
 */
public abstract class HttpBaseHandler extends DebugObject
{	
	/**
	 * Local IDs run from 0 to 0xFFFF and fill the low 16 bits of a message ID. Once a local ID
	 * passes this bound, a new connection ID is fetched and counting restarts at 0.
	 */
	private static final int MAX_LOCALID 		= 0xFFFF;

	/**
	 * This is shared by every handler and built once under MP_LOCK_OBJ. It is volatile so the
	 * unlocked null check sees a fully built instance. If building it throws, it stays null and
	 * the next constructor tries again.
	 */
	protected static volatile IMessageProtection s_mp = null;
	private static final Object MP_LOCK_OBJ = new Object();
	
	private static Object s_mutex_appId = new Object();
	private static Object s_mutex_trackingId = new Object();
	private static Object s_mutex_messageId = new Object();

	/**
	 * -1 means the ID has not yet been read from the broker's getConnectionID reply.
	 */
	private static long s_brokerID 			= -1;
	private static long s_connectionID 		= -1;
	private static long s_lastLocalID 		= -1;
	private static long s_appIDCounter 		= 1;
	/**
	 * Tracking 0 is reserved, because HttpClientContext treats tracking 0 as "no thread waiting".
	 */
	private static long s_tracking 			= 1; // start at 1 to leave 0 unused

	protected HttpConfigInfo m_config = null;

	//==================================================================
	//                     HttpBaseHandler
	//==================================================================
	public HttpBaseHandler(HttpConfigInfo config)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "HttpConfigInfo " + config.toString() : null);
		m_config = config;

		// s_lastLocalID stays at -1 until the first successful getNewConnectionID, which sets it
		// to 0.
		synchronized (s_mutex_messageId)
		{
			if (s_lastLocalID == -1)
			{
				// obtain the broker and connection IDs on first use
				getNewConnectionID();
			}
		}
		
		if (s_mp == null) {
			synchronized (MP_LOCK_OBJ) {
				if (s_mp == null) {
					try {
						s_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	protected long getBrokerID()
	{
		return s_brokerID;
	}

	/**
	 * Returns the next valid message ID to be assigned to a message.
	 */
	protected long getNextMessageID()
	{
		long messageID;
		
		synchronized (s_mutex_messageId)
		{
			// On roll-over, getNewConnectionID resets the local ID to 0, so the first ID under a
			// new connection ID uses local ID 0. If the broker gives no new connection ID, no ID
			// is made, and the next call asks again.
			if (++s_lastLocalID > MAX_LOCALID)
			{
				getNewConnectionID();
				if (s_lastLocalID > MAX_LOCALID)
					throw new IllegalStateException("No new connection ID from the broker");
			}
			// The connection ID is masked to 32 bits and shifted into bits 16 to 47. For example,
			// connection 0x12 with local ID 5 gives 0x120005. Masking with ~0L keeps every bit, so
			// the local ID relies on the MAX_LOCALID bound to stay within 16 bits.
			messageID = ((s_lastLocalID) & ~0L) | 
			((s_connectionID & 0xFFFFFFFFL) << 16);
		}
		return messageID;
	}

	/**
	 * Obtains a new connection ID from the broker.
	 *
	 */
	final protected void getNewConnectionID()
	{
		// This sends a blocking request to "<admin prefix>.getConnectionID" on the admin
		// connection. If the call fails, the stack trace is printed and the previous IDs and local
		// counter are kept. getNextMessageID calls this while holding s_mutex_messageId.
		Connection conn = AgentRegistrar.getAgentRegistrar().getAdminConnection();
		String adminPrefix = SessionConfig.getAdminPrefix(conn.getEffectiveUid(), conn.getApplicationId());
		adminPrefix+= ".getConnectionID";
		try {
			Message req = new Message(adminPrefix);
			Envelope envelope = conn.getDefaultSession().requestEnvelope(req);
			
			Message reply = envelope.getMessage();
	
			//The reply holds the broker ID followed by the connection ID
			s_brokerID 		= reply.readLong();
			s_connectionID 	= reply.readLong();
			s_lastLocalID 	= 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the next instance of tracking ID to be used.
	 * @return long
	 */
	protected long getNextTrackingId()
	{
		long trackingId;
		synchronized (s_mutex_trackingId)
		{
			trackingId = s_tracking++;
		}
		return trackingId;
	}

	/**
	 * Returns the App ID prefix used for HTTP clients.
	 * @return String
	 */
	static protected String getAppIdPrefix()
	{
		return "$http$";
	}
	
	/**
	 * Returns the next App ID to use. The app ID is in the form of <appIdPrefix><appIdCounter>.
	 * @return String
	 */
	static public String getNextAppId()
	{
		String appId;
		synchronized (s_mutex_appId)
		{
			// The counter starts at 1, giving "$http$1", "$http$2" and so on.
			// HttpClientContextFactory recognizes HTTP clients by this prefix.
			appId = getAppIdPrefix() + s_appIDCounter++;
		}
		return appId;
	}
	
	/**
	 * Syncs the envelope and its mgram and, when QoP security is enabled,
	 * sets the mgram's security attributes.
	 */
	protected void sync(ClientSecurityContext csc, Envelope envelope, IMessageProtection mp) 
	{
		IMgram mgram = envelope.getMgram();
		
		// Protection and a zero attribute must be set before syncEnvelopeData and mgram.sync. The
		// private attribute is only derived after the sync.
		if (csc.isQopSecurityEnabled())
		{
			// when not configured, it should have no effect on performance.
			mgram.setMgramSecure(mp);
			mgram.setSecurityAttribute((byte) 0);
		}
		
	   	envelope.syncEnvelopeData();
	   	mgram.sync();
	   	
	   	if (csc.isQopSecurityEnabled())
		{
			BrokerSearchResults bsr = new BrokerSearchResults();
			AgentRegistrar.getAgentRegistrar().getSubjectSpace().get(mgram.getSubject(), bsr);
	    	// Location is 4 for queue subjects and for mgrams routed to a remote node, otherwise
	    	// 2. It is combined with the QoP protection of the matching subscriptions.
	    	byte location = 2;
	    	if (mgram.getSubject().isQueue() ||
					mgram.forRemoteNode(Config.ROUTING_NODE_NAME)) {
	    		location = 4;
	    	}
	    	byte publicAttr = bsr.m_qop.getProtection();
	    	// if this fails, it keeps the None Secured attr set in priv attr
	    	try
			{
		    	byte privateAttr = SecurityLogic.AttribsFromPublic(location, publicAttr);				
			    mgram.setSecurityAttribute(privateAttr);
			}
			catch (ESecurityInvalidLogistics e)
			{
		   		// If this fails, the attribute stays at the 0 set before the sync.
		   		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
	}

	/**
	 * Acknowledges the given mgram.
	 * @param mgram
	 */
	public void ack(IMgram mgram)  
	{
		// The ack carries only zero values and is marked no-reply. It is used only to mark the
		// tracker or to log the event.
		IMgram ack = MgramFactory.getMgramFactory().buildAck((long)0, (short)0, 0);
		
		ack.getBrokerHandle().setAckNoReply(true);
		
		// mark the tracker if still there.
		AgentQueueMsgTracker tracker = 
		AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
		// A live tracker takes the ack itself. Otherwise the saved copy is deleted directly, and
		// for JMS-persistent messages an acked event records whether that delete succeeded.
		if (tracker != null) 
		{
			tracker.acknowledged(ack, true);
		} 
		else 
		{
			//Not in the tracker: delete the saved message
			boolean deleted = 
				AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().
							deleteMsg(mgram.getGuarenteedTrackingNum(), mgram.isJMSPersistent());
			
			if (mgram.isJMSPersistent()) {
				QueueMsgAckedEvt evt = new QueueMsgAckedEvt(
						mgram.getGuarenteedTrackingNum(), ack, deleted);
				AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
			}
		}
	}
	
	/**
	 * Sends the given IMgram (m) to the dead message queue (DMQ) noting that the mgram 
	 * was undeliverable and the reason for it being undeliverable (dmqReasonCode),
	 * and optionally an explanationText which will be associated to the mgram using 
	 * a SonicMQ defined key.
	 * The last parameter can be null to skip adding it to the DMQ mgram.
	 * 
	 * @param m
	 * @param dmqReasonCode
	 * @param explanationText
	 * @throws InterruptedException
	 */
	public void dmq(IMgram m, int dmqReasonCode, String explanationText) throws InterruptedException
	{
		Hashtable errorInfo = null;
		
		//Add the optional explanation text if passed
		if (explanationText != null) 
		{
			// errorInfo stays null when there is no explanation, so no extra property is added to
			// the DMQ mgram.
			errorInfo = new Hashtable();
			errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", explanationText);			
		}
		
		AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, dmqReasonCode, true, errorInfo);
	}

	/**
	 * Sends the given IMgram (m) to the dead message queue (DMQ) noting that the mgram 
	 * was undeliverable and the reason for it being undeliverable (dmqReasonCode),
	 * and optionally an explanationText which will be associated to the mgram using 
	 * a SonicMQ defined key.
	 * The last parameter can be null to skip adding it to the DMQ mgram.
	 * An InterruptedException is ignored.
	 *
	 * @param m
	 * @param dmqReasonCode
	 * @param explanationText
	 */
	public void dmqNoException(IMgram m, int dmqReasonCode, String explanationText)
	{
		try
		{
			// The interrupt is swallowed and the thread's interrupt status is not restored.
			dmq(m, dmqReasonCode, explanationText);
			
		} catch (InterruptedException e)
		{
			//We have started the stoping process, leave and let broker 
			//cleanup the rest
		}
	}
	
	/**
	 * Returns the message for the given key from the resource bundle.
	 * @param key
	 */
	public String getPrBundleMsg(String key) 
	{
		return prAccessor.getString(key);
	}

	/**
	 * Restores the given IMgram (m) to queue dest. If the queue no longer exists 
	 * then nothing is done. 
	 * @param m			The IMgram to restore to queue
	 * @param dest		The name of the destination queue.
	 */
	public void restore(IMgram m, String dest)
	{
		//Get the AgentQueueProcessor
		AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
		
		//Verify queue still exists
		IAgentQueue q =aqp.getAgentQueue(dest);
		// With the queue gone, the mgram is not restored anywhere.
		if (q == null)
		{
			return;	
		}
		
		IndexedList l = new IndexedList();
		// Queue restore takes a list keyed by guaranteed tracking number; here it holds only this
		// mgram.
		l.appendNoDup(m.getGuarenteedTrackingNum(), m);
		q.restore(l, true, true);
	}

	/**
	 * Returns the HttpConfigInfo object for this environment
	 * @return HttpConfigInfo
	 */
	public HttpConfigInfo getConfigInfo()
	{
		return m_config;
	}

}
