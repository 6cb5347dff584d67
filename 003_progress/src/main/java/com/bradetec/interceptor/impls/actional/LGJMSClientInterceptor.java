package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.Interaction;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.actional.lg.interceptor.sdk.helpers.InterHelpJms;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.Message;

/**
 * An example implementation of a JMS interceptor.
 *   <p>
 *   <b><font color="red">NOTE:</font>  Before you can access the SonicMQ JMS event planes, you must have 
 *   configured the standard JMS plane event declarations into the container configuration.  
 *   See the container configuration configuration element "eventPlanes".
 *
 *
 */
public class LGJMSClientInterceptor extends JMSPointCut implements IInterceptor
{
	public LGJMSClientInterceptor()
	{
	}

	/**
	 * Called to notify the interceptor that it was added into the runtime implementation
	 * chain for an interceptor binding.
	 * @param config contain the interceptor configuration properties (as specified on the
	 * XML configuration for this interceptor.
	 * @return return true for successful initialization and false for failed initialization.
	 */
	public boolean init(Properties config)
	{
		// Load the interceptor configuration
		Config.loadConfig(config);
		return true;
	}

	/**
	 * Called when a message is sent on a JMS topic.
	 *   @param context is a context object which has more information about the message
	 * being sent.  For example, you can use this context to access the message being
	 * sent from within your interceptor.
	 */
	public void onTopicMessageSent(IJMSMessageContext context) {
		// Sends open a server interaction and then a client interaction, and end them in reverse
		// order, so the client interaction is nested inside the server one.
		traceParameters("onTopicMessageSent", context.getProperties());
		ServerInteraction inboundInteraction = ServerInteraction.begin();
		ClientInteraction outboundInteraction = ClientInteraction.begin();
		try {
			// Writes the outbound interaction's headers into the message. If that throws, both
			// interactions are ended and the method returns.
			InterHelpJms.writeHeaders(outboundInteraction,
									  (Message)context.getMessage());
			traceJMSProperties("onTopicMessageSent", (Message)context.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			outboundInteraction.end();
			inboundInteraction.end();
			return;
		}
		String brokerName = context.getBrokerName();
		String destName = context.getDestination().toString();
		String url = context.getEndpointURL();
		// With no endpoint URL, a path is built from the destination name, with dots as path
		// separators: "a.b" becomes "/a/b/publish".
		if (url == null) {
			url = "/" + destName.replace('.', '/') + "/" + "publish";
		}
		setInteractionAttributes(outboundInteraction, null, url, brokerName, destName, "publish");
		traceInteraction("onTopicMessageSent", outboundInteraction);
		outboundInteraction.end();
		inboundInteraction.end();
	}

	/**
	 * Called when a message is received on a JMS topic.
	 *   @param context is a context object which has more information about the the message
	 * that was sent.  For example, you can use this context to access the message that was sent
	 * form within your interceptor.
	 */
	public void onTopicMessageReceived(IJMSMessageContext context) {
		onMessageDelivery(context);
	}

	/**
	 * Called when a message is received on a JMS queue.
	 *   @param context is a context object which has more information about the the message
	 * that was sent.  For example, you can use this context to access the message that was sent
	 * form within your interceptor.
	 */
	public void onQueueMessageReceived(IJMSMessageContext context) {
		onMessageDelivery(context);
	}

	/**
	 * Shared by topic and queue delivery. It opens only a server interaction, with no client
	 * interaction, since it handles received messages.
	 */
	private void onMessageDelivery(IJMSMessageContext context) {
		traceParameters("onMessageDelivery", context.getProperties());
		traceJMSProperties("onMessageDelivery", (Message)context.getMessage());
		ServerInteraction interaction = ServerInteraction.begin();
		try {
			// If extracting the transport headers throws, the interaction is ended and the
			// method returns.
			InterHelpJms.extractTransportHeaders((Message)context.getMessage(), interaction);
		} catch (Exception e) {
			e.printStackTrace();
			interaction.end();
			return;
		}
		// The consumer name is used as the group name here, where the send paths use the broker
		// name.
		String brokerName = context.getMessageConsumer();
		String destName = context.getDestination().toString();
		String producerName = context.getMessageProducer();
		String url = context.getEndpointURL();
		// The operation name stays null when an endpoint URL is given, so setInteractionAttributes
		// leaves the op name as it is. Otherwise it is "dequeue" for both topics and queues.
		String opName = null;
		if (url == null) {
			opName = "dequeue";
			url = "/" + destName.replace('.', '/') + "/" + opName;
		}
		setInteractionAttributes(interaction, producerName, url, brokerName, destName, opName);
		traceInteraction("onMessageDelivery", interaction);
		interaction.end();
	}

	/**
	 * Called when a message is sent on a JMS queue.
	 *   @param context is a context object which has more information about the message
	 * being sent.  For example, you can use this context to access the message being
	 * sent from within your interceptor.
	 */
	public void onQueueMessageSent(IJMSMessageContext context) {
		traceParameters("onQueueMessageSent", context.getProperties());
		ServerInteraction inboundInteraction = ServerInteraction.begin();
		ClientInteraction outboundInteraction = ClientInteraction.begin();
		try {
			InterHelpJms.writeHeaders(outboundInteraction,
									  (Message)context.getMessage());
			traceJMSProperties("onQueueMessageSent", (Message)context.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			outboundInteraction.end();
			inboundInteraction.end();
			return;
		}
		String brokerName = context.getBrokerName();
		// Only the queue path trims the destination name before it is used in the URL and as the
		// service name.
		String destName = context.getDestination().toString().trim();
		String url = context.getEndpointURL();
		if (url == null) {
			url = "/" + destName.replace('.', '/') + "/" + "enqueue";
		}
		setInteractionAttributes(outboundInteraction, null, url, brokerName, destName, "enqueue");
		traceInteraction("onQueueMessageSent", outboundInteraction);
		outboundInteraction.end();
		inboundInteraction.end();
	}

	/**
	 * Every interaction is marked one-way, and the op name is set only when it is non-null. The
	 * producer argument is never read.
	 */
	private void setInteractionAttributes(Interaction interaction,
			String producer, String url, String brokerName, 
			String destName, String opName)
	{
		interaction.setUrl(url);
		interaction.setGroupName(brokerName);
		interaction.setServiceName(destName);
		if (opName != null) interaction.setOpName(opName);
		interaction.setOneWay(true);
	}

	private void setServerInteractionAttributes(ServerInteraction interaction, String producer, String url)
	{
		interaction.setUrl(url);
		interaction.setOpName("deliver");
		interaction.setOneWay(true);
	}

	private void trace(String msg) {
		System.out.println(msg);
	}
		
	/**
	 * A failure reading one property is printed, and that property is logged as "(null)". A
	 * failure listing the property names ends the trace.
	 */
	private void traceJMSProperties(String caller, Message msg)
	{
		trace(caller + ": tracing JMS properties ==>");
		Enumeration paramEnum = null;
		try {
			paramEnum = msg.getPropertyNames();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		while (paramEnum.hasMoreElements()) {
			String param = (String) paramEnum.nextElement();
			Object value = null;
			try {
				value = msg.getObjectProperty(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (value == null) {
				value = "(null)";  
                   		}
			trace("   param="+param+"="+value.toString());
		}
	}

	private void traceParameters(String caller, HashMap props)
	{
		Iterator it = props.keySet().iterator();
		trace(caller + ": tracing parameters ==>");
		while (it.hasNext()) {
			String param = (String) it.next();
			Object value = props.get(param);
			if (value == null) {
				value = "(null)";  
            		}
			trace("   param="+param+"="+value.toString());
		}
	}

	/**
	 * Logs with an empty type and id when the interaction is null, and adds the detailed fields
	 * only when it is not null.
	 */
	private void traceInteraction(String caller, Interaction interaction)
	{
		String type = "";
		String id = "";
		
		if ( null != interaction )
		{
			type = 
				( interaction instanceof ServerInteraction )
					? "tracing server interaction"
					: "tracing client interaction";
			id = interaction.getInteractionID();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append( caller ).append(": ").append(type).append("[").append(id).append("] on thread: ").append( Thread.currentThread().getName() );

		if ( null != interaction )
		{
			sb.append(" ==>");
			sb.append("\n");
			sb.append( " PeerAddr: [ " + interaction.getPeerAddr() );
			sb.append( " ] URL: [ " + interaction.getUrl() );
			sb.append( " ] Type: [ " + interaction.getSvcType() );
			sb.append( " ] Flow ID: [ " + interaction.getFlowID()  );
			sb.append( " ] Op ID: [ " + interaction.getOpID() );
			sb.append( " ] Locus ID: [ " + interaction.getParentID() );
			sb.append( " ] Chain ID: [ " + interaction.getChainID() );
			sb.append( " ] G: " + interaction.getGroupName() );
			sb.append( " S: " + interaction.getServiceName() );
			sb.append( " O: " + interaction.getOpName() );
		}

		trace(sb.toString());
	}
}
