package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import java.util.ArrayList;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Management proxy for one broker. It has attribute getters and setters, broker operations, and
 * JMX listener registration. It also defines the string IDs of the notifications the broker can
 * send and the metric identities that can be passed to the metrics and alert methods. Attribute
 * values are returned as wrapper types (Integer, Boolean, Short, Long), not primitives, so callers
 * should not unbox them without a null check.
 */
public interface IBrokerProxy {

 	/**
     * Get Broker attributes.
     * 
     * @param attrs
     *            Array of attribute names to be retrieved
     * @return AttributeList containing the attributes retrieved.
     */
	AttributeList getAttributes ( String [] attrs );
    
    /**
     * Set Broker attributes.
     *
     * @param attrs List of attributes to be set.
     * @return AttributeList containing the attributes set.
     */

	AttributeList setAttributes ( AttributeList attrs ); 
	
	/**
     * Get the Broker name attribute.
     * 
     * @return Broker name attribute is returned.
     */
    String getBrokerName(); 
	
	/**
     * Get the class name attribute.
     *
     * @return Broker class name attribute is returned.
     */

	String		getClassname();
	
	/**
     * Get the class path attribute.
     *
     * @return Broker class path is returned.
     */
	String		getClasspath();

	/**
     * Get the cluster name attribute.
     * 
     * @return The cluster name attribute is returned.
     */
	String		getClusterName();
	
	/**
     * Get the CRL list attribute.
     * 
     * @return Get the CRL list attribute is returned.
     */
	String[]	getCRLList();


	/**
     * Get the configuration ID attribute.
     * 
     * @return Configuration ID attribute is returned.
     */
	String		getConfigID();

	/**
     * Get the DB compact state attribute.
     * 
     * @return DB compact state attribute is returned.
     */
	Integer		getDBCompactState();

	/**
     * Get the DB compact state attribute.
     * 
     * @return DB compact state as a String.
     */
	String		getDBCompactStateString();

	/**
     * Get the last error attribute.
     * 
     * @return Last error attribute is returned.
     */
	String		getLastError();

	/**
     * Get the last error level attribute.
     * 
     * @return Last error level attribute is returned.
     */
	Integer		getLastErrorLevel();

	/**
     * Get the last error level attribute.
     * 
     * @return Last error level as a String.
     */
	String		getLastErrorLevelString();

	/**
     * Get the collection interval attribute.
     * 
     * @return Refresh interval at which the metrics data are polled and evaluated for changes.
     */
	Integer 	getMetricsCollectionInterval();

	/**
     * Set the collection interval attribute.
     * 
     * @param interval Metrics collection interval.
     */
	void		setMetricsCollectionInterval(Integer interval);
	
	/**
     * Get the refresh interval attribute.
     *
     * @return Get the refresh interval attribute is returned. The is the interval at which the
     *          metrics data is retrieved from the broker when a refresh is requested.  To refresh each
     *          time the data is requested when using the JMX interface, use the value 1.
     */
	Integer 	getMetricsRefreshInterval();

	/**
     * Set the refresh interval attribute.
     * 
     * @param interval Metrics refresh interval.
     */
	void		setMetricsRefreshInterval(Integer interval);
	
	/**
     * Get the release version attribute.
     * 
     * @return  Broker release version number: Major Release, Minor Release, and Patch Release
     */
	String		getReleaseVersion();

	/**
     * Get the repeat alert attribute.
     * 
     * @return Broker destination alert repeat attribute is returned.
     */
	Boolean		getRepeatMetricAlerts();

	/**
     * Set the repeat alert attribute.
     * 
     * @param repeat Whether metric alerts are repeated.
     */
	void		setRepeatMetricAlerts(Boolean repeat);
	
	/**
     * Get the replication state attribute.
     * 
     * @return Broker replication state attribute is returned.
     */
	Integer		getReplicationState();
	/**
     * Get the replication state attribute.
     * 
     * @return Replication state String attribute.
     */
	String		getReplicationStateString();

	/**
     * Get the replication type attribute.
     * 
     * @return Broker replication type attribute is returned.
     */
	String		getReplicationType();
	
	/**
     * Get the routing node name.
     * 
     * @return The Routing Node name attribute is returned.
     */
	String		getRoutingNodeName();
	
	/**
     * Get the security enabled attribute.
     * 
     * @return Broker security enabled attribute is returned.
     */
	Boolean		getSecurityEnabled();
	
	/**
     * Get the broker state attribute.
     * 
     * @return Broker state attribute is returned.
     */
	Short		getState();
	
	/**
     * Get the broker state attribute.
     * 
     * @return State of the Broker as a String.
     */
	String		getStateString();
	
	/**
     * Get the trace mask attribute.
     * 
     * @return Broker trace mask attribute is returned.
     */
	Integer		getTraceMask();

	/**
     * Set the trace mask attribute.
     * 
     * @param traceMask Broker trace mask.
     */
	void		setTraceMask(Integer traceMask);
	
	/**
     * Get the trace mask attribute.
     * 
     * @return Trace mask attribute is returned.
     */
	String		getTraceMaskValues();
	
	/**
     * Get the uptime attribute.
     * 
     * @return Time since the broker started. Time is presented in ms, from which days, hours, and minutes are calculated.
     */
	Long		getUptime();


	/**
     * Starts a broker that is waiting for the primary broker to activate.
     * If a state change occurs due to the broker being activated, the broker State and ReplicationState attributes are updated. In addition to confirming the broker state was successfully changed, you may verify these attributes at a later time to determine success 
     */
	void		activateWaitingBroker();
	
	/**
     * Browses routing queue. Starts the browse of the given browseToken id.
     *
     * @param token Browse token id. The browse token can be obtained using either the local
     *              destination MBean for which to create a browser, or using the
     *              createRoutingQueueBrowser() method. 
     * @param maxMessages Maximum message count. If 0, then no limit is specified and messages will be returned as quickly as possible until end of queue is reached.
     * @return Messages in the queue.
     */
	ArrayList	browseRoutingQueueMessages ( IBrowseToken token, Integer maxMessages );
		
