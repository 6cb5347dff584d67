/*
 * Keeps the fixed 20-byte header of an mgram in two forms, decoded fields and a byte buffer, and
 * keeps them in step through a dirty flag. initStaticHeaderFromStream parses a header from a
 * stream. For most types it decodes the flag bytes into fields. For type 4 version mgrams it reads
 * the session flags and an optional trailing session-version byte instead. Setters either patch
 * the buffer in place or mark it dirty, and sync, toByteArray, getRawHeader and writeToStream
 * rebuild the bytes from the fields while it is dirty. A time-to-expire can be turned into a
 * relative time-to-live when written, and back again when read.
 */
package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramStatusListener;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.prAccessor;

/** 
    This class provides functions for managing the static 
    mgram header.
*/
public final class StaticHeader implements Cloneable {
    //definitions for the bit fields
    private static final byte JMS_PERSIST_MASK 		= 0x04;
    /**
     * Masks for bitField1 (byte 5): bit 2 JMS persistence, bit 3 transaction, bit 4 successor, bit
     * 5 transacted publish, and bits 0-1 the high two bits of the route limit.
     */
    private static final byte TXN_MASK                  = 0x08;
    private static final byte SUCSR_MASK		= 0x10;
    private static final byte TXNPUBLISH_MASK	= 0x20;
    private static final int RTE_MASK1                  = 0x0003;
    
    /**
     * The three-bit route limit is split: its bits 1-2 sit in bitField1 bits 0-1 (shifted by
     * RTE_SHIFT1) and its bit 0 sits in bitField2 bit 7 (shifted by RTE_SHIFT2).
     */
    private static final int RTE_SHIFT1                 = 1;
    
    /**
     * Masks for bitField2 (byte 6): bits 0-1 request-reply state, bit 2 guaranteed, bit 3
     * time-to-expire present, bit 4 secure, bit 5 discardable, bit 6 ID present, bit 7 low
     * route-limit bit.
     */
    private static final byte GUAR_MASK                 = 0x04;
    private static final byte TTE_MASK                  = 0x08;
    private static final int SECURITY_MASK              = 0x0010;
    private static final byte DISCARDABLE_MASK          = 0x0020;
    private static final byte ID_MASK                   = 0x0040;
    private static final byte RRS_MASK                  = 0x0003;    
    private static final int RTE_MASK2                  = 0x0080;
    private static final int RTE_SHIFT2                 = 7;        
    
    /**
     * The static initializer encodes these defaults into s_initialStaticBuffer, so headers from
     * the default constructor start with bytes that match these field values.
     */
    private byte m_type = 2;
    private byte m_priority = 0;
    private byte m_version = 24;
    private byte m_bitField1;
    private byte m_bitField2;
    private byte m_afByte;
    private int m_daf;
    private int m_saf;
    private long m_tte = 0;
    private int m_channel;
    private int m_rrs;      /* request-reply-state */
    private boolean m_isGuarenteed;
    private boolean m_isTxn;
    private boolean m_isTxnPublish;
    private boolean m_isSuccessor;
    private boolean m_isJMSPersistent = false;
    private boolean m_isDiscardable = false;
    private boolean m_isSecure = false;
    private boolean m_hasTTE = false;
    /**
     * When true, bytes 8-15 hold a relative time-to-live, and the first getTTE that loads them
     * adds the current time.
     */
    private boolean m_isTTE_TTL = false;		        /* one-time conversion */
    private boolean m_idPresent;
    private boolean m_isPostSV22;
    /**
     * Used only by type 4 version mgrams; when present, the session version travels as one extra
     * byte after the 20 header bytes, not inside them.
     */
    private byte m_sessionVers = 22;
    private boolean m_hasSessionVers = false;
    
    /**
     * Flags in byte 2 of a version mgram, the same slot that holds the priority in other mgram
     * types.
     */
    private static final byte POST_V22_MASK      = (byte) 0x01;
    private static final byte HAS_SESSION_VER_MASK = (byte) 0x02;

