/*
 * Runs a background daemon thread that, once per polling interval, calls onEndInterval on each
 * registered CCFlowControlTracker, and turns ibblocked and ibresumed admin messages from
 * neighboring brokers into pause and resume management notifications. The tracker list, the
 * interval, the polling flag and the thread reference are shared between callers and that thread
 * and are guarded by the monitor's own lock. While the thread walks the list outside the lock,
 * register and unregister edit a copy instead. init binds the admin handlers, register and
 * setMonitorInterval start the thread when needed, and shutdown stops it and unbinds the handlers.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.interbroker.Interbroker;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Periodically polls the registered CCFlowControlTrackers and reports
 * interbroker flow control pause/resume notifications. The polling interval
 * defaults to Config.CLUSTER_FC_MONITOR_INTERVAL.
 * 
 */
public class FlowControlMonitor extends DebugObject implements Runnable
{
    /**
     * Recorded as blocking types in FCData, in the order the handler finds them: PTP first, then
     * PUBSUB.
     */
    private static String BLOCKING_TYPE_PUBSUB = "PUBSUB";
    private static String BLOCKING_TYPE_PTP = "PTP";
    
    /**
     * Held in milliseconds; zero turns monitoring off, so register refuses trackers and no thread
     * is started.
     */
    private long m_pollingInterval;

    /**
     * Replaced rather than edited while m_polling is true, so the thread's own reference to the
     * old list stays unchanged while it iterates.
     */
    private ArrayList m_monitoredObjects = new ArrayList();
    private boolean m_polling; //true when within run calling onEndInterval

    /**
     * Set when the interval changes from zero to non-zero. The next run consumes it and calls
     * checkNeighbors, because trackers could not register while the interval was zero.
     */
    private boolean m_checkAll; // flag to check neighbors next time

    private Thread m_FCMonitorThread;
    /**
     * Counts started threads only to give each one a distinct name, such as "FCMonitor 1" and then
     * "FCMonitor 2".
     */
    private int m_ctr;
    /**
     * Volatile because run and other callers read it outside the lock.
     */
    private volatile boolean m_shutdown;

    private MessageHandler m_mh;

    FlowControlMonitor(int interval)
    {
        super("FlowControlMonitor");
        // Converts seconds to milliseconds; for example, 30 becomes 30000.
        m_pollingInterval = interval * 1000;

        if (DEBUG)
        {
            debug("Constructed; m_pollingInterval= " + m_pollingInterval);
        }
    }

    FlowControlMonitor()
    {
        this(Config.CLUSTER_FC_MONITOR_INTERVAL);
    }

    /**
     * Bind the handlers for ibblocked and ibresumed admin messages.
     * 
     * 
     */
    public void init() throws EGeneralException
    {
        m_mh = new MessageHandler();
        m_mh.setName("FC admin handler");

        String adminPrefix = Config.getAdminPrefix("*", "*");
        // The wildcard admin prefix lets these handlers receive the messages from any neighbor;
        // each handler reads the payload in the field order the sender wrote it.
        m_mh.bind(adminPrefix + ".ibblocked", new ReportIBBlocked());
        m_mh.bind(adminPrefix + ".ibresumed", new ReportIBResumed());
        m_mh.setGuaranteed(false);

        AgentRegistrar.getAgentRegistrar().getAdminConnection().addMessageHandler(m_mh);

        if (DEBUG)
        {
            debug("Init; bound handlers");
        }
    }

