/*
 * Static factory methods that build the broker's runtime-data objects and return them only through
 * their interfaces, so callers never name the concrete classes. Some of these objects are opaque
 * tokens: the create methods build them, and the paired getMHT and getBrowseToken accessors cast
 * them back to the concrete class to read their fields, so any token passed in must have come from
 * this factory. Two builders assemble a MessageHeader, one from stored durable header info and one
 * from a raw mgram plus its sideband data, copying the JMS header fields onto it in much the same
 * order. No state is held apart from the version constants.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IAcceptorData;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.IPreparedXABranchData;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.IReliableSequenceData;
import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;
import com.bradetec.mq.common.runtime.ISubscriberData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.jimpl.Message;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;

/**
 * This factory creates instances of the implementations of the Sonic runtime data interfaces.
 */

public class RuntimeDataFactory
{

    /**
     * Version codes are shorts numbered from zero in ascending order.
     */
    public static final short VERSION_6_1_0         = 0;
    public static final short VERSION_7_0_0         = 1;

    /**
     * Aliases the later of the two codes, so its value is 1.
     */
    public static final short CURRENT_VERSION = VERSION_7_0_0;

    /**
     * Create a <code>IQueueData</code> instance.
     */
    public static IQueueData createQueueData(String queueName, int queueTypeMask, int messageCount, long messagesSize)
    {
		return new QueueData(queueName, queueTypeMask, messageCount, messagesSize);
	}
	
    /**
     * Create a <code>IConnectionData</code> instance.
     */
    public static IConnectionData createConnectionData(String user, String id[], String host, int connectionTypeMask, long connectionMemberRef)
    {
		// The id array is passed through as given; connectionMemberRef is the reference number
		// that links this connection row to an IConnectionMemberInfo built by
		// createConnectionMemberInfo.
		return new ConnectionData(user, id, host, connectionTypeMask, connectionMemberRef);
	}

    /**
     * Create a <code>IConnectionMemberInfo</code> instance.
     * This is used internally by the broker, in
     * partnership with one of createConnectionMemberDetails
     * or createConnectionTreeNode.
     */
    public static IConnectionMemberInfo createConnectionMemberInfo(String name, short type, Long ref, Long parentRef, ArrayList childRefs)
    {
        // ref, parentRef and childRefs are boxed reference numbers that tie member entries
        // together; childRefs is a raw ArrayList, so its element type is not checked here.
        return new ConnectionMemberInfo(name, type, ref, parentRef, childRefs);
    }

    /**
     * Create a <code>IConnectionMemberDetails</code> instance.
     * This is used internally by the broker, in
     * partnership with createConnectionMemberInfo
     */
    public static IConnectionMemberDetails createConnectionMemberDetails(IConnectionMemberInfo connectionMemberInfo, int connectionEndpointCCState, long timeConnected, long timeOfLastStateChange, IDestination activeConsumerDest)
    {
        // Wraps an info object from createConnectionMemberInfo with connection-state and timing
        // values, so the info must be built first.
        return new ConnectionMemberDetails(connectionMemberInfo, connectionEndpointCCState, timeConnected, timeOfLastStateChange, activeConsumerDest);
    }
    
    /**
     * Create a <code>IConnectionTreeNode</code> instance.
     * This is used internally by the broker, in
     * partnership with createConnectionMemberInfo
     */
    public static IConnectionTreeNode createConnectionTreeNode(IConnectionMemberInfo connectionMemberInfo, IConnectionTreeNode parent)
    {
        // The parent argument lets a caller build a tree top-down, creating each child node with
        // the node already made for its parent.
        return new ConnectionTreeNode(connectionMemberInfo, parent);
    }
    
	/**
	 * Create a <code>IAcceptorData</code> instance.
	 */
	public static IAcceptorData createAcceptorData (Properties data)
	{
		// All acceptor fields come from the property set; the keys read are decided inside
		// AcceptorData.
		return (new AcceptorData(data));
	}

	/**
	 * Create a <code>IAcceptorData</code> instance.
	 */
	public static IAcceptorData createAcceptorData (String acceptorName, 
										   String protocol,
										   String URL,
										   String externalURL,
										   int port, int state, int connectionCount)
	{
		return (new AcceptorData(acceptorName, protocol, URL, externalURL, port, state, connectionCount));
	}


