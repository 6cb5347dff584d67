package progress.message.broker.durable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerJob;
import progress.message.broker.Config;
import progress.message.broker.DurableManager;
import progress.message.broker.IMonitoredObject;
import progress.message.broker.INeighbor;
import progress.message.interbroker.Interbroker;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * A Browser for current undelivered durable messages
 * Works on both local and clusters.  
 *
 */
public class DurableBrowser extends DebugObject implements IMonitoredObject {
	/**
	 * True browses only this broker; false walks the local broker and then every cluster neighbor.
	 */
	private boolean m_isLocal;
	private long 	m_clientId;
	private DurableManager m_manager;
	/**
	 * Tracking number of the last reply returned; -1 starts a browse from the beginning of the
	 * current broker.
	 */
	private long 	m_trkNum = -1;
	private boolean m_isEnd = false;

	// Cluster variables
	private INeighbor[] m_neighbors;
	/**
	 * -1 means the local broker is still being browsed; 0 and up index into m_neighbors.
	 */
	private int m_currentNeighbor; 
	private String m_tracking;
	private boolean m_browseCancelled = false;

	// Timeout variables.
	private static final int DEFAULT_TIMEOUT = 900000;
	private int m_timeoutTime = DEFAULT_TIMEOUT;
	/**
	 * Absolute deadline in milliseconds; -1 means the browser never times out.
	 */
	private long m_inactivityTime;
	private boolean m_inBrowse = false;
	private boolean m_timedOut = false;
	private Object m_timeoutSyncObj;

	public DurableBrowser(long clientId, String tracking, boolean isLocal) {
		super(DebugState.GLOBAL_DEBUG_ON ? "DurableBrowser" : null);
		m_timeoutSyncObj = new Object();
		// Uses the default timeout until setInactivityTimeout is called, so the watchdog sees a
		// deadline from the start.
		m_inactivityTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
		m_isLocal = isLocal;
		m_clientId = clientId;
		m_tracking = tracking;
		m_manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
		AgentRegistrar.getAgentRegistrar().getWatchDogThread().register(this);

		// if not local - precompute endpoints of cluster.
		if (!m_isLocal) { 
			m_neighbors = Interbroker.getInterbroker().getAllNeighbors();
			m_currentNeighbor = -1;
		}
	}

	/**
	 * Configures the inactivity timeout for the durable browser.
	 * Starts ticking just after the last browse if no browse is currently happening.
	 * 
	 * @param timeout if timeout is 0 or less, durable browser will not self-timeout
	 * @throws EDurableOperationException if the browser has already timed out
	 */
	public void setInactivityTimeout(int timeout) throws EDurableOperationException {
		synchronized(m_timeoutSyncObj) {
			if (m_timedOut) {
				throw new EDurableOperationException(EDurableOperationException.BROWSER_NOT_FOUND);
			}

			m_timeoutTime = timeout;
			// A positive timeout restarts the deadline from now rather than from the last browse.
			if (timeout > 0) {
				m_inactivityTime = System.currentTimeMillis() + timeout;
			} else {
				// timeout - leaving the reservation in place indefinitely.
				m_inactivityTime = -1;
				// With no timeout the watchdog is dropped, so timeOutExpired can no longer be
				// called for this browser.
				AgentRegistrar.getAgentRegistrar().getWatchDogThread().unregister(this);
			}

			if (DEBUG) {
				if (m_inactivityTime != -1)
					debug("Timeout Time is now: " + new java.util.Date(m_inactivityTime));
				else
					debug("Timeout Time is now infinite");
			}
		}
	}

	/**
	 * Returns the next batch of browse results, or null once the end was reached.
	 * Throws an exception if a remote operation was cancelled or the browser timed out.
	 */
	public Collection browse(int maxReplies) throws EDurableOperationException, InterruptedException {
		Collection result = null;

		boolean throwTimeout = false;
		// Marking the browse as active makes getExpirationTime keep pushing the deadline forward
		// while a long remote request runs.
		synchronized (m_timeoutSyncObj) {
			m_inBrowse = true;
			m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;
		}

		try {
			// if it's the end, just return null.
			if (m_isEnd) {

				// A cancelled neighbor is reported only after every neighbor was tried, so the
				// results already gathered are returned first.
				if (m_browseCancelled) {
					// some operation was cancelled - needs to throw an exception.
					throw new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE);
				}

			} else if (m_isLocal) {
				result = browseLocal(maxReplies);
			} else {
				result = browseCluster(maxReplies);
			}
		} finally {

			// The deadline restarts from the end of the browse, so a slow browse does not use up
			// the next inactivity period.
			synchronized (m_timeoutSyncObj) {
				m_inBrowse = false;
				m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;
				if (m_timedOut) {
					throwTimeout = true;
				}
			}
		}

		// rather than throw an exception in the middle of the browse, we will throw exception at end.
		if (throwTimeout) {
			throw new EDurableOperationException(EDurableOperationException.BROWSER_NOT_FOUND);
		}