    /** Shutdown the monitor. */
    public void shutdown()
    {
        if (checkDebugFlags(64))
            debug("Shutting down...");

        // Set before the interrupt so that, when the thread wakes, its checks see the flag, and
        // its finally block's call to checkStartFCMonitor does not start a new thread.
        m_shutdown = true;

        try
        {
            if (m_mh != null)
            {
                AgentRegistrar.getAgentRegistrar().getAdminConnection().removeMessageHandler(m_mh);
                m_mh = null;
            }
        }
        catch (EGeneralException ignore)
        {
        }

        // Copied to a local because the thread's finally block may set the field to null at the
        // same time.
        Thread monitorThread = m_FCMonitorThread;
        if (monitorThread != null)
            monitorThread.interrupt();

        synchronized (this)
        {
            // A new empty list is assigned instead of clearing the old one, so an iteration
            // already running over the old list is not disturbed.
            m_monitoredObjects = new ArrayList();
        }
    }

    
    /**
     * Start the monitor Thread.
     * 
     * 
     */
    public synchronized void startFCMonitor()
    {
        // Does not check for an existing thread; checkStartFCMonitor is the guarded entry point
        // that calls it only when m_FCMonitorThread is null.
        m_FCMonitorThread = new Thread(this, "FCMonitor " + (++m_ctr));
        m_FCMonitorThread.setDaemon(true);
        m_FCMonitorThread.start();
    }

    /**
     * Check if we need to start FCMonitor Thread.
     * 
     * 
     */
    public synchronized void checkStartFCMonitor()
    {
        // A thread starts only if none is running, nothing is shutting down, the interval is
        // positive, and there is either a tracker to poll or a pending neighbor check.
        if (m_FCMonitorThread == null && !this.m_shutdown && !Broker.exiting && !Broker.isInShutdown() && m_pollingInterval > 0
                && (m_monitoredObjects.size() > 0 || m_checkAll))
        {
            startFCMonitor();
            
            if (checkDebugFlags(64))
                debug("checkStartFCMonitor: Created FCMonitor Thread " + m_FCMonitorThread.getName());
        }
    }

    /**
     * Set the interval of monitoring.
     * 
     * @param interval
     *            in seconds
     */
    public void setMonitorInterval(int interval)
    {
        if (interval >= 0)
        {
            synchronized (this)
            {
                long oldValue = m_pollingInterval;

                if (checkDebugFlags(64))
                    debug("setMonitorInterval: oldValue= " + oldValue / 1000 + " newValue= " + interval);

                // For example, moving from 0 to 10 seconds sets m_checkAll, stores 10000 and, with
                // no thread running, starts one that first registers neighbor trackers. Moving
                // from 10 to 0 empties the list, so the notified thread finds nothing to poll and
                // exits.
                interval *= 1000;
                if (interval != oldValue)
                {
                    // Only one branch applies: a change from zero requests a neighbor check, and a
                    // change to zero drops every tracker.
                    if (oldValue == 0)
                        m_checkAll = true;
                    else if (interval == 0)
                        // if zero value monitorInterval, discard the list of
                        // CCFlowControlTracker if any
                        m_monitoredObjects = new ArrayList();

                    m_pollingInterval = interval;
                    // A running thread is woken from its wait so that it picks up the new value at
                    // once.
                    if (m_FCMonitorThread == null)
                        checkStartFCMonitor();
                    else
                        notifyAll();
                }
            }
        }
    }

    /**
     * Register CCFlowControlTracker so it can be monitored.
     * 
     * 
     */
    public void register(CCFlowControlTracker obj)
    {
        boolean needReset = false;

        synchronized (this)
        {
            // Also prevents new trackers after shutdown, so the thread is not restarted.
            if (m_pollingInterval <= 0 || m_shutdown)
                return; // monitoring disabled

            // A duplicate register neither adds the tracker again nor resets it.
            if (!m_monitoredObjects.contains(obj))
            {
                if (m_polling) // don't modify the list that's being run through
                    m_monitoredObjects = (ArrayList) m_monitoredObjects.clone();

                m_monitoredObjects.add(obj);
                needReset = true;

                if (DEBUG)
                    debug("Registered " + obj + " listsize= " + m_monitoredObjects.size());

                checkStartFCMonitor();
            }
            else if (DEBUG)
                debug("Register: already registered " + obj + " listsize= " + m_monitoredObjects.size());
        }

        // Called after the lock is released, so the tracker's reset does not run while this
        // monitor's lock is held; it is skipped for duplicates and when monitoring is disabled.
        if (needReset) obj.reset();
    }

