/*
 * Holds one message as three parts: a static header byte array, a dynamic header object and a
 * payload object. Either of the last two may instead sit as a raw byte cache, which
 * createDynamicHeader and createPayload parse on first use. Reading from a stream goes static
 * header, then dynamic header, then payload, with decryption and MAC checks when the header is
 * marked secure and protection objects are supplied; a type 4 mgram stops after the static header,
 * and the writers emit the parts in the same order. protectedClone and protect let copies share
 * parts, and every static header mutator that calls unprotectStaticHeader copies a shared array
 * before writing. serialize and unserialize use a separate persistence layout with extra flag,
 * length and transaction fields.
 */
package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENotConnected;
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
import progress.message.util.IndexedList;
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
import progress.message.zclient.Subject;
import progress.message.zclient.prAccessor;
import progress.message.zclient.xonce.MgramTrace;

/**
 * This class represents a message (mgram)
 * @see IMgram
 */
public final class Mgram implements Cloneable, IMgram, IMgramConverterHandle, IBrokerHandle, IJMSClientHandle
{ 

    private final static boolean DEBUG_TRACE_DATA	= false;

    

    /**
     * Size of the MAC protected portion of the header
     */    
    static final int PROTECTED_HEADER_LEN		= 8;

    /**
     * RequestReplySend
     */
    public	static final int RRS_SEND		= 0;

    /**
     * RequestReplySend
     */
    public	static final int RRS_REQUEST		= 2;

    /**
     * RequestReplySend
     */
    public	static final int RRS_REPLY			= 3;

    /**
     * Stages reported through setStatus and to the status listener; initStaticHeaderFromStream
     * reports UNINITIALIZED_STATUS before the first byte is read and STATIC_HEADER_INITIALIZED
     * before the rest of the header is read.
     */
    static final int UNINITIALIZED_STATUS       = 0;
    static final int STATIC_HEADER_INITIALIZED  = 1;
    static final int DYNAMIC_HEADER_INITIALIZED = 2;
    static final int PAYLOAD_INITIALIZED        = 3;

    /**
     * Mgram ID length in bytes
     */
    static final int ID_LEN = 16;

    /**
     * Set to PAYLOAD_INITIALIZED by the constructor and by unserialize; it is a plain field that
     * setStatus overwrites without checking the order of stages.
     */
    private int m_status = UNINITIALIZED_STATUS;

    /**
     * Set by createMgram before parsing begins, so that the listener sees each stage of
     * initStaticHeaderFromStream; null means stages are not reported.
     */
    private IMgramStatusListener m_listener = null;

    /**
     * For the dynamic header and for the payload, only one representation is kept at a time:
     * setDynamicHeader and setPayload clear the byte cache, setDynamicHeaderCache and
     * setPayloadCache clear the object, and createDynamicHeader and createPayload parse the cache
     * into an object and then drop the cache.
     */
    private byte[] m_staticHeader           = null;
    private DynamicHeader m_dynamicHeader   = null;
    private byte[] m_dynamicHeaderCache     = null;
    private Payload m_payload               = null;
    private byte[] m_payloadCache           = null;

    /**
     * Cached memory sizes, where -1 means not measured yet; memoryLength fills them and
     * re-measures when the part is dirty, and resetCachedPayloadMemLen and
     * resetCachedDynamicHeaderMemLen force a new measurement.
     */
    private int m_dynamicHeaderMemLen       = -1;
    private int m_payloadMemLen             = -1;

    /**
     * Copy-on-write flag for m_staticHeader: when true, the array may be shared with another
     * Mgram, so unprotectStaticHeader copies it before the first write.
     */
    private boolean m_staticHeaderProtected = false;
    private long    m_senderID              = -1;
    private long    m_sequenceNumber;
    /**
     * Volatile because the log event is read and written without the object lock; a non-null value
     * makes isFromLog return true.
     */
    private volatile Object  m_logEvent;
    private volatile boolean m_fromDb;
    private boolean          m_ack_noreply;
    private int		   m_txnpublish_tid;
    private int		   m_txnpublish_tidseq;
    private boolean	   m_txnPublishFromLog;
    
    private boolean        m_batchedPublished = false;
    private long		m_batchId		 = -1;

    private boolean        m_dbSaveRequested;
    private boolean        m_dbSaved;
    private IndexedList    m_msgHeadersSaved = null;
    /**
     * Session version byte; for a type 4 mgram it is read after the static header when
     * hasSessionVer is set, and writeStaticHeaderToStream writes it back in the same place.
     */
    private byte		   m_sessionVer = 32;
    /**
     * When true, the TTE field in the static header holds a relative time-to-live, which
     * convertTTE turns into an absolute expiry the first time it is read.
     */
    private boolean		m_isTTE_TTL = false;

    // The value held in m_tte will be either a TTL value or a TTE value
    // depending on the value set in m_isTTE_TTL. But, all the methods in the mgram
    // return only the TTE value.
    private long		   m_tte = 0;

    /**
     * Next mgram in the same transaction, kept as a plain link set and read through setNextInTxn
     * and getNextInTxn.
     */
    private IMgram		m_nextInTxn;

    /**
     * Once set, getEnqueuedSize returns m_enqueuedSize instead of the limiter size, and serialize
     * writes the value so that unserialize restores it.
     */
    private boolean        m_enqueuedSizeSet = false;
    private int            m_enqueuedSize;

    /**
     * Every static header that is not type 4 must carry this version or reading fails with
     * EMgramVersionMismatch; serialize also writes it as its first byte.
     */
    public static final byte CURR_VERSION = 26;

    /**
     * Estimate of fixed amount of memory used by Mgram
     **/
    final static int s_mgramMemSize  = MemoryUtil.estimateBaseSize(Mgram.class );

    /**
     * A non-null name makes isQueueMessage return true.
     */
    private String m_localQName	  = null;
    private boolean m_targeted	  = false;
    private boolean m_fromRemoteBroker = false;
    private long m_redirectAckTarget = -1;
    private boolean m_pushBackAck = false;
    private LongHashTable m_proxyRecipsTable;
    private boolean m_isJMSAsynchronous = false;
    private boolean		m_isPerMsgEncrypted = false;
    private Connection	m_zConnection = null;
    private boolean m_trackedSizeSet = false;
    private int m_trackedSize;
    private boolean m_dbTrackingSet = false;
    private long    m_dbTracking;
    /**
     * When true, isGuarenteed reports the inverse of the header's guaranteed flag and
     * getGuarenteedTrackingNum returns m_dbTracking instead of the payload's number; setGuarenteed
     * and setReliable reset it to false.
     */
    private boolean m_guarFormatIncorrect = false;
    
    /**
     * -1 until markLimiterSize computes memoryLength() plus m_limiterSizeIncrement; after that the
     * value stays fixed.
     */
    private int m_limiterSize = -1;
    private int	m_limiterSizeIncrement = 0;

    private boolean	m_noOutqueueExpire = false;
    
    private LongHashTable	m_subjectFilters;


    private transient long m_groupccid = -1; // transient because Mgrams are not serializable
    /**
     * Records the rejectable flag found on the wire, because initMgramFromStream clears that flag
     * in the header; isRejectable reports true if either this field or the header flag is set.
     */
    private boolean m_wasRejectable = false;
    private RejectionTracker m_rejectionTracker;
    private long	m_ptpEnqTm;
    
    private byte 	m_reenqueues = 0;
    private boolean		m_deliveryCancelled = false;


    /**
     * Create an mgram; if not initialized, initMgramFromStream must be called before use
     */
    public Mgram( boolean initialize ) 
    {
        // With initialize false the three parts stay null, so the caller must fill them, either
        // through initMgramFromStream or through setDynamicHeader, setPayload and
        // initStaticHeaderFromStream as unserialize does.
        m_listener = null;

        if( initialize )
        {
            m_staticHeader  = StaticHeader.getDefaultByteArray();
            m_dynamicHeader = new DefaultDynamicHeader( this );
            m_payload       = new DefaultPayload( this );
        }

        // The status is set to PAYLOAD_INITIALIZED even when no parts were created; a later stream
        // read reports its own stages through the listener.
        setStatus( PAYLOAD_INITIALIZED );
    }

    /**
     * Inform the Mgram who is listening
     */
    void setStatusListener( IMgramStatusListener listener )
    {
        m_listener = listener;
    }
    
    /**
     * The caller's array is adopted as it is, and the protected flag is cleared, so later mutators
     * write straight into that array.
     */
    public void setStaticHeader( byte [] sh )
    {
    	m_staticHeader = sh;
    	m_staticHeaderProtected = false;
    }

    public void setDynamicHeader( DynamicHeader dh )
    {
    	// The cache is dropped so that createDynamicHeader does not replace this header with a
    	// parse of stale bytes.
    	m_dynamicHeader = dh;
    	m_dynamicHeaderCache = null;
    }
    
    public void setPayload( Payload p )
    {
    	// Clearing the cache keeps the payload in a single representation, as for the dynamic
    	// header.
    	m_payload = p;
    	m_payloadCache = null;
    }

    /**
     * Create a mgram from a byte array
     */
    Mgram( byte [] value )
        throws IOException,
               EMgramVersionMismatch,
               EMgramFormatError
    {
        m_listener = null;
        // Parses the array with the default version handling, in which the version byte is read
        // from the data itself.
        initMgramFromStream( new ByteArrayInputStream( value ) );
    }

    /**
     * Copies every listed field by reference, so the new Mgram shares the static header array, the
     * header and payload objects, the caches and the collections with m. Each clone method then
     * replaces the parts that must differ. m_limiterSize, m_ptpEnqTm and m_deliveryCancelled are
     * not assigned here and keep their declared defaults in the copy.
     */
    Mgram( Mgram m )
    {
        m_status            = m.m_status;
        m_listener          = m.m_listener;
        m_staticHeader      = m.m_staticHeader;
        m_dynamicHeader     = m.m_dynamicHeader;
        m_dynamicHeaderCache= m.m_dynamicHeaderCache;
        m_payload           = m.m_payload;
        m_payloadCache      = m.m_payloadCache;

        m_dynamicHeaderMemLen = m.m_dynamicHeaderMemLen;
        m_payloadMemLen       = m.m_payloadMemLen;

        m_staticHeaderProtected = m.m_staticHeaderProtected;
        m_senderID           = m.m_senderID;
        m_sequenceNumber     = m.m_sequenceNumber;
        m_logEvent           = m.m_logEvent;
        m_fromDb             = m.m_fromDb;
        m_ack_noreply        = m.m_ack_noreply;
        m_txnpublish_tid     = m.m_txnpublish_tid;
        m_txnpublish_tidseq  = m.m_txnpublish_tidseq;
        m_txnPublishFromLog  = m.m_txnPublishFromLog;

        m_batchedPublished   = m.m_batchedPublished;
        m_dbSaveRequested    = m.m_dbSaveRequested;
        m_dbSaved            = m.m_dbSaved;
        m_sessionVer         = m.m_sessionVer;
        m_isTTE_TTL			 = m.m_isTTE_TTL;
        m_tte				 = m.m_tte;
        m_nextInTxn			 = m.m_nextInTxn;
        m_enqueuedSizeSet    = m.m_enqueuedSizeSet;
        m_enqueuedSize       = m.m_enqueuedSize;
        m_limiterSizeIncrement = m.m_limiterSizeIncrement;

        m_localQName		 = m.m_localQName;
        m_targeted			 = m.m_targeted;
        m_fromRemoteBroker	 = m.m_fromRemoteBroker;
        m_redirectAckTarget  = m.m_redirectAckTarget;
        m_pushBackAck        = m.m_pushBackAck;
        m_proxyRecipsTable   = m.m_proxyRecipsTable;
        m_isJMSAsynchronous  = m.m_isJMSAsynchronous;
        m_isPerMsgEncrypted	 = m.m_isPerMsgEncrypted;
        m_zConnection		 = m.m_zConnection;
        m_batchedPublished   = m.m_batchedPublished;
        m_batchId			 = m.m_batchId;
        
        m_trackedSize		= m.m_trackedSize;
        m_trackedSizeSet    = m.m_trackedSizeSet;
        m_dbTrackingSet     = m.m_dbTrackingSet;
        m_dbTracking        = m.m_dbTracking;
        m_msgHeadersSaved	= m.m_msgHeadersSaved;
        m_guarFormatIncorrect= m.m_guarFormatIncorrect;

        m_subjectFilters	 = m.m_subjectFilters;
        m_noOutqueueExpire   = m.m_noOutqueueExpire;
        m_wasRejectable		 = m.m_wasRejectable;
        m_rejectionTracker	 = m.m_rejectionTracker;
        m_groupccid			= m.m_groupccid;
        m_reenqueues	= m.m_reenqueues;
    }

    /**
     * Unprotected version of <code>clone()</code>
     * <p>
     * Creates a copy of the dynamic header, payload, static header and caches,
     * and leaves the new mgram unprotected.
     */

