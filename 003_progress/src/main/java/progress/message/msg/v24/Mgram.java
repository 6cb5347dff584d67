/*
 * Holds a message as three parts (a static header, a dynamic header and a payload) and forwards
 * most IMgram accessors to whichever part stores the field. Reading starts with the static header.
 * Its type decides whether anything else is read and which Payload subclass parses it, and its
 * secure flag selects a secure dynamic header plus payload decryption and MAC checks. Writing
 * follows the same order, and the digest and pad are stored in the dynamic header before it is
 * written. protectedClone lets two Mgram objects share header objects, and the header mutators
 * copy a shared header before changing it, so the other object is not affected. Many IMgram
 * operations throw EAssertFailure here instead of acting.
 */
package progress.message.msg.v24;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IJMSClientHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.prAccessor;

/**
 * Implements Cloneable so that super.clone() in the three clone methods copies every field,
 * including both protection flags and the status, before each method replaces or keeps the part
 * references.
 */
public final class Mgram
    implements Cloneable, IMgram
{


    /**
     * Number of leading raw static-header bytes covered by the header MAC when the message-key
     * MAC-header bit is set; verifyMacs passes it as the length read from sh.getRawHeader().
     */
    static final int PROTECTED_HEADER_LEN = 8;

    /**
     * Request/reply field values that setRequestReplySend and setRequestReplyReply hand to
     * StaticHeader.setRequestReplyType.
     */
    static final int RRS_SEND = 0;
    static final int RRS_REQUEST = 2;
    static final int RRS_REPLY = 3;

    static final int AF_NONE = 0;
    static final int AF_STRING = 1;
    static final int AF_FIXED = 2;
    static final int AF_VAR = 3;

    /**
     * Values stored in m_status. The boolean constructor ends at PAYLOAD_INITIALIZED even when it
     * builds no parts, the byte-array constructor leaves UNINITIALIZED_STATUS, and any later
     * change comes only through setStatus.
     */
    static final int UNINITIALIZED_STATUS = 0;
    static final int STATIC_HEADER_INITIALIZED = 1;
    static final int DYNAMIC_HEADER_INITIALIZED = 2;
    static final int PAYLOAD_INITIALIZED = 3;
    
    static final int ID_LEN = 16;

    
    /**
     * Holds one of the status constants above; within this class only getStatus reads it.
     */
    private int m_status;
    
    /**
     * Passed into every StaticHeader built by initMgramFromStream. The field is private and is
     * only ever assigned null, in the constructors, so those headers receive null.
     */
    private IMgramStatusListener m_listener;

    /**
     * Static header fields such as type, priority, flags and address formats live in
     * m_staticHeader. Security, message key, digest, length and pad live in m_dynamicHeader.
     * Addresses, ID, body, transaction id and tracking numbers live in m_payload. Any part may be
     * null after construction with initialize false, or after reading a type 4 message.
     */
    private StaticHeader m_staticHeader;
    private DynamicHeader m_dynamicHeader;
    private Payload m_payload;

    /**
     * True while the matching header object is shared with another Mgram made by protectedClone.
     * unprotectStaticHeader and unprotectDynamicHeader replace a shared object with a private
     * clone and clear the flag. This copy-on-write keeps the other Mgram's view unchanged when
     * this one is modified.
     */
    private boolean m_staticHeaderProtected;
    private boolean m_dynamicHeaderProtected;


    /**
     * With initialize false no parts are created, so every delegating accessor fails with
     * NullPointerException until the parts are set or read from a stream, as createMgram does. The
     * status becomes PAYLOAD_INITIALIZED either way.
     */
    public Mgram(boolean initialize)
    {
        m_status = UNINITIALIZED_STATUS;
        m_listener = null;
        
        m_staticHeaderProtected = false;
        m_dynamicHeaderProtected = false;

        if (initialize)
        {
            m_staticHeader = new StaticHeader();
            m_dynamicHeader = new DefaultDynamicHeader(this);
            m_payload = new DefaultPayload(this);
        }

        setStatus(PAYLOAD_INITIALIZED);
    }
    
    /**
     * A header passed in here belongs to this Mgram alone, so the protection flag is cleared and
     * later mutators write to it directly without copying it first.
     */
    public void setStaticHeader(StaticHeader sh)
    {
        m_staticHeader = sh;
        m_staticHeaderProtected = false;
    }
    
    public void setDynamicHeader(DynamicHeader dh)
    {
        m_dynamicHeader = dh;
        m_dynamicHeaderProtected = false;
    }
    
    /**
     * There is no payload protection flag; payload sharing is handled by Payload.protectedClone
     * instead.
     */
    public void setPayload(Payload p)
    {
        m_payload = p;
    }

    /**
     * Parses a complete serialized message from the array through initMgramFromStream with null
     * security arguments. Unlike the boolean constructor, it never calls setStatus, so the status
     * stays UNINITIALIZED_STATUS.
     */
    Mgram(byte[] value)
        throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        m_status = UNINITIALIZED_STATUS;
        m_listener = null;
        m_staticHeaderProtected = false;
        m_dynamicHeaderProtected = false;
        
        ByteArrayInputStream bis = new ByteArrayInputStream(value);
        initMgramFromStream(bis);
    }

    /**
     * Deep copy: each part is cloned, and the new Mgram is passed as owner to the dynamic header
     * and payload clones. The copy owns its headers, so both of its protection flags are cleared,
     * while this Mgram's own flags are left as they were.
     */
    public Object clone()
        throws
            CloneNotSupportedException
    {
        Mgram m = (Mgram)super.clone();

        m.m_staticHeader = (StaticHeader)m_staticHeader.clone();
        m.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(m);
        m.m_payload = (Payload)m_payload.clone(m);

        m.m_staticHeaderProtected = false;
        m.m_dynamicHeaderProtected = false;

        return m;
    }

    /**
     * super.clone copies the protection flags unchanged, so a header marked shared here is still
     * marked shared in the copy. How deep each part is copied is left to that part's shallowClone.
     */
    public Object shallowClone()
        throws
            CloneNotSupportedException
    {
        Mgram m = (Mgram)super.clone();

        m.m_staticHeader = (StaticHeader)m_staticHeader.shallowClone();
        m.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.shallowClone(m);
        m.m_payload = (Payload)m_payload.shallowClone(m);

        return m;
    }
    
    /**
     * Both flags are set before super.clone, so the copy inherits true flags as well, and both
     * objects point at the same header objects. Whichever one mutates a header first clones it.
     * Example: after m2 = m1.protectedClone(), m2.setPriority(5) clones the static header into m2,
     * and m1 keeps its old priority. Only the payload goes through its own protectedClone, with
     * the new owner.
     */
    public Object protectedClone()
        throws
            CloneNotSupportedException
    {
        m_staticHeaderProtected = true;
        m_dynamicHeaderProtected = true;

        Mgram m = (Mgram)super.clone();
        m.m_payload = (Payload)m_payload.protectedClone(m);

        return m;
    }
    
    /**
     * Always throws; header sharing is set up only through protectedClone, and sideband protection
     * through protectSideband.
     */
    public void protect()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * Delegates to the payload; the headers and their protection flags are untouched.
     */
    public void protectSideband()
    {
        m_payload.protectSideband();
    }
    
    /**
     * Copy-on-write step for the static header; it does nothing when the header is already
     * private. If clone throws, the stack trace is printed and the flag is still cleared, so later
     * writes go to the header object that is still shared.
     */
    private void unprotectStaticHeader()
    {
        if (m_staticHeaderProtected)
        {
            try
            {
                m_staticHeader = (StaticHeader)m_staticHeader.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            m_staticHeaderProtected = false;
        }
    }
    
    /**
     * Same copy-on-write step for the dynamic header, passing this Mgram as owner of the copy; a
     * clone failure is handled the same way as for the static header.
     */
    private void unprotectDynamicHeader()
    {
        if (m_dynamicHeaderProtected)
        {
            try
            {
                m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(this);
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            m_dynamicHeaderProtected = false;
        }
    }

    /**
     * Makes only the static header private; a shared dynamic header stays shared.
     */
    public void unprotectSuccessor()
    {
        unprotectStaticHeader();
    }
    
    
    /**
     * Convenience form for messages read without security objects: sis, mp, csc and the counter
     * are null, and tteTTLConvert is false.
     */
    public void initMgramFromStream(InputStream is) 
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        initMgramFromStream(is, null, null, null, false, null);
    }
    
    /**
     * Reads the parts in wire order and stores each one as soon as it is built, so the static
     * header's type and secure flag are available to choose the dynamic header and payload
     * classes. On the secure path, sis, mp and csc are used depending on the security bits read
     * from the dynamic header.
     */
    public void initMgramFromStream(InputStream is, ISecureInputStream sis, 
    IMessageProtection mp, ClientSecurityContext csc, boolean tteTTLConvert,
    progress.message.msg.StreamUtilCounter sc) throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        m_staticHeader = initStaticHeaderFromStream(is, m_listener, tteTTLConvert, this);
        // type 4 carries no dynamic header or payload
        if (getType() == 4) return;

        // getType above reads m_staticHeader, so the static header has to be assigned before this
        // check and before the dynamic header is read.
        m_dynamicHeader = initDynamicHeaderFromStream(is, m_staticHeader, mp, this);
        m_payload = initPayloadFromStream(
            is,
            sis,
            mp,
            csc,
            m_staticHeader,
            m_dynamicHeader,
            this);
    }
    
    /**
     * Builds a fresh StaticHeader owned by m, with listener ml, and lets it parse itself; a
     * version mismatch propagates as EMgramVersionMismatch.
     */
    public static StaticHeader initStaticHeaderFromStream(
        InputStream is,
        IMgramStatusListener ml,
        boolean tteTTLConvert,
        Mgram m)
        throws IOException, EMgramVersionMismatch
    {
        StaticHeader result = new StaticHeader(ml, m);
        result.initStaticHeaderFromStream(is, tteTTLConvert);
        
        return result;
    }

    /**
     * The static header's secure flag picks the class, and the secure variant also receives mp.
     * Either variant reads itself from the same stream, directly after the static header.
     */
    public static DynamicHeader initDynamicHeaderFromStream(
        InputStream is,
        StaticHeader sh,
        IMessageProtection mp,
        Mgram m)
        throws IOException, EMgramVersionMismatch
    {
        DynamicHeader result = null;

        
        if (sh.isSecure())
        {
            result = new SecureDynamicHeader(m, mp);
            result.initDynamicHeaderFromStream(is);
        } 
        else
        {
            result = new DefaultDynamicHeader(m);
            result.initDynamicHeaderFromStream(is);
        }
        
        return result;
    }

    /**
     * The static header type selects the Payload subclass: 6 flow control, 18 and 19 queue flow
     * control, 3 and 14 ack, 20 nack, -1 error, and any other type the default payload. Type 4
     * returns null before any payload bytes are read, which matches the early return in
     * initMgramFromStream.
     */
    public static Payload initPayloadFromStream(
        InputStream is,
        ISecureInputStream sis,
        IMessageProtection mp,
        ClientSecurityContext csc,
        StaticHeader sh,
        DynamicHeader dh,
        Mgram m)
        throws
            EMgramFormatError,
            IOException
    {
        Payload result = null;
        
        switch(sh.getType())
        {
            case 4:
                return null;
            case 6:
                result = new FlowControlPayload(m);
                break;
            case 18:
            case 19:
                result = new QueueFlowControlPayload(m);
                break;
            case 3:
            case 14:
                result = new AckPayload(m);
                break;
            case 20:
                result = new NackPayload(m);
                break;
            case -1:
                result = new ErrorPayload(m);
                break;
            default:
                result = new DefaultPayload(m);
                break;
        }

        // Decryption runs before verification because decryptSecurePayload fills the payload,
        // whose content the MAC list is built from. It also decrypts the message key in place, and
        // verifyMacs then uses that key for message-key MACs.
        if (sh.isSecure())
        {
            decryptSecurePayload(is, dh, result, sis, mp, csc);
            verifyMacs(mp, csc, sh, dh, result);
        }
        else
        {
            result.initPayloadFromStream(is);
        }

        return result;
    }
    
    public static Mgram unserialize(boolean canBeEncrypted, DataInput in) throws IOException
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void serialize(DataOutput out)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * Picks one of three streams from the security byte. A message-key digest or header-MAC bit
     * first decrypts the message key with the session key, writing the result over the same array.
     * If message-key encryption is also set, the payload is read through sis with a copy of that
     * key. Otherwise session-key encryption reads through sis with the session key, and every
     * remaining case reads plainly from is. Returns p, filled in place.
     */
    private static Payload decryptSecurePayload(
        InputStream is,
        DynamicHeader dh,
        Payload p,
        ISecureInputStream sis,
        IMessageProtection mp,
        ClientSecurityContext csc)
        throws
            ESecurityGeneralException,
            IOException,
            EMgramFormatError
    {
        byte security = dh.getSecurity();
        if (SecurityLogic.isMKeyDigest(security) || SecurityLogic.isMKeyMacHeader(security))
        {
            mp.decryptWithSessionKey(
                dh.getMessageKey(),
                0,
                dh.getSubjKeyLen(),
                dh.getMessageKey(),
                0);        
    
            if (SecurityLogic.isMKeyEncryption(security))
            {
                // The copy holds only the first getSubjKeyLen bytes, so sis receives a key of
                // exactly that length in an array separate from the dynamic header's.
                byte[] copyKey = new byte[dh.getSubjKeyLen()];
                System.arraycopy(
                    dh.getMessageKey(),
                    0,
                    copyKey,
                    0,
                    dh.getSubjKeyLen());
                sis.setMessageKey(copyKey);
                // The decrypting stream is told to expect message length plus pad, the same pad
                // the writer stores through recalculatePad. Example: a length of 21 with a pad of
                // 3 expects 24 bytes.
                sis.bytesExpected(dh.getMessageLength() + dh.getMessagePad());
    
                p.initPayloadFromStream(sis.getInputStream());
                return p;
            }            
        }
        else if (SecurityLogic.isSKeyEncryption(security))
        {
            sis.useSessionKey();
            sis.bytesExpected(dh.getMessageLength() + dh.getMessagePad());
            p.initPayloadFromStream(sis.getInputStream());
            return p;            
        }
        
        p.initPayloadFromStream(is);
        return p;
    }
    
    /**
     * Checks at most one MAC, tested in this order. A session-key digest uses csc's digest key
     * over the payload list. A message-key digest uses the decrypted message key over the payload
     * list. A message-key header MAC covers the first PROTECTED_HEADER_LEN raw static-header
     * bytes. A mismatch throws EIntegrityCompromised, and if none of these bits is set nothing is
     * checked.
     */
    private static void verifyMacs(
        IMessageProtection mp,
        ClientSecurityContext csc,
        StaticHeader sh,
        DynamicHeader dh,
        Payload p)
        throws
            ESecurityGeneralException,
            EIntegrityCompromised
    {
        CryptoInfoLinkedList macLinkedList = null;
        byte security = dh.getSecurity();
        // The payload MAC list is built only for the two digest cases; the header-MAC case passes
        // the raw header instead, so macLinkedList stays null there.
        if (SecurityLogic.isSKeyDigest(security) || SecurityLogic.isMKeyDigest(security))
            macLinkedList = createMacInfoLinkedList(p);
        
        if (SecurityLogic.isSKeyDigest(security))
        {
            byte[] DigestKey = csc.getDigestKey();
            boolean verified =
                mp.verifyMac(
                    DigestKey,
                    0,
                    DigestKey.length,
                    macLinkedList,
                    dh.getDigest(),
                    0,
                    dh.getDigestLen());
            if (!verified) throw new EIntegrityCompromised();
        }
        else if (SecurityLogic.isMKeyDigest(security))
        {
            boolean verified =
                mp.verifyMac(
                    dh.getMessageKey(),
                    0,
                    dh.getSubjKeyLen(),
                    macLinkedList,
                    dh.getDigest(),
                    0,
                    dh.getDigestLen());
            if (!verified) throw new EIntegrityCompromised();
        }
        else if (SecurityLogic.isMKeyMacHeader(security))
        {
            boolean verified =
                mp.verifyMac(
                    dh.getMessageKey(),
                    0,
                    dh.getSubjKeyLen(),
                    sh.getRawHeader(),
                    0,
                    PROTECTED_HEADER_LEN,
                    dh.getDigest(),
                    0,
                    dh.getDigestLen());
            if (!verified) throw new EIntegrityCompromised();
        }
    }
    



    /**
     * MACs the payload list with the given key into a new array of mp.getHashSize() bytes. The
     * size query and the mac call run while holding mp's monitor, so other code that synchronizes
     * on mp cannot use it between them.
     */
    private byte[] calculateMac(byte[] key, IMessageProtection mp)
    throws  ESecurityGeneralException
    {
        CryptoInfoLinkedList macLinkedList = createMacInfoLinkedList(m_payload);

        byte[] result;
        synchronized (mp)
        {
            result = new byte[mp.getHashSize()];
            mp.mac(key,
                   0,
                   key.length,
                   macLinkedList,
                   result,
                   0,
                   result.length);
        }

        return result;
    }
    
    /**
     * Stores as the pad the number of bytes by which mp's output size exceeds the plain payload
     * length. Example: for a 21-byte payload, if getOutputSize(21) returns 24, the pad becomes 3.
     * The pad must be set before the dynamic header is written, because readers add it to the
     * message length to size the encrypted payload.
     */
    private void recalculatePad(
        IMessageProtection mp)
    {
        int length = m_payload.length();
        int newSize = mp.getOutputSize(length);
        m_dynamicHeader.setMessagePad(newSize - length);
    }

    private static CryptoInfoLinkedList createMacInfoLinkedList(Payload p)
    {
        return p.createMacInfoLinkedList();
    }


    /**
     * Only this method, getFlowControlHandle, getAckHandle and getErrorHandle forward to the
     * payload, so what they return depends on the Payload subclass chosen from the type when the
     * message was read. getPTPFlowControlHandle returns null, and the other handle getters throw
     * EAssertFailure.
     */
    public IQueueFlowControlHandle getQueueFlowControlHandle()
    {
        return m_payload.getQueueFlowControlHandle();
    }

    
    public IFlowControlHandle getFlowControlHandle()
    {
        return m_payload.getFlowControlHandle();
    }
    
    public IPTPFlowControlHandle getPTPFlowControlHandle()
    {
        return null;
    }
    
    public IAckHandle getAckHandle()
    {
        return m_payload.getAckHandle();
    }
    
    public synchronized IAckListHandle getAckListHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
        
    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
	public IIDRHandle getIDRHandle()
	{
	    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public IConnectionSyncHandle getConnectionSyncHandle()
	{
	    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
    
    public ITXNRequestHandle getTXNRequestHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IWindowAckHandle getWindowAckHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IBrokerHandle getBrokerHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IJMSClientHandle getJMSClientHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IStateEventHandle getStateEventHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IOperationHandle getOperationHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public final synchronized IBatchHandle getBatchHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IRoutingHandle getRoutingHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IReplicatedMgramHandle getReplicatedMgramHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }    

    /**
     * supportsRouting and supportsOperationHandle both return false, matching getRoutingHandle and
     * getOperationHandle, which throw.
     */
    public boolean supportsRouting()
    {
        return false;
    }
    
    public boolean supportsOperationHandle()
    {
        return false;
    }
    
    public ISaverOpHandle getSaverOpHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IMessageProtection getMessageProtection()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public IErrorHandle getErrorHandle()
    {
        return m_payload.getErrorHandle();
    }
    
    public IMgramConverterHandle getMgramConverterHandle()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public boolean isSecure()
    {
        return m_staticHeader.isSecure();
    }
    
    public boolean isGuarenteed()
    {
        return m_staticHeader.isGuarenteed();
    }
    
    /**
     * The tracking number comes from the payload while the guaranteed flag lives in the static
     * header; setGuarenteed and setReliable update both together.
     */
    public long getGuarenteedTrackingNum()
    {
        return m_payload.getGuarenteedTrackingNum();
    }    

    /**
     * Like the other static-header mutators here, it first makes the header private, so a
     * protectedClone partner keeps its value.
     */
    public void setSuccessor(boolean value)
    {
        unprotectStaticHeader();
        m_staticHeader.setSuccessor(value);
    }


    public byte getSecurity()
    {
        return m_dynamicHeader.getSecurity();
    }

    public int getMessageLength()
    {
        return m_dynamicHeader.getMessageLength();
    }

    public int getBodyLength()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getMessagePad()
    {
        return m_dynamicHeader.getMessagePad();
    }

    /**
     * Writes into the current dynamic header without calling unprotectDynamicHeader, so an Mgram
     * sharing that header through protectedClone sees the new key as well.
     */
    public void setMessageKey(byte[] key)
    {
        m_dynamicHeader.setMessageKey(key);
    }

    public byte[] getMessageKey()
    {
        return m_dynamicHeader.getMessageKey();
    }


    public int getDestinationAddressFormat()
    {
        return m_staticHeader.getDestinationAddressFormat();
    }
    
    public byte[] getDestinationAddress()
    {
        return m_payload.getDestinationAddress();
    }
    
    /**
     * The format goes to the static header and the address bytes to the payload, so one call keeps
     * the two consistent.
     */
    public void setDestinationAddress(byte[] address, int daf)
    {
        unprotectStaticHeader();
        m_staticHeader.setDestinationAddressFormat(daf);
        m_payload.setDestinationAddress(address);
    }

    public int getSourceAddressFormat()
    {
        return m_staticHeader.getSourceAddressFormat();
    }

    public int getRequestReplyFieldType()
    {
        return m_staticHeader.getRequestReplyFieldType();
    }

    public byte getType()
    {
        return m_staticHeader.getType();
    }

    public void setType(byte type)
    {
        unprotectStaticHeader();
        m_staticHeader.setType(type);
    }

    /**
     * Both headers are made private before their sync calls, so a protectedClone partner's headers
     * are not touched; the payload is synced as it is.
     */
    public void sync()
    {
        unprotectStaticHeader();
        unprotectDynamicHeader();
        m_staticHeader.sync();
        m_dynamicHeader.sync();
        m_payload.sync();
    }


    public boolean hasTxn()
    {
        return m_staticHeader.hasTxn();
    }
    
    public boolean isTransactionalPublish()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public void setTxnPublish(int tid, int txnseq)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }    

    public int getTxnPublishTid()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getTxnPublishTidSeqNo()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public long getSequenceNumber()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setSequenceNumber(long sequence_number)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setAckNoReply(boolean value)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isAckNoReply()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public int getChannel()
    {
        return m_staticHeader.getChannel();
    }

    public void setChannel(int channel)
    {
        unprotectStaticHeader();
        m_staticHeader.setChannel(channel);
    }
    
    public boolean isPostSV22()
    {
        return m_staticHeader.isPostSV22();
    }
    
    public boolean hasSessionVer()
    {
        return m_staticHeader.hasSessionVer();
    }

    /**
     * Writes through without calling unprotectStaticHeader, so a static header still shared
     * through protectedClone changes for both Mgram objects.
     */
    public void setSessionVer(byte version)
    {
        m_staticHeader.setSessionVer(version);
    }

    public void setSenderID(long id)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public long getSenderID()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public boolean isFromDB()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setFromDB(boolean value)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    
    public Object getLogEvent() 
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public void setLogEvent(Object event)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }    

    public boolean isReply()
    {
        return m_staticHeader.isReply();
    }
    
    public boolean isRequest()
    {
        return m_staticHeader.isRequest();
    }

    public boolean isSend()
    {
        return m_staticHeader.isSend();
    }

    public byte getPriority()
    {
        return m_staticHeader.getPriority();
    }
    
    /**
     * Returns null when there is no payload, for example after reading a type 4 message;
     * getDynamicHeader below behaves the same way for its part.
     */
    public byte[] getPayload()
    {
        if (m_payload != null)
        {
            return m_payload.toByteArray();
        }
        return null;
    }
    
    public byte[] getDynamicHeader()
    {
        if (m_dynamicHeader != null)
        {
            return m_dynamicHeader.toByteArray();
        }
        return null;
    }
    
    public int getRouteLimit()
    {
        return m_staticHeader.getRouteLimit();
    }
    
    public void setRouteLimit(int routeLimit)
    {
        unprotectStaticHeader();
        m_staticHeader.setRouteLimit(routeLimit);
    }
    
    public boolean isSuccessor()
    {
        return m_staticHeader.isSuccessor();
    }
    
    public boolean isJMSPersistent()
    {
        return m_staticHeader.isJMSPersistent();
    }
    
    /**
     * Both checks compare only the static header's type byte, so any other type answers false to
     * both.
     */
    public boolean isPubSub()
    {
        return this.getType() == 2;
    }
    
    public boolean isPTP()
    {
        return this.getType() == 12;
    }
    
    public int getReplyPriority()
    {
        return m_payload.getReplyPriority();
    }
    
    public void setReplyPriority(int priority)
    {
        m_payload.setReplyPriority(priority);
    }
    
    /**
     * A TTE of zero counts as no TTE here; removeTTE goes through enableTTE(false) rather than
     * storing zero.
     */
    public boolean isTTE()
    {
        return m_staticHeader.getTTE() != 0;
    }
    
    public long getTTE()
    {
        return m_staticHeader.getTTE();
    }
    
    public void setTTE(long time)
    {
        unprotectStaticHeader();
        m_staticHeader.setTTE(time);
    }
    
    public void removeTTE()
    {
        unprotectStaticHeader();
        m_staticHeader.enableTTE(false);
    }
    
    public void setDiscardable(boolean value)
    {
        unprotectStaticHeader();
        m_staticHeader.setDiscardable(value);
    }
    
    public boolean isDiscardable()
    {
        return m_staticHeader.isDiscardable();
    }
    
    public final void setRejectable(boolean rejectable)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * isRejectable and isInstrumented always return false, while their setters throw
     * EAssertFailure.
     */
    public final boolean isRejectable()
    {
        return false;
    }

    public final synchronized void setInstrumented(boolean instrumented)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public final synchronized boolean isInstrumented()
    {
        return false;
    }
    
    public void setJMSPersistent(boolean value)
    {
        unprotectStaticHeader();
        m_staticHeader.setJMSPersistent(value);
    }
    
    public void setSecurityAttribute(byte value)
    {
        m_dynamicHeader.setSecurityAttributeByte(value);
    }
    
    /**
     * Makes both headers private, sets the secure flag, then replaces the dynamic header with the
     * object returned by getSecureDynamicHeader(mp). The read path picks the same kind of header
     * from the same flag. setMgramNonSecure below reverses both steps.
     */
    public void setMgramSecure(IMessageProtection mp)
    {
        unprotectStaticHeader();
        unprotectDynamicHeader();
        m_staticHeader.setMgramSecure(true);                 
        m_dynamicHeader =
            m_dynamicHeader.getSecureDynamicHeader(mp);
    }
    
    public void setMgramNonSecure()
    {
        unprotectStaticHeader();
        unprotectDynamicHeader();
        m_staticHeader.setMgramSecure(false);
        
        m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader();
    }
    
    public void setPriority(byte value)
    {
        unprotectStaticHeader();
        m_staticHeader.setPriority(value);
    }


    public boolean hasSubject()
    {
        return m_payload.hasSubject();
    }
    
    public ISubject getSubject()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public byte getSubjectFormat()
    {
        // The subject format reuses the destination address format from the static header,
        // narrowed to a byte.
        return (byte)m_staticHeader.getDestinationAddressFormat();
    }
    
    public void setSubject(String subject)
    {
        m_payload.setSubject(subject);
    }
    
    public void setSubject(String subject, int format)
    {
        throw new EAssertFailure("INVALID OPERATION.");
    }
    
    public void setSubject(ISubject subject, int format)
    {
        throw new EAssertFailure("INVALID OPERATION.");
    }

    public boolean hasBody()
    {
        return m_payload.hasBody();
    }
    
    /**
     * A null body is passed on with length 0.
     */
    public void setBody(byte[] body) 
    {
        if (body != null)
        {
            setBody(body, body.length);
        }
        else
        {
            setBody(body, 0);
        }
    }
    
    public void setBody(byte[] body, int length)
    {
        m_payload.setBody(body, length);
    }
    
    public int getPayloadLength()
    {
        // Returns -1 for a missing payload, which keeps it apart from an empty payload whose
        // length is 0.
        if (m_payload == null) return -1;
        return m_payload.length();
    }
    
    public void setSidebandData(ISidebandData sd)
    {
        m_payload.setSidebandData(sd);
    }
    
    public ISidebandData getSidebandData()
    {
        return m_payload.getSidebandData();
    }
    
    /**
     * Delegates to getSidebandData; no separate read-only view is built here.
     */
    public ISidebandData getSidebandDataReadOnly()
    {
        return this.getSidebandData();
    }
    
    public boolean hasSidebandData()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public void createSidebandDataIfNeeded()
    {
        m_payload.createSidebandDataIfNeeded();
    }
    
    public String getRouting()
    {
        // The cast requires the sideband object to be this package's SidebandData; any other
        // ISidebandData implementation raises ClassCastException. A null sideband gives null
        // routing.
        SidebandData sd = (SidebandData)this.getSidebandData();
        if (sd != null)
        {
            return sd.getRouting();
        }
        return null;
    }
    
    /**
     * Returns true only when the routing names a non-empty node that differs from localNodeName.
     * Example: routing "B" with local "A" gives true, while routing "A", "" or null gives false.
     */
    public boolean forRemoteNode(String localNodeName)
    {
        String node = this.getRouting();
        if ((node == null) || node.equals(localNodeName) || node.equals(""))
        {
            return false;
        }
        return true;
    }
    
    public String getCorrectedRemoteNode(String localNodeName)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public byte[] getRawBody()
    {
        return m_payload.getRawBodyBuffer();
    }
    
    public boolean hasID()
    {
        return m_staticHeader.hasID();
    }

    /**
     * Sets the ID presence flag in the static header and stores the bytes in the payload. clearID
     * below calls only the payload and leaves the static header's flag alone.
     */
    public void setID(byte[] value)
    {
        unprotectStaticHeader();
        m_staticHeader.enableID();
        m_payload.setID(value);
    }
    
    public byte[] getID()
    {
        return m_payload.getID();
    }


    public void clearID()
    {
        m_payload.clearID();
    }
    
    /**
     * Both parts are cleared together so the address formats and the address bytes stay
     * consistent.
     */
    public void clearAddresses()
    {
        unprotectStaticHeader();
        m_staticHeader.clearAddresses();
        m_payload.clearAddresses();
    }


    public void setRequestReplySend()
    {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(RRS_SEND);
    }

    public void setRequestReplyReply()
    {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(RRS_REPLY);
    }

    public void setGuarenteed(long tracking)
    {
        unprotectStaticHeader();
        m_staticHeader.setGuarenteed(true);
        m_payload.setGuarenteed(tracking);
    }
    
    /**
     * Clears the guaranteed flag and stores tracking number 0 in the payload.
     */
    public void setReliable()
    {
        unprotectStaticHeader();
        m_staticHeader.setGuarenteed(false);
        m_payload.setGuarenteed(0L);
    }

    /**
     * The flag goes in the static header and the id in the payload; removeTxn below clears only
     * the flag and does not call the payload.
     */
    public void setTxn(int tid)
    {
        unprotectStaticHeader();
        m_staticHeader.setTxn(true);
        m_payload.setTxn(tid);
    }
    
    public int getTxnId()
    {
        return m_payload.getTxnId();
    }
    
    public void removeTxn()
    {
        unprotectStaticHeader();
        m_staticHeader.setTxn(false);
    }
    
    public void setRequest(long tracking, String subject)
    {
        throw new EAssertFailure("INVALID OPERATION.");
    }


    public int serializedLength()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int memoryLength()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Does nothing in this class.
     */
    public void saveMemory()
    {
    }
    
    public int networkLength()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }


    public ISubject getReplySubject()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * The reply-to format is kept in the payload, unlike the destination address format, which
     * lives in the static header.
     */
    public byte[] getReplyToAddress()
    {
        return m_payload.getReplyToAddress();
    }

    public int getReplyToAddressFormat()
    {
        return m_payload.getReplyToAddressFormat();
    }

    public void setReplyToAddressFormat(int type)
    {
        m_payload.setReplyToAddressFormat(type);
    }

    public String getReplyToAddressString()
    {
        return m_payload.getReplyToAddressString();
    }

    public void setReplyToString(String value)
    {
        m_payload.setReplyToString(value);
    }

    public void setReply(IMgram nm)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getReplyFormat()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));

    }

    public void setReplyFormat(int format)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));

    }

    /**
     * Accepts any int; setRequestReplySend and setRequestReplyReply pass the RRS constants.
     */
    public void setRequestReplyType(int type)
    {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(type);
    }

    /**
     * Both the static header and the payload must allow reply tracking, otherwise ENoTrackingNum
     * is thrown. Example: for a 20-byte destination address the int is read at offset 16.
     */
    public int getReplyTracking() throws ENoTrackingNum
    {
        if (!m_staticHeader.canHaveReplyTracking())
            throw new ENoTrackingNum();
        if (!m_payload.canHaveReplyTracking())
            throw new ENoTrackingNum();

        // tracking number is the last 4 bytes of the address
        int p;
        byte[] address = m_payload.getDestinationAddress();
        p = address.length - 4;
        return ArrayUtil.readInt(address, p);
    }
    
    /**
     * Makes no capability check; the reply-to address must be non-null and at least four bytes
     * long for the read at length minus 4.
     */
    public int getReplyToAddressTracking() throws ENoTrackingNum
    {
        int p;
        byte[] address = m_payload.getReplyToAddress();
        p = address.length - 4;
        return ArrayUtil.readInt(address, p);
    }


    /**
     * Forwards to writeMgramToStream with tteTTLConvert true, and does not pass ctx on.
     */
    public void writeMgramToNetworkStream(
        OutputStream os,
        ClientSecurityContext csc,
        ISecureOutputStream sos,
        IMessageProtection mp,
        MgramDeliveryContext ctx)
        throws IOException
    {
        writeMgramToStream(os, csc, sos, mp, true);
    }
    
    public void writeMgramToNetworkStream(
        OutputStream os,
        int channel,
        ClientSecurityContext csc,
        ISecureOutputStream sos,
        IMessageProtection mp,
        MgramDeliveryContext ctx)
        throws IOException
    {
    }

    public void writeMgramToStream(OutputStream os)
        throws IOException
    {
        writeMgramToStream(os, null, null, null, false);
    }
    
    public void writeMgramToStream(OutputStream os, boolean tteTTLConvert)
        throws IOException
    {
        writeMgramToStream(os, null, null, null, tteTTLConvert);
    }

    /**
     * Follows the same order as initMgramFromStream: static header, an early stop for type 4, then
     * dynamic header and payload. The digest and pad in the dynamic header are computed from the
     * payload, so the payload must be complete before this call.
     */
    public void writeMgramToStream(
        OutputStream os,
        ClientSecurityContext csc,
        ISecureOutputStream sos,
        IMessageProtection mp,
        boolean tteTTLConvert)
        throws IOException
    {
        writeStaticHeaderToStream(os, tteTTLConvert);
        if (m_staticHeader.getType() == 4) return;

        writeDynamicHeaderToStream(os, csc, mp, null);
        writePayloadToStream(os, sos);
    }

    public void writeStaticHeaderToStream(
        OutputStream os,
        boolean tteTTLConvert)
        throws IOException
    {
        m_staticHeader.writeToStream(os, -1, tteTTLConvert);        
    }
    
    public void writeDynamicHeaderToStream(
        OutputStream os,
        ClientSecurityContext csc,
        IMessageProtection mp,
        MgramDeliveryContext ctx)
        throws IOException
    {
        // For a secure message with the session-key digest bit, the payload MAC is computed with
        // csc's digest key and stored in the dynamic header before it is written, so the reader's
        // verifyMacs can compare it. The pad is recalculated for every secure message.
        if (isSecure())
        {

            if (SecurityLogic.isSKeyDigest(getSecurity()))
            {
                byte[] sessionKey = csc.getSessionKey();
                byte[] key = new byte[sessionKey.length];
                System.arraycopy(sessionKey, 0, key, 0, sessionKey.length);
                byte[] mac = calculateMac(csc.getDigestKey(), mp);
                m_dynamicHeader.setMessageDigest(mac);
            }

            recalculatePad(mp);
            m_dynamicHeader.writeToStream(os, mp);
        } 
        else
        {
            m_dynamicHeader.writeToStream(os);
        }
    }

    public void writePayloadToStream(
        OutputStream os,
        ISecureOutputStream sos)
        throws IOException
    {
        // Only session-key encryption sends the payload through sos, and the flush pushes the
        // encrypted bytes out before returning. Every other case, including secure messages
        // without that bit, writes the payload straight to os.
        if (isSecure())
        {
            if (SecurityLogic.isSKeyEncryption(getSecurity()))
            {
                sos.useSessionKey();

                OutputStream ios = sos.getOutputStream();
                m_payload.writeToStream(ios);
                ios.flush();
            } 
            else
            {
                m_payload.writeToStream(os);
            }
        } 
        else
        {
            m_payload.writeToStream(os);
        }
    }    
    
    /**
     * Joins the static header, dynamic header and payload bytes in wire order. Example: parts of
     * 10, 6 and 20 bytes give a 36-byte array with the dynamic header at offset 10 and the payload
     * at offset 16. All three parts must be non-null here, unlike getPayload and getDynamicHeader,
     * which return null.
     */
    public byte[] toByteArray()
    {
        byte[] staticHeader = m_staticHeader.toByteArray();
        byte[] dynamicHeader = m_dynamicHeader.toByteArray();
        byte[] payload = m_payload.toByteArray();
        
        int staticLength = staticHeader.length;
        int dynamicLength = dynamicHeader.length;
        int payloadLength = payload.length;
        int totalLength = staticLength + dynamicLength + payloadLength;
        
        byte[] newByteArray = new byte[totalLength];
        System.arraycopy(staticHeader, 0, newByteArray, 0, staticLength);
        System.arraycopy(dynamicHeader, 0, newByteArray, staticLength, dynamicLength);
        System.arraycopy(payload, 0, newByteArray, staticLength + dynamicLength, payloadLength);
        
        return newByteArray;
    }
    


    public byte getVersion()
    {
        return m_staticHeader.getVersion();
    }
    
    public byte getSessionVersion()
    {
        return m_staticHeader.getSessionVersion();
    }
    
    /**
     * Writes through without calling unprotectStaticHeader, so the change is visible through any
     * Mgram sharing the static header.
     */
    public void setPostV22()
    {
        m_staticHeader.setPostV22(true);
    }
    
    /**
     * Package-private; makes the static header private first, like the other mutators.
     */
    void setVersion(byte version)
    {
        unprotectStaticHeader();
        m_staticHeader.setVersion(version);
    }
    
    /**
     * Stores any int, with no check that it is one of the status constants.
     */
    public void setStatus(int value)
    {
        m_status = value;
    }
    
    public int getStatus()
    {
        return m_status;
    }

    /**
     * Starts from an Mgram with no parts, then fills them from the stream, except that a type 4
     * message gets only a static header. The status stays PAYLOAD_INITIALIZED from the
     * constructor.
     */
    public static Mgram createMgram(
        InputStream is,
        byte[] buffer,
        ISecureInputStream sis,
        IMessageProtection mp,       
        ClientSecurityContext csc,
        boolean tteTTLConvert)
        throws
            IOException,
            EMgramVersionMismatch,
            EMgramFormatError
    {
        Mgram mgram = new Mgram(false);
        mgram.initMgramFromStream(is, sis, mp, csc, tteTTLConvert, null);
        
        return mgram;
    }
    
    public void dump(){throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));}

    public ObjectInput getPayloadInputStreamHandle(){throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));}

    public ObjectOutput getPayloadOutputStreamHandle(){throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));}

    public void writeMgramToStreamNonSecure(OutputStream os,boolean tteTTLConvert,
                                            MgramDeliveryContext ctx)
        throws IOException
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void writeMgramToNetworkStreamNonSecure(OutputStream os, int channel,
                                                   boolean tteTTLConvert,
                                                   MgramDeliveryContext ctx)
        throws IOException
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void initMgramFromStreamNonSecure(
        byte version,
        InputStream is,
        boolean tteTTLConvert, 
        progress.message.msg.StreamUtilCounter sc) throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setEnqueuedSize(int size)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getEnqueuedSize()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isEnqueuedSizeSet()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void removeEnqueuedSize()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean contains(Object obj){throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));}

    public synchronized void setLimiterSizeIncrement(int size)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void markLimiterSize()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getLimiterSize()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isNonPersistentReplicated() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

    public boolean requiresXOnceDelivery() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

    public void setNonPersistentReplicated(boolean value) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

    public boolean hasUndeliveredDestination() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

    public void setUndeliveredDestination(boolean value)
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

    public boolean isQueueMessage() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    /**
     * Returns false, and the stream version and flag accessors below throw, so callers that check
     * this first avoid calling them.
     */
    public boolean hasStreamVersion() 
    {
        return false;
    }
    
    public byte getStreamVersion() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public byte getStreamFlags() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setStreamVersion(byte vers) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setStreamFlags(byte flags) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setCompressionEnabled(boolean b)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public boolean isCompressionEnabled()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    public byte getCompressionId() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setCompressionId(byte vers) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setNoOutqueueExpire(boolean value) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public boolean getNoOutqueueExpire() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public byte getReenqueueCount() 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }
    
    public void setReenqueueCount(byte reenqueues) 
    { 
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
    }

	/**
	 * No state is kept: setDeliveryCancelled does nothing, and isDeliveryCancelled returns false
	 * even after it is called.
	 */
	public void setDeliveryCancelled() {}
	public boolean isDeliveryCancelled() { return false; }
}
