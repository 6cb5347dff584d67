/*
 * Counts the broker's connections by channel id (cid), and their sub-resources, and holds per-user
 * connection limits. Each tracked cid maps to a CountInfo that holds the hash codes of the
 * AgentConnections sharing that cid, plus a map from sub-resource cid to appid.
 * addPrimaryConnection creates the entry and bumps the client and MF counters. addSubResource
 * finds the primary entry through the connection's chan0 id and updates both that entry's
 * SubResourceTracker and the central one. removePrimaryConnection drops the entry only after its
 * last connection leaves, unwinding sub-resources and counters in the same step. Per-user limits
 * are parsed once from Config.MAX_CONNECTIONS_PER_USER into a map handed out to callers.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

/**
 * Tracks connections in order to keep count of them.
 */
public class ConnectionCountTracker extends DebugObject {

    /**
     * Separates entries in the limit setting, so "userA:10,userB:5" yields two entries;
     * String.split treats it as a regex, but a comma has no special meaning there.
     */
    private static final String MAX_CONN_PER_USER_ENTRY_SEP = ",";
    /**
     * Splits one entry into a username and a count, so "userA:10" gives "userA" and "10".
     */
    private static final String MAX_CONN_PER_USER_TOKEN = ":";

    /**
     * Its size drives getConnectionCount, and only addPrimaryConnection adds keys.
     */
    private final LongHashTable m_connectionCountIds; // key: cid, value: CountInfo
    /**
     * Keyed by trimmed username and filled once by setupPerUserConnectionLimits; this class only
     * ever removes cids from the currentConnections sets, on disconnect.
     */
    private final Map<String, UserConnectionLimit> m_connectionLimits;

    /**
     * Moves only when a CountInfo is created or dropped, not per AgentConnection, so two
     * connections sharing one cid count once.
     */
    private int m_clientConnectionCount;
    /**
     * Sums every CountInfo's sub-resources; each CountInfo updates it alongside its own tracker.
     */
    private SubResourceTracker m_centralSubResourceTracker;  // tracks sub resources of all connections
    /**
     * Changed at the same points as the client counter; an appid that matches both tests bumps
     * both.
     */
    private int m_mfConnectionCount;

    /**
     * Defaults to false, so the first call to setupDebug names the debug object.
     */
    private boolean m_debugSetupDone;
    
    /**
     * The debug name is not set here; setupDebug sets it on first use.
     */
    public ConnectionCountTracker() {
        super(null);
        m_clientConnectionCount = 0;
        
        m_connectionCountIds = new LongHashTable();
        m_connectionLimits = new HashMap<>();
        m_centralSubResourceTracker = new SubResourceTracker();
    }
    
    /**
     * Runs at the start of each add and remove method, so debugName is set before any debug output
     * those methods produce.
     */
    private void setupDebug() {
        if (!m_debugSetupDone) {
            debugName("ConnectionCountTracker");
            m_debugSetupDone = true;
        }
    }
    
    /**
     * The first call for a cid creates the entry and increments the counters. Later calls for the
     * same cid only add another connection hash, so the counts stay per cid. If the appid differs,
     * a warning is logged and the connection is still recorded under the appid stored first.
     */
    public void addPrimaryConnection(long cid, String appid, AgentConnection connection) {
        setupDebug();
        
        // Group subscription channels never get an entry, so a later removePrimaryConnection for
        // them finds nothing and changes no counter.
        if (isExcludedFromCounting(appid)) return;
        
        // A cid of -1 marks an id that is not yet initialized; it is logged and not tracked.
        if (cid == -1) {
            BrokerComponent.getComponentContext().logMessage(
                "Connection count tracking - " + 
                "addPrimaryConnection un-initialized cid(-1) for '" + appid + "'",
                Config.WARNING);
            return;
        }
        
        CountInfo countInfo;
        if (!m_connectionCountIds.containsKey(cid)) {
            countInfo = new CountInfo(cid, appid);
            m_connectionCountIds.put(cid, countInfo);
            incrementPrimaryConnectionCounters(appid);
        } else {
            countInfo = (CountInfo) m_connectionCountIds.get(cid);
            if (countInfo != null && !countInfo.getAppid().equals(appid)) {
                BrokerComponent.getComponentContext().logMessage(
                    "Connection count tracking - " + 
                    "expected '" + appid + "', found '" + countInfo.getAppid() + "', for cid " + cid,
                    Config.WARNING);
            }
        }
        
        // A null connection is stored as hash 0, which addConnection later replaces with the first
        // real connection.
        if (countInfo != null ) countInfo.addConnection(connection);
        // Debug flag 64 prints the running totals after each change.
        if (checkDebugFlags(64)) showCountedConnections("addPrimaryConnection " + cid + " (0x" + Integer.toHexString(connectionHashCode(connection)) + ") - ");
    }
    
