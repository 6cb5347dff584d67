/*
 * Manages the replication links between a primary broker and its standby. Each link, or channel,
 * has a primary and a backup address, a protocol and a weight. Static methods keep a name-keyed
 * table and a weight-sorted array, both guarded by the table's monitor. The connection manager
 * handed to startAcceptors drives acceptor startup and new-channel notices. Each channel moves
 * from DISCONNECTED through ACTIVE_CONNECT or PASSIVE_CONNECT to ACTIVE: a daemon connect thread
 * dials the peer, passiveConnect takes sockets accepted from the peer, and a convert request
 * carrying the session token completes activation through connect. reset returns a channel to
 * DISCONNECTED and wakes every thread waiting on its monitor.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ESocketConfigException;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.URLUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Implements Runnable so the channel itself is the body of its connect thread; the AgentConnection
 * base supplies the socket, listener, sender and close handling used here.
 */
public final class ReplicationChannel extends AgentConnection implements Runnable 
{
    /**
     * Channel states held in m_state. The values double as indices into CHANNEL_STATE, so
     * ACTIVE_CONNECT (4) prints as "ACTIVE_CONNECT".
     */
    private static final int 
        DISCONNECTED      = 0,
        PASSIVE_CONNECT   = 1,
        ACTIVE_CONNECT    = 4,
        ACTIVE            = 5;
    
    /**
     * Debug labels indexed by m_state. The two ILLEGAL_STATE entries fill the gap between
     * PASSIVE_CONNECT (1) and ACTIVE_CONNECT (4), so each state value maps to its own name.
     */
    private static final String[] 
        CHANNEL_STATE     =
        {
            "DISCONNECTED",
            "PASSIVE_CONNECT",
            "ILLEGAL_STATE",
            "ILLEGAL_STATE",
            "ACTIVE_CONNECT",
            "ACTIVE",
        };
    
    //------------------------------------------------------------------------------------
    // static variables and methods
    //------------------------------------------------------------------------------------

    /**
     * All channels by name.  Also used as the lock guarding s_channels and the other
     * static state of this class.
     */
    private static final Hashtable s_channelTable = new Hashtable();
    
    // orders channels by weight, highest weight first
    private static final Comparator s_comparator = new Comparator() {

        // Sorts in descending order of weight: for weights 7 and 3 it returns -1, so the weight-7
        // channel comes first. Equal weights compare as 0, and because Arrays.sort on objects is
        // stable, tied channels keep their Hashtable enumeration order.
        public int compare(Object x, Object y)
        {
            int w1 = ((ReplicationChannel) x).getWeight();
            int w2 = ((ReplicationChannel) y).getWeight();
            if (w1 > w2) return -1;
            if (w1 == w2) return 0;
            return +1;
        }

    };
    
    /**
     * This array contains all replication channels in weight descending order. It is
     * guarded by s_channelTable so also access it under synchronize(s_channelTable).
     */
    private static ReplicationChannel[] s_channels     = null;

    /**
     * Protocol codes stored in m_protocol. They are also passed to
     * ProgressSocketFactory.getFactory, and they choose "ssl" or "tcp" in the URLs.
     */
    private final static int TCP = 0;
    private final static int SSL = 1;

    /** set once the acceptors are started */
    private static ConnectionManager s_connectionManager = null;
    /** socket handler passed to the acceptors */
    private static ISocketHandler s_socketHandler = null;
    
    /**
     * Starts the acceptors of all known channels. Synchronize to avoid race condition with
     * addChannel.
     * 
     * @param cm ConnectionManager that creates the channel
     */
    static void startAcceptors(ConnectionManager cm)
    {
        // The manager and handler are set inside the lock. A concurrent addChannel therefore
        // either sees them and starts its own acceptor, or finishes before this loop and is
        // started by it.
        synchronized(s_channelTable) {
            s_connectionManager = cm;
            s_socketHandler = cm.getReplicationManager();
            // With no channels configured yet, only the manager and handler are recorded; channels
            // added later start their acceptors in addChannel.
            if (s_channels == null) return;
            if (s_channels != null) {
                for (int i = 0; i < s_channels.length; i++)
                    s_channels[i].startAcceptor(s_socketHandler);
            }
        }
    }
    
    /**
     * Creates and registers a channel. If startAcceptors has already run, it also starts the
     * channel's acceptor and tells the connection manager about the channel. Returns null after
     * shutdownChannels, or when the constructor throws an IOException. A duplicate name replaces
     * the earlier table entry, and the earlier channel is not shut down here.
     */
    public static ReplicationChannel addChannel(String name, String protocol, 
            String primaryAddr, int primaryPort, 
            String backupAddr, int backupPort, String privateDynHost, String publicDynHost, int weight, Properties properties)
    {
        try {
            ReplicationChannel channel = null;
            boolean startImmediately = false;
            synchronized(s_channelTable) {
                // Checked under the same lock that shutdownChannels sets it under, so no channel
                // is added after shutdownChannels has read the array.
                if (s_shutdown) return null;
                channel = new ReplicationChannel(name, protocol, 
                        primaryAddr, primaryPort, 
                        backupAddr, backupPort,privateDynHost,publicDynHost, weight,properties);
                s_channelTable.put(channel.getName(), channel);
                // The sorted array is rebuilt as a new array on every change, so arrays already
                // returned by getChannels are never altered.
                s_channels = sortChannels();
                if (s_connectionManager != null) {
                    startImmediately = true;
                }
            }
            
            if (startImmediately) {
                // do the time consuming operations outside of synchronize block
                channel.startAcceptor(s_socketHandler);
                
                // inform the connection manager of the new channel
                s_connectionManager.newChannelAvailable();
                
                // A connect thread starts now only if a session context is available. Otherwise
                // the channel waits for startChannels or another caller of startConnectThread.
                if (s_connectionManager.acquireSessionContext() != null) {
                    channel.startConnectThread();
                }
            }
            return channel;
        } catch(java.io.IOException ex) {
            return null;
        }
    }
    