    public Object unprotectedClone() throws CloneNotSupportedException
    {
        // Starts from a reference copy and then replaces each part with its own copy, so that
        // changes made to the clone do not reach this mgram.
        Mgram m  = new Mgram( this );

        // Recreate the dynamic header :         
        if( m_dynamicHeader != null )
            m.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone( m );

        // Recreate the payload :         
        if( m_payload != null )
            m.m_payload = (Payload)m_payload.clone( m );

        // Copy the static header
        if( m_staticHeader != null )
        {
            // Copies the static header into a new array, because the reference copy would
            // otherwise share it.
            m.m_staticHeader = new byte[ m_staticHeader.length ];
            System.arraycopy( m_staticHeader, 0, m.m_staticHeader, 0, m_staticHeader.length );
        }

        // Copies the caches as well, because a part that is still unparsed lives only in its
        // cache.
        if (m_dynamicHeaderCache != null)
        {
            m.m_dynamicHeaderCache = new byte[ m_dynamicHeaderCache.length ];
            System.arraycopy( m_dynamicHeaderCache, 0, 
                              m.m_dynamicHeaderCache, 0, 
                              m_dynamicHeaderCache.length );
        }

        if (m_payloadCache != null)
        {
            m.m_payloadCache = new byte[ m_payloadCache.length ];
            System.arraycopy( m_payloadCache, 0, 
                              m.m_payloadCache, 0, 
                              m_payloadCache.length );
        }

        // The new mgram is not protected
        m.m_staticHeaderProtected = false;        

        return m;
    }

    /**
     * Clone the mgram (same as unprotectedClone)
     */
    public synchronized Object clone() throws CloneNotSupportedException
    {
        // Takes the object lock and then does the same work as unprotectedClone.
        return unprotectedClone();
    }

    /**
     * Only the dynamic header and payload objects are replaced, through their shallowClone. The
     * static header array and the caches stay shared, and the protected flag is copied from this
     * mgram, so if this mgram is unprotected a static header change on either object shows in
     * both.
     */
    public synchronized Object shallowClone() throws CloneNotSupportedException
    {
        Mgram m = new Mgram( this );

        if( m_dynamicHeader != null )
            m.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.shallowClone( m );

        if( m_payload != null )
            m.m_payload = (Payload)m_payload.shallowClone( m );

        return m;
    }

    /**
     * Copy-on-write clone
     * <p>
     * protectedClone clones this mgram, and protects its internal data structures
     * such that the clone does not create a complete copy of the mgram until
     * a mutator function is called on it. The original is protected as well.
     */
    public synchronized Object protectedClone() throws CloneNotSupportedException
    {
        // The clone shares the static header array and is marked protected, so its first static
        // header change copies the array.
        Mgram m = new Mgram( this );
        m.m_staticHeaderProtected = true;

        // Reference clone the dynamic header if it exists:
        if( m_dynamicHeader != null )
            m.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.protectedClone( m );

        // Reference clone the payload if it exists:
        if( m_payload != null )
            m.m_payload = (Payload)m_payload.protectedClone( m );

        // This mgram is protected as well, so a later write on either side copies the shared data
        // and the other side keeps the old bytes.
        protect();

        return m;
    }

    /**
     * Mark this mgram as protected
     * 
     * Effectively calls protect() on the components of the mgram.
     * The purpose of protect() is to protect the original data after it is set.
     * This is useful if one selects the protectedClone option...
     */
    public synchronized void protect ()
    {
        // Marks each part as protected, so that each one copies its data before it is next
        // modified.
        m_staticHeaderProtected = true;
        if( m_dynamicHeader != null ) m_dynamicHeader.protect();
        if( m_payload != null ) m_payload.protect();
    }   

    /**
     * Copy the static header if it is protected (copy on write),
     * so that it may be modified.
     */
    private void unprotectStaticHeader()
    {
        // Copies the array only once: the flag is cleared afterwards, so later writes go to this
        // mgram's private copy. A null header only has its flag cleared.
        if( m_staticHeaderProtected )
        {
            if (m_staticHeader != null)
            {
                byte[] staticHeader = new byte[ m_staticHeader.length ];
                System.arraycopy( m_staticHeader, 0, staticHeader, 0, m_staticHeader.length );
                m_staticHeader = staticHeader;
            }

            m_staticHeaderProtected = false;
        }
    }

    /**
     * Set this mgrams internal state to a successor of the calling object,
     * by unprotecting the static header and related information.
     * The static portion of the header is the only portion of that needs
     * to be unprotected.
     */
    public synchronized void unprotectSuccessor()
    {
        // Only the static header is copied; the dynamic header and payload keep whatever
        // protection they have.
        unprotectStaticHeader();
    }

    /**
     * Re-initialize the mgram from a socket
     */
    public final void initMgramFromStream( InputStream is )
        throws IOException,
               EMgramVersionMismatch,
               EMgramFormatError
    {
        // A version of 0xFF means no override, so the version byte is read from the stream.
        initMgramFromStream( (byte)0xFF, is, null, null, null, false, null );
    }

    /**
     * Re-initialize the mgram from a socket
     */
    public void initMgramFromStream( InputStream is, ISecureInputStream sis, IMessageProtection mp, ClientSecurityContext csc, boolean tteTTLConvert, StreamUtilCounter sc )
        throws IOException,
               EMgramVersionMismatch,
               EMgramFormatError
    {
        initMgramFromStream( (byte)0xFF, is, sis, mp, csc, tteTTLConvert, sc );
    }

    /**
     * Re-initialize the mgram from a stream
     */
    public final void initMgramFromStream( byte version, 
                                     InputStream is, 
                                     ISecureInputStream sis,
                                     IMessageProtection mp,
                                     ClientSecurityContext csc,
                                     boolean tteTTLConvert,
                                     StreamUtilCounter sc )
        throws IOException,
               EMgramVersionMismatch,
               EMgramFormatError
    {
    	try
    		{
    			// The caller's counter is reset before any byte of this mgram is read.
    			if( sc != null )
    						sc.resetCounter();

    			initStaticHeaderFromStream( version, is, m_listener, tteTTLConvert );
    			// The rejectable flag is remembered in m_wasRejectable and then cleared in the
    			// header bytes; isRejectable still reports it through that field.
    			m_wasRejectable = StaticHeader.isRejectable( m_staticHeader );
    			if( m_wasRejectable )
    				StaticHeader.setRejectable( false, m_staticHeader); // clear rejectable flag

			// Type 4 mgrams carry only the static header
    			if( getType() == 4 )
    				return;

			// Common for both secure and non secure mgram
    			initRemainingMgram( is, sis, mp, csc, sc );
    		}
    	catch(EIntegrityCompromised eic)
    		{
    			// Replaces the integrity exception with one that carries an mgram trace and keeps
    			// the original as its cause. If building the trace throws, the error is logged,
    			// dump() writes the mgram, and the original exception is rethrown.
    			try
    				{
    					EIntegrityCompromised eic2 = new EIntegrityCompromised(MgramTrace.diagnosticString("eic: "+eic.getMessage(),null,this));
    					eic2.initCause( eic );

    					eic = eic2;
    				}
    				catch(Throwable mgramDumpError)
    					{
    						SessionConfig.logMessage( "Error getting mgram trace: "+mgramDumpError.getMessage(), mgramDumpError, SessionConfig.SEVERE );

    						dump();
    					}

    				// rethrow the ORIGINAL or replacement exception:
    				throw eic;
    		}
    }


    private void initRemainingMgram( InputStream is, ISecureInputStream sis,
                                     IMessageProtection mp,
                                     ClientSecurityContext csc,
                                     StreamUtilCounter sc ) throws 
    EMgramVersionMismatch,
    EMgramFormatError,
    IOException
    {
        // The secure flag chooses the dynamic header class; the parsed header is then passed to
        // the payload reader, which takes the security mode, lengths and message key from it.
        boolean isSecure = StaticHeader.isSecure( m_staticHeader );
        m_dynamicHeader = initDynamicHeaderFromStream( is, isSecure, mp, this, csc );
        m_payload = initPayloadFromStream( is, sis, mp, csc, m_staticHeader, m_dynamicHeader, this, sc);

    }


    /**
     * Follows the same sequence as initRemainingMgram but passes no protection objects, so
     * initPayloadFromStream reads the payload without decryption or MAC checks.
     */
    private void initRemainingMgramNonSecure( InputStream is,
    											StreamUtilCounter sc ) throws 
        EMgramVersionMismatch,
        EMgramFormatError,
        IOException
        {
        boolean isSecure = StaticHeader.isSecure( m_staticHeader );
        m_dynamicHeader = initDynamicHeaderFromStream( is, isSecure, null, this, null );
        m_payload = initPayloadFromStream( is, null, null, null, m_staticHeader, m_dynamicHeader, this, sc);

        }


    private void initStaticHeaderFromStream( byte version, InputStream is, IMgramStatusListener ml, boolean tteTTLConvert )
        throws IOException,
               EMgramVersionMismatch
    {
        // With version 0xFF, byte 0 is read from the stream and then the remaining HEADER_LEN - 1
        // bytes are read at offset 1. With an explicit version, byte 0 is not read, only
        // HEADER_LEN - 1 bytes come from the stream, and the version is then stored through
        // StaticHeader.setVersion.
        int offset = 0;
        m_staticHeader = new byte[ StaticHeader.HEADER_LEN ];

        if( version == (byte)0xFF )
            {
                 if( ml != null )
                     ml.setStatus( (byte)UNINITIALIZED_STATUS );
                 StreamUtil.readBytes( is, m_staticHeader, offset, 1 );
        
            }

        offset = offset + 1;

	// STATIC_HEADER_INITIALIZED is reported before the rest of the header is read, not after.
	if( ml != null )
            ml.setStatus( (byte)STATIC_HEADER_INITIALIZED );

        StreamUtil.readBytes( is, m_staticHeader, offset, StaticHeader.HEADER_LEN - offset );

        // When a version is given, it overrides the one read from the stream
        if( version != (byte)0xFF )
        {
            StaticHeader.setVersion( version, m_staticHeader );
        }


        // Version must be fixed by now. Error if incorrect.

        if( (StaticHeader.getType( m_staticHeader ) != 4) 
                &&
            (StaticHeader.getVersion( m_staticHeader ) != CURR_VERSION) )
            throw new EMgramVersionMismatch( StaticHeader.getVersion( m_staticHeader ), m_staticHeader );

        // Stop reading after the static header if the type is 4;
        // only an optional session version byte follows
        if( StaticHeader.getType( m_staticHeader ) == 4 ) 
        {
        	// The session version byte is read only for type 4, and only when the header says it
        	// is present; this matches what writeStaticHeaderToStream writes.
        	if (StaticHeader.hasSessionVer(m_staticHeader))
        		m_sessionVer = StreamUtil.readByte( is );
        	
            return;
        }       

	// With conversion requested, the stored TTE is treated as relative and made absolute. For
	// example, 5000 read at time T becomes T + 5000. m_isTTE_TTL is cleared so that convertTTE
	// does not add the current time a second time.
	if( StaticHeader.hasTTE( m_staticHeader ) && tteTTLConvert )
	{
		long ttl = StaticHeader.getTTE( m_staticHeader );
		ttl += System.currentTimeMillis();
		StaticHeader.setTTE( ttl, m_staticHeader );
		m_isTTE_TTL		= false;
	}
    }

    /** initialize a dynamic header from a stream */

    public static DynamicHeader initDynamicHeaderFromStream( InputStream is, 
                                                      boolean isSecure, 
                                                      IMessageProtection mp,
                                                      Mgram m,
                                                      ClientSecurityContext csc )
        throws IOException,
               EMgramVersionMismatch
    {
        // Creates a SecureDynamicHeader or a DefaultDynamicHeader depending on isSecure and lets
        // it read its own fields; the protection objects are passed along in both cases.
        DynamicHeader result = null;

        if( isSecure )
        {
            result = new SecureDynamicHeader( m, mp );
            result.initDynamicHeaderFromStream( is, mp, csc );

        }
        else
        {
            result = new DefaultDynamicHeader( m );
            result.initDynamicHeaderFromStream( is, mp, csc );
        }
        

        return result;
    }

    /**
     * Get a payload tailored for the type
     */
    private Payload getPayloadObject( byte type )
    {
        // MgramCreator chooses the payload class that matches the type byte.
        return MgramCreator.getPayloadObject( type, this );
    }


    /** initialize a payload from a stream */
    public static Payload initPayloadFromStream( InputStream is, 
                                          ISecureInputStream sis, 
                                          IMessageProtection mp,
                                          ClientSecurityContext csc,
                                          byte[]            staticHeader, 
                                          DynamicHeader     dh, 
                                          Mgram             m,
                                          StreamUtilCounter sc )
        throws EMgramFormatError,
               IOException
    {
        // The pre-secure data is always read from the plain stream first. Decryption and MAC
        // checks run only when the header is secure and all three security objects are given;
        // otherwise the rest of the payload is read directly from is.
        Payload result = MgramCreator.getPayloadObject( StaticHeader.getType( staticHeader ), m );
        // The pre-secure data is the first thing in the payload
        result.readPreSecureData( is );

        if( StaticHeader.isSecure( staticHeader ) && sis != null && mp != null && csc != null)
        {
            // The payload is decrypted before the MACs are checked, because verifyMacs computes
            // them over the payload object it receives.
            result = decryptSecurePayload( is, dh, result, sis, mp, csc, sc );
            verifyMacs( mp, csc, staticHeader, dh, result );
        }
        else
            result.initPayloadFromStream( is, sc );

        return result;
    }


