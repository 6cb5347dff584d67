package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.HttpProxyConfig;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * 
 * This is a collection of common configuration attributes for the broker.
 */
public final class Config {

	/*
	 * Brokers final version number
	 */
	public static short MAJOR_VERSION = 14;
	public static byte MINOR_VERSION = 1;
	public static final int BUILD_NUMBER = 52;
	public static int SERIAL_NUMBER = 0;
	
	/**
	 * Product name
	 */
	public static String PRODUCT_NAME = "SonicMQ";
	
	public static int PRODUCT_NUMBER = 0;
	
	public static final String RELEASE = SessionConfig.RELEASE;
	
    /**
     * String that contains release information
     */
	public static final String RELEASE_BANNER = SessionConfig.RELEASE_BANNER;
	
	/**
	 * copyright 1st string
	 */
	public static final String COPYRIGHT1 = prAccessor.getString("COPYRIGHT1");
	
	/**
	 * copyright 2nd string
	 */
	public static final String COPYRIGHT2 = prAccessor.getString("COPYRIGHT2");
	
	/**
	 * application name
	 */
	public static final String APP_NAME = prAccessor.getString("STR273");

	/**
	 * string to display if release of broker being connected to is unknown
	 */
	public static final String UNKNOWN_BROKER_RELEASE = "Release Unknown";

	/**
	 * Set to true only at the end of a successful loadConfig run.
	 */
	public static boolean CONFIGURED = false;
	/** is the broker secure? */
	public static boolean ENABLE_SECURITY = false;

	/** default broker initialization file name */
	public static final String DEFAULT_INI_FILE = "broker.ini";
	/** broker initialization file name to use. */
	public static String INI_FILE = DEFAULT_INI_FILE;
	/** file name of the database property file */
	public static final String DB_INI_FILE = "db.ini";
	
	/**
	 * The path separator, taken from the "file.separator" system property.
	 */
	public static volatile String FILE_SEPARATOR;

	/**
	 * The fully qualified class implementation for configuration persistence.
	 */
	public static String CONFIG_CLASS = "<default>";

	/** enable interbroker communication */
	public static boolean ENABLE_INTERBROKER = false;

	/** enable routing */
	public static boolean ENABLE_ROUTING = false;
	
	/*
	 * Enable HTTP Direct Messaging; set from the license manager.
	 */
	public static boolean ENABLE_HTTP_DIRECT = false;

	public static boolean EVALUATION_MODE = false;

	public static String MAX_CONNECTIONS_PER_USER = null;

	public static String MAX_CONNECTIONS_PER_USER_WARN_INTERVAL = null;

	public static boolean ENABLE_REVERSE_DNS_LOOKUP = true;

	/** the number of milliseconds before generating a WARNING about the backlogging session so that its lock attempt was missed for this amount of time */
	public static long BACKLOGGED_SESSION_SKIP_WARN_INTERVAL;

	/** generate WARNING about lock attempts missed for a backlogging session not more often than after accumulating a bunch of such events of this number */
	public static int BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT;

	public static boolean USE_DYNAMIC_HOST_BINDING = false;
	public static final String RootSubject = "$SonicMQ-Root-Subject";

	/*
	 * DEFAULT_BROKER_SUBJECT_CACHE is default value, and used both for server
	 * initial values and client local initial values.
	 * 
	 * MAX_BROKER_SUBJECT_CACHE is the maximum nunber of cache elements, and
	 * dertermines max size of positive subject cache buckets.
	 */
	public static int DEFAULT_BROKER_SUBJECT_CACHE = 64;
	public static int MAX_BROKER_SUBJECT_CACHE = 3000;

	/** enable and use the Qop security attribute. */
	public static boolean ENABLE_QOPSECURITY = true;
	/** enable access mediation */
	public static boolean ENABLE_ACCESS_MEDIATION = true;

	/**
	 * JMSXUserID Set the JMSXUserID JMS property to the user identity of the sender.
	 * Default disabled ( set to false )
	 */
	public static boolean SET_JMSXUSERID = false;

	/**
	 * ENABLE_ACL_CHECK_AT_RESTORE if enabled then ACL Authorization on the destination is done first, 
	 * if it passes then pub Authorization is done at restore.
	 * Default disabled ( set to false )
	 */
	public static boolean ENABLE_ACL_CHECK_AT_RESTORE = false;

	/** security realm (for clients to send in CONNECT (mimics HTTP security)) */
	public static String REALM = "ProgressRealm";

	/** preload administratively created users, groups, and ACLs, at start-up */
	public static boolean PRELOAD_SECURITY_POLICIES = true;
	/**
	 * the security quality of service to use if the client doesn't specify in
	 * its CONNECT.
	 */
	public static short DEFAULT_QOP = 0; // default JMS_SONICMQ_NONE
	/**
	 * use the default QOP regardless of what the client specifies in CONNECT
	 */
	public static boolean USE_DEFAULT_QOP = false;
	/** Debugging configuration variable. */
	public static boolean DEBUG = false;

	public static boolean DS_DEBUG = false;
	/** start-up as currently providing active service? */
	public static boolean FT_START_ACTIVE = false;
	/** values for FT_PREFERRED_ACTIVE */

	/** primary preferred */
	public static final int FT_PRIMARY = 0;
	/** backup preferred */
	public static final int FT_BACKUP = 1;
	/** indication of which one prefers to be active */
	public static int FT_PREFERRED_ACTIVE = FT_PRIMARY;

	/** ACTIVE ACTIVE handling of Resolution **/
	public static String DUAL_ACTIVE_RESOLUTION = null;
	public static String DUAL_ACTIVE_RESOLUTION_METRICS_PARAM = null;
	/** classname to callback on failure resolution to go active */
	public static String FT_FAILURE_DETECT_CALLBACK = null;

	/** replicate persistent data */
	public static boolean FT_REPLICATE_PERSISTENT = false;
	/** amount of time to wait for peer comm to timeout before become active if backup */
	public static long FT_FAILURE_DETECT_TIMEOUT;
	/** interval to retry as backup or check if active */
	public static long FT_RETRY_INTERVAL;
	/** timeout for quick connect failure attempts */
	public static long FT_CONNECT_TIMEOUT;
	/** how often do we check other end is still alive? */
	public static long FT_PING_INTERVAL;
	/** how much time should we give the other end to respond before panicking? */
	public static int FT_PING_TIMEOUT;
    /** minimum timeout for ping (msecs) */
    public static int FT_PING_TIMEOUT_MIN = 5000;

	/** property name for system property to indicate that broker should start active */
	public static String FT_START_ACTIVE_PROPERTY = "bradetec.mq.startactive";
	/** property name for system property to indicate that broker should bind to same host as peer */
	public static String FT_BIND_HOST_ONLY_PROPERTY = "bradetec.mq.ft.bindhostonly";

	/*
	 * Default chunk size for replication.
	 */
	public static final int REPLICATION_CHUNK_SIZE_DEFAULT = 102400;

	/*
	 * Chunk size for replication.
	 */
	public static int REPLICATION_CHUNK_SIZE = REPLICATION_CHUNK_SIZE_DEFAULT;
	
	/** are we replicated? */
	public static boolean REPLICATED = false;
	/** private attribute indicating whether we are primary */
	public static boolean PRIMARY = false;

	/** replicate non-persistent requests */
	public static boolean FT_REPLICATE_NON_PERSISTENT = false;
	
	/** port number for service */
	public static int PORT;

	/** default numer of live clients for QuadRowSet sparse sizing */
	public static final int AVG_NO_CLIENTS = 203;
	/** default number of live subjects for QuadRowSet dense sizing */
	public static final int AVG_NO_SUBJECTS = 812;

	public static String MCAST_LISTENER = new String("224.0.0.1");

	/** connect timeout to other brokers */
	public static int BROKER_CONNECT_TIMEOUT = 30000;

	/** ping interval to other brokers */
	public static int BROKER_PING_INTERVAL = 60000;
	
	/** ping timeout to other brokers */
	public static int BROKER_PING_TIMEOUT = 120000;

	/** minimum ping timeout to other brokers (in msecs) */
	public static int BROKER_PING_TIMEOUT_MIN = 30000;
	
	/** connect ping timeout to clients. This includes connections from other brokers */
	public static int CONNECT_PING_TIMEOUT = 30000;

	public static int REMOTE_BROKER_CONNECT_TIMEOUT = 180;

	public static int REMOTE_BROKER_MONITOR_TIMEOUT = 120;

	public static int REMOTE_BROKER_MONITOR_INTERVAL = 30;

	/**
	 * For clustered queues.
	 * 
	 *  Defines number of messages to be prefetched from persistence service 
	 *  for PTP queue in a batch.
	 */
	public static int CLUSTERED_Q_PREFETCH_COUNT = 1;
		
	/**
	 * For clustered queues.
	 * 
	 *  Defines the number of messages that remain unprocessed in the clustered 
	 *  queue before it prefetches another batch of messages from database.
	 */
	public static int CLUSTERED_Q_PREFETCH_THRESHOLD = 0;
	
	/**
	 * For clustered queues with selectors.
	 * 
	 *  Defines the number of messages that remain unprocessed in the clustered 
	 *  queue before it prefetches another batch of messages from database.
	 */
	public static int CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD = -1;
	
    /**
     * This holds the current buffer sizes of one message queue, next to the metadata that names
     * each property and gives its default. The fields start at the defaults and are reloaded by
     * loadConfig.
     */
    public static class MgramQueueConfig
    {
        public static class Metadata
        {
            public final static String GROUP = "BROKER_CONNECTION_BUFFERS";
            /**
             * The display name is the group name, a dot, and the property name.
             */
            Metadata(String name, int dflt)
            {
                NAME         = name;
                DISPLAY_NAME = GROUP + "." + name;
                DFLT         = dflt;
            }
            Metadata(String name, String displayName, int dflt)
            {
                NAME         = name;
                DISPLAY_NAME = displayName;
                DFLT         = dflt;
            }
            int loadConfig(Properties a_props)
            {
                return getIntProperty(NAME, DFLT, a_props);
            }
            public final String NAME;
            public final String DISPLAY_NAME;
            public final int DFLT;
        }

        /**
         * Each size starts at its metadata default until loadConfig is called.
         */
        MgramQueueConfig(Metadata a_metadataSize, Metadata a_metadataMinSize, Metadata a_metadataPrioritySize, Metadata a_metadataRestartThreshold)
        {
            SIZE_METADATA = a_metadataSize;
            SIZE = a_metadataSize.DFLT;
            MIN_SIZE_METADATA = a_metadataMinSize;
            MIN_SIZE = a_metadataMinSize.DFLT;
            PRIORITY_SIZE_METADATA = a_metadataPrioritySize;
            PRIORITY_SIZE = a_metadataPrioritySize.DFLT;
            RESTART_THRESHOLD_METADATA = a_metadataRestartThreshold;
            RESTART_THRESHOLD = a_metadataRestartThreshold.DFLT;
        }
        void loadConfig()
        {
            // This reads from the broker properties, so it must run after setProperties. Before
            // that, getProperties is null.
            loadConfig(getProperties());
        }
        void loadConfig(Properties a_props)
        {
            SIZE = SIZE_METADATA.loadConfig(a_props);
            MIN_SIZE = MIN_SIZE_METADATA.loadConfig(a_props);
            PRIORITY_SIZE = PRIORITY_SIZE_METADATA.loadConfig(a_props);
            RESTART_THRESHOLD = RESTART_THRESHOLD_METADATA.loadConfig(a_props);
        }

        public final Metadata SIZE_METADATA;
        public final Metadata MIN_SIZE_METADATA;
        public final Metadata PRIORITY_SIZE_METADATA;
        public final Metadata RESTART_THRESHOLD_METADATA;

        public int SIZE;
        public int MIN_SIZE;
        public int PRIORITY_SIZE;
        public int RESTART_THRESHOLD;
    }

    /**
     * All three queues share this one threshold metadata, so each queue reloads the same property.
     */
    public static final MgramQueueConfig.Metadata RESTART_THRESHOLD_METADATA = new MgramQueueConfig.Metadata("PS_FLOW_CONTROL_RESTART_THRESHOLD", 1000);

	/**
	 * Buffer sizes of the outgoing, guaranteed and wait message queues.
	 */
	public static final MgramQueueConfig OUTPUT_QUEUE = new MgramQueueConfig(new MgramQueueConfig.Metadata("OUTGOING_MSG_BUFFER_SIZE", "Outgoing Buffer Size", 150000) // 150
																											// KB
						, new MgramQueueConfig.Metadata("OUTGOING_MSG_BUFFER_MIN_SIZE", 5000) // 5 KB
						, new MgramQueueConfig.Metadata("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", 20000) // 20 KB
						, RESTART_THRESHOLD_METADATA);

	public static final MgramQueueConfig GUAR_QUEUE = new MgramQueueConfig(new MgramQueueConfig.Metadata("PS_GUAR_MSG_BUFFER_SIZE", "Guaranteed Buffer Size", 150000) // 150
																										// KB
					, new MgramQueueConfig.Metadata("PS_GUAR_MSG_BUFFER_MIN_SIZE", 5000) // 5 KB
					, new MgramQueueConfig.Metadata("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", 20000) // 20
																									// KB
					, RESTART_THRESHOLD_METADATA);

	public static final MgramQueueConfig WAIT_QUEUE = new MgramQueueConfig(new MgramQueueConfig.Metadata("WAIT_MSG_BUFFER_SIZE", "Wait Buffer Size", 75000) // 75
																										// KB
					, new MgramQueueConfig.Metadata("WAIT_MSG_BUFFER_MIN_SIZE", 2500) // 2.5 KB
					, new MgramQueueConfig.Metadata("PRIORITY_WAIT_MSG_BUFFER_SIZE", 20000) // 20
																							// KB
					, RESTART_THRESHOLD_METADATA);

	/**
	 * Target message size
	 */
	public static int TARGET_MESSAGE_SIZE = 10240;

	/**
	 * Message queues maximum buffer sizes
	 */
	public static int PS_DB_QUEUE_SIZE = 500000; // 500 KB

	/** when savemsgs calls redelivery, how many to send at a time */
	public static int REDELIVERY_BATCH_SIZE = 100;

	/** recovery log queue size */
	public static int LOG_QUEUE_SIZE = 500000; // 500K bytes for the log
												// queue's entries
	/** number of entries acceptable to log queue */
	public static int LOG_QUEUE_COUNT = LOG_QUEUE_SIZE / TARGET_MESSAGE_SIZE; // entries
																			// in
																			// log
	/**
	 * priority boost for the runnable that flushes a batch of log records
	 */
	public static int LOG_FLUSH_PRIORITY_BOOST = 0;

	/**
	 * This will set the behavior of the queue preserving all non-persistent
	 * messages when the queue (or broker) is stopped.
	 * 
	 * Default is false.
	 */
	public static boolean PRESERVE_NON_DURABLE_WHEN_STOPPED = false;

