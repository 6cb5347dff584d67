package com.bradetec.mq.mgmtapi.runtime.impl;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mf.mgmtapi.runtime.impl.AbstractProxy;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Server implemention.  CLIENTS SHOULD NOT DIRECTLY USE THIS CLASS !!
 * Instead, use the accompanying proxy interface (IBrokerProxy).  
 *
 */
public final class BrokerProxy extends AbstractProxy implements IBrokerProxy
{

	/**
	 * Builds a proxy over an existing connector. Every later call goes through that connector to
	 * the given object name.
	 */
	public BrokerProxy(JMSConnectorClient connector, ObjectName objectName) 
	{
		// The connector and object name kept by the base class address every call below. Each
		// proxy instance is bound to exactly one broker MBean.
		super(connector, objectName);
	}

	public AttributeList getAttributes(String[] names) 
	{
		try 
		{
			// Under the JMX contract, attributes that cannot be read are left out of the returned
			// list rather than raising an error. Callers should check which names came back.
			return super.m_connector.getAttributes(super.m_objectName, names);
		} 
		catch (Exception e) 
		{
			// Checked JMX and connector exceptions are wrapped in the unchecked
			// ProxyRuntimeException. Callers of the proxy interface therefore never declare them,
			// and must catch the runtime exception to react to a remote failure.
			throw new ProxyRuntimeException(e);
		}
	}

	public AttributeList setAttributes(AttributeList attributes) 
	{
		try 
		{
			// The returned list holds only the attributes that were actually set. Compare it with
			// the input to detect values the server rejected.
			return super.m_connector.setAttributes(super.m_objectName, attributes);
		} 
		catch (Exception e) 
		{
			throw new ProxyRuntimeException(e);
		}
	}
	/** Get BrokerName. 
	 *	Name of broker.
 */
public java.lang.String getBrokerName() {
	try {
		// The cast sits inside the try, so a server value of an unexpected type surfaces as a
		// ProxyRuntimeException rather than a bare ClassCastException.
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "BrokerName");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get Classname. 
	 *	Classname of broker.
 */
public java.lang.String getClassname() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "Classname");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get Classpath. 
	 *	Classpath for broker.
 */
public java.lang.String getClasspath() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "Classpath");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ClusterName. 
	 *	Name of cluster.
 */
public java.lang.String getClusterName() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "ClusterName");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ConfigID. 
	 *	ID of config resource used by this broker.
 */
public java.lang.String getConfigID() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "ConfigID");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get DBCompactState. 
	 *	State of Database Compaction - one of 'DB_COMPACT_STATE_DISABLED', 'DB_COMPACT_STATE_IDLE', 'DB_COMPACT_STATE_RUNNING'
 */
public java.lang.Integer getDBCompactState() {
	try {
		// The integer code for the compaction state. getDBCompactStateString reads the readable
		// form.
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "DBCompactState");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get DBCompactStateString. 
	 *	State of Database Compaction
 */
public java.lang.String getDBCompactStateString() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "DBCompactStateString");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get LastError. 
	 *	Last error.
 */
public java.lang.String getLastError() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "LastError");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get LastErrorLevel. 
	 *	Last error level.
 */
public java.lang.Integer getLastErrorLevel() {
	try {
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "LastErrorLevel");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get LastErrorLevelString. 
	 *	Last error level string.
 */
public java.lang.String getLastErrorLevelString() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "LastErrorLevelString");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get/Set MetricsCollectionInterval. 
	 *	How often metrics are collected.
 */
