package progress.message.broker.fc;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tracks flow control blocking for one client context across monitor intervals and sends blocked
 * and resumed reports. State is guarded by the client context's sync object.
 */
public abstract class CCFlowControlTracker extends progress.message.zclient.DebugObject implements progress.message.broker.IIntervalCheck {

	// private member variables
	private boolean m_blocked = false;

	private boolean m_reportedBlocked = false;

	private long m_blockedTime;

	private int m_blockedAtPriority;

	private Hashtable m_previousBlocked = new Hashtable();

	private Hashtable m_reportedBlockedDests = new Hashtable();

	// protected member variables
	protected progress.message.broker.IClientContext m_cc;
	
	// public constructors for this class & subclasses
	public CCFlowControlTracker(String name, progress.message.broker.IClientContext cc) {
		super(name);
		m_cc = cc;
	}

	// public accessor methods
	public progress.message.broker.IClientContext getCC() {
		return m_cc;
	}

	// public accessor methods
	public void startFCMonitor() {
		if (isFCMonitoringEnabled()) {
			progress.message.broker.fc.FlowControlMonitor fcm = progress.message.broker.AgentRegistrar.getAgentRegistrar().getFCMonitor();
			if (fcm != null) {
				// register with the flow control monitor
				fcm.register(this);
			}
		}
	}

	// public accessor methods
	public void stopFCMonitor() {	
		progress.message.broker.fc.FlowControlMonitor fcm = progress.message.broker.AgentRegistrar.getAgentRegistrar().getFCMonitor();
		if (fcm != null) {
			// unregister from the flow control monitor
			fcm.unregister(this);
		}
	}

	// public methods
	public void onEndInterval() {
		preMonitorFC();
		monitorFC();
	}

	public String toString() {
		return "CCFlowControlTracker for : " + m_cc;
	}

	// public methods
	public void monitorFC() {
		// Check to see if flow control reporting is enabled
		if (!isFCMonitoringEnabled())
			return;
		// check if any queue data is blocked
		// check if any topic data is blocked
		// If there is either, or both, of queue or topic data, create and
		// send an FC event
		synchronized (m_cc.getSyncObj()) {
			// Queue data is checked first so that the topic check can add to the same event; one
			// report can carry both kinds of data.
			FCEvent event = null;
			event = checkQueueFlowControl();
			event = checkTopicFlowControl(event);
			if (event != null) {
				sendFCReport(event);
			}
		}
	}

	public FCEvent checkTopicFlowControl(FCEvent event) {
		FCEvent evt = event;
		// Add topic blocked data if data is still blocked since the previous
		// interval, creating an event if checkQueueFlowControl did not
		int minSendPrio = m_cc.getOutQueue().getMinDequeuePriority();
		int p = m_cc.getOutQueue().getMaxNonEmptyBlockedPriority();
		if (p > -1) {
			if (!m_blocked) {
				m_blocked = true;
				m_blockedAtPriority = p;
				m_blockedTime = System.currentTimeMillis();
			} else {
				// The first pass at a priority only records the block; topic data is reported only
				// if the block is still present at the next interval, so a block that clears
				// within one interval is never reported.
				long elapsed = System.currentTimeMillis() - m_blockedTime;
				m_reportedBlocked = true;
				if (DEBUG) {
					debug("checkTopicFlowControl: Adding topic blocked data; minsendprio= " + minSendPrio + " ThisBlockedAtPrio= " + p
							+ " SavedBlockedAtPrio= " + m_blockedAtPriority + " elapsed= " + elapsed);
				}
				if (evt == null) {
					evt = createBlockedFCEvent();
				}
				evt.addTopicBlockedData(minSendPrio);
			}
		}
		return evt;
	}

	public void checkTopicResume(int prio) {
		// Check to see if flow control reporting is enabled
		if (!isFCMonitoringEnabled())
			return;
		synchronized (m_cc.getSyncObj()) {
			// A resume at a priority above the one recorded when blocking began does not clear the
			// block.
			if (m_blocked && prio <= m_blockedAtPriority) {
				m_blocked = false;
				m_blockedAtPriority = -1;
				// A resumed event is sent only if a blocked event was reported, so listeners never
				// see a resume without a matching block.
				if (m_reportedBlocked) {
					m_reportedBlocked = false;
					if (DEBUG) {
						debug("checkTopicResume: Adding resumed data; prio= " + prio);
					}
					FCEvent evt = createResumedFCEvent();
					evt.addTopicResumedData(prio);
					sendFCReport(evt);
				}
			}
		}
	}
	
