package progress.message.broker.fc;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.client.EGeneralException;
import progress.message.gr.GRFCEvent;
import progress.message.interbroker.IBFCEvent;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.NegotiatedConnectParms;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
*  class that is used to poll CC flow control data to decide whether to issue
*  Broker Flow control pause/resume event.
*  
*  For GR, the decision will be made at receiver side because thats where we
*  have the message backlog.
*  For IB, reporting is done from receiver side but the event is issued from
*  sender side.
*/
public class FlowControlMonitor extends DebugObject implements Runnable {   
	/**
	 * reporting and recording messages for FC broker events
	 */
    public static final String IB_BLOCKED = ".ibblocked";
    public static final String IB_RESUMED = ".ibresumed";
    
    /**
     * the connection type field in flow control reporting message.
     */
    public static final byte FC_REPORT_IB=1;
    public static final byte FC_REPORT_GR=2;
    /**
     * the report type in flow control reporting message.
     */
    public static final byte FC_REPORT_TYPE_BLOCK=1;
    public static final byte FC_REPORT_TYPE_RESUME=2;
    /**
     *  the monitoring interval in milliseconds.  If 0 or less, flow control is off.
     */
    private long m_pollingInterval; // in ms
    
    /**
     * map of CC cids to CCFlowControlTracker
     */
    private HashMap<Long,CCFlowControlTracker> m_monitoredObjects = new HashMap<Long,CCFlowControlTracker>();
    
    /**
     * whether currently scanning through monitored objects
     */
    private boolean m_polling;
    /**
     * if true, we need to check all broker connections for starting up fc
     */
    private boolean m_checkAll;

    private Thread m_FCMonitorThread;//the monitoring thread that calls onEndInterval() for all monitored objects every m_pollingInterval
    private int m_ctr;
	private volatile boolean m_shutdown;
	private MessageHandler m_mh;
    
	/**
	 * the constructor
	 * @param interval flow control polling interval, in seconds
	 */
	FlowControlMonitor(int interval) {
		super("FlowControlMonitor");
        m_pollingInterval = interval*1000;
	    if (DEBUG) debug("Constructed; m_pollingInterval= "+m_pollingInterval);
	}
	
	public FlowControlMonitor() {
		this(Config.BROKER_FC_MONITOR_INTERVAL);
	}

	public void init() throws EGeneralException {
		// broker control connection handlers for IB flow control notification
		m_mh = new MessageHandler();
		m_mh.setName("FC admin handler");
		// Wildcard prefix, so reports published by any broker reach these handlers.
		String prefix = Config.getAdminPrefix("*", "*");
		m_mh.bind(prefix + IB_BLOCKED,  new ReportIBBlocked());
		m_mh.bind(prefix + IB_RESUMED,  new ReportIBResumed());
		// Reports are sent without guaranteed delivery; a lost report is not resent from here.
		m_mh.setGuaranteed(false);
		AgentRegistrar.getAgentRegistrar().getAdminConnection().addMessageHandler(m_mh);
		if (DEBUG) debug("Init; bound handlers");
	}
	
    public void shutdown() {
    	if (checkDebugFlags(64)) debug("Shutting down...");
    	// Set before the thread is interrupted, so the loop and checkStartFCMonitor() both see
    	// shutdown and the thread is not restarted.
    	m_shutdown = true;
		try {
    		if (m_mh != null) {
    			AgentRegistrar.getAgentRegistrar().getAdminConnection().removeMessageHandler(m_mh);
    			m_mh = null;
    		}
		} catch (EGeneralException e) {}
    	Thread t = m_FCMonitorThread;
    	if (t != null) {
    		// Wakes the thread from wait(). The InterruptedException ends run().
    		t.interrupt();
    	}
    	synchronized(this) {
    		// A fresh empty map instead of clear(), so a monitor thread still iterating the old
    		// map is not disturbed.
    		m_monitoredObjects = new HashMap<Long,CCFlowControlTracker>();
    	}
    }
	