public java.lang.Integer getMetricsCollectionInterval() {
	try {
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "MetricsCollectionInterval");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** Set MetricsCollectionInterval. 
	 *	How often metrics are collected.
 */
public void setMetricsCollectionInterval(java.lang.Integer value) {
	try {
		// The attribute name must match the server-side attribute exactly, including case. A null
		// value is passed through unchanged.
		Attribute attribute = new Attribute("MetricsCollectionInterval", value);
		super.m_connector.setAttribute(super.m_objectName, attribute);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get/Set MetricsRefreshInterval. 
	 *	How often to refresh metrics.
 */
public java.lang.Integer getMetricsRefreshInterval() {
	try {
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "MetricsRefreshInterval");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** Set MetricsRefreshInterval. 
	 *	How often to refresh metrics.
 */
public void setMetricsRefreshInterval(java.lang.Integer value) {
	try {
		// Same name rule as getMetricsRefreshInterval. Reads and writes both use the literal
		// "MetricsRefreshInterval".
		Attribute attribute = new Attribute("MetricsRefreshInterval", value);
		super.m_connector.setAttribute(super.m_objectName, attribute);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ReleaseVersion. 
	 *	Version of the broker.
 */
public java.lang.String getReleaseVersion() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "ReleaseVersion");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ReplicationState. 
	 *	state of message store if replication is enabled.
 */
public java.lang.Integer getReplicationState() {
	try {
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "ReplicationState");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ReplicationStateString. 
	 *	state of message store if replication is enabled.
 */
public java.lang.String getReplicationStateString() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "ReplicationStateString");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get ReplicationType. 
	 *	type of replication if any, is 'NONE' if no replication.
 */
public java.lang.String getReplicationType() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "ReplicationType");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get RoutingNodeName. 
	 *	Name of Routing Node.
 */
public java.lang.String getRoutingNodeName() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "RoutingNodeName");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get SecurityEnabled. 
	 *	Indicates whether Security Service is enabled.
 */
public java.lang.Boolean getSecurityEnabled() {
	try {
		return (java.lang.Boolean)super.m_connector.getAttribute(super.m_objectName, "SecurityEnabled");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get State. 
	 *	Current state of broker - 0 is offline, 1 is online, 2 is stopping, 3 is paused.
 */
public java.lang.Short getState() {
	try {
		// The state is read as a Short, so the server must return a Short. An Integer would fail
		// the cast and be wrapped. The codes are the ones listed in the comment above.
		return (java.lang.Short)super.m_connector.getAttribute(super.m_objectName, "State");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get StateString. 
	 *	Current state of broker as a string.
 */
public java.lang.String getStateString() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "StateString");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get/Set TraceMask. 
	 *	tracing level mask.
 */
public java.lang.Integer getTraceMask() {
	try {
		return (java.lang.Integer)super.m_connector.getAttribute(super.m_objectName, "TraceMask");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** Set TraceMask. 
	 *	tracing level mask.
 */
public void setTraceMask(java.lang.Integer value) {
	try {
		// The mask is a bitwise combination of the levels listed by getTraceMaskValues.
		Attribute attribute = new Attribute("TraceMask", value);
		super.m_connector.setAttribute(super.m_objectName, attribute);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get TraceMaskValues. 
	 *	list of valid tracing level names, used to build bitwise tracemask. See metricAlert for more information.
 */
public java.lang.String getTraceMaskValues() {
	try {
		return (java.lang.String)super.m_connector.getAttribute(super.m_objectName, "TraceMaskValues");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Get Uptime. 
	 *	Number of milliseconds since broker started (if online).
 */
public java.lang.Long getUptime() {
	try {
		// Boxed Long, cast directly. The comment above says the count is meaningful only while the
		// broker is online.
		return (java.lang.Long)super.m_connector.getAttribute(super.m_objectName, "Uptime");
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** ActivateWaitingBroker - Activates waiting standby broker.  All configured active brokers must be timed out.
 */
public void activateWaitingBroker() {
	try {
		// No-argument operations pass empty arrays rather than null, so the parameter and
		// signature lengths still agree at zero.
		Object[] params = {};
		String[] types = {};
		// Any failure in the remote call, checked or not, is caught below and rethrown unchecked.
		super.m_connector.invoke(super.m_objectName, "activateWaitingBroker", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CancelReliableSequences - Removes the broker interest in sequence.
 *	@param sequence List of Sequences (send or receive) to modify
 */
public void cancelReliableSequences(java.util.ArrayList sequence) {
	try {
		// The list is sent as a single argument, so the element objects must be serializable
		// across the connector.
		Object[] params = {sequence};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "cancelReliableSequences", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** ClearDuplicateDetectionData - Clears duplicate detection data
 */
public void clearDuplicateDetectionData() {
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "clearDuplicateDetectionData", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** ClearError - Clears the last error message.
 */
public void clearError() {
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "clearError", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CloseBrowser - Closes the Browse Cursor.
 *	@param token browse token for browse cursor
 */
public void closeBrowser(com.bradetec.mq.common.runtime.IBrowseToken token) {
	try {
		Object[] params = {token};
		String[] types = {"com.bradetec.mq.common.runtime.IBrowseToken"};
		super.m_connector.invoke(super.m_objectName, "closeBrowser", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CommitPreparedXABranches - Commits prepared XA Branches.
 *	@param branchList list of prepared XA branches to commit
 */
public void commitPreparedXABranches(java.lang.Integer[] branchList) {
	try {
		Object[] params = {branchList};
		// The signature must use the JVM binary name of the array class, which is the form
		// Class.getName() returns. Writing "java.lang.Integer[]" here would name a different
		// signature, and the operation would not match on the server.
		String[] types = {"[Ljava.lang.Integer;"};
		super.m_connector.invoke(super.m_objectName, "commitPreparedXABranches", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CreateDurableBrowseToken - Creates an Browse Token for a Durable Subscriber.
 *	@param user JMS User
 *	@param client JMS ClientID
 *	@param subscription JMS Subscription Name
 *	@param expire Whether to expire the browse cursor automatically
 *	@param wireFormat Whether to return the message bodies in readable format
 */
public com.bradetec.mq.common.runtime.IBrowseToken createDurableBrowseToken(java.lang.String user, java.lang.String client, java.lang.String subscription, java.lang.Boolean expire, java.lang.Boolean wireFormat) {
	try {
		Object[] params = {user, client, subscription, expire, wireFormat};
		// Each entry names the declared class of the argument at the same index in params. Boxed
		// types are used, so a null argument still fits this signature.
		String[] types = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.Boolean"};
		return (com.bradetec.mq.common.runtime.IBrowseToken)super.m_connector.invoke(super.m_objectName, "createDurableBrowseToken", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CreateDurableBrowseTokenFromDSD - Creates an Browse Token for a Durable Subscriber.
 *	@param dsd IDurableSubscriptionData for Durable Subscription
 *	@param expire Whether to expire the browse cursor automatically
 */
public com.bradetec.mq.common.runtime.IBrowseToken createDurableBrowseTokenFromDSD(com.bradetec.mq.common.runtime.IDurableSubscriptionData dsd, java.lang.Boolean expire) {
	try {
		Object[] params = {dsd, expire};
		String[] types = {"com.bradetec.mq.common.runtime.IDurableSubscriptionData", "java.lang.Boolean"};
		return (com.bradetec.mq.common.runtime.IBrowseToken)super.m_connector.invoke(super.m_objectName, "createDurableBrowseTokenFromDSD", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CreateDurableMessageHeaderToken - Creates an Message Header Token for a Durable Subscriber.
 *	@param user JMS User
 *	@param client JMS ClientID
 *	@param subscription JMS Subscription Name
 *	@param expire Whether to expire the browse cursor automatically
 *	@param query JMS Selector to filter Browsing
 */
public com.bradetec.mq.common.runtime.IMessageHeaderToken createDurableMessageHeaderToken(java.lang.String user, java.lang.String client, java.lang.String subscription, java.lang.Boolean expire, java.lang.String query) {
	try {
		Object[] params = {user, client, subscription, expire, query};
		// The last entry is String for the selector query, where createDurableBrowseToken has
		// Boolean for wireFormat. The two operations are told apart by name as well as by
		// signature.
		String[] types = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.String"};
		return (com.bradetec.mq.common.runtime.IMessageHeaderToken)super.m_connector.invoke(super.m_objectName, "createDurableMessageHeaderToken", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** CreateDurableMessageHeaderTokenDSD - Creates an Message Header Token for a Durable Subscriber.
 *	@param dsd IDurableSubscriptionData for Durable Subscription
 *	@param query JMS Selector to filter Browsing
 */
public com.bradetec.mq.common.runtime.IMessageHeaderToken createDurableMessageHeaderTokenDSD(com.bradetec.mq.common.runtime.IDurableSubscriptionData dsd, java.lang.String query) {
	try {
		Object[] params = {dsd, query};
		String[] types = {"com.bradetec.mq.common.runtime.IDurableSubscriptionData", "java.lang.String"};
		return (com.bradetec.mq.common.runtime.IMessageHeaderToken)super.m_connector.invoke(super.m_objectName, "createDurableMessageHeaderTokenDSD", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DeleteDurableSubscriptions - Deletes Durable Subscriptions.
 *	@param user User to delete Durable Subscriptions
 *	@param list ArrayList of Durable Subscriptions to delete, all if null, none if empty.
 */
public void deleteDurableSubscriptions(java.lang.String user, java.util.ArrayList list) {
	try {
		// Per the operation's comment, a null list deletes all of the user's subscriptions and an
		// empty list deletes none.
		Object[] params = {user, list};
		String[] types = {"java.lang.String", "java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "deleteDurableSubscriptions", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DeleteGlobalQueueAdvertisements - Removes the global advertisements
 *	@param advertisements List of Advertisements to delete
 */
public void deleteGlobalQueueAdvertisements(java.util.ArrayList advertisements) {
	try {
		Object[] params = {advertisements};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "deleteGlobalQueueAdvertisements", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DeleteQueueMessages - Deletes the headers of messages matching SUIDs 
 *	@param suids List of SUIDs to delete
 */
public void deleteQueueMessages(java.util.ArrayList suids) {
	try {
		Object[] params = {suids};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "deleteQueueMessages", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DeleteRemoteSubscriptions - Removes the Remote Subscriptions
 *	@param subscriptions List of Remote Subscriptions Data to delete
 */
public void deleteRemoteSubscriptions(java.util.ArrayList subscriptions) {
	try {
		Object[] params = {subscriptions};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "deleteRemoteSubscriptions", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DisableAlerts - This operation removes the passed alerts (if any) from the list of enabled alerts on the server.
 *	@param args array of IAlert objects representing what to remove from the admin console's enabled alert list
 */
public void disableAlerts(com.bradetec.mf.common.metrics.IAlert[] args) {
	try {
		Object[] params = {args};
		// The array parameter is described by its JVM binary name, "[L" plus the element class
		// plus ";". Any other spelling gives a signature that will not match the target operation.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
		super.m_connector.invoke(super.m_objectName, "disableAlerts", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DisableMetrics - This operation removes the passed metrics (if any) from the list of enabled metrics on the server.
 *	@param args array of IMetricIdentity objects representing what to remove from the admin console's enabled metrics list
 */
public void disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] args) {
	try {
		Object[] params = {args};
		// The JVM binary name of the IMetricIdentity array class. It must match the declared
		// parameter type exactly for the invocation to resolve.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
		super.m_connector.invoke(super.m_objectName, "disableMetrics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** DropConnections - Drops the ArrayList of connections matching the entered connectionIDs.
 *	@param connectionIDs List of connectionIDs to drop
 */
public void dropConnections(java.util.ArrayList connectionIDs) {
	try {
		Object[] params = {connectionIDs};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "dropConnections", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** EnableAlerts - This operation performs the selection to add the passed alerts (if any) to the list of enabled alerts on the server.
 *	@param args array of IAlert objects representing what to add to the admin console's enabled alert list
 */
public void enableAlerts(com.bradetec.mf.common.metrics.IAlert[] args) {
	try {
		Object[] params = {args};
		// The same binary array name as in disableAlerts. The enable and disable operations share
		// the one IAlert[] signature.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
		super.m_connector.invoke(super.m_objectName, "enableAlerts", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** EnableMetrics - This operation performs the selection to add the passed metrics (if any) to the list of enabled metrics on the server.
 *	@param args array of IMetricIdentity objects representing what to add to the admin console's enabled metrics list
 */
public void enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] args) {
	try {
		Object[] params = {args};
		// The binary array name of IMetricIdentity[], shared by every metrics operation in this
		// class that takes that array.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
		super.m_connector.invoke(super.m_objectName, "enableMetrics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** ForceCRLUpdate - 
 *	@param URL URL to force CRL update from, if empty update from all available URLs as specified in configuration.
 */
public void forceCRLUpdate(java.lang.String URL) {
	try {
		// Per the operation's comment, an empty URL updates from every configured URL.
		Object[] params = {URL};
		String[] types = {"java.lang.String"};
		super.m_connector.invoke(super.m_objectName, "forceCRLUpdate", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetActiveMetrics - This operation polls the server and returns the active metrics list according to the entered selection values.
 */
public com.bradetec.mf.common.metrics.IMetricIdentity[] getActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics) {
	try {
		Object[] params = {metrics};
		// The signature string is the binary array name. The returned value is cast to the same
		// array type, so the server's result must be an IMetricIdentity[].
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
		return (com.bradetec.mf.common.metrics.IMetricIdentity[])super.m_connector.invoke(super.m_objectName, "getActiveMetrics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetBrowseMessages - Permits Browsing of Queue Messages.
 *	@param token Browse Token of cursor
 *	@param count Number of Messages to deliver, -1 for unlimited
 */
public java.util.ArrayList getBrowseMessages(com.bradetec.mq.common.runtime.IBrowseToken token, java.lang.Integer count) {
	try {
		Object[] params = {token, count};
		// The count travels as java.lang.Integer. Per the operation's own comment, -1 asks for all
		// remaining messages.
		String[] types = {"com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Integer"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getBrowseMessages", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetConnections - Gets an ArrayList of Connections on this broker, with an optional filter.
 *	@param filter Retures connections greater than that connectionID, null or empty for entire list
 */
public java.util.ArrayList getConnections(java.lang.String filter) {
	try {
		// Per the operation's comment, null or empty returns every connection. Otherwise it
		// returns only those above the given connection ID.
		Object[] params = {filter};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getConnections", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetCRLList - Gets the list of Certificate Revocation Lists on the broker
 */
public java.lang.String[] getCRLList() {
	try {
		Object[] params = {};
		String[] types = {};
		return (java.lang.String[])super.m_connector.invoke(super.m_objectName, "getCRLList", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetDurableSubscriptions - Gets an ArrayList of Durable Subscriptions on this broker with an optional filter.
 *	@param user Gets Durable Subscriptions on this specific user, null or empty for entire list
 */
public java.util.ArrayList getDurableSubscriptions(java.lang.String user) {
	try {
		Object[] params = {user};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getDurableSubscriptions", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetEnabledAlerts - Returns an array of enable alerts that match the entered set of metrics.
 *	@param metrics array of IMetricIdentity objects to use as a filter
 */
public com.bradetec.mf.common.metrics.IAlert[] getEnabledAlerts(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics) {
	try {
		Object[] params = {metrics};
		// The filter array type is given in binary-name form. The result is cast to IAlert[], and
		// a mismatched result type fails inside the try.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
		return (com.bradetec.mf.common.metrics.IAlert[])super.m_connector.invoke(super.m_objectName, "getEnabledAlerts", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetEnabledMetrics - Returns an array of enable metrics that match the entered set of metrics.  This work in a similar manner to a pattern. For example, if you use an IMetricIdentity argument that has all fields set to "*", then all enabled metrics will be returned.
 *	@param metrics array of IMetricIdentity objects to use as a filter
 */
public com.bradetec.mf.common.metrics.IMetricIdentity[] getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics) {
	try {
		Object[] params = {metrics};
		// Binary array name for the filter parameter. As the operation's own comment says,
		// identity fields set to "*" act as wildcards.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
		return (com.bradetec.mf.common.metrics.IMetricIdentity[])super.m_connector.invoke(super.m_objectName, "getEnabledMetrics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetExternalUsers - Gets a list of external users.
 *	@param provider Specific provider name, null if you want all providers.
 */
public java.lang.String[] getExternalUsers(java.lang.String provider) {
	try {
		// A null provider selects all providers.
		Object[] params = {provider};
		String[] types = {"java.lang.String"};
		return (java.lang.String[])super.m_connector.invoke(super.m_objectName, "getExternalUsers", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetGlobalQueueAdvertisements - Gets the global advertisements
 *	@param queue Returns Queue Advertisements for this Queue, null or empty for entire list
 */
public java.util.ArrayList getGlobalQueueAdvertisements(java.lang.String queue) {
	try {
		Object[] params = {queue};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getGlobalQueueAdvertisements", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetInstanceMetricNames - 
 *	@param metricIdentity for which instance names are required
 */
public java.lang.String[] getInstanceMetricNames(com.bradetec.mf.common.metrics.IMetricIdentity metricIdentity) {
	try {
		Object[] params = {metricIdentity};
		String[] types = {"com.bradetec.mf.common.metrics.IMetricIdentity"};
		return (java.lang.String[])super.m_connector.invoke(super.m_objectName, "getInstanceMetricNames", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetMessage - This will get the message (as a BrokerMessage object) given a BrokerMessageHeader.
 *	@param token MessageHeaderToken returned by get*BrowseMessages Method
 */
public com.bradetec.mq.common.runtime.IMessage getMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token) {
	try {
		Object[] params = {token};
		String[] types = {"com.bradetec.mq.common.runtime.IMessageHeaderToken"};
		// The header token comes from a browse call. The full message is returned as an IMessage.
		return (com.bradetec.mq.common.runtime.IMessage)super.m_connector.invoke(super.m_objectName, "getMessage", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetMetricsData - This operation performs server side orchestration to return the metrics data solicited through the entered parameters.
 *	@param metrics array of metric identities populated with wildcard characters in any identity fields that are not of interest in the data
 */
public com.bradetec.mf.common.metrics.IMetricsData getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics, java.lang.Boolean ignoreNonExistent) {
	try {
		Object[] params = {metrics, ignoreNonExistent};
		// The two entries match params position by position: the binary array name for the
		// metrics, then Boolean for ignoreNonExistent. Reordering one array without the other
		// changes the signature sent.
		String[] types = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"};
		return (com.bradetec.mf.common.metrics.IMetricsData)super.m_connector.invoke(super.m_objectName, "getMetricsData", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetMetricsInfo - This operation returns an array of available metrics.
 */
public com.bradetec.mf.common.metrics.IMetricInfo[] getMetricsInfo() {
	try {
		Object[] params = {};
		String[] types = {};
		return (com.bradetec.mf.common.metrics.IMetricInfo[])super.m_connector.invoke(super.m_objectName, "getMetricsInfo", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetPreparedXABranches - Gets the prepared XA Branches stored at this broker.
 */
public java.util.ArrayList getPreparedXABranches() {
	try {
		Object[] params = {};
		String[] types = {};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getPreparedXABranches", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetQueues - Gets an ArrayList of Queue Beans on this broker with an optional filter.
 *	@param queue Gets Queue Beans on this specific queue, null or empty for entire list
 */
public java.util.ArrayList getQueues(java.lang.String queue) {
	try {
		Object[] params = {queue};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getQueues", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetReliableReceiveSequences - Gets the reliable receive sequences stored at this broker.
 */
public java.util.ArrayList getReliableReceiveSequences() {
	try {
		Object[] params = {};
		String[] types = {};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getReliableReceiveSequences", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetReliableSendSequences - Gets the reliable send sequences stored at this broker.
 */
public java.util.ArrayList getReliableSendSequences() {
	try {
		Object[] params = {};
		String[] types = {};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getReliableSendSequences", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetRemoteSubscriptionSummary - Gets the Summary Subscription Data for a Specific Connection
 *	@param connectionID of Broker Connection
 *	@param internal If True then include Internal Topics like the Metrics and Routing topics
 */
public java.util.ArrayList getRemoteSubscriptionSummary(java.lang.String connectionID, java.lang.Boolean internal) {
	try {
		Object[] params = {connectionID, internal};
		String[] types = {"java.lang.String", "java.lang.Boolean"};
		// The Boolean element must stay second so the signature differs from the single-argument
		// overload of the same operation name.
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionSummary", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetRemoteSubscriptionSummary - Gets the Summary Subscription Data for a Specific Connection
 *	@param connectionID of Broker Connection
 */
public java.util.ArrayList getRemoteSubscriptionSummary(java.lang.String connectionID) {
	try {
		Object[] params = {connectionID};
		String[] types = {"java.lang.String"};
		// This overload sends a one-element signature, while the two-argument overload sends
		// (String, Boolean). The server picks the operation by that signature, not by the name
		// alone.
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionSummary", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetRemoteSubscriptionTopics - Gets Detailed OIL Subscriptions for a Connection Filtered by Topic Name
 *	@param connectionID of Broker Connection
 *	@param topic Topic Name to Filter
 */
public java.util.ArrayList getRemoteSubscriptionTopics(java.lang.String connectionID, java.lang.String topic) {
	try {
		Object[] params = {connectionID, topic};
		String[] types = {"java.lang.String", "java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionTopics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetReplicationConnections - This method returns a list of connections names, return empty array if none.
 */
public java.lang.String[] getReplicationConnections() {
	try {
		Object[] params = {};
		String[] types = {};
		// Per the operation's comment, the server returns an empty array, not null, when there are
		// no connections.
		return (java.lang.String[])super.m_connector.invoke(super.m_objectName, "getReplicationConnections", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetReplicationConnectionState - This method returns the connection state as an integer.
 *	@param connectionName name of Connection
 */
public java.lang.Integer getReplicationConnectionState(java.lang.String connectionName) {
	try {
		Object[] params = {connectionName};
		String[] types = {"java.lang.String"};
		// The integer state code. getReplicationConnectionStateString returns the readable form.
		return (java.lang.Integer)super.m_connector.invoke(super.m_objectName, "getReplicationConnectionState", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetReplicationConnectionStateString - This method returns the connection state as a string.
 *	@param connectionName name of Connection
 */
public java.lang.String getReplicationConnectionStateString(java.lang.String connectionName) {
	try {
		Object[] params = {connectionName};
		String[] types = {"java.lang.String"};
		return (java.lang.String)super.m_connector.invoke(super.m_objectName, "getReplicationConnectionStateString", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetRoutingStatistics - Gets an ArrayList of Routing Statistics.
 *	@param nodeName Gets a specific Routing Node Name or all if null
 */
public java.util.ArrayList getRoutingStatistics(java.lang.String nodeName) {
	try {
		// A null node name returns statistics for every routing node.
		Object[] params = {nodeName};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getRoutingStatistics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetSubscribers - Gets an ArrayList of Subscribers on this broker.
 *	@param user Gets Subscribers tha match this user, null or empty for entire list
 *	@param topic Gets the subscribers of a specific topic. null or empty for entire list
 */
public java.util.ArrayList getSubscribers(java.lang.String user, java.lang.String topic) {
	try {
		// Either filter may be null or empty to leave that dimension unfiltered.
		Object[] params = {user, topic};
		String[] types = {"java.lang.String", "java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getSubscribers", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** GetUsersWithDurableSubscriptions - Gets an ArrayList of Durable Subscriptions on this broker with an optional filter.
 *	@param user Gets users that start with this string, null or empty for entire list
 */
public java.util.ArrayList getUsersWithDurableSubscriptions(java.lang.String user) {
	try {
		Object[] params = {user};
		String[] types = {"java.lang.String"};
		return (java.util.ArrayList)super.m_connector.invoke(super.m_objectName, "getUsersWithDurableSubscriptions", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** InitDuplicateDetectionStore - Initializes the duplicate detection store
 *	@param storeType database type for duplicate detection store (BrokerConstants.DB_DATABASE, BrokerConstants.DB_MEMORY)
 */
public void initDuplicateDetectionStore(java.lang.Short storeType) {
	try {
		Object[] params = {storeType};
		// The store type is sent as a Short, so callers must pass a boxed short value, not an int.
		String[] types = {"java.lang.Short"};
		super.m_connector.invoke(super.m_objectName, "initDuplicateDetectionStore", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** InitMessageStore - Initializes the message store
 *	@param storeType database type for message store (BrokerConstants.DB_DATABASE, BrokerConstants.DB_MEMORY)
 */
public void initMessageStore(java.lang.Short storeType) {
	try {
		Object[] params = {storeType};
		// As in initDuplicateDetectionStore, the signature fixes the store type to
		// java.lang.Short.
		String[] types = {"java.lang.Short"};
		super.m_connector.invoke(super.m_objectName, "initMessageStore", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** ReconcileRemoteSubscriptions - Reconcile the Broker's Remote Subscriptions with the Connection's Remote Subscriptions
 *	@param subscriptions List of Remote Subscriptions Data to reconcile
 */
public void reconcileRemoteSubscriptions(java.util.ArrayList subscriptions) {
	try {
		Object[] params = {subscriptions};
		String[] types = {"java.util.ArrayList"};
		super.m_connector.invoke(super.m_objectName, "reconcileRemoteSubscriptions", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** RefreshSecurity - Forces the broker to get latest security data from the management server.
 */
public java.lang.Boolean refreshSecurity(java.lang.String domain) {
	try {
		Object[] params = {domain};
		String[] types = {"java.lang.String"};
		// The Boolean result is returned unchanged from the server.
		return (java.lang.Boolean)super.m_connector.invoke(super.m_objectName, "refreshSecurity", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Reload - Reload broker configuration without restarting broker.
 */
public void reload() {
	// Reloads configuration in place, with no restart.
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "reload", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** RemoveMessage - This will remove message .
 *	@param token MessageHeaderToken returned by get*BrowseMessages Method
 */
public void removeMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token) {
	try {
		Object[] params = {token};
		String[] types = {"com.bradetec.mq.common.runtime.IMessageHeaderToken"};
		// The token must be one returned by a browse call on this broker.
		super.m_connector.invoke(super.m_objectName, "removeMessage", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** ResetMetrics - This operation causes the server to re-zero the values for all metrics.
 */
public void resetMetrics() {
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "resetMetrics", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** RollbackPreparedXABranches - Rollsback prepared XA Branches.
 *	@param branchList of prepared XA branches to rollback
 */
public void rollbackPreparedXABranches(java.lang.Integer[] branchList) {
	try {
		Object[] params = {branchList};
		// As with the commit operation, the array type is given by its JVM binary name. Keep this
		// string and the parameter's Java type in step if either changes.
		String[] types = {"[Ljava.lang.Integer;"};
		super.m_connector.invoke(super.m_objectName, "rollbackPreparedXABranches", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** SearchMessage - This will return message header given a BrokerMessageHeader.
 *	@param token returned by get*BrowseMessages Method
 */
public com.bradetec.mq.common.runtime.IMessageHeader searchMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token) {
	try {
		Object[] params = {token};
		String[] types = {"com.bradetec.mq.common.runtime.IMessageHeaderToken"};
		// The result is cast to IMessageHeader, so the operation must return that type.
		return (com.bradetec.mq.common.runtime.IMessageHeader)super.m_connector.invoke(super.m_objectName, "searchMessage", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** SetBrowseInactiveTimeout - Sets the Browse Cursor Inactive Timeout .
 *	@param token Browse Token for browse cursor
 *	@param seconds Number of seconds for inactive timeout, <0 is never timeout, 0 is delete immediately
 */
public void setBrowseInactiveTimeout(com.bradetec.mq.common.runtime.IBrowseToken token, java.lang.Integer seconds) {
	try {
		Object[] params = {token, seconds};
		// The seconds argument follows the operation's own rule: below 0 never times out, and 0
		// removes the cursor immediately.
		String[] types = {"com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Integer"};
		super.m_connector.invoke(super.m_objectName, "setBrowseInactiveTimeout", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Start - Start the broker gracefully.
 */
public void start() {
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "start", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** StartDBCompact - For brokers that compact their database (at database syncronization time), start compaction now.
 */
public void startDBCompact() {
	// Starts compaction immediately using the broker's default working directory. Use
	// startDBCompactWorkdir to choose one.
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "startDBCompact", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** StartDBCompactWorkdir - For brokers that compact their database (at database syncronization time), start compaction now.
 *	@param workdir to use, default is broker temp dir.
 */
public void startDBCompactWorkdir(java.lang.String workdir) {
	try {
		Object[] params = {workdir};
		// Per the operation's comment, the broker's temp directory is used when no workdir is
		// given.
		String[] types = {"java.lang.String"};
		super.m_connector.invoke(super.m_objectName, "startDBCompactWorkdir", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** Stop - Stop the broker gracefully.
 */
public void stop() {
	try {
		Object[] params = {};
		String[] types = {};
		super.m_connector.invoke(super.m_objectName, "stop", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/** StopDBCompact - Stop compaction of broker database if in progress.
 */
public void stopDBCompact() {
	try {
		Object[] params = {};
		String[] types = {};
		// Per the operation's comment, this stops compaction only if one is in progress.
		super.m_connector.invoke(super.m_objectName, "stopDBCompact", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** SyncMessageStore - Syncs Message Store with Persistent Store
 *	@param storeType The Store Type from BrokerConstants, supports 'DURABLE','CONFIG','PERSISTENT_SUBSCRIBERS','QUEUE_<QUEUENAME>'
 */
public void syncMessageStore(java.lang.String storeType) {
	try {
		Object[] params = {storeType};
		// The store type is a String here, unlike the Short used by the init operations. Queue
		// stores are named with the "QUEUE_" prefix plus the queue name.
		String[] types = {"java.lang.String"};
		super.m_connector.invoke(super.m_objectName, "syncMessageStore", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
/** TrimMessages - Permits Trimming of Queue Messages.
 *	@param token Browse Token of cursor
 *	@param numberOfMessages Number of Messages to trim, -1 for unlimited
 */
public void trimMessages(com.bradetec.mq.common.runtime.IBrowseToken token, java.lang.Long numberOfMessages) {
	try {
		Object[] params = {token, numberOfMessages};
		// The count is sent as java.lang.Long. getBrowseMessages sends its count as
		// java.lang.Integer, so the two are not interchangeable in signature.
		String[] types = {"com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Long"};
		super.m_connector.invoke(super.m_objectName, "trimMessages", params, types);
	} catch (Exception ex) {
		throw new ProxyRuntimeException(ex);
	}
}
	/**
	 * Adds and removes listeners to the Broker
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		try
		{
			// The listener is registered against this broker's object name only. The filter and
			// handback are passed through as given, with handback returned on each notification.
			super.m_connector.addNotificationListener(super.m_objectName, 
								listener, filter, handback);
		} 
		catch (Exception e) 
		{
			throw new ProxyRuntimeException(e);
		}

	}

	public void removeNotificationListener(NotificationListener listener) 
	{
		try
		{
			// Removes the listener from this broker's object name. Failures, such as a listener
			// that was never registered, are wrapped like every other call.
			super.m_connector.removeNotificationListener(super.m_objectName, 
								listener);
		} 
		catch (Exception e) 
		{
			throw new ProxyRuntimeException(e);
		}
	}
}
