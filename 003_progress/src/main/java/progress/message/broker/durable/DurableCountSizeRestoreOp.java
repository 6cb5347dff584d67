package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.ICCSizeTracker;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Recomputes one client's count and size of undelivered durable messages, one chunk per call.
 */
public class DurableCountSizeRestoreOp extends DebugObject implements IDurableOperation {
	// it will do nothing on a post process / replicate
	private IDurableReplyQueue m_replyQueue; // where we should send our reply

	/**
	 * m_maxSequenceNumber is never set by init, so getMaxSequenceNumber always returns 0.
	 */
	private long m_clientId; // clientid we're looking for
	private int m_chunkSize;
	private long m_maxMessageID; // MaxMessageID to start the query
	private long m_maxSequenceNumber; // MaxSequenceNumber to start
										// the query.

	private long m_trkNum; // tracking number to start the chunk

	public DurableCountSizeRestoreOp(IDurableReplyQueue queue) {
		super(DebugState.GLOBAL_DEBUG_ON ? "DurableCountSizeRestoreOp" : null);
		m_replyQueue = queue;
	}

	public void init(int chunkSize, long maxMessageID, long clientId, long trkNum) {
		m_chunkSize = chunkSize;
		m_maxMessageID = maxMessageID;
		m_clientId = clientId;
		m_trkNum = trkNum;
	}

	public long getTrkNum() {
		return m_trkNum;
	}

	public long getClientID() {
		return m_clientId;
	}

	public long getMaxMessageID() {
		return m_maxMessageID;
	}

	public long getMaxSequenceNumber() {
		return m_maxSequenceNumber;
	}

	public int getChunkSize() {
		return m_chunkSize;
	}

	/**
	 * Process the operation and fill the reply back queue with data
	 */
	public void doit(BrokerDatabase db) throws IOException {
		// Reads at most m_chunkSize messages after m_trkNum, up to m_maxMessageID.
		BrokerDatabase.CountSizeUpdateInfo info = db.getCountSizeFromPosTx(m_clientId, m_trkNum, m_maxMessageID, m_chunkSize);
		DurableCountSizeRestoreReplyOp result = null;

		// try to retrieve the CC - if it is not found, the tracker will be null
		IClientContext cc;
		ICCSizeTracker tracker = null;
		try {
			cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
			tracker = cc.getCCSizeTracker();
		} catch (EClientNotRegistered e) {
		}

		// With no data or no connected client the reply is marked complete with -1, so
		// DurableCountSizeRestorer stops on this client.
		if (info == null || tracker == null) {
			result = new DurableCountSizeRestoreReplyOp(-1, true);
			// clear the QueryPendingFlag if the tracker is not null
			if (tracker != null) {
				// A pending query is cleared so the tracker is not left waiting for a restore that
				// will not happen.
				tracker.setQueryPending(false, -1);
			}
		} else {
			// update only if there are messages back
			if (info.m_count > 0) {
				try {
					tracker.updateQueryMsgs(info.m_size, info.m_count,
							info.m_maxMessageID);
				} catch (ECounterFrozenException e) {
					// don't update -> query was already restored
					result = new DurableCountSizeRestoreReplyOp(-1, true);
				}
			}

			if (DEBUG) {
				debug("Restoring count/size for " + m_clientId + " Size: " + info.m_size + " Count: " + info.m_count);
			}

			if (result == null) {
				// The highest message id read becomes the tracking number for the next chunk.
				result = new DurableCountSizeRestoreReplyOp(info.m_maxMessageID, info.m_allMessagesRestored);
			}

			if (info.m_allMessagesRestored) {
				if (DEBUG)
					debug("All messages for " + m_clientId + " restored");
				tracker.setQueryPending(false, -1);
			}
		}

		// reply with the data
		m_replyQueue.enqueue(result);
	}

	public void postProcess() {
	}

	public boolean isReplicateable() {
		return false;
	}
}
