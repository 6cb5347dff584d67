/*
 * Restores per-client durable message counts and sizes on a background thread, one tracker at a
 * time, from the enumeration given at construction. For each tracker it sends chunked local
 * count/size restore requests to the durable manager. Each chunk starts at the tracking number
 * returned by the previous reply, and the loop ends once a reply reports completion. It stops
 * early when the broker is exiting or the thread is interrupted, and always resets the durable
 * manager's query thread on the way out.
 */
package progress.message.broker.durable;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerJob;
import progress.message.broker.ICCSizeTracker;
import progress.message.zclient.DebugThread;

public class DurableCountSizeRestorer extends DebugThread {

	private long m_maxMessageId;
	private int m_chunkSize;
	private long m_currentTrkNum = -1;
	private Enumeration m_trackers;

	public DurableCountSizeRestorer(long maxMessageId, int chunkSize, Enumeration trackers) {
		super("DurableCountSizeRestorer");
		m_maxMessageId = maxMessageId;
		m_chunkSize = chunkSize;
		m_trackers = trackers;
	}

	public void threadMain() {
		long startTime = 0;
		try {
			while (m_trackers.hasMoreElements() && !Broker.exiting && 
					!Thread.currentThread().isInterrupted()) {

				DurableCountSizeRestoreReplyOp reply = null;

				ICCSizeTracker tracker = (ICCSizeTracker) m_trackers.nextElement();
				// The first chunk for each client starts at that client's highest deleted message
				// id, not at the previous client's position.
				m_currentTrkNum = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(tracker.getCC().getId());

				if (DEBUG) {
					debug("DurableCountSizeRestorer: recalculation starting; cc= " + tracker.getCC().getAppid() + " startingTrackingNum= " + m_currentTrkNum);
				}

				if (DEBUG)
					startTime = System.currentTimeMillis();

				int calls = 0;
				do {
					// we execute the local call and wait for response
					BrokerJob bj = new BrokerJob(1);

					try {
						DurableCountSizeRestoreOp request = new DurableCountSizeRestoreOp(new DurableBrokerJobReplyQueue(bj));
						request.init(m_chunkSize, m_maxMessageId, tracker.getCC().getId(), m_currentTrkNum);
						Collection result = AgentRegistrar.getAgentRegistrar().getDurableManager().performLocalDurableRequest(request, bj);
						calls++;
						Iterator iter = result.iterator();
						if (iter.hasNext()) {
							reply = (DurableCountSizeRestoreReplyOp) iter.next();
						}

						if (reply != null) {
							// The next chunk resumes from the tracking number this reply returned.
							m_currentTrkNum = reply.getTrkNum();
						} else {
							// An empty result ends the whole thread, so any remaining trackers are
							// left unprocessed; the finally block still runs.
							return;
						}
					} catch (InterruptedException e) {
						return; // just return - no need to continue.
					}
				} while (!reply.isComplete() && !Broker.exiting && !Thread.currentThread().isInterrupted());

				if (DEBUG) {
					debug(
							"Restore Complete for: "
									+ tracker.getCC().getAppid()
									+ " Time: "
									+ (System.currentTimeMillis() - startTime)
									+ " numCalls= "
									+ calls);
				}
			}
		} finally {
			// Runs on every exit path, including the early returns on an empty result or an
			// interrupt.
			AgentRegistrar.getAgentRegistrar().getDurableManager().resetQueryThread();
		}
	}

}