    /**
     * Unregister CCFlowControlTracker from being monitored.
     * 
     * 
     */
    public void unregister(CCFlowControlTracker obj)
    {
        synchronized (this)
        {
            if (m_monitoredObjects.contains(obj))
            {
                if (m_polling) // don't modify the list that's being run through
                    m_monitoredObjects = (ArrayList) m_monitoredObjects.clone();

                m_monitoredObjects.remove(obj);
                if (DEBUG)
                    debug("Unregistered " + obj + " listsize= " + m_monitoredObjects.size());
            }
            else if (DEBUG)
                debug("Unregister: not found " + obj + " listsize= " + m_monitoredObjects.size());
        }
    }

    /**
     * Iterate through the list of registered trackers at the end of each
     * interval. The iteration is done outside the sync block; register and
     * unregister copy the list while it is being polled.
     */
    public void run()
    {
        if (checkDebugFlags(64))
            debug(Thread.currentThread().getName() + ": run: Starting; monitor interval= " + m_pollingInterval);

        // Starting at -1, which never equals a stored interval, makes the first pass skip the wait
        // and reset every tracker before its first onEndInterval. With 10000 stored, the first
        // pass polls at once and later passes wait 10000 ms each.
        long pollingInterval = -1;
        int numLoops = 0;

        boolean doNeighbors;
        synchronized (this)
        {
            // Read and cleared under the lock so that each request for a neighbor check is handled
            // by exactly one run.
            doNeighbors = m_checkAll;
            m_checkAll = false;
        }

        if (doNeighbors)
            checkNeighbors();

        try
        {
            while (true)
            {
                if (m_shutdown || Broker.getBroker().isInShutdown()) return;

                // Reached only after a pass with a zero interval, which only reset the trackers.
                // Returning here also avoids wait(0), which would block until notified.
                if (pollingInterval == 0)
                {
                    return;
                }

                Object[] objs = null;
                boolean needReset = false;
                ArrayList monitored;
                synchronized (this)
                {
                    if (pollingInterval == m_pollingInterval)
                    {
                        // Ends early on notifyAll from setMonitorInterval; an interrupt raises
                        // InterruptedException and ends the thread.
                        wait(pollingInterval);
                    }
                    if (m_shutdown || Broker.getBroker().isInShutdown())
                    {
                        return;
                    }
                    monitored = m_monitoredObjects;
                    // With no trackers left the thread exits; register starts a new one later
                    // through checkStartFCMonitor.
                    if (monitored == null || monitored.size() == 0)
                    {
                        return;
                    }

                    if (pollingInterval != m_pollingInterval)
                    {
                        // reset flag to force reset in client listeners in case
                        // old interval was zero
                        if (checkDebugFlags(64))
                            debug(Thread.currentThread().getName() + "; resetting; pollingInterval= " + pollingInterval
                                    + " newInterval= " + m_pollingInterval + " listSize= " + monitored.size());

                        needReset = true;
                    }

                    // m_polling tells register and unregister to copy the list while this
                    // iteration runs outside the lock.
                    pollingInterval = m_pollingInterval;
                    m_polling = true;
                }

                try
                {
                    Iterator i = monitored.iterator();
                    while (i.hasNext())
                    {
                        CCFlowControlTracker obj = (CCFlowControlTracker) i.next();

                        if (needReset)
                            obj.reset();

                        // a zero polling interval only resets the trackers
                        if (pollingInterval != 0)
                            obj.onEndInterval();
                    }
                }
                finally
                {
                    // Cleared even if a tracker throws, so later register calls go back to editing
                    // the list in place.
                    synchronized (this)
                    {
                        m_polling = false;
                    }
                }
            } // while
        }
        catch (InterruptedException intex)
        {
            if (DEBUG)
                debug(Thread.currentThread().getName() + " was Interrupted");
        }
        finally
        {
            synchronized (this)
            {
                // Cleared before checkStartFCMonitor so that a new thread can be started if
                // trackers remain and nothing is shutting down; for example, after an interrupt
                // that did not come from shutdown.
                m_FCMonitorThread = null;
                if (checkDebugFlags(64))
                    debug("FCMonitor " + Thread.currentThread().getName() + " Exiting; listsize= " + m_monitoredObjects.size());
            }
            checkStartFCMonitor();
        }
    }

