/*
 * Forwards every call on a broker's management interface to one remote management object, named by
 * the object name given to the constructor, through the connector inherited from AbstractProxy.
 * Attribute reads go through getAttribute and a cast to the declared return type. Writes wrap a
 * name and value in an Attribute for setAttribute. Operations go through invoke with an argument
 * array and a parallel array of type names. Any exception raised along the way, including a failed
 * cast, is rethrown as ProxyRuntimeException. The class keeps no state of its own, so calls need
 * no set order, though tokens returned by the create methods are the inputs that the browse,
 * message and close operations take back.
 */
package com.bradetec.mq.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mf.mgmtapi.runtime.impl.AbstractProxy;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;

import java.util.ArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
* Runtime proxy for a broker, forwarding attribute access and operations
* to the broker MBean through the JMS connector.
*/
public final class BrokerProxy extends AbstractProxy implements IBrokerProxy
{
    ///////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////
    public BrokerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        // Both values go to AbstractProxy, and every method reads them back as super.m_connector
        // and super.m_objectName. No method here reassigns them or adds fields, so the proxy holds
        // nothing between calls besides these two.
        super(connector, objectName);
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Methods regarding MBeanServer
    ///////////////////////////////////////////////////////////////////////
    public AttributeList getAttributes(java.lang.String[] fields)
    {
        // Reads several attributes in one connector call instead of one round trip per getter. The
        // list is returned as the connector gave it, and nothing here checks that every name in
        // fields appears in it.
        try {
            AttributeList list = super.m_connector.getAttributes(super.m_objectName, fields);
            return (list);
        } catch (Exception exception) {
            // None of these methods declares a throws clause, so ProxyRuntimeException must be
            // unchecked. The caught exception is handed to its constructor, so callers get the
            // same type whether the failure was remote, in transport or a local cast.
            throw new ProxyRuntimeException(exception);
        }
    }

