/*
 * Builds a JMS message from an HTTP-style request. Subclasses supply the header lookups, and this
 * base picks a message type from the content type, creates the message, fills its body as a single
 * part or MIME multipart, and sets JMS header fields and properties from parsed values. State is
 * shared through m_message, so createMessage must run before the content, destination and header
 * handlers, which all write into it. Content length and type fall back from the subclass lookup to
 * a case-insensitive scan of the property set. Basic authorization credentials are parsed and kept
 * for later retrieval.
 */
package com.bradetec.net.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import progress.message.jclient.BytesMessage;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Header;
import progress.message.jclient.Message;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.TextMessage;
import progress.message.jimpl.Queue;
import progress.message.jimpl.xmessage.XMLMessage;

abstract public class Http2Mgram {
    
    /**
     * Null until createMessage stores a message; replaced on each later createMessage call.
     */
    protected Message   m_message        = null;
    protected boolean   m_multipart      = false; 
    protected String    m_charset        = null;
    protected String    m_authUser       = null;
    protected String    m_authPassword   = null;
    /**
     * -1 means not known. getContentLength returns this field only when it is above zero, and
     * otherwise asks the headers.
     */
    protected int       m_contentLength  = -1;
    /**
     * When non-null, getContentType returns it without consulting the headers.
     */
    protected String    m_contentType    = null;
    
    /**
     * Headers skipped when copying a MIME part's headers; Content-ID is instead set through
     * setContentId in handleMessagePart.
     */
    private final String[] s_ignoreInMimePart = {"Content-Type" ,"Content-ID"};

    public abstract String getProperty (String name, boolean caseSensitive) throws PropertyMissingException;
    public abstract int getPropertyInt (String name, boolean caseSensitive) throws PropertyMissingException, PropertyBadValueException;
    public abstract long getPropertyLong (String name, boolean caseSensitive) throws PropertyMissingException, PropertyBadValueException;
    public abstract Boolean getPropertyBoolean (String name, boolean caseSensitive) throws PropertyMissingException, PropertyBadValueException;
    
    public abstract Hashtable getPropertySet();
    public abstract String getCharacterEncoding() throws UnsupportedEncodingException;

    protected final String [] getIgnoreInMimePart()
    {
        return s_ignoreInMimePart;
    }

    /**
     * Looks up Content-Length case-insensitively, and scans the property set keys itself only when
     * that lookup returns -1. Any exception, such as a missing header thrown by getPropertyInt or
     * a non-numeric value, returns whatever ret held, which is -1 unless the lookup had succeeded.
     * A PropertyMissingException therefore returns -1 without running the scan.
     */
    public int getContentLength()
    {
        if (m_contentLength > 0)
            return m_contentLength;
        int ret = -1;
        try
        {
            ret = getPropertyInt("Content-Length", false);
            if (ret == -1)
            {
                Hashtable props = getPropertySet();
                Enumeration enumeration;
                for (enumeration = props.keys(); enumeration.hasMoreElements();)
                {
                    String key = (String)enumeration.nextElement();
                    if (key == null || !key.equalsIgnoreCase("Content-Length")) 
                        continue;
                    String length = (String)props.get(key);
                    if (length == null)
                        return -1;
                    // A non-numeric value throws here and the catch below returns -1.
                    return Integer.parseInt(length);
                }
            }
        }
        catch (Exception e)
        {
            return ret;
        }
        return ret;
    }

    /**
     * Uses the same two-step lookup as getContentLength, where a null or all-blank getProperty
     * result triggers the key scan and an exception returns the value found so far. The result is
     * not stored in m_contentType.
     */
    public String getContentType()
    {
        if (m_contentType != null)
        {
            return m_contentType;
        }

        String ret = null;
        try
        {
            ret = getProperty("Content-Type", false);
            if (ret == null || (ret != null && ret.trim().length() < 1))
            {
                Hashtable props = getPropertySet();
                Enumeration enumeration;
                for (enumeration = props.keys(); enumeration.hasMoreElements();)
                {
                    String key = (String)enumeration.nextElement();
                    if (key != null && key.equalsIgnoreCase("Content-Type"))
                    {
                        return (String)props.get(key);
                    }
                }
            }
        }
        catch (Exception e)
        {
            return ret;
        }
        return ret;
    }