    private void checkNeighbors()
    {
        // Without interbroker support there are no neighbor trackers to start.
        if (!Config.ENABLE_INTERBROKER) return;

        int numRegistered = 0;
        INeighbor[] neighbors = Interbroker.getInterbroker().getActiveNeighbors();
        int numNeighbors = neighbors.length;

        for (int i = 0; i < numNeighbors; i++)
        {
            INeighbor neighbor = neighbors[i];

            // Returning here ends the whole scan, so neighbors after the first disconnected one,
            // or after one without a connected client, are not visited.
            if (neighbor.isConnected() == false) return;

            IClientContext cc = neighbor.getClient();

            if (cc == null || !cc.isConnected()) return;

            CCFlowControlTracker cct = cc.getCCFlowControlTracker();
            if (cct != null)
            {
                // Counted only for the debug line below.
                cct.startFCMonitor();
                numRegistered++;
            }

        }

        if (checkDebugFlags(64))
        {
            if (numRegistered > 0)
                debug("CheckNeighbors: " + "numRegistered= " + numRegistered + " numNeighbors= " + numNeighbors);
        }
    }

    /**
     * Message handler for ibblocked messages, sent by neighbors.
     * 
     */
    private class ReportIBBlocked extends DebugObject implements IMessageHandler
    {
        ReportIBBlocked()
        {
            super("FlowControlMonitor.ReportIBBlocked");
            if (DEBUG)
                debug("FlowControlMonitor.ReportIBBlocked created");
        }

