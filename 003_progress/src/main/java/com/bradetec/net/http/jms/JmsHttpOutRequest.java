package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRoutingInfo;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import java.io.UnsupportedEncodingException;

import progress.message.msg.IMgram;

/**
 * Outbound HTTP request built from a JMS message; each handle method maps one message field to one
 * X-JMS-* header.
 */
public class JmsHttpOutRequest extends HttpOutRequest
{
    // Constructor.
    public JmsHttpOutRequest()
    {
        super();
    }

    //-------------------------------------
    // JMS-HTTP shared methods
    //-------------------------------------

    protected void handleMessageID(IMgram mgram)
    {
		setProperty("X-JMS-MessageID", getMessageID(mgram));
    }

    protected void handleDeliveryMode(IMgram mgram)
    {
		setProperty("X-JMS-DeliveryMode", getDeliveryMode(mgram));
    }

    protected void handleType(IMgram mgram)
    {
		String value = getType(mgram);
		// Null and empty types are both left out of the request.
		if (value != null && !value.equals("")) {
			setProperty("X-JMS-Type", value);
		}
    }

    protected void handleCorrelationID(IMgram mgram)
    {
		String value = getCorrelationID(mgram);
		// Null and empty correlation ids are both left out of the request.
		if (value != null && !value.equals("")) {
			setProperty("X-JMS-CorrelationID", value);
		}
    }

    protected void handlePriority(IMgram mgram)
    {
		setProperty("X-JMS-Priority", getPriority(mgram));
    }

    protected void handleTimeToLive(IMgram mgram)
    {
		setProperty("X-JMS-TimeToLive", getTimeToLive(mgram));
    }

    protected void handleDestination(IMgram mgram)
    {
		String queue = getDestinationQueue(mgram);
		String topic = getDestinationTopic(mgram);
		// A queue wins when both are present; with neither, no destination header is set.
		if (queue != null) {
			setProperty("X-JMS-DestinationQueue", queue);
		} else if (topic != null) {
			setProperty("X-JMS-DestinationTopic", topic);
        } else {
                        System.out.println("**** ERROR : handleDestination error");
        }
    }

    protected void handleReplyTo(IMgram mgram) {
		String queue = getReplyToQueue(mgram);
		String topic = getReplyToTopic(mgram);
		// A queue wins when both are present; with neither, no reply-to header is sent.
		if (queue != null) {
			setProperty("X-JMS-ReplyToQueue", queue);
		} else if (topic != null) {
			setProperty("X-JMS-ReplyToTopic", topic);
		}
    }

