/*
 * Holds the payload that follows a message header and converts it between parsed fields and its
 * wire form. The prebody carries the message ID, destination, source and request/reply addresses,
 * tracking number, transaction ID and operation type, plus a flags byte and subject for some
 * message types. Each of those is followed by an optional length-prefixed sideband and a body.
 * initPayloadFromStream parses a stream into the fields. Setters mark the serialized prebody
 * dirty, and sync, length, toByteArray and writeToStream rebuild or write it from the fields.
 * Protection flags give copy-on-write sharing between clones, and encryption makes the payload
 * read-only until decryptMessageWithMessageKey parses the prebody again.
 */
package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IDefaultPayloadHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.prAccessor;

/**
 * Also acts as the operation handle and as the source of object stream wrappers for its own mgram.
 * Each operation-handle method below first calls the mgram's operation type check.
 */
public class DefaultPayload extends Payload
        implements
            IOperationHandle,
            IDefaultPayloadHandle
{

    private static final boolean DEBUG_TRACE_DATA = false;

    ///////////////////////////////////////////////////////////
    // Static Variables

    // The memory size of this object without any buffers.
    static final int s_dpMemSize = MemoryUtil
            .estimateBaseSize(DefaultPayload.class);

    /**
     * Size of each slice that writeToStream hands to the output stream for the body, with a flush
     * after every full slice. A 65536-byte body is written as exactly one chunk.
     */
    private static int PAYLOAD_CHUNK_SIZE = 65536;

    // Request Reply Field Types
    private static final int RRS_SEND = 0;
    /**
     * Request/reply field type codes compared with the mgram's getRequestReplyFieldType.
     * readRequestReplyBytes throws EMgramFormatError for any code other than these and RRS_SEND.
     * Only RRS_REQUEST adds bytes to the prebody.
     */
    private static final int RRS_REQUEST = 2;
    private static final int RRS_REPLY = 3;

    // Subject_Body byte Masks
    private static final byte SUBJECT_MASK = 1;
    /**
     * Bits of the single flags byte that comes before the subject, sideband and body. A payload
     * with a subject and a body writes 3, and one with all three writes 7.
     */
    private static final byte BODY_MASK = 2;
    private static final byte SIDEBAND_MASK = 4;

    ///////////////////////////////////////////////////////////
    // Member Variables
    private byte[] m_prebodyBuffer = null;

    /**
     * Number of valid bytes in m_prebodyBuffer. After a stream read it also counts the flags byte
     * and the subject, because the counter value is stored again after each of them.
     */
    private int m_preBodyLength = 0;

    // This boolean defines whether or not to merge the information
    // in the datamembers into the preBodyBuffer or to use the
    // preBodyBuffer as the correct serialized version
    // of the payload.
    // If the preBodyBuffer is correct,
    // it does not have to be recreated when an
    // operation is performed.
    private boolean m_preBodyDirty = true;

    // Body byte array and information
    private byte[] m_bodyBuffer = null;

    /**
     * Count of valid body bytes. setBody may pass a length shorter than the array, and every copy
     * or write uses this count rather than the array length.
     */
    private int m_bodyBufferLength = 0;

    /**
     * Whether a body is present. For sideband/subject types this decides the BODY_MASK bit of the
     * flags byte.
     */
    private boolean m_hasBody = false;

    // Message ID Information
    private boolean m_hasID = false;

    /**
     * High 8 bytes of the message ID. getID places it at offset 0 and m_idLow at offset 8.
     */
    private long m_idHigh = 0;

    private long m_idLow = 0;

    // Sideband byte array and information
    private boolean m_hasSideband = false;

    // Addressing Information
    private byte[] m_destinationAddress = null;

    /**
     * Read, sized and written with format AF_NONE, so it never adds bytes to the prebody and a
     * stream read leaves it null. Only memory accounting and the property map use it.
     */
    private byte[] m_sourceAddress = null;

    // Request/Reply Information
    private byte[] m_replyAddress = null;

    /**
     * Reply priority, kept in the low nibble of the request/reply byte. Values above 15 lose their
     * upper bits when written.
     */
    private int m_replyPrio;

    /**
     * Reply address format, kept in the high nibble of the request/reply byte. The same value
     * selects how m_replyAddress is read, sized and written.
     */
    private int m_raf;

    /**
     * Copied from the mgram's security byte when a secure request or reply is parsed.
     */
    private byte m_requestProtection;

    private String m_replyString;

    // Subject Information
    private String m_subject;

    /**
     * Encoded subject as produced by StringUtil.stringToUTF. This is what gets serialized, while
     * m_subject is decoded from it lazily by getSubject.
     */
    private byte[] m_subjectUTF;

    /**
     * Decides the SUBJECT_MASK bit. Clearing it through setSubject(null) leaves the old subject
     * bytes in place but stops them being written.
     */
    private boolean m_hasSubject = false;

    // Transaction Information
    private int m_txnId;

    // Guaranteed Messaging information
    private long m_trackingNum;

    // For writing
    private StreamUtilCounter m_utilCounter = null;

    /**
     * Parsed sideband. When it is non-null it takes precedence over m_sidebandDataCache in length,
     * write and MAC computations.
     */
    private ISidebandData m_sidebandData;

    /**
     * Raw sideband bytes whose first 4 bytes hold the total length, prefix included.
     * createSidebandDataFromCache parses them into m_sidebandData and then drops this array.
     */
    private byte[] m_sidebandDataCache = null;

    // set when m_sidebandDataCache changes, so the memory length gets recomputed
    private boolean m_sidebandDataCacheLenDirty = false;

    // Padding array
    private byte[] m_padArray = null;

    // Toggles for copy on write
    private boolean m_preBodyProtected = false;

    /**
     * While set, the sideband object and cache may be shared with a clone and are copied before
     * any change.
     */
    private boolean m_sidebandProtected = false;

    /**
     * While set, the body and pad arrays may be shared with a clone and are copied before any
     * change.
     */
    private boolean m_bodyProtected = false;

    // Read Only flag (used with encryption).
    private boolean m_isReadOnly = false;

    // flags that the payload is encrypted.
    private boolean m_isEncrypted = false;

    // Cached value for the payload memory length.
    private int m_cachedMemoryLength = -1;

    /**
     * Operation type, present in the prebody only for mgram type 25. It stays -1 until it is read
     * or set.
     */
    private int m_operationType = -1; // operations only

    /**
     * Sub-mgrams added through addMgram, created on first use. It stays null until then.
     */
    private LinkedList m_operationMgramLinkedList = null;

    ///////////////////////////////////////////////////////////
    // Constructors

    public DefaultPayload(Mgram mg)
    {
        // The parent mgram's header flags, such as hasID, isGuarenteed, hasTxn, isSecure and type,
        // decide which fields the prebody contains.
        super(mg);
    }

    //////////////////////////////////////////////////////////
    // Copy on Write (protect/clone)s
    
    @Override
    public Object clone(Mgram mgParent) throws CloneNotSupportedException
    {
        // Deep copy: the clone receives its own prebody, sideband, body and pad arrays, so both
        // objects can change independently.
        DefaultPayload dp = (DefaultPayload) super.clone(mgParent);

        // A dirty prebody buffer is left shared, because syncPreBodyBuffer allocates a new array
        // before it writes one.
        if ( !m_preBodyDirty ) {
            dp.m_prebodyBuffer = new byte[m_preBodyLength];
            System.arraycopy(m_prebodyBuffer, 0, dp.m_prebodyBuffer, 0,
                    m_preBodyLength);
        }
        
        if ( m_sidebandData != null )
            dp.m_sidebandData = (SidebandData)m_sidebandData.clone();
        
        if ( m_sidebandDataCache != null ) {
            dp.m_sidebandDataCache = new byte[m_sidebandDataCache.length];
            System.arraycopy(m_sidebandDataCache, 0, dp.m_sidebandDataCache, 0,
                    m_sidebandDataCache.length);
        }

        if ( m_bodyBuffer != null ) {
            // Only m_bodyBufferLength bytes are copied, so the clone's body array can be shorter
            // than the original's but holds every valid byte.
            dp.m_bodyBuffer = new byte[m_bodyBufferLength];
            System.arraycopy(m_bodyBuffer, 0, dp.m_bodyBuffer, 0,
                    m_bodyBufferLength);
        }

        if ( m_padArray != null )
            dp.m_padArray = copyByteArray(m_padArray);

        // Toggles when cloning...
        dp.m_preBodyProtected = false;
        dp.m_sidebandProtected = false;
        dp.m_bodyProtected = false;

        // The clone starts with all protection flags cleared because it already owns fresh copies
        // of those arrays.
        return dp;
    }

    /**
     * Shares every array with this object, and only the sideband object is shallow-cloned. No
     * protection flag is set here.
     */
    @Override
    public Object shallowClone(Mgram mgParent)
            throws CloneNotSupportedException
    {
        // Just clone the entire object for now...
        DefaultPayload dp = (DefaultPayload) super.clone(mgParent);

        if ( m_sidebandData != null )
            dp.m_sidebandData = (SidebandData)m_sidebandData.shallowClone();

        return dp;
    }
    
    /**
     * Marks this object's prebody, sideband and body as protected before cloning. The next change
     * through this object then copies the arrays first instead of altering arrays the clone holds.
     */
    @Override
    public Object protectedClone(Mgram mgParent)
            throws CloneNotSupportedException
    {
        m_preBodyProtected = true;
        m_sidebandProtected = true;
        m_bodyProtected = true;

        return (DefaultPayload) super.clone(mgParent);
    }

    /**
     * True when the prebody buffer no longer matches the fields, or when the parsed sideband
     * reports unsynced changes.
     */
    @Override
    protected boolean isDirty()
    {
        return m_preBodyDirty
                || (m_sidebandData != null && m_sidebandData.isDirty());
    }
    
    /**
     * Puts every part under copy-on-write, so the next mutator copies the arrays before writing.
     */
    @Override
    public void protect()
    {
        m_preBodyProtected = true;
        m_sidebandProtected = true;
        m_bodyProtected = true;
    }

    /**
     * Performs the deferred copy of the prebody arrays, once, then clears the flag. Mutators call
     * it right after setPreBodyDirty, so the fields they then overwrite are private to this
     * object.
     */
    private void unprotectPreBody()
    {
        if ( m_preBodyProtected ) {
            checkReadOnly();

            // A dirty buffer is not copied because the next sync replaces it anyway.
            if ( m_prebodyBuffer != null && !m_preBodyDirty )
                m_prebodyBuffer = copyByteArray(m_prebodyBuffer);

            if ( m_destinationAddress != null )
                m_destinationAddress = copyByteArray(m_destinationAddress);

            if ( m_sourceAddress != null )
                m_sourceAddress = copyByteArray(m_sourceAddress);

            if ( m_replyAddress != null )
                m_replyAddress = copyByteArray(m_replyAddress);

            if ( m_subjectUTF != null ) {
                m_subjectUTF = copyByteArray(m_subjectUTF);
            }

            m_preBodyProtected = false;
        }
    }

    private void unprotectSideBand()
    {
        // Returns with nothing copied when the sideband is unprotected or when the payload is
        // read-only. In the read-only case getSidebandData on an encrypted payload does not throw
        // here.
        if ( !m_sidebandProtected || m_isReadOnly ) 
            return;
        
        checkReadOnly();
        
        if ( m_sidebandData != null ) {
            // The clone gives this payload its own sideband object, so a later sync or change does
            // not reach the clone that shares the old one.
            m_sidebandData = (SidebandData) m_sidebandData.clone();
        }
        if ( m_sidebandDataCache != null ) {
            byte[] newCache = new byte[m_sidebandDataCache.length];
            System.arraycopy(m_sidebandDataCache, 0, newCache, 0,
                    m_sidebandDataCache.length);
            m_sidebandDataCache = newCache;
        }
        
        m_sidebandProtected = false;
    }
    
    public void checkReadOnly()
    {
        // Every mutator calls this first. While the payload is encrypted it throws EAssertFailure
        // instead of letting fields drift from the encrypted bytes.
        if ( m_isReadOnly ) {
            throw new EAssertFailure("Payload is read only");
        }
    }
    
    private void unprotectBody()
    {
        // Copies the body and pad arrays once after a protect or protectedClone, then clears the
        // flag so later calls do nothing.
        if ( m_bodyProtected ) {
            checkReadOnly();

            if ( m_bodyBuffer != null )
                m_bodyBuffer = copyByteArray(m_bodyBuffer);

            if ( m_padArray != null )
                m_padArray = copyByteArray(m_padArray);

            m_bodyProtected = false;
        }
    }
    
    private byte[] copyByteArray(byte[] src)
    {
        // Copies the whole array, not a valid-length prefix. Callers check for null first.
        byte[] result = new byte[src.length];
        System.arraycopy(src, 0, result, 0, result.length);
        return result;
    }

    //////////////////////////////////////////////////////////
    // Message Stream Creation (static)

    /** initialize the payload information from the stream */
    @Override
    protected void initPayloadFromStream(InputStream is,
            StreamUtilCounter suc) throws IOException, EMgramFormatError
    {
        // Parses the payload that follows the header. It reads the prebody fields first, then
        // either the flags-byte layout of subject, sideband and body, or a plain body that runs to
        // the end of the message, and finally skips the pad of a secure message. Rejects an mgram
        // type that fits neither layout.
        checkReadOnly();
        
        // The counter records how many bytes have been consumed. Body lengths and m_preBodyLength
        // are derived from it, so one counter must see every read.
        if ( suc == null ) {
            m_utilCounter = new StreamUtilCounter(false);
        }
        else {
            m_utilCounter = suc;
        }

        // Read in the prebody 
        readPreBodyFromStream(is);

        // Layout for these types, after the fixed prebody, is the flags byte, then the UTF subject
        // if SUBJECT_MASK is set, then the length-prefixed sideband if SIDEBAND_MASK is set, then
        // the body to the end of the message if BODY_MASK is set.
        if ( supportsSidebandSubjectBody() ) {
            // This payload has a subject/body segment in the prebody.
            byte subjectBodyBits = m_utilCounter.readByte(is);
            // the processed part of the prebody (has already been read).
            m_preBodyLength = m_utilCounter.getCounter();

            // Determine if there is a subject to be read or if it is
            // omitted
            if ( (subjectBodyBits & SUBJECT_MASK) != 0 ) {
                // There is a subject to be read.
                m_hasSubject = true;
                // Read in the subject
                m_subjectUTF = m_utilCounter.readUTFString(is);

                // Cleared so that getSubject decodes the newly read bytes instead of returning an
                // older string.
                m_subject = null;
                // Counter taken again here so that m_preBodyLength covers the subject as well as
                // the flags byte.
                m_preBodyLength = m_utilCounter.getCounter(); // add the subject to the prebody length
            }

            // Determine if there is a sideband
            if ( (subjectBodyBits & SIDEBAND_MASK) != 0 ) {
                // There is a sideband segment in the prebody
                // but we won't parse it until necessary
                m_hasSideband = true;

                // Read in the sideband
                m_sidebandData = null;
                // The length read counts its own 4 bytes. With a value of 20, 16 bytes follow, and
                // this must fit within the message bytes that remain.
                int sidebandLength = m_utilCounter.readInt(is);
                int sidebandRemaining = m_mgram.getMessageLength()
                        - m_utilCounter.getCounter();
                // A value below 4 cannot even hold the prefix, and one larger than the remaining
                // bytes would overrun the message. Both cases throw before anything is allocated.
                if ( sidebandLength < 4
                        || sidebandLength - 4 > sidebandRemaining ) {
                    throw new EMgramFormatError("Invalid sideband length: "
                            + sidebandLength);
                }
                // The cache is rebuilt to the full serialized size, with the data placed at offset
                // 4 and the length written back at offset 0. It therefore has the same form as a
                // sideband on the wire.
                m_sidebandDataCache = new byte[sidebandLength];
                m_utilCounter.readBytes(is, m_sidebandDataCache, 4,
                        sidebandLength - 4);
                ArrayUtil.writeInt(m_sidebandDataCache, 0, sidebandLength);
                // Tells the next sync that the memory length must be recomputed, because a new
                // array now exists.
                m_sidebandDataCacheLenDirty = true;
            }

            // Determine if there is a body segment in the payload
            if ( (subjectBodyBits & BODY_MASK) != 0 ) {
                // There is a body segment in the prebody
                m_hasBody = true;

                // Read in the body
                int length = m_mgram.getMessageLength()
                        - m_utilCounter.getCounter();
                // The body is whatever remains of the message after the counted bytes, and that
                // length is checked before the array is allocated.
                m_utilCounter.checkMessageLength(length);

                m_bodyBuffer = new byte[length];
                m_bodyBufferLength = length;
                m_utilCounter.readBytes(is, m_bodyBuffer, 0, length);
            }
        }
        else if ( supportsSimpleBody() ) {
            // This type has no subject_body segement and
            // the
            // prebody has already been read completely.
            // This body has no sideband.

            // Find the correct body length.
            int lengthLeft = m_mgram.getMessageLength()
                    - m_utilCounter.getCounter();

            // A remainder of zero or less leaves the payload without a body instead of allocating
            // an empty array.
            if ( lengthLeft > 0 ) {
                m_bodyBuffer = new byte[lengthLeft];
                m_bodyBufferLength = lengthLeft;
                m_utilCounter.readBytes(is, m_bodyBuffer, 0, lengthLeft);
                m_hasBody = true;
            }
            else {
                // no body bytes left, so there is no body to process.
                m_hasBody = false;
            }
        }
        else {
            // This type should be handled especially
            throw new EMgramFormatError(prMessageFormat.format(prAccessor
                    .getString("STR071"), new Object[]{ Byte.toString(m_mgram
                    .getType()) }));
        }

        // And the pad if it is secure
        if ( m_mgram.isSecure() ) {
            // The pad of a secure message is consumed so the stream is positioned after it, but
            // the bytes are not kept.
            m_utilCounter.skip(is, m_mgram.getMessagePad());
        }

        // Marks the parent mgram so it knows the payload fields are now loaded.
        m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
    }
    
    /////////////////////////////////////////////////////////////
    // Payload Set data

    void setPreBodyBuffer(byte[] preBody)
    {
        // Adopts the given array as the authoritative prebody without copying it, and marks it in
        // sync. The parsed fields are not updated from it.
        checkReadOnly();
        m_prebodyBuffer = preBody;
        m_preBodyDirty = false;
        m_preBodyLength = preBody.length;
    }

    void setSidebandBuffer(byte[] sideband)
    {
        // Goes into the parsed sideband if one exists, otherwise into the raw cache, which is then
        // flagged for memory recomputation.
        checkReadOnly();
        if ( m_sidebandData != null )
            m_sidebandData.setSidebandBuffer(sideband);
        else {
            m_sidebandDataCache = sideband;
            m_sidebandDataCacheLenDirty = true;
        }
    }

    void setPadBuffer(byte[] pad)
    {
        // Stores the pad array without copying. writeToStream writes it only for an encrypted
        // secure message.
        checkReadOnly();
        m_padArray = pad;
    }
    
    @Override
    byte[] getPadBuffer()
    {
        return m_padArray;
    }
    
    /////////////////////////////////////////////////////////////
    // Helper methods
    
    /** Read in the normal prebody from the stream */
    public void readPreBodyFromStream(InputStream is) throws IOException,
            EMgramFormatError
    {
        // Marked dirty first because only fields are loaded here and no serialized buffer exists
        // yet. The read order below must match calculatePreBodyLength and both prebody writers.
        m_preBodyDirty = true;

        // Read in the id if known.
        if ( m_mgram.hasID() ) {
            // Sixteen ID bytes, present only when the header says so. That header flag, not
            // m_hasID, later decides whether they are written.
            m_idHigh = m_utilCounter.readLong(is);
            m_idLow = m_utilCounter.readLong(is);
            m_hasID = true;
        }

        // Determine the destination address and read it in.
        m_destinationAddress = readAddress(is, m_mgram
                .getDestinationAddressFormat());

        // Determine the source address format and read it in.
        m_sourceAddress = readAddress(is, Mgram.AF_NONE);

        // And finally read in the request/reply information
        readRequestReplyBytes(is);

        // Guarenteed Messaging information
        if ( m_mgram.isGuarenteed() ) {
            // Six-byte tracking number for guaranteed messages. It is followed by a 4-byte
            // transaction ID and, for type 25, a 4-byte operation type.
            m_trackingNum = m_utilCounter.read6ByteLong(is);
        }
        
        // Transaction Processing information
        if ( m_mgram.hasTxn() ) {
            m_txnId = m_utilCounter.readInt(is);
        }

        // For operations (payload phase)
        if ( m_mgram.getType() == 25 ) {
            m_operationType = m_utilCounter.readInt(is);
        }


        // Counter value since its last reset, stored as the prebody length. initPayloadFromStream
        // updates it again after the flags byte and the subject.
        m_preBodyLength = m_utilCounter.getCounter(); // Store the number of
        // bytes processed up
        // until this point in
        // the prebody

    }

    /**
     * Reads one address in the given format and keeps any length prefix inside the returned array,
     * so writing it back copies the bytes unchanged. Unknown formats throw EMgramFormatError.
     */
    private byte[] readAddress(InputStream is, int format) throws IOException,
            EMgramFormatError
    {
        // Address fields.
        byte[] address = null;

        switch ( format ) {
        case Mgram.AF_NONE:
            // no destination address
            return null;

        case Mgram.AF_STRING:    
            // read in a utf string.
            address = m_utilCounter.readUTFString(is);
            // length is a ushort encoded in the first two
            // bytes of the utf array.
            return address;

        case Mgram.AF_FIXED:    
            // Read 4 bytes.
            address = new byte[4];
            m_utilCounter.readBytes(is, address, 0, 4);
            return address;

        case Mgram.AF_VAR:
            // length is encoded in the first 2 bytes of
            // the address.
            byte byte1 = m_utilCounter.readByte(is);
            byte byte2 = m_utilCounter.readByte(is);
            // The two prefix bytes encode the length in units of four. Bytes 0x00 and 0x03 give
            // 12, so 12 bytes follow and the array is 14 long.
            int len = ((byte1 & 0xff) << 10) | ((byte2 & 0xff) << 2);

            // A zero length yields a null address, and in that case only the two prefix bytes were
            // consumed.
            if ( len > 0 ) {
                // For easy decoding,
                // we will store the length in
                // the first two bytes of the byte array
                address = new byte[len + 2];
                m_utilCounter.readBytes(is, address, 2, len);
                address[0] = byte1; // put the length back in
                address[1] = byte2;
            }

            return address;

        default:
            throw new EMgramFormatError(prMessageFormat.format(prAccessor
                    .getString("STR079"), new Object[]{ Integer
                    .toString(format) }));
        }
    }

    /**
     * Returns the number of prebody bytes an address occupies in the given format. AF_VAR
     * recomputes the length from the stored prefix and adds 2. AF_NONE and unknown formats count
     * 0.
     */
    private int calculateAddressLength(byte[] address, int format)
    {
        int addressLength = 0;

        switch ( format ) {
        case Mgram.AF_NONE:
            addressLength = 0;
            break;

        case Mgram.AF_STRING:
            addressLength = address.length;
            break;

        case Mgram.AF_FIXED:
            addressLength = address.length;
            break;

        case Mgram.AF_VAR:
            addressLength = ((address[0] & 0xff) << 10)
                    | ((address[1] & 0xff) << 2);
            // The message format address includes the 
            // first two bytes.
            addressLength += 2;
            break;

        }

        return addressLength;
    }

    /**
     * Copies an address into the prebody at the given offset and returns the number of bytes
     * written. This must equal calculateAddressLength for the same arguments, or the buffer size
     * and offsets fall out of step.
     */
    private int writeAddressToArray(byte[] preBody, int offsetParam,
            byte[] address, int format)
    {
        int offset = offsetParam;
        int result = offset;

        switch ( format ) {
        case Mgram.AF_NONE:
            break;

        case Mgram.AF_STRING:
            System.arraycopy(address, 0, preBody, offset, address.length);
            offset += address.length;
            break;

        case Mgram.AF_FIXED:
            System.arraycopy(address, 0, preBody, offset, address.length);
            offset += address.length;
            break;

        // An AF_VAR address with prefix bytes 0x00 and 0x03 writes 12 + 2 = 14 bytes.
        case Mgram.AF_VAR:
            // length is encoded in the first 2 bytes of
            int len = (((address[0]) & 0xff) << 10)
                    | (((address[1]) & 0xff) << 2);
            // the message format includes those
            // bytes in the address length
            len += 2;

            // buffer and in the length.
            System.arraycopy(address, 0, preBody, offset, len);
            offset += len;
            break;
        }
        return offset - result;
    }

    /**
     * Stream counterpart of writeAddressToArray. It writes the same bytes in the same formats.
     */
    private void writeAddress(OutputStream os, byte[] address, int format)
            throws IOException
    {
        switch ( format ) {
        case Mgram.AF_NONE:
            break;

        case Mgram.AF_STRING:    
            // the stringlength is encoded in the first two bytes of the utf
            // byte array.
            os.write(address, 0, address.length);
            break;

        case Mgram.AF_FIXED:
            os.write(address, 0, address.length);
            break;

        case Mgram.AF_VAR:
            // length is encoded in the first 2 bytes of
            // the buffer and in the length.
            int len = (((address[0]) & 0xff) << 10)
                    | (((address[1]) & 0xff) << 2);
            os.write(address, 0, len + 2);
            break;

        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Prebody operations

    private void readRequestReplyBytes(InputStream is) throws IOException,
            EMgramFormatError
    {

        // And now the request/reply info
        switch ( m_mgram.getRequestReplyFieldType() ) {
        // A send adds no request/reply bytes to the prebody.
        case RRS_SEND:
            break;

        case RRS_REQUEST:
            // Information is byte priority + fields and string.
            int requestReplyBits = m_utilCounter.readByte(is);
            // The byte packs priority and format. 0x35 gives priority 5 and reply address format
            // 3, and the format also selects how the following address is read.
            m_replyPrio = requestReplyBits & 15;
            m_raf = (requestReplyBits & 240) >>> 4;
            m_replyAddress = readAddress(is, (requestReplyBits & 240) >>> 4);

            // No reply string for the following types.
            int type = m_mgram.getType();
            // Types 0, 7 and 4 carry no reply string. The same test appears in the length and
            // write methods and must stay identical in all four places.
            if ( (type != 0)
                    && (type != 7)
                    && (type != 4) ) {
                byte[] replyString = m_utilCounter.readUTFString(is);
                m_replyString = StringUtil.UTFToString(replyString, 0);
            }

            // For secure requests and replies the request protection is taken from the header's
            // security byte.
            if ( m_mgram.isSecure() ) {
                m_requestProtection = m_mgram.getSecurity();
            }

            break;

        case RRS_REPLY:
            if ( m_mgram.isSecure() ) {
                m_requestProtection = m_mgram.getSecurity();
            }
            break;

        default:
            throw new EMgramFormatError(prMessageFormat.format(prAccessor
                    .getString("STR067"), new Object[]{ Integer
                    .toString(m_mgram.getRequestReplyFieldType()) }));
        }
    }

    /**
     * Counts the request/reply bytes: one flags byte plus the reply address plus the UTF reply
     * string for types other than 0, 7 and 4. A send or reply counts 0.
     */
    private int calculateRequestReplyBytesLength()
    {
        int length = 0;
        switch ( m_mgram.getRequestReplyFieldType() ) {
        case RRS_SEND:
        case RRS_REPLY:
            break;

        case RRS_REQUEST:
            int requestReplyBits = ((m_replyPrio) & 0x0F);
            requestReplyBits |= (((m_raf) & 0x0F) << 4);
            length += 1;
            length += calculateAddressLength(m_replyAddress, m_raf);
            int type = m_mgram.getType();
            if ( (type != 0)
                    && (type != 7)
                    && (type != 4) ) {
                try {
                    // Encodes the reply string only to measure it. The write methods encode it
                    // again.
                    length += StringUtil.stringToUTF(m_replyString).length;
                }
                catch ( UTFDataFormatException utfe ) {
                }
            }
            break;

        }
        return length;
    }

    /**
     * Writes the same request/reply bytes that calculateRequestReplyBytesLength counted and
     * returns how many were written.
     */
    private int writeRequestReplyBytesToArray(byte[] preBody, int offsetParam)
    {
        int offset = offsetParam;
        int result = offset;
        switch ( m_mgram.getRequestReplyFieldType() ) {
        case RRS_SEND:
            break;

        case RRS_REQUEST:
            // Information is byte priority + fields and string.
            int requestReplyBits = ((m_replyPrio) & 0x0F);
            requestReplyBits |= (((m_raf) & 0x0F) << 4);
            // Priority 5 with format 3 packs to 0x35. A priority of 18 is masked to 2.
            preBody[offset] = (byte) ((requestReplyBits) & 0xFF);
            offset += 1;
            offset += writeAddressToArray(preBody, offset, m_replyAddress,
                    m_raf);

            // No reply string for the following types.
            int type = m_mgram.getType();
            if ( (type != 0)
                    && (type != 7)
                    && (type != 4) ) {
                try {
                    byte[] utf = StringUtil.stringToUTF(m_replyString);
                    System.arraycopy(utf, 0, preBody, offset, utf.length);
                    offset += utf.length;
                }
                catch ( UTFDataFormatException utfe ) {
                }
            }
            break;

        case RRS_REPLY:
            break;

        }
        return offset - result;
    }

    /**
     * Stream form of writeRequestReplyBytesToArray. A UTFDataFormatException from encoding the
     * reply string propagates here, since it is an IOException.
     */
    private void writeRequestReplyBytes(OutputStream os) throws IOException
    {
        switch ( m_mgram.getRequestReplyFieldType() ) {
        case RRS_SEND:
            break;

        case RRS_REQUEST:
            // Information is byte priority + fields and string.
            int requestReplyBits = ((m_replyPrio) & 0x0F);
            requestReplyBits |= (((m_raf) & 0x0F) << 4);
            os.write((requestReplyBits & 0xFF));
            writeAddress(os, m_replyAddress, m_raf);

            // No reply string for the following types.
            int type = m_mgram.getType();
            if ( (type != 0)
                    && (type != 7)
                    && (type != 4) ) {
                os.write(StringUtil.stringToUTF(m_replyString));
            }
            break;

        case RRS_REPLY:
            break;

        }
    }

    ///////////////////////////////////////////////////////////
    // Brokerhandle Lookups 

    /** Returns if this Mgram has a message id */
    @Override
    boolean hasID()
    {
        // Set when an ID was read from the stream. setID does not set it, while clearID clears it.
        return m_hasID;
    }

    /**
     * Returns the Message ID as a 16 byte array.
     */
    @Override
    byte[] getID()
    {
        // Builds a new array on each call, with the high half at offset 0 and the low half at
        // offset 8, so callers may change the result freely.
        byte[] result = new byte[Mgram.ID_LEN];
        ArrayUtil.writeLong(result, 0, m_idHigh);
        ArrayUtil.writeLong(result, 8, m_idLow);
        return result;
    }

    @Override
    void setID(byte[] id)
    {
        // Reads 16 bytes from id. Whether the ID is serialized depends on the mgram's hasID flag,
        // not on this call.
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_idHigh = ArrayUtil.readLong(id, 0);
        m_idLow = ArrayUtil.readLong(id, 8);
    }

    @Override
    public boolean isEncrypted()
    {
        return m_isEncrypted;
    }

    /**
     * Encryption makes the payload and its parsed sideband read-only, so every mutator throws
     * until disableReadOnly.
     */
    void setEncrypted()
    {
        // Since the message is now encrypted, it is
        // ReadOnly.
        m_isReadOnly = true;
        if ( m_sidebandData != null )
            m_sidebandData.setReadOnly();
        m_isEncrypted = true;
    }

    /**
     * Clears only the encrypted flag. Read-only is lifted separately, and
     * decryptMessageWithMessageKey calls disableReadOnly before this.
     */
    void setDecrypted()
    {
        m_isEncrypted = false;
    }

    /**
     * Lets mutators run again and passes the change on to the parsed sideband.
     */
    void disableReadOnly()
    {
        // Allow the message to be modified again.
        m_isReadOnly = false;
        if (m_sidebandData != null)
            m_sidebandData.disableReadOnly();
    }

    /**
     * Sets the Transaction ID.
     */
    @Override
    void setTxn(int txnId)
    {
        // The transaction ID is written only when the mgram's hasTxn flag is set.
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_txnId = txnId;
    }

    @Override
    void removeTxn()
    {
        // Stores 0 rather than removing the field. The 4 bytes stay in the prebody while the
        // header's hasTxn flag is set.
        setTxn(0);
    }

    /** Returns the transactionId. */
    @Override
    int getTxnId()
    {
        return m_txnId;
    }

    /**
     * Does not clear m_prebodyBuffer. syncPreBodyBuffer rebuilds it on demand, and until then
     * writePreBodyToStream writes the fields directly.
     */
    private void setPreBodyDirty()
    {
        // get ready for the prebody's byetes to change
        checkReadOnly();
        m_preBodyDirty = true;
    }

    /**
     * Clears the message ID.
     */
    @Override
    void clearID()
    {
        // The prebody is dirtied and copied only when an ID actually existed, so clearing an
        // absent ID costs no rebuild.
        checkReadOnly();
        // Set the message ID to zero and return
        // setting the dirty bit on only if there
        // was actually an ID before
        if ( m_idHigh != 0 || m_idLow != 0 || m_hasID ) {
            setPreBodyDirty();
            unprotectPreBody();
        }
        m_idHigh = 0;
        m_idLow = 0;
        m_hasID = false;
    }

    @Override
    void clearAddresses()
    {
        // Dirties the prebody only when there was a reply format, destination or reply address to
        // clear.
        checkReadOnly();
        // Invalidate the destination address.
        if ( m_raf != Mgram.AF_NONE || m_destinationAddress != null
                || m_replyAddress != null ) {
            setPreBodyDirty();
            unprotectPreBody();
        }
        m_raf = Mgram.AF_NONE;
        m_replyAddress = null;
        m_destinationAddress = null;
    }

    /**
     * Returns the live buffer, not a copy, after rebuilding it if dirty. Only the first
     * getPreBodyLength bytes are meaningful.
     */
    @Override
    byte[] getRawPreBody()
    {
        // Sync and return the byte array representation
        // of the PreBody.
        syncPreBodyBuffer();
        return m_prebodyBuffer;
    }

    @Override
    public void setGuarenteed(long tracking)
    {
        // Only stores the number. It is serialized as 6 bytes only when the mgram's guaranteed
        // flag is set.
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_trackingNum = tracking;
    }

    @Override
    void setRequest(byte[] replyToAddress, String replySubject)
    {
        // Always switches the reply address format to AF_VAR, so replyToAddress must already carry
        // its 2-byte length prefix.
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_replyAddress = replyToAddress;
        m_replyString = replySubject;
        m_raf = Mgram.AF_VAR;
    }

    /**
     * Private internal method to set the replyToString
     */
    @Override
    void setReplyToString(String value)
    {
        // Dirties the prebody only when the value really changes, so setting the same string twice
        // causes no rebuild.
        checkReadOnly();
        if ( value != null ) {
            if ( !value.equals(m_replyString) ) {
                setPreBodyDirty();
                unprotectPreBody();
            }
        }
        else {
            if ( m_replyString != null ) {
                setPreBodyDirty();
                unprotectPreBody();
            }
        }
        m_replyString = value;
    }

    @Override
    byte[] getReplyToAddress()
    {
        return m_replyAddress;
    }

    @Override
    int getReplyToAddressFormat()
    {
        return m_raf;
    }

    @Override
    public void setReplyToAddressFormat(int format)
    {
        // A change of format changes how many bytes the reply address takes, so the prebody has to
        // be rebuilt.
        checkReadOnly();
        if ( m_raf != format ) {
            m_raf = format;
            setPreBodyDirty();
            unprotectPreBody();
        }
    }

    @Override
    String getReplyToAddressString()
    {
        // Throws while the payload is encrypted, even though it only reads.
        checkReadOnly();
        return m_replyString;
    }

    /**
     * Sets the destination address to the byte array given.
     */
    @Override
    void setDestinationAddress(byte[] address)
    {
        // The array is stored without copying and must be in the mgram's destination address
        // format, since its bytes are copied into the prebody as they are.
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_destinationAddress = address;
    }


    /**
     * Returns the destination address as byte[].
     */
    @Override
    byte[] getDestinationAddress()
    {
        return m_destinationAddress;
    }

    /** Determines if this message can have it's reply-tracking info encoded */
    @Override
    boolean canHaveReplyTracking()
    {
        // Return true if there is a non null destination address.
        boolean canHaveReplyTracking;
        // Only a destination of at least 4 bytes qualifies. A null or shorter address returns
        // false.
        if ( m_destinationAddress != null ) {
            if ( m_destinationAddress.length >= 4 ) {
                canHaveReplyTracking = true;
            }
            else {
                // The destinationAddress array is too small!
                canHaveReplyTracking = false;
            }
        }
        else {
            // With no destination address, their can be no reply-tracking
            canHaveReplyTracking = false;
        }
        return canHaveReplyTracking;
    }

    ////////////////////////////////////////////////////////
    // Stream writing functions

    /**
     * Returns the byte[] representation of the preBody and body.
     */
    @Override
    protected byte[] toByteArray()
    {
        // Create a byte array from the current payload information.

        // Sync the buffers.
        sync();

        // Calculate the length.
        int length = 0;
        // After a sync, builds one array laid out as prebody, then sideband, then body. The pad is
        // not included.
        length += m_preBodyLength;

        if ( m_hasSideband ) {
            // getSidebandData parses any cached sideband first, so its serialized length is
            // measured in the parsed form.
            if ( m_sidebandData != null )
                length += getSidebandData().getSerializedLength(); 
            else
                length += m_sidebandDataCache.length;
        }

        byte[] bodyBuffer = getRawBodyBuffer();
        if ( bodyBuffer != null ) {
            length += getBodyLength();
        }

        // The array is sized from the same parts that are copied below, so pos should end equal to
        // length.
        byte[] newByteArray = new byte[length];

        // Fill the data
        int pos = 0;
        if ( m_prebodyBuffer != null ) {
            System.arraycopy(m_prebodyBuffer, 0, newByteArray, pos, m_preBodyLength);
            pos += m_preBodyLength;
        }

        if ( m_hasSideband ) {
            byte[] sidebandBuffer;
            int sidebandLength;
            if ( m_sidebandData != null ) {
                sidebandBuffer = m_sidebandData.getRawSidebandBuffer();
                sidebandLength = m_sidebandData.getSerializedLength();
            }
            else {
                sidebandBuffer = m_sidebandDataCache; 
                sidebandLength = sidebandBuffer.length;
            }
            System.arraycopy(sidebandBuffer, 0, newByteArray, pos, sidebandLength);
            pos += sidebandLength;
        }

        if ( m_hasBody ) {
            System.arraycopy(m_bodyBuffer, 0, newByteArray, pos, m_bodyBufferLength);
            pos += m_bodyBufferLength;
        }
        
        return newByteArray;
    }

    /**
     * sync the sideband data when it is dirty.
     */
    void syncSidebandBuffer()
    {
        // Rewrites the parsed sideband's buffer only when it has unsynced changes. A protected
        // sideband is first replaced by a private clone so that a sharing clone keeps its bytes.
        if ( m_hasSideband && m_sidebandData != null &&
             m_sidebandData.isDirty() ) {
            if ( !m_isReadOnly )
                unprotectSideBand();
            // Checked again because the null test above could have been passed before
            // unprotectSideBand swapped the object.
            if ( m_sidebandData != null ) 
                m_sidebandData.sync();
        }
    }

    @Override
    byte[] getRawSidebandBuffer()
    {
        // The parsed sideband's buffer is preferred. Otherwise the raw cache is returned, which
        // may be null.
        if ( m_sidebandData != null )
            return m_sidebandData.getRawSidebandBuffer();
        else 
            return m_sidebandDataCache;
    }

    @Override
    byte[] getRawBodyBuffer()
    {
        // return a direct pointer to the body buffer.
        return m_bodyBuffer;
    }

    /**
     * sync the prebody when it is dirty and not encrypted.
     */
    private void syncPreBodyBuffer()
    {
        // An encrypted prebody is never rebuilt from the fields, so its buffer keeps the encrypted
        // bytes. A clean buffer is likewise left alone.
        if ( m_preBodyDirty && !isEncrypted() ) {
            checkReadOnly();
            
            // Sync the buffer.
            unprotectPreBody();

            // Calculate the prebody length 
            m_preBodyLength = calculatePreBodyLength();
            // A new array is always allocated, so a buffer shared with a clone is never
            // overwritten in place.
            m_prebodyBuffer = new byte[m_preBodyLength];
            writePreBodyToArray(m_prebodyBuffer);
            
            m_preBodyDirty = false;
        }
    }

    /**
     * Sums the prebody sections in the same order the stream read uses. With an ID, a 4-byte fixed
     * destination, a send, the guaranteed flag, no transaction, type 2 and a 7-byte subject, the
     * result is 16 + 4 + 0 + 6 + 1 + 7 = 34.
     */
    private int calculatePreBodyLength()
    {
        int preBodyCounter = 0;
        if ( !m_preBodyDirty || isEncrypted() ) {
            // While clean or encrypted, the existing buffer's size is the answer.
            return m_prebodyBuffer.length;
        }

        if ( m_mgram.hasID() ) {
            preBodyCounter += 16;
        }

        preBodyCounter += calculateAddressLength(m_destinationAddress,
                m_mgram.getDestinationAddressFormat());

        // Always adds 0, because the format is AF_NONE.
        preBodyCounter += calculateAddressLength(m_sourceAddress, Mgram.AF_NONE);

        preBodyCounter += calculateRequestReplyBytesLength();

        if ( m_mgram.isGuarenteed() ) {
            preBodyCounter += 6;
        }

        if ( m_mgram.hasTxn() ) {
            preBodyCounter += 4;
        }

        if ( supportsSidebandSubjectBody() ) {
            preBodyCounter++;
            if ( hasSubject() ) {
                preBodyCounter += m_subjectUTF.length;
            }
        }
        
        // for operations
        if ( m_mgram.getType() == 25 ) {
            preBodyCounter += 4;
        }

        return preBodyCounter;
    }

    /**
     * Fills a buffer of calculatePreBodyLength bytes. The operation type comes before the flags
     * byte here, matching readPreBodyFromStream and the stream writer, and the total equals the
     * calculated length.
     */
    private void writePreBodyToArray(byte[] preBody) 
    {
        int offset = 0;

        if ( m_mgram.hasID() ) {
            ArrayUtil.writeLong(preBody, offset, m_idHigh);
            offset += 8;

            ArrayUtil.writeLong(preBody, offset, m_idLow);
            offset += 8;
        }

        offset += writeAddressToArray(preBody, offset, 
                  m_destinationAddress, m_mgram.getDestinationAddressFormat());

        offset += writeAddressToArray(preBody, offset, 
                  m_sourceAddress, Mgram.AF_NONE);

        offset += writeRequestReplyBytesToArray(preBody, offset);

        if ( m_mgram.isGuarenteed() ) {
            ArrayUtil.write6ByteLong(preBody, offset, m_trackingNum);
            offset += 6;
        }

        // Write in the txnid
        if ( m_mgram.hasTxn() ) {
            ArrayUtil.writeInt(preBody, offset, m_txnId);
            offset += 4;
        }

        // for operations
        if ( m_mgram.getType() == 25 ) {
            ArrayUtil.writeInt(preBody, offset, m_operationType);
            offset += 4;
        }

        if ( supportsSidebandSubjectBody() ) {
            // The flags byte is built from the current fields rather than copied, so it reflects
            // any subject, sideband or body change made since the read.
            byte subjectBodyBits = (byte) 0;
            if ( hasSubject() ) {
                subjectBodyBits |= SUBJECT_MASK;
            }
            if (m_hasSideband) {
            	subjectBodyBits |= SIDEBAND_MASK;
            }
            if ( m_hasBody ) {
                subjectBodyBits |= BODY_MASK;
            }
            preBody[offset] = subjectBodyBits;
            offset++;
            
            // The subject is the last section, so the offset does not need to advance after it.
            if ( hasSubject() ) {
                System.arraycopy(m_subjectUTF, 0, preBody, offset,
                        m_subjectUTF.length);
            }
        }
    }

    /**
     * When the buffer is stale and the payload is not encrypted, writes the fields straight to the
     * stream in buffer order without building the array. Otherwise writes the stored buffer.
     */
    private void writePreBodyToStream(OutputStream os) 
            throws IOException
    {

        if ( m_preBodyDirty && !isEncrypted() ) {
            if ( m_mgram.hasID() ) {
                StreamUtil.writeLong(m_idHigh, os);
                StreamUtil.writeLong(m_idLow, os);
            }

            writeAddress(os, m_destinationAddress, m_mgram
                    .getDestinationAddressFormat());
            writeAddress(os, m_sourceAddress, Mgram.AF_NONE);
            writeRequestReplyBytes(os);

            if ( m_mgram.isGuarenteed() ) {
                StreamUtil.write6ByteLong(m_trackingNum, os);
            }

            // Write in the txnid
            if ( m_mgram.hasTxn() ) {
                StreamUtil.writeInt(m_txnId, os);
            }

            // for operations
            if ( m_mgram.getType() == 25 )
            	StreamUtil.writeInt(m_operationType, os);

            if ( supportsSidebandSubjectBody() ) {
                int subjectBodyBits = 0;
                if ( hasSubject() ) {
                    subjectBodyBits |= SUBJECT_MASK;
                }
                if (m_hasSideband) {
                	subjectBodyBits |= SIDEBAND_MASK;
                }
                if ( m_hasBody ) {
                    subjectBodyBits |= BODY_MASK;
                }
    
                // OutputStream.write(int) sends only the low 8 bits, which is where all three mask
                // bits lie.
                os.write(subjectBodyBits);
                if ( hasSubject() ) {
                    os.write(m_subjectUTF);
                }
            }

        }
        else {
            // the prebodybuffer is up to date or encrypted
            os.write(m_prebodyBuffer, 0, m_preBodyLength);
        }
    }

    /**
     * Writes, in order, the prebody, the sideband for flag-byte types, the body in chunks, and the
     * pad for secure messages. This matches what initPayloadFromStream reads back.
     */
    @Override
    public void writeToStream(OutputStream os) throws IOException
    { 
        // Write the prebody
        writePreBodyToStream(os);
    
        if ( supportsSidebandSubjectBody() && m_hasSideband ) {
            if ( m_sidebandData != null ) {
                m_sidebandData.writeToStream(os);
            }
            else {
                // The cached sideband already starts with its 4-byte length, so it is written
                // unchanged.
                os.write(m_sidebandDataCache);
            }
        }
        
        if ( supportsSidebandSubjectBody() 
            || supportsSimpleBody() ) {
            // Write the body, values of m_bodyBuffer read in or set
            if ( m_hasBody ) {
                // Write the body in chunks, flushing after each full chunk.
                chunkWrite(os, m_bodyBuffer, 0, m_bodyBufferLength,
                        PAYLOAD_CHUNK_SIZE);
            }
        }

        // Write the pad if the message is secure
        if ( m_mgram.isSecure() ) {
            // A secure message that is not yet encrypted is padded with zero bytes of the mgram's
            // pad size. On a secure output stream whose protection fails the cipher-suite check,
            // no pad is written. doFinal then finishes any secure stream.
            if ( !isEncrypted() ) {
                // need to pad the message.
                // this message has not been encrypted yet.
                boolean needPad = true;
                ISecureOutputStream sos = null;
                if ( os instanceof ISecureOutputStream ) {
                    sos = (ISecureOutputStream) os;
                    if ( !sos.getMessageProtection().isSonicCipherSuite() ) {
                        needPad = false;
                    }
                }
                if ( needPad )
                {
                    // get the pad size
                    int pad = m_mgram.getMessagePad();
                    byte[] padArray = new byte[pad];
                    // write just the pad.
                    os.write(padArray);
                }

                if ( sos != null ) {
                    sos.doFinal();
                }
            }
            else if ( m_padArray != null ) {
                // An already encrypted message writes the pad array kept from encryption.
                os.write(m_padArray);
            }
        }

    }

    /**
     * Mgram types whose payload uses the flags byte for subject, sideband and body. These also
     * decide whether calculatePreBodyLength counts the flags byte.
     */
    private boolean supportsSidebandSubjectBody()
    {
        switch ( m_mgram.getType() ) {
        case 2:
        case 11:
        case 12:
        case 13:
        case 25:
        case 30:
        case 31:
            return true;

        default:
            return false;
        }
    }

    /**
     * Mgram types whose body runs from the end of the prebody to the end of the message, with no
     * flags byte. A type in neither list is rejected by initPayloadFromStream and has no body
     * written.
     */
    private boolean supportsSimpleBody()
    {
        switch ( m_mgram.getType() ) {
        case -2:
        case -1:
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 14:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 26:
        case 33:
            return true;

        default:
            return false;
        }
    }

    /**
     * Writes a slice of data in full chunks with a flush after each, then any remainder. For
     * 150000 bytes and chunk 65536: two chunks, then 18928 bytes starting at offset 131072 plus
     * the given offset. Data shorter than one chunk is written in a single call with no flush.
     */
    private void chunkWrite(OutputStream os, byte[] data, int offset,
            int dataLength, int chunkSize) throws IOException
    {
        int remainder = dataLength % chunkSize;
        int numChunks = dataLength / chunkSize;
        
        if ( numChunks != 0 ) {
            int currentPointer = offset;
            for (int count = 0; count < numChunks; count++) {
                os.write(data, currentPointer, chunkSize);
                currentPointer += chunkSize;
                os.flush(); 
            }
        
            if ( remainder != 0 ) {
                os.write(data, (dataLength - remainder) + offset, remainder); 
            }
        }
        else
            os.write(data, offset, dataLength);
    }

    
    // Methods required for Data Operations.
    ////////////////////////////////////////////////////////

    /**
     * Returns the reply priority in the message.
     */
    @Override
    int getReplyPriority()
    {
        return m_replyPrio;
    }

    @Override
    void setReplyPriority(int priority)
    {
        // Dirties the prebody only on a real change. The value is masked to 4 bits when written.
        checkReadOnly();
        if ( priority != m_replyPrio ) {
            m_replyPrio = priority;
            setPreBodyDirty();
            unprotectPreBody();
        }
    }
    
    @Override
    boolean hasSubject()
    {
        return m_hasSubject;
    }
    
    @Override
    ISidebandData getSidebandData()
    {
        // Copies a protected sideband, then turns any raw cache into a parsed object. The result
        // is null when the payload has no sideband.
        unprotectSideBand();
        createSidebandDataFromCache();
        return m_sidebandData;
    }
    
    @Override
    boolean hasSidebandData()
    {
        return m_hasSideband;
    }
    
    @Override
    void createSidebandDataIfNeeded()
    {
        // Creates an empty sideband only when neither form exists. It marks the sideband present
        // and dirties the prebody so the flags byte gains SIDEBAND_MASK. An existing cache is
        // parsed instead.
        if ( m_sidebandData==null && m_sidebandDataCache==null ) { 
            checkReadOnly(); 
            m_hasSideband = true;
            m_sidebandData = new SidebandData();         
            m_sidebandProtected = false;
            setPreBodyDirty();
        } else
            createSidebandDataFromCache(); 
    }

    /**
     * Parses the cache into a new sideband object and drops the raw bytes, so the parsed object
     * becomes the only source for lengths and writes.
     */
    private void createSidebandDataFromCache()
    { 
        if ( m_sidebandDataCache != null ) {
            m_sidebandData = new SidebandData();
            m_sidebandData.fromByteArray(m_sidebandDataCache, 0);
            m_sidebandDataCache = null; 
            m_sidebandDataCacheLenDirty = false;
        }
    }

    /**
     * Returns the subject given in the message.
     */
    @Override
    String getSubject()
    {

        // Decoded from the UTF bytes on first request and kept. A malformed encoding prints a
        // stack trace and returns null.
        if ( m_subject == null && m_subjectUTF != null ) {
            // Initialize the subject from the utf array
            try {
                m_subject = StringUtil.UTFToString(m_subjectUTF, 0);
            }
            catch ( UTFDataFormatException exc ) {
                exc.printStackTrace();
            }
        }
        return m_subject;
    }

    @Override
    void setSubject(String subject)
    {
        // A non-null subject marks the payload as having one, and it is re-encoded unless it
        // equals the cached string. Null only clears the flag, so the old encoded bytes stay but
        // are no longer written.
        checkReadOnly();
        if ( subject != null ) {

            setPreBodyDirty();
            unprotectPreBody();
            
            m_hasSubject = true;
            if (subject != null && subject.equals(m_subject))
                return;

            m_subject = subject;
            try {
                m_subjectUTF = StringUtil.stringToUTF(subject);
            }
            catch ( UTFDataFormatException exc ) {
                throw new EAssertFailure("UTF Format Exception in given subject");
            }
        }
        else {
            setPreBodyDirty();
            unprotectPreBody();
            m_hasSubject = false;
        }
    }

    @Override
    public long getGuarenteedTrackingNum()
    {
        return m_trackingNum;
    }
    
    @Override
    boolean hasBody()
    {
        return m_hasBody;
    }
    
    @Override
    void setBody(byte[] body, int length)
    {
        // Adopts the caller's array without copying, so later changes to it show in the payload. A
        // null array or a length of 0 or less removes the body.
        checkReadOnly();
        // The prebody flag byte must follow a change of the body bit.
        if ( (body != null && length > 0) != m_hasBody
                && supportsSidebandSubjectBody() ) {
            setPreBodyDirty();
            unprotectPreBody();
        }
        if ( body == null || length <= 0 ) {
            m_hasBody = false;
            m_bodyBuffer = null;
            m_bodyBufferLength = 0;
            // A removed or newly supplied body is no longer shared with a clone, so its protection
            // flag is cleared.
            m_bodyProtected = false;
            return;
        }
        m_bodyBuffer = body;
        m_bodyBufferLength = length;
        m_hasBody = true;
        m_bodyProtected = false;
    }

    @Override
    int getBodyLength()
    {
        return m_bodyBufferLength;
    }

    @Override
    int getPreBodyLength() 
    { 
        // Syncs first because a dirty prebody's length is only known after it is rebuilt.
        syncPreBodyBuffer(); // sync to recompute the length.
        return m_preBodyLength; 
    }

    @Override
    void setSidebandData(ISidebandData sidebandData) 
    { 
        // The prebody is dirtied only when sideband presence flips, since that changes
        // SIDEBAND_MASK. The new object replaces any cache and is owned outright.
        checkReadOnly(); 
        // The prebody flag byte must follow a change of the sideband bit.
        if ( (sidebandData != null) != m_hasSideband ) {
            setPreBodyDirty();
            unprotectPreBody();
        }
        if ( sidebandData != null ) {
            m_sidebandData = sidebandData;
            m_sidebandDataCache = null;
            m_sidebandDataCacheLenDirty = false;
            m_hasSideband = true;
            m_sidebandProtected = false;
        } else {
            m_sidebandData = null;
            m_sidebandDataCache = null;
            m_sidebandDataCacheLenDirty = true;
            m_hasSideband = false;    
        }
    }

    ///////////////////////////////////////////////////////////
    // Data Analysis methods

    /**
     * Returns the serialized length of this payload.
     * This method marshels any datamember information in to the byte[]
     * representation if needed to calculate the return value.
     */
    @Override
    public int length()
    {
        // Serialized size without the pad. Both buffers are synced first so the lengths reflect
        // the current fields.
        syncSidebandBuffer();
        syncPreBodyBuffer();
        
        int length = 0;
        
        // Sideband Data
        if ( m_hasSideband ) {
            if ( m_sidebandData != null )
                length += m_sidebandData.getSerializedLength(); 
            else
                length += m_sidebandDataCache.length;
        }
        
        // PreBody
        length += m_preBodyLength;
        
        // Body
        if ( m_hasBody ) {
            length += m_bodyBufferLength;
        }

        return length;
    }

    /**
     * Returns the number of bytes this payload is taking up in memory.
     */
    @Override
    protected int memoryLength()
    {
        // Synch in order to set the dirty bits correctly
        sync();
        // This value will be cached.
        return m_cachedMemoryLength;
    }

    
    /////////////////////////////////////////////////////////////
    // interface methods

    /** Syncs the byte buffers and recomputes the cached memory length if needed */
    @Override
    protected void sync()
    {
        // Determine if the memory length calculation is necessary.
        boolean calcMemSize = (m_cachedMemoryLength == -1
            || m_sidebandDataCacheLenDirty
            || isDirty());

        // calcMemSize is decided before these calls because they clear the dirty flags it tests.
        // The -1 sentinel forces the first computation.
        syncSidebandBuffer();
        syncPreBodyBuffer();

        // Calculate the number of bytes that this structure uses.
        if ( calcMemSize ) {
            // reset Size
            m_cachedMemoryLength = s_dpMemSize
                    + (m_bodyBuffer == null ? 0 : m_bodyBuffer.length)
                    + (m_prebodyBuffer == null ? 0 : m_prebodyBuffer.length)
                    + (m_sidebandData == null ? 0 : m_sidebandData.memoryLength())
                    + (m_sidebandDataCache == null ? 0 : m_sidebandDataCache.length)
                    + (m_destinationAddress == null ? 0 : m_destinationAddress.length)
                    + (m_padArray == null ? 0 : m_padArray.length)
                    + (m_replyAddress == null ? 0 : m_replyAddress.length)
                    + (m_replyString == null ? 0 : m_replyString.length())
                    + (m_sourceAddress == null ? 0 : m_sourceAddress.length)
                    + (m_subjectUTF == null ? 0 : m_subjectUTF.length);
        }
    }

    /**
     * Method called before the message is sent across the network.
     */
    @Override
    public byte[] encryptMessageWithMessageKey(IMessageProtection mp)
            throws ESecurityGeneralException
    {
        // Copies every shared array, syncs, and copies the header key before handing this
        // payload's buffers and the key to the protection object. It keeps the returned pad and
        // then marks the payload encrypted and read-only.
        checkReadOnly();
        // Sync the buffers.
        unprotectPreBody();
        unprotectSideBand();
        unprotectBody(); 
        sync();

        // Get the key from the header.
        int keyLen = m_mgram.getMessageKey().length;
        byte[] key = new byte[keyLen];

        System.arraycopy(m_mgram.getMessageKey(), 0, key, 0, keyLen);

        // Get the order of operations from the security object.
        CryptoInfoLinkedList encLinkedList = createEncInfoLinkedList(mp);

        // Call the encrypt method
        m_padArray = mp.encrypt(key, encLinkedList);

        // Set flags for the message
        setEncrypted();

        // The returned array is the same one kept in m_padArray, which writeToStream writes for
        // encrypted messages.
        return m_padArray;
    }

    /**
     * Does nothing for a payload that is not encrypted. Otherwise it lifts read-only, copies
     * shared arrays, decrypts with the header key, drops the pad, and parses the decrypted prebody
     * into the fields again.
     */
    @Override
    void decryptMessageWithMessageKey(IMessageProtection mp)
            throws ESecurityGeneralException
    {
        if ( !(isEncrypted()) ) {
            return;
        }

        // disable readonly flag
        disableReadOnly();

        // unprotect
        unprotectPreBody();
        unprotectSideBand();
        unprotectBody();

        // Sync buffers.
        sync();

        // Get the key from the header.
        int keyLen = m_mgram.getMessageKey().length;
        byte[] key = new byte[keyLen];

        System.arraycopy(m_mgram.getMessageKey(), 0, key, 0, keyLen);

        // Get the order of operations from the security object.
        CryptoInfoLinkedList encLinkedList = createEncInfoLinkedList(mp);

        // Call the decrypt method.
        mp.decrypt(key, encLinkedList);

        m_padArray = null;

        // Set flags for the message
        setDecrypted();

        try {
            // For Security
            if ( m_utilCounter == null ) {
                // A payload built without a stream read has no counter yet, so one is created
                // before parsing.
                m_utilCounter = new StreamUtilCounter(false);
            }

            // Initialize normal (non-safe) prebody from the byte array.
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    m_prebodyBuffer);
            // Refills the ID, addresses, request/reply, tracking, transaction and operation fields
            // from the decrypted buffer. It also leaves the prebody dirty, and the counter reset
            // keeps these bytes from counting toward later reads.
            readPreBodyFromStream(bais);
            // reset the counter from the prebody redundency
            m_utilCounter.resetCounter();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        catch ( EMgramFormatError e ) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the prebody, the sideband (parsed first) and the body, in wire order and without the
     * pad, as the input to a MAC.
     */
    @Override
    CryptoInfoLinkedList createMacInfoLinkedList()
    {
        sync(); // ensure that everything is updated before creating the mac list.
        createSidebandDataFromCache();
        
        CryptoInfoLinkedList macLinkedList = new CryptoInfoLinkedList();
        // Create the crypto info order.
        macLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0,
                m_preBodyLength));
        byte[] sideBandBuffer = getRawSidebandBuffer();
        if ( sideBandBuffer != null ) {
            macLinkedList.addLast(new CryptoInfo(sideBandBuffer, 0,
                    m_sidebandData.getSerializedLength()));
        }
        if ( m_bodyBuffer != null ) {
            macLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0,
                    m_bodyBufferLength));
        }

        return macLinkedList;
    }

    /**
     * Lists the prebody, sideband and body segments for the cipher and recomputes the pad for the
     * given protection. For a plain payload the pad size goes on the last segment. For an
     * encrypted one the stored pad array is appended and the pad is set to 0.
     */
    CryptoInfoLinkedList createEncInfoLinkedList(IMessageProtection mp)
    {
        sync(); // ensure that everything is updated before creating the encrypt list.
        createSidebandDataFromCache();
    
        // Recalculate the pad for the given message protection.
        m_mgram.recalculatePad(mp);
        int pad = m_mgram.getMessagePad();

        CryptoInfoLinkedList encLinkedList = new CryptoInfoLinkedList();

        // Add the prebody bytes if they exist.
        if ( m_preBodyLength > 0 ) {
            encLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0,
                    m_preBodyLength));
        }

        // Add the sideband if it exists.
        byte[] sideBandBuffer = getRawSidebandBuffer();
        if ( sideBandBuffer != null ) {
            encLinkedList.addLast(new CryptoInfo(sideBandBuffer, 0,
                    m_sidebandData.getSerializedLength()));
        }

        // Add the body if it exists.
        if ( m_bodyBuffer != null ) {
            encLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0,
                    m_bodyBufferLength));
        }

        // Add pad if the message isn't encrypted.
        if ( !isEncrypted() ) {
            // Set the pad size in the last CryptoInfo
            CryptoInfo lastElement = encLinkedList.getLast();

            lastElement.setPad(pad);
        }
        else {
            // This message is already encrypted.
            // Add the existing pad array
            if ( m_padArray != null ) {
                // Set the pad array to the raw pad.
                encLinkedList.addLast(new CryptoInfo(m_padArray, 0,
                        m_padArray.length));
            }
            // Set the pad size in the last CryptoInfo
            CryptoInfo lastElement = encLinkedList.getLast();
            lastElement.setPad(0);
        }

        return encLinkedList;
    }
    
    @Override
    protected void dump()
    {
        // Prints the prebody fields to the session log. Each helper locks the same log, and the
        // lock is reentrant, so the lines stay together.
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            printMgramMessageID();
            printMgramDestinationAddress();
            printMgramReplyAddressFormat();
            printMgramReplyPriority();
            printMgramReplyAddress();
            printMgramGuaranteedTrackingNumber();
            printMgramTransactionID();

            if ( hasSubject() )
                log.println("Subject: " + getSubject());
        }
    }

    private void printMgramMessageID()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Message ID: ");   
    
            if ( hasID() ) {
                byte[] id = getID();
    
                for (int p=0; p< id.length; p++)
                {
                    // Prints each ID byte with Integer.toHexString and no separator between bytes.
                    log.print(Integer.toHexString(id[p]));
                }
          
                log.println();
            }
            else log.println("NONE"); 
        }
    }

    private void printMgramDestinationAddress()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Destination Address: ");
            printAddress(m_mgram.getDestinationAddressFormat(), getDestinationAddress());
        }
    }

    /**
     * Prints an address according to its format. Unknown formats print nothing, not even a line
     * break.
     */
    private void printAddress(int format, byte[] address)
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            switch ( format ) {
            case Mgram.AF_NONE:
                log.println("NONE");
                break;
            case Mgram.AF_STRING:
                log.println(ArrayUtil.getString(address, 0));
                break;
            case Mgram.AF_FIXED:
                log.println(ArrayUtil.readInt(address, 0));
                break;
            case Mgram.AF_VAR:
                log.println(SubjectUtil.crackDestAddr(address, 0));
                break;
            default:
                break;
            }
        }
    }

    private void printMgramReplyAddressFormat()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Reply Address Format: ");

            // Reply details are printed only for requests. Other messages print NONE.
            if ( m_mgram.isRequest() ) {
                printAddressFormat(getReplyToAddressFormat());
            }
            else
                log.println("NONE");
        }
    }

    private void printAddressFormat(int format)
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            switch ( format ) {
            case Mgram.AF_NONE:
                log.println("NONE");
                break;
            case Mgram.AF_STRING:
                log.println("AF_STRING");
                break;
            case Mgram.AF_FIXED:
                log.println("AF_FIXED");
                break;
            case Mgram.AF_VAR:
                log.println("AF_VAR");
                break;
            default:
                log.println("UNKNOWN");
                break;
            }
        }
    }

    private void printMgramReplyPriority()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Reply Priority: ");
            if ( m_mgram.isRequest() ) {
                log.println(getReplyPriority());
            }
            else
                log.println("NONE");
        }
    }

    private void printMgramReplyAddress()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Reply Address: ");

            if ( m_mgram.isRequest() ) {
                printAddress(m_mgram.getReplyToAddressFormat(), getReplyToAddress());
            }
            else
                log.println("NONE");
        }
    }

    private void printMgramGuaranteedTrackingNumber()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Guaranteed Tracking #: ");

            if ( m_mgram.isGuarenteed() ) {
                log.println(getGuarenteedTrackingNum());
            }
            else           
                log.println("NONE");
        }
    }

    public void printMgramTransactionID()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
            log.print("Transaction ID: ");

            if ( m_mgram.hasTxn() ) {
                log.println(getTxnId());
            }
            else           
                log.println("NONE");
        }
    }

	/**
	 * @see progress.message.msg.IDefaultPayloadHandle#getPayloadInputStreamHandle()
	 */
	@Override
	public ObjectInput getPayloadInputStreamHandle()
	{
		// Each call returns a new wrapper over this payload.
		return new DefaultPayloadInputWrapper(this);
	}

	/**
	 * @see progress.message.msg.IDefaultPayloadHandle#getPayloadOutputStreamHandle()
	 */
	@Override
	public ObjectOutput getPayloadOutputStreamHandle()
	{
		return new DefaultPayloadOutputWrapper(this);
	}
    
    // Operation Handle Methods
    @Override
    final IOperationHandle getOperationHandle()
    { 
        // Returns this payload itself as the operation handle, after the mgram's type check.
        m_mgram.checkOperationType(); 
        return this; 
    }

    @Override
    public void setOperationType(int operationType) 
    { 
        // The operation type is part of the prebody for type 25, so the buffer is dirtied and
        // copied before the change.
        m_mgram.checkOperationType(); 
        checkReadOnly();
        setPreBodyDirty();
        unprotectPreBody();
        m_operationType = operationType; 
    }
    
    @Override
    public int getOperationType() 
    { 
        m_mgram.checkOperationType(); 
        return m_operationType; 
    }
    
    // Mgram Methods (for operations only).    
    @Override
    public void addMgram(IMgram mgram) 
    { 
        // Creates the list on first use and appends in call order. The same mgram can be added
        // more than once.
        m_mgram.checkOperationType(); 
        checkReadOnly();
        if (m_operationMgramLinkedList == null)
            m_operationMgramLinkedList = new LinkedList();
            
        m_operationMgramLinkedList.addLast(mgram); 
    }
    
    @Override
    public LinkedList getMgramList()
    {
        m_mgram.checkOperationType();
        // Returns the live list, or null when nothing was ever added.
        return m_operationMgramLinkedList;
    }
    
    @Override
    public int getMgramListSerializedLength()
    {
        // Sums the sub-mgrams' serialized lengths, giving 0 for a missing or empty list. The two
        // methods that follow sum network and memory lengths the same way.
        int result = 0;
        
        if (m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
        {
            result = 0;
            Iterator iter = m_operationMgramLinkedList.iterator();
            while (iter.hasNext())
            {
                IMgram subMgram = (IMgram) iter.next();
                result += subMgram.serializedLength();
            }
        }
        
        return result;
    }
    
    @Override
    public int getMgramListNetworkLength()
    {
        int result = 0;
        
        if (m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
        {
            result = 0;
            Iterator iter = m_operationMgramLinkedList.iterator();
            while (iter.hasNext())
            {
                IMgram subMgram = (IMgram) iter.next();
                result += subMgram.networkLength();
            }    
        }
              
        return result;
    }
    
    @Override
    public int getMgramListMemoryLength()
    {
        int result = 0;
        
        if (m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
        {
            result = 0;
            Iterator iter = m_operationMgramLinkedList.iterator();
            while (iter.hasNext())
            {
                IMgram subMgram = (IMgram) iter.next();
                result += subMgram.memoryLength();
            }
        }
        
        return result;
    }
    
    /**
     * Asks each sub-mgram's broker handle to MAC its message, in list order.
     */
    @Override
    public void macMgramListMessagesWithMessageKey(IMessageProtection mp)
        throws ESecurityGeneralException
    {
        if ( m_operationMgramLinkedList != null &&
            !m_operationMgramLinkedList.isEmpty() ) {
            Iterator iter = m_operationMgramLinkedList.iterator();
            while (iter.hasNext()) {
                IMgram subMgram = (IMgram) iter.next();
                subMgram.getBrokerHandle().macMessageWithMessageKey(mp);
            }
        }
    }
    
    /**
     * Same walk as above, but each sub-mgram MACs only its header.
     */
    @Override
    public void macMgramListHeadersWithMessageKey(IMessageProtection mp)
        throws ESecurityGeneralException
    {
        if ( m_operationMgramLinkedList != null &&
             !m_operationMgramLinkedList.isEmpty() ) {
            Iterator iter = m_operationMgramLinkedList.iterator();
            while (iter.hasNext()) {
                IMgram subMgram = (IMgram) iter.next();
                subMgram.getBrokerHandle().macHeaderWithMessageKey(mp);
            }
        }
    }

    /**
     * Exports the fields under fixed DP_ keys so setPayloadProperties can restore them without
     * re-parsing. Arrays and the operation list are stored by reference, and the subject and reply
     * subject are built as Subject objects that carry match vectors.
     */
    @Override
    public HashMap getPayloadProperties()
    {
        HashMap result = new HashMap();
        
        // Save the datamember variables so the byte[]
        // does not need to be remarshaled later (unless
        // the datamembers get reset later)

        result.put("DP_BODY_BUFFER", m_bodyBuffer);
        result.put("DP_BODY_BUFFER_LENGTH", new Integer(m_bodyBufferLength));
        result.put("DP_BODY_PROTECTED", new Boolean(m_bodyProtected));
        result.put("DP_CACHED_MEMORY_LENGTH", new Integer(m_cachedMemoryLength));
        result.put("DP_HAS_BODY", new Boolean(m_hasBody));
        result.put("DP_HAS_ID", new Boolean(m_hasID));
        result.put("DP_HAS_SIDEBAND", new Boolean(m_hasSideband));
        result.put("DP_ID_HIGH", new Long(m_idHigh));
        result.put("DP_ID_LOW", new Long(m_idLow));
        result.put("DP_IS_ENCRYPTED", new Boolean(m_isEncrypted));
        result.put("DP_IS_READ_ONLY", new Boolean(m_isReadOnly));
        result.put("DP_OPERATION_LINKED_LIST", m_operationMgramLinkedList);
        result.put("DP_OPERATION_TYPE", new Integer(m_operationType));
        result.put("DP_PAD_ARRAY", m_padArray);
        result.put("DP_RAF", new Integer(m_raf));
        result.put("DP_REPLY_PRIO", new Integer(m_replyPrio));
        result.put("DP_REQUEST_PROTECTION", new Byte(m_requestProtection));
        result.put("DP_SIDEBAND_DATA", m_sidebandData);
        result.put("DP_SIDEBAND_DATA_CACHE", m_sidebandDataCache);
        result.put("DP_SIDEBAND_DATA_CACHE_LEN_DIRTY", new Boolean(m_sidebandDataCacheLenDirty));
        result.put("DP_SIDEBAND_PROTECTED", new Boolean(m_sidebandProtected));    
        result.put("DP_SOURCE_ADDRESS", m_sourceAddress);
        result.put("DP_TRACKING_NUMBER", new Long(m_trackingNum));
        result.put("DP_TXN_ID", new Integer(m_txnId));
    
        // Subject Information
        Subject subject = new Subject(m_subject);
        subject.initSubjectUTF(m_subjectUTF);
        
        boolean tracking = false;
        
        // A missing reply tracking number raises ENoTrackingNum. The subject is then built without
        // tracking, and the match vector conversion is told so.
        try {
            subject.initSubjectTracking(m_mgram.getReplyTracking());
            tracking = true;
        }
        catch ( ENoTrackingNum e ) { }
        
        subject.initMatchVector(SubjectUtil.convertAddressToMatchVector(m_destinationAddress, m_mgram.getDestinationAddressFormat(), tracking));
        
        // With no subject of its own and a string destination, the destination bytes serve as the
        // subject's UTF form.
        if (!m_hasSubject && m_mgram.getDestinationAddressFormat() == Mgram.AF_STRING) {
            subject.initSubjectUTF(m_destinationAddress);
        }
        result.put("DP_SUBJECT", subject);
        
        // ReplySubject Information
        tracking = false;
        Subject replySubject = new Subject(m_replyString);
        
        // A reply subject gets a match vector only when a reply format is set, and tracking is
        // added only for requests.
        if ( m_raf != Mgram.AF_NONE )
        {
            if ( m_mgram.getRequestReplyFieldType() == RRS_REQUEST ) {
                
                tracking = true;
                replySubject.initSubjectTracking(m_mgram.getReplyToAddressTracking());                                        
            }
            
            replySubject.initMatchVector(SubjectUtil.convertAddressToMatchVector(m_replyAddress, m_raf, tracking));
        }
        
        result.put("DP_REPLY_SUBJECT", replySubject);
        
        return result;
    }

    @Override
    public void setPayloadProperties(HashMap map)
    {
        // Every Integer, Long, Boolean and Byte key read here must be present, or unboxing throws
        // NullPointerException. Missing array keys simply give null.
        m_bodyBuffer = (byte[]) map.get("DP_BODY_BUFFER"); 
        m_bodyBufferLength = ((Integer)map.get("DP_BODY_BUFFER_LENGTH")).intValue();
        m_bodyProtected = ((Boolean)map.get("DP_BODY_PROTECTED")).booleanValue();
        m_cachedMemoryLength = ((Integer)map.get("DP_CACHED_MEMORY_LENGTH")).intValue();
        m_hasBody = ((Boolean)map.get("DP_HAS_BODY")).booleanValue();
        m_hasID = ((Boolean)map.get("DP_HAS_ID")).booleanValue();
        m_hasSideband = ((Boolean)map.get("DP_HAS_SIDEBAND")).booleanValue();
        m_idHigh = ((Long)map.get("DP_ID_HIGH")).longValue();
        m_idLow = ((Long)map.get("DP_ID_LOW")).longValue();
        m_isEncrypted = ((Boolean)map.get("DP_IS_ENCRYPTED")).booleanValue();
        m_isReadOnly = ((Boolean)map.get("DP_IS_READ_ONLY")).booleanValue();
        m_operationMgramLinkedList = (LinkedList) map.get("DP_OPERATION_LINKED_LIST");
        m_operationType = ((Integer)map.get("DP_OPERATION_TYPE")).intValue(); 
        m_padArray = (byte[]) map.get("DP_PAD_ARRAY");   
        m_replyPrio = ((Integer)map.get("DP_REPLY_PRIO")).intValue();
        m_requestProtection = ((Byte)map.get("DP_REQUEST_PROTECTION")).byteValue();
        m_sidebandData = (ISidebandData) map.get("DP_SIDEBAND_DATA");
        m_sidebandDataCache = (byte[]) map.get("DP_SIDEBAND_DATA_CACHE");
        m_sidebandProtected = ((Boolean) map.get("DP_SIDEBAND_PROTECTED")).booleanValue();
        m_sourceAddress = (byte[]) map.get("DP_SOURCE_ADDRESS"); 
        m_trackingNum = ((Long) map.get("DP_TRACKING_NUMBER")).longValue();
        m_txnId = ((Integer) map.get("DP_TXN_ID")).intValue();
        
        // Subject and Destination Address Creation
        ISubject subject = (ISubject) map.get("DP_SUBJECT");
        int[] mv = null;
        
        // The destination is always rebuilt from the subject's match vector in AF_VAR form, and
        // the header's destination format is set to match. Without a subject the format becomes
        // AF_NONE.
        if (subject != null) {
            if ( subject.isSubjectSet() ) {
                m_hasSubject = true;
                m_subject = subject.getSubjectString();
                m_subjectUTF = subject.getSubjectUTF();
            }
                
            // For a reply whose subject carries tracking, the tracking number is appended to the
            // match vector before conversion.
            if ( subject.hasSubjectTracking() && m_mgram.isReply() ) { 
                mv = retrieveMatchVector(subject);
            }
            else {
                mv = subject.getMatchVector();
            }
        
            m_destinationAddress = SubjectUtil.convertMatchVectorToVarFmt(mv);
            m_mgram.setDestinationAddressFormat(Mgram.AF_VAR);
        } else
            m_mgram.setDestinationAddressFormat(Mgram.AF_NONE);
                
        // ReplySubject and Reply Address Creation.
        ISubject replySubject = (ISubject) map.get("DP_REPLY_SUBJECT");    
        
        // The reply address is likewise rebuilt in AF_VAR form. Tracking is appended for requests.
        // Without a set reply subject the format becomes AF_NONE and the old reply address is left
        // as it was.
        if (replySubject != null && replySubject.isSubjectSet()) {
            
            m_replyString = replySubject.getSubjectString();
            
            mv = null;
            
            if ( replySubject.hasSubjectTracking() && m_mgram.isRequest() ) {
                mv = retrieveMatchVector(replySubject);
            }
            else {
                mv = replySubject.getMatchVector();
            }
            
            m_replyAddress = SubjectUtil.convertMatchVectorToVarFmt(mv);
            m_raf = Mgram.AF_VAR;
        } else
            m_raf = Mgram.AF_NONE;
            
        // Do sync to set needed dirty flags
        m_preBodyDirty = true;
        // The prebody is marked dirty just before this call, so sync rebuilds the buffer from the
        // restored fields and recomputes the memory length.
        sync();
        
    }
    
    /**
     * Returns a copy of the match vector with the subject's tracking number appended. A vector of
     * [a, b, c] with tracking t becomes [a, b, c, t].
     */
    private int[] retrieveMatchVector(ISubject replySubject)
    {
        int[] tempmv = replySubject.getMatchVector();
        int[] mv = new int[tempmv.length + 1];
        System.arraycopy(tempmv, 0, mv, 0, tempmv.length);
        mv[mv.length - 1] = replySubject.getSubjectTracking();
        
        return mv;
    }
}