	/**
     * Cancels reliable sequences.  If a non-blocking call is made, the command returns and the consumer receives notification when the sequence is actually canceled.

     * @param cancelDetails Cancel details
     */
	void		cancelReliableSequences ( ArrayList cancelDetails);

	/**
     * Clears the duplicate detection message data from the duplicate detection
     * store to allow redelivery of messages previously received.  Duplicate detection
     * clearing can only be performed while the broker is running and once enabled for a
     * given duplicate detection mechanism.
     */
	void		clearDuplicateDetectionData ( );

	/**
     * Clears the last error of the broker.
     */
	void		clearError ( );
	
	/**
     * Closes a particular browser identified by the browse token.
     * 
     * @param token Browse token id of the browser that you want to close.
     *              Use the local destination MBean for which to create a browser
     *              or use the createRoutingQueueBrowser() method to obtain a browse token.
     */
	void		closeBrowser ( IBrowseToken token );

	/**
     * Commits prepared transactions.
     * 
     * @param xids List of XA branch ids to be committed.
     */
	void		commitPreparedXABranches	(Integer [] xids);
	
	/**
     * Creates a browse token for a durable topic subscriber client.
     * 
     * @param clientId Client id
     * @param subscriptionName Subscription name
     * @param topic Topic
     * @param noLocal If true, do not browse local messages
     * @param active If true, browse messages of active subscriber. If false, browse messages of inactive subscriber.
     * @return The browse token to use as a parameter for subsequent browse methods.
     */
	IBrowseToken createDurableBrowseToken  ( String clientId, String subscriptionName, String topic, Boolean noLocal, Boolean active );
	
	/**
     * Creates a browse token for a durable topic subscriber client based on a DurableSubscriptionData.
     *
     * @param dsd DurableSubscriptionData containing details of the subscriber for which to create the browse token.
     * @param active If true, browse messages of active subscriber. If false, browse messages of inactive subscriber.
     * @return The browse token to use as a parameter for subsequent browse methods.
     */
	IBrowseToken createDurableBrowseTokenFromDSD ( IDurableSubscriptionData dsd, Boolean active );
	
	/**
     * Creates a message header token for a durable topic subscriber client.
     *
     * @param clientId Client id
     * @param subscriptionName Subscription name
     * @param topic Topic
     * @param noLocal If true, do not browse messages from local routing node.
     * @param selector Specifies the JMS selector to use for the created message header
    *            token. If null, then no selector is used during browses that use
    *            this header token.
     * @return The IMessageHeaderToken object that identifies the requested
     *            message.
     */
	IMessageHeaderToken createDurableMessageHeaderToken ( String clientId, String subscriptionName, String topic, Boolean noLocal, String selector);
	
	/**
     * Creates a message header token for a durable topic subscriber client, based on a DurableSubscriptionData.
     * 
     * @param dsd Durable topic subscriber client.
     * @param selector JMS selector. If null, then no selector is used during browses using this header token.
     * @return The message header token to use as a parameter for subsequent browse methods.
     */
	IMessageHeaderToken createDurableMessageHeaderTokenDSD ( IDurableSubscriptionData dsd, String selector);

	
	/**
     * Creates routing queue browser.
     * 
     * @param queue Queue id (destination name)
     * @param selector JMS selector. If null, then no selector is used when the browsing on the browse token.
     * @return A BrowseToken to use as a parameter for subsequent browse methods.
     */
	IBrowseToken	createRoutingQueueBrowser  ( String queue, String selector);

	/**
	 * Deletes one or more durable subscribers.
	 * 
	 * @param clientId The client ID associated with the subscribers to be 
	 * 		deleted.
	 * @param subscriptions The subscriptions to delete. Pass a null list to 
	 * 		the method to act on all of the client's subscriptions.
	 */
	void		deleteDurableSubscriptions (String clientId, ArrayList subscriptions);
	
	/**
     * Deletes one or more global queue advertisements from the routing node.
     * 
     * @param advertisements The advertisements to delete.
     */
	void		deleteGlobalQueueAdvertisements (ArrayList advertisements);	
	
	/**
     * Clears global queue advertisements from the specified routing node ID
     *
     * @param routingNodeId ID of the routing node from which the advertisements should be deleted
     */
	void    clearGlobalQueueAdvertisements ( String routingNodeId );
		
	/**
     * Deletes message(s) based on specified message details.
     * 
     * @param messageDetails Identifies a message to be deleted.
     */
	void		deleteQueueMessages ( ArrayList messageDetails );	
	
	/**
     * Deletes remote subscriptions.
     * 
     * @param advertisements Identifies one or more subscriptions to delete.
     */
	void		deleteRemoteSubscriptions ( ArrayList advertisements );
	
	/**
     * Deletes messages from the routing queue.
     * 
     * @param messageDetails Identifies one or more messages to delete.
     *
     * @return Number of messages that were successfully deleted.
     */
	Integer		deleteRoutingQueueMessages(ArrayList messageDetails);
	
	/**
     * Disables acceptors as well as acceptors associated with the specified transport.
     * 
     * @param transport The transport associated with the acceptors that you want to disable.
     * @param closeConnections Force the specified acceptor to close connections.
     */
	void disableAcceptors(String transport, Boolean closeConnections);

	/**
     * Disables the specified alerts for this broker.
     * 
     * @param alerts One or more alerts to be disabled.
     */
	void disableAlerts(IAlert[] alerts);
	
	/**
     * Disables the specified metrics (the “metric instance”) for this broker.
     * 
     * @param instances One or more metric instances to be disabled.
     */
	void disableMetrics(IMetricIdentity [] instances);
	