	protected void handleMessageType(IMgram mgram) throws MessageHandlingException {
		String msgType = getMessageType(mgram);
		// A type that cannot be mapped stops the whole request build with an exception.
		if (msgType == null) {
			throw new UnsupportedJMSMessageTypeException(com.bradetec.net.http.prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE"));
		}
		setProperty("X-JMS-MessageType", msgType);
	}
    
    protected void handleTimestamp(IMgram mgram)
    {
		setProperty("X-JMS-Timestamp", getTimestamp(mgram));
    }


    //-------------------------------------
    // JMS-HTTP only methods
    //-------------------------------------

    protected void handleAction(String action)
    {
        // Every action header is paired with the protocol version header.
        setProperty("X-JMS-Version", "jmshttp/1.0");
        setProperty("X-JMS-Action",  action);
    }

    protected void handleUniqueID(long id)
    {
        setProperty("X-JMS-SonicMQ_UniqueID", id);
    }

    protected void handleReferenceID(long id)
    {
        setProperty("X-JMS-SonicMQ_ReferenceUniqueID", id);
    }

	protected void handleNotifyUndeliv(IMgram mgram)
	{
		String value = getNotifyUndeliv(mgram);
		if (value != null) {
			setProperty("X-JMS-SonicMQ_NotifyUndelivered", value);
		}
	}

	protected void handlePreserveUndeliv(IMgram mgram)
	{
		String value = getPreserveUndeliv(mgram);
		if (value != null) {
			setProperty("X-JMS-SonicMQ_PreserveUndelivered", value);
		}
	}

	protected void handleDestinationUndeliv(IMgram mgram)
	{
		String value = getDestinationUndeliv(mgram);
		if (value != null) {
			// a "$Q." prefix marks a queue destination
			if (value.startsWith("$Q.")) {
				setProperty("X-JMS-SonicMQ_DestinationUndeliveredIsQueue", true);
				setProperty("X-JMS-SonicMQ_DestinationUndelivered", value.substring("$Q.".length()));
			} else {
				setProperty("X-JMS-SonicMQ_DestinationUndeliveredIsQueue", false);
				setProperty("X-JMS-SonicMQ_DestinationUndelivered", value);
			}
		}
	}

    protected void handleOptionalProperties(IMgram mgram)
    {
		String value = getGroupID(mgram);
		if (value != null) {
			setProperty("X-JMSX-GroupID", value);
		}
		value = getGroupSeq(mgram);
		if (value != null) {
			// Clearly this is only valid from a JMS-HTTP application to
			// another JMS-HTTP application; if this information is to be
			// useful to the HTTP application, we must also pass the
			// X-JMS-GroupID property.
			setProperty("X-JMSX-GroupSeq", value);
		}
    }

    protected void handleProperties(IMgram mgram)
    {
		// The message property is read under the same name as the header it sets.
		String value = getStringProperty(mgram, "X-JMS-Properties");
		if (value != null) {
			setProperty("X-JMS-Properties", value);
		}
    }

    
    /******************************************************
        Build a request to send to the server, from
        information contained in a JMS message.
        @param mgram JMS message which contains all info.
        @param handler Outbound handler supplying the unique ID and routing info.
    ******************************************************/
	@Override
	public void buildRequest(
            IMgram                          mgram, 
            HttpOutboundHandler             handler)
	throws MessageHandlingException {
        // The unique ID and routing credentials come from the handler that owns this request.
        buildReceiveRequest(mgram, handler.getUniqueID(), handler.getHttpRoutingInfo());
    }

    /******************************************************
        Build a request to send to the server, from
        information contained in a JMS message.
        @param mgram JMS message which contains all info.
        @param uniqueID Unique ID of the request.
        @param routingInfo Routing connection information.
    ******************************************************/
	public void buildReceiveRequest(
            IMgram                          mgram, 
            long                            uniqueID,
            HttpRoutingInfo                 routingInfo)
		throws MessageHandlingException {
        // set the HTTP input properties 
        handleAction("push-msg");
		// The type check comes before the destination and other fields, so an unsupported type
		// adds no further headers.
		handleMessageType(mgram);
        handleDestination(mgram);
        handleReplyTo(mgram);
        handlePriority(mgram);
        handleTimeToLive(mgram);
        handleCorrelationID(mgram);
        handleType(mgram);
        handleDeliveryMode(mgram);
        handleMessageID(mgram);
        handleTimestamp(mgram);
        handleUniqueID(uniqueID);
		handleNotifyUndeliv(mgram);
		handlePreserveUndeliv(mgram);
		handleDestinationUndeliv(mgram);
        handleOptionalProperties(mgram);
        handleProperties(mgram);
        
        // Encode all JMS properties as HTTP headers.
        handleCopyAllProperties(mgram);

        // credentials from the message, else from the routing connection
        String username = getStringProperty(mgram, "X-JMS-User");
        String password = null;
        // If the message names a user, its password also comes from the message, even when absent;
        // routing credentials are used only when the message has no user.
        if (username != null) {
        		password = getStringProperty(mgram, "X-JMS-Password");
        } else {
        		username = routingInfo.getUsername();
        		password = routingInfo.getPassword();
        }
        // The user "AUTHENTICATED" sends no user, password or Authorization header.
        if ((username != null) && (!username.equals("AUTHENTICATED"))) {
			setProperty("X-JMS-User", username);
			// A missing password is sent as an empty string.
			if (password == null) password = "";
			setProperty("X-JMS-Password", password);
	        try {
	        		setAuthorization(username, password);
	        } catch (UnsupportedEncodingException uee) {
	        		// ignore
	        }
        }


        // add the content data
		handleContentType(mgram);
        // Content goes last, after all headers are set.
        handleContent(mgram);
    }

    /******************************************************
        Build a confirm request.
        @param id The message unique ID being confirmed.
    ******************************************************/
    public void buildConfirmRequest(long id)
    {
        // set the HTTP confirm properties 
        handleAction("confirm-push");
        // A confirm carries only the version, the action and the id being confirmed.
        handleReferenceID(id);
    }

    /******************************************************
        Flag an ignored JMS property name.
        @param key The property name to check for ignoring.
        @return <b>true</b> if this property should be ignored and not
				included in the HTTP request as a standard JMS property.
    ******************************************************/
	@Override
	protected boolean isIgnoredJMSProperty(String key) {
		// call the JMS version
		if (JmsHttpHelper.isIgnoredJMSProperty(key)) return true;
		// then call the more generic ignore test
		return super.isIgnoredJMSProperty(key);
	}
}