	/**
	 * called when receiving a flow control event reported through the message connection.
	 * @param cc the client context the report was received from
	 * @param mg the reported message
	 */
	public void processFlowControlReport(IClientContext cc, IMgram mg) {
		try {
			DataInput in = mg.getPayloadInputStreamHandle();
			// The payload layout is connection type byte, report type byte, then event data. It
			// must match the order written in sendThroughData().
			byte connectionType = in.readByte();
			byte type = in.readByte();
			if (connectionType == FC_REPORT_GR) {
				// The resume flag is fixed before readEventData, so the event parses the form
				// written by the matching sender.
				FCEvent evt=new GRFCEvent( type == FC_REPORT_TYPE_RESUME );
				evt.readEventData(in);
				if( type == FC_REPORT_TYPE_RESUME ) {
					// Resume notifications use the first destination only.
					BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionResumeNotification(Config.BROKER_NAME, evt, evt.priority, evt.destinations[0]);
				} else {
					// Only pause notifications carry data about the client context that is
					// blocking.
					evt.addBlockingCCData(cc);
					BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionPauseNotification(Config.BROKER_NAME,evt);
				}
			} else {
				new EAssertFailure("Unknown connectionType in flow control report "+connectionType);
			}
		} catch( Exception ex) {
			if( checkDebugFlags(64))
				ex.printStackTrace();
		}		
	}

	/**
	 * called when sending the message through reported flow control events
	 * when IB connectivity resumes/blocked.
	 * @param sendingSideCC of the client 
	 * @param evt event data
	 */
	public void sendFCReport(IClientContext sendingSideCC, IBFCEvent evt) {
		//report through the broker control connection
		String subject = null;
		Message msg = null;
		if( evt.isResumedEvt ) {
			// IB reports go over the admin subject bound in init(). The subject suffix selects the
			// blocked or resumed handler.
			subject = SessionConfig.getAdminPrefix(Config.BROKER_UID, "Broker")+IB_RESUMED;
		} else {
			subject = SessionConfig.getAdminPrefix(Config.BROKER_UID, "Broker")+IB_BLOCKED;
		}
		msg = new Message(subject);
		try {
			evt.writeEventData(msg);
			Interbroker.getInterbroker().getIBSession().publish(sendingSideCC.getId(), msg);
		} catch( java.io.IOException ex ) {
			if( checkDebugFlags(64))
				ex.printStackTrace();
		}
	}	
	
	/**
	 * called when sending the message through reported flow control events
	 * when DRA resumes or blocked.
	 * @param sendingSideCC the server side connection id of client connection that has this group receiver
	 * @param evt event data  
	 */
	public void sendFCReport(IClientContext sendingSideCC, GRFCEvent evt) {
		boolean peerSupportsFCEvents = false;
		// Starts from false, so a peer with no connection or no negotiated parameters counts as
		// not supporting FC events.
		peerSupportsFCEvents = isPeerSupportsFCEvents(peerSupportsFCEvents, sendingSideCC);
		sendThroughData( evt, peerSupportsFCEvents, sendingSideCC);
		// The sender-side notification is always sent, whether or not the report could go to the
		// peer.
		sendFlowControl( evt);
	}

	private void sendThroughData( GRFCEvent evt, boolean peerSupportsFCEventsParam, IClientContext sendingSideCC) {
		boolean peerSupportsFCEvents = peerSupportsFCEventsParam;
		// peers with a high enough client session version always accept FC data
		if(sendingSideCC.getClientSessionVer() >= 32)
			peerSupportsFCEvents = true;
		
		if( peerSupportsFCEvents ) {
			//report through the message connection
			IMgram mg;
			try {
				mg = buildReportFlowControlMgram();
				DataOutput out = mg.getPayloadOutputStreamHandle();
				// Write order must match the reads in processFlowControlReport(): connection type,
				// report type, event data.
				out.writeByte(FC_REPORT_GR);
				if( evt.isResumedEvt ) {
					out.writeByte(FC_REPORT_TYPE_RESUME);
				} else {
					out.writeByte(FC_REPORT_TYPE_BLOCK);
				}
				evt.writeEventData(out);
				sendingSideCC.sendThrough(mg);
			} catch( java.io.IOException ex ) {
				if( checkDebugFlags(64))
					ex.printStackTrace();
			}
		}
	}