	/**
	 * Create a <code>IDurableSubscriptionData</code> instance.
	 */
    public static IDurableSubscriptionData createDurableSubscriptionData(
		String user,
		String clientID,
		String subscriptionName,
		byte[] subject,
		String selector,
		boolean selectorProcessedByBroker,
		boolean isConnectionConsumer,
		long messageCount,
		long messageBodySize,
	      long lastConnectedTime)
    {
    	return new DurableSubscriptionData(
                user,
                clientID,
                subscriptionName,
                subject,
                selector,
                selectorProcessedByBroker,
                isConnectionConsumer,
                messageCount,
                messageBodySize,
                lastConnectedTime);
    }
    
	/**
	 * Create a <code>ISubscriberData</code> instance.
	 */
    public static ISubscriberData createSubscriberData(
    	String jmsClientID,
        String subscriptionName,
        byte[] subject,
        boolean isDurableSubscriber,
        boolean isConnectionConsumer,
        long messageCount,
        long messageBodySize,
        long connectionMemberRef)
    {
    	return new SubscriberData(jmsClientID,
    							  subscriptionName, 
    							  subject, 
    							  isDurableSubscriber, 
		                          isConnectionConsumer, 
		                          messageCount,
		                          messageBodySize,
		                          connectionMemberRef);
    }
	/**
	 * Create a <code>IRemoteSubscriptionSummary</code> instance.
	 */
    public static IRemoteSubscriptionSummary createRemoteSubscriptionSummary(
	        String remoteNodeName,
	        long messageCount,
	        long messageBodySize)
	{
	    // The three-argument form says nothing about a remote subscription, so that flag is left
	    // to the constructor's own default.
	    return new RemoteSubscriptionSummary(remoteNodeName, messageCount, messageBodySize);
	}




//----------------------------------------------------------------------------------------
//	Create an instance of IRemoteSubscriptionSummary with the indication whether 
//	remotely subscribed or not.
//----------------------------------------------------------------------------------------
  public static IRemoteSubscriptionSummary createRemoteSubscriptionSummary(
	      String remoteNodeName,
	      long messageCount,
	      long messageBodySize,
	      boolean hasRemoteSubscription)
{
	  // Same as the three-argument form, but the caller states whether the remote node actually
	  // holds a subscription.
	  return new RemoteSubscriptionSummary( remoteNodeName,
                                          messageCount,
                                          messageBodySize,
                                          hasRemoteSubscription);
}
    


//----------------------------------------------------------------------------------------
	/**
	 * Create a <code>IPreparedXABranchData</code> instance.
	 */
    public static IPreparedXABranchData createPreparedXABranchData(
        String user,
        String appID,
        String branchXID,
        int TID)
    {
        return new PreparedXABranchData(user, appID, branchXID, TID);
    }
    
//----------------------------------------------------------------------------------------
    /**
	 * Create a <code>IGlobalQueueRouteData</code> instance.
	 */
    public static IGlobalQueueRouteData createGlobalQueueRouteData(
        String remoteNodeName,
        String queueName)
    {
        return new GlobalQueueRouteData(remoteNodeName, queueName);
    }
//----------------------------------------------------------------------------------------

	public static IMessageHeader createMessageHeader(IMessageHeaderToken token, Hashtable properties) 
	{
    	// The cast throws ClassCastException unless the token was made by
    	// createMessageHeaderToken.
    	return new MessageHeader((MessageHeaderToken)token, properties);
	}
	
//----------------------------------------------------------------------------------------
	public static IMessageHeaderToken createMessageHeaderToken(String jmsMessageID, long clientId, String originationBroker)
	{
    	return new MessageHeaderToken(jmsMessageID, clientId, originationBroker);
	}
	
	/**
	 * Reads a field back out of an opaque token; like the two accessors below, it requires a token
	 * built by this factory.
	 */
	public static String getMHTJMSMessageID(IMessageHeaderToken mht)
	{
    	return ((MessageHeaderToken)mht).getJMSMessageID();
	}
	
	public static long getMHTClientId(IMessageHeaderToken mht)
	{
    	return ((MessageHeaderToken)mht).getClientId();
	}
	
	public static String getMHTOriginationBroker(IMessageHeaderToken mht)
	{
    	return ((MessageHeaderToken)mht).getOriginationBroker();
	}

//----------------------------------------------------------------------------------------
	
	public static IBrowseToken createBrowseToken(long clientId, String tracking)
	{
    	return new BrowseToken(clientId, tracking);
	}
	
	/**
	 * The browse-token accessors use the same cast-back pattern as the message-header token
	 * accessors above.
	 */
	public static long getBrowseTokenClientId(IBrowseToken bt)
	{
    	return ((BrowseToken)bt).getClientId();
	}
	