    /**
     * No need for removeAll; just remove one channel at a time, which 
     * will conserve the sorted array.
     * 
     * @param channelName name of the channel to remove
     */
    public static boolean removeChannel(String channelName)
    {
        ReplicationChannel channel = null;
        synchronized(s_channelTable) {
            // An unknown name returns false and leaves the array untouched.
            channel = (ReplicationChannel) s_channelTable.remove(channelName);
            if (channel == null) return false;
            // The channel is invalidated first, so its connect thread's isValid check ends the
            // loop and startConnectThread refuses to restart it. The peer is then told while the
            // link may still be ACTIVE.
            channel.invalidate();
            channel.notifyPeerOfShutdown();
            s_channels = sortChannels();
        }
        // shutdown outside synchronized block
        channel.shutdown();
        return true;
    }

    /**
     * Set only by shutdownChannels and never cleared; addChannel checks it under the table lock.
     */
    private static boolean s_shutdown = false;
    /**
     * Each channel is shut down outside the lock. A second call finds each channel already in
     * shutdown, and each shutdown returns at once.
     */
    public static void shutdownChannels()
    {
        // Takes a snapshot under the lock; s_channels stays null until addChannel succeeds.
        ReplicationChannel[] channels;
        synchronized (s_channelTable) {
            s_shutdown = true;
            channels = s_channels;
        }
        if (channels == null) return;
        for(int i = 0; i < channels.length; i++) {
            if (channels[i] != null) channels[i].shutdown();
        } 
    }
    
    /**
     * Changes a channel's weight and re-sorts the array. Going from weight 0, which getNextActive
     * never picks, to any other value is announced as a newly available channel; a connected
     * channel also reports its new weight. Example: 0 to 4 on a connected channel calls
     * newChannelAvailable and then newChannelWeight. An unknown name or an unchanged weight does
     * nothing.
     */
    public static void setWeight(String channelName, int weight)
    {
        synchronized(s_channelTable) {
            ReplicationChannel ch = (ReplicationChannel) s_channelTable.get(channelName);
            if (ch == null) return;
            int oldWeight = ch.getWeight();
            if (weight == oldWeight) return;
            
            ch.setWeight(weight);
            s_channels = sortChannels();
            
            // see if the available replication channel just got a weight
            if ((s_connectionManager != null) && (oldWeight == 0))
                s_connectionManager.newChannelAvailable();
            
            if ((s_connectionManager != null) && (ch.isConnected()))
                s_connectionManager.newChannelWeight(ch);
        }
    }
    
    /**
     * Change the acceptor address for a replcation channel.  Only the peer's address
     * can be changed; a change of the local acceptor address is logged and ignored.
     *  
     * @param channelName name of the channel
     * @param address     new address of the acceptor
     * @param isPrimary   true if it's the primary address; false otherwise.
     */
    public static void setAcceptorAddress(String channelName, String address, boolean isPrimary) {
        synchronized(s_channelTable) {
            ReplicationChannel ch = (ReplicationChannel) s_channelTable.get(channelName);
            if (ch == null) return;
            // get both addresses
            if (isPrimary) {
                // The primary address is the local side on the primary broker, so only a standby
                // applies it; the primary only logs a differing value.
                String oldPrimaryAddress = ch.getPrimaryAddr();
                if (Config.PRIMARY) {
                	// we are the PRIMARY so we should not need to handle any updates from any STANDBY
                	logData(oldPrimaryAddress, address, channelName);
                    return;
                } else {
                	// we are the STANDBY so we need to handle updates from the PRIMARY
                	BrokerComponent.getComponentContext()
                		.logMessage(                			
                		"BACKUP is notified of the primary's new address (" + address + ") for replication channel " + channelName,
                		Config.INFO);
                	// A case-insensitive match counts as unchanged: "HostA" to "hosta" returns
                	// without notifying the connection manager. A null old address always takes
                	// the new one.
                	if (oldPrimaryAddress == null || !oldPrimaryAddress.equalsIgnoreCase(address)) {
                		ch.setPrimaryAddr(address);
                	} else {
                		return;
                	}
                }
            } else {
                // Mirror of the primary case: the backup address is local on the standby, so only
                // the primary applies a new value.
                String oldBackupAddress = ch.getBackupAddr();
                if (!Config.PRIMARY) {
                	// We are the STANDBY so we should not need to handle any updates from any PRIMARY
                	logData(oldBackupAddress, address, channelName);
                    return;
                } else {
                	// We are the PRIMARY so we need to handle updates from the STANDBY
                	BrokerComponent.getComponentContext()
            			.logMessage(
            			"PRIMARY is notified of the backup's new address (" + address + ") for replication channel " + channelName,
            			Config.INFO);
	                if (oldBackupAddress == null || !oldBackupAddress.equalsIgnoreCase(address)) {
                		ch.setBackupAddr(address);
                	} else {
                		return;
                	} 
                }
            }
            // inform connection manager of an address change
            if (s_connectionManager != null)
                s_connectionManager.newChannelAvailable();
        }
    }

	/**
	 * Log a rejected replication address update.
	 * @param oldBackupAddress
	 * @param address
	 * @param channelName
	 */
	private static void logData(String oldBackupAddress, String address,
			String channelName) {
		// Nothing is logged when the old address is null or equals the new one ignoring case.
		if (oldBackupAddress != null && !oldBackupAddress.equalsIgnoreCase(address)) {
			BrokerComponent.getComponentContext()
				.logMessage(
				"Can not dynamically change the replcation acceptor address from \"" + oldBackupAddress + 
				"\" to \"" + address + "\" for replication channel " + channelName,
				Config.INFO);
		}
	}

    public static ReplicationChannel getChannel(String name)
    {
        synchronized(s_channelTable) {
            return (ReplicationChannel) s_channelTable.get(name);
        }
    }
    
    /**
     * Walks the weight-sorted array, so the first hit is the highest-weight channel that is still
     * configured, ACTIVE and of positive weight. Example: with weights 5 (disconnected), 3
     * (active) and 0 (active), the weight-3 channel is returned. Returns null when no channel
     * qualifies.
     */
    static ReplicationChannel getNextActive()
    {
        synchronized(s_channelTable) {
            for(int i = 0; i < s_channels.length; i++) {
                if (s_channels[i].isValid() && 
                        s_channels[i].isConnected() && 
                        s_channels[i].getWeight() > 0)
                    return s_channels[i];
            }
        }
        return null;
    }