	/**
     * Drops a list of connections.
     * 
     * @param connections List of connection ids to drop.
     */
	void dropConnections (ArrayList connections);
	
	/**
     * Enables acceptors as well as acceptors associated with the specified transport.
     * 
     * @param transport The transport associated with the acceptors that you want to enable.
     */
	void enableAcceptors(String transport);	

	/**
     * Enables the specified alert(s) for this broker. This method requires an array
     * input to support the enabling of multiple alerts with one call.
     * 
     * @param alerts Alert(s) to be enabled.
     */
	void enableAlerts(IAlert[] alerts);
	
	/**
     * Enable the Metrics (the “metric ID”) for this broker. This method requires
     * an array input to support the enabling of multiple Metrics with one call.
     * 
     * @param ids List of metrics.
     */
	void enableMetrics(IMetricIdentity[] ids);
	
	/**
     *  Forces the broker to get updated CRL information from the specified
     *  source.
     *  
     * @param source The source from which to get the CRL update.
     */
	void		forceCRLUpdate	(String source);
	
	/**
     *  Retrieve information about a broker's acceptors.
     *   
     * @param id The acceptor name for which to retrieve information about.
     * @return Acceptor details.
     */
	ArrayList	getAcceptors ( String id );
	
	/**
     * Get Active Metrics instances.
     * 
     * @param ids Instance IDs of Metrics to be fetched.
     * @return Active metrics instances.
     */
	IMetricIdentity [] getActiveMetrics (IMetricIdentity[] ids); 

	/**
     * Returns messages from the currently browsed subscription.
     * 
     * @param token Browse token id representing the subscription from which to
     *              retrieve the messages.
     * @param maxMessages Number of messages to retrieve.
     * @return The list of messages from the browsed subscription.
     */
	ArrayList	getBrowseMessages ( IBrowseToken token, Integer maxMessages );
	
	/**
     * Retrieves connection information to the Broker for the specified connection IDs.
     * 
     * @param connections A list of connection identifiers.
     * @return A list of connection details corresponding with the input
     *            connection identifiers.
     */
	ArrayList	getConnectionMemberDetails (ArrayList connections);

	/**
     * Return the attribute information of a connection.
     * 
     * @param connectionId The ID of the connection for which to retrieve attributes.
     * @return Connection information pertaining to the ID.
     */
	IConnectionMemberDetails	getConnectionMemberDetails (Long connectionId);

	/**
     * Retrieves the list of connections.
     * Use the getConnectionMemberDetails(Long connectionId) method or the getConnectionMemberDetails(ArrayList connections) method to get the list of connection details.
     * 
     * @param clientId Client id filter.
     * @return List of connection ids
     */
	ArrayList	getConnections ( String clientId );
	
	/**
     *  Retrieves a tree of local connections to the broker.
     *  
     * @param connections Targeted connections.
     * @param increments Represents the number of connection tree levels to
     *            traverse.
     * @return The connection tree.
     */
	ArrayList	getConnectionTree ( ArrayList connections, Integer increments );
	
	/**
     * Retrieves configured durable subscription information.
     * 
     * @param clientId The client ID that subscriptions are owned by.
     * @return The durable subscriptions owned by the client.
     */
	ArrayList	getDurableSubscriptions ( String clientId );
	
	/**
     * Gets enabled alerts.
     *
     * @param alerts Metric identities for which to return the enabled alerts.
     * @return An array of enabled alerts.
     */
	IAlert[] getEnabledAlerts (IMetricIdentity[] alerts);
	
	 /**
     * Gets enabled metrics (instances).
     * 
     * @param ids AND/OR filter.
     * @return Enabled metrics instances.
     */
	IMetricIdentity [] getEnabledMetrics (IMetricIdentity[] ids);
	
	/**
     * Retrieve information about the external users.
     * 
     * @param filter Optional filter of NULL
     * @return The current external users.
     */
	String[]	getExternalUsers	(String filter);
	
	/**
     * Retrieves a list of global queue advertisements from the registry
     * 
     * @param filter A regular expression or simple wildcard to be used when selecting the subset of advertisements this command returns 
     * Optional filter of NULL
     * @return The current global queue registry ads.
     */
	ArrayList   getGlobalQueueAdvertisements(String filter);
	
	/**
     * Retrieves a list of instance metrics names.
     *  
     * @param instanceName Scope of metrics request
     * @return  A list of all instance metrics names for the scoped instance name.
     */
	String[] getInstanceMetricNames ( IMetricIdentity instanceName );
	
	/**
     * Gets a message.
     * 
     * @param messageId The message id.
     * @return The IMessage object that identifies the requested message.
     */
	IMessage	getMessage (IMessageHeaderToken messageId);
	
	/**
     * Get Broker metrics data.
     * 
     * @param ids List of metrics identifiers.
     * @param refresh If true, force a refresh of the metric data. 
     * @return The Broker metrics data.
     */
	IMetricsData getMetricsData (IMetricIdentity [] ids, Boolean refresh);
	
	/**
     * Get a broker's associated metrics.
     * 
     * @return The broker's metric information.
     */
	IMetricInfo[] getMetricsInfo ();

	/**
     * The prepared transactions.
     * 
     * @return Prepared transactions
     */
	ArrayList	 getPreparedXABranches ();	
	
	/**
     * Get information on several destinations.
     * 
     * @param id AND/OR filter.
     * @return Queue information for each selected queue.
     */
	ArrayList	getQueues (String id);
	
	/**
     * Gets all the reliable receive sequences.
     * 
     * @return List of RSD
     */
	ArrayList	getReliableReceiveSequences();
	
	/**
     * Gets all the reliable send sequences.
     * 
     * @return List of SSD
     */
	ArrayList	getReliableSendSequences();
	
	/**
     * Gets remote subscription summary (subscription ids, count).
     * 
     * @param id If not null, AND/OR filter.
     * @return List of remote subscriptions and summary.
     */
	ArrayList	getRemoteSubscriptionSummary(String id);
	
