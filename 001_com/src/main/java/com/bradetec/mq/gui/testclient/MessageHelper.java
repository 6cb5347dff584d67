/*
 * Wraps a JMS Message together with producer and topic-session flags, and classifies the message
 * by the interface it implements into a code from 0 to 7. That code indexes MESSAGE_TYPES to give
 * the type name, backs the text and XML checks, and begins the display string built by toString.
 */
package com.bradetec.mq.gui.testclient;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;

public class MessageHelper
{
	/**
	 * Positions must match the codes returned by getMessageType, since every lookup indexes this
	 * array with that code.
	 */
	public static String[] MESSAGE_TYPES =
	{ 	"MESSAGE",
		"TEXT_MESSAGE",
		"XML_MESSAGE",
		"BYTES_MESSAGE",
		"OBJECT_MESSAGE",
		"STREAM_MESSAGE",
		"MAP_MESSAGE",
		"MULTIPART_MESSAGE" };

	private Message m_message;
	private boolean m_bTopicSession;
	private boolean m_bProducer = false;

	public MessageHelper(Message p_msg)
	{
		m_message = p_msg;
	}

	public Message getMessage()
	{
		return m_message;
	}

	public void setProducer(boolean bFlag)
	{
		m_bProducer = bFlag;
	}

	public boolean isProducer()
	{
		return m_bProducer;
	}

	public void setTopicSession(boolean p_bFlag)
	{
		m_bTopicSession = p_bFlag;
	}

	public boolean isTopicSession()
	{
		return m_bTopicSession;
	}

	/**
	 * Checks run in order and the first match wins; XMLMessage is tested inside the TextMessage
	 * branch, so an XML message gives 2 rather than 1, and a message matching none of the types
	 * gives 0.
	 */
	public int getMessageType()
	{
		int ret = 0;

		if (m_message instanceof TextMessage)
		{
			ret = 1;
			if (m_message instanceof XMLMessage)
			{
				ret = 2;
			}
		}
		else if (m_message instanceof BytesMessage)
		{
			ret = 3;
		}
		else if (m_message instanceof ObjectMessage)
		{
			ret = 4;
		}
		else if (m_message instanceof StreamMessage)
		{
			ret = 5;
		}
		else if (m_message instanceof MapMessage)
		{
			ret = 6;
		}
		else if (m_message instanceof MultipartMessage)
		{
			ret = 7;
		}
		else
		{
			ret = 0;
		}

		return ret;
	}

	public boolean isBaseMessageType()
	{
		return (getMessageType() == 0);
	}

	public String toString()
	{
		String msgType = MESSAGE_TYPES[getMessageType()];
		// The localized label is looked up with a trailing colon, for example the key
		// "TEXT_MESSAGE:".
		msgType = prAccessor.getString(msgType + ":");

		String destName = "";
		String msgID = "";
		try
		{
			Destination dest = m_message.getJMSDestination();
			// A destination that is neither a Queue nor a Topic, including a null destination,
			// leaves the name empty.
			if (dest instanceof Queue)
			{	destName = ((Queue)dest).getQueueName();
			}
			else if (dest instanceof Topic)
			{	destName = ((Topic)dest).getTopicName();
			}

			// If a JMSException is thrown, values already set are kept, so the result can carry a
			// destination name with an empty message ID.
			msgID = m_message.getJMSMessageID();
		}
		catch(JMSException jmse)
		{
		}

		return msgType + " " + destName + ": " + msgID;
	}

	public String getMessageTypeName()
	{
		return MESSAGE_TYPES[getMessageType()];
	}

	public boolean isTextType()
	{
		int type = getMessageType();
		// Text type covers both plain text (1) and XML (2), because an XML message is also a
		// TextMessage.
		return (type == 1) || (type == 2);
	}

	public boolean isXMLMessageType()
	{
		return (getMessageType() == 2);
	}
}