    private static Payload decryptSecurePayload( InputStream is, DynamicHeader dh, Payload p,
                                     ISecureInputStream sis, IMessageProtection mp,
                                     ClientSecurityContext csc, StreamUtilCounter sc )
        throws
        ESecurityGeneralException,
        IOException,
        EMgramFormatError
        {
               // Chooses how the payload bytes are read. In the message-key digest and message-key
               // header MAC modes, the message key is first decrypted with the session key and
               // stored back in the dynamic header; if message-key encryption is also set, the
               // payload is read through the secure stream. Session-key encryption reads through
               // the secure stream with the session key. All other cases read from the plain
               // stream.
               byte security       = dh.getSecurity();

               if( SecurityLogic.isMKeyDigest( security ) ||
               		SecurityLogic.isMKeyMacHeader( security ) )
	   // must decrypt message key:
			{
				int mKeyLen = mp.getSecretKeyLength();
				byte [] mKey = new byte[mKeyLen];
				byte [] encryptedMKey = dh.getMessageKey();
				mp.decryptWithSessionKey(encryptedMKey, 0, encryptedMKey.length, mKey, 0);
				// verifyMacs later uses this decrypted key from the dynamic header for the
				// message-key MAC modes.
				dh.setMessageKey( mKey ); // decrypted key!

				if( SecurityLogic.isMKeyEncryption( security ) )	// payload is encrypted with the message key
					{
						// Give the secure stream its own copy of the key
						int keyLen = dh.getMessageKey().length;
						// The secure stream gets its own copy of the key array, separate from the
						// array held by the dynamic header.
						byte [] copyKey = new byte[ keyLen ];
						System.arraycopy( dh.getMessageKey(), 0, copyKey, 0, keyLen );
						sis.setMessageKey( copyKey );
						// The secure stream expects the message length plus the pad. For example,
						// a length of 100 with a pad of 12 means 112 bytes are read.
						sis.bytesExpected( dh.getMessageLength() + dh.getMessagePad() );
						InputStream ip = sis.getInputStream();
						p.initPayloadFromStream( ip, sc );
						return p;
					}	
			}
			else if( SecurityLogic.isSKeyEncryption( security ) )
			{
				sis.useSessionKey();
				sis.bytesExpected( dh.getMessageLength() + dh.getMessagePad() );
				p.initPayloadFromStream( sis.getInputStream(), sc );
				return p;
		}

	// no encryption
	p.initPayloadFromStream( is, sc );

	return p;
}


private static void verifyMacs( IMessageProtection mp,
                                ClientSecurityContext csc,
                                byte[]            staticHeader, 
                                DynamicHeader     dh, 
                                Payload p )                                
	throws 
	ESecurityGeneralException,
	EIntegrityCompromised,
	ENotConnected

{

	// Chooses the key and the data for the check: the session digest key over the payload, the
	// message key over the payload, or the message key over the first PROTECTED_HEADER_LEN static
	// header bytes. Any mismatch throws EIntegrityCompromised. If none of these three modes is
	// set, nothing is checked.
	CryptoInfoLinkedList macLinkedList = null;
	byte security       = dh.getSecurity();
	boolean verified;

               if( SecurityLogic.isSKeyDigest( security ) ||
               	SecurityLogic.isMKeyDigest( security ) )	// check a digest
   	{
                    macLinkedList = createMacInfoLinkedList( p );
           }

               if( SecurityLogic.isSKeyDigest( security ) )	// use session key to compute
   	{
                        byte [] DigestKey = csc.getDigestKey();

                        // Without a session digest key the check cannot be made, so ENotConnected
                        // is thrown instead.
                        if( DigestKey == null )
                       throw new ENotConnected();

                        verified = mp.verifyMac( DigestKey, 0, DigestKey.length,
                            macLinkedList,
                        dh.getDigest(), 0, dh.getDigest().length);
                        if( !verified )
                        throw new EIntegrityCompromised();

               }
               else if( SecurityLogic.isMKeyDigest( security ) ) // use message key to compute
   	{
                        verified = mp.verifyMac( dh.getMessageKey(), 0, dh.getMessageKey().length,
                            macLinkedList,
                            dh.getDigest(), 0, dh.getDigest().length);
                        if( !verified )
                        throw new EIntegrityCompromised();
               }
               else if( SecurityLogic.isMKeyMacHeader( security ) )  // use message key to compute with header
               {
                   verified = mp.verifyMac( dh.getMessageKey(), 0, dh.getMessageKey().length,
                                            staticHeader, 0, PROTECTED_HEADER_LEN,
                                            dh.getDigest(), 0, dh.getDigest().length );
                   if( !verified )
                       throw new EIntegrityCompromised();
               }
           }

/** Calculate a digest over the payload,
 *  using *any* message protection, (or none with HMAC) 
 */
public synchronized byte[] calculateMac( byte [] key, IMessageProtection mp )
	throws ESecurityGeneralException
{
	// The payload must be parsed before its MAC input list can be built from it.
	createPayload();
	CryptoInfoLinkedList macLinkedList = createMacInfoLinkedList( m_payload );
	byte[] result; 
	// Holds the protection object's lock during the MAC computation; the result array is
	// mp.getHashSize() bytes long.
	synchronized (mp)
	{
		result = new byte[ mp.getHashSize() ];
		mp.mac( key, 0, key.length, macLinkedList, result, 0, result.length );
	}

	return result;
}

/**
 * The pad is the cipher output size minus the plain payload length. For example, a length of 100
 * with an output size of 112 stores a pad of 12 in the dynamic header.
 */
public synchronized void recalculatePad( IMessageProtection mp )
{
	createPayload();
	int length = m_payload.length();
	int newSize = mp.getOutputSize(length);

	createDynamicHeader();
	m_dynamicHeader.setMessagePad( newSize - length );
}

	private static CryptoInfoLinkedList createMacInfoLinkedList( Payload p )
		throws ESecurityGeneralException
	{
		return p.createMacInfoLinkedList();
	}