	/**
     * Gets subscription ids for given topic (subscribe count). 
     * 
     * @param id If not null, AND/OR filter.
     * @param includeDetails If TRUE, include route details.
     * @return List of remote subscription summary details.
     */
	ArrayList	getRemoteSubscriptionSummary(String id, Boolean includeDetails);
	
	
	/**
     * Gets all the topics of remote durable subscriber. 
     * 
     * @param clientId Client id of the remote durable subscriber.
     * @param subscriberID Id of the remote durable subscriber.
     * @return List of remote durable subscriber.
     */
	ArrayList	getRemoteSubscriptionTopics(String clientId, String subscriberID);

	/**
     * Retrieves the broker's replication connections.
     * 
     * @return Connection names
     */
	String[]    getReplicationConnections	();

	/**
     * The state of the connection to the Replication Server.
     * 
     * @param connectionId ID of the applicable replication connection
     * @return Replication availability
     */
	Integer getReplicationConnectionState(String connectionId);
	
	/**
     * The state of the connection to the Replication Server.
     * 
     * @param connectionId ID of the applicable replication connection
     * @return Replication availability
     */
	String      getReplicationConnectionStateString(String connectionId);

	/**
     * Get the routing statistics attribute
     * 
     * @param connectionId Connection ID
     * @return Routing statistics
     */
	ArrayList	getRoutingStatistics(String connectionId);
	
	/**
     * Get all subscribers based on list of subscriber ids.
     * 
     * @param id Array of subscriber ids to return.
     * @return List of Subscriber Information.
     */
	ArrayList	getSubscribers(ArrayList id);
	
	/**
     * Get subscribers based on clientID and subscriber name.
     * 
     * @param clientId If not null, client id filter.
     * @param filter If not null WILDCARD filter for subscriber name.
     * @return List of Subscriber Information.
     */
	ArrayList	getSubscribers(String clientId, String filter);
	
	/**
     * Get the subscriber for this connection id, will get the subscribers on a
     * per session basis for this connection
     * 
     * @param connectionId The connection id to use for filtering subscribers.
     * @return List of Subscriber Information.
     */
	ArrayList	getSubscribers(Long connectionId);

	/**
     *  Get users with durable subscriptions from durable subscriber store and their count.
     *  
     * @param clientId If not null, id filter
     * @return Client information for clients with durable subscriptions.
     */
	ArrayList	getUsersWithDurableSubscriptions	(String clientId);
	
	/**
     * Initializes (creates) the physical resources of the duplicate detection
     * store. This method may only be invoked after the configuration of the
     * duplicate detection store.
     * 
     * @param duplicateDetectionStoreId
     *            Duplicate detection store ID
     */
	void		initDuplicateDetectionStore ( Short duplicateDetectionStoreId );
	/**
     * Initializes (creates) the physical resources of the message store. This
     * method may only be invoked after the configuration of the message store.
     * 
     * @param messageStoreId
     *            Message store ID
     */
	void		initMessageStore ( Short messageStoreId );
	
	/**
     * Executes on the server the operations specified.
     * 
     * @param command List of debug commands.
     */
	void		invokeDebug (ArrayList command);

	/**
     * Reconciles a list of remote subscriptions.
     * 
     * @param subscriptions List of remote subscriptions.
     */
	void		reconcileRemoteSubscriptions	(ArrayList subscriptions);
	
	/**
     * Refreshes security.
     * 
     * @param filter If not null, filter path for identity location.
     * @return True if refresh succeeded.
     */
	Boolean		refreshSecurity (String filter);
    
	/**
     * Causes the connected broker to reload the broker configuration from the
     * configuration repository.
     */
    void		reload			();
	
    /**
     * Removes a message from routing queue.
     * 
     * @param messageDetails Object that identifies the message to remove.
     */
	void		removeMessage (IMessageHeaderToken messageDetails );
	
	/**
     * Reset Broker metrics.
     */
	void		resetMetrics ();
	
	/**
     * Rollback prepared transactions with given xid list.
     * @param branches List of XABranchID
     */
	void		rollbackPreparedXABranches(Integer[] branches);

	/**
     * Searches routing queue for a message with the given id.
     *
     * @param id Message id.
     * @return Message header information.
     */
	IMessageHeader	searchMessage (IMessageHeaderToken id);

	/**
     * Sets the browse inactive timeout.
     *
     * @param token Browse token id.
     * @param timeout Inactive timeout, in seconds.
     */
	void		setBrowseInactiveTimeout ( IBrowseToken token, Integer timeout );
	
	/**
     * Starts a broker based on what its last persisted state.
     */
	void		start ();
	
	/**
     * Starts a DB compact action on the Broker's message and duplicate detection stores.
     */
	void		startDBCompact ();

	/**
     * Compacts duplicate detection store and message store while using workDir as the relative directory for the working files.
     *
     * @param workDir Relative path to working files.
     */
	void		startDBCompactWorkdir (String workDir);

	/**
     * Causes a broker to shut down.
     */
	void		stop();
	
	/**
     * Stops a DB compact action in progress.
     */
	void		stopDBCompact();
	
	/**
     * Ensures that all updates to a Message Stores are permanent and durable for a given Message Store.
     * 
     * @param messageStoreId Message store id.
     */
	void		syncMessageStore (String messageStoreId);

	/**
     * Trims messages from the given subscription.
     * 
     * @param token Browse token id.
     * @param messageAge Age of the message.
     */
	void		trimMessages (IBrowseToken token, Long messageAge);
	
	/**
     * Add a JMX notification listener on the broker.
     */
	void	addNotificationListener (NotificationListener l, NotificationFilter n, java.lang.Object obj );

	/**
     * Remove a JMX notification listener from the broker.
     */
	void	removeNotificationListener (NotificationListener l);


	// NOTIFICATION ID's
	
