package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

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
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

public final class Mgram
    implements Cloneable,
    IMgram,
    IMgramConverterHandle,
    IBrokerHandle,
    IJMSClientHandle
{

    private static final boolean DEBUG_TRACE_DATA = false;
    
    /**
     * The leading static-header bytes covered by the message-key header MAC.
     */
    final static int PROTECTED_HEADER_LEN = 8;


/*
*****************************************************************************************
********************************** Constants (Public)***********************************
*****************************************************************************************
*/    

    // Request/reply field types
    public static final int RRS_SEND    = 0;
    public static final int RRS_REQUEST = 2;
    public static final int RRS_REPLY   = 3;

    // Address formats
    static final int AF_NONE   = 0;
    static final int AF_STRING = 1;
    static final int AF_FIXED  = 2;
    static final int AF_VAR    = 3;

    // Initialization status values
    static final int UNINITIALIZED_STATUS       = 0;
    static final int STATIC_HEADER_INITIALIZED  = 1;
    static final int DYNAMIC_HEADER_INITIALIZED = 2;
    static final int PAYLOAD_INITIALIZED        = 3;

    static final int ID_LEN = 16;

    public static final byte CURR_VERSION = 25;

    static final int s_mgramMemSize = MemoryUtil.estimateBaseSize(Mgram.class);
	
/*
*****************************************************************************************
************************************** Variables ****************************************
*****************************************************************************************
*/
    
    private int                     m_status                  = UNINITIALIZED_STATUS;
    private IMgramStatusListener    m_listener                = null;
    private byte[]                  m_staticHeader            = null;
    private DynamicHeader           m_dynamicHeader           = null;
    private byte[]                  m_dynamicHeaderCache      = null;
    private Payload                 m_payload                 = null;
    private byte[]                  m_payloadCache            = null;
    private int                     m_dynamicHeaderMemLen     = -1;
    private int                     m_payloadMemLen           = -1;
    private boolean                 m_staticHeaderProtected   = false;
    private long                    m_senderID                = -1;
    private long                    m_sequenceNumber;
    private Object                  m_logEvent;
    private boolean                 m_fromDb;
    private boolean                 m_ack_noreply;
    // For txn publishes 
    private int                     m_txnpublish_tid;
    private int                     m_txnpublish_tidseq;
    private boolean                 m_txnPublishFromLog;
    private boolean                 m_dbSaveRequested;
    private boolean                 m_dbSaved;
    private byte                    m_sessionVer              = 32;
    private boolean                 m_isTTE_TTL               = false;
    private long                    m_tte                     = 0;
    private IMgram                  m_nextInTxn;
    private boolean 				m_enqueuedSizeSet 		  = false;
	private int     				m_enqueuedSize;

    //*************************************************************************
    // Create a mgram with a static header, dynamic header and payload.
    //*************************************************************************
    public Mgram(boolean initialize)
    {
        // With initialize false every part stays null. The mgram is expected to be filled from a
        // stream or by the setters before use.
        m_listener = null;
        if (initialize) {
            m_staticHeader  = StaticHeader.getDefaultByteArray();
            m_dynamicHeader = new DefaultDynamicHeader(this);
            m_payload       = new DefaultPayload(this);
        }
		// The status is set to fully initialized even when initialize is false.
		setStatus(PAYLOAD_INITIALIZED);
    }

    void setStatusListener(IMgramStatusListener listener)
    {
        m_listener = listener;
    }

    public void setStaticHeader(final byte[] sh)
    {
        m_staticHeader          = sh;
        m_staticHeaderProtected = false;
    }

    public void setDynamicHeader(final DynamicHeader dh)
    {
        m_dynamicHeader = dh;
    }

    public void setPayload(final Payload p)
    {
        m_payload         = p;

        // Clear the cache when a payload object is set
        m_payloadCache    = null;
    }

    //*************************************************************************
    // Create a Mgram from a byte array.  It inititializes a mgram fully from
    // a byte array w/ no added fluff.
    //
    // @param value Byte array data to initialize a mgram from.
    // @throws IOException If one is returned from the input stream initialzing method.
    // @throws EMgramVersionMismatch Throws this exception if the data found in byte array is for an earlier of later version.
    // @throws EMgramFormatError
    //*************************************************************************
    Mgram(final byte[] value)
        throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        m_listener = null;
        initMgramFromStream(new ByteArrayInputStream(value));
    }

    //*************************************************************************
    // Make a deep copy of a mgram.
    //*************************************************************************
    public synchronized Object clone()
		throws CloneNotSupportedException
    {
        Mgram m = (Mgram) super.clone();

        if (m_dynamicHeader != null) {
            m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
        }

        if (m_payload != null) {
            m.m_payload = (Payload) m_payload.clone(m);
        }

        if (m_staticHeader != null) {
            // Copy the static header
            m.m_staticHeader = new byte[m_staticHeader.length];
            System.arraycopy(m_staticHeader, 0, m.m_staticHeader, 0, m_staticHeader.length);
        }

        if (m_dynamicHeaderCache != null) {
            // Copy the cached dynamic header
            m.m_dynamicHeaderCache = new byte[m_dynamicHeaderCache.length];
            System.arraycopy(m_dynamicHeaderCache, 0, m.m_dynamicHeaderCache, 0, m_dynamicHeaderCache.length);
        }

        if (m_payloadCache != null) {
            // Copy the cached payload
            m.m_payloadCache = new byte[m_payloadCache.length];
            System.arraycopy(m_payloadCache, 0, m.m_payloadCache, 0, m_payloadCache.length);
        }

        m.m_staticHeaderProtected = false;
        return m;
    }

    //*************************************************************************
    // Make a "shallow clone" of this mgram.  In this mgram, there are two
    // direct references that get cloned:  m_dynamicHeader, and m_payload.
    //*************************************************************************
    public synchronized Object shallowClone()
		throws CloneNotSupportedException
    {
        Mgram m = (Mgram) super.clone();

        if (m_dynamicHeader != null) {
            m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.shallowClone(m);
        }

        if (m_payload != null) {
            m.m_payload = (Payload) m_payload.shallowClone(m);
        }

        return m;
    }

    /**
     * The clone and this mgram share the static header and are both marked protected. Whichever
     * modifies it first copies it through unprotectStaticHeader.
     */
    public synchronized Object protectedClone()
		throws CloneNotSupportedException
    {
        Mgram m = (Mgram) super.clone();
        m.m_staticHeaderProtected = true;

        if (m_dynamicHeader != null) {
            m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.protectedClone(m);
        }

        if (m_payload != null) {
            m.m_payload = (Payload) m_payload.protectedClone(m);
        }

        protect();

        return m;
    }

    //*************************************************************************
    // Protects this mgram from having its contents changed.  This is typically
    // done when this mgram is to be sent to other locations whereas those
    // locations may modify this mgram.  Protecting this mgram prevents that
    // so that the mgram may be sent to more subsequent listeners without
    // changing the intended contents.
    //*************************************************************************
    public synchronized void protect()
    {
        m_staticHeaderProtected = true;

        if (m_dynamicHeader != null) {
            m_dynamicHeader.protect();
        }

        if (m_payload != null) {
            m_payload.protect();
        }
    }

    //*************************************************************************
    // Pulls apart the static header array.  If the boolean variable
    // m_staticHeaderProtected is false, we already have our own copy
    // of the header and no work is necessary here.
    //*************************************************************************
    private void unprotectStaticHeader()
    {
        if (m_staticHeaderProtected) {
            if (m_staticHeader != null) {
                final byte[] staticHeader = new byte[m_staticHeader.length];
                System.arraycopy(m_staticHeader, 0, staticHeader, 0, m_staticHeader.length);
                m_staticHeader = staticHeader;
            }
            m_staticHeaderProtected = false;
        }
    }

    //*************************************************************************
    // This method is called when another mgram has this mgram as a predecessor.
    // When this method is invoked, we can deduce that the Static Header is
    // going to be modified (to indicate this mgram has a successor).  If
    // this header is protected, we need to pull it apart before any changes are
    // made to it.
    //*************************************************************************
    public synchronized void unprotectSuccessor()
    {
        unprotectStaticHeader();
    }

    //*************************************************************************
    // Constructs the mgram from a stream.
    //
    // @param is Stream of data to init the mgram with.
    // @throws IOException If an error is returned from the input stream.
    // @throws EMgramVersionMismatch Throws if the mgram found in the stream is an earlier or later version.
    // @throws EMgramFormatError Throws for a general mgram format error.
    //*************************************************************************
    public void initMgramFromStream(final InputStream is)
        throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // call the init method with no security objects.
        initMgramFromStream(is, null, null, null, false, null);
    }

	//*************************************************************************
	// Constructs the mgram from a stream.
	//
	// @param is Stream with the mgram data to init this mgram with.
	// @throws IOException If an error is returned from the input stream constructing.
	// @throws EMgramVersionMismatch Throws if the mgram found in the stream is an earlier or later version.
	// @throws EMgramFormatError Throws for a general mgram format error.
	//*************************************************************************
	public void initMgramFromStream(InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									boolean tteTTLConvert,
									StreamUtilCounter sc)
		throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		if (sc != null) {
			sc.resetCounter();
		}
		// Initialize the static header
		initStaticHeaderFromStream(is, m_listener, tteTTLConvert);

		// Session frame mgrams don't have payloads or dynamic headers
		if (getType() == 4) {
			return;
		}
		initRemainingMgram(is, sis, mp, csc, sc);
	}

	//*************************************************************************
	// Constructs the mgram from a stream.
	//
	// @param version byte specifying the version of the mgram
	// @param is Stream with the mgram data to init this mgram with.
	// @throws IOException If an error is returned from the input stream constructing.
	// @throws EMgramVersionMismatch Throws if the mgram found in the stream is an earlier or later version.
	// @throws EMgramFormatError Throws for a general mgram format error.
	//*************************************************************************
	public void initMgramFromStream(byte version,
									InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									boolean tteTTLConvert,
									StreamUtilCounter sc)
		throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		if (sc != null) {
			sc.resetCounter();
		}
		// Initialize the static header
		initStaticHeaderFromStream(version, is, m_listener, tteTTLConvert);

		// Session frame mgrams don't have payloads or dynamic headers
		if (getType() == 4) {
			return;
		}
		initRemainingMgram(is, sis, mp, csc, sc);
	}

	public void initMgramFromStreamNonSecure(byte version,
											 InputStream is,
											 boolean tteTTLConvert,
											 StreamUtilCounter sc)
		throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		if (sc != null) {
			sc.resetCounter();
		}
		// Initialize the static header
		initStaticHeaderFromStream(version, is, m_listener, tteTTLConvert);

		// Session frame mgrams don't have payloads or dynamic headers
		if (getType() == 4) {
			return;
		}
		initRemainingMgramNonSecure(is, sc);
	}

	private void initRemainingMgram(InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									StreamUtilCounter sc)
		throws EMgramVersionMismatch, EMgramFormatError, IOException
	{
		boolean isSecure = StaticHeader.isSecure(m_staticHeader);

		// Initialize the dynamic header
		m_dynamicHeader = initDynamicHeaderFromStream(is, isSecure, mp, this);

		// Initialize the payload
		m_payload = initPayloadFromStream(is, sis, mp, csc, m_staticHeader, m_dynamicHeader, this, sc);
	}

	private void initRemainingMgramNonSecure(InputStream is,
											 StreamUtilCounter sc)
		throws EMgramVersionMismatch, EMgramFormatError, IOException
	{
		boolean isSecure = StaticHeader.isSecure(m_staticHeader);

		// Initialize the dynamic header
		m_dynamicHeader = initDynamicHeaderFromStream(is, isSecure, null, this);

		// Initialize the payload
		m_payload = initPayloadFromStream(is, null, null, null, m_staticHeader, m_dynamicHeader, this, sc);
	}
	
	public void initStaticHeaderFromStream(InputStream is,
										   IMgramStatusListener ml,
										   boolean tteTTLConvert)
		throws IOException, EMgramVersionMismatch
	{
		// -1 means the version byte is read from the stream
		initStaticHeaderFromStream((byte) -1, is, ml, tteTTLConvert);
	}
	
	private void initStaticHeaderFromStream(byte version,
											InputStream is,
											IMgramStatusListener ml,
											boolean tteTTLConvert)
		throws IOException, EMgramVersionMismatch
	{
		int offset = 0;

		// Create the static header byte array
		m_staticHeader = new byte[StaticHeader.HEADER_LEN];

		// reading from stream
		readDataUpdateStatusVersion(is, ml, offset, version);
		// Type 4 frames skip the version check. Every other type must carry exactly CURR_VERSION,
		// or EMgramVersionMismatch is thrown.
		validateVersion();

		// Handle loading of Session Frame mgrams encountered in the stream.
		// Their static header, which has already been read in, has a
		// different format than other mgrams.  They also don't have any
		// additional headers to read in.
		if (StaticHeader.getType(m_staticHeader) == 4) {
			// optionally read in a sessionVer byte
			if(StaticHeader.hasSessionVer(m_staticHeader)) {
				m_sessionVer = StreamUtil.readByte(is);
			}

			return;
		}

		populateTTE(tteTTLConvert);
	}

	/**
	 * With version -1 the first header byte comes from the stream. Otherwise that byte is skipped
	 * in the stream and the supplied version is stamped in after the other 19 bytes are read.
	 */
	private void readDataUpdateStatusVersion(InputStream is,
											  IMgramStatusListener ml,
											  int offsetParam,
											  byte version)
		throws IOException
	{
		int offset = offsetParam;
		// Read the version byte from the stream
		if (version == -1) {
			if (ml != null) {
				ml.setStatus((byte) UNINITIALIZED_STATUS);
			}

			StreamUtil.readBytes(is, m_staticHeader, offset, 1);
		}

		offset++;

		// Notify listeners of our static header version
		if (ml != null) {
			ml.setStatus((byte) STATIC_HEADER_INITIALIZED);
		}

		// Read the rest of the static header
		StreamUtil.readBytes(is,
							 m_staticHeader,
							 offset,
							 StaticHeader.HEADER_LEN - offset);

		// if we are supplied with a version, set it...
		if (version != -1) {
			StaticHeader.setVersion(version, m_staticHeader);
		}
	}

	/**
	 * When tteTTLConvert is set, a TTE read from the stream is treated as relative and made
	 * absolute on arrival. For example, 5000 read at time 1000000 becomes 1005000.
	 */
	private void populateTTE(boolean tteTTLConvert)
	{
		if (StaticHeader.hasTTE(m_staticHeader)) {
            if(tteTTLConvert) {
                long ttl = StaticHeader.getTTE(m_staticHeader);
                ttl = ttl + System.currentTimeMillis();
                StaticHeader.setTTE(ttl, m_staticHeader);
                m_isTTE_TTL = false;
            }
		}
	}

	private void validateVersion()
		throws EMgramVersionMismatch
	{
		// Validate the mgram version with our version, throwing an
		// exception if this mgram versions different than us.

		if ((StaticHeader.getType(m_staticHeader) != 4)
			&& (StaticHeader.getVersion(m_staticHeader) != CURR_VERSION)) {
			throw new EMgramVersionMismatch(StaticHeader.getVersion(m_staticHeader));
		}
	}

	public static DynamicHeader initDynamicHeaderFromStream(InputStream is,
															boolean isSecure,
															IMessageProtection mp,
															Mgram m)
		throws IOException, EMgramVersionMismatch
	{
		DynamicHeader result = null;

		// Create the dynamic header
		if (isSecure) {
			result = new SecureDynamicHeader(m, mp);
			result.initDynamicHeaderFromStream(is);
		} else {
			result = new DefaultDynamicHeader(m);
			result.initDynamicHeaderFromStream(is);
		}

		return result;
	}

	private Payload getPayloadObject(byte type)
	{
        return MgramCreator.getPayloadObject(type, this);
	}

	public static Payload initPayloadFromStream(InputStream is,
												ISecureInputStream sis,
												IMessageProtection mp,
												ClientSecurityContext csc,
												byte[] staticHeader,
												DynamicHeader dh,
												Mgram m,
												StreamUtilCounter sc)
		throws EMgramFormatError,
			   IOException
	{
		// Initialize payload based on previously retrieved type
		Payload result = MgramCreator.getPayloadObject(StaticHeader.getType(staticHeader), m);

		// Now init payload from stream
		if (!StaticHeader.isSecure(staticHeader) || sis == null || mp == null || csc == null) { // unsecure
			// The payload is read as plain data if any security object is missing, even when the
			// header is flagged secure.
			result.initPayloadFromStream(is, sc);
		} else { // secure
			decryptSecurePayload(is, dh, result, sis, mp, csc, sc);
			// MACs are checked only after decryption, because the digests cover the decrypted
			// payload.
			verifyMacs(mp, csc, staticHeader, dh, result);
		}

		return result;
	}

	private static Payload decryptSecurePayload(InputStream is,
												DynamicHeader dh,
												Payload p,
												ISecureInputStream sis,
												IMessageProtection mp,
												ClientSecurityContext csc,
												StreamUtilCounter sc)
		throws ESecurityGeneralException,
			   IOException,
			   EMgramFormatError
	{
		byte security = dh.getSecurity();

		// The mgram carries a message key
		if (SecurityLogic.isMKeyDigest(security) || SecurityLogic.isMKeyMacHeader(security)) {
			populateMessageKey(dh, mp);

			// Payload decryption with the message key gives the stream its own copy of the key.
			// This keeps the stream independent of later changes to the dynamic header's array.
			if (SecurityLogic.isMKeyEncryption(security)) {
				populateMessageKey(dh, sis);

				return initPayLoad(dh, p, sc, sis);
			}
		}
		// The mgram has been encrypted with the securesession key
		else if (SecurityLogic.isSKeyEncryption(security))
		{
			return updateInputStreamAndInitPayLoad(dh, p, sc, sis);
		}// no encryption going on
		// When there is no encryption, or a message key is used only for MACing, the payload is
		// read from the raw stream.
		p.initPayloadFromStream(is, sc);

		return p;
	}

	private static Payload initPayLoad(DynamicHeader dh,
									   Payload p,
									   StreamUtilCounter sc,
									   ISecureInputStream sis)
		throws EMgramFormatError,
			   IOException
	{
		// The secure stream must be told the encrypted length first: the message length plus its
		// pad.
		sis.bytesExpected(dh.getMessageLength() + dh.getMessagePad());
		InputStream ip = sis.getInputStream();
		p.initPayloadFromStream(ip, sc);

		return p;
	}

	/**
	 * The decrypted key size comes from the protection object, not from the length of the
	 * encrypted field.
	 */
	private static void populateMessageKey(DynamicHeader dh,
										   IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// Decrypt the Mkey using the session key
		final int mKeyLen = mp.getSecretKeyLength();
		final byte[] mKey = new byte[mKeyLen];
		byte[] encryptedMKey = dh.getMessageKey();
		mp.decryptWithSessionKey(encryptedMKey, 0, encryptedMKey.length, mKey, 0);
		dh.setMessageKey(mKey);
	}

	private static Payload updateInputStreamAndInitPayLoad(DynamicHeader dh,
														   Payload p,
														   StreamUtilCounter sc,
														   ISecureInputStream sis)
		throws EMgramFormatError,
			   IOException
	{
		// A session-key encrypted payload switches the secure stream to the session key before the
		// length is set and the payload is read.
		sis.useSessionKey();
		sis.bytesExpected(dh.getMessageLength() + dh.getMessagePad());
		p.initPayloadFromStream(sis.getInputStream(), sc);

		return p;
	}

	private static void populateMessageKey(DynamicHeader dh,
										   ISecureInputStream sis)
	{
		final int keyLen = dh.getMessageKey().length;
		final byte[] copyKey = new byte[keyLen];
		System.arraycopy(dh.getMessageKey(), 0, copyKey, 0, keyLen);
		sis.setMessageKey(copyKey);
	}

	private static void verifyMacs(IMessageProtection mp,
								   ClientSecurityContext csc,
								   byte[] staticHeader,
								   DynamicHeader dh,
								   Payload p)
		throws ESecurityGeneralException,
			   EIntegrityCompromised
	{
		CryptoInfoLinkedList macLinkedList = null;
		byte security = dh.getSecurity();

		// Only create the linkedlist if we need to.
		// create the linked list of byte arrays
		if (SecurityLogic.isSKeyDigest(security) ||
			SecurityLogic.isMKeyDigest(security))
		{
			macLinkedList = createMacInfoLinkedList(p);
		}

		// if the session digest key was used to Digest
		if (SecurityLogic.isSKeyDigest(security)) {
			byte[] DigestKey = csc.getDigestKey();
			boolean verified = mp.verifyMac(DigestKey, 0, DigestKey.length,
											macLinkedList,
											dh.getDigest(), 0,
											dh.getDigest().length);

			if (!verified) {
				throw new EIntegrityCompromised();
			}
		} else if (SecurityLogic.isMKeyDigest(security)) {
			boolean verified = mp.verifyMac(dh.getMessageKey(), 0,
											dh.getMessageKey().length,
											macLinkedList,
											dh.getDigest(), 0,
											dh.getDigest().length);

			if (!verified) {
				throw new EIntegrityCompromised();
			}
		} else if (SecurityLogic.isMKeyMacHeader(security)) {
			boolean verified = mp.verifyMac(dh.getMessageKey(), 0,
											dh.getMessageKey().length,
											staticHeader, 0,
											PROTECTED_HEADER_LEN,
											dh.getDigest(), 0,
											dh.getDigest().length);

			if (!verified) {
				throw new EIntegrityCompromised();
			}
		}
	}

	public synchronized byte[] calculateMac(byte[] key, IMessageProtection mp)
		throws ESecurityGeneralException
	{
		createPayload();

		CryptoInfoLinkedList macLinkedList = createMacInfoLinkedList(m_payload);
		byte[] result;

		// The protection object is locked while the MAC is computed.
		synchronized (mp) {
			result = new byte[mp.getHashSize()];
			mp.mac(key, 0, key.length, 
			       macLinkedList,
			       result, 0, result.length);
		}

		return result;
	}

	/**
	 * The pad is the difference between the cipher output size and the plain payload length. For
	 * example, a 30-byte payload whose output size is 32 gets a pad of 2.
	 */
	public synchronized void recalculatePad(IMessageProtection mp)
	{
		createPayload();
		final int length = m_payload.length();
		final int newSize = mp.getOutputSize(length);
		createDynamicHeader();
		m_dynamicHeader.setMessagePad(newSize - length);
	}

	private static CryptoInfoLinkedList createMacInfoLinkedList(Payload p)
	{
		return p.createMacInfoLinkedList();
	}


	//=========================================================================
	//  Handles
	//=========================================================================

	public synchronized IQueueFlowControlHandle getQueueFlowControlHandle()
	{
		createPayload();
		return m_payload.getQueueFlowControlHandle();
	}
	
	public synchronized IFlowControlHandle getFlowControlHandle()
	{
		createPayload();
		return m_payload.getFlowControlHandle();
	}

	public IPTPFlowControlHandle getPTPFlowControlHandle()
	{
		return null;
	}

	public IBrokerHandle getBrokerHandle()
	{
		return this;
	}
	
	public synchronized IAckHandle getAckHandle()
	{	
		createPayload();
		return m_payload.getAckHandle();
	}

	public synchronized IAckListHandle getAckListHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	} 

	//////////////////////////////////////////////////////////////////////
	// Window Ack handle
	//////////////////////////////////////////////////////////////////////
	public synchronized IWindowAckHandle getWindowAckHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	//////////////////////////////////////////////////////////////////////
	// Failover Notification handle
	//////////////////////////////////////////////////////////////////////
	public synchronized IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public synchronized IIDRHandle getIDRHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public synchronized IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public synchronized IErrorHandle getErrorHandle()
	{
		createPayload();
		return m_payload.getErrorHandle();
	}

	public IRoutingHandle getRoutingHandle() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public IReplicatedMgramHandle getReplicatedMgramHandle() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	//-------------------------------------------------------------------------
	//  Below are IMgram specific methods.  These are not found in, or needed
	//  for IMgramConverterHandle
	//-------------------------------------------------------------------------

	// Not supported by this mgram version.
	public boolean contains(final Object obj)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	//*************************************************************************
	// Determines if this mgram supports routing.  If a mgram does not support
	// routing, then the routing fields will have no values.
	//
	// @return True if this mgram supports routing, false if not.
	//*************************************************************************
	public boolean supportsRouting()
	{
		return false;
	}

	public boolean supportsOperationHandle()
	{
		return getType() == 25;
	}

	//*************************************************************************
	// Gets a handle to allow the underlying fields of a mgram to be directly
	// accessed.  NOTE:  AFTER MAKING CALLS TO THIS OBJECT, YOU NEED TO CALL
	// THE "sync" METHOD TO SYNCHRONIZE THE VALUES WITH THE MGRAM, OR CHANGES
	// WILL BE LOST.
	//
	// @return IMgramConverterHandle object for this mgram.
	//*************************************************************************
	public final IMgramConverterHandle getMgramConverterHandle()
	{
		return this;
	}

	public final synchronized IStateEventHandle getStateEventHandle()
	{
		createPayload();
		return m_payload.getStateEventHandle();
	}

	//*************************************************************************
	//*************************************************************************
	//  Below are IMgramConverter methods.
	//*************************************************************************
	//*************************************************************************

	//*************************************************************************
	// Gets the internal dynamic header class for accessing the fields of this header.
	//
	// @return The internal dynamic header class for this mgram class.
	//*************************************************************************
	public final synchronized IDynamicHeader getInternalDynamicHeader()
	{
		createDynamicHeader();
		return m_dynamicHeader;
	}

	//*************************************************************************
	// Gets the internal static header for accessing the fields of this
	// header.  NOTE: the array is returned directly, not copied; callers
	// must not modify it.
	//
	// @return The internal static header of this mgram.
	//*************************************************************************
	public final byte[] getInternalStaticHeader()
	{
		return m_staticHeader;
	}

	//*************************************************************************
	// Gets the internal payload class for accessing the fields
	// of the payload.
	//
	// @return The internal payload class for this mgram class.
	//*************************************************************************
	public final synchronized IMgramConverterHandle.IPayload getInternalPayload()
	{
		createPayload();
		return m_payload;
	}

	public boolean isSecure()
	{
		return StaticHeader.isSecure(m_staticHeader);
	}

	//*************************************************************************
	//  The below are getters/setters for the StaticHeader fields
	//*************************************************************************

	public boolean isGuarenteed()
	{
		return StaticHeader.isGuarenteed(m_staticHeader);
	}

	public synchronized long getGuarenteedTrackingNum()
	{
		createPayload();
		return m_payload.getGuarenteedTrackingNum();
	}

	public synchronized void setSuccessor(boolean value)
	{
		unprotectStaticHeader();
		StaticHeader.setSucessor(value, m_staticHeader);
	}

	public synchronized byte getSecurity()
	{
		createDynamicHeader();
		return m_dynamicHeader.getSecurity();
	}

	public synchronized int getMessageLength()
	{
		createDynamicHeader();
		return m_dynamicHeader.getMessageLength();
	}

	public synchronized int getBodyLength()
	{
		createPayload();
		return m_payload.getBodyLength();
	}

	public synchronized int getMessagePad()
	{
		createDynamicHeader();
		return m_dynamicHeader.getMessagePad();
	}

	public synchronized byte[] getMessageKey()
	{
		createDynamicHeader();
		return m_dynamicHeader.getMessageKey();
	}

	public IMessageProtection getMessageProtection()
	{
		createDynamicHeader();
		return m_dynamicHeader.getMessageProtection();
	}

	public synchronized int getDestinationAddressFormat()
	{
		return StaticHeader.getDestinationAddressFormat(m_staticHeader);
	}

	public synchronized byte[] getDestinationAddress()
	{
		createPayload();
		return m_payload.getDestinationAddress();
	}

	public synchronized void setDestinationAddress(byte[] address, int daf)
	{
		setDestinationAddressFormat(daf);
		createPayload();
		m_payload.setDestinationAddress(address);
	}

	synchronized void setDestinationAddressFormat(int daf)
	{
		unprotectStaticHeader();
		StaticHeader.setDestinationAddressFormat(daf, m_staticHeader);
	}

	public int getRequestReplyFieldType()
	{
		return StaticHeader.getRequestReplyFieldType(m_staticHeader);
	}

	public byte getType()
	{
		return StaticHeader.getType(m_staticHeader);
	}

	public synchronized void setType(byte type)
	{
		unprotectStaticHeader();
		StaticHeader.setType(type, m_staticHeader);
	}

	//*************************************************************************
	// Synchronizes a mgram after a fetch of a harness has been retrieved.
	// This is how we write back changes a harness made on a mgram.
	//*************************************************************************
	public synchronized void sync()
	{
		unprotectStaticHeader();
		if (m_dynamicHeader != null) {
			m_dynamicHeader.sync();
		}

		if (m_payload != null) {
			m_payload.sync();
		}
	}

	//*************************************************************************
	// Gets whether or not this mgram has a transaction.  This field is
	// held in the static header, not the dynamic header.
	//
	// @return True if this mgram contains a transaction, false otherwise.
	//*************************************************************************
	public boolean hasTxn()
	{
		return StaticHeader.hasTxn(m_staticHeader);
	}

	public synchronized int getChannel()
	{
		return StaticHeader.getChannel(m_staticHeader) ;
	}

	public synchronized void setChannel( int channel)
	{
		unprotectStaticHeader();
		StaticHeader.setChannel(channel, m_staticHeader);
	}

	//*************************************************************************
	// Retrieve the post-SV22 bit from the mgram. Getter
	//*************************************************************************
	public boolean isPostSV22()
	{
		return StaticHeader.isPostSV22( m_staticHeader);
	}

	//*************************************************************************
	// Retrieve the Optional sessionVer byte field. Getter
	//*************************************************************************
	public boolean hasSessionVer()
	{
		return StaticHeader.hasSessionVer( m_staticHeader);
	}

	//*************************************************************************
	// Retrieve the Optional sessionVer byte field. Setter
	//*************************************************************************
	public synchronized void setSessionVer(byte version)
	{
		// This setter does not unprotect the static header first, so the change reaches any mgram
		// sharing the array.
		m_sessionVer = version;
		StaticHeader.setSessionVer(version, m_staticHeader);
	}

	//*************************************************************************
	// Sets the sender's id for this mgram.
	//
	// @param id The sender's id for this mgram.
	//*************************************************************************
	public void setSenderID(long id)
	{
		m_senderID = id;
	}

	//*************************************************************************
	// Gets the sender id of this mgram.
	//
	// @return The sender's local ID for this mgram.
	//*************************************************************************
	public long getSenderID()
	{
		return m_senderID;
	}

	private boolean m_targeted = false;

	public boolean isTargeted() {
		return m_targeted;
	}

	public void setTargeted(boolean val) {
		m_targeted = val;
	}
	
	private long m_redirectAckTarget = -1;

	public void setRedirectAckTarget(long clientId) {
		m_redirectAckTarget = clientId;
	}

	public long getRedirectAckTarget(){
		return m_redirectAckTarget;
	}

	private LongHashTable m_proxyRecipsTable;

	public void setProxyRecipsTable(LongHashTable table) {
		m_proxyRecipsTable = table;
	}

	public LongHashTable getProxyRecipsTable() {
		return m_proxyRecipsTable;
	}
	
	public void setAckNoReply(boolean value){
		m_ack_noreply = value;
	}
	
	public boolean isAckNoReply(){
		return m_ack_noreply;
	}
	
	public boolean isFromDB() {
		return m_fromDb;
	}

	public void setFromDB(boolean value) {
		m_fromDb = value;
	}

	public boolean isDBSaveRequested() {
		return m_dbSaveRequested;
	}

	public void setDBSaveRequested(boolean value) {
		m_dbSaveRequested = value;
	}
	
	public boolean wasDBSaved() {
		return m_dbSaved;
	}

	public void setDBSaved(boolean value) {
		m_dbSaved = value;
	}
	
	public void addMsgHeaderSaved(long cid){
	}
	
	public void addMsgHeadersSaved(long[] cids){
	}

	public boolean isMsgHeaderSaved(long cid){
		return false;
	}
	
	public void clearMsgHeader(long cid){
	}
	
	private String m_localQName;
	
	public void setLocalQueueName(String name) {
		m_localQName = name;
	}
	
	public String getLocalQueueName() {
		return m_localQName;
	}
	
	public boolean isQueueMessage() {
		return m_localQName != null;
	}

	public boolean isReply()
	{
		return StaticHeader.isReply(m_staticHeader);
	}

	public boolean isRequest()
	{
		return StaticHeader.isRequest(m_staticHeader);
	}

	public boolean isSend()
	{
		return StaticHeader.isSend(m_staticHeader);
	}

	public byte getPriority()
	{
		return StaticHeader.getPriority(m_staticHeader);
	}

	/**
	 * The payload object is preferred because it may hold changes not yet in the cache. The cached
	 * array is returned directly, not copied.
	 */
	public synchronized byte[] getPayload()
	{
		byte[] value = null;

		if (m_payload != null) {
			value = m_payload.toByteArray();
		} else if (m_payloadCache != null) {
			value = m_payloadCache;
		}

		return value;
	}

	public synchronized byte[] getDynamicHeader()
	{
		byte[] value = null;

		if (m_dynamicHeader != null) {
			value = m_dynamicHeader.toByteArray();
		} else if (m_dynamicHeaderCache != null) {
			value = m_dynamicHeaderCache;
		}

		return value;
	}

	public int getRouteLimit()
	{
		return StaticHeader.getRouteLimit(m_staticHeader);
	}

	public synchronized void setRouteLimit(int routeLimit)
	{
		unprotectStaticHeader();
		StaticHeader.setRouteLimit(routeLimit, m_staticHeader);
	}

	public boolean isSuccessor() {
		return StaticHeader.isSucessor(m_staticHeader);
	}

	public boolean isJMSPersistent()
	{
		return StaticHeader.isJMSPersistent(m_staticHeader);
	}

	public boolean isPubSub() {
		return getType() == 2;
	}

	public boolean isPTP()
	{
		return getType() == 12;
	}

	//*************************************************************************
	//*************************************************************************
	//  Standard getters/setters
	//*************************************************************************
	//*************************************************************************

	public synchronized int getReplyPriority()
	{
		createPayload();
		return m_payload.getReplyPriority();
	}

	public synchronized void setReplyPriority(int priority)
	{
		createPayload();
		m_payload.setReplyPriority(priority);
	}

	public boolean isTTE()
	{
		return StaticHeader.hasTTE(m_staticHeader);
	}

	public synchronized long getTTE()
	{
		// Note:  we are always returning a long (msec).
		convertTTE();
		return m_tte;
	}

	// Takes the TTE from the static header; if it is held as a TTL,
	// converts it to an absolute time first.
	private synchronized void convertTTE()
	{

		boolean hasTTE = StaticHeader.hasTTE(m_staticHeader);

		// The TTE is loaded from the header on first use (m_tte is 0), or whenever it is still
		// marked as a TTL. A TTL is converted once to now plus TTL, and the absolute time is
		// written back into the header.
		if ((hasTTE && m_tte == 0) || (hasTTE && (m_isTTE_TTL))) {
			m_tte = StaticHeader.getTTE(m_staticHeader);

			if (m_isTTE_TTL) {
				m_tte = System.currentTimeMillis() + m_tte;
				m_isTTE_TTL = false;
				StaticHeader.setTTE(m_tte, m_staticHeader);
			}
		}
	}

	public void setTTE_TTL(boolean value){
		m_isTTE_TTL = value;
	}

	public synchronized void setTTE(long time)
	{
		unprotectStaticHeader();
		StaticHeader.setTTE(time, m_staticHeader);
		m_tte = time;
		m_isTTE_TTL = false;
	}

	public synchronized void removeTTE()
	{
		unprotectStaticHeader();
		StaticHeader.enableTTE(false, m_staticHeader);
		m_tte = 0;
	}

	public synchronized void setDiscardable(boolean value)
	{
		unprotectStaticHeader();
		StaticHeader.setDiscardable(value, m_staticHeader);
	}

	public boolean isDiscardable()
	{
		return StaticHeader.isDiscardable(m_staticHeader);
	}

	public final void setRejectable(boolean rejectable)
	{
            throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public final synchronized void setInstrumented(boolean instrumented)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public final synchronized boolean isInstrumented()
	{
		return false;
	}

	public final boolean isRejectable()
	{
		return false;
	}

	public synchronized void setJMSPersistent(boolean value)
	{
		unprotectStaticHeader();
		StaticHeader.setJMSPersistent(value, m_staticHeader);
	}

	public synchronized void setSecurityAttribute(byte value)
	{
		createDynamicHeader();
		m_dynamicHeader.setSecurityAttributeByte(value);
	}

	/**
	 * The static header flag and the dynamic header class are switched together. The header object
	 * is replaced by a secure variant that is bound to mp.
	 */
	public synchronized void setMgramSecure(IMessageProtection mp)
	{
		unprotectStaticHeader();
		createDynamicHeader();
		StaticHeader.setMgramSecure(true, m_staticHeader);
		createDynamicHeader();
		m_dynamicHeader = m_dynamicHeader.getSecureDynamicHeader(mp);
	}

	public synchronized void setMessageKey(byte[] messageKey)
	{
		createDynamicHeader();
		m_dynamicHeader.setMessageKey(messageKey);
	}

	public synchronized void setMgramNonSecure()
	{
		unprotectStaticHeader();
		createDynamicHeader();
		StaticHeader.setMgramSecure(false, m_staticHeader);
		createDynamicHeader();
		m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader();
	}

	public synchronized void setPriority(byte value)
	{
		unprotectStaticHeader();
		StaticHeader.setPriority(value, m_staticHeader);
	}

	public synchronized boolean hasSubject()
	{
		createPayload();
		return m_payload.hasSubject();
	}

	public synchronized ISubject getSubject()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public byte getSubjectFormat()
	{
		return (byte)StaticHeader.getDestinationAddressFormat(m_staticHeader);
	}

	synchronized String getSubjectString()
	{
		createPayload();
		return m_payload.getSubject();
	}

	public synchronized void setSubject(String subject)
	{
		createPayload();
		m_payload.setSubject(subject);
	}

	public synchronized void setSubject(String subject, int format)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public synchronized boolean hasBody()
	{
		createPayload();
		return m_payload.hasBody();
	}

	public void setBody(byte[] body)
	{
		if (body != null) {
			setBody(body, body.length);
		} else {
			setBody(body, 0);
		}
	}

	public synchronized void setBody(byte[] body, int length)
	{
		createPayload();
		m_payload.setBody(body, length);
	}

	//*************************************************************************
	// Gets the length of this payload.  If the payload object doesn't exist,
	// the payload is held in the cache.  If the payload object does exist,
	// we need to get this information from it; as it may or may not have
	// been changed.
	//
	// @return The length of this payload.
	//*************************************************************************
	public synchronized int getPayloadLength()
	{
		// When there is no payload object, the cache is assumed to be present.
		int length = 0;

		if (m_payload == null) {
			length = m_payloadCache.length;
		} else {
			length = m_payload.length();
		}

		return length;
	}

	public synchronized void setSidebandData(ISidebandData sd)
	{
		createPayload();
		m_payload.setSidebandData(sd);
	}

	public synchronized ISidebandData getSidebandData()
	{
		createPayload();
		return m_payload.getSidebandData();
	}

	//*************************************************************************
	// IMPORTANT!!  The returned handle is meant ONLY for reading the sideband
	// data of the mgram.  THIS METHOD SHOULD NEVER BE USED TO CHANGE THE
	// VALUES OF THE SIDEBAND!
	//
	// @return Returns a handle to the sideband data.
	//*************************************************************************
	public ISidebandData getSidebandDataReadOnly()
	{
		return getSidebandData();
	}

	public synchronized boolean hasSidebandData()
	{
		createPayload();
		return m_payload.hasSidebandData();
	}

	public synchronized void createSidebandDataIfNeeded()
	{
		createPayload();
		m_payload.createSidebandDataIfNeeded();
	}

	public synchronized String getRouting()
	{
		SidebandData sd = (SidebandData)getSidebandData();
		if (sd != null) {
			return sd.getRouting();
		} else {
			return null;
		}
	}

	public synchronized boolean forRemoteNode(String localNodeName)
	{
		boolean remoteMgram;
		String node = getRouting();
		// A null, empty or local routing node counts as local.
		if (node == null || node.equals(localNodeName) || node.equals("")) {
			remoteMgram = false;
		} else {
			remoteMgram = true;
		}
		return remoteMgram;
	}

	public String getCorrectedRemoteNode(String localNodeName) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	//*************************************************************************
	// Gets the raw body buffer of the payload.
	//
	// @return The body of the mgram as a byte array.
	//*************************************************************************
	public synchronized byte[] getRawBody()
	{
		createPayload();
		return m_payload.getRawBodyBuffer();
	}

	public boolean hasID() {
		return StaticHeader.hasID(m_staticHeader);
	}
	
	/**
	 * The ID flag is set in the static header before the ID value is stored in the payload.
	 */
	public synchronized void setID(byte[] value)
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.enableID(m_staticHeader);
		m_payload.setID(value);
	}

	public synchronized byte[] getID()
	{
		createPayload();
		return m_payload.getID();
	}

	public synchronized long getSequenceNumber()
	{
		return m_sequenceNumber;
	}

	public void setSequenceNumber(long sequence_number)
	{
		m_sequenceNumber = sequence_number;
	}

	public synchronized void clearID()
	{
		createPayload();
		m_payload.clearID();
	}

    	public synchronized void clearAddresses()
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.clearAddresses(m_staticHeader);
		m_payload.clearAddresses();
	}

	public synchronized void setRequestReplySend()
	{
		unprotectStaticHeader();
		StaticHeader.setRequestReplyType(RRS_SEND, m_staticHeader);
	}

	public synchronized void setRequestReplyReply()
	{
		unprotectStaticHeader();
		StaticHeader.setRequestReplyType(RRS_REPLY, m_staticHeader);
	}

	//*************************************************************************
	//  The below are getters/setters for the Payload fields.
	//*************************************************************************

	public synchronized void setGuarenteed(long tracking)
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.setGuarenteed(true, m_staticHeader);
		m_payload.setGuarenteed(tracking);
	}

	/**
	 * A reliable mgram clears the guaranteed flag and resets the tracking number to 0.
	 */
	public synchronized void setReliable()
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.setGuarenteed(false, m_staticHeader);
		m_payload.setGuarenteed(0);
	}

	public synchronized void setTxn(int tid)
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.setTxn(true, m_staticHeader);
		m_payload.setTxn(tid);
	}

	//*************************************************************************
	//
	// Sets the mgram to be a transaction publish.
	//
	// @param tid TXN Id
	// @param txnseq Seq number in a txn
	//
	//*************************************************************************
	
	public synchronized void setTxnPublish(int tid, int txnseq)
	{
		unprotectStaticHeader();
		StaticHeader.setTxnPublish(true, m_staticHeader);
		m_txnpublish_tid = tid;
		m_txnpublish_tidseq = txnseq;
	}
	
	//*************************************************************************
	//
	//@return TXN id
	//*************************************************************************
	
	public int getTxnPublishTid()
	{
		return m_txnpublish_tid;
	}
	
	//*************************************************************************
	//
	//@return TXN seq no.
	//*************************************************************************
	
	public int getTxnPublishTidSeqNo()
	{
		return m_txnpublish_tidseq;
	}
	
	public synchronized int getTxnId()
	{
		createPayload();
		return m_payload.getTxnId();
	}

	public synchronized void removeTxn()
	{
		unprotectStaticHeader();
		createPayload();
		StaticHeader.setTxn(false, m_staticHeader);
		m_payload.removeTxn();
	}

	public synchronized void setRequest(long tracking, String subject)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	//*************************************************************************
	//  Computes the amount of memory used by this mgram.
	//
	//  @return  Integer value of the memory size of this mgram.
	//*************************************************************************
	public synchronized int memoryLength()
	{
		boolean isDHDirty = false;
		boolean isPayloadDirty = false;

		if (m_dynamicHeader != null) {
			isDHDirty = m_dynamicHeader.isDirty();
		}

		if (m_payload != null) {
			isPayloadDirty = m_payload.isDirty();
		}

		populateHeaderMemLen(isDHDirty);
		populatePayloadMemLen(isPayloadDirty);

		return calculateSize();
	}

	private int calculateSize()
	{
		int operationLength = 0;
                
                // Operation mgrams also count their wrapped mgrams
                if (getType() == 25)
                {

    		    LinkedList ll = getOperationHandle().getMgramList();
    
    		    if ( ll != null) {
    				for (int count = 0; count < ll.size(); count++)
    				{
    					operationLength += ((IMgram)ll.get(count)).memoryLength();
    				}
    		    }
                }
		// The total is the base object size, plus the 20-byte static header, plus both part sizes,
		// plus the sizes of any wrapped operation mgrams.
		int result = s_mgramMemSize
				+ StaticHeader.HEADER_LEN
				+ m_dynamicHeaderMemLen
				+ m_payloadMemLen
				+ operationLength;

		return result;
	}

	/**
	 * The memory lengths are recomputed only when the part is dirty or not yet measured (-1).
	 * Otherwise the earlier value is reused, which keeps repeated calls cheap.
	 */
	private void populateHeaderMemLen(boolean isDHDirty)
	{
		sync();

		if (m_dynamicHeader != null && (isDHDirty || m_dynamicHeaderMemLen == -1)) {
			m_dynamicHeaderMemLen = m_dynamicHeader.memoryLength();
		} else if (m_dynamicHeaderMemLen == -1 && m_dynamicHeaderCache != null) {
			m_dynamicHeaderMemLen = m_dynamicHeaderCache.length;
		}
	}

	private void populatePayloadMemLen(boolean isPayloadDirty)
	{
		if ((m_payload != null) && (isPayloadDirty || (m_payloadMemLen == -1))) {
			m_payloadMemLen = m_payload.memoryLength();
		} else if ((m_payloadMemLen == -1) && (m_payloadCache != null)) {
			m_payloadMemLen = m_payloadCache.length;
		}
	}

	public void saveMemory()
	{
	}

	/**
	 * When an object is absent its cache is assumed to be present. The 20 is the fixed static
	 * header size.
	 */
	public synchronized int networkLength()
	{
		int result = StaticHeader.HEADER_LEN +
			(
				(m_dynamicHeader!=null)
				?
				(m_dynamicHeader.length())
				:
				(m_dynamicHeaderCache.length)
			) +
			(
				(m_payload!=null)
				?
				(m_payload.length())
				:
				(m_payloadCache.length)
			);
		int operationLength = 0;

        // Type 25 mgrams also add the lengths of the mgrams in their operation list.
        if (getType() == 25)
        {
		    LinkedList ll = getOperationHandle().getMgramList();
		    if ( ll != null) {
			    for (int count = 0; count < ll.size(); count++)
			    {
				    operationLength += ((IMgram)ll.get(count)).networkLength();
			    }        
		    }
        }

		result += operationLength;

		return result;
	}
	public synchronized void macMessageWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// Create the messageDigest with the messageKey and message.
		// First get the messageKey.
		createDynamicHeader();

		byte[] messageKey = m_dynamicHeader.getMessageKey();

		byte[] result = calculateMac(messageKey, mp);

		// place the mac in the dynamic header.
		m_dynamicHeader.setMessageDigest(result);
	}

	public ISubject getReplySubject()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public synchronized byte[] getReplyToAddress()
	{
		createPayload();
		return m_payload.getReplyToAddress();
	}

	public synchronized int getReplyToAddressFormat()
	{
		createPayload();
		return m_payload.getReplyToAddressFormat();
	}

	public synchronized void setReplyToAddressFormat(int type)
	{
		createPayload();
		m_payload.setReplyToAddressFormat(type);
	}

	public synchronized String getReplyToAddressString()
	{
		createPayload();
		return m_payload.getReplyToAddressString();
	}

	public synchronized void setReplyToString(String value)
	{
		createPayload();
		m_payload.setReplyToString(value);
	}

	public synchronized void setReply(IMgram nm)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// public synchronized void setRequestReplyType(int type)
	//
	// Set the request/reply type of this mgram
	//
	// Parameters:   int type   set request/reply int type
	//
	////////////////////////////////////////////////////////////////////////////////
	public synchronized void setRequestReplyType(int type)
	{
		unprotectStaticHeader();
		StaticHeader.setRequestReplyType(type, m_staticHeader);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// public int getReplyTracking()
	//
	// Return the reply tracking number from a reply mgram
	// (held at the end of the destination address)
	//
	// Returns:   int   reply tracking number
	//
	////////////////////////////////////////////////////////////////////////////////
	public synchronized int getReplyTracking()
		throws ENoTrackingNum
{
		int result = 0;

		createPayload();

		if (StaticHeader.canHaveReplyTracking(m_staticHeader) && m_payload.canHaveReplyTracking()) {
			// the tracking number is at the end of the destination address

			byte[] address = m_payload.getDestinationAddress();

			// The reply tracking number is the last 4 bytes of the address. The address must be at
			// least 4 bytes long.
			int p = address.length - 4;
			result = ArrayUtil.readInt(address, p);
		} else {
			throw(new ENoTrackingNum());
		}

		return result;
}

	public synchronized int getReplyToAddressTracking()
	{
		int result = 0;

		createPayload();

		byte[] address = m_payload.getReplyToAddress();

		// This takes the last 4 bytes of the reply-to address without the reply-tracking checks
		// that getReplyTracking makes.
		int p = address.length - 4;

		result = ArrayUtil.readInt(address, p);

		return result;
	}

	public int getReplyFormat() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setReplyFormat(int format) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}


	//*************************************************************************
	//*************************************************************************
	//  Mgram Creation and network finalization method grouping.
	//*************************************************************************
	//*************************************************************************

	public void writeMgramToNetworkStream(OutputStream os,
										  ClientSecurityContext csc,
										  ISecureOutputStream sos,
										  IMessageProtection mp,
										  MgramDeliveryContext ctx)
		throws IOException
	{
		writeMgramToStream(os, csc, sos, mp, true);
	}

	public void writeMgramToNetworkStream(OutputStream os,
										  int channel,
										  ClientSecurityContext csc,
										  ISecureOutputStream sos,
										  IMessageProtection mp,
										  MgramDeliveryContext ctx)
		throws IOException
	{
		writeMgramToStream(os, channel, csc, sos, mp, true);
	}

	//*************************************************************************************
	//*************************************************************************************
	//*************************************************************************************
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
	
	public void writeMgramToStream(OutputStream os,
								   ClientSecurityContext csc,
								   ISecureOutputStream sos,
								   IMessageProtection mp,
								   boolean tteTTLConvert)
		throws IOException
	{
		writeMgramToStream(os, -1, csc, sos, mp, tteTTLConvert);
	}

	public void writeMgramToStream(OutputStream os,
								   int channel,
								   ClientSecurityContext csc,
								   ISecureOutputStream sos,
								   IMessageProtection mp,
								   boolean tteTTLConvert)
		throws IOException
	{
		// write the static header out...
		writeStaticHeaderToStream(os, channel, tteTTLConvert);

		// if the mgram is a Session Frame then don't try to write
		//   any additional headers.
		if ((m_staticHeader != null) && StaticHeader.getType(m_staticHeader) == 4) {
			return;
		}

		// write the Dynamic header 
		writeDynamicHeaderToStream(os, csc, mp, null);

		// write the payload
		writePayloadToStream(os, sos);
	}

	/**
	 * This mirrors writeMgramToStream, except that it uses no security objects and writes the
	 * payload in plain form.
	 */
	public void writeMgramToStreamNonSecure(OutputStream os, boolean tteTTLConvert, MgramDeliveryContext ctx)
		throws IOException
	{
		// write the static header out...
		writeStaticHeaderToStream(os, -1, tteTTLConvert);

		// if the mgram is a Session Frame then don't try to write
		//   any additional headers.
		if ((m_staticHeader != null) && (StaticHeader.getType(m_staticHeader) == 4)) {
			return;
		}

		// write the Dynamic header 
		writeDynamicHeaderToStream(os, (ClientSecurityContext)null, null, ctx);

		// The pad is cleared only after the dynamic header has already been written, so it affects
		// later uses of this mgram rather than the header just sent.
		if (isSecure()) {
			m_dynamicHeader.setMessagePad(0);
		}

		// write the payload
		writePayloadToStream(os, null);

	}

	public void writeMgramToNetworkStreamNonSecure(OutputStream os, int channel, boolean tteTTLConvert, MgramDeliveryContext ctx)
		throws IOException
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}


	//------------------------------------------------------------------------------
	//
	//  WARNING: use with care.  'tteTTLConvert' is passed on to the static
	//  header writer; from a public api call it SHOULD ALWAYS BE SET TO FALSE.
	//
	//-------------------------------------------------------------------------------
	public void writeStaticHeaderToStream(OutputStream os, boolean tteTTLConvert)
		throws IOException
	{
		writeStaticHeaderToStream(os, -1, tteTTLConvert);
	}

	/**
	 * convertTTE runs first so that a pending TTL is turned into an absolute time before the
	 * header bytes are written.
	 */
	public void writeStaticHeaderToStream(OutputStream os, int channel, boolean tteTTLConvert)
		throws IOException
	{
		// Make sure that TTE is correctly set before writing.
		convertTTE();

		StaticHeader.writeToStream(os, m_staticHeader, channel, tteTTLConvert);

		// optionally write a sessionVer byte
		if ((getType() == 4) && StaticHeader.hasSessionVer(m_staticHeader)) {
			os.write(m_sessionVer);
		}
	}
	
	public void writeDynamicHeaderToStream(OutputStream os,
										   ClientSecurityContext csc,
										   IMessageProtection mp,
										   MgramDeliveryContext ctx)
		throws IOException
	{
		byte[] digestKey = (csc == null) ? null : csc.getDigestKey();
		writeDynamicHeaderToStream(os, digestKey, mp);
	}
	
	/**
	 * On the secure path the digest must be computed and stored before the pad is recalculated and
	 * the header is written. Otherwise the header would carry stale values.
	 */
	private void writeDynamicHeaderToStream(OutputStream os,
											byte[] digestKey,
											IMessageProtection mp)
		throws IOException
	{
		// write the Dynamic header 
		if (isSecure() && (mp != null)) {// secure
			createDynamicHeader();

			// Set message Digest if mgram security is configured with
			// canoncial digest.
			if (SecurityLogic.isSKeyDigest(getSecurity())) {
				byte[] mac = calculateMac(digestKey, mp);
				m_dynamicHeader.setMessageDigest(mac);
			}

			// before we write the header, fill in the padding
			recalculatePad(mp);

			// Now write the header.
			m_dynamicHeader.writeToStream(os, mp);
		} else { // not secure
			DynamicHeader dh;
			byte[] dhCache;

			// On the plain path the object and cache are read together under the lock, and the
			// write happens outside it. Exactly one of the two is expected to be non-null.
			synchronized (this) {
				dh = m_dynamicHeader;
				dhCache = m_dynamicHeaderCache;
			}

			if (dh != null) {
				dh.writeToStream(os);
			} else {
				os.write(dhCache);
			}
		}
	}
	
	public void writePayloadToStream(OutputStream os,
									 ISecureOutputStream sos)
		throws IOException
	{
		// The payload object is always built for secure mgrams. Only a session-key encrypted
		// payload goes through the secure output stream, and that stream is flushed so its
		// encrypted bytes reach the underlying stream.
		if (isSecure()) { //secure
			createPayload();

			if (SecurityLogic.isSKeyEncryption(getSecurity()) && sos != null) {
				OutputStream ios = sos.getOutputStream();
				m_payload.writeToStream(ios);
				ios.flush();
			} else {
				m_payload.writeToStream(os);
			}
		} else { // not secure
			Payload p;
			byte[] pc;

			synchronized (this) {
				p = m_payload;
				pc = m_payloadCache;
			}
			if (p != null) {
				p.writeToStream(os);
			} else {
				os.write(pc);
			}
		}
	}

	//------------------------------------------------------------------------------
	public synchronized int serializedLength()
	{
		// sync runs first so that pending harness changes are included in the lengths below.
		sync();
		createDynamicHeader();
		createPayload();

		int result = calcSerializedHeaderLength();
		
		result +=	isEncrypted() ? calcEncryptedSerializedLength() : calcUnencryptedSerializedLength();
               
		// Two ints hold the transactional publish tid and its sequence number.
		result +=	isTransactionalPublish() ? (4+4) : 0;
		
		// The enqueued size int is written only when it has been set.
		result += isEnqueuedSizeSet() ? 4 : 0;

		return result;
	}

	private int calcSerializedHeaderLength()
	{
		// The leading 4 covers the version byte and the three boolean flags written by writeData2.
		// The extra 4 when secure is the pad int.
		int result = 4
					 + m_staticHeader.length
					 + m_dynamicHeader.length();

		if (isSecure()) {
			result += 4;
		}

		return result;
	}

	/**
	 * Each term mirrors one field written by writeData3, writeData and writeData(os, pad). The 24
	 * covers senderID (8), sequence number (8), reply-to format (4) and reply priority (4). The
	 * subject is counted through lengthUTF, and 8 more bytes are added for the tracking number
	 * when guaranteed.
	 */
	private int calcEncryptedSerializedLength()
	{
		int result = 24 + StringUtil.lengthUTF(getSubjectString())
					 + (isGuarenteed() ? 8 : 0)
					 + ((getSidebandData() == null)
						 ? (4)
						 :
						 (m_payload.getSidebandData().getSerializedLength() * 2 + 4 + 4)
					 )
					 + 4 + (m_payload.getPreBodyLength())
					 + 4 + (m_payload.getBodyLength())
					 + ((m_payload.getPadBuffer() == null) ? (0) : (m_payload.getPadBuffer().length));
		return result;
	}

	private int calcUnencryptedSerializedLength()
	{
		int result = m_payload.length();

		if (isSecure()) {
			result += this.getMessagePad();
		}

		return result;
	}

	//------------------------------------------------------------------------------
	public synchronized void serialize(OutputStream os, boolean tteTTLConvert)
		throws IOException
	{
		// The order of the serialized form must match what unserialize reads back: version byte,
		// secure and encrypted flags, the optional enqueued size, the pad when secure, the static
		// header, then the dynamic header. Then comes either the encrypted field set or the plain
		// payload, and finally the transactional publish ids.
		int pad = writeData2(os);

		if (m_payload.isEncrypted()) {
			writeData3(os);
			writeData(os);
			writeData(os, pad);
		} else {
			writeData4(os);
		}
	}

	private void writeData(OutputStream os)
		throws IOException
	{
		ISidebandData sidebandData = m_payload.getSidebandData();
		if (sidebandData != null) {
			byte[] buffer = sidebandData.getNewByteArray();
			// The first 4 bytes of the new sideband array hold the byte count that follows. That
			// count is rewritten as an explicit prefix, and only that many bytes are copied.
			int bufferLength = ArrayUtil.readInt(buffer, 0);
			StreamUtil.writeInt(bufferLength, os);
			os.write(buffer, 0, bufferLength);

			buffer = m_payload.getRawSidebandBuffer();
			final int length = m_payload.getSidebandData().getSerializedLength(); 
			StreamUtil.writeInt(length, os);
			os.write(buffer, 0, length);

		} else
                {
			// The -1 marks "no sideband", which populateSideBand tests for.
			StreamUtil.writeInt(-1,os);
                }

		byte[] buffer = m_payload.getRawPreBody();
		StreamUtil.writeInt(m_payload.getPreBodyLength(), os);
		os.write(buffer);

		if (m_payload.hasBody()) {
			buffer = m_payload.getRawBodyBuffer();

			StreamUtil.writeInt(m_payload.getBodyLength(), os);
			os.write(buffer);
		} else
                {
			// A zero length with no bytes stands for an absent body. On reading, a length of 0
			// yields a null body.
			StreamUtil.writeInt(0, os);
                }
	}

	/**
	 * The dynamic header and payload are created from their caches before anything is written,
	 * because the rest of serialize needs both objects.
	 */
	private int writeData2(OutputStream os)
		throws IOException
	{
		createDynamicHeader();
		createPayload();
		sync();

		os.write(CURR_VERSION);

		// Write a boolean for "is secure"
		StreamUtil.writeBoolean(this.isSecure(), os);

		// Write a boolean for "is payload encrypted"
		StreamUtil.writeBoolean(m_payload.isEncrypted(), os);

		StreamUtil.writeBoolean(isEnqueuedSizeSet(), os);
		
		if (isEnqueuedSizeSet()) {
			StreamUtil.writeInt(m_enqueuedSize, os);
		}
		
		int pad = 0;

		//If this mgram is secure, we have to write an additional int
		if (isSecure()) {
			// The pad is returned so the encrypted path can write exactly that many pad bytes
			// after the body.
			pad = getMessagePad();
			StreamUtil.writeInt(pad, os);
		}

		// Write the static header
		os.write(m_staticHeader);

		// Write the dynamic header
		m_dynamicHeader.writeToStream(os, null);

		return pad;
	}

	private void writeData3(OutputStream os) throws IOException {
		StreamUtil.writeLong(getSenderID(), os);
		StreamUtil.writeLong(getSequenceNumber(), os);
		StreamUtil.writeInt(getReplyToAddressFormat(), os);
		StreamUtil.writeInt(getReplyPriority(), os);

		StreamUtil.writeUTF(getSubjectString(), os);

		if (isGuarenteed()) {
			StreamUtil.writeLong(getGuarenteedTrackingNum(), os);
		}
	}

	private void writeData(OutputStream os, int pad)
		throws IOException
	{
		if (pad > 0) {
			os.write(m_payload.getPadBuffer(), 0, pad);
		}

		checkAndWriteData(os);
	}

	private void writeData4(OutputStream os)
		throws IOException
	{
		m_payload.writeToStream(os);
		checkAndWriteData(os);
	}

	private void checkAndWriteData(OutputStream os)
		throws IOException
	{
		// Below information is written out if it's a transactional pubsub publish
		if (isTransactionalPublish()) {
			StreamUtil.writeInt(getTxnPublishTid(), os);
	        StreamUtil.writeInt(getTxnPublishTidSeqNo(), os);
		}
	}

	//------------------------------------------------------------------------------
	public static IMgram unserialize(InputStream is)
		throws IOException
	{
		// The version byte written first by serialize is not read here, so the caller must consume
		// it before calling this method. The two booleans are read next, in the order serialize
		// wrote them.
		Mgram result = new Mgram(false);

		try {
			boolean isSecure = StreamUtil.readBoolean(is);    //is the mgram secure
			boolean isEncrypted = StreamUtil.readBoolean(is);    //is the payload encrypted

			// This reads the enqueued-size flag and value, then the pad. It must run before the
			// static header is read, because serialize writes these fields ahead of the headers.
			int pad = readData(is, isSecure, result);

			// The payload class depends on the mgram type, so it can only be chosen after the
			// static header has been read here.
			Payload payload = initDynamicHeaderAndRetrievePayload(is, isSecure, pad, result);

			if (isEncrypted) {
				DefaultPayload dp = retrieveDefaultPayloadPopulateMgram(is, payload, result);
				int bufferLength = populateSideBand(dp, is, result);
				populatePayloadBodyAndSetEncrypted(bufferLength, dp, is, pad, payload);
			} else {
				payload.initPayloadFromStream(is);
			}

			// Below information is read if it's a transactional IP publish
			populateTxnPublishAndTTE_TTL(is, result);
		} catch (EMgramFormatError e) {
			// A version or format error is passed to the caller as an IOException.
			throw new IOException(e.toString(), e);
		}

		return result;
	}

	/**
	 * The sideband block is present only when the first length is not -1, matching the -1 marker
	 * written by writeData. When present it holds two length-prefixed arrays: the sideband object
	 * bytes and the raw sideband buffer.
	 */
	private static int populateSideBand(DefaultPayload dp,
										InputStream is,
										Mgram result) throws IOException {
		int bufferLength;
		bufferLength = StreamUtil.readInt(is);    //buffer length

		if (bufferLength != -1) {
			//
			// Read in the sideband, set it on the mgram and keep the
			// raw sideband buffer on the payload
			//
			byte[] sidebandBytes = new byte[bufferLength];

			// populate sideband to the payload, we need to do it before assigning the
			// body
			StreamUtil.readBytes(is, sidebandBytes, 0, bufferLength);

			SidebandData sidebandData = new SidebandData();
			sidebandData.fromByteArray(sidebandBytes, 0);
			result.setSidebandData(sidebandData);

			bufferLength = StreamUtil.readInt(is);

			sidebandBytes = new byte[bufferLength];
			StreamUtil.readBytes(is, sidebandBytes, 0, bufferLength);
			dp.setSidebandBuffer(sidebandBytes);
		}

		//
		// Read in the prebody.
		//
		bufferLength = StreamUtil.readInt(is);
		final byte[] preBodyBuffer = new byte[bufferLength];
		StreamUtil.readBytes(is, preBodyBuffer, 0, bufferLength);
		dp.setPreBodyBuffer(preBodyBuffer);

		// The int returned here is the body length that follows the prebody. A value of 0 or less
		// means no body bytes are read.
		return StreamUtil.readInt(is);
	}

	private static Payload initDynamicHeaderAndRetrievePayload(InputStream is,
															   boolean isSecure,
															   int pad,
															   Mgram result)
		throws IOException,
			   EMgramVersionMismatch
	{
		// *********************************************************************
		// First, create a dynamic header
		// *********************************************************************
		DynamicHeader dh = new DefaultDynamicHeader(result);

		if (isSecure) {
			dh = dh.getSecureDynamicHeader(null);
			dh.setMessagePad(pad);
		}

		result.setDynamicHeader(dh);

		// *********************************************************************
		// Next, read in the static header
		// *********************************************************************
		result.initStaticHeaderFromStream(is, null, false);

		// *********************************************************************
		// Read the dynamic header and determine which payload
		// object we should create.
		// *********************************************************************
		dh.initDynamicHeaderFromStream(is);

		int type = result.getType();
		Payload payload = null;

		// ack mgram types get an ack payload
		switch (type) {
		// Types 3 and 14 are rebuilt with an AckPayload; every other type gets a DefaultPayload.
		// The encrypted path then casts to DefaultPayload, so an encrypted mgram of type 3 or 14
		// would fail that cast.
		case 3:
		case 14:
			payload = new AckPayload(result);
			break;
		default:
			payload = new DefaultPayload(result);
			break;
		}

		result.setPayload(payload);

		return payload;
	}

	private static void populatePayloadBodyAndSetEncrypted(int bufferLength,
														   DefaultPayload dp,
														   InputStream is,
														   int pad,
														   Payload payload)
		throws IOException
	{
		byte[] body = null;

		if (bufferLength > 0) {
			body = new byte[bufferLength];
			StreamUtil.readBytes(is, body, 0, bufferLength);
		}

		payload.setBody(body, bufferLength);

		// Pad bytes follow the body only when the pad is positive. This matches writeData, which
		// writes pad bytes only for pad > 0.
		if (pad > 0) {
			byte[] padArray = new byte[pad];
			StreamUtil.readBytes(is, padArray, 0, pad);
			dp.setPadBuffer(padArray);
		}

		// This is marked last so that the body and pad are set first.
		dp.setEncrypted();
	}

	private static DefaultPayload retrieveDefaultPayloadPopulateMgram(InputStream is,
																	  Payload payload,
																	  Mgram result)
		throws IOException
	{
		DefaultPayload dp = (DefaultPayload) payload;

		// These fields are read unencrypted.
		result.setSenderID(StreamUtil.readLong(is));
		result.setSequenceNumber(StreamUtil.readLong(is));
		result.setReplyToAddressFormat(StreamUtil.readInt(is));
		result.setReplyPriority(StreamUtil.readInt(is));
		result.setSubject(StreamUtil.readUTF(is));

		if (result.isGuarenteed()) {
			result.setGuarenteed(StreamUtil.readLong(is));
		}

		return dp;
	}
	
	private static int readData(InputStream is, boolean isSecure, Mgram result) throws IOException{
		boolean isEnqueuedSizeSet = StreamUtil.readBoolean(is);
		
		if (isEnqueuedSizeSet) {
			result.setEnqueuedSize(StreamUtil.readInt(is));
		}
		
		int pad = 0;

		//If this mgram is secure, we have to read an additional int
		if (isSecure) {
			pad = StreamUtil.readInt(is);
		}
		return pad;
	}
	
	private static void populateTxnPublishAndTTE_TTL(InputStream is, Mgram result) throws IOException{
		// Below information is read if it's a transactional IP publish
		if (result.isTransactionalPublish()) {
			result.setTxnPublish(StreamUtil.readInt(is), StreamUtil.readInt(is));
		}

		// A serialized mgram's TTE is already an absolute time
		result.setTTE_TTL(false);
	}

	//------------------------------------------------------------------------------
	////////////////////////////////////////////////
	// byte[]
	//
	// Get the byte[] representation
	//
	// Returns:      the byte array representation
	////////////////////////////////////////////////

	public synchronized byte[] toByteArray()
	{
		// The result is the static header, then the dynamic header, then the payload, matching the
		// wire order. The static header is not copied before the concatenation.
		createDynamicHeader();
		createPayload();

		byte[] staticHeader  = m_staticHeader;
		byte[] dynamicHeader = m_dynamicHeader.toByteArray();
		byte[] payload       = m_payload.toByteArray();

		final int staticLength  = staticHeader.length;
		final int dynamicLength = dynamicHeader.length;
		final int payloadLength = payload.length;
		final int totalLength = staticLength + dynamicLength + payloadLength;

		byte[] newByteArray = new byte[totalLength];

		System.arraycopy(staticHeader, 0, newByteArray, 0 ,staticLength);
		System.arraycopy(dynamicHeader, 0, newByteArray, staticLength, dynamicLength);
		System.arraycopy(payload, 0, newByteArray, staticLength + dynamicLength, payloadLength);

		return newByteArray;
	}

	public byte getVersion()
	{
		return StaticHeader.getVersion(m_staticHeader);
	}

	public byte getSessionVersion()
	{
		return m_sessionVer;
	}

	/**
	 * This writes the static header without unprotecting it, so mgrams that share the array see
	 * the change.
	 */
	public void setPostV22()
	{
		StaticHeader.setPostV22(true, m_staticHeader);
	}

	public Object getLogEvent()
	{
		return m_logEvent;
	}

	public void setLogEvent(Object event)
	{
		m_logEvent = event;
	}

	public boolean isFromLog()
	{
		return m_logEvent != null;
	}

	synchronized void setVersion(byte version)
	{
		unprotectStaticHeader();
		StaticHeader.setVersion(version, m_staticHeader);
	}

	//*************************************************************************
	// Set the status...
	//
	// @param value Status value of this mgram.
	//*************************************************************************
	public void setStatus(int value)
	{
		m_status = value;
	}

	//*************************************************************************
	// returns the status of this mgram
	//
	// @return The status of this mgram.
	//*************************************************************************
	public int getStatus()
	{
		return m_status;
	}

	///////////////////////////////////////////////////////////////////////////
	// public void setDynamicHeaderCache(byte[] cache)
	//
	// Init the dynamic header cache
	//
	// @param   byte[] cache
	///////////////////////////////////////////////////////////////////////////

	public void setDynamicHeaderCache(byte[] cache)
	{
		m_dynamicHeaderCache = cache;
	}

	///////////////////////////////////////////////////////////////////////////
	// public void setPayloadCache(byte[] cache)
	//
	// Init the payload cache
	//
	// @param   byte[] cache
	///////////////////////////////////////////////////////////////////////////

	public void setPayloadCache(byte[] cache)
	{
		m_payloadCache = cache;
	}

	//*************************************************************************
	// Initializes the dynamic header of this mgram only if it hasn't
	//   been init'd already.
	//*************************************************************************
	synchronized void createDynamicHeader()
	{
		if (m_dynamicHeader == null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(m_dynamicHeaderCache);

			if (isSecure()) {
				throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
			} else {
				m_dynamicHeader = new DefaultDynamicHeader(this);
			}

			try {
				m_dynamicHeader.initDynamicHeaderFromStream(bis);
			} catch (IOException e) {
				e.printStackTrace();
			}

			m_dynamicHeader.sync();
			m_dynamicHeaderCache = null;
		}
	}

	//*************************************************************************
	// Initializes the payload of this mgram only if it hasn't
	//   been init'd already.
	//*************************************************************************
	synchronized void createPayload()
	{
		if (m_payload == null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(m_payloadCache);

			m_payload = getPayloadObject(getType());

			try {
				m_payload.initPayloadFromStream(bis);
			} catch (EMgramFormatError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			m_payload.sync();
			m_payloadCache = null;
		}
	}

	/**
	 * @see progress.message.msg.IMgram#isFromRemoteBroker()
	 */
	public boolean isFromRemoteBroker() {
		return m_fromRemoteBroker;
	}

	/**
	 * @see progress.message.msg.IMgram#setFromRemoteBroker(boolean)
	 */
	public void setFromRemoteBroker(boolean fromRemoteBroker) {
		m_fromRemoteBroker = fromRemoteBroker;
	}
	
	private boolean m_fromRemoteBroker = false;
	
	/**
	 * @see progress.message.msg.IMgram#clearTransactionPublish()
	 */
	public synchronized void clearTransactionPublish() {
		unprotectStaticHeader();
		StaticHeader.setTxnPublish(false, m_staticHeader);
	}
	
	/**
	 * @see progress.message.msg.IMgram#isTransactionalPublish()
	 */
	public boolean isTransactionalPublish() {
		return StaticHeader.isTxnPublish(m_staticHeader);
	}

	/**
	 * @see progress.message.msg.IMgram#isTxnPublishFromLog()
	 */
	public boolean isTxnPublishFromLog() {
		return m_txnPublishFromLog;
	}

	/**
	 * @see progress.message.msg.IMgram#setTxnPublishFromLog(boolean)
	 */
	public void setTxnPublishFromLog(boolean value) {
		m_txnPublishFromLog = value;
	}
	
	/**
	 * @see progress.message.msg.IMgram#setBatchedPublish(boolean)
	 */
	public void setBatchedPublish(boolean value) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * @see progress.message.msg.IMgram#isBatchedPublish()
	 */
	public boolean isBatchedPublish() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * @see progress.message.msg.IMgram#setBatchId(long)
	 */
	public void setBatchId(long value) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * @see progress.message.msg.IMgram#getBatchId()
	 */
	public long getBatchId() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @see progress.message.msg.IMgram#placeMessageKey(IMessageProtection, byte[])
	 */
	public synchronized void placeMessageKey(IMessageProtection mp, byte[] tempBuffer) {
		// Generate a random message key.
		ProgressSecureRandom.theSecureRandom().nextBytes(tempBuffer);

		// create a key with actual length of data
		final byte[] mk = new byte[mp.getSecretKeyLength()];
		System.arraycopy(tempBuffer, 0, mk, 0, mp.getSecretKeyLength());

		// set mgram messagekey w/. actual length of data
		this.setMessageKey(mk);
	}

	/**
	 * @see progress.message.msg.IMgram#macHeaderWithMessageKey(IMessageProtection)
	 */
	public synchronized void macHeaderWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// Create the messageDigest with the messageKey and the static header.
		// First get the messageKey.
		createDynamicHeader();

		byte[] header = m_staticHeader;
		byte[] messageKey = m_dynamicHeader.getMessageKey();
		// The MAC covers the same first 8 header bytes that verifyMacs checks.
		byte[] result = macByteArray(header, PROTECTED_HEADER_LEN, messageKey, messageKey.length, mp);

		// place the mac in the dynamic header.
		m_dynamicHeader.setMessageDigest(result);
	}

	/**
	 * @see progress.message.msg.IMgram#macByteArray(byte[], int, byte[], int, IMessageProtection)
	 */
	public synchronized byte[] macByteArray(byte[] buffer, int bufferLength,
											byte[] key, int keyLength,
											IMessageProtection mp)
		throws ESecurityGeneralException
	{
		byte[] result = null;
		int macLength = mp.getHashSize();
		result = new byte[macLength];
		mp.mac(key, 0, keyLength,
			   buffer, 0, bufferLength,
			   result, 0, macLength);

		return result;
	}

	/**
	 * @see progress.message.msg.IMgram#isTxnEOFMarker()
	 */
	public boolean isTxnEOFMarker() {
		return getType() == -2;
	}

	/**
	 * @see progress.message.msg.IMgram#isTxnSavePointMarker()
	 */
	public boolean isTxnSavePointMarker() {
		return getType() == -3;
	}

	/**
	 * @see progress.message.msg.IMgram#isEncrypted()
	 */
	public synchronized boolean isEncrypted() {
		createPayload();
		return m_payload.isEncrypted();
	}
	
	/**
	 * @see progress.message.msg.IMgram#encryptMessageKey(byte[], IMessageProtection)
	 */
	public synchronized void encryptMessageKey(byte[] buffer, IMessageProtection mp)
		throws ESecurityGeneralException {
		
		// The key is copied into the front of buffer and encrypted there in place, so buffer must
		// be at least as long as the key.
		System.arraycopy(this.getMessageKey(),
				 0,
				 buffer,
				 0, this.getMessageKey().length);
		mp.encryptWithSessionKey(buffer,
				 0, this.getMessageKey().length,
				 buffer, 0);
	}

	/**
	 * @see progress.message.msg.IMgram#encryptMessageWithMessageKey(IMessageProtection) 
	 */
	public synchronized void encryptMessageWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException {
		createPayload();
		m_payload.encryptMessageWithMessageKey(mp);
	}

	/**
	 * @see progress.message.msg.IMgram#decryptMessageWithMessageKey(IMessageProtection) 
	 */
	public synchronized void decryptMessageWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException {
		createPayload();
		m_payload.decryptMessageWithMessageKey(mp);
	}
	
	public void setNextInTxn(IMgram m)
	{
		m_nextInTxn = m;
	}

	public IMgram getNextInTxn()
	{
		return m_nextInTxn;
	}

	public synchronized void setEnqueuedSize(final int size) {
		m_enqueuedSizeSet = true;
		m_enqueuedSize = size;
	}

	public boolean isEnqueuedSizeSet() {
		return m_enqueuedSizeSet;
	}

	public synchronized void removeEnqueuedSize() {
		m_enqueuedSizeSet = false;
	}
	
	/**
	 * When no enqueued size has been set, this falls back to the current memory length.
	 */
	public synchronized int getEnqueuedSize() {
		if (m_enqueuedSizeSet) {
			return m_enqueuedSize;
		}
		return memoryLength();
	}

	public void setTrackedSize(int value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public int getTrackedSize() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public boolean isTrackedSizeSet() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void setDbTracking(long dbTracking) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}	
	public long getDbTracking() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));	
	}	
	public boolean isDbTrackingSet() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}	
	
	/**
	 * @see progress.message.msg.IMgram#isGuarFormatIncorrect()
	 */
	public boolean isGuarFormatIncorrect() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @see progress.message.msg.IMgram#setGuarFormatIncorrect(boolean)
	 */
	public void setGuarFormatIncorrect(boolean guarFormatIncorrect) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * @see progress.message.msg.IMgram#acknowledgeAndForward(IMessageProtection, IMgram)
	 */
	public synchronized void acknowledgeAndForward(IMessageProtection mp, IMgram ackForwardRequest) {
		// convert the original publication into a PTP send by
		// changing the type...
			setType((byte) 12);

			// mark it as not being a GSA publication.
			((SidebandData)getSidebandData()).setGSAPublication(false);

			// set the message priority to the same level as the request
			setPriority(ackForwardRequest.getPriority());

			// take over the delivery mode of the request
			setJMSPersistent(ackForwardRequest.isJMSPersistent());

			if (ackForwardRequest.isTTE()) {    //if the payload has a TTL (expiration)
				setTTE(ackForwardRequest.getTTE());
			}

			if (isSecure()) {     //take over the security attribute of the request
				setSecurityAttribute(ackForwardRequest.getSecurity());
			}

			setSubject(ackForwardRequest.getSubject().protectedClone(), ackForwardRequest.getSubjectFormat());

			((SidebandData)getSidebandData()).setRouting(((SidebandData)ackForwardRequest.getSidebandData()).getRouting());
	}

	
	/**
	 * @see progress.message.msg.IMgram#acknowledgeAndForward(IMgram)
	 */
	public synchronized void acknowledgeAndForward(IMgram ackForwardRequest) {
		// take over the sender's id of the request
		setLogEvent(null);
		setSenderID(ackForwardRequest.getBrokerHandle().getSenderID());

		// finally set the guaranteed tracking number of the request
		setGuarenteed(ackForwardRequest.getGuarenteedTrackingNum());
	}

	

	//*************************************************************************
	// This is the helper method called when creating a Mgram from an input
	// stream.
	//
	// @param is InputStream to the data to init the mgram with.
	// @return  Mgram object derrived from the stream data.
	// @throws IOException When the constructing of the Mgram fails.
	// @throws EMgramVersionMismatch Thrown for a version mismatch.
	// @throws EMgramFormatError Throw when there is a mgram format error.
	//*************************************************************************
	public static Mgram createMgram(InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		return createMgram(is, sis, mp, csc, null, null, tteTTLConvert);
	}

	public static Mgram createMgram(byte version,
									InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		return createMgram(version, is, sis, mp, csc, null, null, tteTTLConvert);
	}

	public static Mgram createMgram(byte version,
									InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									StreamUtilCounter sc,
									boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		return createMgram(version, is, sis, mp, csc, null, sc, tteTTLConvert);
	}

	//*************************************************************************
	// This is the helper method called when creating a Mgram from an input
	// stream.
	//
	// @param is InputStream to the data to init the mgram with.
	// @param listener IMgramStatusListener to listen to events from this mgram.
	// @return  Mgram object derrived from the stream data.
	// @throws IOException When the constructing of the Mgram fails.
	// @throws EMgramVersionMismatch Thrown for a version mismatch.
	// @throws EMgramFormatError Throw when there is a mgram format error.
	//*************************************************************************
	public static Mgram createMgram(InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									IMgramStatusListener listener,
									StreamUtilCounter sc,
									boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		Mgram mgram = new Mgram(false);
		mgram.setStatusListener(listener);

		mgram.initMgramFromStream(is, sis, mp, csc, tteTTLConvert, sc);
		return mgram;
	}
	
	public static Mgram createMgram(byte version,
									InputStream is,
									ISecureInputStream sis,
									IMessageProtection mp,
									ClientSecurityContext csc,
									IMgramStatusListener listener,
									StreamUtilCounter sc,
									boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		Mgram mgram = new Mgram(false);
		mgram.setStatusListener(listener);

		mgram.initMgramFromStream(version, is, sis, mp, csc,tteTTLConvert, sc);
		return mgram;
	}
	
	public static Mgram createMgramNonSecure(byte version,
											 InputStream is,
											 IMgramStatusListener listener,
											 StreamUtilCounter sc,
											 boolean tteTTLConvert)
		throws IOException,
			   EMgramVersionMismatch,
			   EMgramFormatError
	{
		Mgram mgram = new Mgram(false);
		mgram.setStatusListener(listener);

		mgram.initMgramFromStream(version, is, null, null, null, tteTTLConvert, sc);
		return mgram;
	}
	
	// Dumps the contents of the mgram to the session log.
	public void dump() {
	    
        PrintStream log = SessionConfig.getLog();
        
		try {
			synchronized (log) {
				
				log.println("==========");
				log.println("Mgram Dump");
				log.println("==========");
				
				StaticHeader.dump(m_staticHeader);
				if (this.getType() != 4) { // Do not attempt to print DynamicHeader for session frames (there isn't one)
				    createDynamicHeader();
					m_dynamicHeader.dump();
					createPayload();
					m_payload.dump();
					if (m_isTTE_TTL) {
						log.println("TTE value is TTL");
					} else {
						log.println("TTE value is TTE");
					}
				}
				log.println("==========");
			}
		} catch (Throwable e) {
			log.println("Error dumping mgram: " + e.toString());
		}
	}

	public synchronized ObjectInput getPayloadInputStreamHandle()
	{
		createPayload();
		return m_payload.getPayloadInputStreamHandle();
	}

	public synchronized ObjectOutput getPayloadOutputStreamHandle()
	{
		createPayload();
		return m_payload.getPayloadOutputStreamHandle();
	}

	public final synchronized IOperationHandle getOperationHandle()
	{
		checkOperationType();
		createPayload();
		return m_payload.getOperationHandle();
	}
	
	public final synchronized IBatchHandle getBatchHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public final synchronized ISaverOpHandle getSaverOpHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public final synchronized ITXNRequestHandle getTXNRequestHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public final synchronized IConnectionSyncHandle getConnectionSyncHandle()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// Only operation mgrams have an operation handle
	void checkOperationType()
	{
		if (getType() != 25)
		{
			throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
		}
	}

	public IJMSClientHandle getJMSClientHandle() {
		return this;
	}

	public boolean isJMSAsynchronous() {
		return m_isJMSAsynchronous;
	}

	public void setJMSAsynchronous(boolean value) {
		m_isJMSAsynchronous = value;
	}

	public void setPerMsgEncrypted(boolean value) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public boolean isPerMsgEncrypted() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setConnection(Connection c) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public Connection getConnection() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	private boolean m_isJMSAsynchronous = false;

	public synchronized void setLimiterSizeIncrement(int size) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public void markLimiterSize() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public int getLimiterSize() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setSubject(ISubject subject, int format)
	{throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));}

	public boolean isNonPersistentReplicated() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public boolean requiresXOnceDelivery() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public void setNonPersistentReplicated(boolean value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public boolean hasUndeliveredDestination() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void setUndeliveredDestination(boolean value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
        
    public void addSubjectFilter(long id, ISubjectFilter filter) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
            
    public ISubjectFilter getSubjectFilter(long id) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public LongHashTable getSubjectFilters() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
     
    public void setSubjectFilters(LongHashTable table) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
	
    public void assignSubjectTrackingNumbers(long trk) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

	public boolean hasStreamVersion() {
		return false;
	}

	public byte getStreamVersion() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public byte getStreamFlags() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public void setStreamVersion(byte vers) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public void setStreamFlags(byte flags) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void setCompressionEnabled(boolean b) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public boolean isCompressionEnabled() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public byte getCompressionId() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setCompressionId(byte vers) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setNoOutqueueExpire(boolean value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public boolean getNoOutqueueExpire() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	

	public RejectionTracker getRejectionTracker() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setRejectionTracker(RejectionTracker tracker) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void setGroupSubscriptionCC(long cc) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public long getGroupSubscriptionCC() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public long getPtpEnqueueTime(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setPtpEnqueueTime(long tm){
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
    
    public void setDeliveryCancelled() {}   
    
    public boolean isDeliveryCancelled()
    {
        return false;
    }
}