	private void sendFlowControl( GRFCEvent evt) {
		//send the sender side management notification
		if( evt.isResumedEvt ) {
			// A resume without point-to-point data passes an empty queue destination instead of
			// reading destinations[0].
			String qdest = evt.hasPtpData() ? evt.destinations[0] : "";
			BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionSenderResumeNotification(Config.BROKER_NAME, evt, evt.priority, qdest);
		} else {
			if( !evt.hasPtpData() && evt.destinations == null) {
				// Gives a pause event with no destinations an empty array rather than null before
				// it reaches the notification helper.
				evt.destinations = new String[0];
			}
			BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionSenderPauseNotification(Config.BROKER_NAME, evt);
		}
	}

	private boolean isPeerSupportsFCEvents(boolean peerSupportsFCEventsParam, IClientContext sendingSideCC) {
		boolean peerSupportsFCEvents = peerSupportsFCEventsParam;
		AgentConnection ac = sendingSideCC.getConnection();
		if(ac != null) {
			NegotiatedConnectParms ncp = null;
			if((ncp = ac.getNegotiatedConnectParms()) != null) {
				peerSupportsFCEvents = ncp.getSupportsBrokerFCEvents();
			}
		}
		return peerSupportsFCEvents;
	}

    public IMgram buildReportFlowControlMgram() {
    	// The mgram type, priority and request-reply flag set here mark it as a flow control
    	// report for the receiving side.
    	IMgram result= MgramFactory.getMgramFactory().createMgram(true);
    	result.setType((byte) 38);
        result.setPriority((byte) 12);
    	result.setRequestReplySend();
    	return result;
    }
    
	/**
	 * starts a new monitoring thread.
	 */
	public synchronized void startFCMonitor() {
	    // The counter only gives each restarted thread a distinct name, for example "FCMonitor 3".
	    m_FCMonitorThread = new Thread(this, "FCMonitor "+ ++m_ctr);
	    // Daemon, so a still-waiting monitor never keeps the JVM alive.
	    m_FCMonitorThread.setDaemon(true);
	    m_FCMonitorThread.start();
	}

	/**
	 * starts the monitoring thread if needed; locks to prevent conflict with register() 
	 */
	public synchronized void checkStartFCMonitor() {
	    // All shutdown checks are needed. Agent threads can call register() after shutdown has
	    // started, and the thread must not be restarted then.
	    if (m_FCMonitorThread == null && !m_shutdown && !Broker.exiting &&
	        !Broker.isInShutdown()) { //need to check as agent threads may call register() after the shutdown process started
		    // thread is not yet running and is set to be enabled
		    if (m_pollingInterval > 0 && (m_monitoredObjects.size()>0 || m_checkAll)) {
		    	startFCMonitor();
		    	if (checkDebugFlags(64)) debug("checkStartFCMonitor: Created FCMonitor Thread "+m_FCMonitorThread.getName()); 
		    }
	    }
	}
	/**
	 * set monitoring interval to be used; can disable monitoring by setting value to 0
	 * 
	 * @param secs
	 */
	public void setMonitorInterval(int secs) {
	    // allow to set FC to be off (0) or if negative use previous value.
	    if (secs >= 0) {
	        synchronized (this) {
	            long oldValue = m_pollingInterval;
	            if (checkDebugFlags(64))
	                debug("setMonitorInterval: oldValue= " + m_pollingInterval / 1000 + " newValue= " + secs);
	            // Seconds become milliseconds; 5 gives 5000. A negative value is ignored above and
	            // keeps the previous interval.
	            long newValue = secs * 1000;
	        	if (newValue != oldValue) { // only if different value
	        		// The interval was off, so trackers on existing connections were never
	        		// registered. The next monitor thread must scan all broker connections.
	        		if (oldValue == 0) {
	        			// changing from 0 to >0, have to check all broker connections
	        			m_checkAll = true;
	        		}
	        		if (newValue == 0) {
	        			// changing to 0 -- reset list
	        			m_monitoredObjects = new HashMap<Long,CCFlowControlTracker>();
	        		}
	        		// A running thread sees the new value after notifyAll and resets every tracker
	        		// on its next pass.
	        		m_pollingInterval = newValue;
	        		// the monitor thread may have not been created yet or be waiting on its last set interval;
	        		// have either start it or interrupt its wait.
	        		if (m_FCMonitorThread == null)
	        		    checkStartFCMonitor();
	        		else 
	        		    notifyAll();
	        	}
	        }
	    }
	}
    