    /**
     * The returned list comes from the connector rather than being the argument echoed back, so
     * callers who want to know what was written read the result instead of list.
     */
    public AttributeList setAttributes(AttributeList list)
    {
        try {
            AttributeList retList = super.m_connector.setAttributes(super.m_objectName, list);
            return (retList);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Methods returning attributes
    ///////////////////////////////////////////////////////////////////////
    public java.lang.String getBrokerName()
    {
        try {
            // The cast sits inside the try, so a remote value of another type raises
            // ClassCastException, which the catch below turns into ProxyRuntimeException like any
            // transport failure. A null value passes the cast and is returned as null.
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "BrokerName");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getClassname()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "Classname");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getClasspath()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "Classpath");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getClusterName()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "ClusterName");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getConfigID()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "ConfigID");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getDBCompactState()
    {
        try {
            // DBCompactState and DBCompactStateString are fetched by separate connector calls.
            // Reading both can therefore give a number and a string taken at different moments if
            // the state changes between the two calls.
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "DBCompactState");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getDBCompactStateString()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "DBCompactStateString");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getLastError()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "LastError");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getLastErrorLevel()
    {
        try {
            // This has the same pairing as the compact state. The level and its string form come
            // from two independent round trips and need not agree.
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "LastErrorLevel");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getLastErrorLevelString()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "LastErrorLevelString");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getMetricsCollectionInterval()
    {
        try {
            // This getter and setMetricsCollectionInterval below must use the identical literal
            // name. Renaming only one of them would send reads and writes to different attribute
            // names.
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "MetricsCollectionInterval");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void setMetricsCollectionInterval(java.lang.Integer attr)
    {
        try {
            // A null attr is placed into the Attribute unchanged. This method neither checks nor
            // converts the value before sending it.
            Attribute a = new Attribute("MetricsCollectionInterval", attr);
            super.m_connector.setAttribute(super.m_objectName, a);
            return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getMetricsRefreshInterval()
    {
        try {
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "MetricsRefreshInterval");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void setMetricsRefreshInterval(java.lang.Integer attr)
    {
        try {
            // This writes only MetricsRefreshInterval. The collection interval above is a separate
            // attribute with its own literal name and is not touched.
            Attribute a = new Attribute("MetricsRefreshInterval", attr);
            super.m_connector.setAttribute(super.m_objectName, a);
            return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getReleaseVersion()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "ReleaseVersion");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Boolean getRepeatMetricAlerts()
    {
        try {
            // Boolean attributes come back as the Boolean wrapper, so a null from the connector
            // reaches the caller as null rather than false.
            Boolean attr = (Boolean)super.m_connector.getAttribute(super.m_objectName, "RepeatMetricAlerts");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void setRepeatMetricAlerts(java.lang.Boolean attr)
    {
        try {
            // The Boolean wrapper is sent as given. The literal must match the one read by
            // getRepeatMetricAlerts above, or the two calls address different names.
            Attribute a = new Attribute("RepeatMetricAlerts", attr);
            super.m_connector.setAttribute(super.m_objectName, a);
            return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getReplicationState()
    {
        try {
            // This is another number-and-string pair. getReplicationStateString below costs a
            // second call and reflects the state at its own moment.
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "ReplicationState");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getReplicationStateString()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "ReplicationStateString");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getReplicationType()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "ReplicationType");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getRoutingNodeName()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "RoutingNodeName");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Boolean getSecurityEnabled()
    {
        try {
            Boolean attr = (Boolean)super.m_connector.getAttribute(super.m_objectName, "SecurityEnabled");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Short getState()
    {
        try {
            // The cast is to Short, not Integer, so the remote attribute has to arrive as a Short.
            // An Integer value would fail here and surface as ProxyRuntimeException.
            Short attr = (Short)super.m_connector.getAttribute(super.m_objectName, "State");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getStateString()
    {
        try {
            // This is a separate read from getState above, so the two results can describe
            // different moments.
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "StateString");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getTraceMask()
    {
        try {
            // TraceMask is read and written as an Integer under the same literal used by
            // setTraceMask. getTraceMaskValues reads a distinct String attribute.
            Integer attr = (Integer)super.m_connector.getAttribute(super.m_objectName, "TraceMask");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void setTraceMask(java.lang.Integer attr)
    {
        try {
            Attribute a = new Attribute("TraceMask", attr);
            super.m_connector.setAttribute(super.m_objectName, a);
            return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getTraceMaskValues()
    {
        try {
            String attr = (String)super.m_connector.getAttribute(super.m_objectName, "TraceMaskValues");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Long getUptime()
    {
        try {
            // The cast is to Long. A boxed Integer does not widen to Long through a cast, so a
            // value sent as Integer would fail here.
            Long attr = (Long)super.m_connector.getAttribute(super.m_objectName, "Uptime");
            return (attr);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Methods invoking operations
    ///////////////////////////////////////////////////////////////////////
    public void activateWaitingBroker()
  {
        try {
		// Operations without parameters still send two arrays, both empty. In every method below,
		// args and params are built with matching length and order, and position i of params names
		// the type of position i of args.
		Object   args[] = {  };
		String  params[] = {  };
		
        // For void operations the result of invoke is ignored, so any value the remote side
        // returns is dropped.
        super.m_connector.invoke(super.m_objectName, "activateWaitingBroker", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList browseRoutingQueueMessages(com.bradetec.mq.common.runtime.IBrowseToken ibt, java.lang.Integer timeoutDays)
  {
        try {
		Object   args[] = { ibt, timeoutDays };
		// Type names come from Class.getName(), so this signature holds the fully qualified names
		// of IBrowseToken and Integer. It describes the declared parameter types, not the runtime
		// classes of ibt and timeoutDays.
		String  params[] = { IBrowseToken.class.getName(), Integer.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "browseRoutingQueueMessages", args, params);
		// The cast checks only that the result is an ArrayList. Its elements are not inspected
		// here, so their types are whatever the remote side put in.
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void cancelReliableSequences(java.util.ArrayList sequences)
  {
        try {
		Object   args[] = { sequences };
		// The signature names the concrete class java.util.ArrayList, matching the parameter type.
		// Callers therefore have to supply an ArrayList, not just any List.
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "cancelReliableSequences", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void clearDuplicateDetectionData()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "clearDuplicateDetectionData", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void clearError()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "clearError", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void closeBrowser(com.bradetec.mq.common.runtime.IBrowseToken ibt)
  {
        try {
		Object   args[] = { ibt };
		// This takes a token from createDurableBrowseToken, createDurableBrowseTokenFromDSD or
		// createRoutingQueueBrowser. Those three are the only methods here that return an
		// IBrowseToken.
		String  params[] = { IBrowseToken.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "closeBrowser", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void commitPreparedXABranches(java.lang.Integer[] ints)
  {
        try {
		Object   args[] = { ints };
		// The string is the name that Integer[].class.getName() returns. The leading [ marks an
		// array, and L and the semicolon wrap the element class name.
		String  params[] = { "[Ljava.lang.Integer;" };
		
        super.m_connector.invoke(super.m_objectName, "commitPreparedXABranches", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IBrowseToken createDurableBrowseToken(java.lang.String user, java.lang.String clientId, java.lang.String subName, java.lang.Boolean javaClient, java.lang.Boolean active)
  {
        try {
		// Argument order must follow the signature. The first three are all Strings, so swapping
		// user, clientId or subName still compiles and still matches the signature, and nothing
		// here catches the mix-up.
		Object   args[] = { user, clientId, subName, javaClient, active };
		String  params[] = { String.class.getName(), String.class.getName(), String.class.getName(), Boolean.class.getName(), Boolean.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "createDurableBrowseToken", args, params);
		return ((IBrowseToken) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IBrowseToken createDurableBrowseTokenFromDSD(com.bradetec.mq.common.runtime.IDurableSubscriptionData durableSubscriptionData, java.lang.Boolean active)
  {
        try {
		// The result type is the same as createDurableBrowseToken, but it is built from an
		// IDurableSubscriptionData value, whose type name heads the signature.
		Object   args[] = { durableSubscriptionData, active };
		String  params[] = { IDurableSubscriptionData.class.getName(), Boolean.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "createDurableBrowseTokenFromDSD", args, params);
		return ((IBrowseToken) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IMessageHeaderToken createDurableMessageHeaderToken(java.lang.String user, java.lang.String clientId, java.lang.String subName, java.lang.Boolean javaClient, java.lang.String messageId)
  {
        try {
		// The five values go in the order user, clientId, subName, javaClient, messageId. The
		// returned IMessageHeaderToken is the input type taken by getMessage, searchMessage and
		// removeMessage.
		Object   args[] = { user, clientId, subName, javaClient, messageId };
		String  params[] = { String.class.getName(), String.class.getName(), String.class.getName(), Boolean.class.getName(), String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "createDurableMessageHeaderToken", args, params);
		return ((IMessageHeaderToken) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IMessageHeaderToken createDurableMessageHeaderTokenDSD(com.bradetec.mq.common.runtime.IDurableSubscriptionData durableSubscriptionData, java.lang.String messageId)
  {
        try {
		// This is the subscription-data variant of the header token call, with two entries instead
		// of five.
		Object   args[] = { durableSubscriptionData, messageId };
		String  params[] = { IDurableSubscriptionData.class.getName(), String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "createDurableMessageHeaderTokenDSD", args, params);
		return ((IMessageHeaderToken) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IBrowseToken createRoutingQueueBrowser(java.lang.String name, java.lang.String jmsClientId)
  {
        try {
		// The resulting token is the kind that browseRoutingQueueMessages, getBrowseMessages,
		// setBrowseInactiveTimeout, trimMessages and closeBrowser accept.
		Object   args[] = { name, jmsClientId };
		String  params[] = { String.class.getName(), String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "createRoutingQueueBrowser", args, params);
		return ((IBrowseToken) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void deleteDurableSubscriptions(java.lang.String source, java.util.ArrayList tokens)
  {
        try {
		// source travels first, then the token list. The signature pairs String with
		// java.util.ArrayList in that order.
		Object   args[] = { source, tokens };
		String  params[] = { String.class.getName(), ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "deleteDurableSubscriptions", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void deleteGlobalQueueAdvertisements(java.util.ArrayList queues)
  {
        try {
		// This removes entries by an explicit list. clearGlobalQueueAdvertisements below takes a
		// single source String instead.
		Object   args[] = { queues };
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "deleteGlobalQueueAdvertisements", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void clearGlobalQueueAdvertisements(java.lang.String source)
  {
        try {
		Object   args[] = { source };
		String  params[] = { String.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "clearGlobalQueueAdvertisements", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void deleteQueueMessages(java.util.ArrayList names)
  {
        try {
		Object   args[] = { names };
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "deleteQueueMessages", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void deleteRemoteSubscriptions(java.util.ArrayList tokens)
  {
        try {
		Object   args[] = { tokens };
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "deleteRemoteSubscriptions", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer deleteRoutingQueueMessages(java.util.ArrayList tokens)
  {
        try {
		Object   args[] = { tokens };
		String  params[] = { ArrayList.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "deleteRoutingQueueMessages", args, params);
		// Unlike the other delete operations, this one returns a value, cast to Integer. A null
		// result passes the cast, so callers who unbox it to int need to allow for null.
		return ((Integer) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void disableAcceptors(java.lang.String name, java.lang.Boolean reset)
  {
        try {
		Object   args[] = { name, reset };
		// name and reset are sent as String and Boolean. enableAcceptors below takes only one
		// String and no flag.
		String  params[] = { String.class.getName(), Boolean.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "disableAcceptors", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void disableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
  {
        try {
		Object   args[] = { alerts };
		// Array signatures use the JVM form of the class name, here for IAlert[]. enableAlerts and
		// the metric calls with IMetricIdentity[] follow the same pattern.
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
		
        super.m_connector.invoke(super.m_objectName, "disableAlerts", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics)
  {
        try {
		Object   args[] = { metrics };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
		
        super.m_connector.invoke(super.m_objectName, "disableMetrics", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void dropConnections(java.util.ArrayList tokens)
  {
        try {
		// tokens goes as one ArrayList argument, and whatever it holds is passed through without
		// inspection.
		Object   args[] = { tokens };
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "dropConnections", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void enableAcceptors(java.lang.String acceptor)
  {
        try {
		Object   args[] = { acceptor };
		String  params[] = { String.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "enableAcceptors", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void enableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
  {
        try {
		Object   args[] = { alerts };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
		
        super.m_connector.invoke(super.m_objectName, "enableAlerts", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metrics)
  {
        try {
		Object   args[] = { metrics };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
		
        super.m_connector.invoke(super.m_objectName, "enableMetrics", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void forceCRLUpdate(java.lang.String dpUrl)
  {
        try {
		Object   args[] = { dpUrl };
		String  params[] = { String.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "forceCRLUpdate", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getAcceptors(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getAcceptors", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mf.common.metrics.IMetricIdentity[] getActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] ids)
  {
        try {
		Object   args[] = { ids };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
		
        // The result is cast to IMetricIdentity[]. An array created with a wider component type
        // such as Object[] would fail that cast even if every element were an IMetricIdentity.
        Object ret = super.m_connector.invoke(super.m_objectName, "getActiveMetrics", args, params);
		return ((IMetricIdentity[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getBrowseMessages(com.bradetec.mq.common.runtime.IBrowseToken ibt, java.lang.Integer maxMessages)
  {
        try {
		Object   args[] = { ibt, maxMessages };
		String  params[] = { IBrowseToken.class.getName(), Integer.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getBrowseMessages", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getConnectionMemberDetails(java.util.ArrayList clients)
  {
        try {
		Object   args[] = { clients };
		String  params[] = { ArrayList.class.getName() };
		
        // Two overloads share the remote operation name getConnectionMemberDetails. Only the
        // signature (java.util.ArrayList here, java.lang.Long in the next method) and the
        // arguments tell them apart.
        Object ret = super.m_connector.invoke(super.m_objectName, "getConnectionMemberDetails", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IConnectionMemberDetails getConnectionMemberDetails(java.lang.Long client)
  {
        try {
		Object   args[] = { client };
		String  params[] = { Long.class.getName() };
		
        // The single-client form returns one IConnectionMemberDetails instead of a list, so its
        // result cast differs from the overload above.
        Object ret = super.m_connector.invoke(super.m_objectName, "getConnectionMemberDetails", args, params);
		return ((IConnectionMemberDetails) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getConnections(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getConnections", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getConnectionTree(java.util.ArrayList clients, java.lang.Integer depth)
      {
        try {
		Object   args[] = { clients, depth };
		// clients comes first and depth second, matching the two signature entries.
		String  params[] = { ArrayList.class.getName(), Integer.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getConnectionTree", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String[] getCRLList()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getCRLList", args, params);
		// The String[] cast follows the same component-type rule as the metric arrays, so a remote
		// Object[] would not pass even if it held only strings.
		return ((String[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getDurableSubscriptions(java.lang.String externalUser)
  {
        try {
		Object   args[] = { externalUser };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getDurableSubscriptions", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mf.common.metrics.IAlert[] getEnabledAlerts(com.bradetec.mf.common.metrics.IMetricIdentity[] ids)
  {
        try {
		Object   args[] = { ids };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getEnabledAlerts", args, params);
		// This call takes metric identities but returns alerts, so its input and result array
		// types differ.
		return ((IAlert[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mf.common.metrics.IMetricIdentity[] getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] ids)
  {
        try {
		Object   args[] = { ids };
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
		
        // This has the same input signature as getActiveMetrics and getEnabledAlerts. Only the
        // operation name selects what comes back.
        Object ret = super.m_connector.invoke(super.m_objectName, "getEnabledMetrics", args, params);
		return ((IMetricIdentity[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String[] getExternalUsers(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getExternalUsers", args, params);
		return ((String[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getGlobalQueueAdvertisements(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getGlobalQueueAdvertisements", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String[] getInstanceMetricNames(com.bradetec.mf.common.metrics.IMetricIdentity metricId)
  {
        try {
		Object   args[] = { metricId };
		String  params[] = { IMetricIdentity.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getInstanceMetricNames", args, params);
		return ((String[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IMessage getMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token)
  {
        try {
		Object   args[] = { token };
		String  params[] = { IMessageHeaderToken.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getMessage", args, params);
		return ((IMessage) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mf.common.metrics.IMetricsData getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[] ids, java.lang.Boolean cbMode)
  {
        try {
		Object   args[] = { ids, cbMode };
		// The signature mixes a literal array name with a Class.getName() entry. Both produce the
		// same kind of type-name string.
		String  params[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", Boolean.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getMetricsData", args, params);
		return ((IMetricsData) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mf.common.metrics.IMetricInfo[] getMetricsInfo()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getMetricsInfo", args, params);
		return ((IMetricInfo[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getPreparedXABranches()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getPreparedXABranches", args, params);
		// No inputs are sent, and the result is a raw ArrayList whose elements are not checked
		// here.
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getQueues(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getQueues", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getReliableReceiveSequences()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getReliableReceiveSequences", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getReliableSendSequences()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getReliableSendSequences", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getRemoteSubscriptionSummary(java.lang.String routingNodeResource)
      {
        try {
		Object   args[] = { routingNodeResource };
		String  params[] = { String.class.getName() };
		
        // This is the one-argument form of getRemoteSubscriptionSummary. The next overload adds a
        // Boolean, so the remote side sees a one-entry or a two-entry signature under the same
        // operation name.
        Object ret = super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionSummary", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getRemoteSubscriptionSummary(java.lang.String routingNodeResource, java.lang.Boolean useMetrics)
  {
        try {
		Object   args[] = { routingNodeResource, useMetrics };
		String  params[] = { String.class.getName(), Boolean.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionSummary", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getRemoteSubscriptionTopics(java.lang.String routingNodeResource, java.lang.String topicPrefix)
  {
        try {
		Object   args[] = { routingNodeResource, topicPrefix };
		String  params[] = { String.class.getName(), String.class.getName() };
		
        // routingNodeResource and topicPrefix are both Strings, so swapping them is caught neither
        // by the compiler nor by the signature.
        Object ret = super.m_connector.invoke(super.m_objectName, "getRemoteSubscriptionTopics", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String[] getReplicationConnections()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getReplicationConnections", args, params);
		return ((String[]) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Integer getReplicationConnectionState(java.lang.String brokerName)
      {
        try {
		Object   args[] = { brokerName };
		String  params[] = { String.class.getName() };
		
        // This is the numeric state for one broker. getReplicationConnectionStateString below
        // makes its own call for the same broker and may reflect a later moment.
        Object ret = super.m_connector.invoke(super.m_objectName, "getReplicationConnectionState", args, params);
		return ((Integer) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.String getReplicationConnectionStateString(java.lang.String brokerName)
      {
        try {
		Object   args[] = { brokerName };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getReplicationConnectionStateString", args, params);
		return ((String) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getRoutingStatistics(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getRoutingStatistics", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getSubscribers(java.util.ArrayList names)
      {
        try {
		Object   args[] = { names };
		String  params[] = { ArrayList.class.getName() };
		
        // Three overloads of getSubscribers follow, with signatures ArrayList, String plus String,
        // and Long. Java resolves the overload at compile time, and that choice fixes which
        // signature is sent.
        Object ret = super.m_connector.invoke(super.m_objectName, "getSubscribers", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getSubscribers(java.lang.String clientAddress, java.lang.String externalUser)
  {
        try {
		Object   args[] = { clientAddress, externalUser };
		String  params[] = { String.class.getName(), String.class.getName() };
		
        // clientAddress and externalUser are both Strings, so their order is checked neither by
        // the compiler nor by the signature.
        Object ret = super.m_connector.invoke(super.m_objectName, "getSubscribers", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getSubscribers(java.lang.Long xRef)
  {
        try {
		Object   args[] = { xRef };
		String  params[] = { Long.class.getName() };
		
        // A Long argument, rather than a list or two Strings, sets this form apart from the two
        // overloads above.
        Object ret = super.m_connector.invoke(super.m_objectName, "getSubscribers", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.util.ArrayList getUsersWithDurableSubscriptions(java.lang.String name)
  {
        try {
		Object   args[] = { name };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "getUsersWithDurableSubscriptions", args, params);
		return ((ArrayList) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void initDuplicateDetectionStore(java.lang.Short options)
  {
        try {
		// options is a Short, and the signature says java.lang.Short. Java does not narrow an int
		// argument to Short in a method call, so callers pass a short value, for example (short)
		// 1.
		Object   args[] = { options };
		String  params[] = { Short.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "initDuplicateDetectionStore", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void initMessageStore(java.lang.Short options)
  {
        try {
		Object   args[] = { options };
		String  params[] = { Short.class.getName() };
		
        // This uses the same Short parameter and signature as initDuplicateDetectionStore above.
        super.m_connector.invoke(super.m_objectName, "initMessageStore", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void invokeDebug(java.util.ArrayList arguments)
  {
        try {
		Object   args[] = { arguments };
		// The list goes through as a single ArrayList argument, without inspection.
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "invokeDebug", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void reconcileRemoteSubscriptions(java.util.ArrayList tokens)
  {
        try {
		Object   args[] = { tokens };
		String  params[] = { ArrayList.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "reconcileRemoteSubscriptions", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public java.lang.Boolean refreshSecurity(java.lang.String option)
  {
        try {
		Object   args[] = { option };
		String  params[] = { String.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "refreshSecurity", args, params);
		// The result is cast to Boolean. A null passes the cast and reaches the caller as null
		// rather than false.
		return ((Boolean) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void reload()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "reload", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void removeMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token)
  {
        try {
		Object   args[] = { token };
		String  params[] = { IMessageHeaderToken.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "removeMessage", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void resetMetrics()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "resetMetrics", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void rollbackPreparedXABranches(java.lang.Integer[] ints)
  {
        try {
		Object   args[] = { ints };
		// This uses the same literal array signature as commitPreparedXABranches.
		String  params[] = { "[Ljava.lang.Integer;" };
		
        super.m_connector.invoke(super.m_objectName, "rollbackPreparedXABranches", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public com.bradetec.mq.common.runtime.IMessageHeader searchMessage(com.bradetec.mq.common.runtime.IMessageHeaderToken token)
  {
        try {
		Object   args[] = { token };
		String  params[] = { IMessageHeaderToken.class.getName() };
		
        Object ret = super.m_connector.invoke(super.m_objectName, "searchMessage", args, params);
		// This returns only an IMessageHeader, while getMessage with the same token type returns
		// an IMessage.
		return ((IMessageHeader) ret);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void setBrowseInactiveTimeout(com.bradetec.mq.common.runtime.IBrowseToken browseToken, java.lang.Integer user)
  {
        try {
		// The second argument, named user, is an Integer and is sent under the Integer signature.
		Object   args[] = { browseToken, user };
		String  params[] = { IBrowseToken.class.getName(), Integer.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "setBrowseInactiveTimeout", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void start()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "start", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void startDBCompact()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "startDBCompact", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void startDBCompactWorkdir(java.lang.String workDir)
  {
        try {
		Object   args[] = { workDir };
		String  params[] = { String.class.getName() };
		
        // startDBCompactWorkdir takes a directory String and startDBCompact takes none. They are
        // distinct remote operation names, not overloads of one name.
        super.m_connector.invoke(super.m_objectName, "startDBCompactWorkdir", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void stop()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "stop", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void stopDBCompact()
  {
        try {
		Object   args[] = {  };
		String  params[] = {  };
		
        super.m_connector.invoke(super.m_objectName, "stopDBCompact", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void syncMessageStore(java.lang.String workDir)
  {
        try {
		Object   args[] = { workDir };
		String  params[] = { String.class.getName() };
		
        // workDir is sent as the single String argument.
        super.m_connector.invoke(super.m_objectName, "syncMessageStore", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void trimMessages(com.bradetec.mq.common.runtime.IBrowseToken ibt, java.lang.Long count)
  {
        try {
		Object   args[] = { ibt, count };
		// count travels as a Long. Java will not box an int argument into a Long, so callers pass
		// a long value or a Long.
		String  params[] = { IBrowseToken.class.getName(), Long.class.getName() };
		
        super.m_connector.invoke(super.m_objectName, "trimMessages", args, params);
		return;
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Methods for MBeanServerNotification
    ///////////////////////////////////////////////////////////////////////
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        try {
            // The listener is registered against the same object name the other calls use, and
            // filter and handback are passed through unchanged.
            super.m_connector.addNotificationListener(super.m_objectName, listener, filter, handback);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }

    public void removeNotificationListener(NotificationListener listener)
    {
        try {
            // Only the listener is passed, with no filter or handback. This proxy therefore gives
            // no way to remove one filter-and-handback pairing while keeping another registered
            // for the same listener.
            super.m_connector.removeNotificationListener(super.m_objectName, listener);
        } catch (Exception exception) {
            throw new ProxyRuntimeException(exception);
        }
    }
}