    /**
     * This notification is sent when the broker has no message redelivery
     * attempts for an undelivered message and the message has been moved into
     * or deleted from the Dead Message Queue (DMQ) of the broker. This
     * notification ID does not correspond to a metric attribute.
     */
	public static final String APPLICATION_MESSAGE_UNDELIVERED_NOTIFICATION_ID = "application.message.Undelivered";
	
	/**
     * This notification is sent when a global subscription has been deleted.
     * This notification ID does not correspond to a metric attribute.
     * notification is invoked upon change of state.
     */
	public static final String APPLICATION_GLOBALSUBSCRIPTIONS_SUBSCRIPTIONDELETED_NOTIFICATION_ID 	= "application.globalSubscriptions.SubscriptionDeleted";
		
	/**
     * This notification is sent when a global subscription has expired.
     * This notification ID does not correspond to a metric attribute.
     * notification is invoked upon change of state.
     */
	public static final String APPLICATION_GLOBALSUBSCRIPTIONS_SUBSCRIPTIONEXPIRED_NOTIFICATION_ID 	= "application.globalSubscriptions.SubscriptionExpired";
	
	/**
     * This notification is sent when one of the link subscriptions has
     * encountered a problem. The subscriptionId parameter will contain the ID
     * of the subscription that failed. The message parameter provides more
     * information on the problem. This notification ID does not correspond to
     * a metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_GLOBALSUBSCRIPTIONS_SUBSCRIBEFAILURE_NOTIFICATION_ID 		= "application.globalSubscriptions.SubscribeFailure";
	
	/**
     * This notification is sent when a connection has been rejected. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_CONNECTION_REJECT_NOTIFICATION_ID 							= "application.connection.Reject";
	
	/**
     * This notification is sent when new connections have been accepted. The
     * connectionMemmberDetails parameter will contain details for each
     * connection and value with the array being the connection ID. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_CONNECTION_CONNECT_NOTIFICATION_ID 							= "application.connection.Connect";
	
	/**
	 * This notification is sent when a connection was closed gracefully for the
	 * reason contained within the description parameter. The connectionId parameter will contain a List of connection IDs that disconnected.
	 */
	public static final String APPLICATION_CONNECTION_DISCONNECT_NOTIFICATION_ID 						= "application.connection.Disconnect";

	/** This notification is sent when an attempt was made by a new connection to
	 * reconnect with the same authentication credentials, resulting in an existing
	 * active connection being disconnected. The
	 * description parameter will contain details for the newly oconnected connection.
	 */
	public static final String APPLICATION_CONNECTION_RECONNECT_NOTIFICATION_ID 						= "application.connection.Reconnect";

	/** This notification is sent when a replication connection has been
	 * established. This notification ID
     * does not correspond to a metric attribute. notification is invoked upon
     * change of state.
     */
	public static final String APPLICATION_CONNECTION_REPLICATIONCONNECT_NOTIFICATION_ID 				= "application.connection.ReplicationConnect";
	
	/**
     * This notification is sent when a replication connection has been
     * disconnected. This notification ID
     * does not correspond to a metric attribute. notification is invoked upon
     * change of state.
     */
	public static final String APPLICATION_CONNECTION_REPLICATIONDISCONNECT_NOTIFICATION_ID 			= "application.connection.ReplicationDisconnect";
	
	/**
     * This notification is sent when the broker is attempting to reconnect to the 
     * Replication Server. After a successful reconnect, the
     * primary broker may resume processing. This notification ID
     * does not correspond to a metric attribute. notification is invoked upon
     * change of state.
     */
	public static final String APPLICATION_CONNECTION_REPLICATIONRETRY_NOTIFICATION_ID					= "application.connection.ReplicationRetry";
	
	/**
     * This notification is sent when a connection has been redirected. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_CONNECTION_REDIRECT_NOTIFICATION_ID							= "application.connection.Redirect";
	
	/**
     * This notification is sent when a connection was dropped for the reason
     * contained within the description parameter. This notification ID does not
     * correspond to a metric attribute. notification is invoked upon change of
     * state.
     */
	public static final String APPLICATION_CONNECTION_DROP_NOTIFICATION_ID								= "application.connection.Drop";
	
	/**
     * This notification is sent when the connection has requested the broker to
     * commence processing of incoming messages from its subscribers. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIBERRESUME_NOTIFICATION_ID					 	= "application.session.SubscriberResume";
	
	/**
     * This notification is sent when the connection has requested the broker to
     * stop processing incoming messages from its subscribers. This notification
     * ID does not correspond to a metric attribute. notification is invoked
     * upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIBERPAUSE_NOTIFICATION_ID 					= "application.session.SubscriberPause";
	
	/**
     * This notification is sent when a client has subscribed to a destination. 
     * This notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIBE_NOTIFICATION_ID 							= "application.session.Subscribe";
	
	/**
     * This notification is sent when a client has unsubscribed from a
     * destination. This notification ID does not correspond to a metric
     * attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_UNSUBSCRIBE_NOTIFICATION_ID							= "application.session.Unsubscribe";
	
    /**
     * This notification is sent when a session starts receiving messages.
     * This notification ID does not correspond to a metric
     * attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_STARTRECEIVE_NOTIFICATION_ID							= "application.session.StartReceive";
	
	/**
     * This notification is sent when there are no more messages to read from a
     * connection. This notification ID does not correspond to a metric
     * attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_ENDRECEIVE_NOTIFICATION_ID 		= "application.session.EndReceive";
	
	
	/**
     * This notification is sent when the broker has requested a connection to
     * acknowledge additional incoming messages. This notification ID does not
     * correspond to a metric attribute. notification is invoked upon change of
     * state.
     */
	public static final String APPLICATION_SESSION_ACKNOWLEDGEMENTPAUSE_NOTIFICATION_ID				= "application.session.AcknowledgementPause";
	
