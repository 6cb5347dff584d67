package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.management.MBeanNotificationInfo;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.DurableSubscriptionUtil;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FCEvent;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

public final class BrokerManagementNotificationsHelper {

    private static IComponentContext        m_mfContext;

    /**
     * Read once from the system property when the class loads. Setting the property later has no
     * effect until the class is loaded again.
     */
    private static final boolean            NOTIFY_SYSTEM_CONNECTIONS 
                    = Boolean.getBoolean("com.bradetec.mq.showSystemConns");
    
    // source local subcategories
    public static final String              CONNECTION_SUBCATEGORY  = "connection";
    public static final String              SESSION_SUBCATEGORY     = "session";
    public static final String              QUEUE_SUBCATEGORY       = "queue";

    public static final String              FLOWCONTROL_SUBCATEGORY = "flowcontrol";
    public static final String              STATE_SUBCATEGORY       = "state";

    // source remote subcategories
    public static final String              REMOTE_SUBSCRIPTION_SUBCATEGORY     = "globalSubscriptions";
    public static final String              MESSAGE_SUBCATEGORY                 = "message";
    public static final String              REPLICATION_SUBCATEGORY = "replication";
    
    // session notification types
    public static final String              SUBSCRIBE_NOTIFICATION_TYPE         = "Subscribe";
    public static final String              UNSUBSCRIBE_NOTIFICATION_TYPE       = "Unsubscribe";
    public static final String              SUBSCRIBER_PAUSE_NOTIFICATION_TYPE  = "SubscriberPause";
    public static final String              SUBSCRIBER_RESUME_NOTIFICATION_TYPE = "SubscriberResume";
    public static final String              START_RECEIVE_NOTIFICATION_TYPE     = "StartReceive";
    public static final String              END_RECEIVE_NOTIFICATION_TYPE       = "EndReceive";
    public static final String              ACKNOWLEDGEMENT_PAUSE_TYPE          = "AcknowledgementPause";
    
    // broker notification types
    public static final String              ACCEPTOR_STATUS_TYPE                = "AcceptorStatus";
    public static final String              PRIMARY_ACCEPTOR_STATUS_TYPE        = "PrimaryAcceptorStatus";
    public static final String              SUBSCRIPTION_TRIM_OP_INITIATED_TYPE = "SubscriptionTrimInvocationInitiated";
    public static final String              SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE = "SubscriptionTrimInvocationCancelled";
    public static final String              SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE = "SubscriptionTrimInvocationCompleted";
    public static final String              SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE
                                                                                = "SubscriptionMessagesTrimmedFromDB";
    
    // connection notification types
    public static final String              CONNECT_TYPE                        = "Connect";
    public static final String              RECONNECT_TYPE                      = "Reconnect";
    public static final String              DISCONNECT_TYPE                     = "Disconnect";
    public static final String              REJECT_TYPE                         = "Reject";
    public static final String              DROP_TYPE                           = "Drop";
    public static final String              REDIRECT_TYPE                       = "Redirect";

    // flow control notification types
    public static final String              PUBPAUSE_TYPE                       = "PubPause";
    public static final String              PUBRESUME_TYPE                      = "PubResume";
    public static final String              SENDPAUSE_TYPE                      = "SendPause";
    public static final String              SENDRESUME_TYPE                     = "SendResume";
    public static final String              RMBUFFERFULL_TYPE                   = "RMReorderBufferFull";
    public static final String              RMBUFFERAVAILABLE_TYPE              = "RMReorderBufferAvailable";

    public static final String              CLUSTER_CONNECTION_PAUSE_TYPE       = "ClusterConnectionPause";
    public static final String              CLUSTER_CONNECTION_RESUME_TYPE      = "ClusterConnectionResume";
    public static final String              ROUTING_CONNECTION_PAUSE_TYPE       = "RoutingConnectionPause";
    public static final String              ROUTING_CONNECTION_RESUME_TYPE      = "RoutingConnectionResume";
    public static final String              ROUTING_CONNECTION_SENDER_PAUSE_TYPE = "RoutingConnectionSenderPause";
    public static final String              ROUTING_CONNECTION_SENDER_RESUME_TYPE = "RoutingConnectionSenderResume";
    public static final String              FTDSTART_TYPE = "StartFlowToDisk";
    public static final String              FTDEND_TYPE = "EndFlowToDisk";
    public static final String              SLOWSUBSCRIBER_TYPE = "SlowSubscriber";
    public static final String              BACKLOGGED_SESSION_SKIP_TYPE = "BackloggedSessionSkip";
    
    // state change notification types
    public static final String              DMQCAPACITY_TYPE                    = "DmqCapacity";
    public static final String              LOGCAPACITY_TYPE                    = "LogCapacity";

    // remote management notification types
    public static final String              SUBSCRIBEFAILURE_TYPE               = "SubscribeFailure";
    public static final String              SUBSCRIPTIONDELETED_TYPE            = "SubscriptionDeleted";
    public static final String              SUBSCRIPTIONEXPIRED_TYPE            = "SubscriptionExpired";
    public static final String              UNDELIVERED_TYPE                    = "Undelivered";
    public static final String              PUBSUB_CLEANUP_FINISHED_TYPE        = "PubSubCleanupFinished";
    public static final String              QUEUE_CLEANUP_FINISHED_TYPE         = "QueueCleanupFinished";
    public static final String              REPLICATION_CONNECT_TYPE            = "ReplicationConnect";
    public static final String              REPLICATION_DISCONNECT_TYPE         = "ReplicationDisconnect";
    public static final String              REPLICATION_RETRY_TYPE              = "ReplicationRetry";
    public static final String              REPLICATION_STATE_CHANGE_TYPE       = "ReplicationStateChange";
    public static final String              REPLICATION_CHANNEL_SWITCH_TYPE     = "ReplicationChannelSwitch";
    public static final String              REPLICATION_ACTIVATE_TYPE           = "ReplicationActivate";

    public static final String              DBCOMPACT_TYPE             = "DbCompact";
    
    /**
     * Stores a list of MFNotification events and their descriptions. Used to 
     * generate the list of notifications this MBean produces, each of which 
     * must be declared to JMX.
     */
    private static final ArrayList          NOTIFICATION_INFOS      = new ArrayList();

