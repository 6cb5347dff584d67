/*
 * Translates between STOMP and the broker's JMS-style messages: topic names, acknowledge modes and
 * outbound MESSAGE frames. createStompMessageMessage maps an envelope's subject to a /queue/ or
 * /topic/ destination. It copies each property as a header list and adds an ack id unless
 * acknowledgement is automatic. It encodes the body by type, with a content type defaulted from
 * the envelope's content-type property. The ack-mode helpers map STOMP ack values to JMS session
 * modes, then to the broker's own mode.
 */
package progress.message.broker.stomp;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.messaging.simp.stomp.StompConversionException;
import org.springframework.util.MimeType;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompMessageMessage;
import progress.message.jimpl.Message;
import progress.message.jimpl.Session;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

public class StompUtils
{
	public static final int DIAG_STOMP_SPECIFIC = 0x10000;
	public static final Charset STOMP_DEFAULT_CHARSET = Charset.forName("UTF-8");

	public static final String STOMP_EMPTY_STRING_PLACEHOLDER = "<empty>";

	public static final String JMS_SINGLE_LEVEL_WILDCARD = "*";

	public static final String JMS_TOPIC_LEVEL_SEPARATOR = ".";

	/**
	 * Example: "a/+/c" becomes "a.*.c". Each "+" becomes "*" and each "/" becomes ".";
	 * convertToStompDestination does the reverse.
	 */
	public static String convertToJmsTopic(String topic)
	{
		return topic.replace("+", JMS_SINGLE_LEVEL_WILDCARD).replace("/", JMS_TOPIC_LEVEL_SEPARATOR);
	}

	public static StompMessageMessage createStompMessageMessage(Envelope envelope, String stompSubscriptionId, StompAck ack) throws IOException
	{
		ISubject subject = envelope.getMessage().getSubject();
		String stompDestinationDefinition = envelope.isQueueMessage() ? "/queue/" : "/topic/";
		// Example: a topic subject "a.*.c" gives the destination "/topic/a/+/c".
		stompDestinationDefinition += convertToStompDestination(subject.getJMSName());
		StompDestination stompDestination = new StompDestination(stompDestinationDefinition, false);

		StompMessageMessage message = new StompMessageMessage();

		Hashtable properties = envelope.getProperties();
		if (!properties.isEmpty())
		{
			Set<String> keys = properties.keySet();
			for (String key : keys)
			{
				String value = String.valueOf(properties.get(key));
				// Each value is turned into a string first. One shaped like a JSON array becomes
				// several header values, and any other becomes a single value.
				message.setCustomHeader(key, StompUtils.convertJsonToList(value));
			}
		}

		message.setDestination(stompDestination);
		message.setSubscriptionId(stompSubscriptionId);
		message.setMessageId(envelope.getMessageID(""));

		// No ack id is set for AUTO. For any other mode, each frame gets a random UUID as its ack
		// id.
		if (ack != StompAck.AUTO)
		{
			// if subscription has set "ack" other than "auto", a unique value needs to be assigned to the STOMP
			// message header
			// TODO: can be performance improved?
			String ackId = UUID.randomUUID().toString();
			message.setAckId(ackId);
		}

		// A null or empty value selects the per-type default below.
		String strContentType = (String) envelope.getProperty("content-type");

		MimeType contentType;
		byte[] content;

		switch(envelope.getBodyType())
		{
			// text body
			case Message.TEXT_MESSAGE_TYPE:
				contentType = MimeType.valueOf(StompUtils.ifNullOrEmpty(strContentType, "text/plain"));
				// A content type without a charset gets UTF-8. Example: "text/plain" becomes
				// "text/plain;charset=UTF-8", so getBytes always has a charset.
				if(contentType.getCharset() == null)
				{
					contentType = new MimeType(contentType, StompUtils.STOMP_DEFAULT_CHARSET);
				}
				content = envelope.getMessage().readUTF().getBytes(contentType.getCharset());
				break;

			// XML body
			case Message.XML_MESSAGE_TYPE:
				contentType = MimeType.valueOf(StompUtils.ifNullOrEmpty(strContentType, "application/xml"));
				if(contentType.getCharset() == null)
				{
					contentType = new MimeType(contentType, StompUtils.STOMP_DEFAULT_CHARSET);
				}
				content = envelope.getMessage().readUTF().getBytes(contentType.getCharset());
				break;

			// Other body types are sent as raw bytes, with no charset added.
			default:
				contentType = MimeType.valueOf(StompUtils.ifNullOrEmpty(strContentType, "application/octet-stream"));
				content = envelope.getMessage().getRawBody();
		}

		message.setContentType(contentType);
		message.setContent(content);

		return message;
	}