    /**
     * Only three bits are encoded, so values 0..7 survive a write and reread; syncBitFields drops
     * any higher bits.
     */
    private int m_routeLimit = 7;
    
    /**
     * Byte layout: 0 version, 1 type, 2 priority or version-mgram flags, 3-4 written as zero, 5
     * bitField1, 6 bitField2, 7 address formats, 8-15 time-to-expire, 16-19 channel.
     */
    public static final int HEADER_LEN = 20;    
    private static final int s_versionLoc      = 0;
    private static final int s_typeLoc         = 1;
    private static final int s_priorityLoc     = 2;
    private static final int s_postSV22Loc     = 2;
    private static final int s_sessionVersByteLoc = 2;
    private static final int s_bitField1Loc    = 5;
    private static final int s_bitField2Loc    = 6;
    private static final int s_afByteLoc       = 7;
    private static final int s_tteLoc          = 8;
    private static final int s_channelLoc      = 16;

    /**
     * While m_staticHeaderDirty is false the buffer is authoritative. While it is true the fields
     * are, and sync must rebuild the buffer before its bytes are used.
     */
    private byte[] m_staticHeaderBuffer = null;
    private boolean m_staticHeaderDirty = false;
    
    /**
       This reference is to dummy initialized static header.
       It is used at construction time for quickly initializing the
       static portion of the header without having to go through all 
       of the getXXX() logic. Its pre-initialized since this value is 
       always the same.
    */
    private static byte[] s_initialStaticBuffer = null; 
    static {
        // The temporary header has a null buffer and is dirty, so sync encodes the default field
        // values through writeToStream. With route limit 7 this gives bitField1 the value 3 and
        // sets bit 7 of bitField2.
        StaticHeader header = new StaticHeader(false);
        header.sync();
        s_initialStaticBuffer = header.m_staticHeaderBuffer;
    }

    /**
       The listener is updated with mgram-init status information.
    */
    private IMgramStatusListener m_listener   = null;
    /**
     * Told when the stream header has been read; it is null for headers made by the default
     * constructor.
     */
    private IMgram m_mgram = null;

    /**
       Default constructor. 
       Copies the pre-initialized header bytes.
    */
    StaticHeader() {
        this(true);
    }

