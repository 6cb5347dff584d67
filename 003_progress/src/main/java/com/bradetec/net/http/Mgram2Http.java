package com.bradetec.net.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import progress.message.jclient.Header;
import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;

/**
 * Delivery module. Constructs an HTTP message from MQ message content and
 * sideband data.
 */
public abstract class Mgram2Http {
    // Raw buffer
    protected byte[] m_buffer = null;
    /**
     * m_offset and m_length select the slice of m_buffer that contentToStream writes; nothing is
     * written unless m_buffer is non-null and m_length is above zero.
     */
    protected int m_length = 0;
    protected int m_offset = 0;
    // Raw content
    protected String m_contentType = null;
    /**
     * Defaults to POST and is replaced only when the message carries an X-HTTP-RequestMethod
     * property, with surrounding whitespace trimmed.
     */
    protected String m_method = "POST";
    // Encoding set when extracting whole message from Mgram
    protected String m_charset = null;
    /**
     * Properties whose names contain a '{' before a later '}' are parked here rather than sent as
     * headers; callers read them back through getInvalidHeaders.
     */
    private Hashtable m_invalidHeaders = new Hashtable();

    /**
     * Set a property
     */
    public abstract void setProperty(String name, String value);

    /**
     * Set a boolean property
     */
    public abstract void setProperty(String name, boolean value);

    /**
     * Set a long property
     */
    public abstract void setProperty(String name, long value);

    /**
     * Set an integer property
     */
    public abstract void setProperty(String name, int value);

    /**
     * Set the content length header field.
     */
    public void setContentLength(int length) {
        setProperty("Content-Length", length);
    }

    /**
     * Set the content type. This calls setProperty("Content-Type", type),
     * which eventually is driven by derived classes to set the appropriate
     * property field.
     */
    public void setContentType(String type) {
        setProperty("Content-Type", type);
        // m_contentType is kept so a later charset fallback can rewrite the charset parameter of
        // the type already chosen.
        m_contentType = type;
    }