	/**
	 * Default for the initial value of Flow to Disk flag.
	 *  
	 *  <p>Value of this constant is used as default in two cases:
	 *  <p>- If flow to disk flag is missing in broker configuration ini file
	 *  <p>- If flow to disk flag is missing in queue configuration
	 *  <p>Initial value of flow to disk flag can be overriden for individual queue 
	 *     -- using cli method or file with batch of commands.
	 */
	public static final boolean FLOW_TO_DISK_DEFAULT = false;
	
	/**
	 * This is initial value of flow to disk flag.<br>
	 * Flag value is initialized at runtime while parsing broker configuration ini file. 
	 */
	public static boolean FLOW_TO_DISK = FLOW_TO_DISK_DEFAULT;

	/**
	 * Default for the initial value of Flow to Disk Notify flag.
	 *  
	 *  <p>Value of this constant is used as default in two cases:
	 *  <p>- If flow to disk flag is missing in broker configuration ini file
	 *  <p>- If flow to disk flag is missing in queue configuration
	 *  <p>Initial value of flow to disk flag can be overriden for individual queue -- using cli method
	 *     or file with batch of commands.
	 */
	public static final boolean FLOW_TO_DISK_NOTIFY_DEFAULT = true;

	/**
	 * This is initial value of flow to disk notify flag.<br>
	 * Flag value is initialized at runtime while parsing broker configuration ini file. 
	 */
	public static boolean FLOW_TO_DISK_NOTIFY = FLOW_TO_DISK_NOTIFY_DEFAULT;	
	
    /**
     * Default for the initial value of flow to disk discardable behavior flag.
     * 
     * <p>
     * Value of this constant is used as default in two cases:
     * <p>
     * - If FTD discardable behavior flag is missing in broker configuration ini
     * file
     * <p>
     * - If FTD discardable behavior flag is missing in queue configuration
     * <p>
     * Initial value of flow to disk discardable behavior flag can be overriden
     * for individual queue -- using cli method or file with batch of commands.
     */
    public static final boolean FLOW_TO_DISK_DISCARDABLE_DEFAULT = false;
    
	/**
	 * This is initial value of flow to disk discardable behavior flag.<br>
	 * Flag value is initialized at runtime while parsing broker configuration ini file. 
	 */
	public static boolean FLOW_TO_DISK_DISCARDABLE = FLOW_TO_DISK_DISCARDABLE_DEFAULT;
	
	/**
	 * Flag specifies whether limit on topic database file size must be checked on message publish.<br>
	 * If this flag is set to true, check of the limit will be performed on every message
	 * published to the broker (topic) database.<br>
	 * Note, that if this flag is set to true broker performance will be reduced.
	 */
	public static boolean CHECK_DB_SIZE_ON_PUBLISH = false;

	/**
	 * Flag specifies limit on guaranteed message buffer size should be enforced.<br>
	 * If this flag is set to true guaranteed message buffer limit is enforced for
	 * all guaranteed messages destined for a consumer (topic and queue messages).<br>
	 * If this flag is set to false the limit is not enforced for queue (PTP) messages.
	 */
	public static boolean PTP_GUAR_MSG_BUFFER_LIMIT_CHECK = false;
	
    /**
     * Maximum messages in the database for Topics. Defaults to zero which means
     * no topic database size limit.
     */
	public static int MAX_TOPIC_DB_SIZE = 0;

    /**
     * If the topic persistence database reaches the MAX_TOPIC_DB_SIZE limit, it
     * needs to free some disk space to avoid repeatedly starting and stopping
     * publishing. This percentage is only used if the topic database size limit
     * is being used, i.e. if the MAX_TOPIC_DB_SIZE is a non-zero number.
     */
	public static int TOPIC_DB_SIZE_RESTART_THRESHOLD = 1;

	/**
	 * Maximum memory allowed for Flow to Disk messages queues
	 */
	public static int MAX_FTD_MEMORY_SIZE = 32;

	/**
	 * How long before flagging the acknowledge to have issue
	 */
	public static int ACKNOWLEDGE_MONITOR_INTERVAL = 0;

	/**
	 * How many outstanding I/O operations before we don't start any on a PTP
	 * message store
	 */
	public static int PENDING_RETRIEVE_THRESHOLD = 10000;
	public static int PENDING_SAVE_THRESHOLD = 15000;

	/**
	 * To prevent Out Of Memory errors we maintain a maximum size on the
	 * database queue so even if it is not over our thresholds if its next
	 * stream is greater than the maximum queue size, nothing will save or start
	 * to deliver until one item is culled out of the queue.
	 */
	public static int PENDING_MAX_QUEUE_SIZE = 2097151;

	/**
	 * How many outstanding I/O operations before we don't start any on a PTP
	 * message store if there exists disconnected durable subscribers. this
	 * value should be smaller than non disconnected stats as it starts
	 * affecting somebody, and this per queue ( storage manager ) thus it is far
	 * less the the PTP ones
	 */
	public static int DISCONNECTED_PENDING_RETRIEVE_THRESHOLD = 500;
	public static int DISCONNECTED_PENDING_SAVE_THRESHOLD = 1000;

	/**
	 * To prevent Out Of Memory errors we maintain a maximum size on the
	 * database queue so even if it is not over our thresholds if its next
	 * stream is greater than the maximum queue size, nothing will save or start
	 * to deliver until one item is culled out of the queue.
	 */
	public static int DISCONNECTED_PENDING_MAX_QUEUE_SIZE = 2097151; /*
																	 * defaults
																	 * to same
																	 * as PTP
																	 */

	/**
	 * These values mimic their PTP counterpart for flow controlled
	 * subscribers.
	 */
	public static int FLOW_CONTROLLED_PENDING_RETRIEVE_THRESHOLD = 10000;
	public static int FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD = 15000;

	/**
	 * To prevent Out Of Memory errors we maintain a maximum size on the
	 * database queue so even if it is not over our thresholds if its next
	 * stream is greater than the maximum queue size, nothing will save or start
	 * to deliver until one item is culled out of the queue.
	 */
	public static int FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE = 2097151;

    /**
     * Maximum number of administratively created (aka "static") queues allowed.
     * Dynamically created queues are not counted for purpose of this limit.
     */
	public static int MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE = 1000;

    /**
     * Maximum number of temporary queues allowed.
     */
    public static int MAX_TEMPORARY_QUEUE_SIZE = 1000;
    
	/* When notify client about subscriber flow-control */
	public static int FLOW_CONTROL_DEFAULT_NOTIFY_SIZE = 1024;

	public static int FLOW_CONTROL_NOTIFY_SIZE = 50 * 1000;
	
	/** each QMsgSaver (aka Storage Manager) has a cache **/
	public static int DFLT_MAX_QMSG_SAVER_ASYNC_CACHE_SIZE = 1024 * 1024;	// 1MB
	public static int MAX_QMSG_SAVER_ASYNC_CACHE_SIZE;

	public static int PTP_DB_QUEUE_SIZE = 500000; // 500 KB
	public static int PTP_DB_DELETEOP_SIZE = 100;
	public static int PTP_DB_ASYNC_RETRIEVEOP_SIZE = 250;
	public static boolean PTP_ENABLE_SYNCSIZE_MONITOR = false;
	public static boolean PTP_REDELIVERED_ON_BROKER_RESTART = false;

	/**
	 * How long to pause between attempts to move messages from the delayed
	 * delivery queue to the routing queue. Note, that in the case of a broker
	 * failure, delayed delivery message ordering can only be guaranteed for
	 * messages maturing within the same interval period.
	 * 
	 * The measure is the number of milliseconds between each tick.
	 */
	public static int DELAYED_DELIVERY_INTERVAL = 1000;

    /**
     * Poll interval for durable subscriber expiration checks.
     */
	public static int DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL = 60;

    /**
     * How long to pause between attempts to remove messages that have passed
     * their expiration.
     */
	public static int EXP_MSG_CLEAN_POLL_INTERVAL = 0;

	/**
	 * How long to pause between attempts to check if subscriber is too much
	 * behind that it slowdowns broker processing
	 */
	public static int SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL = 0;

	// depth messages/subscribers
	public static long SLOW_SUBSCRIBER_NOTIFY_THRESHOLD = 0;

	/* 
	* Agent version code.
    */
	public static final byte AGENT_VER = 4 << 3;


	/** relative package-path for containing items */
	public static final String PKG = "progress.message.broker.";

	/** Windows native DLL file name */
	public static final String RNI_DLL_FILE = "ohmsbroker";
	/** Unix native DLL file name */
	public static final String JNI_DLL_FILE = "ohbroker";
	/** NetWare NLM file name */
	public static final String NETWARE_NLM_FILE = "broker";

	/** broker instance AppID and scode, for opening connections */
	public static final String BROKER_APPID = "Broker";
	/**
	 * The scode is computed once from the whole AppID string during class initialisation.
	 */
	public static final int BROKER_APPID_SCODE = SubjectUtil.computeSCode(BROKER_APPID, 0, BROKER_APPID.length());

	public static volatile String BROKER_UID = BROKER_APPID;  // internal broker client username; defaults to BROKER_APPID
	public static volatile String BROKER_PWD = "SonicMQ"; // internal broker client password

	/** broker configuration AppID and scode, for broker configuration monitoring */
	public static final String BROKER_CONFIG_APPID = "Broker config";
	public static final int BROKER_CONFIG_APPID_SCODE = SubjectUtil.computeSCode(BROKER_CONFIG_APPID, 0, BROKER_CONFIG_APPID.length());

	/** directory of error message files */
	public static String ERROR_MSG_FILES_DIR = new String("..\\messages");
	
	/* languages used for extracting error messages */
	public static String DEFAULT_LANGUAGE = new String("us");
	public static String DEFAULT_ERROR_PREFIX = "oherr";
	public static String DEFAULT_ERROR_CAUSE = prAccessor.getString("STR069");
	public static String DEFAULT_ERROR_ACTION = prAccessor.getString("STR070");
	public static String DEFAULT_ERROR_TEXT = prAccessor.getString("STR071");

	/** path and file to use for broker log */
	public static String BROKER_LOG;

	public static String LICENSE_KEY = new String(prAccessor.getString("STR072"));
	/** number of days for which to warn jmq eval license is about to expire */
	public static int DAYS_TILL_WARNING = 45;
	
	/*
	 * Control number, read from the CONTROL_NUMBER property.
	 */
	public static volatile String CONTROL_NUMBER = null;
	
	/**
	 * Provision SPI default value.
	 */
	public static String PROVISION_SPI_CLASSNAME_DEFAULT = null;

	/**
	 * Provision SPI classname.
	 */
	public static volatile String PROVISION_SPI_CLASSNAME = PROVISION_SPI_CLASSNAME_DEFAULT;
	
	/**
	 * Provision SPI default value.
	 */
	public static int PROVISION_SPI_INTERVAL_DEFAULT = 60;
	
	/**
	 * Provision SPI invocation interval (sec).
	 */
	public static int PROVISION_SPI_INTERVAL = PROVISION_SPI_INTERVAL_DEFAULT;	

	/** name of this broker; should be unique enough to be used as DB table name as well. */
	public static String BROKER_NAME;
	/**
	 * Property to set database store type
	 */
	public static final String DATABASE_STORE_TYPE_EMBEDDED = new String("Embedded");
	public static String DATABASE_STORE_TYPE;
	// if unspecified, use embedded

	/** embedded/connect broker specific DB connect attribute */
	public static String MQSTORE_DB_CONNECT = new String("./SonicMQStore");

	/** embedded DB specific force synchronous writes */
	public static boolean DB_FORCE_SYNC = true;

	/**
	 * The minimum number of messages that triggers cleaning process in DB
	 * ISQs.
	 */
	public static int DB_MSG_CLEAN_THRESHOLD = 5000;

	/**
	 * The minimum number of messages that triggers cleaning process for
	 * expired messages.
	 * 
	 * Default value: 5000
	 */
	public static int EXP_MSG_CLEAN_THRESHOLD = 5000; 

	/**
	 * number of rows or messages that trigger a transaction engine to flush
	 * its work to the db
	 */
	public static int DB_COMMIT_BATCH_SIZE = 100;

	/**
	 * number of messages to throttle to when cleaning up expired messages
	 */
	public static int DB_CLEANUP_BATCH_SIZE = 100;

	/**
	 * throttle publishers while messages are being restored
	 */
	public static boolean THROTTLE_PUBS_DURING_RESTORE = true;
	public static int RESTORE_MSGS_FC_COUNT = 100;
	public static int RESTORE_MSGS_COUNT = 100;

	/**
	 * how many msgs can be in progress concurrently
	 */
	public static int QUEUE_DELIVERY_THREADS;

	/** percentage for link/queue/durable subscriber to stop flow **/
	public static float QUEUE_STOP_FACTOR;

	/** percentage for link/queue/durable subscriber to resume flow **/
	public static float QUEUE_RESUME_FACTOR;

    /**
     * for configuration all dead message queues we want to file an event when
     * its usage exceeds a user defined percentage of its maximum allowable size
     **/
	public static float DMQ_NOTIFY_FACTOR;

	public static boolean ENABLE_DYNAMIC_QUEUE_CLEANUP;
	public static long QUEUE_CLEANUP_INTERVAL;

	/*
	 * Value range 0 - 127
	 */
	public static byte BROKER_MAX_DELIVERY_COUNT = 0;
	public static final String BROKER_MAX_DELIVERY_COUNT_PROPERTY = "SonicMQ.BROKER_MAX_DELIVERY_COUNT";
	
	public static boolean ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION = true;
	public static boolean ENABLE_LOAD_BALANCING;
	public static int LOAD_BALANCING_WEIGHT;
	public static volatile String ROUTING_NODE_NAME;
	public static String DEFAULT_ROUTING_URL;
	public static int CONNECT_RETRY_COUNT;
	public static long CONNECT_RETRY_INTERVAL;
	public static long CONNECT_ATTEMPT_INTERVAL;
	public static boolean ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING;
	public static long GLOBAL_SUBSCRIPTION_EXPIRATION;
	public static int ROUTING_THREADS;
	public static int HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS;
	public static int HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS;

	public static String[] ROUTING_EXT_FACTORIES;
	public static String[] ROUTING_EXT_PROPFILES;
	

	public static String[] CLIENT_CONTEXT_FACTORY;

	public static int CONNECT_IDLE_TIMEOUT;
	public static int RECOVERY_RECONNECT_TIMEOUT;
	public static long CLIENT_RECONNECT_TIMEOUT;
	public static long ACKEXCHANGE_TIMEOUT;
	public static long INDOUBT_TIMEOUT;
	public static long INDOUBT_RECONNECT_INTERVAL;
	public static long ROUTING_TIMEOUT;

	public static boolean DISABLE_ACKEXCHANGE;
	public static boolean DISABLE_QR_RECOVERY; // disable Queue Routing
												// Recovery, i.e. QR AckExchange
	public static boolean DISABLE_INDOUBT_RECONNECT;

    /** interval at which the broker tries to reconnect lost cluster links */
    public static int CLUSTER_RECONNECT_INTERVAL;

	public static int CLUSTER_CONNECT_TIMEOUT;

