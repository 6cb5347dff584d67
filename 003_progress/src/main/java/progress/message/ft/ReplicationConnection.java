package progress.message.ft;

import com.bradetec.mq.common.runtime.ReplicationConnectionStateConstants;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentSender;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.zclient.IDebugCallback;
import progress.message.broker.Config;

/**
 * 
 * This class manages a logical connection between a FT master and a FT slave.
 * This logical connection is made up of physical connections, or channels.
 * At any one time, only one channel is transmitting data between the two FT
 * peers; the other channels are used to cope with channel failure.
 *  
 */
public final class ReplicationConnection extends AgentConnection implements
		ReplicationConnectionStateConstants, Runnable,
		IDebugCallback {

	// following are states used by protocol for switching channel

	/**
	 * express intention to send last message
	 */
	private static final int FIN_WAIT = 1;

	/**
	 * waiting for last message to arrive
	 */
	private final int CLOSED = 2;

	/**
	 * waiting for tracking numbers
	 */
	private static final int SYN_WAIT = 3;

	/**
	 * ready to send replication messages
	 */
	private final int ESTABLISHED = 4;

	/**
	 * result of sending a replication mgram: sent
	 */
	static final int SEND_RESULT_SENT = 1;

	/**
	 * result of sending a replication mgram: not sent
	 */
	static final int SEND_RESULT_NOTSENT = 2;

	/**
	 * result of sending a replication mgram: retry needed
	 */
	static final int SEND_RESULT_NEEDRETRY = 3;

	/**
	 * cm to which this connection underly
	 */
	private ConnectionManager m_cm = null;

	/**
	 * the corresponding cc in this broker regarding the remote peer
	 */
	private IClientContext m_remoteCC = null;

	/**
	 * session context of the first active channel
	 */
	private ReplicationSessionContext m_context = null;

	/**
	 * the current channel in use
	 */
	private volatile ReplicationChannel m_currentActive = null;

	/**
	 * the latest channel that was qualified as active; if this channel differs
	 * from the current one, the latter shall be switched with this one
	 */
	private ReplicationChannel m_newActive = null;

	/**
	 * current state variable used by the protocol for switching channel
	 */
	private int m_state = ESTABLISHED;

	/**
	 * names of all the currently connected channels
	 */
	private HashMap m_activeChannels = new HashMap();

	/** if this connection is functional */
	private boolean m_isActive = false;

	/** actual sender of remote cc, to be used in transaction transmission */
	volatile AgentSender m_sender = null;

	/** is physical connection connected */
	private boolean m_isConnected = true;

	/** synchronization point for m_isConnected */
	synchronized boolean isConnected() {
		return m_isConnected;
	}

	/**
	 * replication replies sent by current peer which haven't been acked by the
	 * other peer, keyed by tracking number
	 */
	private HashMap m_repliesPendingAck = new HashMap();

	/** tracking numbers of replicated mgrams, keyed by sequence number */
	private HashMap m_pendingAckTable = new HashMap();

	/**
	 * replication mgrams sent which haven't been acked yet, keyed by sequence
	 * number
	 */
	private TreeMap m_msgPendingAckList = new TreeMap();

	/** mgrams replicated but not yet delivered to ccs */
	private HashMap m_DNRs = new HashMap();

	/** sequence number of the last replication mgram received */
	private long m_LMR = -1;

	/** sequence number of the last replication mgram sent */
	private long m_seqNo = -1;

	/** reason of callback */
	static final int DISCONNECT_ACTIVE = 0;

	static final int DISCONNECT_ACTIVE_DISCONNECT_ = 1;

	static final int RESUME_HIGHEST = 2;

	static final int RESUME_HIGHEST_ = 3;

	/**
	 * thread started by callback() to sabotage the active channel
	 */
	Thread m_callback = null;

	/**
	 * stats for debugging only
	 */
	private long m_msgPendingSize;

	private long m_msgPendingMaxCt;

	private long m_msgPendingMaxSize;

	private long m_repliesMaxCt;

	private long m_DNRsSize;

	private long m_DNRsMaxCt;

	private long m_DNRsMaxSize;

	private long m_calls;

	/** debug callback: forces a channel switch once all channels are connected */
	public void callback(String reason, int reasonCode, Object reasonObj) {
      Runnable testRunner1 = new Runnable() {
          public void run() {
              synchronized (ReplicationConnection.this) {
                  try {
                      // The thread waits until every configured channel is connected and no switch
                      // is pending before closing the active channel's socket.
                      while (m_activeChannels.size() < ReplicationChannel
                              .getChannels().length
                              || m_currentActive != m_newActive) {
                          ReplicationConnection.this.wait();
                      }
                  } catch (InterruptedException ex) {
                      return;
                  }
              }

              debug("sabotage active channel " + m_currentActive
                      + " to force channel switch...");

              // simulate network failure of the current active, hopefully invoking
              // a channel switch later
              try {
                  m_currentActive.getSocket().close();
              } catch (IOException ex) {
              }
          }
      };
		m_callback = new Thread(testRunner1);
		
		m_callback.setDaemon(true);
		m_callback.start();
	}

	/** return the session context */
	ReplicationSessionContext getSessionContext() {
		return m_context;
	}

	/** ctor */
	ReplicationConnection(ReplicationChannel active, ConnectionManager cm)
			throws IOException {

		super(null, -1, false);
		if (DebugState.GLOBAL_DEBUG_ON) {
			debugName("ReplicationConnection of session " + active.getSessionContext().getSessionId());
		}

		m_cm = cm;
		m_newActive = active;
		m_context = active.getSessionContext();
		connectSuccess(0, m_context.getSecurityContext(), m_context
				.getSecurityContext().getClientId());



		m_activeChannels.put(active.getName(), active);
	}

	/** select new active channel from all the connected ones */
	private synchronized ReplicationChannel getNewActive() {

		if (m_activeChannels.isEmpty())
			return null;

		// keep the current active unless a channel with a higher positive
		// weight is connected
		ReplicationChannel newActive = m_currentActive;

		// The current active is kept unless another channel has a strictly higher positive weight.
		// With current weight 3 and channels of weight 0 and 3, nothing changes. With no current
		// active and all weights 0, null is returned.
		for (Iterator iter = m_activeChannels.values().iterator(); iter
				.hasNext();) {

			ReplicationChannel channel = (ReplicationChannel) iter.next();
			if (channel.getWeight() > 0
					&& (newActive == null || channel.getWeight() > newActive
							.getWeight())) {
				newActive = channel;
			}
		}

		return newActive;
	} 

	private final static String[] CHANNEL_STATE = { "DISCONNECTED",
			"CONNECTED", "ACTIVE" };

	static final int CHANNEL_DISCONNECTED = 0;

	static final int CHANNEL_CONNECTED = 1;

	static final int CHANNEL_ACTIVE = 2;

	/** return necessary information regarding a channel */
	public synchronized int getChannelState(String name) {

		ReplicationChannel channel = (ReplicationChannel) m_activeChannels
				.get(name);
		if (channel != null) {
			if (channel == m_currentActive) {
				return CHANNEL_ACTIVE;
			}
			return CHANNEL_CONNECTED;
		}

		return CHANNEL_DISCONNECTED;
	}

	/** return the textural form of a channel's state */
	public String getChannelStateString(String name) {
		// Indexing is safe because getChannelState returns only 0, 1 or 2, which match the array
		// order.
		return CHANNEL_STATE[getChannelState(name)];
	}

	/**
	 * start this connection, i.e., get remote cc registered and make the first
	 * channel the active channel
	 */
	synchronized void start() throws EClientNotRegistered, IOException {

		// The remote cc must be looked up before activate, because activate hands it to the
		// channel. Delivery starts only once a sender is attached.
		m_remoteCC = AgentRegistrar.getAgentRegistrar().getClient(
				getClientId(0));
		activate(m_newActive);
		m_remoteCC.startDelivery(null);
		m_isActive = true;
	}

	/** activate the new active channel and connect it to the remote cc */
	private void activate(ReplicationChannel newActive) throws IOException {

		if (DEBUG) {
			debug("activating channel " + newActive);
		}

		// m_currentActive changes only after the channel's sender is connected. A null sender
		// leaves the current active untouched and raises IOException.
		m_sender = newActive.activate(m_remoteCC);
		if (m_sender == null) {
			// channel is disconnected before it's fully activated
			throw new java.io.IOException("Failed to connect sender of "
					+ newActive + " to CC.");
		}
		m_currentActive = newActive;
		BrokerManagementNotificationsHelper
				.sendReplicationConnectionActivationNotification(newActive
						.getName());
	}

	/** deactivate the current active channel and disconnect it from the cc */
	private void deactivate() {

		if (DEBUG) {
			debug("deactivating channel " + m_currentActive);
		}

		((ReplicationSender) m_currentActive.getAgentSender()).stopThread();

		m_currentActive = null;
		m_sender = null;
	}

	/** reset this connection */
	private synchronized void reset() {

		if (DEBUG) {
			debug("connection reset, channel count = "
					+ m_activeChannels.size() + ", current active = "
					+ getNewActive());
		}

		if (DEBUG) {
			debug("connection reset, dumping out queue of " + m_remoteCC);
		}
		// The remote cc's queued mgrams are discarded, since they belong to the replication state
		// being dropped.
		m_remoteCC.getOutQueue().dumpOutQueue();
		m_isActive = false;

		if (checkDebugFlags(64)) {
			debug(" reset (before reset): "
                    + "m_repliesPendingAck= " + m_repliesPendingAck.size()
					+ "; m_msgPendingAckList= " + m_msgPendingAckList.size()
					+ "; m_msgPendingSize= " + m_msgPendingSize
					+ "; m_DNRs= " + m_DNRs.size());

			m_msgPendingMaxCt = 0;
			m_msgPendingMaxSize = 0;
			m_DNRsMaxCt = 0;
			m_DNRsMaxSize = 0;
			m_repliesMaxCt = 0;
			m_calls = 0;
		}
		m_repliesPendingAck = new HashMap();
		m_pendingAckTable = new HashMap();
		m_msgPendingAckList = new TreeMap();
		m_msgPendingSize = 0;
		m_DNRs = new HashMap();
		m_DNRsSize = 0L;
		m_LMR = -1;
		m_seqNo = -1;
	}

	private void checkDebug() {

		if (checkDebugFlags(64)) {
			++m_calls;
			// Every 10000 calls, the stats are logged if a pending size exceeded 3,000,000 or more
			// than one reply was pending. The maxima then restart from the current values.
			if (m_calls % 10000 == 0) {

				if (m_msgPendingMaxSize > (3 * 1000 * 1000)
						|| m_repliesMaxCt > 1) {
					debug(
						  "m_msgPendingAckList= "
								+ m_msgPendingAckList.size() 
								+ "; m_msgPendingSize= " + m_msgPendingSize
								+ "; m_msgPendingMaxCt= "+ m_msgPendingMaxCt 
								+ "; m_msgPendingMaxSize= " + m_msgPendingMaxSize
								+ "; m_repliesPendingAck= " + m_repliesPendingAck.size()
								+ "; m_repliesMaxCt= " + m_repliesMaxCt);
				}

				if (m_DNRsMaxSize > (3 * 1000 * 1000)
						|| m_repliesMaxCt > 1) {
					debug(
						  "m_DNRs= " + m_DNRs.size() 
								+ "; m_DNRsSize= " + m_DNRsSize
								+ "; m_DNRsMaxCt= " + m_DNRsMaxCt
								+ "; m_DNRsMaxSize= " + m_DNRsMaxSize
								+ "; m_repliesPendingAck= " + m_repliesPendingAck.size()
								+ "; m_repliesMaxCt= " + m_repliesMaxCt);
				}

				m_calls = 0;
				m_repliesMaxCt = m_repliesPendingAck.size();
				m_DNRsMaxCt = m_DNRs.size();
				m_DNRsMaxSize = m_DNRsSize;
				m_msgPendingMaxCt = m_msgPendingAckList.size();
				m_msgPendingMaxSize = m_msgPendingSize;
			}
		}
	}

	private void checkDebugDNRs(IMgram m, int x) {

		if (checkDebugFlags(64)) {
			// x is +1 on insert and -1 on removal, so m_DNRsSize tracks the total limiter size
			// held.
			m_DNRsSize += (m.getLimiterSize() * x);
			long sz = m_DNRs.size();
			if (sz > m_DNRsMaxCt) {
				m_DNRsMaxCt = sz;
			}
			if (m_DNRsSize > m_DNRsMaxSize) {
				m_DNRsMaxSize = m_DNRsSize;
			}
			checkDebug();
		}
	}

	private void checkDebugReplies() {

		if (checkDebugFlags(64)) {
			long sz = m_repliesPendingAck.size();
			if (sz > m_repliesMaxCt) {
				m_repliesMaxCt = sz;
			}
			checkDebug();
		}
	}

	private void checkDebugMsgPending(IMgram m, int x) {

		if (checkDebugFlags(64)) {
			m_msgPendingSize += (m.getLimiterSize() * x);
			if (m_msgPendingSize > m_msgPendingMaxSize) {
				m_msgPendingMaxSize = m_msgPendingSize;
			}
			long sz = m_msgPendingAckList.size();
			if (sz > m_msgPendingMaxCt) {
				m_msgPendingMaxCt = sz;
			}
			checkDebug();
		}
	}

	/** thread used to handle channel switch */
	private Thread m_handler = null;

	/** start handler thread */
	void startChannelSwitchHandler() {

		if (m_handler != null)
			return;

		if (DEBUG) {
			debug("starting channel switch handler...");
		}
		m_handler = new Thread(this, "Channel Switch Handler of " + this);
		
		m_handler.setDaemon(true);
		m_handler.start();
	}

	/** stop handler thread */
	void stopChannelSwitchHandler() {

		if (m_handler != null) {
			if (DEBUG) {
				debug("stopping channel switch handler...");
			}

			Thread t = m_handler;
			m_handler = null;
			t.interrupt();
		}
	}

	/** handler for channel switch events */
	void handleChannelSwitch(AgentConnection conn, byte op, IMgram m)
			throws IOException {

		ReplicationChannel ch = (ReplicationChannel) conn;
		// Opcodes 4 to 7 map to LAST_MESSAGE, LAST_MESSAGE_REPLY, FIRST_MESSAGE and
		// FIRST_MESSAGE_REPLY. Any other opcode is ignored.
		if (op == ConnectionManager.LAST_MESSAGE) {
			handleLastMessage(ch, m);
		} else if (op == ConnectionManager.LAST_MESSAGE_REPLY) {
			handleLastMessageReply(ch, m);
		} else if (op == ConnectionManager.FIRST_MESSAGE) {
			handleFirstMessage(ch, m);
		} else if (op == ConnectionManager.FIRST_MESSAGE_REPLY) {
			handleFirstMessageReply(ch, m);
		}
	}

	/**
	 * handle LAST_MESSAGE request on oldActive channel
	 * 
	 * @param oldActive
	 *            old active channel
	 * @param m
	 *            LAST_MESSAGE request
	 */
	synchronized void handleLastMessage(ReplicationChannel oldActive, IMgram m) {

		if (DEBUG) {
			debug("received LAST_MESSAGE over channel " + oldActive);
		}

		// This is the peer side of a switch: it stops sending on the old channel and enters CLOSED
		// until FIRST_MESSAGE arrives.
		deactivate();
		m_state = CLOSED;

		if (DEBUG) {
			debug("sending LAST_MESSAGE_REPLY over channel " + oldActive);
		}
		IMgram lastMsgReply = m_cm.buildLastMessageReply(getSessionContext()
				.getSessionId());
		try {
			oldActive.sendThrough(lastMsgReply);
		} catch (java.io.IOException ex) {
			debugException(ex);
		}

		notifyAll();
	}

	/**
	 * handle LAST_MESSAGE_REPLY on oldActive channel
	 * 
	 * @param oldActive
	 *            old active channel
	 * @param m
	 *            LAST_MESSAGE_REPLY
	 */
	synchronized void handleLastMessageReply(ReplicationChannel oldActive,
			IMgram m) {

		if (DEBUG) {
			debug("received LAST_MESSAGE_REPLY over channel " + oldActive);
		}

		m_state = CLOSED;
		notifyAll();
	}

	
	int sendReplicationReply(IMgram m, boolean wait) {

		// A reply that is not guaranteed is neither recorded nor sent, yet SENT is returned.
		boolean send = m.isGuarenteed();

		if (DEBUG) {
			debug("sending replication reply, reply tracking = "
					+ m.getGuarenteedTrackingNum());
		}

		synchronized (this) {
			Integer result = retrieveSendResult(wait);
			if (result != null) {
				return result.intValue();
			}

			if (send) {
				m_repliesPendingAck.put(
                        new Long(m.getGuarenteedTrackingNum()), m);
				checkDebugReplies();
			}
		}

		if (send) {
			m_remoteCC.sendThrough(m); // send out replication reply
			if (DEBUG) {
				debug("replication reply sent, reply tracking = "
						+ m.getGuarenteedTrackingNum());
			}
		}

		return ReplicationConnection.SEND_RESULT_SENT;
	}

	
	synchronized void rcvdReplicationReplyAck(long tracking) {

		if (!isActive()) {
			return;
		}

		m_repliesPendingAck.remove(new Long(tracking));
		checkDebugReplies();
	}

	
	synchronized void handleFirstMessage(ReplicationChannel newActive,
			IMgram request) throws IOException {

		if (DEBUG) {
			debug("handleFirstMessage(): received FIRST_MESSAGE over channel "
					+ newActive);
		}

		// parse the peer's pending requests from the raw body
		byte[] body = request.getRawBody();
        // The peer's list starts at byte 9 of the raw body and runs to its end. It is an int count
        // followed by that many 8-byte longs.
        ByteArrayInputStream bis = new ByteArrayInputStream(body, 9, body.length - 1);
        DataInput data = new DataInputStream(bis);
        
		int count = data.readInt();
		// Each entry needs 8 bytes, so with 24 bytes left the count may be at most 3. A negative
		// or larger count is rejected before any list is sized from it.
		if (count < 0 || count > bis.available() / 8) {
			throw new IOException("Invalid pending request count: " + count);
		}

		ArrayList activePendingRequests = new ArrayList(count);
		for (int i = 0; i < count; ++i) {
			long pendingRequest = data.readLong();
			activePendingRequests.add(new Long(pendingRequest));
			if (DEBUG) {
				debug("handleFirstMessage(): active pendingRequests[" + i
						+ "] = " + pendingRequest);
			}
		}

		// push all replication replies that PASSIVE has not yet received.
		HashMap pendingReplies = m_repliesPendingAck;
		// The old map is swapped out first because each resent reply is put into
		// m_repliesPendingAck again. Replies the peer no longer lists are dropped.
		m_repliesPendingAck = new HashMap();
		m_repliesMaxCt = 0L;
		for (Iterator iter = pendingReplies.keySet().iterator(); iter.hasNext();) {

			Long key = (Long) iter.next();
			if (activePendingRequests.contains(key)) {
				if (DEBUG) {
					debug("handleFirstMessage(): re-sending replication reply, tracking = "
							+ key.longValue());
				}
				IMgram reply = (IMgram) pendingReplies.get(key);
				m_repliesPendingAck.put(key, reply);
				checkDebugReplies();
				m_remoteCC.sendThrough(reply);
			}
		}

		// This side only activates the new channel after the replies are re-enqueued to the remote
		// cc.
		activate(newActive);

		if (checkDebugFlags(64)) {
			debug("sending FIRST_MESSAGE_REPLY over channel " + newActive
					+ ", LMR = " + m_LMR
					+ ", DNR count = " + m_DNRs.size());
		}

		try {
			// send FIRST_MESSAGE_REPLY
			Set keys = m_DNRs.keySet();
			Iterator iter = keys.iterator();
			long[] DNRList = new long[keys.size()];
			int index = 0;
			while (iter.hasNext()) { // move into DNR set
				DNRList[index] = ((Long) iter.next()).longValue();
				if (DEBUG) {
					debug("DNR[" + index + "] = " + DNRList[index]);
				}
				++index;
			}

			IMgram firstMsgReply = m_cm.buildFirstMessageReply(
					getSessionContext().getSessionId(), m_LMR, DNRList);
			newActive.sendThrough(firstMsgReply);
		} catch (java.io.IOException ex) {
			debugException(ex);
			newActive.reset();
			notifyAll();
		}

		m_state = ESTABLISHED;
		notifyAll();
	}

	private void debugException(IOException ex) {

		if (DEBUG) {
			debug(ex.getMessage(), ex);
		}
	}

	
	synchronized void handleFirstMessageReply(ReplicationChannel newActive,
			IMgram reply) throws IOException {

		if (DEBUG) {
			debug("received FIRST_MESSAGE_REPLY over channel " + newActive);
		}

		// parse passive's LMR and pending acks from the raw body
		byte[] body = reply.getRawBody();
        // The reply body starts at byte 9 as a long LMR, an int count and count longs, which is
        // the layout handleFirstMessage writes.
        ByteArrayInputStream bis = new ByteArrayInputStream(body, 9, body.length - 1);
        DataInput data = new DataInputStream(bis);
        
        long lmr = data.readLong();
        
		if (DEBUG) {
			debug("LMR = " + lmr);
		}
		
		int count = data.readInt();
		if (count < 0 || count > bis.available() / 8) {
			throw new IOException("Invalid pending ack count: " + count);
		}
		
		ArrayList DNR = new ArrayList(count);
		for (int i = 0; i < count; ++i) {
			long pendingAck = data.readLong();
			DNR.add(new Long(pendingAck));
			if (DEBUG) {
				debug("DNR[" + i + "] = " + pendingAck);
			}
		}

		// push any replication requests passive has received so that active and
		// passive are in sync
		SortedMap rcvdMsgs = ((TreeMap) m_msgPendingAckList.clone())
				.headMap(new Long(lmr + 1));
		if (!rcvdMsgs.isEmpty()) {
			for (Iterator iter = rcvdMsgs.keySet().iterator(); iter.hasNext();) {
				Long pendingAck = (Long) iter.next();
				if (!DNR.isEmpty() && DNR.contains(pendingAck))
					continue;

				long tracking = rcvdReplicationAck(pendingAck.longValue());
				if (tracking != -1)
					m_cm.getReplicationManager().onReplicationAck(tracking);
			}
		}

		// purge out going queue before pushing to passive
		m_remoteCC.getOutQueue().dumpOutQueue();

		// re-enqueue unhandled replication requests
		SortedMap toSend = m_msgPendingAckList.tailMap(new Long(lmr + 1));
		for (Iterator iter = toSend.values().iterator(); iter.hasNext();) {
			IMgram m = (IMgram) iter.next();
			if (DEBUG) {
				debug("re-enqueue msg with seq # = "
						+ m.getGuarenteedTrackingNum());
			}
			m_remoteCC.sendThrough(m);
		}

		try {
			activate(newActive);
			m_state = ESTABLISHED;
		} catch (java.io.IOException ex) {
			newActive.reset();
		}

		notifyAll();
	}

	/**
	 * callback when new channel connects
	 * 
	 * @param channel
	 *            the new channel
	 */
	synchronized boolean onNewChannel(ReplicationChannel channel) {

		ReplicationChannel old = (ReplicationChannel) m_activeChannels.put(channel
				.getName(), channel);

		if (DEBUG) {
			debug(channel + " connected, active channel count = "
					+ m_activeChannels.size());
		}

		if (old != null) {
			String msg = "A channel was re-established w/o being disconnected first -\n"
					+ old.debugReset();
			BrokerComponent.getComponentContext().logMessage(msg,Config.WARNING);
			// A channel replaced under the same name may have been the active one. Clearing
			// m_currentActive lets the handler see a switch is needed.
			if (old == m_currentActive) {
				m_currentActive = null;
			}
		}

		m_newActive = getNewActive();
		boolean resumed = false;
		// Resuming happens only while replication is stopped. While active, a better channel is
		// picked up by the handler thread through the notifyAll below.
		if (!m_isActive && m_newActive != null) {
			if (DEBUG) {
				debug("attempting to resume replication with channel"
						+ " " + m_newActive);
			}
			try {
				activate(m_newActive);
				m_isActive = true;
				resumed = true;
			} catch (IOException ex) {
				resetNewActive(ex);
			}
		}

		debugCurrentActive();
		return resumed;
	}

	/** callback when the weight of a channel changes */
	synchronized int onWeightChange(ReplicationChannel channel) {

		if (DEBUG) {
			debug(channel + " weight changed to " + channel.getWeight()
					+ ", active channel count = " + m_activeChannels.size());
		}

		// A zero weight takes the current channel out of the running, so getNewActive can pick
		// another one instead of keeping it.
		if (m_currentActive == channel && channel.getWeight() == 0) {
			m_currentActive = null;
		}

		m_newActive = getNewActive();
		// The return value is -1 when replication stopped, 1 when it resumed, and 0 otherwise.
		int ret = 0;
		if (m_isActive && m_newActive == null) {
			if (DEBUG) {
				debug("weight change on the last active channel"
						+ " - replication stops.");
			}
			reset();
			ret = -1;
		} else if (!m_isActive && m_newActive != null) {
			if (DEBUG) {
				debug("resuming replication with channel"
						+ " " + m_newActive);
			}
			try {
				activate(m_newActive);
				m_isActive = true;
				ret = 1;
			} catch (IOException ex) {
				resetNewActive(ex);
			}
		}

		debugCurrentActive();
		return ret;
	}

	private void debugCurrentActive() {

		debugCurrentAndNewActive();
		notifyAll();
	}

	private void resetNewActive(IOException ex) {

		if (DEBUG) {
			debug("failed to resume replication with channel"
					+ " " + m_newActive, ex);
		}
		m_newActive.reset();
		m_newActive = null;
	}

	/**
	 * callback when a channel disconnects
	 * 
	 * @param channel
	 *            the disconnecting channel
	 */
	synchronized boolean onDisconnect(ReplicationChannel channel) {

		m_activeChannels.remove(channel.getName());
		if (DEBUG) {

			debug(channel + " disconnected, active channel count = "
					+ m_activeChannels.size());
		}

		// Returns true only when this was the last channel and the connection was shut down.
		if (m_activeChannels.isEmpty()) { // all channels disconnected -
											// shutdown!

			shutdown();
			return true;
		}

		if (m_currentActive == channel) {
			m_currentActive = null;
		}

		if ((m_newActive = getNewActive()) == null) {
			if (DEBUG) {
				debug("last active channel disconnecting"
						+ " - replication stops.");
			}
			reset();
		}

		notifyAll();
		debugCurrentAndNewActive();
		return false;
	}

	/** debugging info */
	private void debugCurrentAndNewActive() {

		if (DEBUG) {
			debug("current active = " + m_currentActive
					+ ", new active = " + m_newActive);
		}
	}

	/** synchronization point for m_isActive */
	synchronized boolean isActive() {
		return m_isActive;
	}

	/** create heartbeat ping */
	static IMgram s_heartbeat = MgramFactory.getMgramFactory()
			.buildPingRequest(new byte[0], 0);

	/** ping all the active channels if they're still alive */
	void pingIfAlive() {

		// The loop iterates a copy so that channels connecting or disconnecting while it pings do
		// not disturb the iteration.
		for (Iterator iter = ((HashMap) m_activeChannels.clone()).values()
				.iterator(); iter.hasNext();) {

			ReplicationChannel ch = (ReplicationChannel) iter.next();
			if (DEBUG) {
				debug("pinging channel " + ch.getName());
			}
			ch.ping(s_heartbeat);
		}
	}

	/** shutdown this connection */
	private synchronized void shutdown() {

		m_isActive = false;
		m_isConnected = false;

		// m_handler is nulled before the interrupt so run() recognises the interrupt as
		// termination and returns.
		if (m_handler != null) { // make termination of handler explicit
			Thread t = m_handler;
			m_handler = null;
			t.interrupt();
		}

		if (CALLBACK && m_callback != null) {
			Thread c = m_callback;
			m_callback = null;
			c.interrupt();
		}
	}

	/** disconnect remote cc from itself */
	void unregisterCC() {

		IClientContext remoteCC;
		// m_remoteCC is read under this lock, and the unregistering is then done under the cc's
		// own lock only.
		synchronized (this) {
			remoteCC = m_remoteCC;
		}

		if (remoteCC != null) {
			remoteCC.lock();
			try {
				AgentRegistrar.getAgentRegistrar().unsubscribeTransient(
						remoteCC);
				remoteCC.setState(-1);

				if (DEBUG) {
					debug("un-registering cc " + remoteCC);
				}

				AgentRegistrar.getAgentRegistrar().unregister(remoteCC);
			} finally {
				remoteCC.unlock();
			}
		}
	}

	/** entry point of handler thread */
	
	public void run() {

		if (DEBUG) {
			debug("channel switch handler started.");
		}

		// Each pass performs one channel switch in two phases. First it closes the old channel
		// with LAST_MESSAGE and waits for CLOSED. Then it opens the new one with FIRST_MESSAGE and
		// waits for ESTABLISHED. Senders block the whole time because m_state is not ESTABLISHED.
		while (true) {

			synchronized (this) {
				boolean ackExchange = false;
				ReplicationChannel oldActive = null;
				ReplicationChannel newActive = null;

				for (;;) {
					if (m_currentActive != m_newActive)
						break;
					try {
						wait();
					} catch (InterruptedException ex) {
						// Stopping the handler or shutting down clears m_handler before
						// interrupting, so this test ends the thread only for those. Any other
						// interrupt is ignored and the wait resumes.
						if (Thread.currentThread() != m_handler) {
							return;
						}
					}
				}

				if (DEBUG) {
					debug("switching " + m_currentActive + " with "
							+ m_newActive);
				}

				if (m_newActive != null) {
					BrokerManagementNotificationsHelper
							.sendReplicationConnectionChannelSwitchNotification(
									m_newActive.getName(),
									(m_currentActive == null ? "UNKNOWN"
											: m_currentActive.getName()));
				}

				// send LAST_MESSAGE to close old active
				oldActive = m_currentActive;

				if (oldActive != null && oldActive.isConnected()) {

					// The state leaves ESTABLISHED before deactivating, so senders that are not
					// allowed to wait get NEEDRETRY instead of using a channel that has just been
					// cleared.
					m_state = FIN_WAIT;
					deactivate();

					try {
						if (DEBUG) {
							debug("sending LAST_MESSAGE to close "
									+ oldActive);
						}
						IMgram lastMsg = m_cm
								.buildLastMessageRequest(getSessionContext()
										.getSessionId());
						oldActive.sendThrough(lastMsg);
					} catch (Exception ex) {
						if (DEBUG) {
							debug(
								  "failed to send LAST_MESSAGE to close "
										+ oldActive, ex);
						}

						m_state = CLOSED;
						ackExchange = true;
					}

					// handleLastMessageReply sets CLOSED. If the old channel drops instead,
					// onDisconnect's notifyAll wakes this loop, and the isConnected check ends the
					// wait.
					for (;;) {
						if (m_state == CLOSED)
							break;
						try {
							if (oldActive.isConnected())
								wait();
							else {
								if (DEBUG) {
									debug(
										  "failed to receive LAST_MESSAGE_REPLY"
												+ " to close "
												+ oldActive
												+ " - channel disconnected");
								}
								m_state = CLOSED;
								ackExchange = true;
								break;
							}
						} catch (InterruptedException ex) {
							if (Thread.currentThread() != m_handler) {
								return;
							}
						}
					}
				} else {
					// With no connected old channel there is nothing to close, so the switch goes
					// straight to the FIRST_MESSAGE phase.
					m_state = CLOSED;
					ackExchange = true;
				}

				if (DEBUG) {
					debug("ack exchange " + (ackExchange ? "is" : "NOT")
							+ " required to activate the new channel");
				}

				// All candidates are gone, so the handler thread ends here. m_handler is not
				// cleared.
				if (m_newActive == null) {
					if (DEBUG) {
						debug("abort channel switch - active channel count"
								+ " = " + m_activeChannels.size());
					}
					return;
				}

				m_state = SYN_WAIT;
				newActive = m_newActive;
				try {
					if (DEBUG) {
						debug("sending FIRST_MESSAGE to activate "
								+ newActive);
					}
					// FIRST_MESSAGE carries the pending requests. The peer uses them to choose
					// which unacked replication replies to resend.
					IMgram firstMsg = m_cm.buildFirstMessageRequest(
							getSessionContext().getSessionId(), m_cm
									.getReplicationManager()
									.getPendingRequests());
					newActive.sendThrough(firstMsg);
				} catch (Exception ex) {
					if (DEBUG) {
						debug("failed to send FIRST_MESSAGE to activate"
								+ " " + newActive, ex);
					}

					// The next pass retries with the best channel that is still connected.
					debugSwitchNewActive();
					notifyAll();
					continue;
				}

				// handleFirstMessageReply sets ESTABLISHED. A disconnect of the new channel is
				// seen here through onDisconnect's notifyAll.
				for (;;) {
					if (m_state == ESTABLISHED)
						break;
					try {
						if (newActive.isConnected())
							wait();
						else {
							if (DEBUG) {
								debug(
									  "failed to receive FIRST_MESSAGE_REPLY or"
											+ " to activate "
											+ newActive
											+ " - channel disconnected");
							}
							debugSwitchNewActive();
							break;
						}
					} catch (InterruptedException ex) {
						if (Thread.currentThread() != m_handler) {
							return;
						}
					}
				}
				notifyAll();
			}
		} 
	} 

	/**
	 * with new active set to best active and current state reset to CLOSED,
	 * handler will proceed channel switch
	 */
	private void debugSwitchNewActive() {

		m_newActive = getNewActive();
		m_state = CLOSED;

		if (DEBUG) {
			debug("proceed channel switch with new active " + m_newActive);
		}
	}

	/** return current active's listener */
	public AgentListener getAgentListener() {

		// The volatile field is read once, so the null check and the call use the same channel.
		ReplicationChannel current = m_currentActive;
		if (current == null) {
			return null;
		}

		return current.getAgentListener();
	}

	/** return current active's sender */
	public AgentSender getAgentSender() {

		ReplicationChannel current = m_currentActive;
		if (current == null) {
			return null;
		}

		return current.getAgentSender();
	}

	/** allocate seq # for the replication message */
	synchronized long allocateSeqNum(IMgram m) {

		// Pre-increment from -1, so the first sequence number after creation or reset is 0.
		m.setGuarenteed(++m_seqNo);
		// turn off priority of replication mgrams
		m.setPriority((byte) 0);
		return m_seqNo;
	}

	/**
	 * repliate the specified mgram to the other peer
	 * 
	 * @param m
	 *            the mgram
	 * @param nonStop
	 *            send even if the connection is inactive
	 * @param wait
	 *            wait for a channel switch to complete instead of asking for a retry
	 */
	int sendReplicationMgram(IMgram m, boolean nonStop, boolean wait) {

		// The sequence number is assigned and recorded in the pending maps under the lock. The
		// actual send happens outside it.
		synchronized (this) {

			// drop mgram if connection is inactive
			if (!nonStop && !isActive()) {
				if (DEBUG) {
					debug(
						  "connection inactive, dropping replication mgram:");
					m.dump();
				}

				return ReplicationConnection.SEND_RESULT_NOTSENT;
			}

			// if the calling thread must not wait, ask for a retry to avoid
			// possible dead lock
			if (!wait && m_state != ESTABLISHED)
				return ReplicationConnection.SEND_RESULT_NEEDRETRY;

			// blocking on channel switching
			while (m_state != ESTABLISHED) {

				try {
					wait();
				} catch (InterruptedException ex) {

					// interruption indicates connection termination
					return ReplicationConnection.SEND_RESULT_NOTSENT;
				}
			}

			// Only guaranteed mgrams are tracked for acks and resent after a switch. Others are
			// sent once.
			if (m.isGuarenteed()) {
				Long tracking = new Long(m.getGuarenteedTrackingNum());
				Long seq = new Long(allocateSeqNum(m));
				if (DEBUG) {
					debug(
						  "replicating mgram with tracking # = "
								+ tracking.longValue() 
								+ " and seq # = " + seq.longValue());
				}
				m_pendingAckTable.put(seq, tracking);
				m_msgPendingAckList.put(seq, m);
				checkDebugMsgPending(m, 1);
			} else {
				if (DEBUG) {
					debug("replicating mgram w/o tracking:");
					m.dump();
				}
			}
		}

		m_remoteCC.sendThrough(m);
		return ReplicationConnection.SEND_RESULT_SENT;
	}

	/** send ack to remote peer */
	int sendReplicationAck(IMgram ack, boolean wait) {

		synchronized (this) {
			Integer result = retrieveSendResult(wait);
			if (result != null) {
				return result.intValue();
			}

			if (ack.getAckHandle() != null) {
				long seqNo = ack.getAckHandle().getTrackingNumber();

				// rcvd a DNR - remove it from DNR set
				IMgram msg = (IMgram) m_DNRs.remove(new Long(seqNo));
				if (msg != null) {
					// dnr sz -1
					checkDebugDNRs(msg, -1);
				}

				if (DEBUG) {
					debug("sending ack with seq # = " + seqNo);
				}
			}
		}

		m_remoteCC.sendThrough(ack);
		return ReplicationConnection.SEND_RESULT_SENT;
	}

	/**
	 * Callers must hold this object's monitor, because wait() is called here. Null means the
	 * caller may proceed. Otherwise it carries NOTSENT when inactive or interrupted, or NEEDRETRY
	 * when waiting is not allowed during a switch.
	 */
	private Integer retrieveSendResult(boolean wait) {

		if (!isActive()) {
			return new Integer(ReplicationConnection.SEND_RESULT_NOTSENT);
		}

		if (!wait && m_state != ESTABLISHED)
			return new Integer(ReplicationConnection.SEND_RESULT_NEEDRETRY);

		while (m_state != ESTABLISHED) {
			try {
				wait();
			} catch (InterruptedException ex) {
				return new Integer(ReplicationConnection.SEND_RESULT_NOTSENT);
			}
		}
		return null;
	}

	
	/**
	 * Returns the tracking number recorded for seqNo, or -1 when inactive or when the sequence
	 * number is unknown.
	 */
	synchronized long rcvdReplicationAck(long seqNo) {

		if (!isActive()) {
			return -1;
		}

		// rcvd a ack - remove it from pending list
		Long tracking = (Long) m_pendingAckTable.remove(new Long(seqNo));
		IMgram mg = (IMgram) m_msgPendingAckList.remove(new Long(seqNo));
		if (mg != null) {
			// msg pend sz -1
			checkDebugMsgPending(mg, -1);
		}

		if (DEBUG) {
			debug("receiving ack with seq # = " + seqNo + " and tracking # = "
					+ (tracking == null ? -1 : tracking.longValue()));
		}

		if (tracking != null) {
			return tracking.longValue();
		}
		return -1;
	}

	/** process replication message received */
	synchronized void rcvdReplicationMgram(IMgram m) {

		if (!isActive()) {
			return;
		}

		long seqNo = m.getGuarenteedTrackingNum();
		// The latest received sequence number becomes m_LMR, and the mgram stays in m_DNRs until
		// sendReplicationAck removes it.
		if (seqNo != -1) {
			m_LMR = seqNo;

			m_DNRs.put(new Long(seqNo), m);
			checkDebugDNRs(m, 1);
			if (DEBUG) {
				debug("receiving mgram with seq # = " + seqNo);
			}
		}
	}

	public String toString() {
		return("ReplicationConnection of " + getSessionContext().getSessionId());
	}
	
	/** simulate network failure to cause channel switch */
	public void triggerChannelSwitch() {

		synchronized (this) {
			while (true) {
				// The test waits for at least two channels, so a channel is left to switch to.
				if (m_activeChannels.size() >= 2)
					break;
				try {
					wait();
				} catch (InterruptedException ex) {
					return;
				}
			}

			// simulate network failure of the current active, hopefully invoking
			// a channel switch later
			m_currentActive.simulateNetworkFailure();
		}
	}
	
    public void setRemoteCC(IClientContext cc) {
        m_remoteCC = cc;
    }
}