    /**
     * Gives the same Hashtable to every channel; activeConnect later passes it to the socket
     * factory.
     */
    static void setConnectionProperties(Hashtable props)
    {
        synchronized(s_channelTable) {
            for(int i = 0; i < s_channels.length; i++)
                s_channels[i].setProperties(props);
        } 
    }
    
    /**
     * startConnectThread itself skips channels that are invalidated or whose connect thread is
     * still alive.
     */
    static void startChannels()
    {
        synchronized(s_channelTable) {
            for(int i = 0; i < s_channels.length; i++) {
               s_channels[i].startConnectThread();
            }
        } 
    }
    
    /**
     * Returns the shared array itself, not a copy. It stays null until the first addChannel.
     */
    public static ReplicationChannel[] getChannels()
    {
        synchronized(s_channelTable) {
            return s_channels;
        }
    }
    
    /**
     * The table is read under the lock, so the array size matches the number of keys enumerated.
     * Names come in Hashtable order, not weight order.
     */
    public static String[] getChannelNames()
    {
        synchronized(s_channelTable) {
            String[] names = new String[s_channelTable.size()];
            int index = 0;
            Enumeration keys = s_channelTable.keys();
            while (keys.hasMoreElements())
                names[index++] = (String) keys.nextElement();
            return names;
        }
    }
    
    /**
     * Counts ACTIVE channels whatever their weight or validity, unlike getNextActive.
     */
    static int getActiveChannelCount()
    {
        int count = 0;
        synchronized(s_channelTable) {
            for (int i = 0; i < s_channels.length; i ++) {
                if (s_channels[i].isConnected())
                    ++count;
            }
        }
        return count;
    }

    /**
     * Every caller holds s_channelTable's lock, which keeps the table size and the enumerated
     * elements consistent with each other.
     */
    private static ReplicationChannel[] sortChannels()
    {
        ReplicationChannel[] channels = new ReplicationChannel[s_channelTable.size()];
        int i = 0;
        Enumeration elms = s_channelTable.elements();
        while (elms.hasMoreElements()) {
            channels[i] = (ReplicationChannel) elms.nextElement();
            i++;
        }
        Arrays.sort(channels, s_comparator);
        return channels;
    }
    
    //------------------------------------------------------------------------------------
    // end of static variables and methods
    //------------------------------------------------------------------------------------
    // instance variables and methods
    //------------------------------------------------------------------------------------

    private boolean m_isAdminShutdown = false;
    
    private String m_channelName;
    
    /**
     * Connection properties set by setConnectionProperties and passed to the socket factory on
     * each active connect; null until they are set.
     */
    Hashtable m_properties = null;
    
    /**
     * Created by startAcceptor; null until then.
     */
    private Acceptor m_acceptor         = null;
    
    /**
     * Volatile so that isConnected and ping can read it without the monitor. Every write happens
     * under this channel's monitor.
     */
    private volatile int m_state = DISCONNECTED;

    /**
     * Set by invalidate when the channel is removed; the connect thread and startConnectThread
     * check it.
     */
    private volatile boolean m_invalid = false;
        
    /**
     * Higher weight is preferred; a weight of 0 keeps the channel out of getNextActive.
     */
    private int m_weight;
    
    /**
     * Both ends are stored. Which one is local depends on Config.PRIMARY; see getLocalAddress.
     */
    private String m_primaryAddr = null;
    private int    m_primaryPort = -1;

    private String m_backupAddr = null;
    private int    m_backupPort = -1;
    
    /**
     * Per-channel acceptor properties, merged over the SSL defaults in startAcceptor.
     */
    private Properties m_channelProperties;

    /**
     * TCP or SSL, taken from the constructor's protocol string.
     */
    private int   m_protocol;
    
    // optional host names used for dynamic host binding
    private String m_privateHost = null;
    /**
     * Passed to the acceptor together with m_privateHost. When set, it replaces the local address
     * in the constructor, taking precedence over the private host.
     */
    private String m_publicHost = null;
    
    public String getName()
    {
        return m_channelName;
    }
 
    public String getPrimaryAddr()
    {
        return m_primaryAddr;
    }

    /**
     * setAcceptorAddress calls this under s_channelTable's lock. Later connect attempts pick up
     * the new value through getRemoteAddress.
     */
    public void setPrimaryAddr(String addr)
    {
        if (DEBUG) debug("change the primary address from \"" + m_primaryAddr + "\" to \"" + addr + "\"");
        m_primaryAddr = addr;
    }

    public int getPrimaryPort()
    {
        return m_primaryPort;
    }
    
    public String getBackupAddr()
    {
        return m_backupAddr;
    }
    
    public void setBackupAddr(String addr)
    {
        if (DEBUG) debug("change the backup address from \"" + m_backupAddr + "\" to \"" + addr + "\"");
        m_backupAddr = addr;
    }

    public int getBackupPort()
    {
        return m_backupPort;
    }
    
    /**
     * The scheme follows m_protocol, and the address and port are the local side; startAcceptor
     * binds its acceptor to this URL.
     */
    public String getLocalURL()
    {
        return URLUtil.buildUrlString(
            m_protocol == SSL ? "ssl" : "tcp",
            getLocalAddress(),
            getLocalPort());
    }
    
    public String getRemoteURL()
    {
        return URLUtil.buildUrlString(
            m_protocol == SSL ? "ssl" : "tcp",
            getRemoteAddress(),
            getRemotePort());
    }    

    /**
     * A null address or one made only of whitespace counts as unavailable.
     */
    public boolean isPeerAddressAvailable()
    {
        return getRemoteAddress() != null && getRemoteAddress().trim().length() > 0;
    }
    
    
    /**
     * Overwrites the peer's address (the backup on the primary, the primary on the standby) with a
     * fixed host name, then runs shutdown. The channel is then in shutdown, so
     * notifyConnectionDropForCleanup will not restart its connect thread.
     */
    public void simulateNetworkFailure()
    {
        if( Config.PRIMARY)
        {
            m_backupAddr =  "nonexistenthost";
        }
        else
        {
            m_primaryAddr =  "nonexistenthost";
        }
        
        // We want to use the same process as when there is a normal connection loss
        // so just call shutdown - this should do the trick.
        this.shutdown();
    }
    