    public static int CLUSTER_PING_INTERVAL = 30000;
    /**
     * How often do we check other brokers in the cluster are still alive?
     * The value is in seconds.
     */
    public static int CLUSTER_BROKER_PING_INTERVAL;
    /**
     * For how long should we wait for other end to respond to ping request
     * before assuming that the other end is dead or unreachable?
     * The value is in milliseconds.
     * User may disable this feature by setting this value to zero. 
     */
    public static int CLUSTER_PING_TIMEOUT;
    /** minimum allowed ping timeout (in msecs) */
    public static int CLUSTER_PING_TIMEOUT_MIN = 5000;
	
	/*
		Configuration attributes for distributing and circulating distributed group subscriptions.
	
		DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION:
			If this is TRUE then collecting and sending the local group subscription names around is disabled.
			
		GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL:
			Interval of time between maintenance cycles.
			
		GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL:
			Interval of time between group membership updates sent.
			
		GROUP_SUBSCRIPTIONS_RECEIVER_IDLE_TIMEOUT:
			amount of idle timeout period after which we consider the peer to have disappeared
		
		GROUP_SUBSCRIPTIONS_CIRCULATION_TIME_LIMIT:
		    time limit for a circulation
		
	*/
	public static boolean DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION = false;
	public static int GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL = 60;
	public static int GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL = 2*GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL;
	public static int GROUP_SUBSCRIPTIONS_RECEIVER_IDLE_TIMEOUT = 2*GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL;
	/**
	 * Initial values derived the same way as in loadConfig: 60, 120, 240 and 30.
	 */
	public static int GROUP_SUBSCRIPTIONS_CIRCULATION_TIME_LIMIT = Math.min(GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL, 30);

    // How often do we check Broker Queue and Subscriber Flow Control Monitors
	public static int BROKER_FC_MONITOR_INTERVAL;

    /** how often the cluster's flow control monitor runs (seconds); set from the cluster's attribute */
	public static int CLUSTER_FC_MONITOR_INTERVAL = 15;

    /** class name of the JDBC driver of the SQL message store, "" when the store is not SQL */
	public static String JDBC_DRIVER = "";

    /** default value for how often do we check Queue and Durable Subscriber Flow Control */
	public static int CLIENT_DEFAULT_FC_MONITOR_INTERVAL = 60;

    /** minimum flow control monitor interval (in seconds) */
    public static int CLIENT_DEFAULT_FC_MONITOR_INTERVAL_MIN = 5;
    
	
	public static final byte GENERAL_SECURITY = 1;
	public static final byte QOP_SECURITY = 2;

	public static final short TXN_SUCCESS = 0;
	public static final short TXN_PARAM_ERR = 1;
	public static final short TXN_NOT_FOUND = 2;
	public static final short TXN_SEQ_ERR = 3;
	public static final short TXN_ABORT = 4;
	public static final short TXN_REQDATA_ERR = 5;
	public static final short TXN_ACC_VIOL = 6;
	public static final short TXN_INDEX_ALREADY_EXISTS = 7;
	public static final short TXN_DATABASE_EXCEPTION = 8;
	public static final short TXN_INVALID_DATA = 9;
	public static final short TXN_INDICES_NOT_SUPPORTED = 10;
	public static final short TXN_XA_DUPLICATE_XID = 11;
	public static final short TXN_XA_NO_XID = 12;
	
	/**
	 * Path to store message log files.
	 */
	public static volatile String LOG_PATH;
	
	/**
	 * Path to store broker users/groups/acls.
	 */
	public static String SECURITY_PATH;
	/**
	 * filename 1 for message log.
	 */
	public static volatile String LOG_FILE_1;  
	/**
	 * filename 2 for message log.
	 */
	public static volatile String LOG_FILE_2;  
	/**
	 * full path filename prefix for txn log files.
	 */
	public static volatile String TXN_FILE_FULLPATH_PREFIX;
	/**
	 * filename prefix for txn log files.
	 */
	public static final String TXN_FILENAME_PREFIX = "Txn";  
	/**
	 * Path to store txn log files.
	 */
	public static volatile String TXN_FILE_PATH;

	/**
	 * Size of block written to log file.
	 */
	public static int LOG_BLOCK_SIZE;
	/**
	 * number of blocks buffered to accumulate before writing to log-file; each block is LOG_BLOCK_SIZE.
	 */
	public static int LOG_BUFFERED_BLOCKS = 16;

	/**
	 * Flag specifying whether log should be synchronous.
	 */
	public static boolean LOG_FORCE_SYNC = true;

	public static String LOG_OPEN_MODE = "rwd"; // used by Java RandomAccessFile API when opening log files
	public static int LOG_FLUSH_DELAY = 5;

	public static boolean LOG_NATIVE_FILE = false;

	/**
	 * Maximum size of each of the two recovery log files.
	 */
	public static long MAX_LOG_FILE_SIZE;
	public static float LOG_NOTIFY_FACTOR;
	public static int TXN_BUFFER_SIZE = 32768;
	public static int TXN_SECONDARY_THREADS;
	
	/**
	 * Number of primary threads allowed at a given time
	 * Only what is configured here can be in process at one time.
	 */
	public static int TXN_PRIMARY_THREADS;

	/**
	 * Number of threads allowed to flush at a given time
	 * Only what is configured here can be in process at one time.
	 */
	public static int TXN_FLUSH_THREADS;
	

	/**
	 * Whether publish requests of a txn session are processed in parallel.
	 */
	public static boolean TXN_PARALLEL_PUBLISH;
	
	/**
	 * Idle timeout for transactional session.
	 */
	public static int TXN_IDLE_TIMEOUT;
	
	/** exit code for exit due to server error */
	public static final int ERROR_EXIT_CODE = 1;

	/** used to run multiple instances of broker */
	public static int SERVICE_START_LOCAL_NUM = 0;
	public static String[] SERVICE_START_LOCALS = null;
	public static String[] SERVICE_CONFIG_PATH = null;

	
	///////////////////////////////////////////////////////////////
	// Start HTTP specific configuration
	//
	public static boolean ENABLE_HTTP = false; // default is disabled HTTP service
	public static int HTTP_PORT = 80; // default is port 80
	public static int HTTP_CONNECTION_TIMEOUT = 30; // inactive connection timeout in seconds
	
	/**
	 * Attributes for debugging specific areas of the broker.
	 * 
	 * <ul>
	 * 	<li><code>DEBUG_NAME</code> Format is Key:1,2,3,17 where Key is the class name to debug and the numbers are comma seperated consts found in the class.</li>
	 * 	<li><code>DEBUG_CALLBACK</code>Format is MQsg_type:classname and a CallBack class must be created with callback method. These are called when any exception or trap occurs with specific message type.</li>
	 * </ul>
	 */
	
	public static volatile String DEBUG_NAME;
	public static volatile String DEBUG_CALLBACK;
	/**
	 * Default metrics refresh interval.
	 */
	public static final int METRICS_REFRESH_INTERVAL_DEFAULT = 20;
	/**
	 * The minimum metrics refresh interval.
	 */
	public static final int METRICS_REFRESH_INTERVAL_MIN = 5;  // in seconds
	public static final int METRICS_REFRESH_INTERVAL_MAX = 60;  // in seconds
    /**
     * Metrics refresh interval.
     */
	public static int METRICS_REFRESH_INTERVAL;

	/**
	 * Default interval for metric collection and sampling.
	 */
	public static final int METRICS_COLLECTION_INTERVAL_DEFAULT = 10;
	
	public static final int METRICS_COLLECTION_INTERVAL_MIN = 5;  // in seconds
	public static final int METRICS_COLLECTION_INTERVAL_MAX = 20;  // in seconds
	/**
	 * Metrics collection and sampling interval.
	 */
	public static int METRICS_COLLECTION_INTERVAL;

    /**
     * How often do we publish monitoring information? The value is in seconds.
     * User may disable monitoring by setting this value to zero.
     */
	public static int METRICS_MONITOR_INTERVAL = 0;
	public static boolean METRICS_MONITOR_CONNECTION = true;
	/**
	 * Constants defining string values for StatsMonitor connection.
	 */
	public static final String METRICS_MONITOR_APPID = "StatsMonitor";
	public static final int METRICS_MONITOR_APPID_SCODE = SubjectUtil.computeSCode(METRICS_MONITOR_APPID, 0, METRICS_MONITOR_APPID.length());
	/** flag determining if broker should publish metrics as events in addition to StatsMonitor subjects */
	public static boolean METRICS_MONITOR_EVENTS = false;
	/** output (file/stdout) to which metrics should be written, null = use StatsMonitor client */
	public static volatile String METRICS_MONITOR_OUTPUT = null;
	/**
	 * Stats available under this prefix.
	 */
	public static final String STATS_PREFIX = "$SYS.stats";
	/** which metrics should be log */
	public static final String METRICS_ENABLE_DEFAULT = "NONE";
	public static volatile String METRICS_ENABLE;
	
	public static int DEBUG_METRICS_DISPLAY_INTERVAL;
	public static int DEBUG_METRICS_COLLECTION_INTERVAL_SECS;
	
	public static boolean ENABLE_PUBLISH_TIMES = false;  // enable publish timestamps

	/** default socket type **/
	public static String DEFAULT_SOCKET_TYPE = prAccessor.getString("STR073");  // default socket identifier

	public static String   ALT_SOCKET_TYPE = null;      // alternate socket type
	public static int      ALT_SOCKET_PORT = 0;         // alternate socket port

	// definitions for SSL Socket implementation
	public static String  SSL_PROVIDER_CLASS = null;
	public static String  SSL_CERTIFICATE_CHAIN = null;
	public static String  SSL_CERTIFICATE_CHAIN_FORM = null;
	public static String  SSL_PRIVATE_KEY = null;
	public static String  SSL_PRIVATE_KEY_PASSWORD = null;
	public static String  SSL_CIPHER_SUITES = null;
	public static String  SSL_CA_CERTIFICATES_DIR = null;
	public static String  SSL_TLS_PREFERRED_PROTOCOLS = null;
	public static String  SSL_CLIENT_AUTHENTICATION = null;
	public static String  SSL_DEBUG = null;

	public static boolean SSL_DO_CRL_CHECKING = false;         // set by "DO_CRL_CHECKING"
	public static boolean SSL_ENABLE_TLSV1_ONLY = false;       // set by "ENABLE_TLSV1_ONLY"
	public static boolean SSL_ENABLE_SSLV3_ONLY = false;       // set by "ENABLE_SSLV3_ONLY"

	/**
	 * Attributes for HTTP tunneling proxy configuration. Parameters are a full
	 * tunnel URL, or just the host name string and a port value, and maybe a
	 * protocol.
	 */
	public static volatile String TUNNELING_PROXY_URL = null;
	public static volatile String PROXY_HOST = null;
	public static volatile String PROXY_PORT = null;
	public static volatile String PROXY_PROTOCOL = null;
	
	/**
	 * Maintain some connection tunneling proxy configuration stuff. -
	 * TUNNELING_PROXY_URL is the raw URL from the broker properties; -
	 * PROXY_HOST is DNS name or IP address as a String, not yet resolved; -
	 * PROXY_PORT is a String number value for the port; -
	 * PROXY_PROTOCOL is the protocol of the proxy URL.
	 */
	
	public static volatile String PROXY_USER_NAME = null;
	public static volatile String PROXY_PASSWORD = null;

	/**
	 * The following are for WS-Security config
	 * USERNAMETOKEN_USERNAME is the UserNameToken UserName string.
	 * 
	 * USERNAMETOKEN_PASSWORD is the UserNameToken Password string.
	 */
	public static volatile String WS_SECURITY_UT_USER;
	public static volatile String WS_SECURITY_UT_PASSWORD;
	public static boolean WS_SECURITY_DSIG_PREFIXLIST_REQUIRED = false;

	public static int WS_RM_SEQUENCE_CONTROL_THREADS = 5;

    /**
     * Enable / disable the ability for the HTTP connector to perform detailed
     * logging of the HTTP requests and responses. This is for debugging
     * purposes primarily and also for verbose test case logging.
     */
	public static volatile String HTTP_DEBUG = null;
	public static boolean HTTP_DEBUG_DEFAULT = false;

	static volatile String HTTP_MIN_THREADS = null;

	static volatile String HTTP_MAX_THREADS = null;

	static volatile String HTTP_THREAD_IDLE_TIMEOUT = null;
	public static final long HTTP_THREAD_IDLE_TIMEOUT_DEFAULT = 60000;  // 60 seconds

	public static volatile String HTTP_CONNECTION_CLEANUP_INTERVAL = null;

	static volatile String HTTP_CLIENT_IDLE_TIMEOUT = null;

	static volatile String HTTP_CLIENT_READ_TIMEOUT = null;

	static volatile String HTTP_BROKER_READ_TIMEOUT = null;

	public static volatile String DOMAIN_SUFFIX_SEARCH_ORDER = null;
	// End HTTP specific configuration
	///////////////////////////////////////

	public static int SOCKET_QUEUE_LENGTH;

	/** number of acceptors that we can handle **/
	public static int NUM_ACCEPTORS;
	public static String[] IP_OR_HOSTS = null;
	public static String[] ACCEPTOR_PORTS = null;
	public static String[] ACCEPTOR_PROTOCOLS = null;
	public static String[] ACCEPTOR_NAMES = null;
	public static String[][] ACCEPTOR_HTTP_X_PROTOCOLS = null;
	public static String[][] ACCEPTOR_HTTP_X_FACTORIES = null;
	public static String[][] ACCEPTOR_HTTP_X_PROPFILES = null;

    /**
     * The acceptor setup overwrites this with the index it finds for the interbroker acceptor.
     */
    public static int INTERBROKER_ACCEPTOR = 1; /*
	 * when initializing the acceptors, we set this property to the index we
	 * find when searching for an acceptor that we know is for interbroker
	 * connections
	 */

	static final int MFR_SERVER_TIMEOUT_SEC = 30;
	static final String MFR_SERVER_ID = prAccessor.getString("STR074");

	/**
	 * -1 means no limit. loadConfig replaces it only with a value of zero or more.
	 */
	public static volatile int MAX_CONNECTIONS = -1;
	/** Maximum number of sessions that can be created for a connection; -1 means no limit */
	public static int MAX_SESSIONS_PER_CONNECTION = -1;
	
	/**
	 * Maximum number of temporary queues that can be created for a session. By
	 * default this parameter has no limit.
	 */
	public static int MAX_TEMPORARY_QUEUES_PER_SESSION = -1;
	
	/**
	 * Connection ids are kept within the positive int range.
	 */
	static final long MAX_CONNECTION_ID = Integer.MAX_VALUE;
	static int CONNECTION_ID_BLOCK_SIZE = 256;
	static int PAYLOAD_CHUNK_SIZE = 64 * 1024; // used as agentpayload buffer size
	static boolean ASYNCHRONOUS_REPLICATION = false;

	static boolean DEBUG_FT_CONNECTIONS = false;