	public FCEvent checkQueueFlowControl() {
		// Create an FCEvent if queue destinations are still blocked since
		// the previous interval
		FCEvent evt = null;
		progress.message.zclient.IPTPFlowControlHandler fch = m_cc.getPTPFlowControlHandler();
		if (fch != null && fch.hasBlocked()) {
			String[] blockedNow = fch.getBlockedDestinations();
			ArrayList reportList = new ArrayList();
			// all destinations, as Strings, which were blocked in the previous
			// interval and are still blocked are in the report list
			for (int i = 0; i < blockedNow.length; i++) {
				// A destination is reported only when it was also blocked in the previous
				// interval, so it must stay blocked across two consecutive checks.
				if (m_previousBlocked.containsKey(blockedNow[i])) {
					reportList.add(blockedNow[i]);
					m_reportedBlockedDests.put(blockedNow[i], blockedNow[i]);
					if (DEBUG) {
						debug("checkQueueFlowControl: added Blocked dest to reportList " + blockedNow[i] + " sizeReportList= " + reportList.size());
					}
				}
			}
			// clear out the blocked destinations from the previous interval
			m_previousBlocked.clear();
			// put this interval's blocked destinations in the previous blocked
			// hashtable
			for (int i = 0; i < blockedNow.length; i++) {
				m_previousBlocked.put(blockedNow[i], blockedNow[i]);
			}
			if (!reportList.isEmpty()) {
				evt = createBlockedFCEvent();
				evt.addQueueBlockedData((String[]) reportList.toArray(new String[reportList.size()]));
			}
		} else {
			// With nothing blocked, the previous set is emptied, but destinations already reported
			// stay in m_reportedBlockedDests until checkQueueResumed removes them.
			m_previousBlocked.clear();
			if (DEBUG) {
				if (!m_reportedBlockedDests.isEmpty()) {
					debug("checkQueueFlowControl: no blocked destinations; reportedBlocked= " + m_reportedBlockedDests.size());
				}
			}
		}
		return evt;
	}

	public void checkQueueResumed(String dest) {
		// Check to see if flow control reporting is enabled
		if (!isFCMonitoringEnabled())
			return;
		synchronized (m_cc.getSyncObj()) {
			// Only destinations that were reported as blocked produce a resumed event; any other
			// destination is ignored.
			if (m_reportedBlockedDests.remove(dest) != null) {
				m_previousBlocked.remove(dest);
				if (DEBUG) {
					debug("CheckQueueResumed: adding resumed data " + dest + " remaining(reportedBlocked)= " + m_reportedBlockedDests.size());
				}
				FCEvent evt = createResumedFCEvent();
				evt.addQueueResumedData(dest);
				sendFCReport(evt);
			} else {
				if (DEBUG) {
					debug("CheckQueueResumed: destNotFound: " + dest + " remaining(reportedBlocked)= " + m_reportedBlockedDests.size());
				}
			}
		}
	}

	public void reset() {
		synchronized (m_cc.getSyncObj()) {
			m_blocked = false;
			// Here the priority is reset to 0, while checkTopicResume sets it to -1; this only
			// matters while m_blocked is false.
			m_blockedAtPriority = 0;
			m_blockedTime = 0;
			m_reportedBlocked = false;
			m_reportedBlockedDests.clear();
			m_previousBlocked.clear();
		}
	}

	// Hook called before monitorFC at the end of each interval; does
	// nothing by default
	public void preMonitorFC() {
		return;
	}

	// Abstract methods to be implemented in subclasses
	protected abstract boolean isFCMonitoringEnabled();

	protected abstract FCEvent createBlockedFCEvent();

	protected abstract FCEvent createResumedFCEvent();

	protected abstract void sendFCReport(FCEvent evt);

	String getDebugIdent() {
		return m_cc.getUid() + "/" + m_cc.getAppid();
	}
}