    /**
     * Changes only the field; the table key under which addChannel stored the channel keeps the
     * old name.
     */
    void setName(String newName)
    {
        m_channelName = newName;  
    }
    
    public void setProperties(Hashtable props)
    {
        m_properties = props;
    }
    
    public boolean isValid()
    {
        return !m_invalid;
    }
    
    public int getWeight()
    {
        return m_weight;
    }
    
    /**
     * Cannot be undone; removeChannel calls it under the table lock before shutdown.
     */
    public void invalidate()
    {  
        if (DEBUG) debug("deleting configuration for channel " + this);
        m_invalid = true;
    }

    public void setWeight(int weight)
    {
        m_weight = weight;
    }
    
    /**
     * A ping with any body, such as the one-byte body sent by notifyPeerOfShutdown, marks an
     * administrative shutdown by the peer. An empty-body ping is only a heartbeat. connect clears
     * the flag again.
     */
    void handlePing(IMgram m)
    {
        if (DEBUG) debug("received peer heartbeat at " + new Date(System.currentTimeMillis()).toString());
        if (m.getBodyLength() > 0)
        {
            m_isAdminShutdown = true;
            if (DEBUG) debug(getName() + " is being shut down administratively.");
        }
    }
    
    boolean isAdminShutdown()
    {
        return m_isAdminShutdown;
    }
    
    /**
     * True only in ACTIVE; both connecting states count as not connected.
     */
    public boolean isConnected()
    {
        return m_state == ACTIVE;
    }

    /**
     * Records the configuration. The acceptor and outgoing sockets are created later by
     * startAcceptor and activeConnect.
     */
    ReplicationChannel(String name,
            String protocol,
            String primaryAddr, 
            int primaryPort, 
            String backupAddr, 
            int backupPort,
            String privateDynHost,
            String publicDynHost,
            int weight,
            Properties properties) throws UnknownHostException, IOException
    {
        super(null, -1L, false);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("ReplicationChannel " + name);
        
        m_channelName = name;
        m_primaryAddr = primaryAddr;
        m_backupAddr  = backupAddr;
        m_channelProperties  = properties;
        m_privateHost  = privateDynHost;
        m_publicHost  = publicDynHost;
        
        // The public host wins over the private one. If the public host is empty and the private
        // one is set, the private host becomes the local address; if neither is set, the
        // configured addresses stay.
        String dynHost = m_publicHost;
        if(dynHost == null || dynHost.isEmpty())
        {
        	dynHost = m_privateHost;
        }
        
        if (dynHost != null && dynHost.length() > 0) 
        {
            // Only the local side is overridden: the primary address on the primary broker, the
            // backup address on the standby.
            if (Config.PRIMARY)
                m_primaryAddr = dynHost;
            else
                m_backupAddr = dynHost;
            
            if (DEBUG) debug("creating a channel using dynamic host binding, "
                    + (Config.PRIMARY? "primary host = ": "backup host = ") + dynHost);
        }
        
        m_primaryPort = primaryPort;
        m_backupPort  = backupPort;
        // protocol must not be null. Any string other than "SSL", in any case, selects TCP.
        m_protocol    = protocol.equalsIgnoreCase("SSL")? SSL: TCP;

        if (DEBUG) 
        {
        	String host = Config.PRIMARY ? m_primaryAddr : m_backupAddr;
        	int    port = Config.PRIMARY ? m_primaryPort : m_backupPort;
            debug("local bind address = " + host + ":" + port);
            
            host = Config.PRIMARY ? m_backupAddr : m_primaryAddr; 
            port = Config.PRIMARY ? m_backupPort : m_primaryPort;
            debug("remote connect address = " + host + ":" + port);
        }
                     
        m_weight = weight;
        
        if (DEBUG) debug("channel weight = " + m_weight);
    }
    
    /**
     * On the primary, the local side is the primary address and port and the remote side is the
     * backup; the standby swaps them.
     */
    private String getLocalAddress()
    {
        return Config.PRIMARY ? m_primaryAddr: m_backupAddr;
    }

    private int getLocalPort()
    {
        return Config.PRIMARY ? m_primaryPort: m_backupPort;
    }

    private String getRemoteAddress()
    {
        return Config.PRIMARY ? m_backupAddr: m_primaryAddr;
    }

    private int getRemotePort()
    {
        return Config.PRIMARY ? m_backupPort: m_primaryPort;
    }

    /**
     * Builds an SSL or TCP acceptor for the local URL, attaches the socket handler, starts the
     * acceptor and blocks until its state leaves 0. Returns false on a socket configuration error
     * or when the acceptor's state is then 1, and true otherwise.
     */
    boolean startAcceptor(ISocketHandler sh)
    {
        try {
        	// Config's SSL properties go in first, so channel properties with the same key
        	// override them.
        	Properties props = new Properties();
        	Config.getSSLProperties(props);
        	props.putAll(m_channelProperties);
	        if (m_protocol == SSL) 
	        {
	            m_acceptor =
	                new SSLAcceptor(m_channelName, 
	                        getLocalURL(),
	                        null,  //hosts
	                        false, //blocking
	                        m_privateHost,
	                        m_publicHost,
	                        props);
	        } else
	        {
	            m_acceptor = 
	                new TCPIPAcceptor(m_channelName, 
	                        getLocalURL(),
	                        null,  //hosts
	                        false, //blocking
	                        m_privateHost,
	                        m_publicHost,
	                        props);
	        }
	        // Defaults to true when the system property is unset; any value other than "true",
	        // ignoring case, gives false.
	        boolean bindToSpecifiedIpOrHostOnly = 
	        		Boolean.parseBoolean(System.getProperty(Config.FT_BIND_HOST_ONLY_PROPERTY, "true"));
	        m_acceptor.setBindToSpecifiedIpOrHostOnly(bindToSpecifiedIpOrHostOnly);
        } catch (ESocketConfigException ex) {
            return false;
        }
        m_acceptor.setSocketHandler(sh);
        m_acceptor.start();
        synchronized(m_acceptor) {
            // if the broker restarts quickly the channel could try to connect to its
            // own acceptor before it has started, so wait until the acceptor's
            // thread has really started
            while (m_acceptor.getAcceptorState() == 0) {
                try {
                    // An interrupt is swallowed and the loop checks the state again, so an
                    // interrupt cannot cut this wait short.
                    m_acceptor.wait(); // = wait(0) === wait forever
                } catch (Exception ex) { }
            }
        }
        if (m_acceptor.getAcceptorState() == 1)
            return false;
        else
            return true;
    }