	private static String convertToStompDestination(String subjectString)
	{
		return subjectString.replace(JMS_SINGLE_LEVEL_WILDCARD, "+").replace(JMS_TOPIC_LEVEL_SEPARATOR, "/");
	}

	public static String ifNullOrEmpty(String value)
	{
		return ifNullOrEmpty(value, STOMP_EMPTY_STRING_PLACEHOLDER);
	}

	/**
	 * Returns substitution for null or "" and value otherwise. The one-argument form substitutes
	 * "<empty>".
	 */
	public static String ifNullOrEmpty(String value, String substitution)
	{
		if (StringUtil.isNullOrEmpty(value))
		{
			return substitution;
		}

		return value;
	}

	public static int convertStompToJmsAckMode(StompAck stompAcknowledgeMode)
	{
		int jmsAcknowledgeMode;
		if (stompAcknowledgeMode == StompAck.AUTO)
		{
			// JMS AUTO_ACKNOWLEDGE
			jmsAcknowledgeMode = Session.AUTO_ACKNOWLEDGE;
		}
		// TODO: It seems there is a difference in semantics between the CLIENT (acks are cumulative) and CLIENT-INDIVIDUAL.
		// For now CLIENT_ACKNOWLEDGE is always used.
		else if (stompAcknowledgeMode == StompAck.CLIENT)
		{
			// JMS CLIENT_ACKNOWLEDGE
			jmsAcknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
		}
		else if (stompAcknowledgeMode == StompAck.CLIENT_INDIVIDUAL)
		{
			// JMS CLIENT_ACKNOWLEDGE
			jmsAcknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
		}
		else
		{
			// Reached for any non-null mode other than the three handled. With a null mode,
			// value() throws NullPointerException here instead.
			throw new StompConversionException(String.format("STOMP acknowledge mode \"%s\" has now matching JMS equivalent", stompAcknowledgeMode.value()));
		}

		return jmsAcknowledgeMode;
	}

	public static short convertStompToSonicAckMode(StompAck stompAcknowledgeMode, boolean transacted)
	{
		int jmsAcknowledgeMode = StompUtils.convertStompToJmsAckMode(stompAcknowledgeMode);
		// Example: AUTO maps to Session.AUTO_ACKNOWLEDGE, which j2zAckMode turns into the broker's
		// short code, also taking the transacted flag.
		return Session.j2zAckMode(jmsAcknowledgeMode, transacted);
	}

	public static List<String> convertJsonToList(String probablyJsonString)
	{

		List<String> list = new ArrayList<>(); // result list

		// Only strings starting with "[" and ending with "]" are parsed; "[a" stays the single
		// element "[a".
		if (probablyJsonString.startsWith("[") && probablyJsonString.endsWith("]"))
		{
			try
			{
				Type typeOfList = new TypeToken<List<String>>()
				{
				}.getType();

				// Example: ["x","y"] gives two elements. If Gson rejects the text, the list stays
				// empty and the whole string is added as one element.
				list = new Gson().fromJson(probablyJsonString, typeOfList);
			}
			catch (JsonSyntaxException e)
			{
				// at least we have a list...
				list.add(probablyJsonString);
			}
		}
		else
		{
			list.add(probablyJsonString);
		}

		return list;
	}
}