        /** Reads the blocked data and sends a pause notification. */
        public void handleMessage(Session session, Envelope env)
        {
            try
            {
                Message msg = env.getMessage();
                // The leading short is read and discarded to reach the client guid.
                msg.readShort();
                long clientGuid = msg.readLong();
                // Identifies the local client context whose PublishLimiter supplies the blocking
                // subscribers for the pubsub case.
                IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientGuid);
                
                FCData data = new FCData();
                
                // These four strings, then the PTP flag with its count and destinations, then the
                // pubsub flag with its priority, must be read in the order the sender wrote them.
                data.blockedBroker = msg.readUTF();
                data.blockedUser = msg.readUTF();
                data.blockedConnectId = msg.readUTF();
                data.receivingBroker = msg.readUTF();
                                                                    
                boolean hasPtpData = msg.readBoolean();
                                                                    
                if (hasPtpData) 
                {
                    data.addBlockingType(BLOCKING_TYPE_PTP);

                    //Read Blocking Destination List
                    String[] destList = new String[msg.readInt()];
                    
                    for (int i=0; i<destList.length; i++)
                    {
                        destList[i] = msg.readUTF();
                    }
                    
                    data.blockingDestinations = destList;
                }
                else
                {
                    // Zero-length arrays instead of null leave the notification with empty lists
                    // when a blocking type is absent.
                    data.initDestData(0);
                }
                                                                    
                boolean hasPubsubData = msg.readBoolean();
                                                                    
                if (hasPubsubData) 
                {
                    data.addBlockingType(BLOCKING_TYPE_PUBSUB);

                    data.blockingPriority = msg.readByte();

                    ArrayList durables = new ArrayList();
                    ArrayList nondurables = new ArrayList();

                    PublishLimiter pl = cc.getPublishLimiter();
                    // The blocking durable and nondurable subscribers are not sent in the message;
                    // the local limiter collects them for the given priority into the two lists.
                    pl.addBlockingSubscribers(data.blockingPriority, durables, nondurables);
                    data.addCCData(durables, nondurables);
                }
                else
                {
                    data.initDurableData(0);
                    data.initNondurableData(0);
                }
                                
                BrokerManagementNotificationsHelper.sendFlowControlIBConnectionPauseNotification(Config.BROKER_NAME, data);

            }
            catch (EClientNotRegistered egnr)
            {
            }
            catch (java.io.IOException ioe)
            {
            }
        }
    }

    /**
     * Message handler for ibresumed messages, sent by neighbors.
     * 
     */
    private class ReportIBResumed extends DebugObject implements IMessageHandler
    {
        ReportIBResumed()
        {
            super("FlowControlMonitor.ReportIBResumed");
            if (DEBUG)
                debug("FlowControlMonitor.ReportIBResumed created");
        }

        /** Reads the resumed data and sends a resume notification. */
        public void handleMessage(Session session, Envelope env)
        {
            try
            {
                Message msg = env.getMessage();
                msg.readShort();
                long clientGuid = msg.readLong();
                AgentRegistrar.getAgentRegistrar().getClient(clientGuid);
                
                FCData data = new FCData();
                data.blockedBroker = msg.readUTF();
                data.blockedUser = msg.readUTF();
                data.blockedConnectId = msg.readUTF();
                data.receivingBroker = msg.readUTF();

                // Unlike ibblocked, the resume message carries one destination rather than a list.
                // Its defaults are an empty destination and priority 0 when a type is absent.
                String blockingDestination = "";
                boolean hasPtpFlowControl = msg.readBoolean();
                if (hasPtpFlowControl)
                {
                    data.addBlockingType(BLOCKING_TYPE_PTP);

                    blockingDestination = msg.readUTF();
                }

                byte priority = 0;
                boolean hasPubSubFlowControl = msg.readBoolean();
                if (hasPubSubFlowControl)
                {
                    data.addBlockingType(BLOCKING_TYPE_PUBSUB);

                    priority = msg.readByte();
                }

                BrokerManagementNotificationsHelper.sendFlowControlIBConnectionResumeNotification(Config.BROKER_NAME, data, priority, blockingDestination);
            }
            catch (EClientNotRegistered egnr)
            { }
            catch (java.io.IOException ioe)
            { }
        }
    }
    
    /**
     * Holds the details handed to the pause or resume notification. The durable arrays run
     * parallel to each other, and so do the nondurable arrays: index i in each refers to the same
     * client context.
     */
    public class FCData
    {
        public String blockedBroker;
        public String blockedUser;
        public String blockedConnectId;
        public String receivingBroker;
        
        /**
         * Collects the blocking types as they are found; getBlockingType copies them into a new
         * array on each call.
         */
        private ArrayList blockingTypeTemp = new ArrayList();
        public int blockingPriority;

        
        private String[] blockingType;
        public String[] blockingDurableSubscriptionNames;
        public String[] blockingDurableUsers;
        public String[] blockingDurableConnectIds;
        public String[] blockingDurableClientIds;
        
        public String[] blockingNondurableUsers;
        public String[] blockingNondurableConnectIds;
        public String[] blockingNondurableTopics;
        
        public String[] blockingDestinations;
        
        void initDurableData(int numItems)
        {
            blockingDurableSubscriptionNames = new String[numItems];
            blockingDurableUsers = new String[numItems];
            blockingDurableConnectIds = new String[numItems];
            blockingDurableClientIds = new String[numItems];
        }

        void initNondurableData(int numItems)
        {
            blockingNondurableUsers = new String[numItems];
            blockingNondurableConnectIds = new String[numItems];
            blockingNondurableTopics = new String[numItems];
        }

        
        void initDestData(int numItems)
        {
            blockingDestinations = new String[numItems];
        }
        
        void addCCData(ArrayList durableCCs, ArrayList nondurableCCs)
        {
            String clientId;
            
            // Always allocates the arrays, even for an empty list, so that every durable field has
            // the list's length.
            initDurableData(durableCCs.size());
            if (durableCCs.size() > 0)
            {
                int i = 0;
                for (Iterator j = durableCCs.iterator(); j.hasNext(); )
                {
                    IClientContext nextCC = (IClientContext)j.next();
                    
                    blockingDurableUsers[i] = nextCC.getUid();
                    
                    clientId = SessionConfig.getDurableJMSClientIDFromAppid(nextCC.getAppid());
                    // A missing client ID becomes an empty string, so each slot holds a string.
                    if (clientId == null)
                    {
                        clientId = "";
                    }
                    blockingDurableClientIds[i] = clientId;
                    
                    blockingDurableSubscriptionNames[i] = SessionConfig.getDurableSubNameFromAppid(nextCC.getAppid());
                    
                    // Stays empty unless the client is connected and has a listener.
                    String connectId = "";
                    if (nextCC.isConnected())
                    {
                        AgentConnection ac = nextCC.getConnection();
                        if (ac != null)
                        {
                            AgentListener al = ac.getAgentListener();
                            if (al != null)
                            {
                                connectId = al.getChan0Appid();
                                if (connectId != null && connectId.endsWith("$CONNECTION$"))
                                {
                                    // Removes the trailing marker; for example, "abc$CONNECTION$"
                                    // becomes "abc".
                                    connectId = connectId.substring(0, connectId.lastIndexOf("$CONNECTION$"));
                                }
                            }
                        }
                    }
                    
                    blockingDurableConnectIds[i] = connectId;
                    i++;
                }
            }
            
            initNondurableData(nondurableCCs.size());
            if (nondurableCCs.size() > 0)
            {
                int i = 0;
                for (Iterator j = nondurableCCs.iterator(); j.hasNext(); )
                {
                    IClientContext nextCC = (IClientContext)j.next();
                    
                    blockingNondurableUsers[i] = nextCC.getUid();

                    // The raw appid is kept for interbroker clients and when conversion throws
                    // IllegalArgumentException.
                    String connectId = nextCC.getAppid();
                    try
                    { 
                        if (!nextCC.isInterbroker())
                            connectId = SessionConfig.getConnectIDFromSubscriberAppid(connectId);
                    }
                    catch(IllegalArgumentException ignore)
                    {
                    }
                    
                    blockingNondurableConnectIds[i] = connectId;
                    
                    Enumeration subjectsIter = nextCC.getSubscriptions().keys();
                    StringBuffer buff = new StringBuffer();
                    boolean firstDest = true;
                    while (subjectsIter.hasMoreElements())
                    {
                        ISubject subj = (ISubject)subjectsIter.nextElement();
                        
                        // System subjects are left out unless they are temporary.
                        if (subj.isAnySystem() && !subj.isTemporary())
                            continue;
                            
                        if (firstDest)
                            firstDest = false;
                        else
                            buff.append(',');
                        
                        // The subject strings are joined with commas; for example, subscriptions
                        // to "a" and "b" give "a,b".
                        buff.append(subj.getSubjectString());
                    }
                    
                    blockingNondurableTopics[i] = buff.toString();
                    
                    i++;
                }
            }
        }

        public String[] getBlockingType()
        {
            blockingType = new String[blockingTypeTemp.size()];
            Iterator bti = blockingTypeTemp.iterator();
            int i=0;
            while(bti.hasNext())
            {
                blockingType[i] = (String)bti.next();
                i++;
            }
            return blockingType;
        }
        
        private void addBlockingType(String type)
        {
            blockingTypeTemp.add(type);
        }        
    }

}