	/**
	 * called by the CCFlowControlTracker when it starts
	 * @param monitoredObject
	 */
	public void register(CCFlowControlTracker monitoredObject) {
		boolean added = false;
		synchronized (this) {
			// Registration is refused while monitoring is off or after shutdown. This keeps the
			// map empty, so no thread is started.
			if (m_pollingInterval <= 0 || m_shutdown)
				return;
			CCFlowControlTracker existingMO = retrieveCCFlowControlTracker(monitoredObject);
			added = populateMonitoredObjects(added, existingMO, monitoredObject);
		}
		// reset() runs outside the monitor lock, so tracker code never runs while this object is
		// locked.
		if (added)
			monitoredObject.reset();
	}
	
	private boolean populateMonitoredObjects(boolean addedParam, CCFlowControlTracker existingMO, CCFlowControlTracker monitoredObject) {
		boolean added = addedParam;
		//already registered; ignore the request
		if (existingMO != null && existingMO == monitoredObject) {
			if (DEBUG) debug("Register: already registered "+monitoredObject+" listsize= "+m_monitoredObjects.size());
		} else {
			if (m_polling) {
				/* Must create new instance to avoid possible ConcurrentModification Exception
				* if we are currently polling the list; copy-on-write for the monitored object list.
				*/
				m_monitoredObjects = (HashMap)m_monitoredObjects.clone();
			}
			m_monitoredObjects.put(monitoredObject.getCC().getId(),monitoredObject);
			added = true;
			if (DEBUG) debug("Registered "+monitoredObject+" listsize= "+m_monitoredObjects.size());
			// Called while the lock is already held; synchronized methods are reentrant in Java.
			checkStartFCMonitor(); //may have exited in last poll; if so, need to restart
		}
		return added;
	}

	private CCFlowControlTracker retrieveCCFlowControlTracker(CCFlowControlTracker monitoredObject) {
		CCFlowControlTracker existingMO = m_monitoredObjects.get(monitoredObject.getCC().getId());
		if (existingMO != null && existingMO != monitoredObject) {
			if (checkDebugFlags(64)) debug( "register: replacing existing CCFlowControlTracker for id "+monitoredObject.getCC().getId());
		}
		return existingMO;
	}
	
	/*
	 * called by the CCFlowControlTracker when it stops monitoring
	 */
	public void unregister(CCFlowControlTracker monitoredObject) {
		synchronized (this) {
			CCFlowControlTracker existingMO = m_monitoredObjects.get(monitoredObject.getCC().getId());
			if (existingMO != null) {
				if (m_polling) {
					/* Must create new instance to avoid possible ConcurrentModification Exception
					 * if we are currently polling the list.
					 */
					m_monitoredObjects = (HashMap)m_monitoredObjects.clone();
				}
				// The key is the connection id, the same key used by put() in register().
				m_monitoredObjects.remove(Long.valueOf(monitoredObject.getCC().getId()));
			    if (DEBUG) debug("Unregistered "+monitoredObject+" listsize= "+m_monitoredObjects.size());
			} else {
				if (DEBUG) debug("Unregister: not found "+monitoredObject+" listsize= "+m_monitoredObjects.size());
			}
		}
	}