	/**
     * This notification is sent when subscription messages have been trimmed
     * from the database. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIPTIONMESSAGESTRIMMEDFROMDB_NOTIFICATION_ID	= "application.session.SubscriptionMessagesTrimmedFromDB";

	/**
     * This notification is sent when a subscription trim invocation has been
     * initiated. This notification ID
     * does not correspond to a metric attribute. notification is invoked upon
     * change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIPTIONTRIMINVOCATIONINITIATED_NOTIFICATION_ID	= "application.session.SubscriptionTrimInvocationInitiated";

	/**
     * This notification is sent when a subscription trim invocation has been
     * cancelled. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIPTIONTRIMINVOCATIONCANCELLED_NOTIFICATION_ID = "application.session.SubscriptionTrimInvocationCancelled";

	/**
     * This notification is sent when a subscription trim invocation has
     * completed. This notification ID does not correspond to
     * a metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_SESSION_SUBSCRIPTIONTRIMINVOCATIONCOMPLETED_NOTIFICATION_ID	= "application.session.SubscriptionTrimInvocationCompleted";
	
	/**
     * This notification is sent when publishing is paused. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_PUBPAUSE_NOTIFICATION_ID 						= "application.flowcontrol.PubPause";
	
	/**
     * This notification is sent when publishing resumes after a pause.
     * This notification ID does not correspond to a metric attribute.
     * notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_PUBRESUME_NOTIFICATION_ID 						= "application.flowcontrol.PubResume";
	
	/**
     * This notification is sent when the broker's routing reorder buffer is full. 
     * This notification ID does not correspond to a metric attribute.
     * notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_RMREORDERBUFFERFULL_NOTIFICATION_ID 				= "application.flowcontrol.RMReorderBufferFull";
	
	/**
     * This notification is sent when the broker's routing reorder buffer was
     * full and and is now available. This notification ID does not correspond
     * to a metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_RMREORDERBUFFERAVAILABLE_NOTIFICATION_ID 		= "application.flowcontrol.RMReorderBufferAvailable";
	
	/**
     * This notification is sent when the sender of a routing connection has
     * been paused. This notification ID does not
     * correspond to a metric attribute. notification is invoked upon change of
     * state.
     */
	public static final String APPLICATION_FLOWCONTROL_ROUTINGCONNECTIONSENDERPAUSE_NOTIFICATION_ID		= "application.flowcontrol.RoutingConnectionSenderPause";
	
	/**
     * This notification is sent when the sender of a routing connection has
     * resumed. This notification ID does not
     * correspond to a metric attribute. notification is invoked upon change of
     * state.
     */
	public static final String APPLICATION_FLOWCONTROL_ROUTINGCONNECTIONSENDERRESUME_NOTIFICATION_ID 	= "application.flowcontrol.RoutingConnectionSenderResume";
	
	/**
     * This notification is sent when a cluster connection has been asked to
     * stop sending messages. This notification ID does not correspond to a metric
     * attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_CLUSTERCONNECTIONPAUSE_NOTIFICATION_ID 			= "application.flowcontrol.ClusterConnectionPause";
	
	/**
     * This notification is sent when a cluster connection has been asked to
     * resume sending messages. This notification ID does not correspond to a
     * metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_CLUSTERCONNECTIONRESUME_NOTIFICATION_ID 		= "application.flowcontrol.ClusterConnectionResume";
	
	/**
     * This notification is sent when sending has been paused. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_SENDPAUSE_NOTIFICATION_ID 						= "application.flowcontrol.SendPause";
	
	/**
     * This notification is sent when sending has resumed. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_SENDRESUME_NOTIFICATION_ID 						= "application.flowcontrol.SendResume";
	
	/**
     * This notification is sent when a routing connection has been asked
     * to stop sending messages. This notification ID does not correspond to a
     * metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_ROUTINGCONNECTIONPAUSE_NOTIFICATION_ID 			= "application.flowcontrol.RoutingConnectionPause";
	
	/**
     * This notification is sent when a routing connection has been asked
     * to resume sending messages. This notification ID does not correspond to a
     * metric attribute. notification is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_ROUTINGCONNECTIONRESUME_NOTIFICATION_ID 		= "application.flowcontrol.RoutingConnectionResume";
	
	/**
     * This notification is sent when the total memory consumed meets or exceeds
     * the value indicated in the FlowToDiskMemorySize. This notification ID
     * does not correspond to a metric attribute. notification is invoked upon
     * change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_STARTFLOWTODISK_NOTIFICATION_ID 					= "application.flowcontrol.StartFlowToDisk";
	
	/**
     * This notification is sent when the size of messages held in memory falls
     * below the value indicated by the FlowToDiskMemorySize of the Broker. The
     * dual of StartFlowToDisk, this notification ID does not correspond to a
     * metric attribute. It is invoked upon change of state.
     */
	public static final String APPLICATION_FLOWCONTROL_ENDFLOWTODISK_NOTIFICATION_ID 					= "application.flowcontrol.EndFlowToDisk";

	/**
     * This notification is sent when a replicated broker has been activated. This
     * notification ID does not correspond to a metric attribute. notification
     * is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_REPLICATIONACTIVATE_NOTIFICATION_ID 					= "application.state.ReplicationActivate";
	
	/**
     * This notification is sent when the ReplicationState of the broker has
     * changed. This notification ID does not correspond to a metric attribute.
     * It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_REPLICATIONSTATECHANGE_NOTIFICATION_ID 				= "application.state.ReplicationStateChange";
	
	/**
     * This notification is sent when the replication channel has been switched.
     * This notification ID does not correspond
     * to a metric attribute. It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_REPLICATIONCHANNELSWITCH_NOTIFICATION_ID 				= "application.state.ReplicationChannelSwitch";
	
	/**
     * This notification is sent when the status of the primary acceptor has
     * changed. This notification ID does not correspond to a
     * metric attribute. It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_PRIMARYACCEPTORSTATUS_NOTIFICATION_ID 				= "application.state.PrimaryAcceptorStatus";
	
	/**
     * This notification is sent when the status of an acceptor has changed.
     * This notification ID does not correspond
     * to a metric attribute. It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_ACCEPTORSTATUS_NOTIFICATION_ID 						= "application.state.AcceptorStatus";
	
	/**
     * This notification is sent when the broker is unable to write to its dead
     * message queue, either due to the capacities set on the dead queue or
     * because there is not enough space to write the messages. This
     * notification ID does not correspond to a metric attribute. It is invoked
     * upon change of state.
     */
	public static final String APPLICATION_STATE_DMQCAPACITY_NOTIFICATION_ID 							= "application.state.DmqCapacity";
	