    /**
     * With initialize true the template bytes are copied and the header starts clean. With false
     * the buffer stays null and the header dirty, which only the static initializer uses, to build
     * that template.
     */
    private StaticHeader(boolean initialize) {
        if( initialize ) {
            m_staticHeaderBuffer = new byte[HEADER_LEN];
            System.arraycopy(s_initialStaticBuffer, 0, m_staticHeaderBuffer, 0, HEADER_LEN);
        }
        else {
            m_staticHeaderDirty = true;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field, including the listener and mgram references, so the
        // buffer array is duplicated below to stop the two headers sharing bytes.
        StaticHeader sh = (StaticHeader)super.clone();
        if( m_staticHeaderBuffer != null ) {
            sh.m_staticHeaderBuffer = new byte[sh.m_staticHeaderBuffer.length];
            System.arraycopy(m_staticHeaderBuffer, 0, sh.m_staticHeaderBuffer, 0, sh.m_staticHeaderBuffer.length);
        }
        else {
            sh.m_staticHeaderBuffer = null;
        }

        return sh;
    }

    /** 
        shallowClone calls the java.lang.clone() method directly
        and doesn't do anything beyond. 
    */
    public Object shallowClone() throws CloneNotSupportedException {
        // The result shares m_staticHeaderBuffer with this header, so in-place setters on either
        // one change both headers' bytes.
        return (StaticHeader)super.clone();
    }


    /**
       Public constructor for static header. 
    */
    public StaticHeader(IMgramStatusListener ml, IMgram m) {
        m_listener = ml;
        m_mgram = m;
        // A zeroed buffer is allocated for a stream read to fill; it stays dirty until that read
        // decodes it.
        m_staticHeaderBuffer = new byte[HEADER_LEN];
        m_staticHeaderDirty = true;
    }

    /**************************************************************
       initStaticHeaderFromStream reads data from an input stream 
       and initializes the static portion of the mgram's header.
     **************************************************************/
    public void initStaticHeaderFromStream(InputStream is, boolean tteTTLConvert) throws IOException, EMgramVersionMismatch {
        // The listener's status moves from uninitialized to static-header-initialized after the
        // first byte, and then the remaining 19 bytes fill the buffer.
        if (m_listener != null)
            m_listener.setStatus((byte) Mgram.UNINITIALIZED_STATUS);

	//read in the version byte
        StreamUtil.readBytes(is, m_staticHeaderBuffer, 0, 1);
        
        if (m_listener != null)
            m_listener.setStatus((byte) Mgram.STATIC_HEADER_INITIALIZED);
        
	//read the rest of the static mgram header bytes
        StreamUtil.readBytes(is, m_staticHeaderBuffer, 1, HEADER_LEN - 1);

	// Version and type are taken first because the type decides how the rest of the buffer is
	// interpreted.
	m_version = m_staticHeaderBuffer[s_versionLoc];
        m_type = m_staticHeaderBuffer[s_typeLoc];
        
        // type 4 is a version mgram
        if( m_type == 4 ) {
            initVersionMgram(is);
        }
        else {
            initStaticHeader(is, tteTTLConvert);
        }
        
        // Reached only if no exception was thrown, so on a version mismatch m_mgram is not told,
        // although the listener already was.
        if( m_mgram != null )
            m_mgram.setStatus(Mgram.STATIC_HEADER_INITIALIZED);
    }

    /**************************************************************
       initVersionMgram reads the data from the input stream
       and initializes the appropriate values in the static header. 
       @param is stream to read the session version byte from
    **************************************************************/
    void initVersionMgram(InputStream is) throws IOException {
        // For version mgrams byte 2 carries flags instead of a priority. Bit 0x02 means one
        // session-version byte follows the 20 header bytes on the stream, and that byte is read
        // here.
        m_isPostSV22 = (m_staticHeaderBuffer[s_postSV22Loc] & POST_V22_MASK) > 0;
        
        if( (m_staticHeaderBuffer[s_sessionVersByteLoc] & HAS_SESSION_VER_MASK) > 0 ) {        
            m_sessionVers = StreamUtil.readByte(is);
            m_hasSessionVers = true;
        }        
        // Bit fields, address formats, channel and TTE are not decoded for version mgrams, so
        // those fields keep their previous values.
        m_staticHeaderDirty = false;
    }

    /**************************************************************
       initStaticHeader initializes the appropriate values in the
       static header from the bytes already read into the buffer. 
    **************************************************************/
    private void initStaticHeader(InputStream is, 
                                  boolean tteTTLConvert) 
        throws EMgramVersionMismatch {
        
        // This method is only called for types other than 4, so it throws whenever the version
        // byte is not 24.
        if ((m_type != 4) && (m_version != 24)) {
            // error: incorrect versioning
            throw new EMgramVersionMismatch(m_version);
        }

        m_priority	= m_staticHeaderBuffer[s_priorityLoc];
        
	m_bitField1	= m_staticHeaderBuffer[s_bitField1Loc];
	m_bitField2	= m_staticHeaderBuffer[s_bitField2Loc];
        m_afByte        = m_staticHeaderBuffer[s_afByteLoc];

        // Byte 7 holds the source format in the high nibble and the destination format in the low
        // one; for 0x3A, daf is 10 and saf is 3. The mask is applied before the shift, so sign
        // bits from the promoted byte are cleared.
        m_daf		= (m_afByte & 0x000f);
	m_saf		= ((m_afByte & 0x00f0) >>>4) ; /* unsigned to keep signs out */
        
        m_channel = ArrayUtil.readInt(m_staticHeaderBuffer, s_channelLoc);
    	
	// The low two bits give a request-reply state of 0..3.
	m_rrs		= ((m_bitField2 & RRS_MASK) & 0x00ff);
	m_isGuarenteed	= (m_bitField2 & GUAR_MASK)	        	> 0;
	m_isTxn         = (m_bitField1 & TXN_MASK) 				!= 0x00;
	m_isTxnPublish  = (m_bitField1 & TXNPUBLISH_MASK)		!= 0x00;
	m_isSuccessor   = (m_bitField1 & SUCSR_MASK)            != 0x00;
	m_isJMSPersistent  = (m_bitField1 & JMS_PERSIST_MASK)   != 0x00;
	m_hasTTE        = (m_bitField2 & TTE_MASK)              != 0x00;
        // The long at bytes 8-15 is not read here; getTTE loads it later and applies this
        // conversion flag at that point.
        if (tteTTLConvert) {
            // need to convert time-to-live to time-to-expire
            m_isTTE_TTL = true;     /* conversion on next time-to-expire get */
        }
        else {
            m_isTTE_TTL = false;
        }
	m_isSecure      = (m_bitField2 & SECURITY_MASK)         != 0x0000;
    	m_isDiscardable = (m_bitField2 & DISCARDABLE_MASK)      != 0x00; 
	m_idPresent     = (m_bitField2 & ID_MASK)               != 0x00;
	
	// Example: bitField1 low bits equal to 2 and bitField2 bit 7 set give (2 << 1) | 1 = 5.
	// Masking the sign-extended byte with 0x80 still yields 0x80, so the shift gives 1.
	m_routeLimit    = ((m_bitField1 & RTE_MASK1) << RTE_SHIFT1) | ((m_bitField2 & RTE_MASK2) >>> RTE_SHIFT2);        
        m_staticHeaderDirty = false;
    }

    /**************************************************************
       writeToStream writes the header to an output stream, from
       the fields if they have changed, else from m_staticHeaderBuffer.
    **************************************************************/
    public void writeToStream(OutputStream os, int channel, boolean tteTTLConvert) throws IOException {
        // Dirty path: every byte is encoded from the fields, after syncBitFields refreshes the
        // three flag bytes.
        if( m_staticHeaderDirty ) {
            syncBitFields();
            
            os.write(m_version);
            os.write(m_type);
            os.write(m_priority);

            // Bytes 3 and 4 are always written as zero in this path.
            os.write(0x00);	//SESSION BYTE 1			
            os.write(0x00);	//SESSION BYTE 2

            os.write(m_bitField1);
            os.write(m_bitField2);
            os.write(m_afByte);
            
            // Conversion writes a relative time-to-live: a time-to-expire of 6000 written at time
            // 1000 goes out as 5000, and a reader converting at time 1200 gets 6200.
            if (tteTTLConvert && m_hasTTE) {
                long nowMS = System.currentTimeMillis();
                StreamUtil.writeLong(getTTE() - nowMS, os);
            }
            else
                StreamUtil.writeLong(getTTE(), os);
            // -1 selects the stored channel; any other value is written in its place without
            // changing m_channel.
            if( channel == -1 ) {
                StreamUtil.writeInt(m_channel, os);
            }
            else {
                StreamUtil.writeInt(channel, os);
            }

            // The session version follows the 20 header bytes, so 21 bytes are written in this
            // case.
            if( m_hasSessionVers ) {
                os.write(m_sessionVers);
            }
        }
        else {
            // Clean path: the buffer is written as it is, and the channel argument is not used.
            // getTTE runs first and caches the absolute value in m_tte. The relative value then
            // overwrites bytes 8-15 of the buffer itself, and they keep it after the write.
            if (tteTTLConvert && m_hasTTE) {
                long nowMS = System.currentTimeMillis();
                ArrayUtil.writeLong(m_staticHeaderBuffer, s_tteLoc, getTTE() - nowMS);
            }
            os.write(m_staticHeaderBuffer, 0, HEADER_LEN);
            if( m_hasSessionVers ) {
                os.write(m_sessionVers);
            }
        }
    }

    /****************************
      PUBLIC ACCESSORS 
    *****************************/
    public void setPostV22(boolean value) {
        // checkIsVersionType throws EAssertFailure for types other than 4. The flag is then set in
        // byte 2 of the buffer directly, whatever the dirty state.
        checkIsVersionType();
        m_isPostSV22 = value;
        if( value ) {
            m_staticHeaderBuffer[s_postSV22Loc] |= POST_V22_MASK;
        }
        else {
            m_staticHeaderBuffer[s_postSV22Loc] &= (byte)~POST_V22_MASK;
        }
    }
    
    /**
     * Besides storing the version, this marks byte 2 so that both write paths append the version
     * byte after the header.
     */
    public void setSessionVer(byte ver) {
        checkIsVersionType();
        m_sessionVers = ver;
        m_hasSessionVers = true;
        m_staticHeaderBuffer[s_sessionVersByteLoc] |= HAS_SESSION_VER_MASK;
    }
    
    public boolean hasSessionVer() {
        return m_hasSessionVers;
    }
    
    public boolean isRequest() {
        if (getRequestReplyFieldType() == Mgram.RRS_REQUEST)
            return true;
        return false;
    }
    
    public boolean isSend() {
        if (getRequestReplyFieldType() == Mgram.RRS_SEND)
            return true;
        return false;
    }
    
    public boolean isPostSV22() {
        return m_isPostSV22;
    }
    
    public boolean isReply() {
        if (getRequestReplyFieldType() == Mgram.RRS_REPLY)
            return true;
        return false;
    }

    public boolean isSecure() {    	
        return m_isSecure;
    }
    
    public void setMgramSecure(boolean value) {
        // Secure and TTE-present changes only mark the header dirty, so bitField2 is rebuilt on
        // the next sync or write rather than patched now.
        if( value != m_isSecure ) {
            m_isSecure = value;
            m_staticHeaderDirty = true;
        }
    }
    
    public void setPriority(byte value) {
        if( value != m_priority ) {
            m_priority = value;
            // When dirty, the buffer will be rebuilt from m_priority anyway, so only a clean
            // buffer needs patching.
            if( ! m_staticHeaderDirty ) {
                m_staticHeaderBuffer[s_priorityLoc] = m_priority;
            }
        }
    }
    
    public boolean hasID() {
        return m_idPresent;
    }
    
    public void enableID() {
        m_idPresent = true;
	syncBitFields();
    }
    
    public boolean hasTTE() {
        return m_hasTTE;
    }
    
    public void enableTTE(boolean value) {
        if( m_hasTTE != value ) {
            m_hasTTE = value;
            m_staticHeaderDirty = true;
        }
    }
    
    public boolean isGuarenteed() {
        return m_isGuarenteed;
    }
    
    public void setGuarenteed(boolean val) {
        m_isGuarenteed = val;
		syncBitFields();
    }

    public boolean hasTxn() {
        return m_isTxn;
    }
    
    public boolean isTxnPublish() {
        return m_isTxnPublish;
    }
    
    public void setTxnPublish(boolean val) {
	m_isTxnPublish = val;
	syncBitFields();
    }
    
    public void setTTE(long value) {
        // A value of 0 means no expiry and clears the TTE flag; any other value sets it. The
        // header is marked dirty because the long is not patched in place, and any pending
        // time-to-live conversion is cancelled.
        if( m_tte != value ) {
            if( value == 0L )
                m_hasTTE = false;
            else
                m_hasTTE = true;

            m_tte = value;
            m_staticHeaderDirty = true;
            m_isTTE_TTL = false;        
        }
    }
    
    /* clears the pending time-to-live conversion, whatever the argument */
    void isTTE_TTL (boolean value) {
                m_isTTE_TTL = false;
    }
    
    public void setTxn(boolean val) {
        m_isTxn = val;
		syncBitFields();
    }
    
    public int getDestinationAddressFormat() {
        return m_daf;
    }
    
    void clearAddresses() {
        // Only the destination format is reset to AF_NONE; the source format is left as it is.
        setDestinationAddressFormat(Mgram.AF_NONE);
    }
    
    public int getSourceAddressFormat() {
        return m_saf;
    }
    
    public int getRequestReplyFieldType() {
        return m_rrs;
    }
    
    public int getRouteLimit() {
        return m_routeLimit;
    }

    public long getTTE() {
        // Loaded lazily: the long at byte 8 is read only when the TTE flag is set and m_tte is
        // still 0. A stored 0 therefore looks unread and is read again on each call. Without the
        // flag the cached value, 0 by default, is returned.
        if (hasTTE() && (m_tte == 0L)) {
            m_tte = ArrayUtil.readLong(m_staticHeaderBuffer, s_tteLoc);
            if (m_isTTE_TTL) {
                //convert this to time-to-expire 
                long nowMS = System.currentTimeMillis();
                // The current time is added once; for example, a stored 5000 read at time 1200
                // becomes 6200.
                m_tte += nowMS;
                m_isTTE_TTL = false;    /* only do conversion once */
            }
        }        
        return m_tte;
    }
    
    public void setRouteLimit(int routeLimit) {
        // Only the low three bits reach the bytes. A limit of 9 (binary 1001) encodes as 1, while
        // m_routeLimit keeps 9 until the header is parsed again.
        if( routeLimit != m_routeLimit ) {
            m_routeLimit = routeLimit;
            syncBitFields();
        }
    }
    
    public boolean isSuccessor() {
        return m_isSuccessor;
    }

    public void setSuccessor(boolean value) {
        if( value != m_isSuccessor ) {
            m_isSuccessor = value;
            syncBitFields();
        }
    }

    public boolean isJMSPersistent() {
        return m_isJMSPersistent;
    }

    public void setJMSPersistent(boolean value) {
        if( value != m_isJMSPersistent ) {
            m_isJMSPersistent = value;
            syncBitFields();
        }
    }
    
    public void setDiscardable(boolean value) {
        if( value != m_isDiscardable ) {
            m_isDiscardable = value;
            syncBitFields();
        }
    }
    
    public boolean isDiscardable() {
        return m_isDiscardable;
    }
    
    public byte getType() {
        return m_type;
    }

    public void setType(byte type) {
        if( m_type != type ) {
            m_type = type;
            // The type byte is patched even when the header is dirty; a rebuild writes the same
            // value from m_type. The type also decides whether the version-mgram accessors are
            // allowed.
            m_staticHeaderBuffer[s_typeLoc] = m_type;
        }
    }

    public int getChannel() {
        return m_channel;
    }

    public void setChannel(int channel) {
        if( m_channel != channel ) {
            m_channel = channel;
            ArrayUtil.writeInt(m_staticHeaderBuffer, s_channelLoc, m_channel);
        }
    }
    
    public byte getPriority() {
        return m_priority;
    }
    
    public void setRequestReplyType(int value) {
        // Only the low two bits reach bitField2; m_rrs keeps the full value, which isRequest,
        // isSend and isReply compare against.
        m_rrs = value;
        syncBitFields();
    }
    
    public void setDestinationAddressFormat(int daf) {
        m_daf = daf;
        syncBitFields();
    }
    
    /**
     * True only when the request-reply state is RRS_REPLY and the destination format is AF_VAR.
     */
    boolean canHaveReplyTracking() {
        /* an mgram can have a message reply only if both the
           request-reply state and the destination address format are 3
        */
        if (m_rrs != Mgram.RRS_REPLY || m_daf != Mgram.AF_VAR)
            return (false);
        else
            return (true);
    }

    /**
     * Synchronize the info from the fields to the array. 
     * If info has changed through one of the set methods,
     * this method must be called to ensure that the data
     * is written out correctly.
     */
    public void sync() {
        // Encodes through writeToStream with channel -1 and no conversion, so the stored channel
        // and the absolute TTE are kept. If an IOException is caught, its trace is printed and the
        // buffer is still replaced with whatever was written. With a session version the new
        // buffer holds 21 bytes.
        if( m_staticHeaderDirty ) {
            byte[] newStaticHeader = new byte[StaticHeader.HEADER_LEN];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(HEADER_LEN);
            try {
                writeToStream(bos, -1, false);
                bos.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            m_staticHeaderBuffer = bos.toByteArray();
            m_staticHeaderDirty = false;
        }
    }

    public byte[] toByteArray() {
        sync();        
        // Copies only the first 20 bytes, so a trailing session-version byte is not included.
        byte[] result = new byte[HEADER_LEN];
        System.arraycopy(m_staticHeaderBuffer, 0, result, 0, HEADER_LEN);
        
        return result;
    }
    
    public byte[] getRawHeader() {
        // Returns the internal array itself; changes made through it alter this header without
        // marking it dirty.
        sync();
        return m_staticHeaderBuffer;
    }
    
    int length() {
        return HEADER_LEN;
    }
    
    public byte getVersion() {
        return m_version;
    }

    public void setVersion(byte version) {
        m_version = version;
        m_staticHeaderBuffer[s_versionLoc] = version;
    }

    /*================================================
      syncBitFields
      Resynches the following variables with their
      constituent bits:
      - bitField1
      - bitField2
      - afByte
      After any constituent elements change their 
      state, this method should be called.
      ================================================*/
    private void syncBitFields() {
        //bitfield 1 -- routeLimit at this point should already be limited to <= 7
        m_bitField1 = (byte)(
                             (m_isTxnPublish ? 1 : 0) << 5 |
                             (m_isSuccessor  ? 1 : 0) << 4 |
                             (m_isTxn        ? 1 : 0) << 3 |
                             (m_isJMSPersistent ? 1 : 0) << 2 |
                             (m_routeLimit & 0x0006) >> RTE_SHIFT1
                             );
        //bitfield 2 -- routeLimit at this point should already be limited to <= 7
        m_bitField2 = (byte)(
                             ((m_routeLimit & 0x0001) << RTE_SHIFT2) |
                             (m_idPresent    ? 1 : 0) << 6 |
                             (m_isDiscardable ? 1 : 0) << 5 |
                             (m_isSecure     ? 1 : 0) << 4 |
                             (m_hasTTE       ? 1 : 0) << 3 |
                             (m_isGuarenteed ? 1 : 0) << 2 |
                             (m_rrs & RRS_MASK)
                             );
        //afbyte
        m_afByte = (byte)(((m_saf & 0xf) << 4) | (m_daf & 0xf));
        
        // A clean buffer has the three encoded bytes patched in. With no buffer, or when already
        // dirty, the header is marked dirty so the next sync encodes everything. The masks above
        // keep four bits per address format and three bits of route limit.
        if( ! m_staticHeaderDirty && m_staticHeaderBuffer != null ) {
            m_staticHeaderBuffer[s_bitField1Loc] = m_bitField1;
            m_staticHeaderBuffer[s_bitField2Loc] = m_bitField2;
            m_staticHeaderBuffer[s_afByteLoc] = m_afByte;

            if( m_hasSessionVers ) {
                // Sets the byte 2 flag again, so a session version is still signalled after
                // patching.
                m_staticHeaderBuffer[s_sessionVersByteLoc] |= HAS_SESSION_VER_MASK;
            }
        }
        else {
            m_staticHeaderDirty = true;
        }        
    }

    public byte getSessionVersion() {
        // Throws unless the type is 4, even if no version byte was read, in which case the default
        // 22 is returned.
        checkIsVersionType();
        return m_sessionVers;
    }

    private void checkIsVersionType() 
        throws EAssertFailure {
        if( m_type != 4 ) {
            throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }
    }
}