	/**
	 * the monitoring thread's "run" method
	 * loops forever, wait for specified monitoring interval time or until shutdown.
	 * loop through monitored objects and call onEndInterval() for each one
	 */
	public void run() {
		if (checkDebugFlags(64))
			debug(Thread.currentThread().getName()+": run: Starting; monitor interval= "+m_pollingInterval);
		
		// Starts at -1 so the first pass never matches m_pollingInterval and skips the wait. That
		// first pass polls at once and, with m_pollingInterval still -1, marks reset.
		long pollingInterval = -1;
		boolean check=false;
		//reset m_checkAll as soon as possible to avoid concurrent thread races
		synchronized(this) {
			check = m_checkAll;
			m_checkAll = false;
		}
		//if m_checkAll, we need to go through all the broker connections and 
		//start monitoring for the ones that have a CCFlowControlTracker.
		if( check ) {
			checkAllBrokerConnections();
		}
		try {
			for (;!m_shutdown;) {
				Broker.getBroker(); // block at least while Broker starts
				// Interval 0 means flow control was switched off after the previous pass, so the
				// thread ends.
				if (Broker.isInShutdown() || pollingInterval == 0)
					return;
				
		        HashMap<Long,CCFlowControlTracker> map = null;
				boolean reset = false;
				synchronized(this) {
					// An unchanged interval means a normal wait. A changed one (notifyAll from
					// setMonitorInterval, or the first pass) goes straight to processing.
					if (pollingInterval == m_pollingInterval) {
						// wait only if the polling interval has not changed since last time; o/w skip wait and process
						wait(pollingInterval);
					}
					if( m_shutdown || Broker.getBroker().isInShutdown() ) {
						return;
					}
					// The reference is taken under the lock and iterated outside it. This is safe
					// only because register() and unregister() replace the map instead of changing
					// it while m_polling is true.
					map = m_monitoredObjects;
					// With nothing registered the thread exits. The finally block clears
					// m_FCMonitorThread, and register() restarts a thread through
					// checkStartFCMonitor().
					if (map == null || map.isEmpty())
						return; //nothing left to monitor, exit
					if (pollingInterval != m_pollingInterval) {
						// polling interval changed; reset all monitored objects
						if (checkDebugFlags(64))
							debug( Thread.currentThread().getName()+"; resetting; pollingInterval= "+pollingInterval
								+" newInterval= "+m_pollingInterval
								+" listSize= "+map.size());
						reset = true;
					}
					pollingInterval = m_pollingInterval;
					m_polling=true;
				}
		        try {
					for (Iterator<CCFlowControlTracker> it = map.values().iterator(); it.hasNext();) {
						CCFlowControlTracker monitoredObject = it.next();
						if (reset) 
					 	   monitoredObject.reset();
						// The local interval can be 0 here only if the interval was set to 0
						// during the wait. Trackers are then reset but not evaluated.
						if (pollingInterval != 0)
					        monitoredObject.onEndInterval();
				    }
				} finally {
					// Cleared under the lock so register() and unregister() see the end of
					// iteration and stop copying the map.
					synchronized(this) {
					    m_polling=false;
					}
				}
			}
		} catch (InterruptedException ex) {
		    //throw away, allow thread to exit
			if (DEBUG) debug(Thread.currentThread().getName()+" was Interrupted");
		} finally {
			// The thread reference is cleared before checkStartFCMonitor(), which only starts a
			// thread when the field is null. Trackers registered while this thread was exiting
			// then get a new thread.
			synchronized (this) {
				m_FCMonitorThread = null;
				if (checkDebugFlags(64))
					debug("FCMonitor "+Thread.currentThread().getName()+" Exiting; listsize= "+m_monitoredObjects.size());
			}
			// Called outside the lock above. checkStartFCMonitor() takes its own lock and starts a
			// new thread only if the interval is positive and there are trackers or m_checkAll is
			// set.
			checkStartFCMonitor();
		}
	}
	
	/**
	 * go through all broker connections and start flow control monitoring for the ones
	 * that have a CCFlowControlTracker.
	 * we already know that Flow Control monitoring has been turned on.
	 */
	private void checkAllBrokerConnections() {
		int numStarted = 0;
		Enumeration rbs = retrieveRemoteBrokers();
		numStarted = registerAgent(numStarted, rbs);	  

		if (Config.ENABLE_INTERBROKER) {
			//also look at the neighbor connections
			numStarted = 0;
			INeighbor[] narray = retrieveNeighor();
			for (int i=0; i < narray.length; i++) {
				INeighbor neighbor = narray[i];
				if (!neighbor.isConnected())
					continue;
				IClientContext cc = neighbor.getClient();
				if (cc == null || !cc.isConnected())
					continue;
				numStarted = processTrkStartFCMonitor(cc, numStarted);
			}
		}			  			
	}