    static {
        // Reused for every entry. Each assignment builds a new array, so earlier
        // MBeanNotificationInfo objects keep their own.
        String[] notifTypes = null;

        // Connection activity notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, CONNECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection connect."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, DISCONNECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection disconnect."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, REJECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection attempt rejected."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, DROP_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection dropped/aborted."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, REDIRECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection redirected to another broker."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], CONNECTION_SUBCATEGORY, RECONNECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Connection reconnect."));

        // Flow control notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, PUBPAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Publisher paused due to flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, PUBRESUME_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Publisher resumed after flow control."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, SENDPAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Sender paused due to flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, SENDRESUME_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Sender resumed after flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, RMBUFFERFULL_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Reliable Message Re-order Buffer Full."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, RMBUFFERAVAILABLE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Reliable Message Re-order Buffer Available."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, FTDSTART_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Subscriber has started flowing messages to disk."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY, SLOWSUBSCRIBER_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Slow subscriber detected."));
        
        notifTypes = new String[] { 
        	    INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY, BACKLOGGED_SESSION_SKIP_TYPE 
        	};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Backlogged session skip in group subscription."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, FTDEND_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Subscriber has stopped flowing messages to disk."));

        // State Notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], STATE_SUBCATEGORY, DMQCAPACITY_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Dead Message Queue capacity warning."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], STATE_SUBCATEGORY, LOGCAPACITY_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Recovery log capacity warning."));

        // remote subscription management
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIBEFAILURE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Subscription undelivered to requested remote node."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONDELETED_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Remote subscription manually deleted."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONEXPIRED_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Remote subscription has expired."));

        // undelivered message notification
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], MESSAGE_SUBCATEGORY,
                UNDELIVERED_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Message undelivered to requested destination."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], MESSAGE_SUBCATEGORY,
                PUBSUB_CLEANUP_FINISHED_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "PubSub messages cleanup finished."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], MESSAGE_SUBCATEGORY,
                QUEUE_CLEANUP_FINISHED_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Queue messages cleanup finished."));

        // replication component notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                CONNECTION_SUBCATEGORY, REPLICATION_CONNECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication connection connect."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                CONNECTION_SUBCATEGORY, REPLICATION_DISCONNECT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication connection disconnect."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                CONNECTION_SUBCATEGORY, REPLICATION_RETRY_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication connection retry."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, REPLICATION_STATE_CHANGE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication state change."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, REPLICATION_CHANNEL_SWITCH_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication channel switch."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, REPLICATION_ACTIVATE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Replication connection activation."));

        // session subscription notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                SESSION_SUBCATEGORY, SUBSCRIBE_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Client subscription."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                SESSION_SUBCATEGORY, UNSUBSCRIBE_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Client unsubscribe."));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY, SUBSCRIBER_PAUSE_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Durable subscription pause."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY, SUBSCRIBER_RESUME_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Durable subscription resumption."));

        // queue receive notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                SESSION_SUBCATEGORY, START_RECEIVE_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Open queue receiver."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                SESSION_SUBCATEGORY, END_RECEIVE_NOTIFICATION_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Close queue receiver."));

        // acknowledgement pause notification
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                SESSION_SUBCATEGORY, ACKNOWLEDGEMENT_PAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Durable subscriber paused acknowledging messages " +
                                                                                                                "(while acknowledgement monitoring is enabled)."));

        // broker notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, ACCEPTOR_STATUS_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "An acceptor failed to successufly be started"));
        
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, PRIMARY_ACCEPTOR_STATUS_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "The primary acceptor failed to successufly be started"));

        // broker database notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2],
                STATE_SUBCATEGORY, DBCOMPACT_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "A change has occured in the database compaction state."));
        
        notifTypes = new String[] {
                INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY,
                SUBSCRIPTION_TRIM_OP_INITIATED_TYPE
        };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification",
                "Durable Subscription Trim Operation invoked."));

        notifTypes = new String[] {
                INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY,
                SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE
        };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification",
                "Durable Subscription Trim Operation cancelled."));

        notifTypes = new String[] {
                INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY,
                SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE
        };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification",
                "Durable Subscription Trim Operation returned."));

        notifTypes = new String[] {
                INotification.CATEGORY_TEXT[2], SESSION_SUBCATEGORY,
                SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE
        };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification",
                "Durable Subscription Trim Operation completed message deletions from DB."));
        
        // cluster connection flow control notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, CLUSTER_CONNECTION_PAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Cluster connection paused due to flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, CLUSTER_CONNECTION_RESUME_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Cluster connection resumed after flow control."));

        // routing connection flow control notifications
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_PAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Routing connection paused due to flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_RESUME_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Routing connection resumed after flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_SENDER_PAUSE_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "(Sender side notification) Routing connection paused due to flow control."));

        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_SENDER_RESUME_TYPE };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "(Sender side notification) Routing connection resumed after flow control."));
    }

    /**
     * 
     * Returns the static collection of MBeanNotificationInfo instances that
     * reflect JMX-specific metadata for this MBean's MFNotification types.
     * 
     * @return
     */
    static ArrayList getNotificationInfos() {
        // This returns the live static list, not a copy. Anything a caller adds or removes changes
        // what every later caller sees.
        return NOTIFICATION_INFOS;
    }

    /**
     * 
     * Saves a reference to the component context passed to the ManagementBean
     * during initialization, as BrokerManagementNotification is a static class.
     * 
     * @param mfContext
     * 
     */
    static synchronized void init(IComponentContext mfContext) {
        // The context can be set only once, and a second call throws. Every send method
        // dereferences m_mfContext, so calling any of them before init throws a
        // NullPointerException.
        if (m_mfContext != null)
            throw new IllegalStateException("Context already set");

        m_mfContext = mfContext;
    }

    /** Forgets the context, so that a reloaded broker component can set its own. */
    static synchronized void destroy() {
        m_mfContext = null;
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect a new
     * connection establishment.
     * 
     * @param broker
     * @param user
     * @param connectIDParam
     * @param ipAddr
     * @param brokerConnection
     * 
     */
    public static void sendConnectionConnectNotification(String broker, String user, String connectIDParam, String ipAddr, String brokerConnection) {
        String connectID = connectIDParam;

        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) {
            return;
        }

        // Unlike the other connection notifications, this one keeps log type 3 and sets the broker
        // and routing attributes directly.
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, CONNECT_TYPE, 3);
        notification.setLogType((short) 3);
        notification.setAttribute("Broker", broker);
        notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        configNotificationAttributesConnect(connectID, ipAddr, notification, user);
        // Set after the shared user/connect/IP attributes and before sending. Connect and
        // Disconnect are the only connection notifications that carry it.
        notification.setAttribute("BrokerConnectionUrl", brokerConnection);
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect a new
     * connection's re-establishment.
     * 
     * @param broker
     * @param user
     * @param connectIDParam
     * @param ipAddr
     * 
     */
    public static void sendConnectionReconnectNotification(String broker, String user, String connectIDParam, String ipAddr) {
        String connectID = connectIDParam;

        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) {
            return;
        }

        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, RECONNECT_TYPE, 3);
        notification.setLogType((short) 3);
        populateAttributeAndSendNotification(notification, broker, connectID, ipAddr, user);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect a 
     * replicate connection's establishment.
     * 
     * @param connectionName
     * @param primaryAddr 
     * @param primaryPort
     * @param backupAddr
     * @param backupPort
     * @param weight 
     * 
     */
    public static void sendReplicateConnectionConnectNotification(String connectionName, String primaryAddr, int primaryPort,
    		String backupAddr, int backupPort, int weight) {
        // A null connection name suppresses the notification entirely.
        if (connectionName == null) {
            return;
        }

        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REPLICATION_CONNECT_TYPE, 3);
        configNotificationAttributesPort(backupAddr, backupPort, connectionName, notification, primaryAddr, primaryPort, weight);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect the 
     * disconnection of a managed node/connection.
     * 
     * @param broker
     * @param user
     * @param connectIDParam
     * @param ipAddr
     * @param brokerConnection
     * 
     */
    public static void sendConnectionDisconnectNotification(String broker, String user, String connectIDParam, String ipAddr, String brokerConnection) {
        String connectID = connectIDParam;

        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) {
            return;
        }

        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, DISCONNECT_TYPE, 3);
        configNotificationAttributesBroker(broker, notification);
        configNotificationAttributesConnect(connectID, ipAddr, notification, user);
        notification.setAttribute("BrokerConnectionUrl", brokerConnection);
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect the 
     * retry of replicate connection connect(s).
     * 
     * @param broker
     * @param count
     * @param interval
     * 
     */
    public static void sendReplicationConnectionRetryNotification(String broker, int count, int interval) {
        // The count and interval are boxed as Integer.
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REPLICATION_RETRY_TYPE, 3);
        configNotificationAttributesBroker(broker, notification);
        notification.setAttribute("ChannelCount", new Integer(count));
        notification.setAttribute("NextRetryInterval", new Integer(interval));
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect the 
     * channel switch replicate connection connect(s).
     * 
     * @param newActive
     * @param oldActive
     * 
     */
    public static void sendReplicationConnectionChannelSwitchNotification(String newActive, String oldActive) {
        // Log type 0 and the configured broker name. The caller's old and new channel names
        // follow.
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REPLICATION_CHANNEL_SWITCH_TYPE, 3);
        configNotificationAttributesBrokerName(notification);
        notification.setAttribute("NewActive", newActive);
        notification.setAttribute("OldActive", oldActive);
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect the 
     * activation of replicate connection connect(s).
     * 
     * @param newActive
     * 
     */
    public static void sendReplicationConnectionActivationNotification(String newActive) {
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REPLICATION_ACTIVATE_TYPE, 3);
        configNotificationAttributesBrokerName(notification);
        notification.setAttribute("ConnectionName", newActive);
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect a
     * replicate connection's disconnection(s).
     * 
     * @param connectionName
     * @param primaryAddr 
     * @param primaryPort
     * @param backupAddr
     * @param backupPort
     * @param weight 
     * 
     */
    public static void sendReplicateConnectionDisconnectNotification(String connectionName, String primaryAddr, int primaryPort, 
    		String backupAddr, int backupPort, int weight) {
        // A null connection name suppresses the notification entirely.
        if (connectionName == null) {
            return;
        }

        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REPLICATION_DISCONNECT_TYPE, 3);
        configNotificationAttributesPort(backupAddr, backupPort, connectionName, notification, primaryAddr, primaryPort, weight);
    }

    /**
     * Setup attributes for notifications related to replicate connection ports
     * and send out the notification.
     *  
     * @param backupAddr 
     * @param backupPort
     * @param connectionName
     * @param notification
     * @param primaryAddr 
     * @param primaryPort
     * @param weight 
     */
    private static void configNotificationAttributesPort(
			String backupAddr, int backupPort, String connectionName,
			INotification notification, String primaryAddr, int primaryPort, int weight) {
        // Sends at the end. The ports and the weight are boxed as Integer.
        configNotificationAttributesBrokerName(notification);
        notification.setAttribute("ConnectionName", connectionName);
        notification.setAttribute("PrimaryAddr", primaryAddr);
        notification.setAttribute("PrimaryPort", new Integer(primaryPort));
        notification.setAttribute("BackupAddr", backupAddr);
        notification.setAttribute("BackupPort", new Integer(backupPort));
        notification.setAttribute("Weight", new Integer(weight));
		m_mfContext.sendNotification(notification);
	}

	/**
     * Method which constructs an appropriate MFNotification to reflect a state
     * change for a broker replication connection.
     * 
     * @param broker
     * @param oldState
     * @param newState
     * 
     */
    public static void sendReplicationStateChangeNotification(String broker, String oldState, String newState) {
        INotification notification = m_mfContext.createNotification((short) 2,
                STATE_SUBCATEGORY, REPLICATION_STATE_CHANGE_TYPE, 3);
        configNotificationAttributesBroker(broker, notification);
        notification.setAttribute("OldState", oldState);
        notification.setAttribute("NewState", newState);
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect a
     * client having its connection attempt rejected.
     * 
     * @param broker
     * @param user
     * @param connectIDParam
     * @param ipAddr
     * 
     */
    public static void sendConnectionRejectNotification(String broker, String user, String connectIDParam, String ipAddr) {
        String connectID = connectIDParam;

        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) {
            return;
        }

        // Rejects use severity 2 and log type 4, unlike the severity 3 of the other connection
        // notifications.
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REJECT_TYPE, 2);
        notification.setLogType((short) 4);
        populateAttributeAndSendNotification(notification, broker, connectID, ipAddr, user);
    }

    /**
     * Setup common attributes and send out the notification
     *  
     * @param notification
     * @param broker
     * @param connectID
     * @param ipAddr
     * @param user
     */
    private static void populateAttributeAndSendNotification(INotification notification, String broker, String connectID, String ipAddr, String user) {
    	// Sends at the end, so callers must finish all their own attributes before calling this.
    	notification.setAttribute("Broker", broker);
        notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        configNotificationAttributesConnect(connectID, ipAddr, notification, user);
        m_mfContext.sendNotification(notification);
	}

	/**
     * 
     * Method which constructs an appropriate MFNotification to reflect a
     * temporary or late connection drop.
     * 
     * @param broker
     * @param user
     * @param connectIDParam
     * @param ipAddr
     * @param xonce
     * @param reconnectTimeout
     * 
     */
    public static void sendConnectionDropNotification(String broker, String user, String connectIDParam, String ipAddr, boolean xonce, long reconnectTimeout) {
        String connectID = connectIDParam;

        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) {
            return;
        }

        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, DROP_TYPE, 3);
        configNotificationAttributesBroker(broker, notification);
        configNotificationAttributesConnect(connectID, ipAddr, notification, user);
        if (xonce) {
            // FaultTolerant is the string "true" or "false", not a Boolean. ReconnectTimeout is
            // present only when it is "true", and is also a string.
            notification.setAttribute("FaultTolerant", "true");
            notification.setAttribute("ReconnectTimeout", Long.toString(reconnectTimeout));
        } else {
            notification.setAttribute("FaultTolerant", "false");
        }
        m_mfContext.sendNotification(notification);
    }

    /**
     * This is the method with all common code from
     * notification that setup attributes for Connect
     *  
     * @param connectID
     * @param ipAddr
     * @param notification
     * @param user
     */
    private static void configNotificationAttributesConnect(String connectID, String ipAddr,
			INotification notification, String user) {
        notification.setAttribute("User", user);
        notification.setAttribute("ConnectID", connectID);
        notification.setAttribute("ClientIPAddress", ipAddr);
	}

	/**
     * 
     * Method which constructs an appropriate MFNotification to reflect a 
     * redirection of a connection to another broker.
     * 
     * @param fromBroker
     * @param toURL
     * @param ipAddr
     *
     */
    public static void sendConnectionRedirectNotification(String fromBroker, String toURL, String ipAddr) {
        INotification notification = m_mfContext.createNotification((short) 2,
                CONNECTION_SUBCATEGORY, REDIRECT_TYPE, 3);
        configNotificationAttributesBrokerName(notification);
        notification.setAttribute("FromBroker", fromBroker);
        notification.setAttribute("ToURL", toURL);
        notification.setAttribute("ClientIPAddress", ipAddr);
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>Method which constructs an appropriate MFNotification to reflect the fact that
     * an endpoint has paused acknowledgement for a queue receiver.</p>
     * @param broker
     * @param nodeName
     * @param user
     * @param connectID
     * @param clientID
     * @param subscriptionName
     */
    public static void sendAcknowledgmentPauseNotification(String broker, String nodeName, String user, 
                                                                                String connectID, String clientID, String subscriptionName) {
        // Severity 3, log type 0. Routing comes from nodeName.
        INotification notification = createNotification(SESSION_SUBCATEGORY, ACKNOWLEDGEMENT_PAUSE_TYPE, broker, nodeName,
                                                                user);
        notification.setAttribute("ConnectID", connectID);
        notification.setAttribute("ClientID", clientID);
        // The attribute key is "SubcriptionName" as written. Listeners must match it exactly.
        notification.setAttribute("SubcriptionName", subscriptionName);
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>Method which constructs an appropriate MFNotification to reflect a publisher
     * having been paused as a result of flowcontrol.</p>
     * @param broker
     * @param publisher
     * @param connectID
     * @param blockingDurableSubscriptions
     * @param blockingNonDurableSubscriptions
     */
    public static void sendFlowControlPubPauseNotification(String broker, IClientContext publisher, String connectID,
                                                                    IClientContext[] blockingDurableSubscriptions, IClientContext[] blockingNonDurableSubscriptions) {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, PUBPAUSE_TYPE, 3);
        configNotificationBrokerAndSessionPublisher(broker, connectID, notification, publisher);

        // Each attribute starts as an empty array, so listeners always get an array even when the
        // caller passes null.
        String[] users = new String[0];
        String[] ids = new String[0];
        String[] subs = new String[0];

        if (blockingDurableSubscriptions != null) {
            users = new String[blockingDurableSubscriptions.length];
            ids = new String[blockingDurableSubscriptions.length];
            subs = new String[blockingDurableSubscriptions.length];

            // The three arrays are filled in parallel: index i in users, ids and subs all describe
            // the same blocking durable subscription.
            for (int i = 0; i < blockingDurableSubscriptions.length; i++) {
                users[i] = blockingDurableSubscriptions[i].getUid();
                ids[i] = SessionConfig.getDurableJMSClientIDFromAppid(blockingDurableSubscriptions[i].getAppid());
                subs[i] = SessionConfig.getDurableSubNameFromAppid(blockingDurableSubscriptions[i].getAppid());
            }
        }
        notification.setAttribute("BlockingDurableUsers", users);
        notification.setAttribute("BlockingDurableClientIDs", ids);
        notification.setAttribute("BlockingDurableSubscriptionNames", subs);

        // Reset before the non-durable pass, so durable values never carry over into the
        // non-durable attributes.
        users = new String[0];
        ids = new String[0];
        subs = new String[0];

        if (blockingNonDurableSubscriptions != null) {
            users = new String[blockingNonDurableSubscriptions.length];
            ids = new String[blockingNonDurableSubscriptions.length];
            subs = new String[blockingNonDurableSubscriptions.length];

            for (int i = 0; i < blockingNonDurableSubscriptions.length; i++) {
                users[i] = blockingNonDurableSubscriptions[i].getUid();

                // Interbroker subscribers keep their full appid as the ID. For local ones, the
                // connect ID is extracted from the appid.
                String connid = blockingNonDurableSubscriptions[i].getAppid();
                try {
                    // for local applications, need to get just the connectid
                    if (!blockingNonDurableSubscriptions[i].isInterbroker()) {
                        connid = SessionConfig.getConnectIDFromSubscriberAppid(connid);
                    }
                } catch (IllegalArgumentException e) {
                    // keep the appid as the connect ID
                }
                // If extraction throws IllegalArgumentException, the raw appid is used as the ID
                // instead.
                ids[i] = connid;

                // Subjects...may be many
                // convert enum of ISubject's to a set of strings
                Enumeration subscribedSubjects = blockingNonDurableSubscriptions[i].getSubscriptions().keys();
                StringBuffer buf = new StringBuffer();
                boolean firstSubject = true;
                // The subjects are joined with commas and no trailing separator, for example
                // "a,b". If every subject is suppressed, the entry is an empty string.
                while (subscribedSubjects.hasMoreElements()) {
                    ISubject subject = (ISubject) subscribedSubjects.nextElement();
                    // suppress System Subjects but don't suppress temporary subjects
                    if (SessionConfig.isSystemSubject(subject) && !subject.isTemporary()) {
                        continue;
                    }
                    if (firstSubject) firstSubject = false; else buf.append(',');
                    buf.append(subject.getSubjectString());
                }
                subs[i] = buf.toString();
            }
        }
        notification.setAttribute("BlockingNonDurableUsers", users);
        notification.setAttribute("BlockingNonDurableConnectIDs", ids);
        notification.setAttribute("BlockingNonDurableTopics", subs);

        // Sent only after both durable and non-durable attributes are set.
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>Method which constructs an appropriate MFNotification to reflect the 
     * resumption of a publisher after flowcontrol.</p>
     * @param broker
     * @param publisher
     * @param connectID
     */
    public static void sendFlowControlPubResumeNotification(String broker, IClientContext publisher, String connectID) {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, PUBRESUME_TYPE, 3);
        configNotificationBrokerAndSessionPublisher(broker, connectID, notification, publisher);
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>This sets up the attributes of broker and session publisher.
     * This method is used by several notification types.</p>
     * @param broker
     * @param connectID
     * @param notification 
     * @param publisher
     */
	private static void configNotificationBrokerAndSessionPublisher(String broker, String connectID,
			INotification notification, IClientContext publisher) {
		// Only forwards to the sender variant, so publishers and senders carry the same
		// attributes.
		configNotificationBrokerAndSessionSender(broker, connectID, notification, publisher);
	}

	/**
     * <p>Method which constructs an appropriate MFNotification to reflect a sender
     * having been paused as a result of destination flow control.</p>
     * @param broker
     * @param sender
     * @param connectID
     * @param blockingQueues
     */
    public static void sendFlowControlSendPauseNotification(String broker, IClientContext sender, String connectID,
            String[] blockingQueues) {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, SENDPAUSE_TYPE, 3);
        configNotificationBrokerAndSessionSender(broker, connectID, notification, sender);
        notification.setAttribute("BlockingQueues", blockingQueues);
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * <p>This method sends notification for Reliable Message Re-order Buffer Full.</p>
     * @param broker
     * @param user
     * @param RMID
     */
    public static void sendRMBufferFullNotification(String broker, String user, String RMID){
    	INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, RMBUFFERFULL_TYPE, 3);
        // The helper sends the notification.
        configNotificationBrokerAndUser(RMID, broker, notification, user);
    }
    
    /**
     * <p>This method sends notification for Reliable Message Re-order Buffer Available.</p>
     * @param broker
     * @param user
     * @param RMID
     */
    public static void sendRMBufferAvailableNotification(String broker, String user, String RMID){
    	INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, RMBUFFERAVAILABLE_TYPE, 3);
        configNotificationBrokerAndUser(RMID, broker, notification, user);
    }

	/**
	 * This method sets attributes for broker, user
	 * and RMID for Reliable Messaging notification type
	 * and sends out the notification.
	 * @param RMID
	 * @param broker
	 * @param notification
	 * @param user
	 */
	private static void configNotificationBrokerAndUser(String RMID,
			String broker, INotification notification, String user) {
		// Log type 0. RMID is stored under "ReliableSequenceID".
		configNotificationAttributesBroker(broker, notification);
        notification.setAttribute("User", user);
    	notification.setAttribute("ReliableSequenceID", RMID);
        m_mfContext.sendNotification(notification);
	}

	/**
     * <p>Method which constructs an appropriate MFNotification to reflect the resumption of
     * a sender after flowcontrol.</p>
     * @param broker
     * @param sender
     * @param connectID
     */
    public static void sendFlowControlSendResumeNotification(String broker, IClientContext sender, String connectID) {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, SENDRESUME_TYPE, 3);
        configNotificationBrokerAndSessionSender(broker, connectID, notification, sender);
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>This sets up the attributes of broker and session sender.
     * This is used by several notification types.</p> 
     * @param broker
     * @param connectID
     * @param notification 
     * @param sender
     */
	private static void configNotificationBrokerAndSessionSender(
			String broker, String connectID, INotification notification, IClientContext sender) {
		configNotificationAttributesBroker(broker, notification);
        // Dereferences the client context, which must not be null.
        notification.setAttribute("User", sender.getUid());
        notification.setAttribute("ConnectID", connectID);
        notification.setAttribute("Session", getConnectionMemberLabel(sender));
	}

    /////////////////////////////////////////////////////////////////////
    // Federated management specific and routing management specific notifications
    
    /**
     * Sends a notification to JMX based upon the FCEvent passed to it
     * 
     * @param broker - broker
     * @param fcdata - the flow control event info
     */
    public static void sendFlowControlIBConnectionPauseNotification(String broker, FCEvent fcdata) {

        // BlockedPendingQueue is set before the shared blocking helper, which sends the
        // notification.
        INotification notification = createNotification(CLUSTER_CONNECTION_PAUSE_TYPE, broker, fcdata);

        // Get the pending queue name as the pending queue is used for IB connection.
        notification.setAttribute("BlockedPendingQueue", fcdata.blockedPendingQueue);
        configNotificationAttributesBlocking(fcdata, notification);
    }

    /**
     * Sends a notification to JMX based upon the FCEvent passed to it
     * 
     * @param broker - broker
     * @param fcdata - the flow control event info
     * @param resumePrio
     * @param resumeDest
     */
    public static void sendFlowControlIBConnectionResumeNotification(String broker, FCEvent fcdata, int resumePrio, String resumeDest) {

        // BlockingBroker and BlockingType are set here, then the resume helper adds the resume
        // fields and sends.
        INotification notification = createNotification(CLUSTER_CONNECTION_RESUME_TYPE, broker, fcdata);
        notification.setAttribute("BlockingBroker", fcdata.receivingBroker);
        notification.setAttribute("BlockingType", fcdata.getContentTypes());

        configNotificationAttributesResume(notification, resumeDest, resumePrio);
    }

    /**
     * Method to facilitate the construction of an MFNotification event from a FCEvent
     * input parameter.
     * 
     * @param eventName - name to set for the notification
     * @param broker - broker
     * @param fcdata - flow control event information
     * @return a notification object
     */
    private static INotification createNotification(String eventName, String broker, FCEvent fcdata) {

        // Sets only the broker, routing and blocked broker. The caller still has to set the rest
        // and send.
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, eventName, 3);
        configNotificationAttributesBroker(broker, notification);
        notification.setAttribute("BlockedBroker", fcdata.blockedBroker);
        return notification;
    }

    /**
     * Sends a notification for a routing connection paused by flow control.
     * 
     * @param broker - broker
     * @param fcdata - the flow control event info
     */
    public static void sendFlowControlDRAConnectionPauseNotification(String broker, FCEvent fcdata) {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_PAUSE_TYPE, 3);
        configNotificationAttributesBlocked(broker, fcdata, notification);
        configNotificationAttributesBlocking(fcdata, notification);
    }

    /**
     * This setup several attributes and send the notification.
     * This is used by several notifications.
     *  
     * @param fcdata
     * @param notification
     */
	private static void configNotificationAttributesBlocking(FCEvent fcdata,
			INotification notification) {
		// Sends at the end. The FCEvent fields are passed as they are, so null fields become null
		// attributes.
		notification.setAttribute("BlockingBroker", fcdata.receivingBroker);
        notification.setAttribute("BlockingType", fcdata.getContentTypes());
        notification.setAttribute("BlockingPriority", new Integer(fcdata.priority));

        notification.setAttribute("BlockingDurableSubscriptionNames", fcdata.blockingDurableSubscriptionNames);
        
        notification.setAttribute("BlockingDurableUsers", fcdata.blockingDurableUsers);
        
        notification.setAttribute("BlockingDurableClientIDs", fcdata.blockingDurableClientIds);

        notification.setAttribute("BlockingDurableConnectIDs", fcdata.blockingDurableConnectIds);
        
        notification.setAttribute("BlockingNonDurableUsers", fcdata.blockingNondurableUsers);
        	
        notification.setAttribute("BlockingNonDurableConnectIDs", fcdata.blockingNondurableConnectIds);
        
        notification.setAttribute("BlockingNonDurableTopics", fcdata.blockingNondurableTopics);
        
        notification.setAttribute("BlockingDestinations", fcdata.destinations);

        m_mfContext.sendNotification(notification);
	}

    /**
     * Sends a notification for a paused routing connection being resumed.
     * 
     * @param broker
     * @param fcdata
     * @param resumePrio
     * @param resumeDest
     */
    public static void sendFlowControlDRAConnectionResumeNotification(String broker, FCEvent fcdata, int resumePrio, String resumeDest) {

        createAndConfigNotification(ROUTING_CONNECTION_RESUME_TYPE, broker, fcdata, resumeDest, resumePrio);
    }

    /**
     * Sends a sender side notification for a routing connection paused by flow control.
     * 
     * @param broker
     * @param fcdata
     */
    public static void sendFlowControlDRAConnectionSenderPauseNotification(String broker, FCEvent fcdata) {
        // The sender-side pause sets the priority and destinations but leaves out the subscription
        // lists.
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_SENDER_PAUSE_TYPE, 3);
        configNotificationBrokerAndBlocker(broker, fcdata, notification);
        notification.setAttribute("BlockingPriority", new Integer(fcdata.priority));
        notification.setAttribute("BlockingDestinations", fcdata.destinations);
        m_mfContext.sendNotification(notification);
    }

    /**
     * Sends a sender side notification for a paused routing connection being resumed.
     * 
     * @param broker
     * @param fcdata
     * @param resumePrio
     * @param resumeDest
     */
    public static void sendFlowControlDRAConnectionSenderResumeNotification(String broker, FCEvent fcdata,
            int resumePrio, String resumeDest) {

        createAndConfigNotification(ROUTING_CONNECTION_SENDER_RESUME_TYPE, broker, fcdata, resumeDest, resumePrio);
    }

    /**
     * Method to send a notification having set the paused connection's priority and resume
     * point.
     * @param eventName
     * @param broker
     * @param fcdata
     * @param resumeDest
     * @param resumePrio
     */
    private static void createAndConfigNotification(String eventName, String broker, FCEvent fcdata, String resumeDest,
            int resumePrio) {
        // Shared by both routing resume variants. The only difference between them is the event
        // type.
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, eventName, 3);
        configNotificationBrokerAndBlocker(broker, fcdata, notification);
        configNotificationAttributesResume(notification, resumeDest, resumePrio);
    }

    /**
     * This sets the resume attributes and sends out the notification.
     * This is used by several notifications
     * 
     * @param notification
     * @param resumeDest
     * @param resumePrio
     */
	private static void configNotificationAttributesResume(INotification notification, String resumeDest, int resumePrio) {
		// Sends at the end, so the resume fields must be the last ones set.
		notification.setAttribute("ResumePriority", new Integer(resumePrio));
        notification.setAttribute("ResumeDest", resumeDest);

        m_mfContext.sendNotification(notification);
	}

    /**
     * This sets up the blocked and blocking broker attributes.
     * This is used by several notifications
     * 
     * @param broker
     * @param fcdata
     * @param notification
     */
	private static void configNotificationBrokerAndBlocker(String broker,
			FCEvent fcdata, INotification notification) {
		// Blocked attributes first, then the blocking broker and its content types.
		configNotificationAttributesBlocked(broker, fcdata, notification);

        notification.setAttribute("BlockingBroker", fcdata.receivingBroker);
        notification.setAttribute("BlockingType", fcdata.getContentTypes());
	}

    /**
     * This is used by several notifications
     * 
     * @param broker
     * @param fcdata
     * @param notification
     */
	private static void configNotificationAttributesBlocked(String broker, FCEvent fcdata,
			INotification notification) {
		configNotificationAttributesBroker(broker, notification);
        // Routing node and broker for both the blocked side and the blocking side. The caller is
        // still responsible for sending.
        notification.setAttribute("BlockedRoutingNode", fcdata.blockedRoutingNode);
        notification.setAttribute("BlockedBroker", fcdata.blockedBroker);
        notification.setAttribute("BlockingRoutingNode", fcdata.blockingRoutingNode);
	}

    /**
     * 
     * Constructs a DMQCapacity warning event.
     * 
     * @param broker
     * @param percentFull
     * 
     */
    public static void sendStateDMQCapacityNotification(String broker, short percentFull) {
        INotification notification = createNotification(DMQCAPACITY_TYPE, percentFull, broker);
        // Percent is boxed as Short, the same value that chose the severity.
        notification.setAttribute("PercentFull", new Short(percentFull));
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Constructs a LogCapacity warning event.
     * 
     * @param broker
     * @param syncPercent
     * 
     */
    public static void sendStateLogCapacityNotification(String broker, short syncPercent) {
        INotification notification = createNotification(LOGCAPACITY_TYPE, syncPercent, broker);
        notification.setAttribute("SyncPercent", new Short(syncPercent));
        m_mfContext.sendNotification(notification);
    }

    /**
     * <p>Method to facilitate the creation a notification object.</p>
     * @param eventType
     * @param syncPercent
     * @param broker
     * @return
     */
    private static INotification createNotification(String eventType, short syncPercent, String broker) {
        // Severity and log type both depend on the percentage. Below 100, severity 2 and log type
        // 1 are used (85 gives 2 and 1); at 100 or above, severity 1 and log type 2 (100 gives 1
        // and 2). Both capacity notifications share this through their short argument.
        INotification notification = m_mfContext.createNotification((short) 2,
                STATE_SUBCATEGORY, eventType, (syncPercent < 100) ? 2
                        : 1);
        notification.setLogType((syncPercent < 100) ? (short) 1 : (short) 2);
        notification.setAttribute("Broker", broker);
        notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        return notification;
    }

    //////////////////////////////////////////////////////////////////
    // remote management specific notification methods

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect
     * manual deletion of a remote subscription
     * 
     * @param proxyingNode
     * @param remoteNode
     * 
     */
    public static void sendRemoteSubscriptionsDeletedNotification(String proxyingNode, String remoteNode) {
        INotification notification = m_mfContext.createNotification((short) 2,
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONDELETED_TYPE,
                3);
        // This helper sends the notification.
        configNotificationBrokerAndNodes(notification, proxyingNode, remoteNode);
    }
    
    /**
     * <p>This sends out notifications for expired subscriptions.</p>
     * @param proxyingNode
     * @param remoteNode
     */
    public static void sendRemoteSubscriptionsExpiredNotification(String proxyingNode, String remoteNode) {
        // Expiry uses severity 2. Manual deletion above uses severity 3.
        INotification notification = m_mfContext.createNotification((short) 2,
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONEXPIRED_TYPE,
                2);
        configNotificationBrokerAndNodes(notification, proxyingNode, remoteNode);
    }

    /**
     * <p>This configure the broker and node information and send out notification.
     * Used by several notification types.</p>
     * @param notification
     * @param proxyingNode
     * @param remoteNode
     */
	private static void configNotificationBrokerAndNodes(
			INotification notification, String proxyingNode, String remoteNode) {
		configNotificationAttributesBrokerName(notification);
        notification.setAttribute("ProxyingNode", proxyingNode);
        notification.setAttribute("RemoteNode", remoteNode);
        m_mfContext.sendNotification(notification);
	}

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect
     * failure of a remote subscription on a managed node/connection
     * 
     * @param sourceBroker
     * @param sourceNode
     * @param reportingBroker
     * @param remoteNode
     * @param topic
     * @param reasonCode
     * 
     */
    public static void sendRemoteSubscribeFailureNotification(String sourceBroker, String sourceNode, String reportingBroker, String remoteNode, String topic,
            int reasonCode) {
        // Severity 2 and log type 1, with the configured broker and routing node. The reason code
        // is boxed as Integer.
        INotification notification = m_mfContext.createNotification((short) 2,
                REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIBEFAILURE_TYPE,
                2);
        configNotificationAttributesBrokerRouting(notification);
        notification.setAttribute("SourceBroker", sourceBroker);
        notification.setAttribute("SourceNode", sourceNode);
        notification.setAttribute("ReportingBroker", reportingBroker);
        notification.setAttribute("RemoteNode", remoteNode);
        notification.setAttribute("Topic", topic);
        notification.setAttribute("Reason", new Integer(reasonCode));
        m_mfContext.sendNotification(notification);
    }

    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect
     * undeliverability of a message
     * 
     * @param broker
     * @param messageID
     * @param destination
     * @param reason
     * @param preserved
     * @param preservedInQueue
     * @param preservedDestName
     * 
     */
	public static void sendMessageUndeliveredNotification(String broker, 
													      String messageID,
													      String destination,
													      int reason,
													      boolean preserved,
													      boolean preservedInQueue,
													      String preservedDestName) {
        INotification notification = m_mfContext.createNotification((short) 2,
                MESSAGE_SUBCATEGORY, UNDELIVERED_TYPE,
                3);
        configNotificationAttributesBroker(broker, notification);
    
        notification.setAttribute("MessageID", messageID);
        notification.setAttribute("Destination", destination);
        notification.setAttribute("Reason", new Integer(reason));
        notification.setAttribute("Preserved", new Boolean(preserved));
        
        // When the message was not preserved, a single space is stored, so the attribute is always
        // present.
        if (preserved){
    	    notification.setAttribute("UndeliveredDestination", preservedDestName);
        }else{
    	    notification.setAttribute("UndeliveredDestination", " ");
        }
        
        // Set whatever the value of preserved is, so it can be true while UndeliveredDestination
        // is blank.
        notification.setAttribute("IsUndeliveredDestinationQueue", new Boolean(preservedInQueue));
        
        m_mfContext.sendNotification(notification);
    }

    /**
     * This sets up the log type and broker attributes.
     * This is used by several notification types.
     *  
     * @param broker
     * @param notification
     */
	private static void configNotificationAttributesBroker(String broker, INotification notification) {
		// Log type 0, this method's broker argument, and the configured routing node. Log types
		// set earlier are overwritten, and later calls overwrite this one.
		notification.setLogType((short) 0);
		notification.setAttribute("Broker", broker);
        notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
	}

	/**
	 * <p>This sends out notification for message PubSub cleanup finished.</p>
	 * @param deletedCount
	 * @param elapsedTime
	 */
    public static void sendMessagePubSubCleanupFinishedNotification(long deletedCount, long elapsedTime) {
        INotification notification = m_mfContext.createNotification((short) 2,
                MESSAGE_SUBCATEGORY, PUBSUB_CLEANUP_FINISHED_TYPE, 3);
        configNotificationBrokerAndDeletedCount(deletedCount, elapsedTime, notification);
    }

    /**
     * This set up attributes for broker and deleted count
     * and send out the notification.
     *  
     * @param deletedCount
     * @param elapsedTime
     * @param notification
     */
	private static void configNotificationBrokerAndDeletedCount(long deletedCount, long elapsedTime,
			INotification notification) {
		configNotificationAttributesBrokerName(notification);
        // deletedCount and elapsedTime are autoboxed to Long.
        notification.setAttribute("DeletedCount", deletedCount);
        notification.setAttribute("ElapsedTime", elapsedTime);
        m_mfContext.sendNotification(notification);
	}

	/**
	 * <p>This sends out notification for message Queue cleanup finished.</p>
	 * @param deletedCount
	 * @param elapsedTime
	 */
    public static void sendMessageQueueCleanupFinishedNotification(long deletedCount, long elapsedTime) {
        INotification notification = m_mfContext.createNotification((short) 2,
                MESSAGE_SUBCATEGORY, QUEUE_CLEANUP_FINISHED_TYPE,
                3);
        configNotificationBrokerAndDeletedCount(deletedCount, elapsedTime, notification);
    }
    
    //////////////////////////////////////////////////////////////////
    // session specific notification methods

    /**
     * <p>This is to do broker-specific client subscribe.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID
     * @param connectID
     * @param topicName
     * @param subscriptionName
     * @param remoteNodeName
     * @param remoteBrokerName
     * @param remoteUserName
     */
	public static void sendBrokerSubscribeNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String topicName, String subscriptionName, String remoteNodeName,
			String remoteBrokerName, String remoteUserName) {
		createAndConfigNotification(subscriptionName, remoteNodeName, remoteBrokerName, remoteUserName, SUBSCRIBE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID,
									connectID, topicName);
	}

    /**
     * <p>This is to do broker-specific client unsubscribe.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID
     * @param connectID
     * @param topicName
     * @param subscriptionName
     * @param remoteNodeName
     * @param remoteBrokerName
     * @param remoteUserName
     */
	public static void sendBrokerUnsubscribeNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String topicName, String subscriptionName, String remoteNodeName,
			String remoteBrokerName, String remoteUserName) {
		createAndConfigNotification(subscriptionName, remoteNodeName, remoteBrokerName, remoteUserName, UNSUBSCRIBE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID,
				connectID, topicName);
	}

	/**
	 * <p>This is common part for handling unsubscribe or subscribe notification type.</p>
	 * @param subscriptionName
	 * @param remoteNodeNameParam
	 * @param remoteBrokerNameParam
	 * @param remoteUserNameParam
	 * @param notificationType
	 * @param brokerName
	 * @param nodeName
	 * @param userName
	 * @param clientID
	 * @param connectID
	 * @param topicName
	 */
	private static void createAndConfigNotification(String subscriptionName, String remoteNodeNameParam,
			String remoteBrokerNameParam, String remoteUserNameParam, String notificationType, String brokerName,
			String nodeName, String userName, String clientID,
			String connectID, String topicName) {
		String remoteUserName = remoteUserNameParam;
        String remoteNodeName = remoteNodeNameParam;
        String remoteBrokerName = remoteBrokerNameParam;

		// Null names become empty strings before the attributes are set, so a listener never sees
		// a null here.
		if (subscriptionName == null) {
        	subscriptionName = "";
        }

        if (remoteNodeName == null) {
        	remoteNodeName = "";
        }

        if (remoteBrokerName == null) {
        	remoteBrokerName = "";
        }

        if (remoteUserName == null) {
        	remoteUserName = "";
        }
        
        // Routing comes from nodeName, not from Config.ROUTING_NODE_NAME as in most other
        // notifications.
        INotification notification = createBrokerNotification(SESSION_SUBCATEGORY, notificationType, brokerName, nodeName, userName, clientID, connectID);
        // This call also sends the notification, so no attribute can be added after it.
        configNotificationAttributesRemote(notification, remoteBrokerName, remoteNodeName, remoteUserName, subscriptionName,topicName);
	}

	/**
	 * <p>This sets the topic, subscription and remote attributes
	 * and sends out the notification.
	 * This is used by several notification types.</p>
	 * @param notification
	 * @param remoteBrokerName
	 * @param remoteNodeName
	 * @param remoteUserName
	 * @param subscriptionName
	 * @param topicName
	 */
	private static void configNotificationAttributesRemote(
			INotification notification, String remoteBrokerName,
			String remoteNodeName, String remoteUserName,
			String subscriptionName, String topicName) {
		notification.setAttribute("Topic", topicName);
        notification.setAttribute("SubscriptionName", subscriptionName);
        notification.setAttribute("RemoteNode", remoteNodeName);
        notification.setAttribute("RemoteBroker", remoteBrokerName);
        notification.setAttribute("RemoteUser", remoteUserName);
        m_mfContext.sendNotification(notification);
	}

    /**
     * <p>This is to do broker-specific subscriber pause.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID 
     * @param connectID 
     * @param topicName
     * @param subscriptionName
     */
	public static void sendBrokerSubscriberPauseNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String topicName, String subscriptionName) {
		createAndSendNotification(subscriptionName, SUBSCRIBER_PAUSE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID,
                  connectID					,topicName);
	}

	/**
     * <p>This is to do broker-specific subscriber resume.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID 
     * @param connectID 
     * @param topicName
     * @param subscriptionName
     */
	public static void sendBrokerSubscriberResumeNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String topicName, String subscriptionName) {
		createAndSendNotification(subscriptionName, SUBSCRIBER_RESUME_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID,
						 connectID				,topicName);
	}
    
    
	/**
	 *  <p>This is common part for handling subscribe pause or subscriber resume notification type.</p>
	 * @param subscriptionNameParam
	 * @param notificationType
	 * @param brokerName
	 * @param nodeName
	 * @param userName
	 * @param clientID
	 * @param connectID
	 * @param topicName
	 */
	private static void createAndSendNotification(String subscriptionNameParam,
			String notificationType, String brokerName, String nodeName,
			String userName, String clientID, String connectID, String topicName) {
		String subscriptionName = subscriptionNameParam;
		// A null subscription name is sent as an empty string. The topic is passed through
		// unchanged.
		if (subscriptionName == null) {
        	subscriptionName = "";
        }
		INotification notification = createBrokerNotification(SESSION_SUBCATEGORY, notificationType, brokerName,
                nodeName, userName, clientID, connectID);
        notification.setAttribute("Topic", topicName);
        notification.setAttribute("SubscriptionName", subscriptionName);
        m_mfContext.sendNotification(notification);
	}

    /**
     * <p>This is to do broker-specific start receive.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID 
     * @param connectID
     * @param queueName
     */
	public static void sendBrokerStartReceiveNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String queueName) {
		INotification notification = createBrokerNotification(SESSION_SUBCATEGORY, START_RECEIVE_NOTIFICATION_TYPE,
                brokerName, nodeName, userName, clientID, connectID);
        notification.setAttribute("Queue", queueName);
        m_mfContext.sendNotification(notification);
	}

    /**
     * <p>This is to do broker-specific end receive.</p>
     * @param brokerName
     * @param nodeName
     * @param userName
     * @param clientID 
     * @param connectID
     * @param queueName
     */
	public static void sendBrokerEndReceiveNotification(String brokerName,
			String nodeName, String userName, String clientID, String connectID,
			String queueName) {
		INotification notification = createBrokerNotification(SESSION_SUBCATEGORY, END_RECEIVE_NOTIFICATION_TYPE,
                brokerName, nodeName, userName, clientID, connectID);
        notification.setAttribute("Queue", queueName);
        m_mfContext.sendNotification(notification);
	}

    
    /**
     * <p>This is to send notification for flowtodisk (start or end).</p> 
     * @param connectID 
     * @param user 
     * @param durableClientID 
     * @param durableSubscriptionName 
     * @param topic 
     * @param ftdStarted true when flow to disk started, false when it ended
     */
    public static void sendFlowToDiskNotification(String connectID, String user,
            String durableClientID, String durableSubscriptionName, String topic, boolean ftdStarted)
    {
        INotification notification = m_mfContext.createNotification((short) 2,
                FLOWCONTROL_SUBCATEGORY, ftdStarted ? FTDSTART_TYPE : FTDEND_TYPE, 3);
        configNotificationAttributesBrokerName(notification);
        notification.setAttribute("SubscriptionConnectID", connectID);
        notification.setAttribute("SubscriptionUser", user);
        notification.setAttribute("DurableClientID", durableClientID);
        notification.setAttribute("DurableSubscriptionName", durableSubscriptionName);
        notification.setAttribute("SubscriptionTopic", topic);
        m_mfContext.sendNotification(notification);
    }

	/**
	 * This sets up the log type and this broker's name and routing node.
	 * This is used by several notifications.
	 *  
	 * @param notification
	 */
	private static void configNotificationAttributesBrokerName(
			INotification notification) {
		// Uses the configured broker name rather than a caller-supplied one.
		notification.setLogType((short) 0);
		notification.setAttribute("Broker", Config.BROKER_NAME);
		notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
	}
    
    /**
     * <p>This is the method to send notification for slow subscriber.</p>
     * @param clientContext
     * @param timeThreshold
     * @param maxTimeOnBufferValueMs
     */
    public static void sendSlowSubscriberNotification(IClientContext clientContext, long timeThreshold, long maxTimeOnBufferValueMs)
    {
        ClientSecurityContext ccSecurityContext = clientContext.getCSC();

        // The topic and subject lookups below dereference this value without a null check.
        BrokerSubscription userSubscription = clientContext.getSubscriptions().getUserSubscription();
        
    	String appId = ccSecurityContext.getAppid();
    	
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, SLOWSUBSCRIBER_TYPE, 3);
        notification.setLogType((short) 0);
        notification.setAttribute("Message","Buffer time exceeded." );
               
        configNotificationAttributesAppUser(appId, ccSecurityContext, notification);
              
        notification.setAttribute("Topic", userSubscription.getTopic());
        notification.setAttribute("Subject", userSubscription.getSubject().getSubjectString());
        // Both time attributes are strings with a " ms" suffix, for example "250 ms", not numbers.
        notification.setAttribute("Time threshold",	timeThreshold + " ms");
        notification.setAttribute("Time on buffer",	maxTimeOnBufferValueMs + " ms");
        
        // Sends the notification, so every attribute above has to be set before this call.
        configNotificationAttributesConnectionJmsClient(appId, clientContext, notification);
          
    }


    /**
     * <p>This is the method to send notification for backlogged session skip.</p>
     * @param clientContext
     * @param bs
     */
    public static void sendBackloggedSessionSkipNotification(IClientContext clientContext, BrokerSubscription bs)
    {
        ClientSecurityContext ccSecurityContext = clientContext.getCSC();

        BrokerSubscription userSubscription = clientContext.getSubscriptions().getUserSubscription();
        // Falls back to the subscription passed in when the client context has no user
        // subscription. After this, userSubscription is null only if bs is null too.
        if (userSubscription == null)
        	userSubscription = bs;
        
    	String appId = ccSecurityContext.getAppid();
    	
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, BACKLOGGED_SESSION_SKIP_TYPE, 3);
        notification.setLogType((short) 0);
        notification.setAttribute("Message","Backlogged Session Skip." );
               
        configNotificationAttributesAppUser(appId, ccSecurityContext, notification);
        
        // "Connection URL" is left out when the context has no connection.
        if (clientContext.getConnection() != null)
        	notification.setAttribute("Connection URL",	clientContext.getConnection().getAcceptorUrl());
        
        notification.setAttribute("Topic", userSubscription.getTopic());
        notification.setAttribute("Subject", userSubscription.getSubject().getSubjectString());
        
        configNotificationAttributesConnectionJmsClient(appId, clientContext, notification);
    }

    /**
     * <p>This function is used by several notification types
     * to set several attributes of connect id and JMS client id
     * and send out the notification.</p>
     * @param appId
     * @param clientContext
     * @param notification
     */
	private static void configNotificationAttributesConnectionJmsClient(
			String appId, IClientContext clientContext, INotification notification) {
		// If either lookup throws IllegalArgumentException, the notification still goes out
		// without "Connect Id" or "JMSClient Id". If only the second lookup throws, "Connect Id"
		// is already set and stays.
		try
        {
            String connectId = DurableSubscriptionUtil.getConnectID(appId, clientContext);
            notification.setAttribute("Connect Id", connectId);
            String clientId = DurableSubscriptionUtil.getJMSClientID(appId);
            notification.setAttribute("JMSClient Id", clientId);
        }
        catch (IllegalArgumentException ex)
        {
            // the notification is sent without these attributes
        }
        // This helper sends the notification, so callers must set every other attribute before
        // calling it.
        m_mfContext.sendNotification(notification);
	}

	/**
	 * <p>Used by several notification types.</p>
	 * @param appId
	 * @param ccSecurityContext
	 * @param notification
	 */
	private static void configNotificationAttributesAppUser(String appId,
			ClientSecurityContext ccSecurityContext, INotification notification) {
		notification.setAttribute("App Id", appId);
        notification.setAttribute("User Id",ccSecurityContext.getUid());
        
        notification.setAttribute("Client IP",ccSecurityContext.getClientIPAddress());
	}


    /**
     * 
     * Method which constructs an appropriate MFNotification to reflect an
     * acceptor that failed to start.
     * 
     * @param acceptorName
     * @param acceptorUrl
     * @param primary
     * 
     */
    public static void sendAcceptorFailureNotification(String acceptorName, String acceptorUrl, boolean primary) {

        // The primary flag picks which acceptor type is reported. Both use severity 2.
        INotification notification = m_mfContext.createNotification((short) 2,
                STATE_SUBCATEGORY, primary ? PRIMARY_ACCEPTOR_STATUS_TYPE : ACCEPTOR_STATUS_TYPE, 2);
        configNotificationAttributesBrokerRouting(notification);
        notification.setAttribute("AcceptorName", acceptorName);
        // AcceptorUrl is omitted, not set to null, when no URL is given.
        if (acceptorUrl != null) {
        	notification.setAttribute("AcceptorUrl", acceptorUrl);
        }
        m_mfContext.sendNotification(notification);
    }

    /**
     * This sets up the log type and this broker's name and routing node.
     * This method is used by several notification types.
     * 
     * @param notification
     */
    private static void configNotificationAttributesBrokerRouting(INotification notification) {
        // Same as the BrokerName variant except for log type 1.
        notification.setLogType((short) 1);
        notification.setAttribute("Broker", Config.BROKER_NAME);
        notification.setAttribute("Routing", Config.ROUTING_NODE_NAME);
    }

    /**
     * <p>This creates a broker notification.
     * This method is used by several notifications.</p>
     * @param subcategory
     * @param eventType
     * @param broker
     * @param nodeName
     * @param userNameParam
     * @param clientIDParam
     * @param connectIDParam
     * @return
     */
    private static INotification createBrokerNotification(String subcategory,
            String eventType,
            String broker,
            String nodeName,
            String userNameParam,
            String clientIDParam,
            String connectIDParam) {
        String userName = userNameParam;
        String connectID = connectIDParam;
        String clientID = clientIDParam;
        // User, client and connect IDs default to empty strings when null. The broker and node
        // names are not defaulted.
        if (userName == null) {
            userName = "";
        }
        if (clientID == null) {
            clientID = "";
        }
        if (connectID == null) {
            connectID = "";
        }
        
        INotification notification = createNotification(subcategory, eventType, broker, nodeName, userName);
        notification.setAttribute("ClientID", clientID);
        notification.setAttribute("ConnectID", connectID);
        return notification;
    }

    /**
     * <p>This creates a normal notification.
     * This is used by several notification types.</p>
     * @param subcategory
     * @param eventType
     * @param broker
     * @param nodeName
     * @param userName
     * @return
     */
	private static INotification createNotification(String subcategory,
			String eventType, String broker, String nodeName, String userName) {
		// Severity 3 and log type 0. Routing takes the caller's node name, not the configured one.
		INotification notification = m_mfContext.createNotification((short) 2,
                subcategory, eventType, 3);
        notification.setLogType((short) 0);
        notification.setAttribute("Broker", broker);
        notification.setAttribute("Routing", nodeName);
        notification.setAttribute("User", userName);
		return notification;
	}

    /**
     * Method to either use the given connectID (if system connections are to
     * be sent out via notifications) or to filter it: internal system connections
     * yield null and the connection suffix is stripped so that the external
     * identity is more clear.
     * @param connectIDParam
     * @return
     */
	private static String filterConnectionConnectID(String connectIDParam) {
		// Returns the ID unchanged, null included, when system connections are to be reported;
		// callers skip the notification whenever this returns null. IDs containing any of the
		// marker strings below are dropped, and a trailing "$CONNECTION$" is removed, so
		// "client7$CONNECTION$" becomes "client7".
		String connectID = connectIDParam;
		if (NOTIFY_SYSTEM_CONNECTIONS) {
			return connectID;
		}
		
		// A null ID is passed back as null, which makes every caller return without sending
		// anything.
		if (connectID == null) {
			return connectID;
		}

		// The order of these checks doesn't matter: each one alone drops the ID, and the suffix
		// strip only runs on IDs that pass all of them.
		if (connectID.indexOf("$SESSION$") >= 0) {
			return null;
		}
		if (connectID.indexOf("$DURABLE$") >= 0) {
			return null;
		}
		if (connectID.indexOf("$NONDURABLE$") >= 0) {
			return null;
		}
		if (connectID.indexOf("$QR$") >= 0) {
			return null;
		}
		if (connectID.indexOf("$QB$") >= 0) {
			return null;
		}
		// Only a trailing marker is cut. endsWith guarantees that lastIndexOf finds that trailing
		// occurrence, so any earlier copy of the marker stays in the result.
		if (connectID.endsWith("$CONNECTION$")) {
			connectID = connectID.substring(0, connectID.lastIndexOf("$CONNECTION$"));
		}
		return connectID;
	}
    /**
     * 
     * Send dbCompact notification
     * @param id
     * @param name
     * @param th
     * @param logLevel
     * 
     */
    public static void sendDbCompactNotification(Integer id, String name, Throwable th, int logLevel) {
        // The caller supplies the severity, and no log type is set here.
        INotification notification = m_mfContext.createNotification((short) 2,
                STATE_SUBCATEGORY, DBCOMPACT_TYPE, logLevel);
        notification.setAttribute("State", id);
        notification.setAttribute("StateStr", name);
        if (th != null)
        {
        	// Formatted as the class's toString, then ":" and the message, for example "class
        	// java.io.IOException:disk full". The message part can be "null".
        	notification.setAttribute("Exception",th.getClass() + ":" + th.getMessage());
        }
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * 
     * Method which constructs an appropriate MFNotification to inform that a durable subscription trim
     * operation has been invoked
     * 
     * @param sentBy
     * @param connectID
     * @param userName
     * @param durableSubName
     * @param topic
     * @param trimDate
     * 
     */
    public static void sendDurSubTrimInitiatedNotification(String sentBy,
                                                           String connectID,
                                                           String userName,
                                                           String durableSubName,
                                                           String topic,
                                                           long trimDate) {
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_INITIATED_TYPE, 3);
        configNotificationAttributesSubscription(connectID, durableSubName, notification, sentBy, topic, trimDate, userName);
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * 
     * Method which constructs an appropriate MFNotification to inform that a durable subscription trim
     * operation has returned
     * 
     * @param sentBy
     * @param connectID
     * @param userName
     * @param durableSubName
     * @param topic
     * @param trimDate
     * 
     */
    public static void sendDurSubTrimCompletedNotification(String sentBy,
                                                           String connectID,
                                                           String userName,
                                                           String durableSubName,
                                                           String topic,
                                                           long trimDate) {
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE, 3);
        configNotificationAttributesSubscription(connectID, durableSubName, notification, sentBy, topic, trimDate, userName);
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * 
     * Method which constructs an appropriate MFNotification to inform that a durable subscription trim
     * operation has been cancelled
     * 
     * @param sentBy
     * @param connectID
     * @param userName
     * @param durableSubName
     * @param topic
     * @param trimDate
     * @param reason
     * 
     */
    public static void sendDurSubTrimCanceledNotification(String sentBy,
                                                          String connectID,
                                                          String userName,
                                                          String durableSubName,
                                                          String topic,
                                                          long trimDate,
                                                          String reason) {
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE, 3);
        configNotificationAttributesSubscription(connectID, durableSubName, notification, sentBy, topic, trimDate, userName);
        // The reason is added after the shared attributes, just before sending.
        notification.setAttribute("Reason", reason);
        
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * 
     * Method which constructs an appropriate MFNotification to inform that a durable subscription trim
     * operation for the persistent messages that may exist for the subscriber and earlier than trimDate
     * has been completed.
     * 
     * @param sentBy
     * @param connectID
     * @param userName
     * @param durableSubName
     * @param topic
     * @param trimDate
     * @param msgDeleteCount
     * 
     */
    public static void sendDurSubTrimDbMsgDeleteDoneNotification(String sentBy,
                                                                 String connectID,
                                                                 String userName,
                                                                 String durableSubName,
                                                                 String topic,
                                                                 long trimDate,
                                                                 long msgDeleteCount) {
        INotification notification = m_mfContext.createNotification((short) 2,
                SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE, 3);
        configNotificationAttributesSubscription(connectID, durableSubName, notification, sentBy, topic, trimDate, userName);
        // Boxed as Long. The attribute name contains a space.
        notification.setAttribute("Trimmed Count", new Long(msgDeleteCount));
        
        m_mfContext.sendNotification(notification);
    }
    
    /**
     * This configure several attributes for subscription.
     * This is used by several notifications.
     *  
     * @param connectID
     * @param durableSubName
     * @param notification
     * @param sentBy
     * @param topic
     * @param trimDate
     * @param userName
     */
	private static void configNotificationAttributesSubscription(
			String connectID, String durableSubName,
			INotification notification, String sentBy, String topic,
			long trimDate, String userName) {
		// Log type 0 and the configured broker name. No routing attribute is set, and this helper
		// does not send.
		notification.setLogType((short) 0);
        notification.setAttribute("Broker", Config.BROKER_NAME);
        notification.setAttribute("Sent By", sentBy);
        notification.setAttribute("SubscriptionConnectID", connectID);
        notification.setAttribute("SubscriptionUser", userName);
        notification.setAttribute("DurableSubscriptionName", durableSubName);
        notification.setAttribute("SubscriptionTopic", topic);       
        // Date.toString renders the millisecond value in the JVM's default time zone.
        notification.setAttribute("Trim Date", new Date(trimDate).toString());
	}

    /**
     * Gives the session label used in flow control notifications.
     */
    private static String getConnectionMemberLabel(IClientContext cc)
    {
    	// Falls back to "n/a" when the client context has no security context.
    	String result = "n/a";
    	ClientSecurityContext csc = cc.getCSC();
    	if (csc != null)
    	{
    		result = csc.getDisplayInfo().getName();
    	}
    	return result;
    }
}