	// ---------------- Handle these with calls

/** Get the queue flow control handler */
public synchronized IQueueFlowControlHandle getQueueFlowControlHandle()
{
	// Each handle getter parses the payload from its cache if needed and then asks the payload for
	// the handle, so what a handle can do depends on the payload class chosen for the type.
	createPayload();
	return m_payload.getQueueFlowControlHandle();
}
/** Get the flow control handler */
public synchronized IFlowControlHandle getFlowControlHandle()
{
	createPayload();
	return m_payload.getFlowControlHandle();
}
/** Get the PTP flow control handler */
public IPTPFlowControlHandle getPTPFlowControlHandle()
{
	createPayload();
	return m_payload.getPTPFlowControlHandle();
}
public IBrokerHandle getBrokerHandle()
{
    // The Mgram itself implements the broker handle, so no separate object is created.
    return this;
}
/** Get the handle */
public synchronized IAckHandle getAckHandle()
{
	createPayload();
	return m_payload.getAckHandle();
}
public synchronized IWindowAckHandle getWindowAckHandle()
{
	createPayload();
	return m_payload.getWindowAckHandle();
}
public synchronized  IAckListHandle getAckListHandle()
{
	createPayload();
	return m_payload.getAckListHandle();
}
public synchronized  IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
{
	createPayload();
	return m_payload.getFailoverStatusNotificationHandle();
}
public synchronized IIDRHandle getIDRHandle()
{
	createPayload();
	return m_payload.getIDRHandle();
}
/** Get the connection sync handle */
public synchronized IConnectionSyncHandle getConnectionSyncHandle()
{
	createPayload();
	return m_payload.getConnectionSyncHandle();
}
/** Get the outgoing message transaction handle */
public synchronized ITXNRequestHandle getTXNRequestHandle()
{
	createPayload();
	return m_payload.getTXNRequestHandle();
}
/** Get the incoming message transaction handle */
public synchronized IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
{
	createPayload();
	return m_payload.getExtendedTXNRequestHandle();
}
/** Get the message error handle */
public synchronized IErrorHandle getErrorHandle()
{
	createPayload();
	return m_payload.getErrorHandle();
}
public final IMgramConverterHandle getMgramConverterHandle()
{
    return (IMgramConverterHandle)this;
}
public final synchronized IStateEventHandle getStateEventHandle()
{
        createPayload();
	return m_payload.getStateEventHandle();
}
public final synchronized IRoutingHandle getRoutingHandle()
{
        createPayload();
	return m_payload.getRoutingHandle();
}
public final synchronized IReplicatedMgramHandle getReplicatedMgramHandle()
{
	createPayload();
	return m_payload.getReplicatedMgramHandle();
}
public final synchronized boolean supportsRouting()
{
        createPayload();
	return m_payload.supportsRouting();
}
/**
 * Types 25 and 27 are the only ones for which getOperationHandle does not throw, and memoryLength,
 * networkLength and serializedLength add sub-mgram sizes for them.
 */
public boolean supportsOperationHandle()
{
	// operation (25) and batch (27) mgrams carry sub-mgrams
	if( (getType() == 25) ||
		(getType() == 27) )
		return true;
	else
		return false;
}
public final synchronized IDynamicHeader getInternalDynamicHeader()
{
	createDynamicHeader();
	return (IDynamicHeader)m_dynamicHeader;
}
/**
 * Returns the array itself, so writing through it does not go through unprotectStaticHeader.
 */
public final byte[] getInternalStaticHeader()
{
        return m_staticHeader;
}
public final synchronized IPayload getInternalPayload()
{
	createPayload();
	return (IPayload)m_payload;
}
public boolean isSecure()
{
	return StaticHeader.isSecure( m_staticHeader );
}
	
/**
 * Applies the m_guarFormatIncorrect correction. For example, a header flag of true with the
 * correction set returns false.
 */
public boolean isGuarenteed()
{
	boolean result = StaticHeader.isGuarenteed( m_staticHeader );
	
	if( m_guarFormatIncorrect )
		result = !result;
		
	return result;
}

/**
 * Returns the header flag without the correction; serialize and unserialize use it to decide
 * whether a tracking number is present.
 */
public boolean isGuarenteedInternal()
{
	return StaticHeader.isGuarenteed( m_staticHeader );
}

/**
 * With the correction set, the number comes from m_dbTracking rather than the payload.
 */
public synchronized long getGuarenteedTrackingNum()
{
	createPayload();
	
	if( m_guarFormatIncorrect )
		return
			m_dbTracking;
	else
		return
			m_payload.getGuarenteedTrackingNum();
}

public synchronized void setSuccessor( boolean value )
{
	unprotectStaticHeader();
	StaticHeader.setSucessor( value, m_staticHeader);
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
	return StaticHeader.getDestinationAddressFormat( m_staticHeader );
}
public int getRequestReplyFieldType()
{
	return StaticHeader.getRequestReplyFieldType( m_staticHeader );
}
public byte getType()
{
	return StaticHeader.getType( m_staticHeader );
}

/**
 * For a batch (type 27) only the payload's type changes, so the static header goes on reporting
 * 27.
 */
public synchronized void setType( byte type )
{
	if( getType() != 27 )
	{
		unprotectStaticHeader();
		StaticHeader.setType( type, m_staticHeader );
	}
    else // batch mgrams keep the type in the payload
	{
	        createPayload();
		m_payload.setType( type );
	}
}

/**
 * Copies a shared static header first and then lets each part that exists push its pending
 * changes; memoryLength, serializedLength and serialize call this before measuring or writing.
 */
public synchronized void sync()
{
	unprotectStaticHeader();
	if( m_dynamicHeader != null )
		m_dynamicHeader.sync();
	if( m_payload != null )
		m_payload.sync();
}

/**
 * Forces the next memoryLength to measure the payload again.
 */
void resetCachedPayloadMemLen()
{
	m_payloadMemLen = -1;
}

void resetCachedDynamicHeaderMemLen()
{
	m_dynamicHeaderMemLen = -1;
}

public boolean hasTxn()
{
        return StaticHeader.hasTxn( m_staticHeader);
}

public synchronized int getChannel()
{
	return StaticHeader.getChannel( m_staticHeader );
}
public synchronized void setChannel( int channel )
{
	unprotectStaticHeader();
	StaticHeader.setChannel( channel, m_staticHeader );
}
public boolean isPostSV22()
{
    return StaticHeader.isPostSV22( m_staticHeader );
}
public boolean hasSessionVer()
{
    return StaticHeader.hasSessionVer(m_staticHeader);
}
/**
 * Updates both the field and the header bytes; the field is what writeStaticHeaderToStream writes
 * after a type 4 header.
 */
public synchronized void setSessionVer(byte version)
{
	m_sessionVer = version;
    StaticHeader.setSessionVer(version, m_staticHeader);
    return ;
}

public void setSenderID(long id)
{
	this.m_senderID = id;
}

public long getSenderID()
{
	return m_senderID;
}

public boolean isTargeted()
{
	return m_targeted;
}
public void setTargeted(boolean val)
{
	m_targeted = val;
}
public void setRedirectAckTarget(long clientId)
{
	m_redirectAckTarget = clientId;
}
public long getRedirectAckTarget()
{
	return m_redirectAckTarget;
}
public void setProxyRecipsTable(LongHashTable table)
{
	this.m_proxyRecipsTable = table;
}
public LongHashTable getProxyRecipsTable()
{
	return this.m_proxyRecipsTable;
}
public void setAckNoReply(boolean value)
{
	this.m_ack_noreply = value;
}
public boolean isAckNoReply()
{
	return this.m_ack_noreply;
}

public boolean isFromDB()
{
	return this.m_fromDb;
}
public void setFromDB(boolean value)
{
	this.m_fromDb = value;
}

public boolean isDBSaveRequested()
{
	return this.m_dbSaveRequested;
}
public void setDBSaveRequested(boolean value)
{
	this.m_dbSaveRequested = value;
}
public boolean wasDBSaved()
{
	return this.m_dbSaved;
}
public void setDBSaved(boolean value)
{
	this.m_dbSaved = value;
}
/**
 * The list is created on first use, and appendNoDup means the same cid added twice is stored once.
 */
public void addMsgHeaderSaved(long cid)
{
	if( m_msgHeadersSaved == null )
		m_msgHeadersSaved = new IndexedList();

	m_msgHeadersSaved.appendNoDup( cid, new Long( cid ) );
}

/**
 * Adds each cid in turn through addMsgHeaderSaved, so duplicates are skipped the same way.
 */
public void addMsgHeadersSaved(long [] cids)
{
	for(int count=0; count < cids.length; count++)
		addMsgHeaderSaved( cids[count] );
}

/**
 * With no list yet, every cid reports false.
 */
public boolean isMsgHeaderSaved(long cid)
{
	if(m_msgHeadersSaved != null)
		return m_msgHeadersSaved.get( cid ) != null;
	else
		return false;
}

/**
 * The list is dropped once it becomes empty, which puts the mgram back in the no-list state.
 */
public void clearMsgHeader(long cid)
{
	if( m_msgHeadersSaved != null )
	{
		m_msgHeadersSaved.remove( cid );
		if( m_msgHeadersSaved.count() == 0 )
			m_msgHeadersSaved = null;
	}
}

public void setLocalQueueName(String name)
{
	this.m_localQName = name;
}
public String getLocalQueueName()
{
	return this.m_localQName;
}
public boolean isReply()
{
	return StaticHeader.isReply( this.m_staticHeader );
}
public boolean isRequest()
{
	return StaticHeader.isRequest( this.m_staticHeader );
}
public boolean isSend()
{
	return StaticHeader.isSend( this.m_staticHeader );
}
public byte getPriority()
{
	return StaticHeader.getPriority( this.m_staticHeader );
}
public int getRouteLimit()
{
	return StaticHeader.getRouteLimit( this.m_staticHeader );
}
public synchronized void setRouteLimit( int routeLimit )
{
	unprotectStaticHeader();
	StaticHeader.setRouteLimit( routeLimit, this.m_staticHeader );
}
public boolean isSuccessor()
{
	return StaticHeader.isSucessor( this.m_staticHeader );
}
public boolean isJMSPersistent()
{
	return StaticHeader.isJMSPersistent( this.m_staticHeader );
}
public boolean isNonPersistentReplicated()
{
	createPayload();
	return this.m_payload.isNonPersistentReplicated();
}
public boolean hasUndeliveredDestination()
{
	createPayload();
	return this.m_payload.hasUndeliveredDestination();
}

/**
 * True when the header's JMS persistent flag is set or the payload is marked non-persistent
 * replicated.
 */
public boolean requiresXOnceDelivery()
{
	return this.isJMSPersistent() || this.isNonPersistentReplicated();
}

/**
 * Type 2 is pub/sub directly. A batch (27) asks its payload. An operation mgram (25) whose
 * operation type is also 25 asks its first sub-mgram. Every other case returns false.
 */
public boolean isPubSub()
{
	if( this.getType() == 2 )
		return true;
	else if( this.getType() == 27 )
	{
		createPayload();
		return this.m_payload.isPubSub();
	}	
	else if( this.getType() == 25 )
	{
		if( getOperationHandle().getOperationType() == 25 )
			return ((IMgram)getOperationHandle().getMgramList().getFirst()).isPubSub();
		else
			return false;
	}
	else
		return false;
}
/**
 * Same decision structure as isPubSub, with type 12 as the direct match.
 */
public boolean isPTP()
{
	if( this.getType() == 12 )
		return true;
	else if( this.getType() == 27 )
	{
		createPayload();
		return this.m_payload.isPTP();
	}	
	else if( this.getType() == 25 )
	{
		if( getOperationHandle().getOperationType() == 25 )
			return ((IMgram)getOperationHandle().getMgramList().getFirst()).isPTP();
		else
			return false;
	}
	else
		return false;
}
/**
 * Decided only by whether a local queue name has been set.
 */
public boolean isQueueMessage()
{
	return getLocalQueueName() != null;
}
public synchronized int getReplyPriority()
{
	createPayload();
        return this.m_payload.getReplyPriority();
}
public synchronized void setReplyPriority(int priority)
{
	createPayload();
        this.m_payload.setReplyPriority( priority );
}
public boolean isTTE()
{
	return StaticHeader.hasTTE( this.m_staticHeader );
}
public synchronized long getTTE()
{
	// The conversion runs before the field is returned, so a pending relative TTL comes back as an
	// absolute time.
	convertTTE();
	return this.m_tte;
}

/**
 * Loads the TTE from the header when m_tte is still 0 or holds a relative value. A relative value
 * is made absolute and written back into the header. For example, a TTL of 30000 read at time N
 * becomes N + 30000, and clearing the flag stops a second call from adding N again. Without the
 * header's TTE flag, nothing changes.
 */
private void convertTTE()
{
	boolean hasTTE = StaticHeader.hasTTE( this.m_staticHeader );

	if( hasTTE )
	{
		// Locks the object itself because writeStaticHeaderToStream calls this method without
		// holding the lock; callers such as getTTE already hold it, and the lock is reentrant.
		synchronized( this )
		{
			if( this.m_tte == 0 || this.m_isTTE_TTL ) // convert it in either case before returning
			{
				this.m_tte = StaticHeader.getTTE( this.m_staticHeader );

				if( m_isTTE_TTL )
				{
					this.m_tte = System.currentTimeMillis() + this.m_tte;
					m_isTTE_TTL = false;
					StaticHeader.setTTE( this.m_tte, this.m_staticHeader );
				}
			}
		}
	}
}

/**
 * Only sets the flag; the conversion happens later, in convertTTE.
 */
void setTTE_TTL( boolean value )
{
	this.m_isTTE_TTL = value;
}

/**
 * Stores an absolute time, so the relative flag is cleared.
 */
public synchronized void setTTE( long time )
{
	unprotectStaticHeader();
	StaticHeader.setTTE( time, this.m_staticHeader );
	this.m_tte 	 = time;
	this.m_isTTE_TTL = false;
}
/**
 * Disables TTE in the header and zeroes the cached value, so a TTE that is enabled again is
 * reloaded from the header.
 */
public synchronized void removeTTE()
{
	unprotectStaticHeader();
	StaticHeader.enableTTE( false, this.m_staticHeader );
	this.m_tte = 0;
}
/**
 * The header is unprotected only when the value actually changes, so a call that changes nothing
 * does not copy a shared header.
 */
public synchronized void setDiscardable( boolean value )
{
	if( value != isDiscardable() )
		{
		unprotectStaticHeader();
		StaticHeader.setDiscardable( value, this.m_staticHeader );
		}
}
public boolean isDiscardable()
{
	return StaticHeader.isDiscardable( this.m_staticHeader );
}

/**
 * Writes only on a change, which avoids copying a shared header for nothing; m_wasRejectable is
 * not touched, so isRejectable can stay true after a false is set here.
 */
public final synchronized void setRejectable( boolean rejectable )
{
	if( rejectable != StaticHeader.isRejectable( this.m_staticHeader ) )
	{
		unprotectStaticHeader();
		StaticHeader.setRejectable( rejectable, this.m_staticHeader );
	}
}

public final synchronized boolean isRejectable()
{
	return m_wasRejectable || StaticHeader.isRejectable( this.m_staticHeader );
}

public final synchronized void setInstrumented( boolean instrumented )
{
	if( instrumented != StaticHeader.isInstrumented( this.m_staticHeader ) )
	{
		unprotectStaticHeader();
		StaticHeader.setInstrumented( instrumented, this.m_staticHeader );
	}
}

public final synchronized boolean isInstrumented()
{
	return StaticHeader.isInstrumented( this.m_staticHeader );
}

public synchronized void setJMSPersistent(boolean value)
{
	unprotectStaticHeader();
	StaticHeader.setJMSPersistent( value, this.m_staticHeader );
}
/**
 * Setting true also marks the mgram JMS persistent; setting false leaves the persistent flag as it
 * is.
 */
public void setNonPersistentReplicated(boolean value)
{
	if( value )
		setJMSPersistent( true );

	createPayload();
	this.m_payload.setNonPersistentReplicated( value );
}

public void setUndeliveredDestination(boolean value)
{
	createPayload();
	this.m_payload.setUndeliveredDestination( value );
}

public synchronized void setSecurityAttribute( byte value )
{
	createDynamicHeader();
	m_dynamicHeader.setSecurityAttributeByte( value );
}
/**
 * createDynamicHeader must run before the header is flagged secure, because it refuses to parse a
 * cache while isSecure() is true. The second call finds the header already built. The secure
 * variant is then derived from the existing header.
 */
public synchronized void setMgramSecure( IMessageProtection mp )
{
	unprotectStaticHeader();
	createDynamicHeader();
	StaticHeader.setMgramSecure( true, m_staticHeader );
	createDynamicHeader();
	m_dynamicHeader = m_dynamicHeader.getSecureDynamicHeader( mp );
}
public synchronized void setMessageKey( byte[] messageKey )
{
    createDynamicHeader();
    m_dynamicHeader.setMessageKey( messageKey );
}
/**
 * The first createDynamicHeader runs while the mgram is still secure, so it throws EAssertFailure
 * if only a cache exists.
 */
public synchronized void setMgramNonSecure()
{
	unprotectStaticHeader();
	createDynamicHeader();
	StaticHeader.setMgramSecure( false, m_staticHeader );
	createDynamicHeader();
	m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader( );
}
public synchronized void setPriority( byte value )
{
	unprotectStaticHeader();
	StaticHeader.setPriority( value, this.m_staticHeader );
}

/**
 * The payload is parsed first; a subject counts only when one exists and is set.
 */
public synchronized boolean hasSubject()
{
        createPayload();
        ISubject s = this.getSubject();
        return (s != null && s.isSubjectSet() );
}

/**
 * Format 4 keeps the subject in the dynamic header; every other format keeps it in the payload.
 */
public synchronized ISubject getSubject()
{
				// format 4 keeps the subject in the dynamic header
				if( getSubjectFormat() == 4 )
				{
        		createDynamicHeader();
        		return m_dynamicHeader.getSubject();
				}
				else
				{
        		createPayload();
        		return m_payload.getSubject();
				}
}
  
public byte getSubjectFormat()
  {
		return (byte)StaticHeader.getDestinationAddressFormat( m_staticHeader );
	}
  
/**
 * Stores the subject in the location that matches the format and clears the other location.
 * SFChanged tells the payload whether the header's address format was just changed by this call.
 */
public synchronized void setSubject( ISubject subject, int format )
{
	boolean SFChanged = false;
	if( StaticHeader.getDestinationAddressFormat(m_staticHeader) != format )
	{
		unprotectStaticHeader();
		StaticHeader.setDestinationAddressFormat( format, m_staticHeader );
		SFChanged = true;
	}

	switch( format )
	{
		case 4:
			createDynamicHeader();
			m_dynamicHeader.setSubject( subject );
			createPayload();
			m_payload.setSubject(null, SFChanged );
			break;
		default:
			createPayload();
			m_payload.setSubject( subject, SFChanged );
			createDynamicHeader();
			m_dynamicHeader.setSubject( null );
			break;
	}
}

public synchronized boolean hasBody()
{
	createPayload();
	return this.m_payload.hasBody();
}

/**
 * A null body is passed on with length 0.
 */
public void setBody( byte [] body )
{	
	if( body != null )
		setBody( body, body.length);
	else
		setBody( body, 0);
}

public synchronized void setBody( byte [] body, int length )
{
	createPayload();
	this.m_payload.setBody( body, length );
}

/**
 * Uses the cache length when the payload has not been parsed, so no parse is triggered.
 */
public synchronized int getPayloadLength()
{
	if( m_payload == null )
		return m_payloadCache.length;
		
	return this.m_payload.length();
}

public synchronized void setSidebandData( ISidebandData sd )
{
	createPayload();
	this.m_payload.setSidebandData( sd );
}

public synchronized ISidebandData getSidebandData()
{
	createPayload();
	return this.m_payload.getSidebandData();
}

public synchronized ISidebandData getSidebandDataReadOnly()
{
    createPayload();
    return this.m_payload.getSidebandDataReadOnly();
}

public synchronized boolean hasSidebandData()
{
    createPayload();
    return this.m_payload.hasSidebandData();
}

public synchronized void createSidebandDataIfNeeded()
{
    createPayload();
    this.m_payload.createSidebandDataIfNeeded();
}

public synchronized String getRouting()
{
    return getRoutingHandle().getRouting();
}

/**
 * True only when the routing node is non-null, non-empty and different from the local name. For
 * example, routing "B" with local node "A" returns true.
 */
public synchronized boolean forRemoteNode(String localNodeName)
{
    String node = getRouting();
    if (node != null && !node.equals(localNodeName) && !node.equals(""))
      return true;
    return false;
}

/**
 * For multi-hop routing, the local hop is first removed from the payload, so this call changes the
 * mgram. It then returns the remaining node, or null when that node is empty or is the local node.
 * It also returns null when the payload does not support routing.
 */
public String getCorrectedRemoteNode(String localNodeName)
{
    createPayload();
    if (this.m_payload.supportsRouting())
    {
      IRoutingHandle handle = this.m_payload.getRoutingHandle();
          if (handle.isMultiHopRouting())
          {
            handle.removeNextRouting(localNodeName);
      }
      String node = getRouting();
      if (node == null || node.length() == 0 ||
          node.equals(localNodeName))
      {
        return null;
      }
      return node;
    }
    return null;
}

public synchronized byte[] getRawBody()
{
    createPayload();
    return this.m_payload.getRawBodyBuffer();
}

public boolean hasID()
{
	return StaticHeader.hasID( this.m_staticHeader );
}

/**
 * Turns on the header's ID flag and stores the ID in the payload, so hasID and getID agree.
 */
public synchronized void setID( byte[] value )
{
	unprotectStaticHeader();
	createPayload();
	StaticHeader.enableID( this.m_staticHeader );
	this.m_payload.setID( value );
}

public synchronized byte[] getID()
{
	createPayload();
	return this.m_payload.getID();
}

public synchronized long getSequenceNumber()
{
	return this.m_sequenceNumber;
}

public void setSequenceNumber( long sequence_number )
{
	this.m_sequenceNumber = sequence_number;
}

public synchronized void clearID()
{
	createPayload();
	this.m_payload.clearID();
}

public synchronized void setRequestReplySend()
{
	unprotectStaticHeader();
	StaticHeader.setRequestReplyType( RRS_SEND, this.m_staticHeader );
}

public synchronized void setRequestReplyReply()
{
	unprotectStaticHeader();
	StaticHeader.setRequestReplyType( RRS_REPLY, this.m_staticHeader );
}

/**
 * Sets the header flag and the payload's tracking number together and clears the format
 * correction, so isGuarenteed then reads the flag directly.
 */
public synchronized void setGuarenteed( long tracking )
{
	unprotectStaticHeader();
	createPayload();
	m_guarFormatIncorrect = false;
	StaticHeader.setGuarenteed( true, this.m_staticHeader );
	this.m_payload.setGuarenteed( tracking );
}

/**
 * The reverse of setGuarenteed: the flag is cleared and the payload's tracking number is set to 0.
 */
public synchronized void setReliable()
{
	unprotectStaticHeader();
	createPayload();
	m_guarFormatIncorrect = false;
	StaticHeader.setGuarenteed( false, this.m_staticHeader );
	this.m_payload.setGuarenteed( 0 );
}

public synchronized void setTxn( int tid )
{
	unprotectStaticHeader();
	createPayload();
	StaticHeader.setTxn( true, this.m_staticHeader );
        this.m_payload.setTxn(tid);
}

/**
 * The transaction ids are kept in Mgram fields, not in the payload, so serialize writes them after
 * the payload and unserialize restores them here.
 */
public synchronized void setTxnPublish( int tid , int txnseq )
{
	unprotectStaticHeader();
	StaticHeader.setTxnPublish( true, this.m_staticHeader );
	this.m_txnpublish_tid = tid;
	this.m_txnpublish_tidseq = txnseq;
}
public void setBatchedPublish( boolean value )
{
	m_batchedPublished = value;
}
public boolean isBatchedPublish( )
{
	return m_batchedPublished;
}

public void setBatchId( long value )
{
	m_batchId = value;
}
public long getBatchId( )
{
	return m_batchId;
}
 
public int getTxnPublishTid()
{
 	return m_txnpublish_tid;
}

public int getTxnPublishTidSeqNo()
{
 	return m_txnpublish_tidseq;
}

public synchronized int getTxnId()
{
	createPayload();
        return this.m_payload.getTxnId();	
}

public synchronized void removeTxn()
{
	unprotectStaticHeader();
	createPayload();
        StaticHeader.setTxn( false, this.m_staticHeader );
	this.m_payload.removeTxn();
}

/**
 * The tracking value is narrowed to int, so only its low 32 bits reach the payload.
 */
public synchronized void setRequest( long tracking, String subject )
{
	unprotectStaticHeader();
	StaticHeader.setRequestReplyType( RRS_REQUEST, this.m_staticHeader );
	createPayload();
	this.m_payload.setRequest( (int)tracking, subject );	
}

/**
 * Memory footprint of this object.
 **/

public synchronized int memoryLength()
{
	// The dirty flags are read before sync(), so that changes made since the last measurement
	// still cause a re-measure whatever sync() does to that state.
	boolean isDHDirty = false;
	boolean isPayloadDirty = false;
	
	if( m_dynamicHeader != null )
		isDHDirty = m_dynamicHeader.isDirty();

	if( m_payload != null )
		isPayloadDirty = m_payload.isDirty();
	
	sync();
	
	// Measures a parsed part when it is dirty or has never been measured; an unparsed part uses
	// its cache length instead.
	if( m_dynamicHeader != null && (isDHDirty || m_dynamicHeaderMemLen == -1) )
		m_dynamicHeaderMemLen = m_dynamicHeader.memoryLength();
	else if( m_dynamicHeaderMemLen == -1 && m_dynamicHeaderCache != null )
		m_dynamicHeaderMemLen = m_dynamicHeaderCache.length;
		
	if( m_payload != null && (isPayloadDirty || m_payloadMemLen == -1) )
		m_payloadMemLen = m_payload.memoryLength();
	else if( m_payloadMemLen == -1 && m_payloadCache != null )
		m_payloadMemLen = m_payloadCache.length;
		
	// For types 25 and 27, the memory of the sub-mgram list is added.
	int operationLength = 0;
        
	if( supportsOperationHandle() )
		operationLength += getOperationHandle().getMgramListMemoryLength();
		
	// 20 is the static header length
	int result = s_mgramMemSize + StaticHeader.HEADER_LEN + m_dynamicHeaderMemLen + m_payloadMemLen + operationLength;

	return result;
}

/**
 * Asks each parsed part to reduce its own memory; a part held only as a cache is not touched.
 */
public synchronized void saveMemory()
{
	if( m_dynamicHeader != null )
		m_dynamicHeader.saveMemory();
        
	if( m_payload != null )
		m_payload.saveMemory();
}

public synchronized int networkLength()
{
	// Uses the live object length when a part is parsed and the cache length otherwise, so nothing
	// is parsed just to measure it.
	int result = StaticHeader.HEADER_LEN + ( m_dynamicHeader != null ? m_dynamicHeader.length() : m_dynamicHeaderCache.length ) +
		( m_payload != null ? m_payload.length() : m_payloadCache.length );

	int operationLength = 0;
        
	if( supportsOperationHandle() )
		operationLength += getOperationHandle().getMgramListNetworkLength();
		
	return result + operationLength;
}

/**
 * MACs this mgram first and then each sub-mgram when the type carries them.
 */
public synchronized void macMessageWithMessageKey( IMessageProtection mp )
	throws ESecurityGeneralException
{
	macPrimaryMessageWithMessageKey( mp );

	if( supportsOperationHandle() )
		getOperationHandle().macMgramListMessagesWithMessageKey( mp );
}

synchronized void macPrimaryMessageWithMessageKey( IMessageProtection mp )
	throws ESecurityGeneralException
{
	// The MAC is keyed with the dynamic header's message key, and the result is stored back in
	// that header as the digest.
	createDynamicHeader();
	byte [] messageKey = m_dynamicHeader.getMessageKey();
	byte[] result = calculateMac( messageKey, mp);
	m_dynamicHeader.setMessageDigest( result );
}

public ISubject getReplySubject()
{
	createPayload();

	return this.m_payload.getReplySubject();
}
  
public final synchronized int getReplyFormat()
{
	createPayload();
	return this.m_payload.getReplyFormat();
}
public synchronized void setReplyFormat( int type )
{
	createPayload();
        this.m_payload.setReplyFormat( type );
}
/**
 * Marks this mgram as a reply and takes its subject from the other mgram's reply subject, using a
 * protected clone so the two do not share changes, with format 5.
 */
public synchronized void setReply( IMgram nm )
{
	unprotectStaticHeader();
	createPayload();
	StaticHeader.setRequestReplyType( RRS_REPLY, this.m_staticHeader );

	this.setSubject( nm.getReplySubject().protectedClone(), 5 );
}

public synchronized void setRequestReplyType( int type )
{
	unprotectStaticHeader();
	StaticHeader.setRequestReplyType( type, this.m_staticHeader );
}

/**
 * The static header and the payload must both allow reply tracking; otherwise ENoTrackingNum is
 * thrown.
 */
public synchronized int getReplyTracking()
	throws ENoTrackingNum
{
	createPayload();
	
	if( StaticHeader.canHaveReplyTracking( this.m_staticHeader ) && this.m_payload.canHaveReplyTracking() )
        {
		return this.m_payload.getSubject().getSubjectTracking();
	}
	else
	{
		throw new ENoTrackingNum();
	}
}       