	private int registerAgent(int numStartedParam, Enumeration rbs) {
		int numStarted = numStartedParam;
		while (rbs.hasMoreElements()) {
		    IRemoteBroker rb = (IRemoteBroker)rbs.nextElement();
		    // HTTP and neighbor connections are skipped here. Neighbors are handled in the
		    // interbroker pass below.
		    if (rb.isHttp() || rb.isNeighbor())
		    	continue;
		    long cid = rb.getClientID();
		    IClientContext cc = null;
		    try {
		    	cc = AgentRegistrar.getAgentRegistrar().getClient(cid);
		    } catch (EClientNotRegistered ecnr) {
		    	// The connection is gone or not yet registered, so there is nothing to monitor.
		    	continue;
		    }
		    if (!cc.isRemoteBroker() || !cc.isConnected())
		    	continue;
		    numStarted = trkStartFCMonitor(cc, numStarted);
		}
		if (checkDebugFlags(64) && numStarted > 0)
			debug("CheckAllBrokerConnections: started fc monitoring for RemoteBrokers, count= "+numStarted);
		return numStarted;
	}

	private int processTrkStartFCMonitor(IClientContext cc, int numStartedParam) {
		int numStarted = numStartedParam;
		numStarted = trkStartFCMonitor(cc, numStarted);
		if (checkDebugFlags(64) && numStarted > 0)
			debug("CheckAllBrokerConnections: started fc monitoring for Neighbors, count= "+numStarted);
		return numStarted;
	}

	private INeighbor[] retrieveNeighor() {
		INeighbor[] narray = Interbroker.getInterbroker().getActiveNeighbors();
		if (DEBUG) debug("Checking all active neighbors; count= "+narray.length);
		return narray;
	}

	private Enumeration retrieveRemoteBrokers() {
		if (DEBUG) debug("Checking all connections...");
		return AgentRegistrar.getAgentRegistrar().getRouterManager().getAllRemoteBrokers();
	}

	private int trkStartFCMonitor(IClientContext cc, int numStartedParam) {
		int numStarted = numStartedParam;
		CCFlowControlTracker trk = cc.getCCFlowControlTracker();
		// Connections without a tracker do not take part in flow control and are not counted.
		if (trk != null) {
			trk.startFCMonitor();
			if (DEBUG) debug( "CheckAllBrokerConnections: started fc monitoring: "+trk);
			numStarted++;
		}
		return numStarted;
	}

	private class ReportIBBlocked extends DebugObject implements IMessageHandler	{
		ReportIBBlocked() {
			super("FlowControlMonitor.ReportIBBlocked");
		    if (DEBUG) debug("FlowControlMonitor.ReportIBBlocked created");
		}
	    public void handleMessage(Session session,
                Envelope env) {
			try {
			    Message msg=env.getMessage();
			    FCEvent evt = new IBFCEvent(false);
			    evt.readEventData(msg);
			    // Attaches blocking client data only for pause reports. Client-not-registered
			    // failures are dropped silently.
			    evt.addBlockingCCData();
			    BrokerManagementNotificationsHelper.sendFlowControlIBConnectionPauseNotification(Config.BROKER_NAME,evt);
		    } catch (EClientNotRegistered ex) {
		    } catch (java.io.IOException ex) {
				if( checkDebugFlags(64))
					ex.printStackTrace();
		    }
	    }
	}
	
	private class ReportIBResumed extends DebugObject implements IMessageHandler	{
		ReportIBResumed() {
			super("FlowControlMonitor.ReportIBResumed");
		    if (DEBUG) debug("FlowControlMonitor.ReportIBResumed created");
		}
		
	    public void handleMessage(Session session,
                Envelope env) {        
			try {
			    Message msg=env.getMessage();
			    FCEvent evt = new IBFCEvent(true);
			    evt.readEventData(msg);
			    BrokerManagementNotificationsHelper.sendFlowControlIBConnectionResumeNotification(Config.BROKER_NAME,evt, evt.priority, evt.destinations[0]);
		    } catch (EClientNotRegistered ex) {
		    } catch (java.io.IOException ex) {
				if( checkDebugFlags(64))
					ex.printStackTrace();
		    }
	    }	    
	}
}
