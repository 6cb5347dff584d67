package progress.message.jimpl.xmessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.Topic;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;

/**
 * MessagePart is the part containing SonicMQ message.
 *  
 */
class MessagePart extends Part implements progress.message.jclient.MessagePart
{
    private Message m_message;
    
    MessagePart()
    {
    }

    /**
     * Create the MessagePart from parameter message.
     * 
     * @param  msg   the message which will be the content of this part
     * @param  type  the content type of this part
     * @throws JMSException 
     */
    MessagePart(javax.jms.Message msg, String type) throws JMSException 
    {
        super(msg, type);
        m_message = (Message)msg;
    }    
    /**
     * Marshal the SonicMQ message.
     * 
     * @throws JMSException 
     */
    void marshalMessage() throws JMSException 
    {
        // The body is marshalled first if it is empty, so the mgram written below carries the
        // current content.
        doMarshalIfNecessary();
        OutputStream os = getOutputStream();
        writeMgram(os);
    }
    
    /**
    * Marshal the SonicMQ message to an OutputStream.
    * 
    * @param  os the output stream to write the message to
    * 
    * @throws JMSException 
    */
    void writeMgram(OutputStream os) throws JMSException
    {
        try {
            Envelope env = m_message.getEnvelope();
            // The envelope is marked non-secure and its data synced before the mgram is taken, so
            // the bytes written reflect the current envelope state.
            env.setNonSecure();
            env.syncEnvelopeData();
            IMgram mgram = env.getMgram();
            mgram.sync();
            mgram.writeMgramToStream(os);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }


    /**
     * Read the SonicMQ message of this part from the part's input stream.
     *
     * @throws JMSException
     */
    void unpackMessage() throws JMSException 
    {
        InputStream is = getInputStream();
        m_message = readMgram(is);
    }
    
    /**
     * Read a MGram from an InuptStream and create a SonicMQ message from the
     * MGram.
     * 
     * @param  is  the input stream to read the part content from.
     * 
     * @throws  JMSException
     */
    Message readMgram(InputStream is) throws JMSException 
    {
        Message msg = null;
        try {
            // Create MGram object
            IMgram mgram = MgramFactory.getMgramFactory().createMgram(is);
            
            // Create envelope object
            Envelope env = new Envelope(mgram, false, null, null);
            env.setNonSecure();        
            
            // Create message object
            msg = Message.createMessage(env);
            // A message read back from a part is fully read-only, both properties and body.
            msg.setPropertiesReadOnly(true);
            msg.setBodyReadOnly(true);
        }
        catch (EMgramFormatError emfe) {
            throw JMSExceptionUtil.createJMSException(emfe);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return msg;
    }
    
    /**
     * Returns the SonicMQ message of this part.
     *
     * @return  the SonicMQ message of this part.
     */
    public javax.jms.Message getMessage() 
    {
        return m_message;
    }

    /**
     * Clone the MessagePart.
     *
     * @return  the cloned MessagePart.
     */
    public Object clone() 
    {
        MessagePart part = (MessagePart)super.clone();
        // The contained message is cloned too, so the copied part never shares a message with the
        // original.
        part.m_message = (Message)m_message.protectedClone();
        return part;
    }

    /**
     * Marshal the message if its body has not been set yet.
     * 
     * @throws JMSException
     */
    private void doMarshalIfNecessary() throws JMSException
    {
        try{
            // If body is not set by application applied marshall on the message
            byte[] body = m_message.getEnvelope().getMessage().getBody();
      
            // A null or empty body is treated as "not yet marshalled". A body that already holds
            // bytes is used as it is.
            if( body == null ||  body.length == 0 )
            {
                m_message.marshal();
            }
        }
        catch(Exception ex)
        {
            throw JMSExceptionUtil.createJMSException(ex);
        }
    }

    /**
     * Serialization
     * Send messages  
     * 
     * @param  out  unused; the message is written to the part's output stream.
     * 
     * @throws JMSException
     */
    void marshalMessage(ObjectOutput out) throws JMSException 
    {
        // Writes the part's own wire layout: body type, extended type, body length and bytes,
        // header count and headers, property count and properties. unpackMessage(ObjectInput)
        // reads the same fields in the same order, so both must change together. The out argument
        // is not used.
        try {
            // The part is made writable before its output stream is taken, so the serialized
            // message can be written into it.
            setReadOnly(false);

            TypedOutputStream os = new TypedOutputStream(
                    new DataOutputStream(getOutputStream()));
            
            // Marshalling first makes sure the envelope holds an up-to-date body before it is read
            // below.
            doMarshalIfNecessary();

            // Message
            Envelope env = m_message.getEnvelope();

            // Write body type.
            os.writeShort(env.getBodyType());

            // A null extended type is written as an empty string, because writeString needs a
            // value. The reader maps an empty string back to "not set".
            String extendedType = "";

            if(m_message.getExtendedType() != null)
            {
                extendedType = m_message.getExtendedType();
            }

            os.writeString(extendedType);

            // Write the message body
            byte[] body = env.getMessage().getBody();
            
            // A null body and an empty body both go out as length 0. On reading, either one comes
            // back as a null body.
            if (body == null) {
                os.writeInt(0);
            }
            else {
                os.writeInt(body.length);
                if (body.length > 0) {
                    os.writeBytes(body);
                }
            }

            // Write JMS headers
            Hashtable JMSHeaders = buildJMSHeaders(m_message);
            // The count goes first so the reader knows how many key/value pairs to read. Zero
            // means no pairs follow.
            int tableSize = 0;
            if (JMSHeaders != null) {
                tableSize = JMSHeaders.size();
            }
            os.writeInt(tableSize);
            if (tableSize > 0) {
                writeProperties(JMSHeaders, os);
            }

            // Write properties
            Hashtable properties = m_message.getProperties();
            if (properties == null)
                tableSize = 0;
            else
                tableSize = properties.size();
            
            os.writeInt(tableSize);
            if (tableSize > 0) {
                writeProperties(properties, os);
            }
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
    
    /**
     * Each entry is written as a string key followed by a typed object value. Enumeration order is
     * whatever the Hashtable gives, and the reader does not depend on it.
     */
    private void writeProperties(Hashtable properties, TypedOutputStream os) 
    throws IOException
    {
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            os.writeString(key);
            os.writeObject(properties.get(key));
        }
    }

    /**
     * Rebuilds the contained message from the stream written by marshalMessage(ObjectOutput),
     * reading fields in exactly that order. The in argument is not used.
     */
    void unpackMessage(ObjectInput in) throws JMSException 
    {
        try {
            // Input stream
            TypedInputStream is = new TypedInputStream(
                    new DataInputStream(getInputStream()));
            
            // Construct a new message:
            // accessing the JMSBodyType
            short JMSBodyType = is.readShort();
    
            String JMSExtendedType = is.readString();

            int bodySize = is.readInt();
            byte[] body = null;
            // A length of zero or less leaves the body null, so the new message has no body bytes.
            if (bodySize > 0) {
                body = readBody(is, bodySize);
            }

            Envelope env = new Envelope(
                                new progress.message.zclient.Message(body));
            env.setBodyType(JMSBodyType);
            // An empty extended type stands for "none", which matches the empty string the writer
            // puts in place of null.
            if(!"".equals(JMSExtendedType))
                env.setExtendedType(JMSExtendedType);

            // The message has to exist before the headers and properties below are read, because
            // they are set directly on m_message.
            m_message = Message.createMessage(env);

            // JMS headers
            int JMSHeadersSize = is.readInt();
            if (JMSHeadersSize > 0)
                setJMSHeaders(JMSHeadersSize, is);  

            // properties
            int propertiesSize = is.readInt();
            
            if (propertiesSize > 0)
                setProperties(propertiesSize, is);

            // Apply the part's read-only state to the message
            internalSetContent(m_message, null);
            // Read-only state is applied last, after headers and properties have been set. Applied
            // earlier, it could make those setters fail.
            m_message.setPropertiesReadOnly(m_readOnly);
            m_message.setBodyReadOnly(m_readOnly);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
    
    /**
     * Read a body of the given size, growing the buffer as data arrives.
     */
    private static byte[] readBody(TypedInputStream is, int size) throws IOException
    {
        final int chunkSize = 8192;
        // Bodies up to 8192 bytes are read straight into an array of the exact size. Larger
        // declared sizes are read in chunks, so memory grows only as data actually arrives and a
        // bogus length does not allocate its full size up front. For example, 20000 bytes is read
        // as 8192, 8192, then 3616.
        if (size <= chunkSize) {
            byte[] b = new byte[size];
            is.readBytes(b);
            return b;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            // The last chunk is shrunk to exactly n bytes, because readBytes fills the whole array
            // it is given.
            if (n < chunk.length)
                chunk = new byte[n];
            is.readBytes(chunk);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Build the Hrader information that contains the JMSRedelivered, JMS Reply 
     * to etc as a Hashtable.
     * 
     * @param  message the message to build JMS headers from.
     * 
     * @throws JMSException 
     */
    Hashtable buildJMSHeaders(Message message) throws JMSException
    {
        // A null message gives null rather than an empty table. The caller then writes a header
        // count of 0.
        if (message == null)
            return null;
        Hashtable JMSHeaders = new Hashtable();
        
        try {
            // JMS correlation ID
            if (message.getJMSCorrelationID() != null) {
                JMSHeaders.put("JMSCorrelationID", message.getJMSCorrelationID());
            }
            // JMS delivery mode
            JMSHeaders.put("JMSDeliveryMode", Integer.valueOf(message.getJMSDeliveryMode()));
            // JMS destination
            Destination dest = message.getJMSDestination();
            if (dest != null) {
                String destString = dest.toString();
                // Queues and topics both become plain strings. The "$Q." prefix is the only thing
                // that tells a queue apart when populateJMSDestination reads it back.
                destString = prefixQToData(dest, destString);
                JMSHeaders.put("JMSDestination", destString);
            }
            // JMS expiration
            JMSHeaders.put("JMSExpiration", Long.valueOf(message.getJMSExpiration()));
            // JMS message ID
            if (message.getJMSMessageID() != null) {
                JMSHeaders.put("JMSMessageID", message.getJMSMessageID());
            }
            // JMS priority
            JMSHeaders.put("JMSPriority", Integer.valueOf(message.getJMSPriority()));
            // JMS redelivered
            JMSHeaders.put("JMSRedelivered", 
                                    Boolean.valueOf(message.getJMSRedelivered()));
            // JMS reply to
            Destination replyTo = message.getJMSReplyTo();
            if (replyTo != null) {
                String replyToString = replyTo.toString();
                replyToString = prefixQToData(replyTo, replyToString);
                JMSHeaders.put("JMSReplyTo", replyToString);
            }
            // JMS timestamp
            JMSHeaders.put("JMSTimestamp", Long.valueOf(message.getJMSTimestamp()));
            // JMS type
            if (message.getJMSType() != null) {
                JMSHeaders.put("JMSType", message.getJMSType());
            }
            return JMSHeaders;
        }
        catch (JMSException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
    
    /**
     * If the destination is a queue, prefix the data with $Q.
     */
    private String prefixQToData(Destination dest, String data)
    {
        // Any destination that is not a Queue keeps its plain string, and on reading it is rebuilt
        // as a Topic.
        if(dest instanceof Queue)
        {
            data = "$Q." + data;
        }
       return data; 
    }

    /**
     * Set JMS provider level properties, includes JMSRedelivered and JMSReplyTo
     * 
     * @param  headerSize number of property
     * @param  in    the input stream to read the property from.
     * 
     * @throws JMSException 
     */
    void setJMSHeaders(int headerSize, TypedInputStream in) throws JMSException
    {
        try {
            // Keys that are not recognised are read and dropped, so the stream stays in step. A
            // value whose type does not match its key causes a ClassCastException, which is caught
            // below and rethrown as a JMSException.
            for (int i=0; i<headerSize; i++) {
                String key = in.readString();
                Object value = in.readObject();
                if ("JMSCorrelationID".equals(key)) {
                    m_message.setJMSCorrelationID((String)value);
                }
                else if ("JMSDeliveryMode".equals(key)) {
                    m_message.setJMSDeliveryMode(
                                                ((Integer)value).intValue());
                }
                else if ("JMSDestination".equals(key)) {
                    populateJMSDestination(value, false);
                }
                else if ("JMSExpiration".equals(key)) {
                    m_message.setJMSExpiration(((Long)value).longValue());
                }
                else if ("JMSMessageID".equals(key)) {
                    m_message.setJMSMessageID((String)value);
                }
                else if ("JMSPriority".equals(key)) {
                    m_message.setJMSPriority(((Integer)value).intValue());
                }
                else if ("JMSRedelivered".equals(key)) {
                    // Redelivered is set through the two-argument setter, unlike the other
                    // headers.
                    m_message.setJMSRedelivered(
                                        ((Boolean)value).booleanValue(), true);
                }
                else if ("JMSReplyTo".equals(key)) {
                   
                    populateJMSDestination(value, true);
                }
                else if ("JMSTimestamp".equals(key)) {
                    m_message.setJMSTimestamp(((Long)value).longValue());
                }
                else if ("JMSType".equals(key)) {
                    m_message.setJMSType((String)value);
                }
            }
        }
        catch (IOException ie) {
            throw JMSExceptionUtil.createJMSException(ie);
        }
        catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    } 

    /**
     * Populate the JMS Destination, or the JMS reply-to destination, from the data.
     */
    private void populateJMSDestination(Object value, boolean replyTo) throws JMSException {
       
        
        String JMSReplyTo =  (String)value;                        
        Destination destination;
        // A value beginning with "$Q." becomes a Queue named by the rest of the string. For
        // example, "$Q.orders" gives a queue named "orders". Every other value becomes a Topic
        // with the full string as its name.
        if (JMSReplyTo.startsWith("$Q."))
        {
           destination =
                new progress.message.jimpl.Queue(
                        JMSReplyTo.substring("$Q.".length()), true);
           
        }
        else
        {
            destination =
                    new Topic(JMSReplyTo, true);
        }
        if (replyTo)
            m_message.setJMSReplyTo(destination);
        else
            m_message.setJMSDestination(destination);
    }
    /**
     * Set user properties. 
     * 
     * @param  propertiesSize  number of property
     * @param  in  the input stream to read the property from.
     * 
     * @throws JMSException 
     */
    void setProperties(int propertiesSize, TypedInputStream in) throws JMSException
    {
        try {
            for (int i=0; i<propertiesSize; i++) {
                String key = in.readString();
                Object value = in.readObject();
                // Each key/value pair goes through setObjectProperty, so any rule that setter
                // applies to keys or value types also applies here, and a failure is rethrown as a
                // JMSException.
                m_message.setObjectProperty(key, value);
            }
        }
        catch (IOException ie) {
            throw JMSExceptionUtil.createJMSException(ie);
        }
        catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }    
}