    public void writeMgramToNetworkStream( OutputStream os, ClientSecurityContext csc, ISecureOutputStream sos, IMessageProtection mp, MgramDeliveryContext ctx ) throws IOException
    {
        // -1 is passed through as the channel when the caller gives none.
        writeMgramToStream( os, -1, csc, sos, mp, true, ctx );
    }

    public void writeMgramToNetworkStream( OutputStream os, int channel, ClientSecurityContext csc, ISecureOutputStream sos, IMessageProtection mp, MgramDeliveryContext ctx ) throws IOException
    {
        writeMgramToStream( os, channel, csc, sos, mp, true, ctx);
    }

public void writeMgramToStream( OutputStream os ) throws IOException
{
	writeMgramToStream( os, null, null, null, false );
}

public void writeMgramToStream(OutputStream os, boolean tteTTLConvert) throws IOException
{
	writeMgramToStream( os, null, null, null, tteTTLConvert );
}
	
public void writeMgramToStream( OutputStream os, 
						  ClientSecurityContext csc,
						  ISecureOutputStream sos,
						  IMessageProtection mp,
						  boolean tteTTLConvert ) throws IOException
{
	writeMgramToStream( os, -1, csc, sos, mp, tteTTLConvert );
}
	
public void writeMgramToStream( OutputStream os, int channel, 
                          ClientSecurityContext csc,
                          ISecureOutputStream sos,
                          IMessageProtection mp,
                          boolean tteTTLConvert ) throws IOException
{
    writeMgramToStream(os, channel, csc, sos, mp, tteTTLConvert, null);
}

/**
 * Writes the static header, then the dynamic header, then the payload, in the order
 * initMgramFromStream reads them; a type 4 mgram stops after the static header.
 */
private void writeMgramToStream( OutputStream os, int channel,
								 ClientSecurityContext csc, 
                                 ISecureOutputStream sos, 
                                 IMessageProtection mp,
								 boolean tteTTLConvert, 
								 MgramDeliveryContext ctx) throws IOException
{
    	writeStaticHeaderToStream(os, channel, tteTTLConvert );
	
	if( (m_staticHeader != null) &&
	    (StaticHeader.getType( m_staticHeader ) == 4) )
		return;
		
    	writeDynamicHeaderToStream( os, csc, mp, ctx);
	
    	writePayloadToStream( os, sos);
}



    public void writeMgramToStreamNonSecure( OutputStream os,
                                       boolean tteTTLConvert, 
                                       MgramDeliveryContext ctx) throws IOException
    {
        writeMgramToNetworkStreamNonSecure(os, -1,  tteTTLConvert, ctx );
    }
	