    /**
     * Set the content before sending into an output stream.
     */
    public void setContent(byte[] buffer, int offset, int length) {
        // The array is held by reference, not copied, so the caller must not change it before
        // contentToStream runs.
        m_buffer = buffer;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Output the content of this Mgram2Http object into the given stream,
     * typically a ServletOutputStream derived object.
     */
    public void contentToStream(OutputStream stream) throws IOException {
        BufferedOutputStream out = null;

        try {
            // Closing the buffered wrapper also closes the stream passed in, so the caller cannot
            // write to it afterwards.
            out = new BufferedOutputStream(stream);

            if ((m_buffer != null) && (m_length > 0)) {
                // Send the data
                out.write(m_buffer, m_offset, m_length);
            }
        } finally {
            // Flush and close run even when the write throws, so whatever bytes were written still
            // reach the stream.
            if (out != null) {
                // Ensure the data is out
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Extracts a string property from the given mgram's sideband data
     * properties.
     */
    protected static String getStringProperty(IMgram mgram, String name) {
        // Get the sideband data
        ISidebandData side = mgram.getSidebandData();

        // Get the property value
        Object property = side.getProperties().get(name);

        // Bail early if not found
        if (property == null)
            return null;

        // See if a string
        if (property instanceof String)
            return (String) property;

        // If a boolean, create string
        if (property instanceof Boolean)
            return ((Boolean) property).toString();

        // If a number, get string for number
        if (property instanceof Number)
            return ((Number) property).toString();

        // Otherwise, we give up.
        return null;
    }

    /**
     * Get JMS message type from Mgram sideband data. One of TEXT, BYTES or
     * XML for JMS text, bytes or XML message types, respectively. For multiple
     * part messages, returns MULTIPART. Returns null for other types of
     * messages.
     */
    public static String getMessageType(IMgram mgram) {
        // Get the sideband data
        ISidebandData side = mgram.getSidebandData();

        // Get body type
        switch(side.getBodyType()) {
            // If a JMS body, need to interpret more
          case progress.message.jimpl.Message.BASE_MESSAGE_TYPE:
            // If extended type == "x-sonicmq-multipart", then multiple part
            String ext = getStringProperty(mgram,
                                           "JMS_SonicMQ_ExtendedType");
            // A JMS body type becomes MULTIPART only through this extended-type property; any
            // other JMS body gives null and is handled as single part.
            if ((ext != null) && ext.equals("x-sonicmq-multipart"))
                return "MULTIPART";
            break;

            // If a byte message, done
          case progress.message.jimpl.Message.BYTES_MESSAGE_TYPE:
            return "BYTES";

            // If a text message, done
          case progress.message.jimpl.Message.TEXT_MESSAGE_TYPE:
            return "TEXT";

            // If a XML message, done
          case progress.message.jimpl.Message.XML_MESSAGE_TYPE:
            return "XML";

            // Anything else, we don't care
          default:
            break;
        }

        // Done
        return null;
    }

    /**
     * It gets a unique message id from the mgram.
     * 
     * @return String The message id.
     */
    protected String getMessageID(IMgram mgram) {
        ISidebandData side = mgram.getSidebandData();

        StringBuffer id = new StringBuffer("ID:");
        // The broker id, connection and local id, and timestamp are joined in hex, e.g. broker
        // 255, id 16 and timestamp 171 give "ID:ff:10:AB"; only the timestamp is upper-cased.
        id.append(Long.toHexString(side.getBrokerID())).append(':');
        id.append(Long.toHexString(side.getConnectionAndLocalID()))
            .append(':');
        id.append(Long.toHexString(side.getTimestamp()).toUpperCase());

        return id.toString();
    }

    /**
     * Get delivery mode, based on persistence and "discardable". If not
     * persistent and discardable, give "DISCARDABLE".
     */
    protected String getDeliveryMode(IMgram mgram) {
        // PERSISTENT, NON_PERSISTENT_REPLICATED, DISCARDABLE, NON_PERSISTENT
        String deliveryMode = "NON_PERSISTENT";

        // The replicated check sits inside the persistent branch, so NON_PERSISTENT_REPLICATED is
        // returned only when isJMSPersistent is also true.
        if (mgram.isJMSPersistent()) {
            if (mgram.isNonPersistentReplicated()) {
                deliveryMode = "NON_PERSISTENT_REPLICATED";
            } else {
                deliveryMode = "PERSISTENT";
            }
        } else if (mgram.isDiscardable()) {
            deliveryMode = "DISCARDABLE";
        }

        return deliveryMode;
    }

    /**
     * Get the JMSType value if any.
     */
    protected String getType(IMgram mgram) {
        // Fetch the string. Will be NULL if the type is not set
        // in the mgram.
        return mgram.getSidebandData().getType();
    }

    /**
     * Get JMSCorrelationID.
     */
    protected String getCorrelationID(IMgram mgram) {
        return mgram.getSidebandData().getCorrelationID();
    }

    /**
     * Get the priority of the message.
     */
    protected int getPriority(IMgram mgram) {
        return mgram.getPriority();
    }

    /**
     * Get the time to live (in milliseconds) from now until the message expires
     * in absolute time. If the absolute time has past, returns less than 0.
     * Returns 0 if the message never expires.
     */
    protected long getTimeToLive(IMgram mgram) {
        // Get the time the message will expire
        if (mgram.isTTE()) {
            // The result is below zero once the expiry time has passed, and 0 is also returned for
            // messages with no expiry, so the two cases look alike to callers.
            return mgram.getTTE() - System.currentTimeMillis();
        }

        return 0;
    }

    /**
     * Get destination queue name, if a queue, else null.
     */
    protected String getDestinationQueue(IMgram mgram) {
        // Get the subject
        ISubject s = mgram.getSubject();

        // If a queue, return the queue name
        if (s.isQueue()) {
            return s.getJMSName();
        }

        // Else, not defined
        return null;
    }

    /**
     * Get destination topic name, if a topic, else null.
     */
    protected String getDestinationTopic(IMgram mgram) {
        // Get the subject
        ISubject s = mgram.getSubject();

        // If a topic, return the topic name
        if (!s.isQueue()) {
            return s.getJMSName();
        }

        // Else, not defined
        return null;
    }

    /**
     * Get the reply to queue if the reply to is to a queue.
     */
    protected String getReplyToQueue(IMgram mgram) {
        try {
            // Fetch the mgrams subject
            String subject = mgram.getSidebandData().getReplyTo();

            // A reply-to beginning with "$Q." names a queue; the prefix is stripped, so
            // "$Q.orders" gives "orders".
            if ((subject != null) && subject.length() != 0 &&
                subject.startsWith("$Q.")) {
                // This is a Queue with name .....
                return subject.substring("$Q.".length());
            }
        } catch (Exception e) {
            // Ignore any problems and return null as if not present
        }

        // Not found
        return null;
    }

    /**
     * Get the reply to topic if the reply to is to a topic.
     */
    protected String getReplyToTopic(IMgram mgram) {
        // Fetch the mgrams subject
        String subject = mgram.getSidebandData().getReplyTo();

        // Any non-empty reply-to without the "$Q." prefix is treated as a topic and returned in
        // full.
        if ((subject != null) && (subject.length() != 0) &&
            !subject.startsWith("$Q.")) {
            // This is a topic
            return subject;
        }

        // Not found
        return null;
    }

    /**
     * Get timestamp.
     */
    protected long getTimestamp(IMgram mgram) {
        return mgram.getSidebandData().getTimestamp();
    }

    /**
     * JMS_SonicMQ_notifyUndelivered.
     */
    protected String getNotifyUndeliv(IMgram mgram) {
        return getStringProperty(mgram, "JMS_SonicMQ_notifyUndelivered");
    }

    /**
     * JMS_SonicMQ_preserveUndelivered.
     */
    protected String getPreserveUndeliv(IMgram mgram) {
        return getStringProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
    }

    /**
     * JMS_SonicMQ_destinationUndelivered.
     */
    protected String getDestinationUndeliv(IMgram mgram) {
        return getStringProperty(mgram, "JMS_SonicMQ_destinationUndelivered");
    }

    /**
     * JMSXGroupID.
     */
    protected String getGroupID(IMgram mgram) {
        return getStringProperty(mgram, "JMSXGroupID");
    }

    /**
     * JMSXGroupSeq.
     */
    protected String getGroupSeq(IMgram mgram) {
        return getStringProperty(mgram, "JMSXGroupSeq");
    }

    /**
     * Stream a multipart message content to the HTTP message.
     */
    protected void handleMultipartContent(IMgram mgram)
            throws MessageHandlingException {
        // Start with the raw body.
        try {
            // The raw body is wrapped back into a multipart message so each part can be rebuilt as
            // a MIME body part.
            Envelope e = new Envelope(new Message(mgram.getRawBody()));
            MultipartMessage multiMessage = new MultipartMessage(e);

            MimeMultipart mimeMessage = new MimeMultipart("related");

            for (int i = 0; i < multiMessage.getPartCount(); i++) {
                Part msgPart = multiMessage.getPart(i);
                // Get Msg part Body
                byte[] partContent = getMsgPartBody(msgPart);
                // Make MimeBodyPart with contents of current body part
                MimeBodyPart mimePart = new MimeBodyPart(new InternetHeaders(),
                                                         partContent);
                // Add headers from multipart message
                Header header = msgPart.getHeader();

                Enumeration keys = header.getHeaderFieldNames();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    // Every header of the part is copied first; the Content-Type set further down
                    // replaces any copied value.
                    String value = header.getHeaderField(key);
                    mimePart.setHeader(key, value);
                }
                msgPart.isMessagePart();
                // If message part, keep the original content type in a
                // separate header; then set the mapped MIME content type
                if (msgPart.isMessagePart()) {
                    // The part's original content type is kept in XSonicContentType so a receiver
                    // can still see it after the MIME mapping below.
                    mimePart.setHeader("XSonicContentType",
                                       header.getContentType());
                }

                String contentType =
                    mapSonicTypeToMIMEType(header.getContentType());

                mimePart.setHeader("Content-Type", contentType);
                // Add MimeBodyPart to MimeMultipart object
                mimeMessage.addBodyPart(mimePart);
            }

            // Write MimeMultipart object to ByteArrayOutputStream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mimeMessage.writeTo(bos);
            
            // Set up content, length, content type
            setContent(bos.toByteArray(), 0, bos.size());
            // The length is that of the fully serialized MIME body, boundaries and part headers
            // included.
            setContentLength(bos.size());
            String contentType = m_contentType;
            // A content type set earlier is kept only if it is already multipart; anything else
            // becomes multipart/related.
            if ((contentType == null)
                || !contentType.startsWith("multipart/")) {
                contentType = "multipart/related";
            }
            // Get updated boundary from MimeMultipart object
            String mimeContentType = mimeMessage.getContentType();
            String boundary = null;
            String boundaryKey = "boundary=";
            // If "boundary=" is absent, indexOf gives -1 and the start becomes 8, so the substring
            // would be taken from the wrong place.
            int startBoundary =
                mimeContentType.indexOf(boundaryKey) + boundaryKey.length();
            int endBoundary = mimeContentType.indexOf(";", startBoundary);
            if (endBoundary == -1) {
                endBoundary = mimeContentType.length();
            }
            boundary = mimeContentType.substring(startBoundary, endBoundary);
            // The boundary in the HTTP header must match the one written into the body, or a
            // receiver cannot split the parts.
            contentType = HttpHelper.resetBoundary(contentType, boundary);

            // The Content-Type property is set directly here, since it could
            // already have been set to another multipart type. This makes
            // sure the boundary string in the HTTP "Content-Type" header
            // matches the boundary string used to separate the MIME parts.
            setProperty("Content-Type", contentType);

            return;
        } catch (Exception ee) {
            // Any failure in parsing or MIME building is reported as MessageHandlingException with
            // the original cause attached.
            ee.printStackTrace();
            throw new MessageHandlingException("Multipart message content is not valid",
                                               ee);
        }
    }

    /**
     * Stream the content as an MQ single part message to the HTTP message.
     */
    private void handleSinglepartContent(IMgram mgram)
            throws MessageHandlingException {
        // Start with the raw body.
        byte[] body = mgram.getRawBody();

        // If null, then no body. Set content length to zero
        if (body == null) {
            // A null raw body results in no content being set, only a length of zero.
            setContentLength(0);
            return;
        }

        // Get and check body type. If TEXT or XML, convert from UTF-8 encoding
        // to character set specified.
        ISidebandData sd = mgram.getSidebandData();

        // Only text (6) and XML (7) bodies are re-encoded; every other type is sent as the raw
        // bytes.
        if (sd != null) {
            // Fetch the body type
            int t = sd.getBodyType();

            // Do we have a text body or an XML body?
            if ((t == progress.message.jimpl.Message.TEXT_MESSAGE_TYPE) || (t == progress.message.jimpl.Message.XML_MESSAGE_TYPE)) {
                // Possibly convert UTF-8 to character set requested,
                // if any requested.
                if (m_charset == null) {
                    // Set default charset to ISO-8859-1 to be compatible
                    // with client side
                    m_charset = "ISO-8859-1";
                }

                String s = null;

                try {
                    // Convert to the selected characters
                    Message m = new Message(body);
                    // Text and XML bodies are stored as UTF data; the decoded string is then
                    // re-encoded in m_charset.
                    s = m.readUTF();

                    if (s == null) {
                        throw new NullPointerException("s is null at "
                                                       + getClass()
                                                           .getName()
                                                       + ".handleSinglepartContent(IMgram mgram)");
                    }

                    // An unknown charset name throws UnsupportedEncodingException here, which
                    // leads to the fallback chain below.
                    body = s.getBytes(m_charset);
                } // end of try block

                // Unsupported encoding is in the producer set charset
                catch (UnsupportedEncodingException e) {
                    System.out.println("Unsupported encoding, setting to default.");

                    // First set and force to ISO-8859-1
                    try {
                        // First fallback: switch to ISO-8859-1 and rewrite the charset parameter
                        // of the content type to match the bytes.
                        m_charset = "ISO-8859-1";

                        String newType =
                            HttpHelper.resetCharset(m_contentType, m_charset);
                        setContentType(newType);
                        if (s == null)
                            throw new NullPointerException("'s' cannot be null.");

                        body = s.getBytes("ISO-8859-1");
                    } // try block
                    catch (Exception e2) {
                        // Fall back to the platform default encoding. We may
                        // not have s (the string message contents) if the
                        // error was in creating the Message.

                        m_charset = null;

                        // Last fallback: a null charset is passed on, and the body uses the
                        // platform default encoding if the text was decoded.
                        String newType =
                            HttpHelper.resetCharset(m_contentType, m_charset);
                        setContentType(newType);

                        if (s != null)
                            body = s.getBytes();
                    } // catch conversion errors all other exceptions.

                } // unsupported encodings.
                catch (Exception e) {
                    // Message errors (readUTF) map to resource
                    // creation failure.
                    throw new MessageHandlingException(e.getMessage(), e);
                }
            }
        }

        // Set up the content and length
        setContent(body, 0, body.length);
        // The length always matches the bytes actually set, after any re-encoding.
        setContentLength(body.length);
    }

    /**
     * Stream the content to the HTTP message body.
     */
    public void handleContent(IMgram mgram) throws MessageHandlingException {
        // The comparison ignores case, although getMessageType only returns upper case.
        String type = getMessageType(mgram);

        if ((type != null) && type.equalsIgnoreCase("MULTIPART")) {
            // This is a multipart message
            handleMultipartContent(mgram);
        } else {
            // Otherwise, handle normally
            handleSinglepartContent(mgram);
        }
    }

    protected boolean isIgnoredJMSProperty(final String key) {
        return HttpHelper.isIgnoredJMSProperty(key);
    }

    /**
     * Return true if the X-HTTP-RequestMethod property of the message is GET.
     */
    protected static boolean isGetRequest(IMgram mgram) {
        Object value =
            mgram.getSidebandData().getProperties().get("X-HTTP-RequestMethod");

        if (value != null) {
            // The cast assumes a String value; a value of another type throws ClassCastException.
            String requestMethod = ((String) value).trim();

            if (requestMethod.equalsIgnoreCase("GET")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Extract all the properties from the Mgram and insert them in the
     * Mgram2Http instance.
     */
    public void handleCopyAllProperties(IMgram mgram) {
        // Get the table of properties
        Hashtable table = mgram.getSidebandData().getProperties();

        // Iterate over the table of properties
        Enumeration keys = table.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            // The request method needs special processing, do not set it
            // as a property here.
            if ((key != null) && key.equalsIgnoreCase("X-HTTP-RequestMethod")) {
                // Put the method into the method field
                m_method = (String) table.get(key);
                if (m_method != null) {
                    m_method = m_method.trim();
                }

                continue;
            }
            
            // Ignore MQ-specific properties
            if ((key != null) && !isIgnoredJMSProperty(key)) {
                // Insert into the properties
                Object value = table.get(key);

                if (value != null) {
                    // Find invalid headers...

                    if (isInvalidHeader(key)) { // match {
                        // if found, add to invalid headers table
                        m_invalidHeaders.put(key, value);
                        // Invalid headers are set aside and skipped; they are not sent as
                        // properties.
                        continue;
                    }
                    
                    // Replace colons in the header name with '\u00ff'
                    int posC = key.indexOf(":");
                    
                    if(posC > 0) {
                    	key = key.replace(':', (char)0xff);
                    }
                    
                    // Non-string values are sent in their toString form.
                    setProperty(key, value.toString());
                }
            }
        }
    }

    /**
     * Adds the Content-Type property, using ISO-8859-1 as the default
     * character encoding for text and XML bodies. See
     * handleEncodedContentType(IMgram, String).
     */
    public void handleContentType(IMgram mgram) {
        handleEncodedContentType(mgram, "ISO-8859-1");
    }

    /**
     * Adds the Content-Type property. If the message has no Content-Type
     * property, the content type is deduced from the JMS body type and the
     * extended type. For text and XML bodies the character encoding is taken
     * from the Content-Type property, or else the given default is used.
     */
    public void handleEncodedContentType(IMgram mgram, String defaultEncoding) {
        ISidebandData side = mgram.getSidebandData();

        // Get the body type
        int bodyType = side.getBodyType();

        // Get the property set
        Hashtable table = side.getProperties();

        // See if Content-Type set (for requests)
        String contentType = (String) table.get("Content-Type");

        // Null content type may be returned
        String contentStr = "application/octet-stream";

        // An explicit Content-Type property wins; the body type is only used when it is missing or
        // empty.
        if ((contentType != null) && !contentType.equals("")) {
            // Use what was set
            contentStr = contentType;
        } else {
            // Set based on JMS body type
            switch(bodyType) {
              case progress.message.jimpl.Message.BASE_MESSAGE_TYPE: {
                // If extended type == "x-sonicmq-multipart", then multiple part
                String ext = getStringProperty(mgram,
                                               "JMS_SonicMQ_ExtendedType");

                if ((ext != null)
                    && ext.equals("x-sonicmq-multipart")) {
                    // A JMS body that is not multipart keeps application/octet-stream.
                    contentStr = "Multipart/Related";
                }

                // Otherwise, we assume the defaults
                break;
              }
              case progress.message.jimpl.Message.TEXT_MESSAGE_TYPE:
                contentStr = "text/plain";

                break;

              case progress.message.jimpl.Message.XML_MESSAGE_TYPE:
                contentStr = "text/xml";

                break;

              default:
                // Do nothing for all others
                break;
            }
        }

        // If the body type is text or XML, then check for character set
        // encoding information
        if ((bodyType == progress.message.jimpl.Message.TEXT_MESSAGE_TYPE)
            || (bodyType == progress.message.jimpl.Message.XML_MESSAGE_TYPE)) {
            // Extract the character encoding info, if any set
            if (contentType != null) {
                // A charset set earlier is overwritten only by one found in the Content-Type;
                // otherwise the earlier value stays.
                m_charset = HttpHelper.extractCharset(contentType);
            }

            // If still null, then use the default encoding.
            if (m_charset == null) {
                m_charset = defaultEncoding;
            }
            // We do not set the Content-Type with the selected m_charset;
            // this is done at time of conversion when we see what
            // "really" happened.
        }

        // Set the content type
        setContentType(contentStr);
    }

    public Hashtable getInvalidHeaders() {
        return m_invalidHeaders;
    }

    /**
     * A header is invalid if it contains a '{' followed later by a '}'.
     */
    private boolean isInvalidHeader(String header) {
        int posL;
        // Only the last '}' is compared with the first '{', so "{a}" and "x{y}z" count as invalid
        // but "}a{" does not.
        int posR = header.lastIndexOf("}");

        if (posR == -1)
            return false;

        posL = header.indexOf("{");

        if (posL == -1)
            return false;

        if (posR > posL)
            return true;

        return false;
    }

    /**
     * Maps a SonicMQ content type string back to a MIME type: text and XML
     * message types become text/plain and text/xml, other SonicMQ types
     * become application/octet-stream. Other content types are returned
     * unchanged.
     */
    private String mapSonicTypeToMIMEType(String contentType) {
        // Only these two Sonic types have text MIME equivalents; every other application/x-sonicmq
        // type becomes binary.
        String TEXT_MESSAGE_TYPE = "application/x-sonicmq-textmessage";
        String XML_MESSAGE_TYPE = "application/x-sonicmq-xmlmessage";

        // default type is the passed in type.
        String returnType = contentType;

        // If the incoming type is a SonicMQ type, set the mime type
        if ((contentType != null)
            && contentType.startsWith("application/x-sonicmq")) {
            if (contentType.equals(TEXT_MESSAGE_TYPE)) {
                returnType = "text/plain";
            } else if (contentType.equals(XML_MESSAGE_TYPE)) {
                returnType = "text/xml";
            } else {
                // We want the content type to be *something*, so
                // we call it a binary body.
                returnType = "application/octet-stream";
            }
        }

        return returnType;
    }

    /**
     * A plain part returns its content bytes as they are; a message part returns the embedded body
     * without its first four bytes.
     */
    byte[] getMsgPartBody(Part msgPart) throws Exception {
        // For a message part, strip the 4-byte size prefix from the body of
        // the embedded message
        if (!msgPart.isMessagePart()) {
            return msgPart.getContentBytes();
        }
        MessagePart mp = ((MessagePart) msgPart);
        progress.message.jimpl.Message jmsMsg =
            (progress.message.jimpl.Message) mp.getMessage();
        byte[] bodyWithSize =
            jmsMsg.getEnvelope().getMessage().getBody();
        int arraySize = bodyWithSize.length;
        // An embedded body shorter than four bytes gives a negative array size and throws
        // NegativeArraySizeException.
        byte[] body = new byte[arraySize - 4];
        System.arraycopy(bodyWithSize, 4, body, 0, body.length);
        return body;
    }
}