		return result;
	}

	/**
	 * Returns null when the first reply is the end marker or no replies came back; an end marker
	 * after results returns those results and sets m_isEnd.
	 */
	private Collection browseLocal(int maxReplies) throws EDurableOperationException, InterruptedException {
		// perform local durable request
		BrokerJob bj = new BrokerJob(maxReplies);
		Collection reply = m_manager.performLocalDurableRequest(new DurableBrowseOp(new DurableBrokerJobReplyQueue(bj), m_clientId, m_trkNum, maxReplies), bj);
		// go through the operations and build the list.
		ArrayList result = null;

		Iterator iter = reply.iterator();
		while (iter.hasNext()) {
			DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();

			// throw exception if there is an error
			if (replyOp.hasError()) {
				throw new EDurableOperationException(replyOp.getErrorCode());
			}
			// set and return if it is the end
			if (replyOp.isEnd()) {
				m_isEnd = true;
				return result;
			}

			// add results if there were no errors/end
			if (result == null) {
				result = new ArrayList();
			}
			result.add(replyOp.getReplyInformation());
			// Advancing the tracking number after each result lets the next call continue after
			// the last returned message.
			m_trkNum = replyOp.getTrkNum();
		}

		return result;
	}

	/**
	 * Browses the local broker first, then each remote neighbor of the cluster in turn.
	 */	
	private Collection browseCluster(int maxReplies) throws EDurableOperationException, InterruptedException {
		// Unlike browseLocal this never returns null, so an empty list may come back before the
		// end is reached.
		ArrayList result = new ArrayList();
		boolean cancelled = false;


		// get the local messages first
		if (m_currentNeighbor == -1) {
			// perform local durable request
			BrokerJob bj = new BrokerJob(maxReplies);
			Collection reply = m_manager.performLocalDurableRequest(new DurableBrowseOp(new DurableBrokerJobReplyQueue(bj), m_clientId, m_trkNum, maxReplies), bj);

			// go through the operations and build the list.
			Iterator iter = reply.iterator();
			while (iter.hasNext()) {
				DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();

				// throw exception if there is an error
				if (replyOp.hasError()) {
					throw new EDurableOperationException(replyOp.getErrorCode());
				}
				// if it is the end - set the end flag for itself so that we can go to next
				if (replyOp.isEnd()) {
					// Local results are exhausted: move to the first neighbor and restart its
					// tracking from -1.
					m_currentNeighbor = 0;
					m_trkNum = -1;
				} else {
					// add as long as there were no errors.
					result.add(replyOp.getReplyInformation());
					m_trkNum = replyOp.getTrkNum();
					// If the results are maxed - we don't need to go through remote cluster.
					if (result.size() == maxReplies) {
						return result;
					}
				}
			}		
		}

		// go through the remote neighbors
		while ((m_neighbors != null && m_currentNeighbor < m_neighbors.length) && 
				result.size() < maxReplies) {

			// if the current neighbor is myself - skip it.
			if (m_neighbors[m_currentNeighbor].getName().equals(Config.BROKER_NAME)) {
				m_currentNeighbor++;
				continue;
			}

			// Each neighbor is asked only for what is still missing; with maxReplies 50 and 20
			// results, 30 are requested.
			int repliesLeft = maxReplies - result.size();
			BrokerJob bj = new BrokerJob(repliesLeft);
			Collection reply = m_manager.performRemoteDurableRequest(m_neighbors[m_currentNeighbor], DurableBrowseOp.getMgram(null, m_clientId, m_trkNum, repliesLeft), bj);

			// The neighbor is skipped here, so the end-marker branch below must not advance the
			// index a second time.
			if (bj.wasCancelled()) {
				// if the request was cancelled, remember it and move on to the next neighbor.
				m_browseCancelled = true;
				cancelled = true;
				m_currentNeighbor++;
			}

			// go through the operations and build the list.
			Iterator iter = reply.iterator();
			while (iter.hasNext()) {
				DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();

				// throw exception if there is an error
				if (replyOp.hasError()) {
					throw new EDurableOperationException(replyOp.getErrorCode());
				}

				// if it is the end - go to next item.
				if (replyOp.isEnd()) {
					if (!cancelled)
						m_currentNeighbor++;
					m_trkNum = -1;
					// Ending on the last neighbor's end marker finishes the whole browse.
					if (m_currentNeighbor == m_neighbors.length) {
						m_isEnd = true;
						return result;
					}
				} else {
					// add as long as there were no errors.
					result.add(replyOp.getReplyInformation());
					m_trkNum = replyOp.getTrkNum();
					// If the results are maxed - we don't need to go any further.
					if (result.size() == maxReplies) {
						return result;
					}
				}
			}		

			// Cancellation only applies to the neighbor just processed.
			cancelled = false;
		}

		// Covers neighbors exhausted by skipping or cancellation, where no end marker set m_isEnd.
		if (m_neighbors != null && m_currentNeighbor >= m_neighbors.length ) {
			m_isEnd = true;
		}

		return result;
	}

	/**
	 * Polled by the watchdog; an active browse keeps moving the deadline forward.
	 */
	public long getExpirationTime() {
		synchronized (m_timeoutSyncObj) {
			if (m_inBrowse && m_inactivityTime != -1) {
				m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;
			} else {
				// if we're just checking to set it up again.
				if (m_inactivityTime == -1) {
					// With no timeout a deadline one default period ahead is returned, so it never
					// falls due.
					return System.currentTimeMillis() + DEFAULT_TIMEOUT;
				}
			}
			return m_inactivityTime;
		}
	}

	/**
	 * The reservation is released at once; the caller only sees the failure on its next browse or
	 * setInactivityTimeout call.
	 */
	public void timeOutExpired() throws InterruptedException {
		try {
			synchronized (m_timeoutSyncObj) {
				m_timedOut = true;

				if (DEBUG) {
					debug("DurableBrowser timed out: " + new java.util.Date(System.currentTimeMillis()));
				}

				// get the DurableManager and unreserve the browser from it.
				AgentRegistrar.getAgentRegistrar().getDurableManager().unreserveBrowser(m_tracking, m_clientId);
			}
		} catch(EDurableOperationException e) {
		}
	}

}