    /**
     * Creates a message part from the MIME part's data handler and attaches it, then copies the
     * Content-ID and every remaining MIME header into the part header. Any failure is rethrown as
     * MessageHandlingException without the cause.
     */
    protected void handleMessagePart(MultipartMessage multiMessage, MimeBodyPart mimePart) throws JMSException , MessageHandlingException
    {
        try
        {
            Part messagePart = multiMessage.createPart(mimePart.getDataHandler());
            multiMessage.addPart(messagePart);
            Header msgHeader = messagePart.getHeader();
            msgHeader.setContentId(mimePart.getContentID());
            for (Enumeration enumeration = mimePart.getNonMatchingHeaders(s_ignoreInMimePart); enumeration.hasMoreElements();)
            {
                javax.mail.Header mimeHeader = (javax.mail.Header)enumeration.nextElement();
                msgHeader.setHeaderField(mimeHeader.getName(), mimeHeader.getValue());
                HttpConstants.DEBUG("Copying " + mimeHeader.getName() + "=" + mimeHeader.getValue() + " from HTTP part to MGRAM part", 1);
            }

        }
        catch (Exception e)
        {
            throw new MessageHandlingException("Failed to handle a MIME Message Part");
        }
    }

    
    /**
     * Parses the whole stream as MIME multipart using getContentType, which must carry the
     * boundary, adds each body part in order, and marshals the message once after all parts are
     * in. m_message must be the multipart type made by createMessage, otherwise the cast fails and
     * is rethrown with its cause.
     */
    protected void handleMultipartContent(InputStream stream)  throws JMSException, MessageHandlingException
    {
        try
        {
            MultipartMessage multiMessage = (MultipartMessage)m_message;
            MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(stream, getContentType()));
            for (int i = 0; i < parts.getCount(); i++)
            {
                handleMessagePart(multiMessage, (MimeBodyPart)parts.getBodyPart(i));
            }
            ((progress.message.jimpl.xmessage.MultipartMessage) multiMessage).marshal();
        }
        catch (Exception e)
        {
            throw new MessageHandlingException("Failed to read MultiPart message content: " + e.getMessage(), e);
        }
    }
    
    /**
     * Text messages decode the bytes with the request encoding, and bytes messages take the raw
     * bytes; other message types are rejected. Null content is an error rather than an empty body.
     */
    protected void handleSinglepartContent(byte [] content) throws PropertyBadValueException, JMSException, MessageHandlingException, UnsupportedEncodingException
    {
        if (content != null)
        {
            if (m_message instanceof TextMessage)
            {
            	// Stored in m_charset so the chosen encoding stays on the object after decoding.
            	m_charset = getCharacterEncoding();
                if (m_charset == null)
                {
                    // default to ISO-8859-1 when the request didn't specify an encoding
                	m_charset = "ISO-8859-1";
                }
                ((TextMessage)m_message).setText(new String(content, m_charset));
            }
            else if (m_message instanceof BytesMessage)
            {
                ((BytesMessage)m_message).writeBytes(content);
            }
            else
            {
                throw new PropertyBadValueException("Invalid content type");
            }
        }
        else
        {
            throw new MessageHandlingException("Message has no content.");
        }
    }
    
    protected void handleDestination(String queue, String topic) throws PropertyMissingException, PropertyBadValueException, JMSException 
    {
        handleDestination(queue, topic, false);
    }

    /**
     * A queue name wins when both names are given, and if both are null the destination is left
     * unchanged. The queue branch sets envelope mgram type 12 and the topic branch sets 2, the
     * same codes as the Destination overload. skipValidation goes to the queue constructor, and
     * for topics it picks direct construction over DestinationFactory.createTopic.
     */
    protected void handleDestination(String queue, String topic, boolean skipValidation) throws PropertyMissingException, PropertyBadValueException, JMSException 
    {
        Message implMessage = (progress.message.jimpl.Message)m_message;
        if (queue != null)
        {
            implMessage.setJMSDestination(new Queue(queue, skipValidation));
            ((progress.message.jimpl.Message) implMessage).getEnvelope().getMgram().setType((byte)12);
        }
        else if (topic != null)
        {
            Topic topicDest;
            if (skipValidation)
            {
                topicDest = new progress.message.jimpl.Topic(topic, skipValidation);
            }
            else
            {
                topicDest = DestinationFactory.createTopic(topic);
            }
            implMessage.setJMSDestination(topicDest);
            ((progress.message.jimpl.Message) implMessage).getEnvelope().getMgram().setType((byte)2);
        }
    }
    
    /**
     * Uses the same type codes as the name-based overload, chosen by whether dest is a
     * javax.jms.Queue; a null dest changes nothing.
     */
    protected void handleDestination(Destination dest) throws PropertyMissingException, PropertyBadValueException, JMSException 
    {
        Message implMessage = (progress.message.jimpl.Message)m_message;

	    if (dest != null) 
	    {
	        if (dest instanceof javax.jms.Queue)
	        {
	           ((progress.message.jimpl.Message) implMessage).getEnvelope().getMgram().setType((byte)12);
	        }
	        else
	        {
	           ((progress.message.jimpl.Message) implMessage).getEnvelope().getMgram().setType((byte)2);
	        }
	        implMessage.setJMSDestination(dest); 
	    }
	    
    }
    
	/**
	 * Maps one of four names, compared case-insensitively, to a delivery mode. Null keeps the
	 * current mode and any other text throws with key and value, so "persistent" works but
	 * "durable" throws.
	 */
	protected void handleDeliveryMode(String value, String key) throws PropertyBadValueException, JMSException
	{
		if (value != null)
		{
			if (value.equalsIgnoreCase("DISCARDABLE"))
			{
				m_message.setJMSDeliveryMode(progress.message.jclient.DeliveryMode.DISCARDABLE);
			}
			else if (value.equalsIgnoreCase("PERSISTENT"))
			{
				m_message.setJMSDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
			}
			else if (value.equalsIgnoreCase("NON_PERSISTENT"))
			{
				m_message.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
			}
			else if (value.equalsIgnoreCase("NON_PERSISTENT_REPLICATED"))
			{
				m_message.setJMSDeliveryMode(progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED);
			}
			else
			{
				throw new PropertyBadValueException(key, value);
			}		
		}
	}
	
	/**
	 * -1 marks an absent priority and leaves it unchanged. Otherwise only 0 to 9 are accepted, so
	 * 10 or -2 throw.
	 */
	protected void handlePriority(int value, String key) throws PropertyBadValueException, JMSException
	{
		if (value == -1)
		{
		    return;
		}
		if (value > 9 || value < 0)
		{
			throw new PropertyBadValueException(key, value);
		}
		m_message.setJMSPriority(value);
	}	
	
	/**
	 * A positive time to live becomes an absolute expiration, so 60000 at clock time T gives
	 * T+60000. Zero sets expiration to 0, and negative values leave it untouched.
	 */
	protected void handleTimeToLive(long value) throws JMSException
	{
		if (value > 0)
		{
			m_message.setJMSExpiration(System.currentTimeMillis() + value);
		}
		else if (value == 0)
		{
			m_message.setJMSExpiration(0);
		}
	}

	/**
	 * Null means the header was not supplied and leaves the field as is; handleType follows the
	 * same rule.
	 */
	protected void handleCorrelationID(String value) throws JMSException 
	{
		if (value != null)
		{
			m_message.setJMSCorrelationID(value);
		}
	}
	
	protected void handleType(String value) throws JMSException 
	{
		if (value != null)
		{
			m_message.setJMSType(value);
		}
	}

	/**
	 * A non-blank queue name takes precedence over the topic. Blank or null names count as absent,
	 * and then no reply-to is set.
	 */
	protected void handleReplyTo(String queue, String topic) throws PropertyBadValueException, JMSException
	{
		if (queue != null && queue.trim().length() > 0)
		{
			m_message.setJMSReplyTo(new progress.message.jimpl.Queue(queue));
		}
		else if (topic != null && topic.trim().length() > 0)
		{
			m_message.setJMSReplyTo(new progress.message.jimpl.Topic(topic));
		}
	}
	
	/**
	 * Null leaves the property unset; handlePreserveUndeliv follows the same rule for its own
	 * property.
	 */
	protected void handleNotifyUndeliv(Boolean value) throws JMSException
	{
		if (value != null)
		{
			m_message.setBooleanProperty("JMS_SonicMQ_notifyUndelivered", value);
		}
	}
	
	protected void handlePreserveUndeliv(Boolean value) throws JMSException
	{
		if (value != null)
		{
			m_message.setBooleanProperty("JMS_SonicMQ_preserveUndelivered",value);
		}
	}
	
	/**
	 * Both type and name are needed. A type of "queue" in any case gives a queue, and every other
	 * type value gives a topic.
	 */
	protected void handleDestinationUndeliv(String undelDestType, String undelDestName) throws JMSException
	{
		if (undelDestType != null && undelDestName != null)
		{
			Destination undelDest;
			
			if (undelDestType.equalsIgnoreCase("queue"))
			{
				undelDest = new Queue(undelDestName);
			}
			else
			{
				undelDest = new progress.message.jimpl.Topic(undelDestName);
			}

			m_message.setDestinationProperty("JMS_SonicMQ_destinationUndelivered", undelDest);
		}

	}
	
	/**
	 * The group ID is set when non-null and the group sequence when not -1, each independently of
	 * the other.
	 */
	protected void handleOptionalProperties(String id, int seq) throws PropertyMissingException, PropertyBadValueException, JMSException
	{
		if (id != null)
		{
			m_message.setStringProperty("JMSXGroupID", id);
		}
		if (seq != -1)
		{
			m_message.setIntProperty("JMSXGroupSeq", seq);
		}
	}
    
    protected boolean isIgnoredHTTPProperty(String fieldName) 
    {
        return HttpHelper.isIgnoredHTTPProperty(fieldName);
    }

    protected String contentTypeToMessageType(String contentType, Hashtable contentMaps)
    {
        return contentTypeToMessageType(contentType, contentMaps, "BYTES");
    }
    
    protected String contentTypeToMessageType(String contentType, Hashtable contentMaps, String defaultTypeParam)
    {
        String defaultType = defaultTypeParam;
        String mappedMessageType = null;
        String wildcard = null;  // entry for "*/*"
        
        // get the "*/*" entry for later use, if it exists
        if (contentMaps != null)
        {
            wildcard = (String)contentMaps.get("*/*");
            if (wildcard != null)
                defaultType = wildcard;
        }

        if (contentType == null)
            return defaultType;
        
        // see if contentType exists in the given maps
        if (contentMaps != null)
        {
            String mappedContentType = contentType;
            int index = mappedContentType.indexOf(";");
            // index > 0 keeps a type that begins with ";" whole.
            if (index > 0)
            {
                mappedContentType = mappedContentType.substring(0, index);
            }
            mappedContentType = mappedContentType.toLowerCase();
            mappedMessageType = (String)contentMaps.get(mappedContentType);
            if (mappedMessageType == null)
            {
                // try the non-subtype, e.g. application/forbidden --> application
                int delimIndex = mappedContentType.indexOf("/");
                if (delimIndex > 0)
                {
                    mappedContentType = mappedContentType.substring(0, delimIndex);
                    mappedMessageType = (String)contentMaps.get(mappedContentType);
                }
            }
            if (mappedMessageType != null)
                return mappedMessageType;
            if (wildcard != null)       // have the "*/*" entry and nothing else matched 
                return wildcard;        // so return the "*/*" entry
        }
        
        // no mapping found. Use the default
        if (HttpHelper.startsWithIgnoreCase(contentType, "text/plain"))
        {
            // The built-in rules test the raw contentType by prefix in this order, so text/plain
            // and text/xml are caught before the general text/ rule.
            mappedMessageType = "TEXT";
        }
        else if (HttpHelper.startsWithIgnoreCase(contentType, "text/xml"))
        {
            mappedMessageType = "XML";
        }
        else if (HttpHelper.startsWithIgnoreCase(contentType, "text/"))
        {
            mappedMessageType = "TEXT";
        }
        else if (HttpHelper.startsWithIgnoreCase(contentType, "application/"))
        {
            mappedMessageType = "BYTES";
        }
        else if (HttpHelper.startsWithIgnoreCase(contentType, "Multipart/Related"))
        {
            mappedMessageType = "MULTIPART";
        }
        
        // if a mapping can't be determined, use the given default type
        
        if ((mappedMessageType == null) && (defaultType != null))
            mappedMessageType = defaultType;
        
        return mappedMessageType;
    }

    /**
     * Resets m_multipart before choosing, so it is true only after a MULTIPART type. A null or
     * unknown type name throws with the key, and a new message replaces any earlier one in
     * m_message.
     */
    protected Message createMessage(String type, String key) throws PropertyBadValueException, JMSException
    {
        if (type == null)
        {
            throw new PropertyBadValueException(key, type);
        }
        m_multipart = false;
        if (type.equalsIgnoreCase("TEXT"))
        {
            m_message = new progress.message.jimpl.TextMessage();
        }
        else if (type.equalsIgnoreCase("XML"))
        {
            m_message = new XMLMessage();
        }
        else if (type.equalsIgnoreCase("BYTES"))
        {
            m_message = new progress.message.jimpl.BytesMessage();
        }
        else if (type.equalsIgnoreCase("MULTIPART"))
        {
            m_message = new progress.message.jimpl.xmessage.MultipartMessage();
            m_multipart = true;
        }
        else if (type.equalsIgnoreCase("MESSAGE"))
        {
            m_message = new progress.message.jimpl.Message();
        }
        else
        {
            throw new PropertyBadValueException(key, type);
        }
        return m_message;
    }
    
    public Message getMessage()
    {
        return m_message;
    }
    
    public String getAuthUser()
    {
        return m_authUser;
    }
    
    public String getAuthPassword()
    {
        return m_authPassword;
    }
    
    /**
     * Only a header starting with Basic, in any case, is parsed. The text after "Basic" and one
     * separator character is Base64-decoded and split at the first colon, so decoded "ann:a:b"
     * gives user ann and password a:b. ":pw" or text without a colon returns null and leaves the
     * stored credentials as they were, and a missing header also returns null.
     */
    public String [] handleAuthHeader()
    {
        String [] userpass = null;
        String authHeader = null;
        try
        {
            authHeader = getProperty("Authorization", false);
        }
        catch (PropertyMissingException pme)
        {
            return null;        // since no Authorization header
        }
        if (authHeader == null)
            return null;
        if (authHeader.toLowerCase().startsWith("Basic".toLowerCase()))
        {
            String encodedAuth = authHeader.substring("Basic".length() + 1);
      
            // parse the auth info into user and password
            byte [] authByte = Base64.getDecoder().decode(encodedAuth);
            // Decodes with the platform default charset.
            String auth = new String(authByte);
            int delim = auth.indexOf(":");
            if (delim > 0)
            {
                userpass = new String[2];
                userpass[0] = auth.substring(0,delim);
                userpass[1] = auth.substring(delim+1);
                m_authUser = userpass[0];
                m_authPassword = userpass[1];
            }
        }
    
        return userpass;
    }
}