    /**
     * Writes the same sequence as writeMgramToStream but without protection objects, so no MAC or
     * pad is recalculated.
     */
    public void writeMgramToNetworkStreamNonSecure( OutputStream os, int channel,
                                       boolean tteTTLConvert, 
                                       MgramDeliveryContext ctx) throws IOException
    {
        writeStaticHeaderToStream(os, channel, tteTTLConvert );
	
        if( (m_staticHeader != null) &&
            (StaticHeader.getType( m_staticHeader ) == 4) )
            return;
	
        writeDynamicHeaderToStream( os,  (ClientSecurityContext)null, null,  ctx );

        // Once the dynamic header is on the stream, a secure mgram's pad is reset to 0 on the live
        // header; the stream keeps the value written before the reset.
        if (isSecure())
        {
            m_dynamicHeader.setMessagePad(0);
        }

        writePayloadToStream( os, null );
    }

   
    public void writeStaticHeaderToStream( OutputStream os, boolean tteTTLConvert ) throws IOException
    {
        writeStaticHeaderToStream(os, -1, tteTTLConvert);
    }

public void writeStaticHeaderToStream( OutputStream os, int channel, boolean tteTTLConvert ) throws IOException
{
	// convertTTE runs first, so a pending relative TTL is written as an absolute time.
	convertTTE();
	StaticHeader.writeToStream( os, m_staticHeader, channel, tteTTLConvert );

	// Appends the session version byte after a type 4 header, in the same place
	// initStaticHeaderFromStream reads it.
	if( (getType() == 4) && StaticHeader.hasSessionVer( m_staticHeader ) )
		os.write(m_sessionVer);
}

public void writeDynamicHeaderToStream( OutputStream os,
                                  ClientSecurityContext csc,
                                  IMessageProtection mp,
                                  MgramDeliveryContext ctx ) throws IOException
{
	// A null security context leaves the digest key null.
	byte[] digestKey = ( csc == null ) ? null : csc.getDigestKey();
	writeDynamicHeaderToStream( os, digestKey, mp, ctx );
}

private void writeDynamicHeaderToStream( OutputStream os, byte[] digestKey,
                                  IMessageProtection mp,
                                  MgramDeliveryContext ctx ) throws IOException
{
	// A secure mgram with a protection object has its session-key digest recomputed over the
	// payload and its pad recalculated before the header is written; otherwise the header object
	// or its raw cache is written as it is.
	if( isSecure() && mp != null )
	{	
		createDynamicHeader();

		if( SecurityLogic.isSKeyDigest( getSecurity() ) )
		{
			byte[] mac = calculateMac( digestKey, mp );
			m_dynamicHeader.setMessageDigest( mac );
		}

		recalculatePad( mp );
		m_dynamicHeader.writeToStream( os, mp, ctx );

	}
	else // just use the cache if it exists
	{
            DynamicHeader dh;
            byte[] dhCache;
            // Both references are read together under the lock so that they come from the same
            // moment; the write itself runs outside the synchronized block.
            synchronized (this)
            {
                dh = m_dynamicHeader;
                dhCache = m_dynamicHeaderCache;
            }
            if( dh != null )
                dh.writeToStream( os, ctx );
            else
                os.write( dhCache );
	}
}

    public void writePayloadToStream(OutputStream os, ISecureOutputStream sos) throws IOException
    {
        // A secure payload writes its pre-secure data in the clear. It then goes through the
        // secure stream, which is flushed, only for session-key encryption with a stream present;
        // otherwise it is written to os.
        if (isSecure())
        {
            createPayload();
            m_payload.writePreSecureData(os);
            if( SecurityLogic.isSKeyEncryption( getSecurity() ) && sos != null )
            {
                OutputStream ios = sos.getOutputStream();
                m_payload.writeToStream( ios );
                ios.flush();
            }
            else
                m_payload.writeToStream( os );

        }
		else // just use the cache
        {
            Payload payload;
            byte[] payloadCache;
            // As in the dynamic header writer, the object and its cache are read together under
            // the lock and then written outside it.
            synchronized (this)
            {
                payload = m_payload;
                payloadCache = m_payloadCache;
            }
            if (payload != null)
            {
                payload.writePreSecureData(os);
                payload.writeToStream( os );
            }
            else
            {
                os.write( payloadCache );
            }
		}
	}
    

/**
 * Calc. how long this will be when serialized.
 */
public synchronized int serializedLength()
{
	// The total must match what serialize writes: 8 extra bytes when the transaction publish tid
	// and sequence number follow as two ints, 4 when the enqueued size is written, plus the
	// sub-mgram lengths.
	sync();	
	createDynamicHeader();
	createPayload();

	int result = calcSerializedHeaderLength();
	result += isEncrypted() ? calcEncryptedSerializedLength() : calcUnencryptedSerializedLength();
	result += isTransactionalPublish() ? 8 : 0;
	result += isEnqueuedSizeSet() ? 4 : 0;
	
	if( supportsOperationHandle() )
		result += getOperationHandle().getMgramListSerializedLength();
	
	return result;
}	

/***************************************************************************************
 * Calculate how long the serialized header is.
 **************************************************************************************/
private int calcSerializedHeaderLength()
{
	// The leading 4 matches the version byte and the three flag values that serialize writes
	// before the headers; a secure mgram adds 4 for the pad int.
	int result = 4 +
		 		 m_staticHeader.length +
				 m_dynamicHeader.length();
				 
	if( isSecure() )
		result += 4; /* pad */
								
	return result;
}

private int calcEncryptedSerializedLength()
{
	// Mirrors the encrypted branch of serialize. The 25 fixed bytes are the sender ID and sequence
	// number (8 each), the reply format and priority (4 each) and the subject flag (1). Subject
	// formats 0 and 4 add nothing, format 5 adds its serialized length, and other formats add
	// their UTF length.
	int subjectLength = 0;
	
	if( hasSubject() )
	{
		switch( getSubjectFormat() )
		{
			case 0:
			case 4:
				break;
			case 5:
				subjectLength = getSubject().getSerializedLength();
				break;
			default:
				subjectLength = getSubject().getSubjectUTFLength();
				break;
		}
	}
	
	int result = 25 + /* fixed size fields */
		subjectLength +
		(isGuarenteedInternal() ? 8 : 0 ) + /* gtn */
		(getSidebandData() == null ? 4 // null sideband
					   : (4 + m_payload.getSidebandData().getSerializedLength()) * 2) +
		4 + /* length of pre body */
		m_payload.getPreBodyLength() +
		4 + /* length of body */
		m_payload.getBodyLength() +
		( m_payload.getPadBuffer() == null ? 0 : m_payload.getPadBuffer().length ) + /* pad; its length is counted with the header */
		4 + /* bit fields */
		( m_payload.getRoutingHandle().getRouting() == null ? 0 :
		StringUtil.lengthUTF( m_payload.getRoutingHandle().getAllRoutingString() ) + 1 );
	
	return result;
}

private int calcUnencryptedSerializedLength()
{
	// An unencrypted payload is written whole, so its length is used, plus the pad when the mgram
	// is secure.
	int result =  m_payload.length();

	if( isSecure() )
		result += getMessagePad();

	return result;		 	
}

	/**
	 * Serialize this macro gram (for persistence only)
	 */

public synchronized void serialize( OutputStream os, boolean tteTTLConvert ) throws IOException
{
	// The parts are parsed and synced before writing, because the encrypted branch reads
	// individual payload fields rather than the cache.
	createDynamicHeader();
	createPayload();
	sync();
	
	// The layout is: version, three flags, the enqueued size if set, the pad if secure, the static
	// and dynamic headers, the payload either field by field or whole, and then any transaction
	// publish ids. unserialize starts after the version byte, so its caller must read that byte
	// first.
	os.write( CURR_VERSION );

	StreamUtil.writeBoolean( isSecure(), os );
	StreamUtil.writeBoolean( m_payload.isEncrypted(), os );
	StreamUtil.writeBoolean( isEnqueuedSizeSet(), os );
	
	if( isEnqueuedSizeSet() )
	    StreamUtil.writeInt( this.m_enqueuedSize, os );

	int pad = 0;

	if( isSecure() )
	{
	    pad = getMessagePad();	    
        StreamUtil.writeInt( pad, os );
	}
        		
	writeStaticHeaderToStream( os, tteTTLConvert );
	m_dynamicHeader.writeToStream( os, null );
		
	if( m_payload.isEncrypted() )
	{
		StreamUtil.writeLong( getSenderID(), os );
		StreamUtil.writeLong( getSequenceNumber(), os );
		StreamUtil.writeInt( getReplyFormat(), os );
		StreamUtil.writeInt( getReplyPriority(), os);
		
		if( hasSubject() )
		{
			// Formats 0 and 4 write only a false flag, format 5 writes the subject object, and
			// other formats write its UTF bytes; unserialize reads these back by the same format
			// switch.
			switch( getSubjectFormat() )
			{
				case 0:
				case 4:
				        StreamUtil.writeBoolean( false, os ); // no subject
					break;
				case 5:
				      StreamUtil.writeBoolean( true, os ); // has subject
				      getSubject().writeToStream( os );
				      break;
				default:
				        StreamUtil.writeBoolean( true, os ); // has subject
  				      os.write( getSubject().getSubjectUTF() );
				      break;
			}
		
		}
		else
			StreamUtil.writeBoolean( false, os ); // no subject
		
		// Uses the raw header flag, which is the same test unserialize makes before it reads the
		// tracking number.
		if( isGuarenteedInternal() )
			StreamUtil.writeLong( m_payload.getGuarenteedTrackingNum(), os );
		
		ISidebandData sidebandData = m_payload.getSidebandData();
		
		// Sideband data is written as two length-prefixed blocks: the parsed sideband's own array,
		// whose length is taken from its first int, followed by the raw payload buffer. A single
		// -1 marks that sideband data is absent.
		if( sidebandData != null )
		{
			byte [] buffer = sidebandData.getNewByteArray();
			int bufferLength = ArrayUtil.readInt( buffer, 0 );
			StreamUtil.writeInt( bufferLength, os );
			os.write( buffer, 0, bufferLength );
			
			buffer = m_payload.getRawSidebandBuffer();
			int length = m_payload.getSidebandData().getSerializedLength();
			StreamUtil.writeInt( length, os );
			os.write( buffer, 0, length );
		}
		else
			StreamUtil.writeInt( -1, os );
		
		byte [] buffer = m_payload.getRawPreBody();
		
		StreamUtil.writeInt( m_payload.getPreBodyLength(), os );
		os.write( buffer );
	
		// A missing body is written as length 0, which unserialize reads back as a null body.
		if( m_payload.hasBody() )
		{
		    buffer = m_payload.getRawBodyBuffer();	    
		    StreamUtil.writeInt( m_payload.getBodyLength(), os );
		    os.write( buffer );
		}
		else // null body
			StreamUtil.writeInt( 0, os );
	
		// The pad bytes have no length prefix; the reader takes the count from the pad int written
		// earlier.
		if (pad > 0)
			os.write( m_payload.getPadBuffer(), 0, pad );
		
		int bitField1 = m_payload.getBitField1();
		
		StreamUtil.writeInt( m_payload.getBitField1(), os );
		
		// The routing string is written only when the routing bit is set, which is the same test
		// unserialize makes.
		if( (bitField1 & DefaultPayload.ROUTING_MASK) > 0 )
		    StreamUtil.writeUTF( getRoutingHandle().getAllRoutingString(), os );
		
		if( isTransactionalPublish() )
		{
			StreamUtil.writeInt( this.getTxnPublishTid(), os );
			StreamUtil.writeInt( this.getTxnPublishTidSeqNo(), os );
		}
			
	}
	else
	{
		m_payload.writeToStream( os );
		
		if( isTransactionalPublish() )
		{
			StreamUtil.writeInt( this.getTxnPublishTid(), os );
			StreamUtil.writeInt( this.getTxnPublishTidSeqNo(), os );
		}
	}
}

public static IMgram unserialize( InputStream is, boolean tteTTLConvert ) throws IOException, EMgramFormatError
{
	// unserialize builds the mgram with no parts, attaches a dynamic header (the secure variant
	// with the pad applied when secure), and then reads the static header, taking the version from
	// the stream.
	Mgram result = new Mgram( false );
	
	boolean isSecure = StreamUtil.readBoolean( is );
	boolean isEncrypted = StreamUtil.readBoolean( is );
	boolean isEnqueuedSizeSet = StreamUtil.readBoolean( is );
	
	if( isEnqueuedSizeSet )
		result.setEnqueuedSize( StreamUtil.readInt( is ) );
		
	int pad = 0;
	
	if( isSecure )
		pad = StreamUtil.readInt( is );

        DynamicHeader dh = new DefaultDynamicHeader( result );
        if( isSecure )
        {
			dh = dh.getSecureDynamicHeader( null );
                    dh.setMessagePad( pad );
        }

        result.setDynamicHeader( dh );
				
	result.initStaticHeaderFromStream( (byte)0xFF, is, null, tteTTLConvert );
        dh.initDynamicHeaderFromStream( is, null, null );

        // The payload class is chosen by type: 3, 14 and 36 use AckPayload, 28 uses
        // AckListPayload, 27 uses BatchPayload, and all other types use DefaultPayload.
        int type = result.getType();
        Payload payload = null;

        switch( type )
        {
			case 3:
			case 14:
			case 36:
				payload = new AckPayload( result );
				break;
			case 28:
				payload = new AckListPayload( result );
				break;
			case 27:
				payload = new BatchPayload( result );
				break;
			default:
				payload = new DefaultPayload( result );
				break;
		}
			
        result.setPayload( payload );
	
	if( isEncrypted )
	{
            // The encrypted branch needs a DefaultPayload; if the type chose another payload
            // class, this cast fails.
            DefaultPayload dp = (DefaultPayload)payload;

	    result.setSenderID( StreamUtil.readLong( is ) );
	    result.setSequenceNumber( StreamUtil.readLong( is ) );
	    result.setReplyFormat( StreamUtil.readInt( is ) );
	    result.setReplyPriority( StreamUtil.readInt( is ) );
	
	    boolean hasSubject = StreamUtil.readBoolean( is );
	
	    if( hasSubject )
	    {
		// Formats 0 and 4 carry no subject data in the stream, so nothing is read for them even
		// when the flag is true.
		switch( result.getSubjectFormat() )
		{
			case 0:
			case 4:
				break;
			case 5:
			        result.setSubject( Subject.createFromStream( is ), result.getSubjectFormat() );
			        break;
			default:
				Subject s = new Subject();
				s.initSubjectUTF( StreamUtil.readUTFString( is ) );
				result.setSubject( s, result.getSubjectFormat() );
				break;
		}
	    
            }
	    
    	    // setGuarenteed also clears m_guarFormatIncorrect on the new mgram.
    	    if( result.isGuarenteedInternal() )
		result.setGuarenteed( StreamUtil.readLong( is ) );
	    
	    int bufferLength = StreamUtil.readInt( is );
	
	    // -1 means no sideband data; otherwise the parsed block and then the raw buffer follow,
	    // each with its own length.
	    if( bufferLength != -1 )
		{
		    byte[] sidebandBytes = new byte[ bufferLength ];
		    StreamUtil.readBytes( is, sidebandBytes, 0, bufferLength );
		    SidebandData sidebandData = new SidebandData();
		    
		    try
			{
			    sidebandData.fromByteArray( sidebandBytes, 0 );
			}
		    catch( ArrayIndexOutOfBoundsException ex )
			{
			    EMgramFormatError emf = 
				new EMgramFormatError(prAccessor.getString("ERROR_READING_MGRAM"));
			    emf.initCause(ex);
			    throw emf;
			}

		    result.setSidebandData( sidebandData );
		    
		    // also set the raw sideband buffer of the payload
		    bufferLength = StreamUtil.readInt( is );
		    sidebandBytes = new byte[ bufferLength ];
		    StreamUtil.readBytes( is, sidebandBytes, 0, bufferLength );
		    dp.setSidebandBuffer( sidebandBytes );
		}
	    
	    bufferLength = StreamUtil.readInt( is );
	    byte [] preBodyBuffer = new byte[ bufferLength ];
	    StreamUtil.readBytes( is, preBodyBuffer, 0, bufferLength );
            dp.setPreBodyBuffer( preBodyBuffer );
	
	    bufferLength = StreamUtil.readInt( is );
	
	    byte[] body = null;
	
	    // A body length of 0 gives a null body with length 0, matching what serialize writes for a
	    // missing body.
	    if( bufferLength > 0 )
		{
		    body = new byte[ bufferLength ];
		    StreamUtil.readBytes( is, body, 0, bufferLength );
		}

	    payload.setBody( body, bufferLength );
	
	    if( pad > 0 )
		{
		    byte[] padArray = new byte[ pad ];
		    StreamUtil.readBytes( is, padArray, 0, pad );
                    dp.setPadBuffer( padArray );
		}
	
	    int bitField1 = StreamUtil.readInt( is );
	
	    // Each payload flag is decoded from its own mask bit in the bit field.
	    boolean hasRouting = (bitField1 & DefaultPayload.ROUTING_MASK) > 0;
	    boolean isGSAPublication = (bitField1 & DefaultPayload.GSA_MASK) > 0;
	    boolean isNonPersistentReplicated = (bitField1 & DefaultPayload.NON_PERSISTENT_REPLICATED_MASK) > 0;
	    boolean hasUndeliveredDestination = (bitField1 & DefaultPayload.UNDELIVERED_DESTINATION_MASK) > 0;
	
	    // the fields are set directly on the payload rather than through the routing handle
	    if( hasRouting )
		{
		    dp.setRouting( StreamUtil.readUTF( is ) );	
		}
	    
            dp.setGSAPublication( isGSAPublication );
            dp.setNonPersistentReplicated( isNonPersistentReplicated );
            dp.setUndeliveredDestination( hasUndeliveredDestination );

		// The pre-body bytes were restored as they are, so they are marked clean and the payload
		// is flagged as encrypted.
		dp.unsetDirtyFlagInPrebody();

		dp.setEncrypted();

            result.setStatus( Mgram.PAYLOAD_INITIALIZED );
		}
	else // is not encrypted...
	{
	    // A non-encrypted payload was written whole, so it parses itself from the stream.
	    payload.initPayloadFromStream( is );
	}

	// The header flag decides whether two more ints follow, in both branches.
	if( result.isTransactionalPublish() ) // always serialize/unserialize tid+seqno
	{
		result.setTxnPublish( StreamUtil.readInt( is ), StreamUtil.readInt( is ) );
        }

	// The stored TTE was written as an absolute value, so the relative flag is cleared.
	result.setTTE_TTL( false); // only the tte value is written into the stream, set the flag to false
        return (IMgram)result;

}

/**
 * Convert this mgram into a byte array for storage
 */
public synchronized byte [] toByteArray()
{
	// Both parts are parsed first, so their byte forms reflect the current fields.
	createDynamicHeader();
	createPayload();
	
        byte [] staticHeader  = m_staticHeader;
        byte [] dynamicHeader = m_dynamicHeader.toByteArray();
        byte [] payload = m_payload.toByteArray();

        int staticLength = staticHeader.length;
        int dynamicLength = dynamicHeader.length;
        int payloadLength = payload.length;
        // The three arrays are placed one after another. For example, a 30-byte dynamic header and
        // a 100-byte payload land at offsets staticLength and staticLength + 30.
        int totalLength = staticLength + dynamicLength +
            payloadLength;
        byte[] newByteArray = new byte[totalLength];

        System.arraycopy(staticHeader, 0, newByteArray, 0, staticLength);
        System.arraycopy(dynamicHeader, 0, newByteArray, staticLength,
                         dynamicLength);
        System.arraycopy(payload, 0, newByteArray,
                         staticLength + dynamicLength,
                         payloadLength);
        return newByteArray;        
}	