	/**
     * This notification is sent when the broker cannot write to its log files
     * due to lack of space. This notification ID does not correspond to a
     * metric attribute. It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_LOGCAPACITY_NOTIFICATION_ID 							= "application.state.LogCapacity";

	/**
     * This notification is sent when the state of a DB compact action has
     * changed. This notification ID does not correspond to a metric attribute.
     * It is invoked upon change of state.
     */
	public static final String APPLICATION_STATE_DBCOMPACT_NOTIFICATION_ID 								= "application.state.DbCompact";
	
	/**
     * This notification is sent when the message cleanup process for
     * publish/subscribe messaging has completed. This
     * notification ID does not correspond to a metric attribute. It is invoked
     * upon change of state.
     */
	public static final String APPLICATION_MESSAGE_PUBSUB_CLEANUP_FINISHED_NOTIFICATION_ID          		= "application.message.PubSubCleanupFinished";
	
	/**
     * This notification is sent when the message cleanup process for point to
     * point messaging has completed. This
     * notification ID does not correspond to a metric attribute. It is invoked
     * upon change of state.
     */
	public static final String APPLICATION_MESSAGE_QUEUE_CLEANUP_FINISHED_NOTIFICATION_ID            		= "application.message.QueueCleanupFinished";
	
	/**
     * This notification is sent when the broker has come online. This
     * notification ID does not correspond to a metric
     * attribute. It is invoked upon change of state.
     */
	public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID 										= "system.state.Online";
	
	/**
     * This notification is sent when the broker has gone offline. This
     * notification ID does not correspond to a metric
     * attribute. It is invoked upon change of state.
     */
	public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID 									= "system.state.Offline";
	

	// METRIC ID STATICs