    /**
     * @param appid
     * @return true if excluded from counting
     */
    private boolean isExcludedFromCounting(String appid) {
        // Exact match only; an appid that merely contains this text is still counted.
        return "$GROUPSUBSCRIPTION$".equals(appid);
    }

    /**
     * The primary is found through connection.getChan0Id(), not through cid, so a null connection
     * or a chan0 id of -1 is logged and the sub-resource is dropped.
     */
    public void addSubResource(long cid, String appid, AgentConnection connection) {
        setupDebug();
        if (cid == -1) {
            BrokerComponent.getComponentContext().logMessage(
                "Connection count tracking - " + 
                "addSubResource un-initialized cid(-1) for '" + appid + "'",
                Config.WARNING);
            return;
        }
        
        long primaryCid = (connection != null) ? connection.getChan0Id() : -1;
        if (primaryCid == -1) {
            BrokerComponent.getComponentContext().logMessage(
                "Connection count tracking - " + 
                "addSubResource un-initialized primary cid(-1) for '" + appid + "'",
                Config.WARNING);
            return;
        }
        
        CountInfo countInfo;
        // If the primary was never added, for example because its appid was excluded, the
        // sub-resource is logged as orphaned and not counted.
        countInfo = (CountInfo) m_connectionCountIds.get(primaryCid);
        if (countInfo == null) {
            BrokerComponent.getComponentContext().logMessage(
                "Connection count tracking primary connection appears missing for  '" + appid + 
                "', cid '" + cid + "', and primary connection cid '" + primaryCid + "'",
                Config.WARNING);
        } else {
            // only sub resources of client connections are counted
            if (isClientConnection(countInfo.getAppid())) 
                countInfo.addSubResource(cid, appid);
            else if (checkDebugFlags(64)) debug("addSubResource skipping internal resource " + appid);
        }
        
    }
    