	public static String getBrowseTokenTracking(IBrowseToken bt)
	{
    	return ((BrowseToken)bt).getTracking();
	}
	
//----------------------------------------------------------------------------------------
	public static IMessage createBrowseMessage(byte[] mgram)
	{
    	return new BrowseMessage(mgram);
	}

//----------------------------------------------------------------------------------------
	public static IMessageHeader createMessageHeaderFromDurableHeader(IDurableHeaderInfo info)
	{
		// The header's token is keyed by message id, client id and originating broker, all taken
		// from the durable info, and its properties are the stored user properties.
		MessageHeader result = new MessageHeader(new MessageHeaderToken(info.getJMSMessageID(), info.getClientId(), info.getOriginationBroker()),info.getUserProperties());
		
    	// Folds the persistent, discardable and non-persistent-replicated flags into one JMS
    	// delivery-mode value.
    	result.setJMSDeliveryMode(Message.getJMSDeliveryMode(info.isJMSPersistent(),info.isDiscardable(),info.isNonPersistentReplicated()));
    	result.setJMSCorrelationID( info.getCorrelationID());
    	result.setJMSMessageID(info.getJMSMessageID());
    	result.setBrokerName( info.getOriginationBroker());
    	// The destination pairs the message's routing with its subject bytes.
    	result.setJMSDestination(new Destination(info.getRouting(),info.getSubject().toByteArray()));
    	
    	String replyTo = info.getReplyToSubject();
    	// Reply-to is set only when the stored message has one; otherwise the header's reply-to is
    	// left untouched.
    	if( replyTo != null ) {
    		Vector v = info.getAllRouting();
    		// The stored reply-to subject is rewritten against every routing entry before it is
    		// wrapped as a Destination.
    		replyTo = Message.getJMSReplyToInternal(replyTo, v);
    		result.setJMSReplyTo(new Destination(replyTo));
    	}
    	result.setJMSTimestamp(info.getJMSTimeStamp());
    	result.setJMSType(info.getJMSType());
    	result.setJMSExpiration(info.getJMSExpiration());

    	// Unlike the mgram-based builder below, neither priority nor enqueued size is set here.
    	return result;    	
	}

	/**
	 * Builds a header for a live mgram; clientId goes into the token, while the origination broker
	 * in the token is null.
	 */
	public static IMessageHeader createMessageHeader(IMgram m, long clientId) {

		ISidebandData sideband = m.getSidebandDataReadOnly();
		// An mgram without sideband data gets a freshly built one, so the property,
		// correlation-id, reply-to, timestamp and type reads below need no null checks.
		if( sideband == null ) {
			sideband = MgramFactory.getMgramFactory().buildSidebandData();
		}
		// The message id is read once and used both in the token and as the JMSMessageID field, so
		// the two always match.
		String jmsMessageID = Envelope.getMessageID(m);

		MessageHeader result = new MessageHeader(new MessageHeaderToken(jmsMessageID, clientId, null), sideband.getProperties());
		
		//queue adds
		result.setEnqueuedSize(m.getEnqueuedSize());


    	result.setJMSDeliveryMode(Message.getJMSDeliveryMode(m.isJMSPersistent(),m.isDiscardable(),m.isNonPersistentReplicated()));
    	result.setJMSCorrelationID( sideband.getCorrelationID());
    	result.setJMSMessageID(jmsMessageID);
    	// The broker name is this broker's configured name, not one carried by the message.
    	result.setBrokerName( Config.BROKER_NAME );
    	result.setJMSDestination(new Destination(m.getRouting(),m.getSubject().toByteArray()));
    	
    	String replyTo = sideband.getReplyTo();    	
    	if( replyTo != null ) {

    		
    		// Routing entries come from the mgram's routing handle, where the durable builder
    		// reads them from the header info.
    		Vector v = m.getRoutingHandle().getAllRouting();
			replyTo = Message.getJMSReplyToInternal(replyTo, v);
    		result.setJMSReplyTo(new Destination(replyTo));
    	}
    	result.setJMSTimestamp(sideband.getTimestamp());
    	result.setJMSType(sideband.getType());
    	// The expiration value is the mgram's getTTE result.
    	result.setJMSExpiration(m.getTTE());
        // Priority is copied only on this path.
        result.setJMSPriority(m.getPriority());
    	return result;
	}

	/**
	 * Returns the concrete RoutingStatistic type rather than an interface, keyed by the node name.
	 */
	public static RoutingStatistic createRoutingStat(String nodeName) {
		return new RoutingStatistic(nodeName);
	}

	/**
	 * Pairs a sequence id with its count of outstanding messages.
	 */
	public static IReliableSequenceData createReliableSequenceData( String id, long outstandingMessageCount) {
		return new ReliableSequenceData( id, outstandingMessageCount);
	}

}