	public static final String DEAD_MESSAGE_QUEUE = "SonicMQ.deadMessage";
	public static final String SYS_EVENT_PREFIX = "$SYS.broker.";
	public static final String UNDELIVERED_MESSAGE_EVENT_SUFFIX = "undelivered";
	public static final String QUEUE_STATUS_EVENT_SUFFIX = "dmqstatus";
	public static final String LOG_STATUS_EVENT_SUFFIX = "logstatus";
	public static final String PUB_PAUSE_EVENT_SUFFIX = "pubpause";
	public static final String PUB_RESUME_EVENT_SUFFIX = "pubresume";
	public static final String SEND_PAUSE_EVENT_SUFFIX = "sendpause";
	public static final String SEND_RESUME_EVENT_SUFFIX = "sendresume";

	/**
	 * JMS undelivered properties defined by broker server JMS property that
	 * indicates that when a message expires, preserve the message on the
	 * dead-message-queue (DMQ). By default messages that expire are discarded.
	 */
	public static final String PRESERVE_UNDELIVERED = "JMS_SonicMQ_preserveUndelivered";
	
	/** JMS property indicating the destination of this message */
	public static final String DESTINATION_UNDELIVERED = "JMS_SonicMQ_destinationUndelivered";

	/** JMS property indicating notification on expire of this message */
	public static final String NOTIFY_UNDELIVERED = "JMS_SonicMQ_notifyUndelivered";

	/**
	 * JMS property indicating the reason for the message being undelivered.
	 * Some legal values of such a property are:
	 * <ul>
	 * <li>
	 * ExpiredReason </li>
	 * <li>
	 * DeliveryCountExceededReason</li>
	 * </uL> The value of the undelivered reason is defined with DeadMessage
	 * constants.
	 */
	static final String UNDELIVERED_REASON_CODE = "JMS_SonicMQ_undeliveredReasonCode";

	/**
	 * JMS property indicating a time stamp for undelivered moved/copied to the
	 * DMQ.
	 */
	static final String UNDELIVERED_TIME_STAMP = "JMS_SonicMQ_undeliveredTimestamp";

	/**
	 * JMS property indicating the original message delivery time, this is used
	 * when delayed delivery queue is implemented.
	 */
	public static final String DELIVERY_TIME_PROPERTY = "JMSDeliveryTime";

	/**
	 * JMS property indicating the final destination of this message, a message
	 * that goes through different routes, it has different ultimate delivery
	 * destination.
	 */
	public static final String ULTIMATE_DELIVERY_ADDRESS = "JMS_SonicMQ_ultimateDeliveryAddress";

	/**
	 * (for intra-broker) JMS property indicating the actual subscribers of this
	 * message destined to a single broker.
	 */
	public static final String ULTIMATE_DELIVERY_SUBSCRIBERS = "JMS_SonicMQ_ultimateDeliverySubscribers";

	/**
	 * (for intra-node) JMS property indicating the routing nodes through which
	 * the message traversed during routing.
	 */
	public static final String ULTIMATE_DELIVERY_ROUTING_NODE = "JMS_SonicMQ_ultimateDeliveryRoutingNode";

	/**
	 * JMS property indicating the broker name of the undelivered message.
	 */
	static final String UNDELIVERED_BROKER_NAME = "JMS_SonicMQ_undeliveredBrokerName";
	
	/**
	 * JMS property indicating the node name of the undelivered message.
	 */
	static final String UNDELIVERED_NODE_NAME = "JMS_SonicMQ_undeliveredNodeName";
	
	/**
	 * JMS property indicating the reason of the undelivered message with
	 * explanation.
	 */
	static final String UNDELIVERED_REASON_REASON_ADDED_TO_DMQ = "JMS_SonicMQ_undeliveredReasonAddedToDMQ";

	/**
	 * JMS property containing a description text string as to the reason a
	 * message has been moved to the Dead Message Queue.
	 */
	public static final String UNDELIVERED_EXPLANATION_TEXT = "JMS_SonicMQ_undeliveredExplanationText";

	/*
	 * Settings for the internal flow to disk flag This is a tri state flag has
	 * values: 0 - use the broker log broker setting 1 - always on 2 - always
	 * off
	 */
	public static final int FLOW_TO_DISK_USE_BROKER_SETTING = 0;
	public static final int FLOW_TO_DISK_ON = 1;
	public static final int FLOW_TO_DISK_OFF = 2;

	/**
	 * Name of the routing queue.
	 */
	public static final String ROUTING_QUEUE = "SonicMQ.routingQueue";

	public static final String DELAYED_DELIVERY_QUEUE = "SonicMQ.delayedDeliveryQueue";

	public static boolean XONCE_RECOVERY = true;
	/**
	 * If TRUE(default) then set TCP_NODELAY option on sockets (turn off Nagle algorithm)
	 */
	public static boolean TCP_NODELAY = true;
	/**
	 * If TRUE, then do not use NIO.
	 */
	public static boolean DISABLE_NIO = true;
	/**
	 * interval in ms to pause between send operations in broker's tcp
	 * connection with client
	 */
	public static long BROKER_SEND_DELAY = 5;

	private static boolean standAlone = false; /*
												 * if set to true, this means
												 * that the JVM is being run as
												 * a tool (eg. DBTool) rather
												 * than a regular server thing.
												 */

	static int REMOTE_RESTORE_THREAD_CAP = 100;

    ///////////////////////////////////////////////
    //
    // some constants for setting Agent.IO buffer sizes
    //
    public static int MAX_SEND_IO_BUFFER_SIZE = SessionConfig.MAX_SEND_IO_BUFFER_SIZE;
    public static int MIN_SEND_IO_BUFFER_SIZE = SessionConfig.MIN_SEND_IO_BUFFER_SIZE;
    public static int INITIAL_SEND_IO_BUFFER_SIZE = SessionConfig.INITIAL_SEND_IO_BUFFER_SIZE;
    public static int SOCKET_MIN_SEND_BUFFER_SIZE = SessionConfig.SOCKET_MIN_SEND_BUFFER_SIZE;
    public static int SOCKET_MAX_SEND_BUFFER_SIZE = SessionConfig.SOCKET_MAX_SEND_BUFFER_SIZE;
    public static int SOCKET_INITIAL_SEND_BUFFER_SIZE = SessionConfig.SOCKET_INITIAL_SEND_BUFFER_SIZE;
    
    public static int MAX_RCV_IO_BUFFER_SIZE = SessionConfig.MAX_RCV_IO_BUFFER_SIZE;
    public static int MIN_RCV_IO_BUFFER_SIZE = SessionConfig.MIN_RCV_IO_BUFFER_SIZE;
    public static int INITIAL_RCV_IO_BUFFER_SIZE = SessionConfig.INITIAL_RCV_IO_BUFFER_SIZE;
    public static int SOCKET_MIN_RCV_BUFFER_SIZE = SessionConfig.SOCKET_MIN_RCV_BUFFER_SIZE;
    public static int SOCKET_MAX_RCV_BUFFER_SIZE = SessionConfig.SOCKET_MAX_RCV_BUFFER_SIZE;
    public static int SOCKET_INITIAL_RCV_BUFFER_SIZE = SessionConfig.SOCKET_INITIAL_RCV_BUFFER_SIZE;


    /**
     * The following constants define the levels of logging supported by the
     * Broker. The levels have the same numerical design as java.util.logging,
     * to maintain consistency in the documentation. Note, however, that there
     * is a disconnect in that there is no "OFF" level supported.
     */
    public final static int UNKNOWN  = 0;
    public final static int SEVERE   = 1;
    public final static int WARNING  = 2;
    public final static int INFO     = 3;
    public final static int CONFIG   = 4;
    public final static int FINE     = 5;
    public final static int FINER    = 6;
    public final static int FINEST   = 7;
    /**
     * TRACE shares its value with FINEST, so the two levels cannot be told apart.
     */
    public final static int TRACE    = 7;

    // JSSE key and trust store settings passed on to connections
    private static volatile String JSSE_KEYSTORE_KEY_ALIAS;
    private static volatile String JSSE_KEYSTORE_KEY_PASSWORD;
    private static volatile String JSSE_KEYSTORE_LOCATION;
    private static volatile String JSSE_KEYSTORE_PASSWORD;
    private static volatile String JSSE_KEYSTORE_TYPE;
    private static volatile String JSSE_TRUSTSTORE_LOCATION;
    private static volatile String JSSE_TRUSTSTORE_PASSWORD;
    private static volatile String JSSE_TRUSTSTORE_TYPE;
    private static volatile String JSSE_TRUSTMANAGER;
    private static volatile String JSSE_KEYMANAGER;

    public static boolean ENABLE_CHECKSUM = false;
    public static boolean ENABLE_COMPRESSION = true;
    public static String COMPRESSION_FACTORY = SessionConfig.COMPRESSION_FACTORY;


    /**
     * Logs a message through the broker component context.
     */
    public static void logMessage(String a_message, int severity) {
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(a_message, severity);
    }
    public static void logMessage(String a_message, Throwable a_t, int severity) {
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(a_message, a_t, severity);
    }
    public static void logMessage(Throwable a_t, int severity) {
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(a_t, severity);
    }



