package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.zclient.Envelope;

/**
 * MultipartMessage provides a standard for sending a message 
 * (a multipart message) that consists of multiple parts contained in a
 * single message body.
 * 
 */
public class MultipartMessage
    extends Message
    implements progress.message.jclient.MultipartMessage 
{
    private int m_version = 1;
    // A vector of parts
    private Vector m_parts;
    
    // The parts count
    private int m_partCount;
    
    // for unmarshaling
    private ObjectInput m_in;
    
    // for marshaling
    private ObjectOutput m_out;
    
    private boolean m_dirty = false;
    private boolean m_needUnpack = false;
    
    /**
     * Constructs a new MultipartMessage.
     * 
     * @throws JMSException
     */
    public MultipartMessage() throws JMSException
    {
        super();
        setExtendedType("x-sonicmq-multipart");
        m_in = null;
        // A new message writes into its envelope's message. There is nothing to read, and m_dirty
        // is set so that marshal() will produce a body.
        m_out = getEnvelope().getMessage();
        m_dirty = true;
    }

    /**
     * Constructs a new MultipartMessage.
     * 
     * @param  envelope  message envelope.
     * 
     * @throws JMSException
     */
    public MultipartMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        // A received body is rewound to its first byte before the version and part count are read.
        // If capacity is 0 the rewind is skipped.
        if(m_zenvelope.getMessage().cap() != 0) 
            try {
                m_zenvelope.getMessage().gotoByte(0); 
            } catch (IOException ioe) {
                throw JMSExceptionUtil.createJMSException(ioe);
            }
        m_out = null;
        m_in = getEnvelope().getMessage();
        try {
            // Only the version and part count are read here. Part headers and contents are
            // unpacked lazily, on first access, through m_needUnpack.
            m_version = m_in.readInt();
            m_partCount = m_in.readInt();
            m_needUnpack = true;
            m_dirty = false;
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Retrieves the total number of parts in this message.
     * 
     * @return the total number of parts in this message.
     * 
     * @throws JMSException
     */
    public int getPartCount() throws JMSException {
        return m_partCount;
    }    

    /**
     * Retrieves the part located at indexed position in this message.
     * 
     * @param  index  the zero-based index for the part to return.
     * 
     * @return the part located at indexed position in this message.
     * 
     * @throws JMSException
     */ 
    public progress.message.jclient.Part getPart(int index) throws JMSException {
        unpackPartsContentsIfNecessaryCheckingNeedUnpack();
        Object part = null;
        try {
            part = m_parts.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_INDEX") +
                                                      e.getMessage(), e);
        }
        return (progress.message.jclient.Part)part;       
    }
    
    /**
     * Retrieves the part corresponding to the specified content identifier in 
     * this message.
     * 
     * @param  cid  the content ID string.
     * 
     * @return the part corresponding to the specified content identifier in this
     *         message.
     * 
     * @throws JMSException
     */
    public progress.message.jclient.Part getPart(String cid) throws JMSException {
        unpackPartsContentsIfNecessaryCheckingNeedUnpack();
        // This loop uses m_partCount as the bound. It must equal m_parts.size(), which every add
        // and remove keeps in step.
        for (int i=0; i<m_partCount; i++) {
            Part part = (Part)m_parts.elementAt(i);
            
            progress.message.jclient.Header header = part.getHeader();
            if ((header.getContentId() != null) && 
                    (header.getContentId().equals(cid))) {
                return part;
            }
        }
        // Content ID does not exist
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("PART_NOT_EXIST"), null);
    }
    
    /**
     * Determines if a part exists corresponding to the specified content 
     * identifier in this message.
     * 
     * @param  cid  the content ID string.
     * 
     * @return whether a part exists corresponding to the specified content identifier 
     *         in this message.
     * 
     * @throws JMSException
     */
    public boolean doesPartExist(String cid) throws JMSException {
        // Parts are unpacked first so that unpacking errors still propagate; after that,
        // getPart(String) throws only when no part matches, which means false here.
        unpackPartsContentsIfNecessaryCheckingNeedUnpack();
        progress.message.jclient.Part part = null;
        try {
            part = getPart(cid);
        } catch (JMSException e) {
            return false;
        }
        if (part != null)
            return true;
        return false;
    }
        
    /**
     * Retrieves the contained Message at indexed position in this message.
     * 
     * @param  index  the zero-based index for the part to return.
     *         
     * @return the contained Message at indexed position in this message.
     *         
     * @throws JMSException
     */
    public javax.jms.Message getMessageFromPart(int index) throws JMSException {
        Part part = (Part)getPart(index);
        if (part.isMessagePart())
            return ((MessagePart)part).getMessage();
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("NOT_MESSAGE"), null);
    }
    
    /**
     * Retrieves the contained Message corresponding to the specified content 
     * identifier in this message.
     * 
     * @param  cid  the content ID string.
     * 
     * @return the contained Message corresponding to the specified content 
     *         identifier in this message.
     * 
     * @throws JMSException
     */
    public javax.jms.Message getMessageFromPart(String cid) throws JMSException {
        Part part = (Part)getPart(cid);
        if (part.isMessagePart())
            return ((MessagePart)part).getMessage();
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("NOT_MESSAGE"), null);
    }
    
    /**
     * Determines whether this part contains a message.
     * 
     * @param  index  the zero-based index for the part.
     * 
     * @return whether this part contains a message.
     * 
     * @throws JMSException
     */
    public boolean isMessagePart(int index) throws JMSException {
        Part part = (Part)getPart(index);
        if (part instanceof MessagePart)
            return true;
        return part.isMessagePart();
    }
    
    /**
     * Determines whether this part contains a message.
     * 
     * @param  cid  the content ID string.
     *        
     * @return whether this part contains a message.
     *         
     * @throws JMSException
     */
    public boolean isMessagePart(String cid) throws JMSException {
        Part part = (Part)getPart(cid);
        if (part == null)
            throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("PART_NOT_EXIST"), null);
        if (part instanceof MessagePart)
            return true;
        return part.isMessagePart();
    }
        
    /**
     * Removes the part located at indexed position from this message.
     * 
     * @param  index  the zero-based index into this message.
     *         
     * @throws JMSException
     */
    public void removePart(int index) throws JMSException {
        checkIsReadOnly();
        removeElementsAndDecrement(index);
    }
    
    /**
     * Removes the part corresponding to the specified content identifier from this
     * message.
     * 
     * @param  cid  the content ID string.
     *        
     * @throws JMSException
     */
    public void removePart(String cid) throws JMSException {
        // If Message is read-only exception should be thrown
        checkIsReadOnly();
        for (int i=0; i<m_partCount; i++) {
            Part part = (Part)m_parts.elementAt(i);
            progress.message.jclient.Header header = part.getHeader();
            if ((header.getContentId() != null) && 
                    (header.getContentId().equals(cid))) {
                removeElementsAndDecrement(i);
                return;
            }
        }
        // Content ID does not exist
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("PART_NOT_EXIST"), null);
    }
    
    /**
     * m_partCount is decremented only after the element has actually been removed. A bad index
     * throws before the count or the dirty flag changes.
     */
    private void removeElementsAndDecrement(int i) throws JMSException {
        try {
            m_parts.removeElementAt(i);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_INDEX") +
                                                      e.getMessage(), e);
        }
        m_partCount--;
        m_dirty = true;
    }
    
    /**
     * Appends a part to the end of this message.
     * 
     * @param  part  the new part to add.
     * 
     * @throws JMSException
     */
    public void addPart(progress.message.jclient.Part part) throws JMSException {
        internalAddPart(part, -1);
    }
    
    /**
     * Inserts the specified part at the specified position in this message.
     * 
     * @param  part   the new part to add.
     * @param  index  the zero-based index position to insert the part into 
     *                this message.
     * 
     * @throws JMSException
     */
    public void addPartAt(progress.message.jclient.Part part, int index) throws JMSException {
        // Negative indexes are rejected here because internalAddPart takes -1 to mean "append".
        if (index < 0) {
            throw new JMSException(prAccessor.getString("INVALID_INDEX"));
        }
        internalAddPart(part, index);
    }

    private void internalAddPart(progress.message.jclient.Part part, int index)
        throws JMSException
    {
        // If Message is read-only exception should be thrown
        checkIsReadOnly();
        // Content IDs must be unique. A getPart that fails means "not found", which is the
        // expected case; a match raises PART_EXISTS.
        String cid = part.getHeader().getContentId();
        if (cid != null) {
            Part aPart = null;
            try {
                aPart = (Part)getPart(cid);
            } catch (JMSException e) {
                // ok, expecting getPart to fail because Part shouldn't exist
            }
            if (aPart != null)
                throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("PART_EXISTS"), null);
        }
        if (m_parts == null)
            m_parts = new Vector();
        ((Part)part).setParentMM(this);
        if (index < 0) m_parts.addElement(part);
        else try {
            m_parts.insertElementAt(part, index);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_INDEX") +
                                                      e.getMessage(), e);
        }
        m_partCount++;
        m_dirty = true;
    }
    
    private void checkIsReadOnly() throws JMSException {
        if (isReadOnly())
            throw new MessageNotWriteableException("");          
        // Checking for writability also forces lazy unpacking, so edits always apply to a fully
        // loaded part list.
        unpackPartsContentsIfNecessaryCheckingNeedUnpack();
    }
    
    private void unpackPartsContentsIfNecessaryCheckingNeedUnpack()
        throws JMSException
    {
        if (m_needUnpack)
            unpackPartsContentsIfNecessary();
    }
    
    /**
     * Creates a new Part.
     * 
     * @return a new Part.
     */
    public progress.message.jclient.Part createPart() {
        return new Part();        
    }
    
    /**
     * Creates a new Part consisting of a 
     * <code>javax.activation.DataHandler</code>.
     * 
     * @return a new Part consisting of a 
     *         <code>javax.activation.DataHandler</code>.
     *         
     * @throws JMSException
     */
    public progress.message.jclient.Part createPart(
        DataHandler dataHandler) throws JMSException 
    {
        return new Part(dataHandler);
    }
    
    /**
     * <p>
     * Creates a new Part consisting of a Java object of a user-defined type.
     * </p><p>
     * The object must be serializable.
     * </p>
     * 
     * @param  object the Java object to make part content.
     * @param  type  the MIME type of part content.
     * 
     * @return a new Part consisting of a Java object of a user-defined type.
     * 
     * @throws JMSException
     */
    public progress.message.jclient.Part createPart(Object object, String type) throws JMSException {
        return new Part(object, type);
    }
    
    /**
     * Creates a new Part consisting of a Message object.
     * 
     * @param  message a message.
     *
     * @return a new Part consisting of a Message object.
     * 
     * @throws JMSException
     */
    public progress.message.jclient.Part createMessagePart(javax.jms.Message message) 
        throws JMSException 
    {
        if (message instanceof BytesMessage)
            return new MessagePart(message, "application/x-sonicmq-bytesmessage");
        if (message instanceof MapMessage)
            return new MessagePart(message, "application/x-sonicmq-mapmessage");
        if (message instanceof progress.message.jclient.MultipartMessage)
            return new MessagePart(message, "application/x-sonicmq-multipartmessage");
        if (message instanceof ObjectMessage)
            return new MessagePart(message, "application/x-sonicmq-objectmessage");
        if (message instanceof StreamMessage)
            return new MessagePart(message, "application/x-sonicmq-streammessage");
        if (message instanceof TextMessage)
            return new MessagePart(message, "application/x-sonicmq-textmessage");
        if (message instanceof progress.message.jclient.XMLMessage)
            return new MessagePart(message, "application/x-sonicmq-xmlmessage");
        // Every javax.jms.Message that matched none of the specific types above gets the generic
        // type. That is why the more specific checks must come first, and why MultipartMessage is
        // tested before types it may also implement.
        if (message instanceof javax.jms.Message)
            return new MessagePart(message, "application/x-sonicmq-message");
        throw new MessageFormatException(prAccessor.getString("MSG_INVALID_BODY_TYPE"));  
    }

    /**
     * Returns whether this Message is read-only.
     * 
     * @return true if this Message is read-only; otherwise false.
     * 
     * @throws JMSException
     */
    public boolean isReadOnly() throws JMSException
    {
        return super.isBodyReadOnly();
    }
    
    /**
     * Attempts to make this Message read/write.
     * 
     * @throws JMSException
     */
    public void clearReadOnly() throws JMSException {
        super.setBodyReadOnly(false);
        if (m_parts == null) return;
        for (int i=0; i<m_parts.size(); i++) {
            Part apart = (Part)this.getPart(i);
            apart.setReadOnly(false);
        }
    }
    
    /**
     * Gets the message's profile, which identifies the type of a Profile-enabled 
     * message.
     * 
     * @return this Profile-enabled message's profile name.
     * 
     * @throws JMSException
     */
    public String getProfileName() throws JMSException {
        return "x-sonicmq-multipart";
    }
    
    public void marshal() throws JMSException {
        // A clean message keeps its current body. Only a changed part list is re-serialized.
        if (!m_dirty) return;
        m_out = getEnvelope().getMessage();
        ((progress.message.zclient.Message)m_out).setBody(null);
        try {
            m_out.writeInt(m_version); // version
            m_out.writeInt(m_partCount); // number of parts
            // An empty message consists of just the version and a count of 0.
            if (m_partCount == 0) return;
            // All part headers are written first, then all contents in the same order.
            // unpackPartsContentsIfNecessary reads them back in that same two-pass layout.
            Enumeration parts = m_parts.elements();
            while (parts.hasMoreElements()) {
                Part apart = (Part)parts.nextElement();
                apart.marshalHeader(m_out); // headers of parts
            }
            parts = m_parts.elements();
            while (parts.hasMoreElements()) {
                Part apart = (Part)parts.nextElement();
                if (apart.isMessagePart()) {
                    MessagePart msgPart = (MessagePart) apart;
                    // For a message part, the contained message is serialized into the part's own
                    // stream first. marshalPart then writes that content as the part body.
                    msgPart.marshalMessage(m_out);
                } 
                apart.marshalPart(m_out); // content of part
            }
            // The dirty flag is cleared only after everything has been written. If an IOException
            // occurs, the message stays dirty.
            m_dirty = false;
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
    
    public int getBodySize() throws JMSException
    {
        if( m_needUnpack )
        {
            unpackPartsContentsIfNecessary();
            // Once unpacked, the parts become the source of truth, so the body must be rebuilt
            // from them before its size is meaningful.
            m_dirty = true; //unpacking makes the mgram dirty.
        }
        return super.getBodySize();
    }

    private void unpackPartsContentsIfNecessary() throws JMSException {
        // Unpacking needs the received body stream. A message built locally has no input stream,
        // so its m_needUnpack must stay false.
        if (m_in == null) throw JMSExceptionUtil.createJMSException(prAccessor.getString("NO_INPUTSTREAM"), null);
        m_parts = new Vector();
        for (int i=0; i<m_partCount; i++) {
            Header header = new Header();
            Part part = null;
            header.unpack(m_in);
            // The header's content type decides whether the part is built as a MessagePart or as a
            // plain Part.
            if (header.isSonicmqMessageType())
                part = new MessagePart();
            else
                part = new Part();
            header.setParentPart(part);
            part.setHeader(header);
            m_parts.addElement(part);
        }
        for (int i=0; i<m_partCount; i++) {
            Part part = (Part)m_parts.elementAt(i);
            part.setParentMM(this);
            part.unpackContent(m_in);
            // Each part inherits the container's read-only state. This is set before
            // unpackMessage, which applies m_readOnly to the contained message.
            part.setReadOnly(this.isReadOnly());
            if (part.isMessagePart())
                ((MessagePart)part).unpackMessage(m_in);
        }
        m_needUnpack = false;
    }
    
    /**
     * Clears this message's body.
     * 
     * @throws JMSException
     */
    public void clearBody() throws JMSException {
        super.clearBody();
        // Clearing the body drops all parts and also cancels any pending lazy unpack, so stale
        // input is never read.
        m_parts = null;
        m_partCount = 0;
        m_dirty = true;
        m_needUnpack = false;
    }
    
    /**
     * @see java.lang.Cloneable
     */
    public Object clone() {
        MultipartMessage msg = (MultipartMessage)super.clone();
        cloneInternal(msg);
        return msg;
    }

    /**
     * @see progress.message.jimpl.Message#protectedClone()
     */
    public Object protectedClone() {
        MultipartMessage msg = (MultipartMessage)super.protectedClone();
        cloneInternal(msg);
        return msg;
    }

    private void cloneInternal(MultipartMessage msg) {
        if (m_parts != null) {
            msg.m_parts = new Vector();
            // Each part is deep-copied and re-parented to the clone, so edits to the copy never
            // reach this message.
            for (int i=0; i<m_partCount; i++) {
                Part part = (Part)m_parts.elementAt(i);
                Part copy = null;
                if (part.isMessagePart())
                    copy = (Part)((MessagePart)part).clone();
                else
                    copy = (Part)part.clone();
                msg.m_parts.addElement(copy);
                copy.setParentMM(msg);
            }
        }
        // The clone's streams are pointed at its own envelope message instead of the source's.
        if (msg.m_in != null)
            msg.m_in = msg.getEnvelope().getMessage();
        if (msg.m_out != null)
            msg.m_in = msg.getEnvelope().getMessage();
    }    

    /**
     * Set container MultpartMessage dirty flag.
     */
    void setDirty(boolean dirty)
    {
        // This is called from the parts, so a change inside a part forces the next marshal() to
        // rebuild the body.
        m_dirty = dirty;
    }
}