    /**
     * Only this connection's hash is removed. The cid stays tracked while other connections share
     * it. When the last one goes, the entry leaves the map, its sub-resources are decremented in
     * both trackers, the client and MF counters drop, and for client connections the cid is
     * removed from every user's set.
     */
    public void removePrimaryConnection(long cid, AgentConnection connection) {
        setupDebug();
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) {
            countInfo.removeConnection(connection);
            if (countInfo.isEmpty()) {
                m_connectionCountIds.remove(cid);
                countInfo.removeAllSubresources();
                decrementPrimaryConnectionCounter(countInfo.getAppid());
                
                // remove from our set of current connections for this user
                if (isClientConnection(countInfo.getAppid())) {
                    // The owning user is not known here, so every user's set is searched.
                    removeConnectionFromUserSet(cid);
                }
            }

            if (checkDebugFlags(64)) showCountedConnections("removeConnection " + cid + 
                                                            " (0x" + Integer.toHexString(connectionHashCode(connection)) + 
                                                            ") - ");
        } else if (checkDebugFlags(64)) 
            debug("removeConnection " + cid + 
                  " (0x" + Integer.toHexString(connectionHashCode(connection)) + 
                  ") - not counted");
    }
    
    /**
     * The parent is found via connection.getChan0Id(), so connection must not be null. An unknown
     * parent or sub-resource cid changes nothing.
     */
    public void removeSubResource(long cid, AgentConnection connection) {
        setupDebug();
        long parentCid = connection.getChan0Id();
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(parentCid);
        if (countInfo != null)
            countInfo.removeSubResource(cid);
    }
    
    /**
     * Removing a cid that a set does not hold leaves that set unchanged.
     */
    private void removeConnectionFromUserSet(long cid) {
        // remove from our set of current connections for this user
        for (Map.Entry<String, UserConnectionLimit> entry : m_connectionLimits.entrySet()) {

            Set<Long> conns = entry.getValue().currentConnections;

            conns.remove(cid);
        }

    }

    /**
     * The two tests are independent, so one appid may bump both counters.
     */
    private void incrementPrimaryConnectionCounters(String appid) {
        if (isClientConnection(appid)) ++m_clientConnectionCount;
        if (isMFConnection(appid)) ++m_mfConnectionCount;
    }
                    
    /**
     * Mirrors incrementPrimaryConnectionCounters, so each counter returns to its value before the
     * add.
     */
    private void decrementPrimaryConnectionCounter(String appid) {
        if (isClientConnection(appid)) --m_clientConnectionCount;
        if (isMFConnection(appid)) --m_mfConnectionCount;
    }
    
    /**
     * True for any cid with an entry, including one whose connections are pending removal.
     */
    public boolean isAlreadyCounted(long cid) {
        return m_connectionCountIds.containsKey(cid);
    }
    
    /**
     * With 5 tracked cids this returns 4; with 1 or 0 it returns 0.
     */
    public int getConnectionCount() {
        // returns all connections (MF and non-MF), reporting one less than
        // the number of tracked entries
        int count = m_connectionCountIds.size();
        return (count == 0) ? 0 : (count - 1);
    }

    public int getClientConnectionCount() {
        // only connections whose appid ends with $CONNECTION$
        return m_clientConnectionCount;
    }
    
    /**
     * Broker-wide total from the central tracker, covering only sub-resources of client
     * connections.
     */
    public int getJMSSessionCount() {
        return m_centralSubResourceTracker.getJMSSessionCount();
    }

    /**
     * Returns -1 when the cid has no entry, which tells an unknown cid apart from a tracked
     * connection with zero sessions; the other per-cid getters below follow the same rule.
     */
    public int getJMSSessionCount(long cid) {
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) return countInfo.getJMSSessionCount();
        return -1;
    }

    public int getNonDurableTopicSubscriberCount() {
        return m_centralSubResourceTracker.getNonDurableTopicSubscriberCount();
    }
    
    public int getNonDurableTopicSubscriberCount(long cid)  {
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) return countInfo.getNonDurableTopicSubscriberCount();
        return -1;
    }
    
    public int getDurableTopicSubscriberCount() {
        return m_centralSubResourceTracker.getDurableTopicSubscriberCount();
    }
    
    public int getDurableTopicSubscriberCount(long cid) {
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) return countInfo.getDurableTopicSubscriberCount();
        return -1;
    }
    
    public int getQueueReceiverCount() {
        return m_centralSubResourceTracker.getQueueReceiverCount();
    }
    
    public int getQueueReceiverCount(long cid) {
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) return countInfo.getQueueReceiverCount();
        return -1;
    }
            
    public int getQueueBrowserCount() {
        return m_centralSubResourceTracker.getQueueBrowserCount();
    }
    
    public int getQueueBrowserCount(long cid) {
        CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
        if (countInfo != null) return countInfo.getQueueBrowserCount();
        return -1;
    }
    
    /**
     * @return the number of mgmt client connections
     */
    public int getMFConnectionCount() {
        // only the MF connections
        return m_mfConnectionCount;
    }
    
    /**
     * Suffix match, so "$CONNECTION$" must end the appid; the category tests below match anywhere
     * in the string.
     */
    public static boolean isClientConnection(String appid) {
        return (appid != null && appid.endsWith("$CONNECTION$"));
    }
    
    public static boolean isMFConnection(String appid) {
        // Substring test; also counts as a client connection if the appid ends with
        // "$CONNECTION$".
        return (appid != null && ((appid.indexOf("SonicMQ/mf/") >= 0)));
    }

    /**
     * @param appid
     * @return true if this appid represents a JMS session
     */
    public static boolean isJMSSession(String appid) {
        return (appid != null && appid.indexOf("$SESSION$") >= 0);
    }
    /**
     * @param appid
     * @return true if this appid represents a JMS topic subscriber of NONDURABLE type
     */
    public static boolean isNonDurableTopicSubscriber(String appid) {
        return (appid != null && appid.indexOf("$NONDURABLE$") >= 0);
    }
        
    /**
     * @param appid
     * @return true if this appid represents a JMS topic subscriber of DURABLE type
     */
    public static boolean isDurableTopicSubscriber(String appid) {
        // A non-durable appid does not match here, because "$NONDURABLE$" has no "$" directly
        // before "DURABLE".
        return (appid != null && appid.indexOf("$DURABLE$") >= 0 &&
                        // exclude durable subscriber control channel appids
                        appid.indexOf("$DURABLE$$CC$") < 0);
    }
        
    /**
     * @param appid
     * @return true if this appid represents a JMS queue receiver
     */
    public static boolean isQueueReceiver(String appid) {
        return (appid != null && appid.indexOf("$QR$") >= 0);
    }
    
    /**
     * @param appid
     * @return true if this appid represents a JMS queue browser
     */
    public static boolean isQueueBrowser(String appid) {
        return (appid != null && appid.indexOf("$QB$") >= 0);
    }
    
    /**
     * Shows both the reported count and the raw map size, so the one-less adjustment is visible.
     */
    private void showCountedConnections(String prefix) {
        StringBuffer display = new StringBuffer(prefix);
        display.append("connection count: ");
        display.append(getConnectionCount()).append(" (reported), ");
        display.append(m_connectionCountIds.size()).append(" (internal), ");
        display.append(m_clientConnectionCount).append(" (client), ");
        display.append(m_mfConnectionCount).append(" (mgmt), ");
        display.append(m_centralSubResourceTracker.getJMSSessionCount()).append(" (sessions), ");
        display.append(m_centralSubResourceTracker.getDurableTopicSubscriberCount()).append(" (durs), ");
        display.append(m_centralSubResourceTracker.getNonDurableTopicSubscriberCount()).append(" (nondurs), ");
        display.append(m_centralSubResourceTracker.getQueueBrowserCount()).append(" (browsers), ");
        display.append(m_centralSubResourceTracker.getQueueReceiverCount()).append(" (receivers)");

        // Flag 128 adds one line per cid with its appid and connection hashes.
        if (checkDebugFlags(128)) {
            for (Enumeration cids = m_connectionCountIds.keys(); cids.hasMoreElements();) {
                Long cid = (Long) cids.nextElement();  
                CountInfo countInfo = (CountInfo) m_connectionCountIds.get(cid);
                display.append("\n  ").append(cid).append(" - ");
                countInfo.appendDebug(display);
            }
        }

        debug(display.toString());
    }

    /**
     * An inner class, so it can update the outer m_centralSubResourceTracker whenever one of its
     * own sub-resources changes.
     */
    private class CountInfo {

        /**
         * Once 8 connection hashes are held, further adds for this cid are ignored; a warning is
         * logged when the eighth is added.
         */
        private static final int MAX_ACS_PER_CONNECTION = 8;

        long m_cid;
        String m_appid;
        IntSet m_connections; // one "cid" to more than one connection
        Map<Long, String> m_subresources;
        SubResourceTracker m_subResourceTracker;
        
        public CountInfo(long cid, String appid) {
            m_cid = cid;
            m_appid = appid;
            m_subresources = new HashMap<>(); // cid (Long) to appid (String)
            m_connections = new IntSet(MAX_ACS_PER_CONNECTION);
            m_subResourceTracker = new SubResourceTracker();
        }
        public long getCid() {
            return m_cid;
        }
        public String getAppid() {
            return m_appid;
        }
        public void removeAllSubresources() {
            // The keys are copied first because removeSubResource changes the map while the loop
            // runs.
            Long[] keys = m_subresources.keySet().toArray(new Long[0]);
            for (long cid : keys) removeSubResource(cid);
        }
        public void removeSubResource(long cid) {
            // Counters drop only if the cid was mapped, so removing it twice does not push counts
            // below zero.
            String appid = m_subresources.remove(Long.valueOf(cid));
            if (appid != null) {
                m_subResourceTracker.decrementSubResourcesCounter(appid);
                // now remove from central counting
                m_centralSubResourceTracker.decrementSubResourcesCounter(appid);
            }
        }
        public void addSubResource(long cid, String appid) {
            // Counting happens only when the cid was not mapped before, so re-adding the same cid
            // does not count it twice.
            String prior = m_subresources.put(Long.valueOf(cid), appid);
            if (prior == null && appid != null) {
                m_subResourceTracker.incrementSubResourcesCounter(appid);
                // add it to central counting
                m_centralSubResourceTracker.incrementSubResourcesCounter(appid);
            }
        }
        public void addConnection(AgentConnection connection) {
            // Slot 0 marks a null connection; a real connection replaces it, so a placeholder
            // never keeps the entry alive.
            if (m_connections.contains(0)) m_connections.remove(0);
            m_connections.add(connectionHashCode(connection), m_appid);
        }
        
        public void removeConnection(AgentConnection connection) {
            // An unknown hash is ignored. Equal hash codes from different connections share a
            // slot, so one removal clears both.
            m_connections.remove(connectionHashCode(connection));
        }

        public boolean isEmpty() {
            return m_connections.isEmpty();
        }
        
        public void appendDebug(StringBuffer sb) {
            sb.append(m_appid).append(" -");
            m_connections.appendDebug(sb);
        }
        
        public int getJMSSessionCount() {
            return m_subResourceTracker.getJMSSessionCount();
        }

        public int getNonDurableTopicSubscriberCount()  {
            return m_subResourceTracker.getNonDurableTopicSubscriberCount();
        }
        
        public int getDurableTopicSubscriberCount() {
            return (m_subResourceTracker.getDurableTopicSubscriberCount());
        }
        public int getQueueReceiverCount() {
            return m_subResourceTracker.getQueueReceiverCount();
        }
        
        public int getQueueBrowserCount() {
            return m_subResourceTracker.getQueueBrowserCount();
        }
        
        /**
         * A small fixed-capacity set of ints backed by an array. It uses linear scans and keeps
         * insertion order, so appendDebug lists hashes in the order they were added.
         */
        private class IntSet  {
            final int[] m_ints;
            int m_size;
            
            public IntSet(int maxSize) {
                m_ints = new int[maxSize];
                m_size = 0;
            }
            
            public void add(int value, String appid) {
                // Duplicates and adds past capacity are ignored without error.
                if (!contains(value) && m_size < m_ints.length) {
                    m_ints[m_size++] = value;
                    if (m_size == m_ints.length)
                        BrokerComponent.getComponentContext().logMessage(
                            "Connection count tracking - " + 
                            "max capacity reached for connection " + appid,
                            Config.WARNING);
                }
            }
            
            /**
             * Shifts later elements left: removing 7 from [3,7,9] gives [3,9] with size 2.
             */
            public void remove(int value) {
                int i = indexOf(value);
                if (i < 0) return;
                // shift (and keep the order)
                for (int j = i; j < m_size-1; ++j) m_ints[j] = m_ints[j+1];
                --m_size;
            }
            
            public boolean contains(int value) {
                return indexOf(value) >= 0;
            }
            
            public boolean isEmpty() {
                return (m_size <= 0);
            }
            
            /**
             * The loop stops at the first match; i equal to m_size means no match.
             */
            private int indexOf(int value) {
                int i = 0;
                for (; i < m_size && m_ints[i] != value; ++i) ;
                return (i < m_size) ? i : -1;
            }
            
            public void appendDebug(StringBuffer sb) {
                for (int i = 0; i < m_size; ++i) {
                    sb.append(" 0x");
                    sb.append(Integer.toHexString(m_ints[i]));
                }
            }
            
        }
    }
    
    /**
     * Null maps to 0. A real connection whose hashCode is 0 is mapped to 1, so 0 stays reserved
     * for "no connection" in addConnection.
     */
    private static final int connectionHashCode(AgentConnection connection) {
        if (connection == null) return 0;
        int hashCode = connection.hashCode();
        return (hashCode == 0) ? 1 :hashCode;
    }
    
    /**
     * Holds five counters. Each category test runs independently, so one appid can move more than
     * one counter.
     */
    private class SubResourceTracker  {
        
        private int m_jmsSessionCount;
        private int m_nonDurableTopicSubscriberCount;
        private int m_durableTopicSubscriberCount;
        private int m_queueReceiverCount;
        private int m_queueBrowserCount;
        

        private void incrementSubResourcesCounter(String appid) {
            if (isJMSSession(appid)) m_jmsSessionCount++;
            if (isNonDurableTopicSubscriber(appid)) m_nonDurableTopicSubscriberCount++;
            if (isDurableTopicSubscriber(appid)) m_durableTopicSubscriberCount++;
            if (isQueueReceiver(appid)) m_queueReceiverCount++;
            if (isQueueBrowser(appid)) m_queueBrowserCount++;
        }
        
        private void decrementSubResourcesCounter(String appid) {
            if (isJMSSession(appid)) m_jmsSessionCount--;
            if (isNonDurableTopicSubscriber(appid)) m_nonDurableTopicSubscriberCount--;
            if (isDurableTopicSubscriber(appid)) m_durableTopicSubscriberCount--;
            if (isQueueReceiver(appid)) m_queueReceiverCount--;
            if (isQueueBrowser(appid)) m_queueBrowserCount--;
        }
        
        public int getJMSSessionCount() {
            return m_jmsSessionCount;
        }

        public int getNonDurableTopicSubscriberCount()  {
            return m_nonDurableTopicSubscriberCount;
        }
        
        public int getDurableTopicSubscriberCount() {
            return m_durableTopicSubscriberCount;
        }
        public int getQueueReceiverCount() {
            return m_queueReceiverCount;
        }
        
        public int getQueueBrowserCount() {
            return m_queueBrowserCount;
        }
        
    }

    /**
     * Parses a value like "userA:10, userB:5" into userA→10 and userB→5, with whitespace trimmed.
     * Once the map is non-empty, later calls return at once. On a bad entry the exception is
     * logged at FINEST along with a SEVERE format message. Entries parsed before the bad one stay
     * in the map, so later calls do not retry.
     */
    public void setupPerUserConnectionLimits() {
        // only setup the connection limits once the first time
        // this method is called and feature is enabled
        if (!isPerUserConnectionLimitEnabled()
                        ||
                        !m_connectionLimits.isEmpty())
            return;

        try {

            // MAX_CONNECTIONS_PER_USER is known to be non-null and not blank here, thanks to the
            // guard above.
            final String[] maxConnPerUserEntries =
                            Config.MAX_CONNECTIONS_PER_USER.split(MAX_CONN_PER_USER_ENTRY_SEP);
            for (String maxConnPerUserEntry : maxConnPerUserEntries) {
                final String[] splitEntry =
                                maxConnPerUserEntry.split(MAX_CONN_PER_USER_TOKEN);

                // don't accept in 'userA:10:18'
                if (splitEntry.length != 2)
                    throw new IllegalArgumentException("Entry does not comply with the format: '"
                                    + maxConnPerUserEntry
                                    + "'");

                // Trimming lets spaces around names and numbers through, as in " userA : 10 ".
                final String username = splitEntry[0].trim();
                // The digits-only check below rejects signs, blanks and decimals; a digit string
                // too large for int still fails in Integer.parseInt and is caught below.
                final String connLimit = splitEntry[1].trim();
                // validate the connection count

                if (!connLimit.matches("\\d+"))
                    throw new IllegalArgumentException("Connection count is not a number: '"
                                    + connLimit
                                    + "'");

                // A repeated username replaces its earlier limit.
                m_connectionLimits.put(username, new UserConnectionLimit(Integer.parseInt(connLimit)));

            }
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.FINEST);

            BrokerComponent.getComponentContext().logMessage("Invalid format for parameter 'MAX_CONNECTIONS_PER_USER', "
                            +
                            "Use the form 'userA:10,userB:5,userC:50'",
                            Config.SEVERE);
        }

    }

    /**
     * A value of only whitespace counts as disabled.
     */
    public boolean isPerUserConnectionLimitEnabled() {
        return !(Config.MAX_CONNECTIONS_PER_USER == null ||
                        Config.MAX_CONNECTIONS_PER_USER.trim().isEmpty());
    }
    
    /**
     * Returns the live map, so callers see changes and can alter its entries.
     */
    public Map<String, UserConnectionLimit> getUserConnectionLimits() {
        return m_connectionLimits;
    }
    
    /**
     * currentConnections holds the cids counted against one user; removePrimaryConnection removes
     * a client cid from it when the cid's last connection closes.
     */
    final static class UserConnectionLimit {
        Integer maxConnections;
        Set<Long> currentConnections;
        long lastWarning;
        
        UserConnectionLimit(Integer maxConnections) {
            this.maxConnections = maxConnections;
            currentConnections = new HashSet<Long>();
        }
    }
}