	public static final IMetricIdentity	BROKER_BYTES_DELIVEREDPERSECOND_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"broker", "bytes", "DeliveredPerSecond"});
    /**
     * Every metric ID is built from a three-part name: scope ("broker", "connection" or "queue"),
     * unit ("bytes", "connections" or "messages"), then the metric name. The parts are
     * case-sensitive, and their order must stay scope, unit, name for the alert strings further
     * down to keep matching. Interface fields are implicitly public, static and final. They are
     * created once, when the interface is initialized, so MetricsFactory runs on the first use of
     * any of these constants.
     */
    public static final IMetricIdentity	BROKER_BYTES_FLOWTODISKMEMORYSIZE_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"broker", "bytes", "FlowToDiskMemorySize"});
    public static final IMetricIdentity	BROKER_BYTES_RECEIVEDPERSECOND_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"broker", "bytes", "ReceivedPerSecond"});
    /**
     * Same broker/bytes prefix as the other byte metrics. Its alert ID is
     * APPLICATION_ALERT_BROKER_BYTES_TOPICDBSIZE_NOTIFICATION_ID.
     */
    public static final IMetricIdentity	BROKER_BYTES_TOPICDBSIZE_METRIC_ID				        = MetricsFactory.createMetricIdentity(new String[] {"broker", "bytes", "TopicDBSize"});
    
    /**
     * Connection-count metrics are broker-scoped. Their alert IDs below use the
     * "broker.connections" prefix.
     */
    public static final IMetricIdentity	BROKER_CONNECTIONS_COUNT_METRIC_ID						= MetricsFactory.createMetricIdentity(new String[] {"broker", "connections", "Count"});
    public static final IMetricIdentity	BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC_ID			= MetricsFactory.createMetricIdentity(new String[] {"broker", "connections", "RejectedPerMinute"});

    /**
     * "Delivered" and "Received" here have no alert notification ID below; only the per-second
     * rates do. Adding an alert for them means adding a new string that follows the same pattern.
     */
    public static final IMetricIdentity	BROKER_MESSAGES_DELIVERED_METRIC_ID						= MetricsFactory.createMetricIdentity(new String[] {"broker", "messages", "Delivered"});
    public static final IMetricIdentity	BROKER_MESSAGES_DELIVEREDPERSECOND_METRIC_ID			= MetricsFactory.createMetricIdentity(new String[] {"broker", "messages", "DeliveredPerSecond"});
    public static final IMetricIdentity	BROKER_MESSAGES_RECEIVED_METRIC_ID						= MetricsFactory.createMetricIdentity(new String[] {"broker", "messages", "Received"});
    public static final IMetricIdentity	BROKER_MESSAGES_RECEIVEDPERSECOND_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"broker", "messages", "ReceivedPerSecond"});

    /**
     * Per-connection byte metrics. Only the per-second variants have alert notification IDs below.
     */
    public static final IMetricIdentity	CONNECTION_BYTES_DELIVERED_METRIC_ID					= MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "Delivered"});
    public static final IMetricIdentity	CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC_ID			= MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "DeliveredPerSecond"});
    public static final IMetricIdentity	CONNECTION_BYTES_RECEIVED_METRIC_ID						= MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "Received"});
    public static final IMetricIdentity	CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC_ID			= MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "ReceivedPerSecond"});

    /**
     * Per-connection message metrics. Only the per-second variants have alert notification IDs
     * below.
     */
    public static final IMetricIdentity	CONNECTION_MESSAGES_DELIVERED_METRIC_ID					= MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "Delivered"});
    public static final IMetricIdentity	CONNECTION_MESSAGES_DELIVEREDPERSECOND_METRIC_ID		= MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "DeliveredPerSecond"});
    public static final IMetricIdentity	CONNECTION_MESSAGES_RECEIVED_METRIC_ID					= MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "Received"});
    public static final IMetricIdentity	CONNECTION_MESSAGES_RECEIVEDPERSECOND_METRIC_ID			= MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "ReceivedPerSecond"});

    /**
     * Queue-scoped metrics. MaxDepth is the only one in this group with no alert notification ID
     * below.
     */
    public static final IMetricIdentity	QUEUE_MESSAGES_COUNT_METRIC_ID							= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "Count"});
    public static final IMetricIdentity	QUEUE_MESSAGES_DELIVEREDPERSECOND_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "DeliveredPerSecond"});
    /**
     * Matches APPLICATION_ALERT_QUEUE_MESSAGES_MAXAGE_NOTIFICATION_ID below.
     */
    public static final IMetricIdentity	QUEUE_MESSAGES_MAXAGE_METRIC_ID							= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "MaxAge"});
    public static final IMetricIdentity	QUEUE_MESSAGES_MAXDEPTH_METRIC_ID						= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "MaxDepth"});
    public static final IMetricIdentity	QUEUE_MESSAGES_RECEIVEDPERSECOND_METRIC_ID				= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "ReceivedPerSecond"});
    public static final IMetricIdentity	QUEUE_MESSAGES_SIZE_METRIC_ID							= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "Size"});
    public static final IMetricIdentity	QUEUE_MESSAGES_TIMEINQUEUE_METRIC_ID					= MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "TimeInQueue"});

    /**
     * Each alert notification ID is "application.alert." followed by the three name parts of the
     * matching metric ID, joined with dots. For example, {"broker", "bytes", "DeliveredPerSecond"}
     * becomes "application.alert.broker.bytes.DeliveredPerSecond". If a metric's name parts
     * change, the alert string below must change with them, because nothing here derives one from
     * the other.
     */
    public static final String	APPLICATION_ALERT_BROKER_BYTES_DELIVEREDPERSECOND_NOTIFICATION_ID				= "application.alert.broker.bytes.DeliveredPerSecond";
    /**
     * Matches BROKER_BYTES_FLOWTODISKMEMORYSIZE_METRIC_ID.
     */
    public static final String	APPLICATION_ALERT_BROKER_BYTES_FLOWTODISKMEMORYSIZE_NOTIFICATION_ID				= "application.alert.broker.bytes.FlowToDiskMemorySize";
    public static final String	APPLICATION_ALERT_BROKER_BYTES_RECEIVEDPERSECOND_NOTIFICATION_ID				= "application.alert.broker.bytes.ReceivedPerSecond";
    /**
     * The extra spaces before the value are only alignment. The string itself follows the same
     * dotted pattern as the others.
     */
    public static final String	APPLICATION_ALERT_BROKER_BYTES_TOPICDBSIZE_NOTIFICATION_ID				        = "application.alert.broker.bytes.TopicDBSize";
    /**
     * The "connections" segment is the unit part of the broker connection metrics, so this matches
     * {"broker", "connections", "Count"}.
     */
    public static final String	APPLICATION_ALERT_BROKER_CONNECTIONS_COUNT_NOTIFICATION_ID						= "application.alert.broker.connections.Count";
    public static final String	APPLICATION_ALERT_BROKER_CONNECTIONS_REJECTEDPERMINUTE_NOTIFICATION_ID			= "application.alert.broker.connections.RejectedPerMinute";
    public static final String	APPLICATION_ALERT_BROKER_MESSAGES_DELIVEREDPERSECOND_NOTIFICATION_ID			= "application.alert.broker.messages.DeliveredPerSecond";
    public static final String	APPLICATION_ALERT_BROKER_MESSAGES_RECEIVEDPERSECOND_NOTIFICATION_ID				= "application.alert.broker.messages.ReceivedPerSecond";
    /**
     * Connection-scoped alert IDs exist only for the four per-second rates.
     */
    public static final String	APPLICATION_ALERT_CONNECTION_BYTES_DELIVEREDPERSECOND_NOTIFICATION_ID			= "application.alert.connection.bytes.DeliveredPerSecond";
    public static final String	APPLICATION_ALERT_CONNECTION_BYTES_RECEIVEDPERSECOND_NOTIFICATION_ID			= "application.alert.connection.bytes.ReceivedPerSecond";
    public static final String	APPLICATION_ALERT_CONNECTION_MESSAGES_DELIVEREDPERSECOND_NOTIFICATION_ID		= "application.alert.connection.messages.DeliveredPerSecond";
    public static final String	APPLICATION_ALERT_CONNECTION_MESSAGES_RECEIVEDPERSECOND_NOTIFICATION_ID			= "application.alert.connection.messages.ReceivedPerSecond";
    /**
     * Queue alert IDs cover Count, DeliveredPerSecond, MaxAge, ReceivedPerSecond, Size and
     * TimeInQueue, the same names as the queue metric IDs above except MaxDepth.
     */
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_COUNT_NOTIFICATION_ID							= "application.alert.queue.messages.Count";
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_DELIVEREDPERSECOND_NOTIFICATION_ID				= "application.alert.queue.messages.DeliveredPerSecond";
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_MAXAGE_NOTIFICATION_ID						= "application.alert.queue.messages.MaxAge";
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_RECEIVEDPERSECOND_NOTIFICATION_ID				= "application.alert.queue.messages.ReceivedPerSecond";
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_SIZE_NOTIFICATION_ID							= "application.alert.queue.messages.Size";
    public static final String	APPLICATION_ALERT_QUEUE_MESSAGES_TIMEINQUEUE_NOTIFICATION_ID					= "application.alert.queue.messages.TimeInQueue";

}