    /**
     * The flag is set locally even when the channel is disconnected. Only an ACTIVE channel sends
     * the one-byte ping that the peer's handlePing reads as an administrative shutdown. A send
     * failure is ignored.
     */
    void notifyPeerOfShutdown()
    {
        // set the flag
        m_isAdminShutdown = true;

        if (isConnected())
        {
            if (DEBUG) debug("notify the peer this channel is being shut down administratively.");

            IMgram heartbeatStop = MgramFactory.getMgramFactory().buildPingRequest(new byte[1], 0);
            try
            {
                getAgentSender().sendThrough(heartbeatStop);
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Sends a heartbeat when ACTIVE. A send failure resets the channel, and cleanup runs only if
     * this reset moved it to DISCONNECTED, so two threads that fail at once clean up only once. A
     * channel already DISCONNECTED also runs cleanup, which restarts its connect thread. In the
     * connecting states nothing is done.
     */
    void ping(IMgram m)
    {
        if (isConnected()) {
            try {
                senderSendThrough(m);
            } catch (IOException ex) {
                if (reset())
                    notifyConnectionDropForCleanup();
            }
        } else if (m_state == DISCONNECTED)
            notifyConnectionDropForCleanup();
    }

    /**
     * Reports the drop to the replication manager unless that manager is shutting down. It then
     * restarts the connect thread, but only if this channel is not in shutdown and the connection
     * manager has a connection. Needs s_connectionManager to have been set by startAcceptors.
     */
    private void notifyConnectionDropForCleanup()
    {
        if (!s_connectionManager.getReplicationManager().isShuttingDown()) {
            s_connectionManager.getReplicationManager().onDisconnect(this);
                
            if (!isShuttingDown() && s_connectionManager.getConnection() != null)
                startConnectThread();
        }
    }
    
    /**
     * Unlike ping, a send failure only returns false; the channel is not reset and no cleanup
     * runs. Returns true when the send succeeded, and also when there is no sender.
     */
    boolean pingIfAlive(IMgram m)
    {
        if (!isConnected())
            return false;
        try {
            senderSendThrough(m);
            return true;
        } catch (IOException ex) {}
        return false;
    }

    /**
     * A missing sender drops the message without error; sendThrough throws in that case instead.
     */
    private void senderSendThrough(IMgram m) throws IOException
    {
        AgentSender sender = getAgentSender();
        if (sender != null){
        	sender.sendThrough(m);
        }
    }

    /**
     * Completes activation under this channel's monitor, then registers with the connection
     * manager outside it. With createThread true it takes the given socket and installs a new
     * listener and sender. With createThread false, as called from handleConvert, it reuses those
     * already installed. A non-null sc replaces the stored session context; otherwise the stored
     * one must exist. Every failure after that check resets the channel and returns false.
     */
    boolean connect(ISocket socket, long socketId, ReplicationSessionContext sc, boolean createThread)
    {
        ClientSecurityContext csc;
        byte sessionVersion;
        synchronized(this) {
            if (sc != null)
                m_sc = sc;

            // sanity check whether or not the connection process can be initiated
            if (m_sc == null) {
                if (DEBUG) debug("Unable to activate channel w/o session context.");
                return false;
            }
            
            csc = m_sc.getSecurityContext();
            sessionVersion = m_sc.getPeerVerson();

            try {
                if (createThread) {
                    if (socket == null) return false;
                    m_socket = socket;
                    setSocketId(socketId);
                    setAgentListener(
                        new ReplicationListener(this, ReplicationManager.getReplicationManager()));
                    setAgentSender(new ReplicationSender(this));
                }

                // connectSuccess receives the client id from the session's security context.
                connectSuccess(0, csc, csc.getClientId());
                
                ((ReplicationListener) getAgentListener()).setClientSessionVer(sessionVersion);
                getAgentListener().setCommonSecurityContext(csc);
                
                // With QoP security on, a peer session without a session key is refused: the
                // channel is reset and false is returned. Otherwise the sender protects messages
                // with that key.
                if (Config.ENABLE_QOPSECURITY)
                {
		            byte[] sessionKey = csc.getSessionKey();
					if (sessionKey == null) 
			        {
						if (DEBUG)debug("connect() aborting - paired FT broker does not have security enabled.");
						
			            reset();
			            return false;
			        }
		         							
					getAgentSender().initMessageProtection(sessionKey);
				} 

                m_isAdminShutdown = false; // reset for another connection after disconnect has happened.

                // Setting ACTIVE and calling notifyAll wakes a waiting activeConnect and a standby
                // blocked in passiveConnect.
                m_state = ACTIVE;
                notifyAll();
                if (DEBUG) debug(this + " is connected.");
            } catch (IOException ex) {
                if (DEBUG) debug(ex.toString(), ex);
                reset();
                return false;
            }
        } // sync(this)
        
        try {
            // Called outside the monitor. If the connection manager throws, the channel is reset
            // and false is returned, even though it was briefly ACTIVE.
            s_connectionManager.newChannel(this);
        } catch (IOException ioe) {
            reset();
            return false;
        } catch (InterruptedException ex) {
            reset();
            return false;
        }
        return true;
    }

    /**
     * Hands the channel's sender to a client context. The sender is replaced with a new
     * ReplicationSender when the old one has died, is shutting down or was interrupted, and it is
     * started only if not already running. Returns null if the channel is not ACTIVE or a
     * replacement cannot be built. The cc lock is released in finally on every path after it is
     * taken.
     */
    synchronized AgentSender activate(IClientContext cc)
    {
        // protocol: hold cc lock first; then sync (sC)
        AgentSender sender = null;
        if (! isConnected())
            return null;
        try {
            cc.lock();
            sender = getAgentSender();
            if ((sender.isStarted() && !sender.isAlive())
                    || sender.isShuttingDown() || sender.isInterrupted()) {
                try {
                    sender = new ReplicationSender(this);
                    setAgentSender(sender);
                } catch (Throwable t) {
                    if (DEBUG) debug("failed to create new replication sender for " + 
                            this + ", trace follows:", t);
                    return null;
                }
            }
            
            sender.connect(cc, 0);
            if (! sender.isStarted()) sender.start();
        } finally {
            cc.unlock();
        }

        BrokerComponent.getComponentContext().logMessage(
                "Replication using " + getName(), Config.INFO);

        return sender;
    }
    
    // stack trace of the last reset, for debugging
    private String _lastReset = null;
    /**
     * Returns the stack trace recorded by the last reset that changed the state, or null if no
     * reset has.
     */
    public String debugReset() { return _lastReset; }

    /**
     * Closes the connection and stops the listener and sender.
     *
     * @return false if the channel was already disconnected
     */
    synchronized boolean reset()
    {
        if (DEBUG) debug(this + " reset by " + Thread.currentThread());
        // Returns false with no side effects when already DISCONNECTED. Callers such as ping and
        // shutdown rely on this to run their cleanup only once.
        if (m_state == DISCONNECTED) return false;
	    {
	    	// Captures the caller's stack into _lastReset for debugReset. The Error is created
	    	// only to get a trace and is never thrown.
	    	StringWriter sw = new StringWriter();
	        new Error("Last reset of " + 
	                CHANNEL_STATE[m_state] +
	                " channel " + this).printStackTrace(new PrintWriter(sw));
	        _lastReset = sw.toString();
	    }
        super.close();
        
        // A sender or listener thread that calls reset is not asked to shut itself down here.
        // IllegalThreadStateException from shutdown is ignored.
        if (getAgentSender() != null && getAgentSender() != Thread.currentThread()) {
            try {
                getAgentSender().shutdown();
            } catch (IllegalThreadStateException ex) {
            }
        }
        
        if (getAgentListener() != null && getAgentListener() != Thread.currentThread()) {
            try {
                getAgentListener().shutdown();
            } catch (IllegalThreadStateException ex) {
            }
        }
        super.closeInternal(0);
        
        if (DEBUG) debug("reset() changing state to DISCONNECTED by thread " + Thread.currentThread());
        m_state = DISCONNECTED;
        // With the session context cleared, the next activation needs a new one from
        // activeConnect, passiveConnect or connect's sc argument.
        m_sc = null;
        setAgentListener(null);
        setAgentSender(null);

        // Wakes activeConnect and any standby passiveConnect waiting on this monitor.
        notifyAll();
        return true;
    }
    
    /**
     * Resets only when the id matches the current socket's id, so a stale id from an earlier
     * socket leaves a newer connection alone. Example: after activeConnect assigns a new random
     * id, a reset with the previous id returns false.
     */
    public synchronized boolean reset(long m_id)
    { 
    	if(m_id==getSocketId()) 
    	{  
    		return reset();
    	}
    	else
    	{
    		return false; //not reset, id inconsistent;
    	}
    }
    
    /**
     * Routes every close of this connection through reset, so closing always changes the state and
     * notifies waiters.
     */
    public void close()
    { 
        reset();
    }

    /**
     * Unlike senderSendThrough, a channel that is not ACTIVE and a missing sender both raise
     * IOException.
     */
    void sendThrough(IMgram m) throws IOException
    {
        if (isConnected()) {
            AgentSender as = getAgentSender();
            if (as != null)
                as.sendThrough(m);
            else
                throw new IOException("Unable to send - channel sender is closed.");
        } else
            throw new IOException("Unable to send - channel is closed.");
    }

    /** prevents multiple shutdown from different threads */
    private boolean m_inShutdown = false;
    /**
     * Guards m_inShutdown separately from the channel's own monitor.
     */
    private Object m_shutdownLock = new Object();
    public boolean isShuttingDown()
    {
        synchronized(m_shutdownLock) {
            return m_inShutdown; 
        }
    }
    
    /**
     * Shutdown channel, its connect thread and its acceptor, and reset the connection
     * if it is still open.
     */
    public void shutdown()
    {
        // Only the first caller goes on; later callers return at once.
        synchronized(m_shutdownLock) {
            if (m_inShutdown) return;
            m_inShutdown = true;
        }
        if (DEBUG) debug("shutdown: stopping ConnectThread");
        // The connect thread is stopped before reset, so it cannot start a new attempt on a
        // channel that is being shut down.
        stopConnectThread();
        
        try {
            if (DEBUG) debug("shutdown: stopping Acceptor");
            m_acceptor.stopAcceptorNoWait();
            // onDisconnect runs only if this reset changed the state, and not while the
            // replication manager itself is shutting down. Exceptions are swallowed, so shutdown
            // returns normally.
            if (reset()) {
                if (!s_connectionManager.getReplicationManager().isShuttingDown()) {
                    s_connectionManager.getReplicationManager().onDisconnect(this);
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Shows the local and then the remote address and port, without a scheme.
     */
    public String toString() 
    {
        return "ReplicationChannel " + m_channelName 
            + "(" + URLUtil.buildUrlString(null, getLocalAddress(), getLocalPort()) 
            + ", " + URLUtil.buildUrlString(null, getRemoteAddress(), getRemotePort()) 
            + ")";
    }
    
    // -------------- Concurrent activating thread -----------------
    
    private Thread m_connectThread = null;
    /**
     * Does nothing for an invalidated channel or while the previous connect thread is alive. The
     * thread is a daemon, so it does not keep the JVM running, and run exits once m_connectThread
     * no longer refers to it.
     */
    void startConnectThread()
    {
        if (!isValid()) return;
        
        if (m_connectThread != null && m_connectThread.isAlive()) return;
        
        m_connectThread = new Thread(this, 
                "Connect thread of ReplicationChannel " + getName());
        m_connectThread.setDaemon(true);
        m_connectThread.start();
    }
    
    /**
     * Clearing the field first makes run's identity check fail; the interrupt breaks its sleep or
     * activeConnect's wait.
     */
    private void stopConnectThread()
    {
        Thread t = m_connectThread;
        m_connectThread = null;
        if (t != null)
            t.interrupt();
    }

    /** Handles a connection accepted from the peer.
     */
    synchronized void passiveConnect(ISocket socket, long socketId, ReplicationSessionContext sc)
        throws IOException
    {
        // When both brokers dial at once, the role decides: the primary keeps its outgoing attempt
        // and drops the accepted socket, while the standby waits for its own attempt to end.
        if (m_state == ACTIVE_CONNECT) {                // we are already connecting
            if (Config.PRIMARY) {       // we win the active connect; the "passive connect" dies
                if (DEBUG) debug("passiveConnect(): collision - PRIMARY closing the accepted "
                        + "socket to continue active connect.");
                socket.close();
                return;
            } else {    
                // we lose the active connect, and we are not Config.PRIMARY;  
                // wait for the active connect to end, then complete the passive connect.
                if (DEBUG) debug("passiveConnect(): collision - STANDBY continue passive connect "
                        + "AFTER the peer closed the accepted socket; state = " + 
                        CHANNEL_STATE[m_state]);
                // Waits on this channel's monitor. reset() and connect() both call notifyAll, so
                // the loop wakes when the active attempt ends or succeeds, and exits once the
                // state has left ACTIVE_CONNECT.
                while (m_state == ACTIVE_CONNECT) {
                    try {
                        wait(); // until active connect is done, e.g. closed the socket.
                    } catch (InterruptedException ex) {
                        if (DEBUG) debug("passiveConnect() interrupted; closing socket");
                        socket.close();
                        return;
                    }
                }
            }
        }
        
        // Reached with ACTIVE or PASSIVE_CONNECT, or with ACTIVE_CONNECT on the PRIMARY path that
        // already returned. The accepted socket is closed here, like the other rejection
        // paths.
        if (m_state != DISCONNECTED) {
            if (DEBUG) debug("passiveConnect() rejecting passive connect, state = " + 
                    CHANNEL_STATE[m_state]);
            new Error("rejecting passive connect, state = " + 
                    CHANNEL_STATE[m_state]).printStackTrace();
            socket.close();
            return;
        }
        
        // An invalid session context closes the socket and leaves the state DISCONNECTED.
        if (!s_connectionManager.validateSessionContext(sc)) {
            if (DEBUG) debug("passiveConnect(): invalid SessionContext; " + 
                    "aborting connect");
            socket.close();
            return;
        }
        
        if (DEBUG) debug("passiveConnect() changing state to PASSIVE_CONNECT by thread "
                + Thread.currentThread());
        // handleConvert later moves a PASSIVE_CONNECT channel to ACTIVE when a valid convert
        // request arrives.
        m_state = PASSIVE_CONNECT;
        m_sc = sc;
        m_socket = socket;
        setSocketId(socketId);
        ReplicationListener listener = new ReplicationListener(this, ReplicationManager.getReplicationManager());
        listener.setActiveConnect(false);
        configListenerAndStart(listener);
    }
    
    /**
     * Validates a convert request and activates the channel over the connection already set up.
     * The body holds an 8-byte session token at offset 0 and the request type at byte 8, so a body
     * shorter than 9 bytes is rejected. Every failure throws EUnexpectedMgram.
     */
    synchronized void handleConvert(IMgram m) throws EUnexpectedMgram
    {
        byte op = -1;
        long token;
        try {
            byte[] body = m.getRawBody();
            token = ArrayUtil.readLong(body, 0);
            op = body[8];
        } catch (IndexOutOfBoundsException ex) {
            if (DEBUG) debug("handleConvert() - invalid convert request.", ex);
            throw new EUnexpectedMgram(m);
        }
        
        // we only expect convert request.
        if (op != ConnectionManager.NEW_CHANNEL) {
            if (DEBUG) debug("handleConvert() - invalid convert request type");
            throw new EUnexpectedMgram(m);
        }
        
        // The token must equal the current session id; with no session context, no token matches.
        if (m_sc == null || m_sc.getSessionId() != token) {
            if (DEBUG) debug("invalid session token.");
            throw new EUnexpectedMgram(m);
        }
        
        // Only the passive side echoes the request back as its success reply; the active side only
        // activates.
        if (m_state == PASSIVE_CONNECT) {
            if (DEBUG) debug("handleConvert() - token ok, sending success reply");
            getAgentSender().send(m); 
        }
        
        // Passing null for sc keeps m_sc, and createThread false keeps the running listener and
        // sender. connect takes this channel's monitor again, which Java's reentrant monitors
        // allow.
        if (connect(null, -1, null, false)) { // won't create thread
            if (Config.ENABLE_QOPSECURITY){
                // connect already set up protection on the sender; this sets it up on the listener
                // with the same session key.
                getAgentListener().initMessageProtection(m_sc.getSecurityContext().getSessionKey());
            }
            if (DEBUG) debug("handleConvert() - activated.");
            return;
        } else {
            if (DEBUG) debug("handleConvert() - failed to activate.");
            throw new EUnexpectedMgram(m);
        }
    }
    
    private ReplicationSessionContext m_sc = null;
    synchronized ReplicationSessionContext getSessionContext()
    {
        return m_sc; 
    }

    synchronized void setSessionContext(ReplicationSessionContext sc)
    {
        m_sc = sc;
    }
    
    /**
     * Opens a socket to the peer and waits until the connect attempt has ended.
     *
     * @return true if the connect thread should stop, false to retry
     */
    private synchronized boolean activeConnect(ReplicationSessionContext sc)
    {
        // A channel already ACTIVE stops the thread. One in PASSIVE_CONNECT returns false, so the
        // thread sleeps and tries again later.
        if (m_state == ACTIVE) {
            // already connected to the same peer completely. 
            if (DEBUG) debug("activeConnect() stopping active connect - channel is active.");
            return true;
        } else if (m_state == PASSIVE_CONNECT) {
            if (DEBUG) debug("activeConnect() stopping active connect - peer is connecting.");
            return false;
        }
        
        m_state = ACTIVE_CONNECT;
        m_sc = sc;
        if (DEBUG) debug("activeConnect() changing state to ACTIVE_CONNECT");
        try {
            if (DEBUG) debug("activeConnect() openning socket to the peer @ "
                    + getRemoteAddress() + ":" + getRemotePort());
            // Dials the peer side chosen by getRemoteAddress, using the properties from
            // setConnectionProperties.
            m_socket = ProgressSocketFactory.getFactory(m_protocol)
                .createProgressSocket(null, getRemoteAddress(), getRemotePort(), 
                        m_properties, null);
            // A fresh random socket id lets reset(long) ignore resets aimed at earlier sockets.
            setSocketId(ProgressSecureRandom.theSecureRandom().nextLong());
            
            if (!s_connectionManager.validateSessionContext(m_sc)) {
                if (DEBUG) debug("activeConnect(): invalid SessionContext; " + 
                        "aborting connect");
                reset();
                return true;
            }
            
            if (DEBUG) debug("activeConnect() created socket to the peer @ "
                    + getRemoteAddress() + ":" + getRemotePort());
            
            // 1. configure connection
            ReplicationListener listener = new ReplicationListener(this, ReplicationManager.getReplicationManager());
            listener.setActiveConnect(true);
            configListenerAndStart(listener);
            
            // 2. wait until notified of a state change
            try {
                // wait releases the monitor, so the listener's handshake, connect, reset or a
                // colliding passiveConnect can run and change the state.
                wait();
            } catch (InterruptedException ex) {
                if (m_connectThread != Thread.currentThread()) {
                    if (DEBUG) debug("activeConnect() connect thread is being stopped, state = "
                            + CHANNEL_STATE[m_state]);
                    else if (DEBUG) ex.printStackTrace();
                }
                reset();
                return true;
            }
            
            if (DEBUG) debug("activeConnect() waken up with state = " + CHANNEL_STATE[m_state]);
            
            // 3. check what has happened before making any decision or state change
            switch (m_state) {
            // ACTIVE and PASSIVE_CONNECT both end the thread. DISCONNECTED ends it only if the
            // channel was removed; otherwise run sleeps and retries. The default case covers a
            // wakeup with the state still ACTIVE_CONNECT.
            case ACTIVE:
                return true; // connected OK. Successfully
            case PASSIVE_CONNECT:
                return true; // a passive connect is undergoing !?!
            case DISCONNECTED:
                reset();
                return !isValid();
            default:
                return false;
            }
            
        } catch (IOException ex) {
            // A socket error resets the channel and returns false, so run sleeps for the retry
            // interval and tries again.
            reset();
            return false;
        }
    }
    
    /**
     * Installs the listener and a new sender but starts only the listener; in this class the
     * sender is started only by activate.
     */
    private void configListenerAndStart(ReplicationListener listener)
        throws IOException
    {
        setAgentListener(listener);
        setAgentSender(new ReplicationSender(this));
        listener.start();
    }
    
    /**
     * Each pass takes a session context, makes one activeConnect attempt and, when told to
     * continue, sleeps Config.FT_RETRY_INTERVAL ms. The loop ends when the channel is invalidated,
     * stopConnectThread replaces this thread, the broker shuts down, or an interrupt arrives.
     */
    public void run()
    {
        // steps: repeat:
        //        get session context, if interrupted exit from loop & method 
        //        active open socket connection; wait until negotiation done
        //        if activeConnect says to stop then exit loop & method; else
        //        sleep for the retry interval, reloop
        while (isValid() && m_connectThread == Thread.currentThread()
                && ! Broker.isInShutdown())
        {
            ReplicationSessionContext rsc = null;
            try {
                // An interrupt while waiting for a session context ends the thread without
                // changing the channel state.
                rsc = s_connectionManager.acquireSessionContext(true);
            } catch (InterruptedException ex) {
                if (DEBUG) debug("connect thread: Interrupted getting SessionContext;"
                        + " exiting; state = " + CHANNEL_STATE[m_state]);
                return;
            }
            
            if (activeConnect(rsc)) {
                if (DEBUG) debug("connect thread exiting; activeConnect returned true; " + 
                        "state = " + CHANNEL_STATE[m_state]);
                return;
            }
            
            // fail over to next standby, or retry;
            if (!isValid() || m_connectThread != Thread.currentThread()
                    || Broker.isInShutdown()) 
                return;
            try {
                if (DEBUG) debug("connect thread sleeping for " + Config.FT_RETRY_INTERVAL 
                        + " ms, state = " + CHANNEL_STATE[m_state]);
                Thread.sleep(Config.FT_RETRY_INTERVAL); 
            } catch (InterruptedException ex) {
                if (m_connectThread != Thread.currentThread()) {
                    if (DEBUG) debug("connect thread is being stopped, state = "
                            + CHANNEL_STATE[m_state]);
                } else if (DEBUG) ex.printStackTrace();
                if (DEBUG) debug("connect thread exiting...");
                return;
            }
            
        } // while
    } // run
    
    /**
     * Adds ten channels with no connection manager set, so none of them starts an acceptor.
     * Channels 1 to 9 get weights 0 to 8 and channel 10 gets weight 5, tying with channel 6. After
     * channel 2 (weight 1) is removed, nine channels print from weight 8 down to weight 0. The two
     * weight-5 channels are adjacent, and channel 1 prints last under its new name.
     */
    public static void main(String[] argv)
    {
        int max = 10;
        for (int i = 1; i <= max; i++) {
            ReplicationChannel.addChannel("channel " + i, "tcp", "replhost.example", 20000 + i, 
                    "replhost.example", 30000 + i, null, null, i < max? i - 1: 5 /* to test equal weight sort */, null);
        }
        ReplicationChannel ch = ReplicationChannel.getChannel("channel 1");
        ch.setName("CHANNEL 1");
        ReplicationChannel.removeChannel("channel 2");
        for (int j = 0; j < s_channels.length; j++) {
            System.out.println(s_channels[j].getName() + " with weight = " + 
                    s_channels[j].getWeight());
        }
    }
}