	/**
	 * Loads all broker configuration parameters from properties file.
	 * 
	 * @param brokerProps
	 *            Hastable Properties to load from.
	 * @param onInitialStartup not used
	 * 
	 * @return true, if successful, false, otherwise
	 * @see Hashtable
	 */
	public static boolean loadConfig(Properties brokerProps, boolean onInitialStartup) {
		
		// Guard against reloading: once a properties table has been set, later calls return true
		// at once and change nothing, even if brokerProps differs. The table is set before any
		// value is parsed, so a load that fails partway still counts as loaded here.
		if (Config.getProperties() != null)
			return true;

        // static initializer for SessionAgent to load configuration, including
        // compression and checksum features, as well as setting debug state
		SessionConfig.IN_BROKER = true;
        SessionConfig.sessionLoadConfig();

		Config.FILE_SEPARATOR = System.getProperties().getProperty("file.separator");
		
		boolean success = false;
		
		try {
			Config.setProperties(brokerProps);
			
			boolean fail = false;

			///////////////////////////////////////////////////////////////
			// Begin loading broker specific properties
			//

			/* start of non-broker specific configuration */
			SessionConfig.setMaxMsgSize(getIntProperty("MAX_MSG_SIZE", SessionConfig.MAX_MSG_SIZE_BROKER_DEFAULT));
			HTTP_DEBUG  = getProperty("HTTP_DEBUG", String.valueOf(HTTP_DEBUG_DEFAULT), brokerProps);
			CONTROL_NUMBER = getProperty("CONTROL_NUMBER", CONTROL_NUMBER);
			EVALUATION_MODE = getBooleanProperty("EVALUATION_MODE", EVALUATION_MODE);
			
			/* start of broker specific configuration */
			PROVISION_SPI_CLASSNAME = getProperty("PROVISION_SPI_CLASSNAME", PROVISION_SPI_CLASSNAME_DEFAULT);
			if(PROVISION_SPI_CLASSNAME != null) PROVISION_SPI_CLASSNAME = PROVISION_SPI_CLASSNAME.trim();
			
            PROVISION_SPI_INTERVAL = getIntProperty("PROVISION_SPI_INTERVAL", PROVISION_SPI_INTERVAL_DEFAULT);
			
            if(ProvisionMonitor.DEBUG)
            {
                System.out.println("#### PROVISION_SPI_CLASSNAME = " + Config.PROVISION_SPI_CLASSNAME + "; PROVISION_SPI_INTERVAL = " + Config.PROVISION_SPI_INTERVAL);
            }
			
			// define name of this broker
			BROKER_NAME = getProperty("BROKER_NAME", BROKER_NAME);

			// The internal broker user name always follows BROKER_NAME, replacing the BROKER_APPID
			// default. It is null if no broker name is configured.
			BROKER_UID = BROKER_NAME; 
			BROKER_PWD = getProperty("BROKER_PASSWORD", BROKER_PWD);

			// By default, do not use this.
			USE_DYNAMIC_HOST_BINDING = getBooleanProperty("USE_DYNAMIC_HOST_BINDING", false);

            // security must be a boolean but defaults to false
	        ENABLE_SECURITY = getBooleanProperty("ENABLE_SECURITY", ENABLE_SECURITY);
	        // With security off, all dependent security flags are forced off, whatever the
	        // properties file says.
	        if (! ENABLE_SECURITY)
	        {
	        	ENABLE_QOPSECURITY = false;
	        	ENABLE_ACCESS_MEDIATION = false;
	        	SET_JMSXUSERID = false;
	        }
	        else
	        {
	            // security advanced qop features must also be a boolean
	            ENABLE_QOPSECURITY = getBooleanProperty("ENABLE_QOP_SECURITY", ENABLE_QOPSECURITY);
	            // access mediation is always on with security
	            ENABLE_ACCESS_MEDIATION = true;
	            // security JMSXUserIDset must also be a boolean but defaults to false
	            SET_JMSXUSERID = getBooleanProperty("SET_JMSXUSERID", SET_JMSXUSERID);
	        }

	 		// Only the exact upper-case words NONE, INTEGRITY and PRIVACY are recognised. Any
	 		// other value logs a warning and falls back to 0.
	 		String qopDesc = getProperty("DEFAULT_QOP", "NONE");
	 		if (qopDesc.equals("NONE")) {
	 			DEFAULT_QOP = 0;   // JMS_SONICMQ_NONE;
	 		} else
	 		if (qopDesc.equals("INTEGRITY")) {
	 			DEFAULT_QOP = 1;   // JMS_SONICMQ_INTEGRITY
	 		} else
	 		if (qopDesc.equals("PRIVACY")) {
	 			DEFAULT_QOP = 2;   // JMS_SONICMQ_PRIVACY
	 		} else {
	 			logMessage(prAccessor.getString("STR075"), WARNING);
	 			DEFAULT_QOP = 0;
	 		}

	 		ENABLE_ACL_CHECK_AT_RESTORE = getBooleanProperty("ENABLE_ACL_CHECK_AT_RESTORE", false);

	 		// licensed features
	 		BrokerLicenseMgr lm = (BrokerLicenseMgr) brokerProps.get("LICENSE_MANAGER");
			// Without a license manager, routing and HTTP direct stay disabled and the product
			// name is kept.
			ENABLE_ROUTING = lm != null && lm.isRoutingAllowed();
			
			ENABLE_HTTP_DIRECT = lm != null && lm.isHTTPDirectAllowed();

			// HTTP direct clients get their contexts from the client context factories (class
			// names, comma separated); without one HTTP direct stays disabled.
			String ccFactories = getProperty("CLIENT_CONTEXT_FACTORY", "com.bradetec.net.http.HttpClientContextFactory");
			CLIENT_CONTEXT_FACTORY = ccFactories.length() == 0 ? null : ccFactories.split("\\s*,\\s*");
			if (ENABLE_HTTP_DIRECT && CLIENT_CONTEXT_FACTORY == null) {
				logMessage(prAccessor.getString("HTTP_DIRECT_CCFACTORY_NOT_SPECIFIED"), WARNING);
				ENABLE_HTTP_DIRECT = false;
			}

			PRODUCT_NAME = lm != null ? lm.getProductName() : Config.PRODUCT_NAME;
			
            // note whether we're starting "active" or "backup"
	        FT_START_ACTIVE = getBooleanProperty("START_ACTIVE", FT_START_ACTIVE);
	        if (FT_START_ACTIVE)
	        {
	            logMessage(prAccessor.getString("START_ACTIVE"), WARNING);
	        }
			
            // a system property may override the configured start-active setting
            try
            {
                // A SecurityException from reading the system property is swallowed, and the
                // configured value stays. A system property that equals the configured value is
                // applied silently.
                String value = System.getProperty(Config.FT_START_ACTIVE_PROPERTY);
                // Boolean.valueOf treats anything other than "true", ignoring case, as false.
                // Because of the null check below, a missing property does not force false.
                boolean propvalue = Boolean.valueOf(value).booleanValue();
                if (value != null && propvalue != FT_START_ACTIVE)
                {
                    String warning = prAccessor.getString("START_ACTIVE_SYSPROP");
                    Object[] v = {value};
                    warning = prMessageFormat.format(warning, v);
                    logMessage(warning, WARNING);
                    FT_START_ACTIVE = propvalue;
                }
            }
            catch (SecurityException ex)
            {}

            DUAL_ACTIVE_RESOLUTION = getProperty("DUAL_ACTIVE_RESOLUTION");
            DUAL_ACTIVE_RESOLUTION_METRICS_PARAM = getProperty("DUAL_ACTIVE_RESOLUTION_METRICS", "broker.messages.Delivered,broker.messages.Received");
            
			FT_FAILURE_DETECT_CALLBACK = getProperty("FAILURE_DETECT_CALLBACK");
			FT_REPLICATE_PERSISTENT = getBooleanProperty("REPLICATE_PERSISTENT",false);

			// specified in seconds in brokerProps files, but becomes MS here
			FT_FAILURE_DETECT_TIMEOUT = 1000 * getLongProperty("FAILURE_DETECT_TIMEOUT", 0);
			FT_CONNECT_TIMEOUT = 1000 * getIntProperty("CONNECT_TIMEOUT", 30);
			FT_PING_INTERVAL = 1000 * getLongProperty("PING_INTERVAL", 30);
			FT_PING_TIMEOUT = 1000 * getIntProperty("PING_TIMEOUT", 60);
            if (FT_PING_TIMEOUT > 0)
            {
                // A timeout of zero or less skips this block and is kept as configured. Any
                // positive value is raised to at least FT_PING_TIMEOUT_MIN ms.
                FT_PING_TIMEOUT = Math.max(FT_PING_TIMEOUT, FT_PING_TIMEOUT_MIN);
                // The ping interval is capped at half the timeout, so at least two pings fit into
                // one timeout period. For example, a 60 s timeout gives 60000 ms and an interval
                // of at most 30000 ms.
                if (FT_PING_INTERVAL > FT_PING_TIMEOUT>>1) FT_PING_INTERVAL = FT_PING_TIMEOUT>>1;
            }
        
			FT_RETRY_INTERVAL = 1000 * getLongProperty("RETRY_INTERVAL", 180);
			REPLICATION_CHUNK_SIZE = getIntProperty("REPLICATION_CHUNK_SIZE", REPLICATION_CHUNK_SIZE_DEFAULT);
			
			String preferredActive = getProperty("PREFERRED_ACTIVE", "Primary");
			FT_PREFERRED_ACTIVE = preferredActive.equalsIgnoreCase("Backup") ? FT_BACKUP : FT_PRIMARY;
			FT_REPLICATE_NON_PERSISTENT = getBooleanProperty("FT_REPLICATE_NON_PERSISTENT", FT_REPLICATE_NON_PERSISTENT);

			// how to store the persistent data
			DATABASE_STORE_TYPE = getProperty("DATABASE_STORE_TYPE", "Embedded");
			
			MQSTORE_DB_CONNECT = getProperty("MQSTORE_DB_CONNECT", MQSTORE_DB_CONNECT);

			// when the ISQs need to be cleaned up
			DB_MSG_CLEAN_THRESHOLD = getIntProperty("DB_MSG_CLEAN_THRESHOLD", DB_MSG_CLEAN_THRESHOLD);

			// when the ISQs need to be culled of expired messages
			EXP_MSG_CLEAN_THRESHOLD = getIntProperty("EXP_MSG_CLEAN_THRESHOLD", EXP_MSG_CLEAN_THRESHOLD);

			// how many records can be culled in one database batch transaction
			DB_COMMIT_BATCH_SIZE = getIntProperty("DB_COMMIT_BATCH_SIZE", DB_COMMIT_BATCH_SIZE);

			// how many records can be culled in one transaction
			DB_CLEANUP_BATCH_SIZE = getIntProperty("DB_CLEANUP_BATCH_SIZE", DB_CLEANUP_BATCH_SIZE);

			DB_FORCE_SYNC = getBooleanProperty("DB_FORCE_SYNC", DB_FORCE_SYNC);

			// The file separator is always appended, so LOG_PATH ends with a separator and the log
			// file names below can be concatenated directly.
			LOG_PATH = getProperty("RECOVERY_LOG_PATH", "./log") + FILE_SEPARATOR;
			
			MAX_LOG_FILE_SIZE = getLongProperty("RECOVERY_LOG_MAX_FILE_SIZE", 1000000L);			
			LOG_BLOCK_SIZE = getIntProperty("RECOVERY_LOG_BLOCK_SIZE", 8192);
			LOG_BUFFERED_BLOCKS = getIntProperty("RECOVERY_LOG_BUFFERED_BLOCKS", LOG_BUFFERED_BLOCKS);
			LOG_OPEN_MODE = getProperty("RECOVERY_LOG_OPEN_MODE", LOG_OPEN_MODE);
			LOG_FORCE_SYNC = getBooleanProperty("RECOVERY_LOG_FORCE_SYNC", LOG_FORCE_SYNC);
			LOG_FLUSH_DELAY = getIntProperty("RECOVERY_LOG_FLUSH_DELAY", LOG_FLUSH_DELAY);
			
			LOG_QUEUE_SIZE = getIntProperty("RECOVERY_LOG_QUEUE_SIZE", LOG_QUEUE_SIZE);
			LOG_FLUSH_PRIORITY_BOOST = getIntProperty("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", LOG_FLUSH_PRIORITY_BOOST);
			LOG_NOTIFY_FACTOR = getFloatProperty("RECOVERY_LOG_NOTIFY_FACTOR", 0.5f);
			ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION = getBooleanProperty("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION);

			// warnings about backlogging sessions missing lock attempts
			BACKLOGGED_SESSION_SKIP_WARN_INTERVAL = getLongProperty("BACKLOGGED_SESSION_SKIP_WARN_INTERVAL", -1); 
			BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT = getIntProperty("BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT", -1); 

			SOCKET_QUEUE_LENGTH = getIntProperty("SOCKET_QUEUE_LENGTH", 50);

			OUTPUT_QUEUE.loadConfig();

			GUAR_QUEUE.loadConfig();

			WAIT_QUEUE.loadConfig();

			ACKNOWLEDGE_MONITOR_INTERVAL = getIntProperty("ACKNOWLEDGE_MONITOR_INTERVAL", ACKNOWLEDGE_MONITOR_INTERVAL);
			
			PTP_GUAR_MSG_BUFFER_LIMIT_CHECK = getBooleanProperty("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", false);

			MAX_SEND_IO_BUFFER_SIZE = getIntProperty("AGENT_SENDER_OUTPUT_BUFFER_SIZE", MAX_SEND_IO_BUFFER_SIZE);
			MIN_SEND_IO_BUFFER_SIZE = getIntProperty("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE", MIN_SEND_IO_BUFFER_SIZE);
			INITIAL_SEND_IO_BUFFER_SIZE = getIntProperty("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE", INITIAL_SEND_IO_BUFFER_SIZE);

			MAX_RCV_IO_BUFFER_SIZE = getIntProperty("AGENT_LISTENER_INPUT_BUFFER_SIZE", MAX_RCV_IO_BUFFER_SIZE);
			MIN_RCV_IO_BUFFER_SIZE = getIntProperty("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE", MIN_RCV_IO_BUFFER_SIZE);
			INITIAL_RCV_IO_BUFFER_SIZE = getIntProperty("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE", INITIAL_RCV_IO_BUFFER_SIZE);

			SOCKET_MAX_SEND_BUFFER_SIZE = getIntProperty("TCP_SEND_BUFFER_SIZE", SOCKET_MAX_SEND_BUFFER_SIZE);
			SOCKET_MIN_SEND_BUFFER_SIZE = getIntProperty("TCP_MIN_SEND_BUFFER_SIZE", SOCKET_MIN_SEND_BUFFER_SIZE);
			SOCKET_INITIAL_SEND_BUFFER_SIZE = getIntProperty("TCP_INITIAL_SEND_BUFFER_SIZE", SOCKET_INITIAL_SEND_BUFFER_SIZE);

			SOCKET_MAX_RCV_BUFFER_SIZE = getIntProperty("TCP_RECEIVE_BUFFER_SIZE", SOCKET_MAX_RCV_BUFFER_SIZE);
			SOCKET_MIN_RCV_BUFFER_SIZE = getIntProperty("TCP_MIN_RCV_BUFFER_SIZE", SOCKET_MIN_RCV_BUFFER_SIZE);
			SOCKET_INITIAL_RCV_BUFFER_SIZE = getIntProperty("TCP_INITIAL_RCV_BUFFER_SIZE", SOCKET_INITIAL_RCV_BUFFER_SIZE);

			PS_DB_QUEUE_SIZE = getIntProperty("PS_DB_QUEUE_SIZE", PS_DB_QUEUE_SIZE);
			DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL = getIntProperty("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL", DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL);
			PRESERVE_NON_DURABLE_WHEN_STOPPED = getBooleanProperty("PRESERVE_NON_DURABLE_WHEN_STOPPED", false);
			REDELIVERY_BATCH_SIZE = getIntProperty("REDELIVERY_BATCH_SIZE", REDELIVERY_BATCH_SIZE);
			THROTTLE_PUBS_DURING_RESTORE = getBooleanProperty("THROTTLE_PUBS_DURING_RESTORE", THROTTLE_PUBS_DURING_RESTORE);
			RESTORE_MSGS_COUNT = getIntProperty("RESTORE_MSGS_COUNT", RESTORE_MSGS_COUNT);
			RESTORE_MSGS_FC_COUNT = getIntProperty("RESTORE_MSGS_FC_COUNT", RESTORE_MSGS_FC_COUNT);

            // this default is the constant for flow-to-disk (FTD) initial value; 
            // it could be changed using broker ini and ctrl commands.
            FLOW_TO_DISK = getBooleanProperty("FLOW_TO_DISK", FLOW_TO_DISK_DEFAULT);
			FLOW_TO_DISK_NOTIFY = getBooleanProperty("FLOW_TO_DISK_NOTIFY", FLOW_TO_DISK_NOTIFY_DEFAULT);
            
            // this default is the constant for flow-to-disk (FTD) discardable behavior initial value; 
            // it could be changed using broker ini and ctrl commands.
            FLOW_TO_DISK_DISCARDABLE = getBooleanProperty("FLOW_TO_DISK_DISCARDABLE", FLOW_TO_DISK_DISCARDABLE_DEFAULT);
            
            CHECK_DB_SIZE_ON_PUBLISH = getBooleanProperty("CHECK_DB_SIZE_ON_PUBLISH", CHECK_DB_SIZE_ON_PUBLISH);
            
			EXP_MSG_CLEAN_POLL_INTERVAL = getIntProperty("EXP_MSG_CLEAN_POLL_INTERVAL", EXP_MSG_CLEAN_POLL_INTERVAL);
			SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL = getIntProperty("SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL", SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL);
			SLOW_SUBSCRIBER_NOTIFY_THRESHOLD = getLongProperty("SLOW_SUBSCRIBER_NOTIFY_THRESHOLD", SLOW_SUBSCRIBER_NOTIFY_THRESHOLD);

			if (CHECK_DB_SIZE_ON_PUBLISH) {
				logMessage("CHECK_DB_SIZE_ON_PUBLISH is set to true", INFO);
			}

			SHARED_SUBS_RECOVERY_TIMEOUT = getLongProperty("SHARED_SUBS_RECOVERY_TIMEOUT", SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT);
			MAX_TOPIC_DB_SIZE = getIntProperty("MAX_TOPIC_DB_SIZE", MAX_TOPIC_DB_SIZE);
			
			TOPIC_DB_SIZE_RESTART_THRESHOLD = getIntProperty("TOPIC_DB_SIZE_RESTART_THRESHOLD", TOPIC_DB_SIZE_RESTART_THRESHOLD);

			MAX_FTD_MEMORY_SIZE = getIntProperty("MAX_FTD_MEMORY_SIZE", MAX_FTD_MEMORY_SIZE);

			PTP_DB_QUEUE_SIZE = getIntProperty("PTP_DB_QUEUE_SIZE", PTP_DB_QUEUE_SIZE);
			PTP_DB_DELETEOP_SIZE = getIntProperty("PTP_DB_DELETEOP_SIZE", PTP_DB_DELETEOP_SIZE);
			PTP_DB_ASYNC_RETRIEVEOP_SIZE = getIntProperty("PTP_DB_ASYNC_RETRIEVEOP_SIZE", PTP_DB_ASYNC_RETRIEVEOP_SIZE);

			// in case database external and access is through 3rd party synchronous driver
			PTP_ENABLE_SYNCSIZE_MONITOR = getBooleanProperty("PTP_DB_ENABLE_SYNCSIZE_MONITOR", false);

			// whether queue messages are flagged as redelivered after a broker restart
			PTP_REDELIVERED_ON_BROKER_RESTART = getBooleanProperty("PTP_REDELIVERED_ON_BROKER_RESTART", false);

			ENABLE_DYNAMIC_QUEUE_CLEANUP = getBooleanProperty("ENABLE_QUEUE_CLEANUP", true);
			QUEUE_CLEANUP_INTERVAL = getLongProperty("QUEUE_CLEANUP_INTERVAL", 600);
			QUEUE_DELIVERY_THREADS = getIntProperty("QUEUE_DELIVERY_THREADS", 10);
			
			MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE = getIntProperty("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
			MAX_TEMPORARY_QUEUE_SIZE = getIntProperty("MAX_TEMPORARY_QUEUE_SIZE", MAX_TEMPORARY_QUEUE_SIZE);

			MAX_QMSG_SAVER_ASYNC_CACHE_SIZE = getIntProperty("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", DFLT_MAX_QMSG_SAVER_ASYNC_CACHE_SIZE);

            DISCONNECTED_PENDING_SAVE_THRESHOLD = getIntProperty("DISCONNECTED_PENDING_SAVE_THRESHOLD", DISCONNECTED_PENDING_SAVE_THRESHOLD);
            DISCONNECTED_PENDING_MAX_QUEUE_SIZE = getIntProperty("DISCONNECTED_PENDING_MAX_QUEUE_SIZE", DISCONNECTED_PENDING_MAX_QUEUE_SIZE);

            FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD = getIntProperty("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD);
            FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE = getIntProperty("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);

	        DELAYED_DELIVERY_INTERVAL = getIntProperty("DELAYED_DELIVERY_INTERVAL", DELAYED_DELIVERY_INTERVAL);

			// the counterpart system property has precedence
            //	-D SonicMQ.BROKER_MAX_DELIVERY_COUNT
            //      if no -D property, use broker.ini 
			int maxDeliveryCount = Integer.getInteger(Config.BROKER_MAX_DELIVERY_COUNT_PROPERTY, BROKER_MAX_DELIVERY_COUNT).intValue();
			if (maxDeliveryCount <= 0) /* check broker.ini */
			{
				maxDeliveryCount = getIntProperty("BROKER_MAX_DELIVERY_COUNT", 0);
			}
			// The clamp makes the narrowing cast below lossless. For example, 300 becomes 127 and
			// -5 becomes 0.
			maxDeliveryCount = maxDeliveryCount < 0   ? 0   : maxDeliveryCount;
			maxDeliveryCount = maxDeliveryCount > 127 ? 127 : maxDeliveryCount;
			
			BROKER_MAX_DELIVERY_COUNT = ((byte) maxDeliveryCount);

            DMQ_NOTIFY_FACTOR = getFloatProperty("DMQ_NOTIFY_FACTOR", 0.85f);

			FLOW_CONTROL_NOTIFY_SIZE = getIntProperty("FLOW_CONTROL_NOTIFY_SIZE", FLOW_CONTROL_NOTIFY_SIZE);
			
			TXN_BUFFER_SIZE = getIntProperty("TXN_BUFFER_SIZE", TXN_BUFFER_SIZE);
			TXN_PRIMARY_THREADS = getIntProperty("TXN_PRIMARY_THREADS", 10);
			TXN_SECONDARY_THREADS = getIntProperty("TXN_SECONDARY_THREADS", 1);
			TXN_FLUSH_THREADS = getIntProperty("TXN_FLUSH_THREADS", 1);
			TXN_PARALLEL_PUBLISH = getBooleanProperty("TXN_PARALLEL_PUBLISH", true);
			TXN_IDLE_TIMEOUT= getIntProperty("TXN_IDLE_TIMEOUT", 0);
			if (TXN_IDLE_TIMEOUT < 0) {
				TXN_IDLE_TIMEOUT = 0;
			}

			// Proxy Tunnel configuration parameters
			TUNNELING_PROXY_URL = getProperty("TUNNELING_PROXY_URL");
			// The host, port and protocol come only from the URL. They stay null when no URL is
			// given, so no proxy is passed on to connections.
			if (TUNNELING_PROXY_URL != null)
			{
			    IHttpProxyConfig pConfig = new HttpProxyConfig(TUNNELING_PROXY_URL, null, null);
			    PROXY_HOST     = pConfig.getHost();
			    PROXY_PORT     = Integer.toString(pConfig.getPort());
			    PROXY_PROTOCOL = pConfig.getProtocol();
			}
			PROXY_USER_NAME = getProperty("PROXY_USER_NAME");
			PROXY_PASSWORD = getProperty("PROXY_PASSWORD");

			// WS security config.
			WS_SECURITY_UT_USER = getProperty("USERNAMETOKEN_USERNAME");
			WS_SECURITY_UT_PASSWORD = getProperty("USERNAMETOKEN_PASSWORD");
			WS_SECURITY_DSIG_PREFIXLIST_REQUIRED = getBooleanProperty("WS_SIGNATURE_PREFIXLIST_REQUIRED", WS_SECURITY_DSIG_PREFIXLIST_REQUIRED);

			WS_RM_SEQUENCE_CONTROL_THREADS = getIntProperty("SEQUENCE_CONTROL_THREADS", WS_RM_SEQUENCE_CONTROL_THREADS);

			DOMAIN_SUFFIX_SEARCH_ORDER = getProperty("DOMAIN_SUFFIX_SEARCH_ORDER");
			// An empty value is treated as unset, so no empty entry is copied into the connection
			// properties.
			if (DOMAIN_SUFFIX_SEARCH_ORDER != null && DOMAIN_SUFFIX_SEARCH_ORDER.equals("")) {
				DOMAIN_SUFFIX_SEARCH_ORDER = null;
			}

			// Other miscellaneous attributes
			TCP_NODELAY = getBooleanProperty("TCP_NODELAY", true);
			DISABLE_NIO = getBooleanProperty("DISABLE_NIO", true);
			ENABLE_CHECKSUM = getBooleanProperty("ENABLE_CHECKSUM", false);
			BROKER_SEND_DELAY = getLongProperty("BROKER_SEND_DELAY", BROKER_SEND_DELAY);

			// Client connection control attributes
			int value = getIntProperty("MAX_CONNECTIONS", -100);
			if (value >= 0)
			{
				MAX_CONNECTIONS = value;
			}
			value = getIntProperty("MAX_SESSIONS_PER_CONNECTION", -100);
			if (value >= 0)
			{
				MAX_SESSIONS_PER_CONNECTION = value;
			}
			value = getIntProperty("MAX_TEMPORARY_QUEUES_PER_SESSION", -100);
			if (value >= 0)
			{
				MAX_TEMPORARY_QUEUES_PER_SESSION = value;
			}

			CONNECTION_ID_BLOCK_SIZE = getIntProperty("CONNECTION_ID_BLOCK_SIZE", CONNECTION_ID_BLOCK_SIZE);
			
			// other connected broker attributes
			BROKER_CONNECT_TIMEOUT = getIntProperty("BROKER_CONNECT_TIMEOUT",
					BROKER_CONNECT_TIMEOUT);

			// the ping timeout is configured in seconds and kept here in milliseconds
			BROKER_PING_TIMEOUT = 1000 * getIntProperty("BROKER_PING_TIMEOUT", BROKER_PING_TIMEOUT / 1000);
            // Unlike the timeout, this value is read as-is with no unit conversion, so it is
            // compared in ms against the ms timeout.
            BROKER_PING_INTERVAL = getIntProperty("BROKER_PING_INTERVAL", BROKER_PING_INTERVAL);
            // A zero or negative timeout keeps the interval as configured. A positive timeout is
            // raised to BROKER_PING_TIMEOUT_MIN and limits the interval to half of it.
            if (BROKER_PING_TIMEOUT > 0) {
                BROKER_PING_TIMEOUT = Math.max(BROKER_PING_TIMEOUT, BROKER_PING_TIMEOUT_MIN);
                BROKER_PING_INTERVAL = updatePingInterval(BROKER_PING_INTERVAL, BROKER_PING_TIMEOUT);
            }
            
			// connect ping timeout to clients. This includes connections from other brokers.
			CONNECT_PING_TIMEOUT = getIntProperty("CONNECT_PING_TIMEOUT", 
			                                      CONNECT_PING_TIMEOUT);
			
            // Queue and Durable Subscriber flow control monitoring
			CLIENT_DEFAULT_FC_MONITOR_INTERVAL = getIntProperty("CLIENT_DEFAULT_FC_MONITOR_INTERVAL", CLIENT_DEFAULT_FC_MONITOR_INTERVAL);
            if (CLIENT_DEFAULT_FC_MONITOR_INTERVAL != 0) {
                CLIENT_DEFAULT_FC_MONITOR_INTERVAL = Math.max(CLIENT_DEFAULT_FC_MONITOR_INTERVAL, CLIENT_DEFAULT_FC_MONITOR_INTERVAL_MIN);
            }

			// default routing node name
			ROUTING_NODE_NAME = getProperty("ROUTING_NODE_NAME", "");

            ROUTING_THREADS = getIntProperty("ROUTING_THREADS", 10);
            HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS = getIntProperty("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", 10);
            HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS = getIntProperty("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", 0);
			 
			CONNECT_RETRY_COUNT = getIntProperty("CONNECT_RETRY_COUNT", 1);
			CONNECT_RETRY_INTERVAL = getLongProperty("CONNECT_RETRY_INTERVAL", 30);
			CONNECT_ATTEMPT_INTERVAL = getLongProperty("CONNECT_ATTEMPT_INTERVAL", 30);

			CONNECT_IDLE_TIMEOUT = getIntProperty("CONNECT_IDLE_TIMEOUT", 5 * 60);
			RECOVERY_RECONNECT_TIMEOUT = getIntProperty("RECOVERY_RECONNECT_TIMEOUT", 60);

			CLIENT_RECONNECT_TIMEOUT = getLongProperty("CLIENT_RECONNECT_TIMEOUT", 600);

			// Read in seconds and stored in ms. The default of 36000 s becomes 36,000,000 ms,
			// which is 10 hours.
			INDOUBT_TIMEOUT = getLongProperty("INDOUBT_TIMEOUT", 10 * 60 * 60);
			INDOUBT_TIMEOUT *= 1000;
			// The default is 300 s, which becomes 300,000 ms.
			INDOUBT_RECONNECT_INTERVAL = getLongProperty("INDOUBT_RECONNECT_INTERVAL", 20 * 60 / 4);
			INDOUBT_RECONNECT_INTERVAL *= 1000;

			ROUTING_TIMEOUT = getLongProperty("ROUTING_TIMEOUT", 2 * 60 * 60);

			// The default is 120 s, which becomes 120,000 ms.
			ACKEXCHANGE_TIMEOUT = getLongProperty("ACKEXCHANGE_TIMEOUT", 2 * 60);
			ACKEXCHANGE_TIMEOUT *= 1000;

			DISABLE_ACKEXCHANGE = getBooleanProperty("DISABLE_ACKEXCHANGE", false);
			DISABLE_QR_RECOVERY = getBooleanProperty("DISABLE_QR_RECOVERY", false);

			// Turning off queue routing recovery also turns off the ack exchange, whatever
			// DISABLE_ACKEXCHANGE says.
			if (DISABLE_QR_RECOVERY) {
				DISABLE_ACKEXCHANGE = true;
			}

			DISABLE_INDOUBT_RECONNECT = getBooleanProperty("DISABLE_INDOUBT_RECONNECT", false);

			CLUSTER_RECONNECT_INTERVAL = getIntProperty("CLUSTER_RECONNECT_INTERVAL", 10);
			
			CLUSTER_CONNECT_TIMEOUT = 1000 * getIntProperty("CLUSTER_BROKER_CONNECT_TIMEOUT", 30);
			// The same CLUSTER_BROKER_PING_INTERVAL property feeds two fields: this one in ms, and
			// CLUSTER_BROKER_PING_INTERVAL below in seconds. Only the ms copy is adjusted by the
			// timeout.
			CLUSTER_PING_INTERVAL = 1000 * getIntProperty("CLUSTER_BROKER_PING_INTERVAL", 30);
            CLUSTER_BROKER_PING_INTERVAL = getIntProperty("CLUSTER_BROKER_PING_INTERVAL", 30);
            CLUSTER_PING_TIMEOUT = 1000 * getIntProperty("CLUSTER_BROKER_PING_TIMEOUT", 60); // 60 seconds * 1000
            // A zero timeout turns cluster pinging off and leaves the interval untouched. A
            // positive one is raised to at least 5000 ms.
            if (CLUSTER_PING_TIMEOUT > 0) {  // NOT <= 0
                CLUSTER_PING_TIMEOUT = Math.max(CLUSTER_PING_TIMEOUT, CLUSTER_PING_TIMEOUT_MIN);
                CLUSTER_PING_INTERVAL = updatePingInterval(CLUSTER_PING_INTERVAL, CLUSTER_PING_TIMEOUT);
            }

			DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION = getBooleanProperty("DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION", false);

			// in seconds
			GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL         = getIntProperty("GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL", 60);
			// The default follows the maintenance interval that was just loaded, not the static
			// initial value.
			GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL         = getIntProperty("GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL", 2*GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL);
			// These two values are derived, not read from a property. With the defaults, 60 s
			// maintenance gives a 120 s circulation, a 240 s idle timeout and a 30 s limit.
			GROUP_SUBSCRIPTIONS_RECEIVER_IDLE_TIMEOUT        = 2*GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL;
			GROUP_SUBSCRIPTIONS_CIRCULATION_TIME_LIMIT       = Math.min(GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL, 30);

			BROKER_FC_MONITOR_INTERVAL = getIntProperty("FC_MONITOR_INTERVAL", 15);
			CLUSTER_FC_MONITOR_INTERVAL = BROKER_FC_MONITOR_INTERVAL;
			JDBC_DRIVER = getProperty("JDBC_DRIVER", getProperty("INDEXED_TXN_JDBC_DRIVER", ""));

			ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING = getBooleanProperty("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", false);
			GLOBAL_SUBSCRIPTION_EXPIRATION = getLongProperty("GLOBAL_SUBSCRIPTION_EXPIRATION", 0); 


			// remote broker monitor settings
			REMOTE_BROKER_CONNECT_TIMEOUT = getIntProperty("REMOTE_BROKER_CONNECT_TIMEOUT", REMOTE_BROKER_CONNECT_TIMEOUT);
			REMOTE_BROKER_MONITOR_TIMEOUT = getIntProperty("REMOTE_BROKER_MONITOR_TIMEOUT", REMOTE_BROKER_MONITOR_TIMEOUT);
			REMOTE_BROKER_MONITOR_INTERVAL = getIntProperty("REMOTE_BROKER_MONITOR_INTERVAL", REMOTE_BROKER_MONITOR_INTERVAL);

			// replication attribute
			ASYNCHRONOUS_REPLICATION = getBooleanProperty("ASYNCHRONOUS_REPLICATION", ASYNCHRONOUS_REPLICATION);

			Object primary = getProperties().get("PRIMARY_CONFIG_ELEMENT_REF");
			Object backup = getProperties().get("BACKUP_CONFIG_ELEMENT_REF");

			// determine whether we replicate or not based on licensing
			REPLICATED = primary != null || backup != null;
			// lm is not checked for null here, unlike the license reads above. Reaching this line
			// with a replication element configured therefore needs a LICENSE_MANAGER entry in the
			// properties.
			if (REPLICATED && ! lm.isFaultToleranceAllowed()) {
				REPLICATED = false;
				String warning = MessageFormat.format(prAccessor.getString("REPLICATION_NOT_SUPPORTED"), lm.getProductName());
				logMessage(warning, WARNING);
			}

            // if we're replicated then XONCE_RECOVERY is always true
			if (REPLICATED) {
				// For replication, recovery must be exactly once in finite time.

				XONCE_RECOVERY = true;
				// A configured backup element ref means this broker is the primary. The presence
				// of the BACKUP ref, not the PRIMARY ref, sets PRIMARY to true.
				PRIMARY = backup != null;
			} else {
				// at least once allow or disallow
				XONCE_RECOVERY = getBooleanProperty("XONCE_RECOVERY", XONCE_RECOVERY);
			}

			// interbroker and load balancing; interbroker (a cluster) only where the licence allows it
			ENABLE_INTERBROKER = getBooleanProperty("ENABLE_INTERBROKER", false) && lm != null && lm.isInterbrokerAllowed();
			ENABLE_LOAD_BALANCING = getBooleanProperty("ENABLE_LOAD_BALANCING", ENABLE_INTERBROKER);
			LOAD_BALANCING_WEIGHT = getIntProperty("LOAD_BALANCING_WEIGHT", 1);
			// Weights below 1 are stored as 0, not as 1.
			if (LOAD_BALANCING_WEIGHT < 1) {
				LOAD_BALANCING_WEIGHT = 0;
			}

			// Get configured HTTP attributes.
			HTTP_MIN_THREADS            = getProperty("HTTP_MIN_THREADS", HTTP_MIN_THREADS);
			HTTP_MAX_THREADS            = getProperty("HTTP_MAX_THREADS", HTTP_MAX_THREADS);
			HTTP_THREAD_IDLE_TIMEOUT    = getProperty("HTTP_THREAD_IDLE_TIMEOUT", HTTP_THREAD_IDLE_TIMEOUT);
			
            HTTP_CLIENT_IDLE_TIMEOUT    = getProperty("HTTP_CLIENT_IDLE_TIMEOUT", HTTP_CLIENT_IDLE_TIMEOUT);
			HTTP_CLIENT_READ_TIMEOUT    = getProperty("HTTP_CLIENT_READ_TIMEOUT", HTTP_CLIENT_READ_TIMEOUT);
			HTTP_BROKER_READ_TIMEOUT    = getProperty("HTTP_BROKER_READ_TIMEOUT", HTTP_BROKER_READ_TIMEOUT);
			
			// The value is converted back to a String, so HTTP consumers receive it in the same
			// form as the other HTTP settings.
			HTTP_CONNECTION_CLEANUP_INTERVAL = Long.toString(getLongProperty("HTTP_CONNECTION_CLEANUP_INTERVAL", 60000));

			// SSL socket specific property values
			SSL_PROVIDER_CLASS           = getProperty("SSL_PROVIDER_CLASS");
			ProgressSslSocketFactory.SSL_PROVIDER_CLASS = SSL_PROVIDER_CLASS;
			
			SSL_DEBUG                    = getProperty("SSL_DEBUG", "false");
			// Only the text "true", ignoring case and surrounding spaces, enables SSL debug output
			// in the socket factory.
			ProgressSslSocketFactory.DEBUG = SSL_DEBUG.trim().equalsIgnoreCase("true");

			SSL_CERTIFICATE_CHAIN        = getProperty("SSL_CERTIFICATE_CHAIN");
			
			SSL_CERTIFICATE_CHAIN_FORM   = getProperty("SSL_CERTIFICATE_CHAIN_FORM");
			
			SSL_PRIVATE_KEY              = getProperty("SSL_PRIVATE_KEY");
			
		    SSL_PRIVATE_KEY_PASSWORD     = getProperty("SSL_PRIVATE_KEY_PASSWORD");
			
		    SSL_CA_CERTIFICATES_DIR      = getProperty("SSL_CA_CERTIFICATES_DIR");
			     
			 SSL_CIPHER_SUITES          = getProperty("SSL_CIPHER_SUITES"); 
			                               
		    SSL_TLS_PREFERRED_PROTOCOLS  = getProperty("SSL_TLS_PREFERRED_PROTOCOLS");
				    
		    JSSE_KEYSTORE_KEY_ALIAS	    = getProperty("JSSE_KEYSTORE_ALIAS");  
		    
		    JSSE_KEYSTORE_KEY_PASSWORD	  = getProperty("JSSE_KEYSTORE_KEY_PASSWORD"); 
		    
		    JSSE_KEYSTORE_LOCATION	      = getProperty("JSSE_KEYSTORE_LOCATION");       
		    JSSE_KEYSTORE_PASSWORD	      = getProperty("JSSE_KEYSTORE_PASSWORD");       
		    JSSE_KEYSTORE_TYPE		      = getProperty("JSSE_KEYSTORE_TYPE");             
		    JSSE_TRUSTSTORE_LOCATION	  = getProperty("JSSE_TRUSTSTORE_LOCATION");        
		    JSSE_TRUSTSTORE_PASSWORD	  = getProperty("JSSE_TRUSTSTORE_PASSWORD");         
		    JSSE_TRUSTSTORE_TYPE	      = getProperty("JSSE_TRUSTSTORE_TYPE");             
		    JSSE_TRUSTMANAGER		      = getProperty("JSSE_TRUSTMANAGER"); 
		    JSSE_KEYMANAGER			      = getProperty("JSSE_KEYMANAGER");                   
	    
		    SSL_ENABLE_TLSV1_ONLY        = getBooleanProperty("ENABLE_TLSV1_ONLY", SSL_ENABLE_TLSV1_ONLY);
			SSL_ENABLE_SSLV3_ONLY        = getBooleanProperty("ENABLE_SSLV3_ONLY", SSL_ENABLE_SSLV3_ONLY);

	        SSL_DO_CRL_CHECKING    = getBooleanProperty("DO_CRL_CHECKING", SSL_DO_CRL_CHECKING);

	        METRICS_ENABLE = getProperty("METRICS_ENABLE", METRICS_ENABLE_DEFAULT);
	        
	        // Metric Monitors
			METRICS_REFRESH_INTERVAL = getIntProperty("METRICS_REFRESH_INTERVAL", METRICS_REFRESH_INTERVAL_DEFAULT);
			METRICS_COLLECTION_INTERVAL = getIntProperty("METRICS_COLLECTION_INTERVAL", METRICS_COLLECTION_INTERVAL_DEFAULT);
			METRICS_MONITOR_INTERVAL = getIntProperty("METRICS_MONITOR_INTERVAL", METRICS_MONITOR_INTERVAL);
			METRICS_MONITOR_CONNECTION = getBooleanProperty("METRICS_MONITOR_CONNECTION", METRICS_MONITOR_CONNECTION);
			METRICS_MONITOR_EVENTS = getBooleanProperty("METRICS_MONITOR_EVENTS", METRICS_MONITOR_EVENTS);
			METRICS_MONITOR_OUTPUT = getProperty("METRICS_MONITOR_OUTPUT", METRICS_MONITOR_OUTPUT);

			DEBUG_METRICS_DISPLAY_INTERVAL = getIntProperty("DEBUG_METRICS_DISPLAY_INTERVAL", 0);
			DEBUG_METRICS_COLLECTION_INTERVAL_SECS = getIntProperty("DEBUG_METRICS_COLLECTION_INTERVAL_SECS", 0);
			
			REMOTE_RESTORE_THREAD_CAP = getIntProperty("REMOTE_RESTORE_THREAD_CAP", REMOTE_RESTORE_THREAD_CAP);			
			
			//
			// Begin configuration for Clustered Queue Pre-fetch Parameters
			//
			CLUSTERED_Q_PREFETCH_COUNT = getIntProperty("CLUSTERED_Q_PREFETCH_COUNT", CLUSTERED_Q_PREFETCH_COUNT);
			CLUSTERED_Q_PREFETCH_THRESHOLD = getIntProperty("CLUSTERED_Q_PREFETCH_THRESHOLD", CLUSTERED_Q_PREFETCH_THRESHOLD);
			CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD = getIntProperty("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD", CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD);
			
			//
			// End configuration for Clustered Queue Pre-fetch Parameters
			//
			
			MAX_CONNECTIONS_PER_USER = getProperty("MAX_CONNECTIONS_PER_USER");

			MAX_CONNECTIONS_PER_USER_WARN_INTERVAL = getProperty("MAX_CONNECTIONS_PER_USER_WARN_INTERVAL");

			// reverse DNS lookup
			ENABLE_REVERSE_DNS_LOOKUP = getBooleanProperty("ENABLE_REVERSE_DNS_LOOKUP", true);
			
			LG_ENABLE = getBooleanProperty("ACTIONAL_INTERCEPTOR", LG_ENABLE);
			if (LG_ENABLE) {
				// Raw, untrimmed values are passed on. A missing key passes null.
				InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG", m_properties.get("INTERCEPTOR_DEBUG"));
				InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE", m_properties.get("EVENTS_LOG_FILE"));
				InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE", m_properties.get("PAYLOAD_CAPTURE"));
			}
            
			if (ENABLE_COMPRESSION)
			{
				// Called at load time, so the compression factory is created before any connection
				// uses it.
				CompressionFactory.getInstance(COMPRESSION_FACTORY);
			}
			
           // must be at the end right before success is set
			if (! fail)
  			{
				success = true;
  				CONFIGURED = true;
  			}
		}
	       catch(NumberFormatException e) {
			logMessage(prAccessor.getString("STR079"), WARNING);
		}
		
		// These assignments run after the try block, so they happen even when a
		// NumberFormatException ended loading early. If the failure came before RECOVERY_LOG_PATH
		// was read, LOG_PATH may still be null and the file names begin with "null".
		LOG_FILE_1 = LOG_PATH + "recoverylog1.bin";
		LOG_FILE_2 = LOG_PATH + "recoverylog2.bin";
		TXN_FILE_PATH = LOG_PATH;
		TXN_FILE_FULLPATH_PREFIX = TXN_FILE_PATH + TXN_FILENAME_PREFIX;
		
		return success;
	} /* loadConfig() */
    
    /**
	 * If pingTimeout is set to smaller than 2 * pingInterval, reset
	 * pingInterval to half the timeout period.
	 * 
	 * @param pingIntervalParam ping interval in ms
	 * @param timeout ping timeout in ms
	 * 
	 * @return new ping interval in ms
	 */
    private static int updatePingInterval(int pingIntervalParam, int timeout) {
        int pingInterval = pingIntervalParam;
        // If the ping timeout is set below 2*interval, reset pingInterval to half the timeout
        if (pingInterval > timeout>>1) pingInterval = timeout>>1;
        
        return pingInterval;
    } /* updatePingInterval() */
	
    /**
     * Debug settings are read from the given source, not from the broker properties. The names and
     * callbacks are parsed only after all the flags have been set.
     */
    public final static void loadDebugParameters(Properties a_source) {
            
			Config.DEBUG = getBooleanProperty("DEBUG", Config.DEBUG, a_source);

    	    // debug for DestinationSharing routines
	        Config.DS_DEBUG = getBooleanProperty("DS_DEBUG", false, a_source);
			
	        // debug connection-thread flags (only for the brave or the foolhardy!)
			Config.DEBUG_FT_CONNECTIONS = getBooleanProperty("DEBUG_FT_CONNECTIONS", Config.DEBUG_FT_CONNECTIONS, a_source);
			
			DebugState.setDebugThreadName(getBooleanProperty("DEBUG_THREAD_NAME", false, a_source));			

			Config.DEBUG_NAME = getProperty("DEBUG_NAME", null, a_source);

			DebugState.setDiagnosticLevel(getIntProperty("DEBUG_DIAGNOSTICS", 0, a_source));			

			Config.DEBUG_CALLBACK = getProperty("DEBUG_CALLBACK", null, a_source);
			
			// after updating Debugging attributes parse the new values
			SessionConfig.DEBUG_FILTERS = getProperty("DEBUG_FILTERS", "", a_source);
			SessionConfig.FLOW_DEBUG = getBooleanProperty("FLOW_DEBUG", SessionConfig.FLOW_DEBUG, a_source);
			
			// This parse must run after DEBUG_NAME is assigned above, so it sees the new value.
			DebugState.parse(Config.DEBUG_NAME);
			DebugState.parseCallbacks(Config.DEBUG_CALLBACK);
    	
	}
	
	/**
	 * Create an admin prefix given the UID and AppID.
	 * <code>"$ISYS.admin." + UID + "." + AppID</code>
	 */
	public final static String getAdminPrefix(String user_id, String application_id) {
		// The result has the form $ISYS.admin.uid.appid, with no trailing separator.
		return "$ISYS.admin."+user_id+"."+application_id;
	} /* getAdminPrefix() */               

	/**
	 * Given a subject extract the UID portion as <code>uid</code>.
	 * <pre>
	 * <code>sub.equals(RootSub.append(uid).append(topicname))</code>
	 * </pre>
	 * UID will always be the 2nd level of the "$ISYS.admin." prefix. The begin index
	 * is 12 in the subject string. If UID did contain "." then this would fail.
	 */
	public final static String getUidFromAdminSubject(ISubject sub) {
		String subject = sub.getSubjectString();
		// Index 12 is the length of "$ISYS.admin.". The uid ends at the next '.', so a uid that
		// contains '.' is cut short, and a subject with no later '.' throws.
		return subject.substring(12,subject.indexOf(".",12));
	} /* getUidFromAdminSubject() */

	/**
	 * Given a subject extract the AppID portion as <code>appid</code>.
	 * <pre>
	 * <code>sub.equals(RootSub.append(uid).append(appid).append(topicname))</code>
	 * </pre>
	 * AppID follows the UID in the "$ISYS.admin." prefix. If uid or appid
	 * did contain "." then this would fail.
	 */
	public final static String getAppidFromAdminSubject(ISubject sub) {
		String subject = sub.getSubjectString();
		// The search starts after the uid's separator. The appid must be followed by another '.',
		// or substring throws.
		int start = subject.indexOf(".",12)+1;
		return subject.substring(start,subject.indexOf(".",start));
	} /* getAppidFromAdminSubject() */	
	
	/**
	 * Returns the trimmed value of the named broker property, or null.
	 */
	public final static String getProperty(String name) {
		return getProperty(name, m_properties);
	} /* getProperty(3) */

	public final static String getProperty(String name, Properties properties) {
		// Values are trimmed. A key that is present but holds only spaces gives "", not null.
		String value = properties.getProperty(name);
		if (value == null)
			return null;
		return value.trim();
	} /* getProperty(3) */

	/**
	 * Returns the trimmed value of the named broker property, or the default.
	 */
	public final static String getProperty(String name, String defaultValue) {
		return getProperty(name, defaultValue, m_properties);
	} /* getProperty(4) */

	/**
	 * Returns the trimmed value of the named property, or the default.
	 */
	public final static String getProperty(String name, String defaultValue, Properties properties) {
		String value = properties.getProperty(name);
		if (value == null)
			return defaultValue;
		return value.trim();
	} /* getProperty(4) */

	/**
	 * Returns the named broker property as a boolean, or the default.
	 */
	public final static boolean getBooleanProperty(String name, boolean defaultValue) {
		return getBooleanProperty(name, defaultValue, m_properties);
	} /* getBooleanProperty(3) */

	/**
	 * Returns the named property as a boolean, or the default.
	 */
	public final static boolean getBooleanProperty(String name, boolean defaultValue, Hashtable properties) {
		// A value may be stored already typed, as a Boolean, or as a String. Any other type causes
		// a ClassCastException.
		Object value = properties.get(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();

		// Anything other than "true", ignoring case, yields false, not the default.
		return Boolean.valueOf(((String) value).trim()).booleanValue();
	} /* getBooleanProperty(4) */

	/**
	 * Returns the named broker property as a float, or the default.
	 */
	public final static float getFloatProperty(String name, float defaultValue) {
		return getFloatProperty(name, defaultValue, m_properties);
	}

	/**
	 * Returns the named property as a float, or the default.
	 */
	public final static float getFloatProperty(String name, float defaultValue, Hashtable properties) {
		Object value = properties.get(name);
		if (value == null)
			return defaultValue;
		// Non-Float numbers are parsed through their text form, so an Integer 5 yields 5.0f.
		if (value instanceof Float)
			return ((Float) value).floatValue();

		try  {
				return Float.parseFloat(String.valueOf(value).trim());
		}
		catch (NumberFormatException nfe) {
			throw createInvalidNumericError(name, nfe, value);
		} /* catch NumberFormatException */	
	} /* getFloatProperty(4) */

	/**
	 * Returns the named broker property as an int, or the default.
	 */
	public final static int getIntProperty(String name, int defaultValue) {
		return getIntProperty(name, defaultValue, m_properties);
	} /* getIntProperty(3) */

	/**
	 * Returns the named property as an int, or the default.
	 */
	public final static int getIntProperty(String name, int defaultValue, Hashtable properties) {
		Object value = properties.get(name);
		if (value == null)
			return defaultValue;
		// A Long or other non-Integer value goes through parseInt on its text. A value outside the
		// int range throws.
		if (value instanceof Integer)
			return ((Integer) value).intValue();

		try  {
				return Integer.parseInt(String.valueOf(value).trim());
		}
		catch (NumberFormatException nfe) {
			// The same exception is logged and then rethrown, so callers must still handle
			// NumberFormatException.
			throw createInvalidNumericError(name, nfe, value);
		} /* catch NumberFormatException */
	} /* getIntProperty(4) */

	/**
	 * Returns the named broker property as a long, or the default.
	 */
	public final static long getLongProperty(String name, long defaultValue) {
		return getLongProperty(name, defaultValue, m_properties);
	} /* getLongProperty(3) */

	/**
	 * Returns the named property as a long, or the default.
	 */
	public final static long getLongProperty(String name, long defaultValue, Hashtable properties) {
		Object value = properties.get(name);
		if (value == null)
			return defaultValue;
		// An Integer value goes through parseLong on its text, which succeeds.
		if (value instanceof Long)
			return ((Long) value).longValue();

		try  {
				return Long.parseLong(String.valueOf(value).trim());
		} /* try  */
		catch (NumberFormatException nfe) {
			throw createInvalidNumericError(name, nfe, value);
		} /* catch NumberFormatException */
	} /* getLongProperty(4) */

	/**
	 * Logs and returns invalid numeric property error.
	 *
	 * @param name name of property that was invalid
	 * @param nfe orignal parsing error
	 * @param value offending value
	 * @return NumberFormatException to throw
	 */
	private static NumberFormatException createInvalidNumericError(String name, NumberFormatException nfe, Object value) {
		// value is never null here, because the callers return the default before parsing a null
		// value.
		String[] obj = {name, value.toString()};

		logMessage(prMessageFormat.format(prAccessor.getString("INVALID_NUMERIC_PROPERTY"), obj), WARNING);
		return nfe;
	} /* createInvalidNumericError() */

	/** Returns the broker properties. */
	public final static Properties getProperties() {
		return m_properties;
	} /* getProperties() */

	/** Sets the broker properties. */
	public final static void setProperties(Properties props) {
		m_properties = props;
	} /* setProperties() */

	/** protected properties store */
	static volatile Properties m_properties;

	/**
	 * Puts the HTTP configuration information in a Hashtable:
	 * <ul>
	 * <li>HTTP_DEBUG</li>
	 * <li>HTTP_MIN_THREADS</li>
	 * <li>HTTP_MAX_THREADS</li>
	 * <li>HTTP_THREAD_IDLE_TIMEOUT</li>
	 * <li>HTTP_CLIENT_IDLE_TIMEOUT</li>
	 * <li>HTTP_CLIENT_READ_TIMEOUT</li>
	 * <li>HTTP_BROKER_READ_TIMEOUT</li>
	 * </ul>
	 *
	 * Only properties that have a value are put.
	 *
	 * @param properties Hashtable that receive the properties listed above.
	 */
	public static void getHTTPProperties(Hashtable properties) {
		if (HTTP_DEBUG != null)
		    properties.put("HTTP_DEBUG", HTTP_DEBUG);

		if (HTTP_MIN_THREADS != null)
		    properties.put("HTTP_MIN_THREADS", HTTP_MIN_THREADS);

		if (HTTP_MAX_THREADS != null)
		    properties.put("HTTP_MAX_THREADS", HTTP_MAX_THREADS);

		if (HTTP_THREAD_IDLE_TIMEOUT != null)
			properties.put("HTTP_THREAD_IDLE_TIMEOUT", HTTP_THREAD_IDLE_TIMEOUT);

		if (HTTP_CLIENT_IDLE_TIMEOUT != null)
			properties.put("HTTP_CLIENT_IDLE_TIMEOUT", HTTP_CLIENT_IDLE_TIMEOUT);

		if (HTTP_CLIENT_READ_TIMEOUT != null)
			properties.put("HTTP_CLIENT_READ_TIMEOUT", HTTP_CLIENT_READ_TIMEOUT);

		if (HTTP_BROKER_READ_TIMEOUT != null)
			properties.put("HTTP_BROKER_READ_TIMEOUT", HTTP_BROKER_READ_TIMEOUT);

	} /* getHTTPProperties() */

	public static void getSSLProperties(Hashtable properties) {

		String property = null;

        // Every string setting is copied only when it is set. The two TLS and SSL flags are always
        // put in, as "true" or "false".
        if (SSL_PROVIDER_CLASS != null)
            properties.put("SSL_PROVIDER_CLASS", SSL_PROVIDER_CLASS);

        if (SSL_DEBUG != null)
            properties.put("SSL_DEBUG", SSL_DEBUG);

        property = SSL_CERTIFICATE_CHAIN;
        if (property != null)
            properties.put("SSL_CERTIFICATE_CHAIN", property);

        property = SSL_CERTIFICATE_CHAIN_FORM;
        if (property != null)
            properties.put("SSL_CERTIFICATE_CHAIN_FORM", property);

        property = SSL_PRIVATE_KEY;
        if (property != null)
            properties.put("SSL_PRIVATE_KEY", property);

    		property = SSL_PRIVATE_KEY_PASSWORD;
        if (property != null)
            properties.put("SSL_PRIVATE_KEY_PASSWORD", property);

        property = SSL_CA_CERTIFICATES_DIR;
        if (property != null)
            properties.put("SSL_CA_CERTIFICATES_DIR", property);

        property = SSL_CIPHER_SUITES;
        if (property != null)
            properties.put("SSL_CIPHER_SUITES", property);

        property = SSL_TLS_PREFERRED_PROTOCOLS;
        if (property != null)
            properties.put("SSL_TLS_PREFERRED_PROTOCOLS", property);

    		property = JSSE_KEYSTORE_KEY_ALIAS;
        if (property != null)
            properties.put("JSSE_KEYSTORE_ALIAS", property); 
            
            property = JSSE_KEYSTORE_KEY_PASSWORD;
          if (property != null)
             properties.put("JSSE_KEYSTORE_KEY_PASSWORD", property); 
             
            property = JSSE_KEYSTORE_LOCATION; 
          if (property != null)
             properties.put("JSSE_KEYSTORE_LOCATION", property);      
         property = JSSE_KEYSTORE_PASSWORD;       
          if (property != null)
             properties.put("JSSE_KEYSTORE_PASSWORD", property);      
         property = JSSE_KEYSTORE_TYPE;	           
          if (property != null)
             properties.put("JSSE_KEYSTORE_TYPE", property);	         
         property = JSSE_TRUSTSTORE_LOCATION;         
          if (property != null)
             properties.put("JSSE_TRUSTSTORE_LOCATION", property);        
         property = JSSE_TRUSTSTORE_PASSWORD;         
          if (property != null)
             properties.put("JSSE_TRUSTSTORE_PASSWORD", property);        
         property = JSSE_TRUSTSTORE_TYPE;           
          if (property != null)
             properties.put("JSSE_TRUSTSTORE_TYPE", property);	        
         property = JSSE_TRUSTMANAGER;             
          if (property != null)
             properties.put("JSSE_TRUSTMANAGER", property);	          
         property = JSSE_KEYMANAGER;	             
          if (property != null)
             properties.put("JSSE_KEYMANAGER", property);	            

        property = SSL_ENABLE_TLSV1_ONLY ? "true" : "false";
        properties.put("ENABLE_TLSV1_ONLY", property);

        property = SSL_ENABLE_SSLV3_ONLY ? "true" : "false";
        properties.put("ENABLE_SSLV3_ONLY", property);

	} /* getSSLProperties() */

	/**
	 * Puts the connection information (SSL, HTTP, proxy and socket settings)
	 * in a Hashtable.
	 * 
	 * <p>
	 * If <code>properties</code> is <code>null</code>, this method returns without any action.
	 * 
	 * @param properties Hashtable that receive the properties.
	 */
	public static void getConnectionProperties(Hashtable properties) {

	    if (properties == null)
	       return;
	       
        // Get all SSL configuration data first
        getSSLProperties(properties);
        
         // Get configured HTTP attributes
        getHTTPProperties(properties);
	    
	    // Set tunneling proxy connection parameters if they were specified
        if( (PROXY_HOST != null) && (PROXY_PORT != null) ) {
	    
            properties.put("TUNNELING_PROXY_HOST", PROXY_HOST);
            properties.put("TUNNELING_PROXY_PORT", PROXY_PORT);
            properties.put("TUNNELING_PROXY_PROTOCOL", PROXY_PROTOCOL);

            if( PROXY_USER_NAME != null )
              properties.put("PROXY_USER_NAME", PROXY_USER_NAME);
            if( PROXY_PASSWORD != null )
              properties.put("PROXY_PASSWORD", PROXY_PASSWORD);
        }
	    
	    if (DOMAIN_SUFFIX_SEARCH_ORDER != null)
	    	properties.put("DOMAIN_SUFFIX_SEARCH_ORDER", DOMAIN_SUFFIX_SEARCH_ORDER);

	    // Socket settings are put in as typed Boolean and Integer objects, not Strings.
	    properties.put("TCP_NODELAY", new Boolean(Config.TCP_NODELAY));
	    properties.put("DISABLE_NIO", new Boolean(Config.DISABLE_NIO));
	    properties.put("SOCKET_MAX_RCV_BUFFER_SIZE", new Integer(Config.SOCKET_MAX_RCV_BUFFER_SIZE));
	    properties.put("SOCKET_INITIAL_RCV_BUFFER_SIZE", new Integer(Config.SOCKET_INITIAL_RCV_BUFFER_SIZE));
	    properties.put("SOCKET_MIN_RCV_BUFFER_SIZE", new Integer(Config.SOCKET_MIN_RCV_BUFFER_SIZE));
	    properties.put("SOCKET_MAX_SEND_BUFFER_SIZE", new Integer(Config.SOCKET_MAX_SEND_BUFFER_SIZE));
	    properties.put("SOCKET_INITIAL_SEND_BUFFER_SIZE", new Integer(Config.SOCKET_INITIAL_SEND_BUFFER_SIZE));
	    properties.put("SOCKET_MIN_SEND_BUFFER_SIZE", new Integer(Config.SOCKET_MIN_SEND_BUFFER_SIZE));

	} /* getConnectionProperties() */
	
	
    /**
     * Same as {@link #getXHTTPProperties(Hashtable, int)}.
     *
     * @param properties Hashtable that receive the properties.
     * @param index the index in the acceptors of the HTTP protocol to add
     * to properties.
     */
    public static void getHTTPXProperties(Hashtable properties, int index) {
        getXHTTPProperties(properties, index);
    }

	/**
	 * Puts the X/HTTP protocols, factories and property files configured for
	 * the acceptor at <code>index</code> into <code>properties</code>.
	 * 
	 * <p>
	 * Nothing is put if any of them is not configured for that acceptor, or
	 * if their counts differ.
	 * 
	 * @param properties
	 *            Hashtable to add X/HTTP protocols to.
     * @param index the index in the acceptors of the HTTP protocol to add
     * to properties.
	 */
    public static void getXHTTPProperties(Hashtable properties, int index) {

        String[][] acceptorHttpXProtocols = Config.ACCEPTOR_HTTP_X_PROTOCOLS;
        String[][] acceptorHttpXFactories = Config.ACCEPTOR_HTTP_X_FACTORIES;
        String[][] acceptorHttpXPropfiles = Config.ACCEPTOR_HTTP_X_PROPFILES;

        String[] httpXProtocols = null;
        String[] httpXFactories = null;
        String[] httpXPropfiles = null;

        //If the HTTP Protocol at index is one of the X/HTTP protocols
        if ((acceptorHttpXProtocols == null) || (acceptorHttpXProtocols[index] == null)
            || (acceptorHttpXFactories == null) || (acceptorHttpXFactories[index] == null)
            || (acceptorHttpXPropfiles == null) || (acceptorHttpXPropfiles[index] == null)) {

        	return;
        }

        httpXProtocols = acceptorHttpXProtocols[index];
        httpXFactories = acceptorHttpXFactories[index];
        httpXPropfiles = acceptorHttpXPropfiles[index];

        int numHttpXProtocols = httpXProtocols.length;

		// If for some reason the arrays are not the same length, then bail
		if (httpXFactories.length != numHttpXProtocols
				|| httpXPropfiles.length != numHttpXProtocols) {

			return;
		}

        properties.put("HTTP_X_PROTOCOLS", httpXProtocols);
        properties.put("HTTP_X_FACTORIES", httpXFactories);
        properties.put("HTTP_X_PROPFILES", httpXPropfiles);

    } /* getXHTTPProperties() */

	public final static String NO_SECURITY_MSG = prAccessor.getString("STR086") + prAccessor.getString("STR087");
	public final static String NO_INTERBROKER_MSG = prAccessor.getString("STR284")+ prAccessor.getString("STR285");
	
	public static void setStandAlone(boolean dbtool) {
		standAlone = dbtool;
	} /* setStandAlone() */

    /**
	   * enables the Actional interceptor (ACTIONAL_INTERCEPTOR property)
	   */
	  public static boolean LG_ENABLE = false;
	  // interceptor implementation class
	  public static String LG_SERVER_INTERCEPTOR_CLASS = "com.bradetec.interceptor.impls.actional.LGJMSServerInterceptor";
		
    /** default timeout for waiting for shared/durable subscriptions to recover */	
	  public static long SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT = 60000;  // 60 seconds

	  /** timeout for waiting for shared/durable subscriptions to recover */	
		public static long  SHARED_SUBS_RECOVERY_TIMEOUT = SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT;
		
		public static int MAX_MESSAGE_GROUPS = 128;
		
		/** MQTT delivery timeout */	
		public static long  MQTT_DELIVERY_TIMEOUT = 30000;
		
		/**
		 * Levels of the UID and AppID in the $ISYS.admin.UID.APPID prefix.
		 */
        public static final int ADMIN_PREFIX_UID_LEVEL = 2;
		 public static final int ADMIN_PREFIX_APPID_LEVEL = 3;
		
} // class Config