	public byte getVersion()
	{
		return StaticHeader.getVersion( m_staticHeader );
	}

    public byte getSessionVersion()
    {
        return m_sessionVer;
	}	
	
	public void setPostV22()
	{
		StaticHeader.setPostV22( true, m_staticHeader);
	}

    /** 
     * Get the object representing this mgram as an event in a log
     * file.  The object returned by this call can be used to notify
     * the log that this mgram was delivered so that it can be
     * truncated when all mgrams have been delivered
     */
    public Object getLogEvent()
    {
        return m_logEvent;
    }

    /**
     * Set the event of a write ahead log.  A non-null event makes
     * isFromLog return true.
     * @see Mgram#isFromLog
     */
    public void setLogEvent( Object event )
    {
        m_logEvent = event;
    }

    /**
     * The mgram was previously logged to a WAL
     */
    public boolean isFromLog()
    {
        return (m_logEvent != null);
    }

    /**
     * Copies a shared static header before changing its version byte.
     */
    synchronized void setVersion( byte version )
    {
		unprotectStaticHeader();
		StaticHeader.setVersion( version, m_staticHeader );
	}

    public void setStatus( int value )
    {
    	m_status = value;
    }

    public int getStatus()
    {
        return m_status;
    }

    /**
     * The object is dropped so that the next access parses these bytes.
     */
    public void setDynamicHeaderCache( byte[] cache )
    {
    	m_dynamicHeaderCache = cache;
    	m_dynamicHeader = null;
    }

    public void setPayloadCache( byte[] cache )
    {
    	m_payloadCache = cache;
    	m_payload = null;
    }

    /**
     * Parses the cache lazily. A secure cache cannot be parsed here, so EAssertFailure is thrown.
     * A read error is printed and the partly read header is kept. The header is then synced and
     * the cache dropped.
     */
    synchronized void createDynamicHeader()
    {
    	if( m_dynamicHeader == null )
    		{
    			ByteArrayInputStream bis = new ByteArrayInputStream( m_dynamicHeaderCache );
    			
			if( isSecure() )
				{
					throw new EAssertFailure ( prAccessor.getString("INVALID_OPERATION") );
				}
			else
				{
					m_dynamicHeader = new DefaultDynamicHeader( this );
				}
    			
    			try
    				{
    					m_dynamicHeader.initDynamicHeaderFromStream( bis, null, null );
    				}
    			catch( IOException e )
    				{
    					e.printStackTrace();
    				}
    				
			m_dynamicHeader.syncDynamicHeader();
			m_dynamicHeaderCache = null;
    		}
    }

    /**
     * The payload class follows the current type. Format and read errors are printed, and the
     * partly read payload is still synced and kept in place of the cache.
     */
    synchronized void createPayload()
    {
		if( m_payload == null )
		{
			ByteArrayInputStream bis = new ByteArrayInputStream( m_payloadCache );
    			m_payload = getPayloadObject( getType() );
    			try
    				{
    					m_payload.initPayloadFromStream( bis );
    				}
    			catch( EMgramFormatError e )
    				{
    					e.printStackTrace();
    				}
    			catch( IOException e )
    				{
    					e.printStackTrace();
    				}
					m_payload.syncPayload();
					m_payloadCache = null;
    		}
    }

public boolean isFromRemoteBroker() 
{
    return m_fromRemoteBroker;
}

public void setFromRemoteBroker(boolean fromRemoteBroker) 
{
    m_fromRemoteBroker = fromRemoteBroker;
}

/**
 * Copies a shared header and then clears the transaction publish flag; the stored tid and sequence
 * number fields are left as they are.
 */
public synchronized void clearTransactionPublish()
{
	unprotectStaticHeader();
        StaticHeader.setTxnPublish( false, this.m_staticHeader );
}

public boolean isTransactionalPublish()
{
	return StaticHeader.isTxnPublish( this.m_staticHeader );
}
	
public boolean isTxnPublishFromLog()
{
	return m_txnPublishFromLog;
}

public void setTxnPublishFromLog(boolean value)
{
	m_txnPublishFromLog = value;
}

/**
 * Fills the whole buffer with secure random bytes and uses its first getSecretKeyLength() bytes as
 * the message key. For example, a 16-byte key taken from a 32-byte buffer uses bytes 0 to 15. The
 * buffer must be at least that long.
 */
public synchronized void placeMessageKey( IMessageProtection mp, byte[] tempBuffer )
{
	ProgressSecureRandom.theSecureRandom().nextBytes( tempBuffer );
	byte [] mk = new byte[ mp.getSecretKeyLength() ];
	System.arraycopy( tempBuffer, 0, mk, 0, mp.getSecretKeyLength() );
	setMessageKey( mk );
}

public synchronized void macHeaderWithMessageKey( IMessageProtection mp )
	throws ESecurityGeneralException
{
	macPrimaryHeaderWithMessageKey( mp );

	if( supportsOperationHandle() )
		getOperationHandle().macMgramListHeadersWithMessageKey( mp );
}
	
/**
 * MACs the first PROTECTED_HEADER_LEN static header bytes with the message key and stores the
 * result as the digest, matching the header-MAC check in verifyMacs.
 */
synchronized void macPrimaryHeaderWithMessageKey( IMessageProtection mp )
	throws ESecurityGeneralException
{
	createDynamicHeader();
	 		       			
	byte[] header = m_staticHeader;
	byte[] messageKey = m_dynamicHeader.getMessageKey();
                       byte [] result = macByteArray(header, PROTECTED_HEADER_LEN, messageKey, messageKey.length, mp );
                                
                       m_dynamicHeader.setMessageDigest( result );
}

public synchronized byte[] macByteArray( byte[] buffer, 
					 int bufferLength,
					 byte[] key,
					 int keyLength,
					 IMessageProtection mp)
	throws ESecurityGeneralException
{
    // The output length is the protection object's hash size.
    int macLength = mp.getHashSize();
    byte[] result = new byte[ macLength ];    
    mp.mac( key, 0, keyLength, buffer, 0, bufferLength, result, 0, macLength);
    return result;
}

public boolean isTxnEOFMarker()
{
	return this.getType() == -2;
}

public boolean isTxnSavePointMarker()
{
	return this.getType() == -3;
}

	public synchronized boolean isEncrypted()
	{
		createPayload();

		return m_payload.isEncrypted();
	}
	
	/**
	 * Copies the message key into the buffer and encrypts it there with the session key, so the
	 * buffer must be at least as long as the key.
	 */
	public synchronized void encryptMessageKey( byte [] buffer, IMessageProtection mp )
		throws ESecurityGeneralException
	{
		System.arraycopy( getMessageKey(), 0, buffer, 0, getMessageKey().length );
		mp.encryptWithSessionKey( buffer, 0, getMessageKey().length, buffer, 0 );
	}

	public synchronized void encryptMessageWithMessageKey( IMessageProtection mp )
		throws ESecurityGeneralException
	{
		createPayload();

		m_payload.encryptMessageWithMessageKey( mp );
	}

	public synchronized void decryptMessageWithMessageKey( IMessageProtection mp )
		throws ESecurityGeneralException
	{
		createPayload();
	
		m_payload.decryptMessageWithMessageKey( mp );
	}

	public void setNextInTxn( IMgram m )
	{
		this.m_nextInTxn = m;
	}

	public IMgram getNextInTxn()
	{
		return this.m_nextInTxn;
	}
	
	public synchronized void setEnqueuedSize( int size )
	{
		this.m_enqueuedSizeSet = true;
		this.m_enqueuedSize = size;
	}
	
	/**
	 * Only the first value is kept; later calls are ignored.
	 */
	public synchronized void setTrackedSize( int value )
	{
		if( !m_trackedSizeSet )
		{
			m_trackedSizeSet = true;
			m_trackedSize = value;
		}
	}	

	public synchronized int getTrackedSize( )
	{
		if( m_trackedSizeSet )
		{
			return this.m_trackedSize;
		}
		else
		{
			// When no size was set, the serialized length is computed once and kept.
			m_trackedSize = serializedLength();
			m_trackedSizeSet = true;
			return m_trackedSize;
		}
	}	
	
	public synchronized boolean isTrackedSizeSet()
	{
		return this.m_trackedSizeSet;
	}
	
	/**
	 * A guaranteed mgram always counts as having a tracking number, taken from
	 * getGuarenteedTrackingNum; otherwise setDbTracking must have been called.
	 */
	public boolean isDbTrackingSet()
	{
		return
			isGuarenteed() || m_dbTrackingSet;
	}
	
	public long getDbTracking()
	{
		// Asking for the tracking number when none exists throws EAssertFailure.
		if( !isDbTrackingSet() )
			throw new EAssertFailure( prAccessor.getString("INVALID_OPERATION") );

		return
			isGuarenteed() ? getGuarenteedTrackingNum() : m_dbTracking;
	}
	
	public void setDbTracking( long dbTracking )
	{
		this.m_dbTracking = dbTracking;
		this.m_dbTrackingSet = true;
	}
	

	public boolean isGuarFormatIncorrect()
	{
		return m_guarFormatIncorrect;
	}
	
	public void setGuarFormatIncorrect( boolean guarFormatIncorrect )
	{
	    this.m_guarFormatIncorrect = guarFormatIncorrect;
	}
	
	public boolean isEnqueuedSizeSet()
	{
		return m_enqueuedSizeSet;
	}
	
	public synchronized void removeEnqueuedSize( )
	{
		m_enqueuedSizeSet = false;
	}	
	
	/**
	 * Falls back to the limiter size, which is computed on first use.
	 */
	public synchronized int getEnqueuedSize()
	{
		if( m_enqueuedSizeSet )
			return this.m_enqueuedSize;
		else
			return getLimiterSize();
	}

	public synchronized void setLimiterSizeIncrement( int size )
	{
		this.m_limiterSizeIncrement = size;
	}
	
	/**
	 * Computed once. For example, a memoryLength of 500 with an increment of 64 gives 564; changes
	 * to the increment after that have no effect.
	 */
	public synchronized void markLimiterSize()
	{
		if( this.m_limiterSize == -1 )
			this.m_limiterSize = memoryLength() + m_limiterSizeIncrement;
	}
				
	public int getLimiterSize()
	{
		if( this.m_limiterSize == -1 )
			markLimiterSize();
			
		return this.m_limiterSize;
	}

/**
 * Turns this mgram into a type 12 message that copies priority, persistence, TTE, security
 * attribute, subject and routing from the request. The reply-to in the sideband data is replaced
 * only when both the old and the new value are non-empty.
 */
synchronized public void acknowledgeAndForward(IMessageProtection mp, IMgram ackForwardRequest)
{
	this.setType( (byte)12 );
	this.getRoutingHandle().setGSAPublication( false );
	
	this.setPriority( ackForwardRequest.getPriority() );
	this.setJMSPersistent( ackForwardRequest.isJMSPersistent() );
	
	if( ackForwardRequest.isTTE() )
	{
		this.setTTE( ackForwardRequest.getTTE() );
	}
	
	if( this.isSecure() )
	{
		this.setSecurityAttribute( ackForwardRequest.getSecurity() );
	}

	this.setSubject( ackForwardRequest.getSubject(), ackForwardRequest.getSubjectFormat() );

	this.getRoutingHandle().setRouting( ackForwardRequest.getRoutingHandle().getRouting() );

	String origReplyTo = this.getSidebandData().getReplyTo();
	String newReplyTo = ackForwardRequest.getSidebandData().getReplyTo();

	if( origReplyTo != null && newReplyTo != null &&
            origReplyTo.length() > 0 && newReplyTo.length() > 0 )
	{
		this.getSidebandData().setReplyTo( ackForwardRequest.getSidebandData().getReplyTo() );
	}
}

  public boolean contains(Object obj)
  {
    // An Mgram counts as contained when it equals this one or when the payload reports that it
    // contains it.
    if (obj instanceof Mgram)
    {
      Mgram m = (Mgram) obj;
      if (m.equals(this))
        return true;

      createPayload();
      if (m_payload.contains(m))
        return true;
    }
    return false;
  }

	synchronized public void acknowledgeAndForward( IMgram ackForwardRequest )
	{
		// The log link is cleared first so that this mgram is no longer tied to the request's log
		// entry; the sender ID and guaranteed tracking number are then taken from the request.
		this.setLogEvent( null ); // unlink the new mgram from the ack forward request

		this.setSenderID( ackForwardRequest.getBrokerHandle().getSenderID() );
		this.setGuarenteed( ackForwardRequest.getGuarenteedTrackingNum() );
	}

	
	/**
	 * Each createMgram overload fills in missing arguments and calls the eight-argument version; a
	 * version of 0xff means the version is read from the stream.
	 */
	public static Mgram createMgram( InputStream is, ISecureInputStream sis, IMessageProtection mp,
									 ClientSecurityContext csc, boolean tteTTLConvert )
	   throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		return createMgram( is, sis, mp, csc, null, null, tteTTLConvert );
	}

	public static Mgram createMgram( byte version, InputStream is, ISecureInputStream sis, IMessageProtection mp,
									 ClientSecurityContext csc, boolean tteTTLConvert )
	   throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		return createMgram( version, is, sis, mp, csc, null, null, tteTTLConvert );
	}

	public static Mgram createMgram( byte version, InputStream is, ISecureInputStream sis, IMessageProtection mp,
        ClientSecurityContext csc, StreamUtilCounter sc, boolean tteTTLConvert )
        throws IOException, EMgramVersionMismatch, EMgramFormatError
		{
			return createMgram( version, is, sis, mp, csc, null, sc, tteTTLConvert );
		}

	public static Mgram createMgram( InputStream is, ISecureInputStream sis, IMessageProtection mp,
                ClientSecurityContext csc, IMgramStatusListener listener, StreamUtilCounter sc, boolean tteTTLConvert )
                throws IOException, EMgramVersionMismatch, EMgramFormatError
		{
			return createMgram( (byte)0xff, is, sis, mp, csc, listener, sc, tteTTLConvert );
		}

public static final Mgram createMgramNonSecure( InputStream is, IMgramStatusListener listener, StreamUtilCounter sc, boolean tteTTLConvert )
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return createMgramNonSecure( (byte)0xff, is, listener, sc, tteTTLConvert );
    }

public static Mgram createMgram( byte version, InputStream is, ISecureInputStream sis, IMessageProtection mp,
                ClientSecurityContext csc, IMgramStatusListener listener, StreamUtilCounter sc, boolean tteTTLConvert )
                throws IOException, EMgramVersionMismatch, EMgramFormatError
		{
	Mgram mgram = new Mgram(false);

	// The listener is attached before parsing so that it receives each stage of the read.
	mgram.setStatusListener( listener );
	mgram.initMgramFromStream( version, is, sis, mp, csc, tteTTLConvert, sc );

	return mgram;
}

public static Mgram createMgramNonSecure( byte version, InputStream is, IMgramStatusListener listener, StreamUtilCounter sc, boolean tteTTLConvert )
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        Mgram mgram = new Mgram(false);

        mgram.setStatusListener( listener );
        // With no protection objects, a secure payload is read without decryption or MAC checks.
        mgram.initMgramFromStream( version, is, null, null, null, tteTTLConvert, sc );

        return mgram;
    }

public void dump()
{
    PrintStream log = SessionConfig.getLog();
    
    try
    {
        
        // Locks the log so that the dump's lines are not interleaved with other output; a type 4
        // mgram shows only its static header.
        synchronized (log)
        {
        
            log.println( "==========" );
            log.println( "Mgram Dump" );
            log.println( "==========" );
            
            StaticHeader.dump( m_staticHeader );
            
            if( getType() != 4 )
            {
                createDynamicHeader();
                m_dynamicHeader.dump();
                
                createPayload();
                m_payload.dump();
                
                if( m_isTTE_TTL )
                {
                    log.println( "TTE value is TTL" );
                }
                else
                {
                    log.println( "TTE value is TTE" );
                }
            }
            
            log.println( "==========" );
        } // synchronized
    }
    catch( Throwable e )
    {
        // must protect dump from possible transient dump problems
        
        log.println( "Error dumping mgram: " + e.toString() );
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
	// Throws EAssertFailure unless the type is 25 or 27.
	checkSupportsSubMgrams();
	
	createPayload();

	return m_payload.getOperationHandle();
}

public final synchronized IBatchHandle getBatchHandle()
{	
	createPayload();

	return m_payload.getBatchHandle();
}

void checkSupportsSubMgrams()
{
	if( ! (getType() == 25 ||
	       getType() == 27  ) )
		throw new EAssertFailure( prAccessor.getString("INVALID_OPERATION") );
}


public IJMSClientHandle getJMSClientHandle()
{
	return this;
}

public ISaverOpHandle getSaverOpHandle()
{
	createPayload();
	return m_payload.getSaverOpHandle();
}

public boolean isJMSAsynchronous()
{
	return m_isJMSAsynchronous;
}	

public void setJMSAsynchronous( boolean value )
{
	m_isJMSAsynchronous = value;
}

public void setPerMsgEncrypted( boolean value )
{
	m_isPerMsgEncrypted = value;
}
public boolean isPerMsgEncrypted()
{
	return m_isPerMsgEncrypted;
}

public void setConnection( Connection c )
{
	m_zConnection = c;
}	

public Connection getConnection()
{
	return m_zConnection;
}

public void addSubjectFilter( long id, ISubjectFilter filter )
{
	// The table is created on first use; getSubjectFilter returns null until then.
	if( m_subjectFilters == null )
	{
		m_subjectFilters = new LongHashTable();
	}

	m_subjectFilters.put( id, filter );
}

public ISubjectFilter getSubjectFilter( long id )
{
	if( m_subjectFilters != null )
		return (ISubjectFilter)m_subjectFilters.get( id );
	else
		return null;
}

public LongHashTable getSubjectFilters()
{
	return m_subjectFilters;
}

public void setSubjectFilters( LongHashTable table )
{
	m_subjectFilters = table;
}

public void assignSubjectTrackingNumbers( long trk )
{
	// The subject is replaced with the copy that has tracking numbers assigned, using the current
	// format so it stays in the same location.
	setSubject( getSubject().assignTrackingNumbers( trk, (byte)3 ), getSubjectFormat() );
}	

public boolean hasStreamVersion()
{
	return StaticHeader.hasStreamVersion( m_staticHeader );
}

public byte getStreamVersion()
{
	return StaticHeader.getStreamVersion( m_staticHeader );
}

public byte getStreamFlags()
{
	return StaticHeader.getStreamFlags( m_staticHeader );
}

public void setStreamVersion( byte vers )
{
	StaticHeader.setStreamVersion( vers, m_staticHeader );
}

public void setStreamFlags( byte flags )
{
	StaticHeader.setStreamFlags( flags, m_staticHeader );
}

public void setCompressionEnabled( boolean b )
{
    StaticHeader.setCompressionEnabled( b, m_staticHeader );
}

public boolean isCompressionEnabled()
{
    return StaticHeader.isCompressionEnabled( m_staticHeader );
}

public byte getCompressionId()
{
    return StaticHeader.getCompressionId( m_staticHeader );
}

public void setCompressionId( byte id )
{
    StaticHeader.setCompressionId( id, m_staticHeader );
}

public void setNoOutqueueExpire( boolean value )
{
	m_noOutqueueExpire = value;
}

public boolean getNoOutqueueExpire()
{
	return m_noOutqueueExpire;
}

public RejectionTracker getRejectionTracker()
{
	return m_rejectionTracker;
}

public final void setRejectionTracker( RejectionTracker tracker )
{
	m_rejectionTracker = tracker;
}

public void setGroupSubscriptionCC( long id )
{
	m_groupccid = id;
}

public long getGroupSubscriptionCC()
{
	return m_groupccid;
}

public long getPtpEnqueueTime()
{
	return m_ptpEnqTm;
}

public void setPtpEnqueueTime( long tm )
{
	m_ptpEnqTm = tm;
}

public byte getReenqueueCount()
{
	return m_reenqueues;
}

public void setReenqueueCount( byte reenqueues )
{
	m_reenqueues = reenqueues;
}

public void setDeliveryCancelled()
{
	m_deliveryCancelled = true;
}

public boolean isDeliveryCancelled()
{
	return m_deliveryCancelled;
}

}
