/*
 * Holds and serializes a message gram's payload. The payload has a pre-body header (ID, subject,
 * reply addressing, tracking number, transaction ID, a bit-field word, routing, operation type and
 * a subject/body/sideband flag byte), an optional sideband section and an optional body. Data
 * enters through initPayloadFromStream, which parses the header fields from a counted stream and
 * keeps the raw sideband and body bytes, or through setters. The setters mark the pre-body dirty
 * so that syncPreBodyBuffer later rebuilds its byte buffer from the fields. writeToStream and
 * toByteArray emit pre-body, sideband and body in that order; writeToStream also adds padding for
 * secure grams. Protected clones share byte arrays, and each side copies an area before changing
 * it. Encryption makes the payload read-only until decryption re-parses the pre-body, and gram
 * type 25 also carries a list of sub-grams that clone, sync, encrypt and MAC along with it.
 */
package progress.message.msg.v26;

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
import java.util.Vector;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IDefaultPayloadHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IRoutingHandle;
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
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.prAccessor;

/**
* This class represents a payload in a message, and is the all encompassing 
* payload used by most Mgram types.
*/
class DefaultPayload extends Payload implements IOperationHandle, IRoutingHandle, IDefaultPayloadHandle
{
	private static final boolean DEBUG_TRACE_DATA = false;
	/**
	 * Estimated fixed memory cost of one instance, used as the base of m_cachedMemoryLength in
	 * syncPayloadInternal.
	 */
	static final int s_dpMemSize = MemoryUtil.estimateBaseSize(DefaultPayload.class);
	/**
	 * Bodies longer than this are written by chunkWrite in pieces of this size, with a flush after
	 * each full piece.
	 */
	private static int PAYLOAD_CHUNK_SIZE = 0x10000; // 64K
	
	/**
	 * Request/reply field types returned by the gram; readRequestReplyBytes accepts only these
	 * three and throws EMgramFormatError for any other value, 1 included.
	 */
	private static final int RRS_SEND = 0;
	private static final int RRS_REQUEST = 2;
	private static final int RRS_REPLY = 3;
	
	/**
	 * Bits of the flag byte that ends the pre-body for the types where supportsSidebandSubjectBody
	 * is true.
	 */
	private static final byte SUBJECT_MASK = 0x01; // 2**0
	private static final byte BODY_MASK = 0x02; // 2**1
	private static final byte SIDEBAND_MASK = 0x04; // 2**2
	
    /**
     * Serialized pre-body; it matches the fields only while m_preBodyDirty is false, otherwise
     * syncPreBodyBuffer rebuilds it. The dirty flag starts true so the first sync builds it.
     */
    private byte[] m_prebodyBuffer = null;
    private int m_preBodyLength = 0;
    private boolean m_preBodyDirty = true;
    private byte[] m_bodyBuffer = null;
    /**
     * Number of meaningful bytes in m_bodyBuffer; setBody may pass a length shorter than the
     * array, so every copy and write uses this count rather than the array length.
     */
    private int m_bodyBufferLength = 0;
    private boolean m_hasBody = false;
    private boolean m_hasID = false;
    /**
     * The message ID held as two longs; getID places the high one at offset 0 and the low one at
     * offset 8.
     */
    private long m_idHigh = 0;
    private long m_idLow = 0;
    private boolean m_hasSideband = false;

    /**
     * Reply subject for request grams; its address format is m_raf and, with m_replyPrio, packed
     * into one byte on the wire.
     */
    private Subject m_replySubject = new Subject();
    private int m_raf;
    private int m_replyPrio;
    /**
     * Copied from the gram's security setting when a secure request or reply is read.
     */
    private byte m_requestProtection;

    /**
     * Stays null until a subject is read or set, so the methods that use it test for null first.
     */
    private ISubject m_subject = null;

    /**
     * Routing is kept as a string and as encoded UTF bytes; either may be null, and
     * retrieveMRouting fills the string from the bytes on demand.
     */
    private String m_routing;
    private byte[] m_routingUTF;
    private boolean m_hasRouting = false;
    
    /**
     * Each of these flags mirrors a bit of m_bitField1; the setters update flag and bit together
     * so the word written into the pre-body stays consistent.
     */
    private boolean m_isGSAPublication = false;
    private boolean m_isNonPersistentReplicated = false;
    private boolean m_hasUndeliveredDestination = false;
    private int m_txnId;
    private long m_trackingNum;
    
    /**
     * Counts bytes consumed while reading, so the body length can be derived as message length
     * minus bytes read so far.
     */
    private StreamUtilCounter m_utilCounter = null;

	/* READ ME
	 * 
	 * If you add a field to this class, do the following before committing your
	 * changes:
	 * 
	 * 1). Update the cloneInternalData method
	 * 2). Update protectedCloneInternalData if applicable.
	 * 3). Update shallowCloneInternalData if applicable.
	 * 4). Update getPayloadProperties and setPayloadProperties
	 * 5). Other places as needed.
	 */
	
	
	/* Sideband related fields - warning this section is also synchronized using m_sidebandLock */
	
	//only one of these two fields are used, m_sidebandDataCache is set if
	//setSidebandBuffer was called.  m_sidebandData is set if getSidebandData was
	//called.  Before returning m_sidebandData to a user, the cache must be used
	//to create it.
	private ISidebandData m_sidebandData;
	/**
	 * Set when the cache changes so that syncPayloadInternal recomputes the cached memory length.
	 */
	private byte[] m_sidebandDataCache = null;
	private boolean m_sidebandDataCacheLenDirty = false;
    /**
     * Guards the swap of the cache into m_sidebandData in createSidebandDataFromCache and the
     * paired read of both fields in writeToStream.
     */
    private Object m_sidebandLock = new Object();
    
    /**
     * After encryption holds the bytes returned by encrypt, which writeToStream appends after the
     * body of an encrypted gram.
     */
    private byte[] m_padArray = null;
    
    /**
     * True while the arrays of that area may be shared with a protected clone; the matching
     * unprotect method copies them before the first change and clears the flag.
     */
    private boolean m_preBodyProtected = false;
    private boolean m_sidebandProtected = false;
    private boolean m_bodyProtected = false;
    /**
     * Set by setEncrypted; while true, checkReadOnly throws EAssertFailure and every mutator that
     * calls it fails.
     */
    private boolean m_isReadOnly = false;
    private boolean m_isEncrypted = false;
    /**
     * -1 means the memory length was never computed, which isDirty treats as dirty.
     */
    private int m_cachedMemoryLength = -1;
    
    /**
     * Read from and written to the pre-body only for gram type 25, where supportsOperationHandle
     * is true.
     */
    private int m_operationType = -1;
    private LinkedList m_operationMgramLinkedList = null;
    
    /**
     * Integer written whole into every pre-body; its low bits are the routing, GSA,
     * non-persistent-replicated and undelivered-destination flags.
     */
    private int m_bitField1;
    
    static final int ROUTING_MASK = 0x1;
    static final int GSA_MASK = 0x2;
    static final int NON_PERSISTENT_REPLICATED_MASK = 0x4;
    static final int UNDELIVERED_DESTINATION_MASK = 0x8;
    
	public DefaultPayload(Mgram mgram)
	{
		// All fields keep their defaults: pre-body dirty, no ID, subject, sideband or body.
		super(mgram);
	}

    /**
     * COPY CONSTRUCTOR
     */
    protected DefaultPayload(DefaultPayload dp, Mgram mgram)
    {
		// Every field is copied by reference, so byte arrays, subjects, sideband data and the
		// sub-gram list start out shared; clone, shallowClone and protectedClone then decide what
		// gets copied or protected.
		super(dp, mgram);
    	
        m_prebodyBuffer = dp.m_prebodyBuffer;
        m_preBodyLength = dp.m_preBodyLength;
        m_preBodyDirty = dp.m_preBodyDirty;
        m_bodyBuffer = dp.m_bodyBuffer;
        m_bodyBufferLength = dp.m_bodyBufferLength;
        m_hasBody = dp.m_hasBody;
        m_hasID = dp.m_hasID;
        m_idHigh = dp.m_idHigh;
        m_idLow = dp.m_idLow;
        m_hasSideband = dp.m_hasSideband;
        m_replySubject = dp.m_replySubject;
        m_replyPrio = dp.m_replyPrio;
        m_raf = dp.m_raf;
        m_requestProtection = dp.m_requestProtection;
        m_subject = dp.m_subject;
        m_routing = dp.m_routing;
        m_routingUTF = dp.m_routingUTF;
        m_hasRouting = dp.m_hasRouting;
        m_isGSAPublication = dp.m_isGSAPublication;
        m_isNonPersistentReplicated = dp.m_isNonPersistentReplicated;
        m_hasUndeliveredDestination = dp.m_hasUndeliveredDestination;
        m_txnId = dp.m_txnId;
        m_trackingNum = dp.m_trackingNum;
        m_utilCounter = dp.m_utilCounter;
        m_sidebandData = dp.m_sidebandData;
        m_sidebandDataCache = dp.m_sidebandDataCache;
        m_sidebandDataCacheLenDirty = dp.m_sidebandDataCacheLenDirty;
        m_padArray = dp.m_padArray;
        m_preBodyProtected = dp.m_preBodyProtected;
        m_sidebandProtected = dp.m_sidebandProtected;
        m_bodyProtected = dp.m_bodyProtected;
        m_isReadOnly = dp.m_isReadOnly;
        m_isEncrypted = dp.m_isEncrypted;
        m_cachedMemoryLength = dp.m_cachedMemoryLength;
        m_operationType = dp.m_operationType;
        m_operationMgramLinkedList = dp.m_operationMgramLinkedList;
        m_bitField1 = dp.m_bitField1;
    }
    
    /**
     * DEEP CLONE
     */
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
		// Deep clone: the copy constructor shares everything, then cloneInternalData replaces the
		// shared arrays, sideband and sub-grams with copies.
		DefaultPayload dp = new DefaultPayload(this, m);
		cloneInternalData(dp);
		return dp;
    }
    
    /**
     * Deep clone the byte arrays
     */
    protected void cloneInternalData(DefaultPayload dp) throws CloneNotSupportedException
    {
        // COPY BUFFERS IF THE PREBODY IS NOT DIRTY
        if (!m_preBodyDirty && m_prebodyBuffer != null)
        {
        	// Only a clean pre-body buffer is copied; a dirty one will be replaced by
        	// syncPreBodyBuffer, so the clone rebuilds its own from its fields instead.
        	dp.m_prebodyBuffer = new byte[m_preBodyLength];
			System.arraycopy(m_prebodyBuffer, 0, dp.m_prebodyBuffer, 0,
				m_preBodyLength);
        }

        if (m_sidebandData != null)
        {
        	// The sideband object is duplicated through its own clone method.
        	dp.m_sidebandData = (ISidebandData) m_sidebandData.clone();
        }
        if (m_sidebandDataCache != null)
        {
        	dp.m_sidebandDataCache = new byte[m_sidebandDataCache.length];
			System.arraycopy(m_sidebandDataCache, 0, dp.m_sidebandDataCache, 0,
				m_sidebandDataCache.length);
        }
        if (m_bodyBuffer != null)
        {
        	// Only m_bodyBufferLength bytes are copied, so the clone's array is trimmed to the
        	// meaningful length.
        	dp.m_bodyBuffer = new byte[m_bodyBufferLength];
			System.arraycopy(m_bodyBuffer, 0, dp.m_bodyBuffer, 0,
				m_bodyBufferLength);            
        }
        if (m_padArray != null)
        {
        	dp.m_padArray = copyByteArray(m_padArray);
        }
        
        // SET PROPERTIES
        dp.m_preBodyProtected = false;
        dp.m_sidebandProtected = false;
        dp.m_bodyProtected = false;
        
        // For type 25 each sub-gram is deep-cloned into a new list in the same order, so changes
        // to either list or its members do not reach the other.
        if (supportsOperationHandle() && m_operationMgramLinkedList != null)
        {
			dp.m_operationMgramLinkedList = new LinkedList();

			// ITERATOR THROUGH THE TREE AND ADD CLONED NODES TO THE NEW 
			// LINKED LIST
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();
				dp.m_operationMgramLinkedList.add(subMgram.clone());
			}        	
        }
    }    
    
    /**
     * Shallow clone operation.
     */
    public Object shallowClone(Mgram m) throws CloneNotSupportedException
    {
		// Byte arrays stay shared with the source and the protection flags are copied unchanged;
		// only the sideband object and the sub-gram list get shallow copies.
		DefaultPayload dp = new DefaultPayload(this, m);
		shallowCloneInternalData(dp);
		return dp;
    }
    
    /**
     * Shallow clone the byte arrays
     */
    protected void shallowCloneInternalData(DefaultPayload dp) 
        throws CloneNotSupportedException
    {
		if (m_sidebandData != null)
		{
			// The sideband copy comes from its own shallowClone, so how much it shares is decided
			// by the sideband class.
			dp.m_sidebandData = (SidebandData)m_sidebandData.shallowClone();
		}

		// CHECK IF MGRAM TYPE SUPPORTS SUB MGRAMS
		if (supportsOperationHandle() && m_operationMgramLinkedList != null)
		{
			dp.m_operationMgramLinkedList = new LinkedList();

			// ITERATE THROUGH THE TREE AND ADD CLONED 
			// NODES TO THE NEW LINKED LIST
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();
				dp.m_operationMgramLinkedList.add(subMgram.shallowClone());
			}        	
		}        	
    }    
   
	/**
	 * Clones by sharing the byte arrays between the source and the clone;
	 * each side makes its own copy of an area before writing to it.
	 */
	public Object protectedClone(Mgram m) throws CloneNotSupportedException
	{
		// The source is protected before the copy is made, so both source and clone start with all
		// three areas protected and each copies an area only on its first write.
		protectAll();
		DefaultPayload cloned = new DefaultPayload(this, m);
		protectedCloneInternalData(cloned);
		return cloned;
	}
	
	/**
	 * Marks the pre-body, sideband and body as shared so the next mutation of each copies it
	 * first.
	 */
	protected void protectAll()
	{
		m_preBodyProtected = true;
		m_sidebandProtected = true;
		m_bodyProtected = true;
	}
	
	protected void protectedCloneInternalData(DefaultPayload cloned) throws CloneNotSupportedException {
		// Sub-grams are protected-cloned into a new list, so adding to or changing either gram's
		// list leaves the other untouched.
		if (supportsOperationHandle() && m_operationMgramLinkedList != null)
		{
			cloned.m_operationMgramLinkedList = new LinkedList();
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();
				cloned.m_operationMgramLinkedList.add(subMgram.protectedClone());
			}        	
		}
	}

	protected boolean isDirty() {
		// True when the pre-body needs rebuilding, the sideband object reports a change, or the
		// memory length was never computed; syncPayloadInternal uses it to decide whether to
		// recompute memory length.
		return m_preBodyDirty ||
				( m_sidebandData != null && m_sidebandData.isDirty()) || // sideband data has changed.
				m_cachedMemoryLength == -1; // first time around.
	}

	/**
	 * Same effect as protectAll, exposed publicly.
	 */
	public void protect()
	{
		m_preBodyProtected = true;
		m_sidebandProtected = true;
		m_bodyProtected = true;
	}

	private void unprotectPreBody()
	{
		// Copy-on-write for the pre-body: fails when read-only, copies the buffer only when it is
		// clean (a dirty one is about to be rebuilt anyway), clones the reply subject and
		// protected-clones the subject.
		if(m_preBodyProtected) {
			checkReadOnly();
			// copy byte arrays unless still empty 
			if(m_prebodyBuffer != null && ! m_preBodyDirty) {
				m_prebodyBuffer = copyByteArray(m_prebodyBuffer);
			}
			
			m_replySubject = (Subject)m_replySubject.clone();
			if (m_subject != null)
			    m_subject = (Subject)m_subject.protectedClone();
			m_preBodyProtected = false;
		}
	}

	private void unprotectSideBand()
	{
		// Unlike the other two areas, this is skipped entirely while read-only instead of
		// throwing, so sideband getters still work on an encrypted payload.
		if(m_sidebandProtected && m_isReadOnly == false) {
			checkReadOnly();
			if(m_sidebandData != null)
				m_sidebandData = (ISidebandData)m_sidebandData.clone();
			if(m_sidebandDataCache != null) {
				byte[] m_sidebandDataCacheCopy = new byte[m_sidebandDataCache.length];
				System.arraycopy(m_sidebandDataCache, 0, m_sidebandDataCacheCopy, 0, m_sidebandDataCache.length);
				m_sidebandDataCache = m_sidebandDataCacheCopy;
			}
			m_sidebandProtected = false;
		}
	}

	public void checkReadOnly() {
		if (m_isReadOnly)
			throw new EAssertFailure("Payload is read only");
	}

	/**
	 * The pad array is copied together with the body because both may be shared after a protected
	 * clone.
	 */
	private void unprotectBody()
	{
		if(m_bodyProtected) {
			checkReadOnly();
			if(m_bodyBuffer != null) {
				m_bodyBuffer = copyByteArray(m_bodyBuffer);
			}
			if(m_padArray != null) {
				m_padArray = copyByteArray(m_padArray);
			}
			
			m_bodyProtected = false;
		}
	}

	/**
	 * Copies the whole array, ignoring any separate length field kept beside it.
	 */
	private byte[] copyByteArray(byte[] byteArray) {
		byte[] byteArrayCopy = new byte[byteArray.length];
		System.arraycopy(byteArray, 0, byteArrayCopy, 0, byteArrayCopy.length);
		return byteArrayCopy;
	}	
    
    /** Initialize the pre-body and if present the sideband and body 
     *  of the payload from the specified InputStream. 
     */
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter utilCounter) 
		throws IOException, EMgramFormatError
    {
    	// Parsing order is pre-body, then sideband if its flag was set, then body, then the pad of
    	// a secure gram; the counter tracks bytes consumed through all of them.
    	checkReadOnly();    	
       	m_utilCounter = utilCounter;

		// With no counter supplied a fresh one is made, so the body length below can still be
		// derived from the count.
		if (m_utilCounter == null){
			m_utilCounter = new StreamUtilCounter( false );	
		}
	    
    	readPreBodyFromStream( is );

		if ( m_hasSideband )		
		{
			readSidebandFromStream( is );
		}

      	// read the body from the buffer
		if( supportsSidebandSubjectBody() ) // test before testing m_hasBody since it default to false
    	{
    		if( m_hasBody )
    		{
    			int length = m_mgram.getMessageLength() - m_utilCounter.getCounter();
				// The derived length is validated by the counter before the array is allocated.
				m_utilCounter.checkMessageLength(length);
				m_bodyBuffer = new byte[length];  
				m_bodyBufferLength = length;
				m_utilCounter.readBytes(is, m_bodyBuffer, 0, length);
    		}
    	}
    	else if( supportsSimpleBody() )
    	{
    		// Simple-body types carry no flag; any bytes left up to the message length form the
    		// body, and zero or fewer left means no body.
    		int lengthLeft = m_mgram.getMessageLength() - m_utilCounter.getCounter();
    		if( lengthLeft > 0 )
    		{
    			m_bodyBuffer = new byte[lengthLeft];
    			m_bodyBufferLength = lengthLeft;
    			m_utilCounter.readBytes(is, m_bodyBuffer, 0, lengthLeft);
    			m_hasBody = true;
    		}
    		else
    		{
    			m_hasBody = false;
    		}
    	}
    	else
    	{
    		// A gram type in neither list cannot be parsed and is rejected with its type number in
    		// the message.
    		throw new EMgramFormatError(
				prMessageFormat.format(
					prAccessor.getString("STR071"),
					new Object[] { Byte.toString(m_mgram.getType()) }));
    	}

		if ( m_mgram.isSecure() )
		{
			// A secure gram's trailing pad bytes are skipped and not stored.
			m_utilCounter.skip( is, m_mgram.getMessagePad() );
		}

		// The status is set only after every part was read, so a failed read leaves it unchanged.
		m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
    }

    /**
     * Installs raw bytes as a clean pre-body; the fields are not re-parsed from them, so getters
     * keep returning earlier values.
     */
    void setPreBodyBuffer(byte[] prebody) {
		checkReadOnly();    	
    	m_prebodyBuffer = prebody;
    	m_preBodyDirty = false;
    	m_preBodyLength = prebody.length;    	
    }

    /**
     * Hands the bytes to an existing sideband object; otherwise keeps them raw in the cache until
     * a caller asks for a sideband object.
     */
    void setSidebandBuffer(byte[] sideband) {
		checkReadOnly();
    	if( m_sidebandData != null )
    	{
    		m_sidebandData.setSidebandBuffer( sideband );
    	}
    	else //don't put sideband data in to a sideband object if a user didn't 
    	{	 //ask for it.  this cuts down on performance hits
    		m_sidebandDataCache = sideband;
            m_sidebandDataCacheLenDirty = true;
    	}
    }

    void setPadBuffer(byte[] pad) {
		checkReadOnly();    	
    	m_padArray = pad;
    }

    byte[] getPadBuffer() {
    	return m_padArray;    	
    }    
    
    /**
     * Fields must be read in exactly the order writePreBodyToStream writes them: ID, subject,
     * reply data, tracking number, transaction, bit field, routing, operation type, flag byte,
     * subject UTF.
     */
    private void readPreBodyFromStream(InputStream is) 
    		throws IOException, EMgramFormatError 
    {
    	// Marked dirty because the fields are now the source of truth; the next sync rebuilds the
    	// buffer from them.
    	m_preBodyDirty = true;
        if( m_mgram.hasID() )
        {
   			m_idHigh = m_utilCounter.readLong( is );
			m_idLow = m_utilCounter.readLong( is );
			m_hasID = true;
        }
      	// Format 4 carries no subject bytes here. readSubjectFromStream reads through StreamUtil
      	// rather than the counter, so its returned length is added to the counter by hand.
      	if ( m_mgram.getSubjectFormat() != 4 )
    	{
    	    initMSubject();
    		m_utilCounter.incrementCounter(
    			readSubjectFromStream( (Subject)m_subject, is, m_mgram.getSubjectFormat() ));
    	}

        readRequestReplyBytes( is );

        if( m_mgram.isGuarenteedInternal() )
        {
        	// The guaranteed tracking number occupies six bytes, matching the 6 added in
        	// calculatePreBodyLength.
        	m_trackingNum = m_utilCounter.read6ByteLong( is );
        }

        if( m_mgram.hasTxn() )
        {
        	m_txnId = m_utilCounter.readInt( is );
        }

        readBitFields( is );
        
        // The routing flag was just set by readBitFields from the bit-field word, so routing bytes
        // are read only when that bit is on.
        if (m_hasRouting)
        {
            m_routingUTF = m_utilCounter.readUTFString( is );
        }
       
        if (supportsOperationHandle())
        {
			m_operationType = m_utilCounter.readInt( is );
        }

		// For types without a flag byte this stays 0, so the subject-UTF step is skipped and the
		// sideband flag is left as it was.
		byte subjectBodyBits = 0;
		if (supportsSidebandSubjectBody())
		{
			subjectBodyBits = m_utilCounter.readByte(is);
			// checkAndUpdateFlag can only turn a flag on, so a body flag already true stays true
			// even when its bit is clear.
			m_hasBody = checkAndUpdateFlag(subjectBodyBits, BODY_MASK, m_hasBody);
		}

		// The subject's UTF string follows the flag byte when the subject bit is set; the writer
		// sets that bit only for formats whose subject was not fully written earlier.
		if ((subjectBodyBits & SUBJECT_MASK ) != 0)
		{
			initMSubject();
			((Subject)m_subject).initSubjectUTF( 
				m_utilCounter.readUTFString( is ) );
		}

		m_hasSideband = checkAndUpdateFlag(subjectBodyBits, SIDEBAND_MASK, m_hasSideband);

		
    	// The counter total at this point is taken as the pre-body length, which holds when the
    	// counter started at zero for this payload.
    	m_preBodyLength = m_utilCounter.getCounter();
	}
    
    private boolean checkAndUpdateFlag(byte subjectBodyBits, byte mask, boolean flagParam)
	{
    	// Example: flagParam false, bits 0x06, mask 0x04 returns true; bits 0x02 with the same
    	// mask returns false.
    	boolean flag = flagParam;
		if( ( subjectBodyBits & mask ) != 0 )
		{
			flag = true;
		}
		return flag;
	}

	private void initMSubject() {
		// Reuses an existing subject so the format-specific read and the later UTF read fill the
		// same instance.
		if(m_subject == null)
			m_subject = new Subject();
	}

	private void readSidebandFromStream(InputStream is) 
		throws IOException 
	{
		// Any previous sideband object is dropped so the cache read below is the only sideband
		// source.
		m_sidebandData = null;
		int sidebandLength = 0;

		sidebandLength = m_utilCounter.readInt(is);
		// The length field counts its own four bytes. Example: a value of 20 means 16 more bytes
		// follow; values below 4, or larger than the bytes left plus 4, are rejected with
		// IOException.
		if (sidebandLength < 4 ||
			sidebandLength - 4 > m_mgram.getMessageLength() - m_utilCounter.getCounter())
		{
			throw new IOException("Invalid sideband length: " + sidebandLength);
		}
		m_sidebandDataCache = new byte[sidebandLength];

		// The payload bytes go at offset 4 and the length is written back at offset 0, so the
		// cache holds the complete serialized sideband that toByteArray and writeToStream emit
		// unchanged.
		m_utilCounter.readBytes(is, m_sidebandDataCache, 4, sidebandLength - 4);
		
		//put the length we just read in to the array.
		ArrayUtil.writeInt(m_sidebandDataCache, 0, sidebandLength);
		m_sidebandDataCacheLenDirty = true;
	}
	
	private void readBitFields(InputStream is)
		throws IOException
	{
		// The whole word is kept so bits not mapped to flags here are written back unchanged.
		m_bitField1 = m_utilCounter.readInt(is);
        m_hasRouting = (m_bitField1 & ROUTING_MASK) > 0;
        m_isGSAPublication = (m_bitField1 & GSA_MASK) > 0 ? true : false;
        m_isNonPersistentReplicated = (m_bitField1 & NON_PERSISTENT_REPLICATED_MASK) > 0 ? true : false;
        m_hasUndeliveredDestination = (m_bitField1 & UNDELIVERED_DESTINATION_MASK) > 0 ? true : false;
	}

    private void readRequestReplyBytes(InputStream is) 
    	throws IOException, EMgramFormatError
    {
        switch( m_mgram.getRequestReplyFieldType() )
        {
        	// Sends carry no reply data.
        	case RRS_SEND: break;

        	case RRS_REPLY: 
				// Replies carry no bytes here; only the security setting is recorded for secure
				// grams.
				if ( m_mgram.isSecure() )
				{
					m_requestProtection = m_mgram.getSecurity();
				}
        		break; //there are no more fields to read

        	case RRS_REQUEST:
    			// One byte: low nibble is reply priority, high nibble is reply address format.
    			// Example: 0x35 gives priority 5 and format 3.
    			int requestReplyBits = m_utilCounter.readByte(is);
				m_replyPrio = requestReplyBits & 0xF; 
				m_raf = (requestReplyBits & 0xF0) >>> 4; //0* -> 0
    			m_utilCounter.incrementCounter(
    				readSubjectFromStream( m_replySubject, is, m_raf ));

    			// Formats 1 to 3 are followed by the reply subject's UTF string; other formats
    			// read nothing more here.
    			switch( m_raf ) {
    				case 1: // AF_STRING
    				case 2: // AF_FIXED
    				case 3: // AF_VAR
		    			m_replySubject.initSubjectUTF( m_utilCounter.readUTFString(is) );
    					break;
		    		
    				default: break;
	    	    }
				if ( m_mgram.isSecure() )
				{
					m_requestProtection = m_mgram.getSecurity();
				}
    			break;

        	default:
        		throw new EMgramFormatError( 
        			prMessageFormat.format(
        				prAccessor.getString("STR067"), 
        				new Object[] { Integer.toString(m_mgram.getRequestReplyFieldType()) }));
        }  
    }

	private final int calculateRequestReplyBytesLength()
	{
		// Must match writeRequestReplyBytes: one packed byte plus the reply subject bytes
		// including its UTF string, and nothing for send or reply.
		int length = 0;
		switch( m_mgram.getRequestReplyFieldType() ) {
			case RRS_SEND:
			case RRS_REPLY:
				break;
			case RRS_REQUEST:
				length++;
				length += calculateSubjectLength(m_replySubject, m_raf, true);
				break;
		}
		return length;
	}

	/**
	 * Gets the length of the subject for the specified format
	 * @param s
	 * @param format
	 * @param includeUTF true if the length of the subject UTF string should be included
	 * @return int length
	 */
	private static final int calculateSubjectLength(ISubject s, int format, boolean includeUTF)
	{
		// A null subject contributes no bytes.
		if (s == null)
		    return 0;
		
		// When requested, the length of the UTF string written after the format-specific bytes is
		// added.
		int utfLen = includeUTF ? 
			s.getSubjectUTFLength() : 0;
		
		switch( format ) 
		{
			case 0:
			case 4:
				return 0;
			
			// Format 1 writes the subject as UTF, and with includeUTF it is counted a second time
			// for the trailing copy.
			case 1: // AF_STRING
				return s.getSubjectUTFLength() + utfLen;
				
			case 2: // AF_FIXED
				// Format 2 is a single int of match vector plus any trailing UTF.
				return 4 + utfLen;
				
			case 3: // AF_VAR
				// Format 3 is two header bytes plus four per match-vector int, plus four for the
				// tracking int of a reply subject with tracking. Example: three ints, no tracking,
				// no UTF gives 2 + 12 = 14.
				int varLength = 2 + s.getMatchVector().length * 4;
				
				if( s.isReply() && s.hasSubjectTracking() )
				{
					return varLength + 4 + utfLen;
				}
				else
				{
					return varLength + utfLen;
				}
			case 5:
				// Format 5 subjects report their own serialized length, and includeUTF is ignored.
				return s.getSerializedLength();

			default:
				// Any other format code is treated as an internal error.
				throw new EAssertFailure( "Unrecognized subject format: " + format );
		}
	}

    private final void writeRequestReplyBytes(OutputStream os) throws IOException
    {
    	switch( m_mgram.getRequestReplyFieldType() ) {

			case RRS_SEND: 
				break;

			case RRS_REPLY: //nothing needs to be written
				break;

			case RRS_REQUEST:
				// Packs priority and format into one byte, the inverse of readRequestReplyBytes.
				// Example: priority 5 and format 3 give 0x35.
				byte requestReplyBits = (byte)(m_replyPrio & 0xF);
				requestReplyBits |= (byte)((m_raf & 0xF) << 4);
				os.write(requestReplyBits);
				writeSubjectToStream( m_replySubject, m_raf, os );

				// Formats 1 to 3 are followed by the reply subject's UTF bytes; formats 0 and 5
				// add nothing, and format 4 is rejected as a reply format.
				switch( m_raf ) {
					case 0:
						break;   // nothing to write
		    		case 5:
		    		    break;  // nothing to write
		    		case 4:
		    			throw new EAssertFailure(
		    				"Invalid reply address format: AF_SUBJECT_DH");
					default:

						byte[] raUtf = m_replySubject.getSubjectUTF();
						os.write(raUtf);
		    		    break;
	    	    }
			break;
    	}  
    }	

    boolean hasID()
    {
    	return m_hasID;
    }

	byte[] getID()
	{
		// The high long fills bytes 0 to 7 and the low long bytes 8 to 15.
		byte[] result = new byte[Mgram.ID_LEN];
		ArrayUtil.writeLong(result, 0, m_idHigh);
		ArrayUtil.writeLong(result, 8, m_idLow);
		return result;
	}

    void setID(byte[] id)
    {
		checkReadOnly();    	
       	// The old pre-body no longer matches, so it is marked for rebuild and unshared before the
       	// ID changes; m_hasID is left as it was.
       	setPreBodyDirty();
		unprotectPreBody();

		m_idHigh = ArrayUtil.readLong(id, 0);
		m_idLow = ArrayUtil.readLong(id, 8);
    }

	public boolean isEncrypted()
	{
		return m_isEncrypted;
	}

	void setEncrypted() {
		// Read-only is also pushed into the sideband object so it cannot change while encrypted.
		m_isReadOnly = true;  // The buffers can only be changed when the IMgram is not encrypted
		
		if(m_sidebandData != null) {
			m_sidebandData.setReadOnly();
		}
		m_isEncrypted = true;
	}
	
	void unsetDirtyFlagInPrebody() {
		// Declares the current buffer valid without rebuilding it, so the next sync writes it out
		// as it is.
		if (m_preBodyDirty ) { 
			m_preBodyDirty = false;
		} 
	}
	
	void setDecrypted() {
		m_isEncrypted = false;
	}
	
	void disableReadOnly() {
		// Lifts read-only on both this payload and its sideband object.
		m_isReadOnly = false;
		if(m_sidebandData != null) {
			m_sidebandData.disableReadOnly();
		}
	}

    void setTxn(int tid)
    {
		checkReadOnly();    	
       	setPreBodyDirty();
		unprotectPreBody();
		m_txnId = tid;
    }

    void removeTxn()
    {
		// Only zeroes the ID; whether the transaction field is written depends on the gram's
		// hasTxn, not on this value.
		setTxn(0);
    }

    int getTxnId()
    {
    	return m_txnId;
    }
    
    private void setPreBodyDirty() 
    {
		checkReadOnly();
    	m_preBodyDirty = true;
    }

    void clearID()
    {
		checkReadOnly();    	
		// The pre-body is dirtied and unshared only when there is an ID to clear, avoiding a
		// needless rebuild.
		if(m_idHigh != 0 || m_idLow != 0 || m_hasID) {
			setPreBodyDirty();
			unprotectPreBody();
		}    	
        m_idHigh = 0;
      	m_idLow = 0;
      	m_hasID = false;
    }

    byte[] getRawPreBody()
    {
    	// Syncs first so the returned buffer matches the current fields; the internal array itself
    	// is returned.
    	syncPreBodyBuffer();
    	return m_prebodyBuffer;
    }

    public void setGuarenteed(long tracking)
    {
		checkReadOnly();    	
      	setPreBodyDirty();
    	unprotectPreBody();
    	m_trackingNum = tracking;
    }

    void setRequest( int tracking, String replysubject )
    {
		checkReadOnly();    	
       	setPreBodyDirty();
		unprotectPreBody();
		// The reply subject is replaced, not edited, so a subject still shared with a clone is not
		// changed.
		m_replySubject = new Subject(replysubject);
		m_replySubject.initSubjectTracking(tracking);
		// Format 5 lets the reply subject serialize itself, tracking number included.
		m_raf = 5;
    }

    public ISubject getReplySubject()
    {
    	return m_replySubject;
    }

    int getReplyFormat() 
    {
    	return m_raf;
    }

    void setReplyFormat( int format )
    {
		checkReadOnly();    	
		// Only an actual change dirties the pre-body; no unprotect is needed because only an int
		// changes.
		if( m_raf != format )
		{
	       	setPreBodyDirty();
			m_raf = format;
		}
    }

	boolean canHaveReplyTracking()
	{
	    // Without a subject no reply tracking is possible.
	    if(m_subject == null) return false;
		return (m_subject.isReply() && m_subject.hasSubjectTracking());
	}
    
    protected byte[] toByteArray() 
    {
       	// Sums pre-body, sideband and body lengths, then copies the three in that order; pad bytes
       	// are not included.
       	sync();

		int length = 0;
    	length += m_preBodyLength;

    	if ( m_hasSideband )
    	{
			if( m_sidebandData != null )
			{
				// When a sideband object exists, getSidebandData is used for its serialized
				// length; otherwise the raw cache length is used.
				length += getSidebandData().getSerializedLength();
			}   
			else
			{
				length += m_sidebandDataCache.length;
			}

    	}

		// The body length is counted when a buffer exists and copied when m_hasBody is set;
		// setBody keeps these two in step.
		byte[] bodyBuffer = getRawBodyBuffer(); 
		if ( bodyBuffer != null )
    	{
			length += getBodyLength();
		}

    	byte[] newByteArray = new byte[length];
		int pos = 0;
    	if(m_prebodyBuffer != null) {
    		System.arraycopy( m_prebodyBuffer, 0, newByteArray, pos, m_preBodyLength );
    		pos += m_preBodyLength;
    	}
		if ( m_hasSideband )
		{
			byte[] sidebandBuffer;
			int sidebandLength;
			if( m_sidebandData != null )
			{
				sidebandBuffer = m_sidebandData.getRawSidebandBuffer();
				sidebandLength = m_sidebandData.getSerializedLength();
			}
			else
			{
				sidebandBuffer = m_sidebandDataCache;
				sidebandLength = sidebandBuffer.length;
			}
			System.arraycopy(sidebandBuffer, 0, newByteArray, pos, sidebandLength);
			pos += sidebandLength;
		}
		if ( m_hasBody )
		{
			System.arraycopy(m_bodyBuffer, 0, newByteArray, pos, m_bodyBufferLength);
			pos += m_bodyBufferLength;
		}
		return newByteArray;
    }

    void syncSidebandBuffer()
    {
		// Acts only when a sideband object exists and reports changes; unless read-only it is
		// unshared first, so syncing does not alter a copy held by a clone.
		if ( m_hasSideband && m_sidebandData != null && m_sidebandData.isDirty() ) {
			if(!m_isReadOnly)
				unprotectSideBand();
			if( m_sidebandData != null )
			{
				m_sidebandData.sync();
			}
		}
    }

    byte[] getRawSidebandBuffer() 
    {
    	// Returns the object's buffer when one exists, else the raw cache, which may also be null.
    	if( m_sidebandData != null )
    	{
    		return m_sidebandData.getRawSidebandBuffer();
    	}
    	else 
    	{
	        return m_sidebandDataCache;
    	}
    }

    byte[] getRawBodyBuffer()
    {
    	return m_bodyBuffer;
    }
    
    private void syncPreBodyBuffer() 
    {
        // Rebuilds only when dirty and not encrypted; an encrypted payload keeps its buffer, which
        // then holds ciphertext.
        if( m_preBodyDirty && !isEncrypted() ) {
			checkReadOnly();    	
			unprotectPreBody();
			// The length is computed first so the buffer is allocated at its exact size before the
			// fields are written into it.
			m_preBodyLength = calculatePreBodyLength();

			m_prebodyBuffer = new byte[ m_preBodyLength ];

			try {
				// Writes straight into the new array; an IOException here is turned into
				// EAssertFailure.
				writePreBodyToStream(ArrayUtil.getOutputStream(m_prebodyBuffer, 0));
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new EAssertFailure(ex.getMessage());
			}
        	m_preBodyDirty = false;
        }
    }

	private final int calculatePreBodyLength()
	{
		// Must add up the same fields as writePreBodyToStream. Example: type 2 with an ID, subject
		// format 0, send, no tracking, transaction or routing gives 16 + 1 flag byte + 4 bit-field
		// = 21.
		int preBodyCounter = 0;
		if(m_preBodyDirty && !isEncrypted()) {
			if( m_mgram.hasID() ) {
				preBodyCounter += 16;
			}
			preBodyCounter += calculateSubjectLength(
				m_subject, m_mgram.getSubjectFormat(), supportsSidebandSubjectBody());

			preBodyCounter += calculateRequestReplyBytesLength();
			
			if( m_mgram.isGuarenteedInternal() )
			{
				preBodyCounter += 6;
			}

			if( m_mgram.hasTxn() ) {
				preBodyCounter += 4;
			}

			if( supportsSidebandSubjectBody() ) {
				preBodyCounter += 1;
			}

			preBodyCounter += 4; // bitfield 1
			if(m_hasRouting)
			    preBodyCounter += m_routingUTF.length;

			if( supportsOperationHandle() ) {
				preBodyCounter += 4;
			}
			
			return preBodyCounter;
		} else {
			// When clean or encrypted, the existing buffer's length is returned.
			return m_prebodyBuffer.length;
		}
	}

	private final void writePreBodyToStream(OutputStream os)
		throws IOException
	{
		if(m_preBodyDirty && !isEncrypted()) {
			// CREATE PREBUFFER FROM MEMBER VARS
			if( m_mgram.hasID() ) {
				StreamUtil.writeLong(m_idHigh, os);
				StreamUtil.writeLong(m_idLow, os);
			}

			// writeSubjectToStream returns false for formats 1 to 3, whose subject UTF then
			// follows the flag byte; formats 0, 4 and 5 need nothing after it.
			boolean needsUTF = !writeSubjectToStream(  m_subject, m_mgram.getSubjectFormat(), os ); 
			writeRequestReplyBytes(os);
			
			if ( m_mgram.isGuarenteedInternal() )
			{
				StreamUtil.write6ByteLong(m_trackingNum, os);
			}

			if( m_mgram.hasTxn() ) {
				StreamUtil.writeInt(m_txnId, os);
			}

            StreamUtil.writeInt(m_bitField1, os);
	        
			if(m_hasRouting) {
			    // Routing is written from the cached UTF bytes when present, otherwise encoded
			    // from the string.
			    if (m_routingUTF != null)
			        os.write(m_routingUTF);
			    else
			        StreamUtil.writeUTF(m_routing, os);
			}

			if( supportsOperationHandle() ) {
	        	StreamUtil.writeInt( m_operationType, os );
			}

			// Flag byte and subject UTF are written only for types that have the flag byte,
			// matching the reader.
			if( supportsSidebandSubjectBody() )
			{
                int subjectBodyBits = 0;

                if (needsUTF && m_subject.isSubjectSet() )
                {
                    subjectBodyBits |= SUBJECT_MASK;
                }
                if( m_hasSideband )
                {
                    subjectBodyBits |= SIDEBAND_MASK;
                }
                if( m_hasBody )
                {
                    subjectBodyBits |= BODY_MASK;
                }
                
				os.write(subjectBodyBits);

				if (needsUTF && m_subject.isSubjectSet() )
				{
					os.write( m_subject.getSubjectUTF() );
				}
			}
		} else {
			// SIMPLE ARRAY COPY TO BUFFER
			os.write(m_prebodyBuffer, 0, m_preBodyLength);
		}
	}

    /**
     * Returns true if the subject has been written, false if it has not.
     */
	private static final boolean writeSubjectToStream(
		ISubject sub, int addressFormat, OutputStream os)
		throws IOException 
	{
		// Writes the format-specific subject bytes and reports whether the subject is complete
		// without a trailing UTF string.
		switch( addressFormat ) 
		{

			case 0:
			case 4:
		    	return true;

			case 1: // AF_STRING
				byte[] address = sub.getSubjectUTF();
				os.write(address, 0, address.length);
				break;

			case 2: // AF_FIXED
				StreamUtil.writeInt( sub.getMatchVector()[0], os );
				break;

			case 3: // AF_VAR
				// The two header bytes give the vector size in bytes: (byte0 << 10) | (byte1 <<
				// 2). Example: 0x00 0x03 means 12 bytes, three ints.
				address = SubjectUtil.convertMatchVectorToVarFmt(sub.getMatchVector()); 
				int len = (address[0] & 0xff) << 10;
				len |= (address[1] & 0xff) << 2;
				// For a tracked reply, the header count is raised by one int, carrying into the
				// first byte when the second wraps to 0, so the reader sees the tracking int as
				// part of the vector.
				if( sub.isReply() && sub.hasSubjectTracking() )
				{
					if(++address[1] == 0)
					{
						address[0]++;
					}
				}
				// Header plus the original vector bytes are written, and the tracking int follows.
				// Example: three ints become header 0x00 0x04, 14 bytes, then 4 tracking bytes.
				os.write(address, 0, len+2);
				if( sub.isReply() && sub.hasSubjectTracking() )
				{
					StreamUtil.writeInt( sub.getSubjectTracking(), os);
				}
				break;

			case 5:
				// Format 5 subjects write themselves and need no trailing UTF.
				sub.writeToStream( os );
                return true; // written in sub
	    }
	    // Formats 1 to 3 end here with false; an unlisted format also returns false, having
	    // written nothing.
	    return false;
	}

	/**
	 * Reads a subject from the given input stream.  Note that if the subject is
	 * reply tracking the read may be destructive.
	 * @param sub the subject to init.  If this method restructs the subject to
	 * 	pull out reply tracking it will be reflected in this subject.
	 * @return the length of the subject read from the stream
	 */
	private static final int readSubjectFromStream(
		Subject sub, InputStream is, int addressFormat)
		throws IOException 
	{
		//Alloc var
		byte[] address = null;
		
		//Addressing as normal
		switch( addressFormat ) 
		{

			case 0:
			case 4:
		    	return 0;

			case 1: // AF_STRING
				// Format 1 reads one UTF string; the trailing copy after the flag byte is read
				// separately by the caller.
				address = StreamUtil.readUTFString(is);
				sub.initSubjectUTF(address);
				return address.length;

			case 2: // AF_FIXED
				int[] mv = new int[] { StreamUtil.readInt(is) };
				sub.initMatchVector( mv );
				return 4;

			case 3: // AF_VAR
				byte byte1 = StreamUtil.readByte(is);
				byte byte2 = StreamUtil.readByte(is);
				// Header bytes give the vector size in bytes. Example: 0x00 0x04 gives 16 bytes,
				// four ints.
				int len = (byte1 & 0xff) << 10;
				len |= (byte2 & 0xff) << 2;
				boolean hasReplyTracking = false;
				
				if (len > 0)
				{
					mv = new int[len >> 2];
					for (int i = 0; i < mv.length; i++)
					{
						mv[i] = StreamUtil.readInt(is);
						
						// a reply subject carries a trailing tracking number
						if (i == 2 && mv[0] == SessionConfig.ISYS_SCODE && 
							mv[1] == SessionConfig.USERS_SCODE && 
							mv[2] == -1836570336)
						{
							hasReplyTracking = true;
							int[] newMV = new int[mv.length - 1];
							System.arraycopy(mv, 0, newMV, 0, i + 1);
							// Replacing mv shortens the loop bound, so the loop stops after index
							// 2 and the last int is left for the tracking read below.
							mv = newMV;
						}
					}
					sub.initMatchVector( mv );
				}
				if(hasReplyTracking)
				{
					mv = new int[]{StreamUtil.readInt(is)};
					sub.initSubjectTracking(mv[0]);
				}
				
				// The result is header plus len, and len already counts the tracking int, so the
				// byte count matches what was consumed. Example: 2 + 16 = 18.
				return len+2;

			case 5:
				// Format 5 subjects read themselves and report how many bytes they consumed.
				return sub.initFromStream(is); // read in sub

			default:
				throw new EAssertFailure( "Unrecognized address format: " + addressFormat );
		}
	}



	/**
	 * Emits pre-body, sideband, body, then for secure grams the pad, mirroring the order
	 * initPayloadFromStream reads.
	 */
	public void writeToStream(OutputStream os) throws IOException {
		// WRITE MGRAM INTO BUFFER
		writePreBodyToStream(os);

		if (supportsSidebandSubjectBody() && m_hasSideband )
		{
			ISidebandData sidebandData = null;
			byte[] sidebandDataCache = null;
			// Both references are taken under the lock, so they are seen together with any swap
			// made by createSidebandDataFromCache.
			synchronized (m_sidebandLock) {
				sidebandData = m_sidebandData;
				sidebandDataCache = m_sidebandDataCache;
			}
	    	if( sidebandData != null )
			{
	    		sidebandData.writeToStream(os);
			}
			else
			{
				os.write(sidebandDataCache);
			}
		}

 		if( supportsSidebandSubjectBody() || supportsSimpleBody() ) // test before testing m_hasBody since it default to false 
    	{
	        if(m_hasBody)
			{
				// The body goes out in 64K chunks with a flush after each.
				chunkWrite(os, m_bodyBuffer, 0, m_bodyBufferLength, PAYLOAD_CHUNK_SIZE);
			}
    	}

		if ( m_mgram.isSecure() )
		{
		   // An unencrypted secure gram gets getMessagePad zero bytes, except on a secure stream
		   // whose protection fails the cipher-suite check. A secure stream is always finished
		   // with doFinal, and an encrypted gram writes its stored pad array instead.
		   if(!isEncrypted())
		   {
			boolean needPad = true;
			ISecureOutputStream sos = null;
			if(os instanceof ISecureOutputStream) {
				sos = (ISecureOutputStream)os;
				if(!sos.getMessageProtection().isSonicCipherSuite())
					needPad = false;
			}
			if(needPad)
			{
				int pad = m_mgram.getMessagePad();
				byte[] padArray = new byte[pad];
				os.write(padArray);
			}
			if(sos != null)
				sos.doFinal();
		   }
		   else if(m_padArray != null) {
			   os.write(m_padArray);
		   }
		}

	}

	
	private boolean supportsSidebandSubjectBody()
	{
    	// Gram types whose pre-body ends with the flag byte and that may carry a sideband and a
    	// body.
    	switch( m_mgram.getType() ) {
			case 2:
			case 11:
			case 12:
			case 13:
			case 25:
			case 27:
			case 30:
			case 31:
			case 32:
			case 34:
				return true;
			default:
				return false;
		}
	}

	private boolean supportsSimpleBody()
	{
		// Gram types with no flag byte, whose body is whatever follows the pre-body; no type
		// appears in both lists.
		switch( m_mgram.getType() ) {
        	case -3:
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
            case 36:
            case 37:
            case 38:
				return true;
			default:
				return false;
		}
	}



	private void chunkWrite(OutputStream os, byte[] data, int offset, int dataLength, int chunkSize)
			throws IOException
	{
		// Example: 150000 bytes with 65536-byte chunks gives two full chunks, each flushed, then
		// 18928 bytes from offset + 131072; data shorter than one chunk goes out in a single
		// unflushed write.
		int remainder = dataLength % chunkSize;
		int numChunks = dataLength / chunkSize;
		if(numChunks != 0)
		{
			int currentPointer = offset;
			for(int count = 0; count < numChunks; count++)
			{
				os.write(data, currentPointer, chunkSize);
				currentPointer += chunkSize;
				os.flush();
			}
			if(remainder != 0)
			{
				os.write(data, dataLength - remainder + offset, remainder);
			}
		}
		else
			os.write(data, offset, dataLength);
	}


	int getReplyPriority() 
	{
		return m_replyPrio;
	}

	void setReplyPriority(int priority) {
		checkReadOnly();    	
		// Only an actual change dirties and unshares the pre-body, since the priority is packed
		// into it.
		if(priority != m_replyPrio)
		{
			m_replyPrio = priority;
			setPreBodyDirty();
			unprotectPreBody();
		}	
	}

    ISidebandData getSidebandData()
    {
		try {
			// Unshares the sideband, then turns any raw cache into an object. Exceptions are
			// printed and swallowed, so the result is null when there is no sideband.
			unprotectSideBand();
			createSidebandDataFromCache();
		}
		catch (Exception ex)  {
			ex.printStackTrace();
		}
		return m_sidebandData;
    }

	ISidebandData getSidebandDataReadOnly() {
		// No unprotect here, so the returned object may still be shared with a protected clone and
		// must not be changed.
		findSideBandData();
		return m_sidebandData;
	}

	boolean hasSidebandData() {
		return m_hasSideband;
	}

	void createSidebandDataIfNeeded(){
		// With no sideband at all, an empty object is created and the pre-body is dirtied so its
		// sideband flag bit is written; otherwise any cache is converted.
		if(m_sidebandData == null && m_sidebandDataCache == null) {
			checkReadOnly();
			m_hasSideband = true;
			m_sidebandData = new SidebandData();
			m_sidebandProtected = false;
			setPreBodyDirty();
		} else {
			findSideBandData();			
		}
	}

	private void findSideBandData() {
		try {
			createSidebandDataFromCache();
		}
		catch (Exception ex)  {
			ex.printStackTrace();
		}		
	}

	/**
	 * If data is stored in the sideband cache, this method puts it in to a 
	 * sideband object and adds it to m_sidebandData.  Also clears the state of
	 * the cache when done.
	 */
	private void createSidebandDataFromCache()
	{
		synchronized(m_sidebandLock)
		{
			// The cache is parsed into a new object and then cleared, so from then on only
			// m_sidebandData holds the sideband.
			if( m_sidebandDataCache != null )
			{
				SidebandData sidebandData = new SidebandData();
				sidebandData.fromByteArray(m_sidebandDataCache, 0);
				m_sidebandData = sidebandData;
				m_sidebandDataCache = null;
				m_sidebandDataCacheLenDirty = false;
			}
		}
	}

	ISubject getSubject()
	{
		return m_subject;
	}

	final void setSubject(ISubject subject, boolean SFChanged)
	{
		checkReadOnly();
		// An unchanged subject with an unchanged format returns early and avoids a pre-body
		// rebuild.
		if (subject != null && !SFChanged &&
			subject.strictlyEquals(m_subject))
		{
		    return;
		}
		
       	setPreBodyDirty();
		unprotectPreBody(); 
		m_subject = subject;
	}

	public long getGuarenteedTrackingNum()
	{
		return m_trackingNum;
	}

	boolean hasBody()
	{
		return m_hasBody; 
	}
	
	void setBody(byte[] body, int length) 
	{
		checkReadOnly();    	
		// The prebody flag byte must follow a change of the body bit.
		if( (body != null && length > 0) != m_hasBody && supportsSidebandSubjectBody() )
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		if( body != null && length > 0)
		{
			// The caller's array is stored without copying and is owned by this payload from now
			// on.
			m_bodyBuffer = body;
			m_bodyBufferLength = length;
			m_hasBody = true;
			m_bodyProtected = false;
		}
		else
		{
			// A null body or non-positive length clears the body entirely.
			m_hasBody = false;
			m_bodyBuffer = null;
			m_bodyBufferLength = 0;
			m_bodyProtected = false;
		}
	}

	int getBodyLength() {
		return m_bodyBufferLength;
	}

	int getPreBodyLength() {
		// Syncs first so the length reflects the current fields.
		syncPreBodyBuffer();
		return m_preBodyLength;
	}

	//size of the prebody + sideband + body
	public int length() {
		// Both areas are synced so the sum matches what writeToStream emits, pad excepted.
		syncSidebandBuffer();
		syncPreBodyBuffer();
		int length = 0;
		if(m_hasSideband)
		{
			if(m_sidebandData != null)
			{
				length += m_sidebandData.getSerializedLength(); 
			}
			else
			{
				length += m_sidebandDataCache.length; //for sideband
			}
		}

		length += m_preBodyLength;

		if( m_hasBody )
		{
			length += m_bodyBufferLength;
		}

		return length;
	}

	void setSidebandData(ISidebandData sd)
	{
		checkReadOnly();
		// The prebody flag byte must follow a change of the sideband bit.
		if((sd != null) != m_hasSideband)
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		if(sd != null)
		{
			m_sidebandData = sd;
			m_sidebandDataCache = null;
			m_sidebandDataCacheLenDirty = false;
			m_hasSideband = true;
			m_sidebandProtected = false;
		}
		else
		{
			m_sidebandData = null;
			m_sidebandDataCache = null;
			// The length-dirty flag makes the next sync recompute memory length without the
			// removed sideband.
			m_sidebandDataCacheLenDirty = true;
			m_hasSideband = false;
		}
	}
	
	protected int memoryLength() 
	{
		// Syncs so the cached length reflects current contents.
		sync();
		return m_cachedMemoryLength;
	}
	
	/** The method can save memory by clearing buffers and objects that can be reconstructed
	 * from the existing information.
	 */
	protected void saveMemory() 
	{
		// The pre-body buffer is dropped and rebuilt from the fields on next sync. This is skipped
		// while read-only, since an encrypted buffer cannot be rebuilt.
		if (!m_isReadOnly)
		{
			setPreBodyDirty();
			
			m_prebodyBuffer = null;
			
			// Sub-grams release their own memory in turn.
			if (supportsOperationHandle() && m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
			{
				Iterator iter = m_operationMgramLinkedList.iterator();
				while (iter.hasNext())
				{
					IMgram subMgram = (IMgram)iter.next();
					
					subMgram.saveMemory();
				}
			}	
		}
		
		if (m_subject != null)
		{
			// Subject memory is released even while read-only.
			m_subject.saveMemory();
		}	
	}
	
	protected void syncPayload()
	{
		syncPayloadInternal();
	}
	
	private void syncPayloadInternal()
	{
		// Decided before syncing, because the syncs clear the dirty state that this test reads.
		boolean calcMemSize = m_sidebandDataCacheLenDirty || isDirty();
		syncSidebandBuffer();
		syncPreBodyBuffer();
		
		if (calcMemSize)
		{
			int subjectSize = 0;
			// While encrypted the subject length is left out.
			if (m_isEncrypted == false)
			{
				subjectSize += calculateSubjectLength(m_subject, 
					m_mgram.getSubjectFormat(), supportsSidebandSubjectBody());
			}
			
			// Memory cost is the fixed base plus subject bytes plus every buffer held, plus reply
			// subject bytes, which are 0 for sends.
			m_cachedMemoryLength = s_dpMemSize + subjectSize +  
				(m_bodyBuffer == null ? 0 : m_bodyBuffer.length) +
				(m_prebodyBuffer == null ? 0 : m_prebodyBuffer.length) + 
				(m_sidebandData == null ? 0 : m_sidebandData.memoryLength()) +
				(m_sidebandDataCache == null ? 0 : m_sidebandDataCache.length) +
				(m_padArray == null ? 0 : m_padArray.length) + 
				calculateSubjectLength(m_replySubject, m_raf, true);   //this is 0 for RRS_SEND
		}
		
		// Sub-grams are synced on every call, whether or not this payload changed.
		if (supportsOperationHandle() && m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
		{
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();
				subMgram.sync();
			}
		}
		
	}		
	
	protected byte[] encryptPrimaryMgramWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// All three areas are unshared before encryption works on them in place, so copies held by
		// protected clones are left alone.
		checkReadOnly();
		unprotectPreBody();
		unprotectSideBand();
		unprotectBody();
		sync();

		// Encryption receives a private copy of the gram's message key.
		int keyLen = m_mgram.getMessageKey().length;
		byte[] key = new byte[keyLen];
		System.arraycopy(m_mgram.getMessageKey(), 0, key, 0, keyLen);

		CryptoInfoLinkedList encLinkedList = createEncInfoLinkedList(mp);
		
		//at this point the checksum is stored in the padArray
		m_padArray = mp.encrypt(key, encLinkedList);

		setEncrypted();
		return m_padArray;
	}
	
	public byte[] encryptMessageWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// The primary gram is encrypted first, then every sub-gram through its broker handle.
		byte[] result = encryptPrimaryMgramWithMessageKey(mp);

		if (m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
		{
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();				
				subMgram.getBrokerHandle().encryptMessageWithMessageKey(mp);	
			}
		}
		
		return result;
	}
	
	void decryptMessageWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// An unencrypted payload is left as it is.
		if (!isEncrypted())
		{
			return;
		}
				
		// Read-only is lifted first, because the unprotect calls below check it and would
		// otherwise throw.
		disableReadOnly();
		unprotectPreBody(); // used to createEncInfoLinkedList
		unprotectSideBand();
		unprotectBody();
		sync();

		int keyLen = m_mgram.getMessageKey().length;
		byte[] key = new byte[keyLen];
		System.arraycopy(m_mgram.getMessageKey(), 0, key, 0, keyLen);

		CryptoInfoLinkedList encLinkedList = createEncInfoLinkedList(mp);

		// The buffers are decrypted in place and the stored pad is dropped.
		mp.decrypt(key, encLinkedList);
		m_padArray = null;

		setDecrypted();
		try
		{
			// The fields are re-parsed from the decrypted pre-body with a fresh counter, leaving
			// the pre-body dirty so it is rebuilt from them; parse errors are printed, not thrown.
			m_utilCounter = new StreamUtilCounter( false );
			ByteArrayInputStream bais = new ByteArrayInputStream(m_prebodyBuffer);
			readPreBodyFromStream(bais);
			m_utilCounter.resetCounter();			
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (EMgramFormatError e) {
			e.printStackTrace();
		}
		
		// Sub-grams are decrypted after the primary.
		if (m_operationMgramLinkedList != null && !m_operationMgramLinkedList.isEmpty())
		{
			Iterator iter = m_operationMgramLinkedList.iterator();
			while (iter.hasNext())
			{
				IMgram subMgram = (IMgram)iter.next();				
				subMgram.getBrokerHandle().decryptMessageWithMessageKey(mp);
			}
		}
	}
	
	/**
	 * Creates a CryptoInfoLinkedList that contain all the buffers that need to
	 * included in the mac.  This method will create a sideband data object if
	 * one was not already created.
	 * @return linked list containing the buffers
	 */
	CryptoInfoLinkedList createMacInfoLinkedList()
		throws ESecurityGeneralException
	{
		// Lists the pre-body, sideband and body ranges covered by the MAC; no pad is included.
		syncAndCreateSideBandData();
		CryptoInfoLinkedList macLinkedList = new CryptoInfoLinkedList();

		macLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0, m_preBodyLength));

		byte[] sideBandBuffer = getRawSidebandBuffer();
		if(sideBandBuffer != null)
			macLinkedList.addLast(new CryptoInfo( sideBandBuffer, 0, m_sidebandData.getSerializedLength()));

		if(m_bodyBuffer != null)
			macLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));

		return macLinkedList;
	}

	CryptoInfoLinkedList createEncInfoLinkedList(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// The pad length is recalculated first because it depends on which buffers are present.
		syncAndCreateSideBandData();

		m_mgram.recalculatePad(mp); // Pad length depends on what buffer are set in the mgram
		int pad = m_mgram.getMessagePad();

		CryptoInfoLinkedList encLinkedList = new CryptoInfoLinkedList();
		// An empty pre-body is left out of the list.
		if(m_preBodyLength > 0)
			encLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0, m_preBodyLength));

		byte[] sideBandBuffer = getRawSidebandBuffer();
		if(sideBandBuffer != null)
			encLinkedList.addLast(new CryptoInfo( sideBandBuffer, 0, m_sidebandData.getSerializedLength()));

		if(m_bodyBuffer != null)
			encLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));

		// Before encryption the pad length is attached to the last buffer; once encrypted, the
		// stored pad array is appended as its own element and the pad length is set to 0.
		if(!isEncrypted()) {
			// pad will be appended to the last element in the encryptLinkedList
			CryptoInfo lastElement = encLinkedList.getLast();
			lastElement.setPad(pad);
		} else {
			if(m_padArray != null)
				encLinkedList.addLast(new CryptoInfo(m_padArray, 0, m_padArray.length));
			CryptoInfo lastElement = encLinkedList.getLast();
			lastElement.setPad(0);
		}
		return encLinkedList;
	}

	private void syncAndCreateSideBandData() throws EIntegrityCompromised
	{
		// A cache that overruns its own bounds while being parsed is reported as
		// EIntegrityCompromised, with the original exception as cause.
		sync();

		try
		{
			createSidebandDataFromCache();
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			EIntegrityCompromised ex1 = new EIntegrityCompromised(ex.toString());
			ex1.initCause(ex);
			throw ex1;
		}
	}

	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();

		// Holding the log's lock keeps the dump's lines together.
		synchronized (log)
		{
			printMgramMessageID();
			
			log.println("Subject Format:");
	        printAddressFormat(m_mgram.getSubjectFormat());
			log.println("Subject: " + getSubject());
			
			log.println("Reply Format: ");
	        printAddressFormat(m_raf);				        
			log.println("Reply Subject: " + m_replySubject);
	
	        printMgramReplyPriority();
	        printMgramGuaranteedTrackingNumber();
	        printMgramTransactionID();
	        
			log.println("NON_PERSISTENT_REPLICATED: " + m_isNonPersistentReplicated);
			log.println("UNDELIVERED_DESTINATION: " + m_hasUndeliveredDestination);
		}
	}

	private void printMgramMessageID()
	{
		PrintStream log = SessionConfig.getLog();
				
		synchronized (log)
		{
			log.print("Message ID: ");
			if (hasID())		
			{
				byte[] id = getID();
				
				   // Bytes print with no padding or separators, and a negative byte is
				   // sign-extended to eight hex digits.
				   for (int p = 0; p < id.length; p++)
			 	 {
			 	 	log.print(Integer.toHexString(id[p]));
			 	 }
			 	 log.println();
			}
			else
			{
				log.println("NONE");
			}
		}        
	}

	private void printAddressFormat(int format)
	{
		PrintStream log = SessionConfig.getLog();
		
		synchronized (log)
		{
			// Only formats 0 to 3 have names here; 4 and 5 print as UNKNOWN.
			switch (format)
	        {
	            case 0:
	                log.println("NONE");
	                break;
	    
	            case 1:
	                log.println("AF_STRING");
	                break;
	    
	            case 2:
	                log.println("AF_FIXED");
	                break;
	    
	            case 3:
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
		
		synchronized(log)
		{
	        log.print("Reply Priority: ");
	        if (m_mgram.isRequest())
	        {
	            log.println(this.getReplyPriority());
	        }
	        else
	        {
	            log.println("NONE");
	        }			
		}	
	}

    private void printMgramGuaranteedTrackingNumber()
    {
    	PrintStream log = SessionConfig.getLog();
    	
    	synchronized (log)
    	{
			log.print("Guaranteed Tracking #: ");
    		if (m_mgram.isGuarenteedInternal())
    		{
				log.println(this.m_trackingNum);
    		}
    		else
    		{
				log.println("NONE");
    		}
    	}	
    }

	public void printMgramTransactionID()
	{
		PrintStream log = SessionConfig.getLog();
		
		synchronized(log)
		{
	        log.print("Transaction ID: ");
	        if (m_mgram.hasTxn())
	        {
	            log.println(this.getTxnId());
	        }
	        else
	        {
	            log.println("NONE");
	        }			
		}
    }
	
	/**
	 * Get a handle to the payload that implements ObjectInput.  Methods 
	 * included in the DataInput interface provide the developer with 
	 * functionality for reading Java types such as Strings, primitives, 
	 * and objects. 
	 */
	public ObjectInput getPayloadInputStreamHandle()
	{
		// Each call returns a new wrapper over this payload.
		return new DefaultPayloadInputWrapper(this);
	}

	/**
	 * Get a handle to the payload that implements ObjectOutput.  Methods 
	 * included in the DataOutput interface provide the developer with 
	 * functionality for writing Java types such as Strings, primitives, and 
	 * objects. 
	 */
	public ObjectOutput getPayloadOutputStreamHandle()
	{
		return new DefaultPayloadOutputWrapper(this);
	}

	final IOperationHandle getOperationHandle()
	{
        // Rejects gram types that do not support sub-grams, then returns this payload.
        m_mgram.checkSupportsSubMgrams();
        
    	return this;
    }    
    
    public void setOperationType(int operationType)
    {
        m_mgram.checkSupportsSubMgrams();
		checkReadOnly();
        
        // The operation type is part of the pre-body, so it is marked for rebuild and unshared
        // first.
        setPreBodyDirty();
		unprotectPreBody();		

        // SET THE OPERATION TYPE
        m_operationType = operationType;
    }

    
    public int getOperationType()
    {
        m_mgram.checkSupportsSubMgrams();
               
        return m_operationType;
    }
    
    public void addMgram(IMgram m)
    {
        m_mgram.checkSupportsSubMgrams();
        
        // The list is created on first add; sub-grams are appended by reference, in order.
        if (m_operationMgramLinkedList == null)
        {
           m_operationMgramLinkedList = new LinkedList();
        }

        m_operationMgramLinkedList.addLast(m);
    }   
    
    public LinkedList getMgramList()
    {
        m_mgram.checkSupportsSubMgrams();
        
        return getMgramListInternal();
    }
    
    protected LinkedList getMgramListInternal()
    {
        return m_operationMgramLinkedList;
    }

    public int getMgramListNetworkLength()
    {
		// Sums the sub-grams' network lengths; a null or empty list gives 0.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return 0;
		}

		int result = 0;

		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();
			result += subMgram.networkLength();
		}        	
        
        return result;
	}

    public int getMgramListSerializedLength()
    {
		// Same as above, summing serialized lengths.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return 0;
		}

		int result = 0;

		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();
			result += subMgram.serializedLength();
		}        	
        
        return result;
	}
    
    public int getMgramListMemoryLength()
    {
		// Same as above, summing memory lengths.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return 0;
		}

		int result = 0;

		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();
			result += subMgram.memoryLength();
		}        	
        
        return result;
	}
	
	public void macMgramListMessagesWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// Each sub-gram is MACed through its broker handle.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return;
		}
		
		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();				
			subMgram.getBrokerHandle().macMessageWithMessageKey(mp);
		}
	}
	
	public void macMgramListHeadersWithMessageKey(IMessageProtection mp)
		throws ESecurityGeneralException
	{
		// Each sub-gram's header is MACed through its broker handle.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return;
		}
		
		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();				
			subMgram.getBrokerHandle().macHeaderWithMessageKey(mp);
		}	
	}
	
	final IRoutingHandle getRoutingHandle()
	{
        return this;
    }
	
	boolean supportsRouting()
	{
		return true;
	}
	
	boolean supportsOperationHandle()
	{
		// Only gram type 25 carries an operation type and sub-grams.
		return m_mgram.getType() == 25;
	}

	/**
	 * @return true if this is used for PubSub (GSA / Topic).
	 */
	public boolean isPubSub()
	{
		return m_mgram.getType() == 2; //true only if type is 2
	}

	/**
	 * @return true if this is used for PTP (queue).
	 */
	public boolean isPTP()
	{
		return m_mgram.getType() == 12; //true only if type is 12
	}

	public String getRouting() {
		synchronized(m_mgram)
		{
			// Returns the first hop: text before the first "::", else before the first "$$".
			// Example: "B$$A" gives "B", "X::Y" gives "X", and a string without separators is
			// returned whole.
			retrieveMRouting();
			if(m_routing==null) 
			    return null;
			int pos = -1;
			if((pos = m_routing.indexOf("::")) != -1) 
			{
				return m_routing.substring(0, pos);    		
			}
			else if((pos = m_routing.indexOf("$$")) != -1) 
			{
				return m_routing.substring(0, pos);    		
			} 
			else 
			{
				return m_routing;    		
			}        
		}
	}

	public void setRouting(String routing) {
		synchronized(m_mgram)
		{
			checkReadOnly();
			setPreBodyDirty();
			unprotectPreBody();
	
			// SET THE ROUTING STRING
			if(routing == null) {
				resetRouting();
			} else {
				// The string is interned, then encoded and the routing bit set; null clears both
				// forms and the bit.
				m_routing = routing.intern();
				configRouting();
			}
		}
	}

	public void addNodeToPath(String node) {
		synchronized(m_mgram) 
		{
			checkReadOnly();
	        setPreBodyDirty();
			unprotectPreBody();

			// Prepends a node with "$$". Example: routing "A" and node "B" give "B$$A". An empty
			// first hop is replaced by the node, and a node equal to the first hop is not added.
			String r = getRouting();
	        if( r == null || "".equals( r ) ) //the message has a null routing
	        {
		        m_routing = node;
	        }
	        else 
	        {
				if( node != null && !"".equals( node ) && !node.equals( r ) ) 
				{
					m_routing = node + "$$" + m_routing;
				}
			}
	        if( m_routing == null || "".equals( m_routing ) ) {
	        	resetRouting();
			} else {
				configRouting();
			}
			// Interned again, since concatenation produced a new string.
			m_routing = (m_routing == null) ? null : m_routing.intern();
		}
	}
	
	/** 
	 * sets the optimized routing string in utf and sets the flag signaling
	 *  that this mgram has routing 
	 */
	private void configRouting() {
		try {
			// If encoding fails, the earlier UTF bytes stay in place while the routing flag is
			// still set.
			m_routingUTF = StringUtil.stringToUTF(m_routing);
		} catch (UTFDataFormatException e) {
			//if this occurred then the routing string is too big
		}
		m_hasRouting = true;
        m_bitField1 |= ROUTING_MASK;		
	}
	
	public Vector getAllRouting()
	{
		synchronized(m_mgram)
		{
			// Splits on "$$" if present, else on "::". Example: "C$$B$$A" gives [C, B, A], and a
			// string without separators gives a single element.
			Vector allNodes = new Vector();
			retrieveMRouting();
			if(m_routing != null)
			{
				String SEP1 = "$$";
				String SEP2 = "::";
				String separator = null;
				if( m_routing.indexOf(SEP1) != -1 ) {
					separator = SEP1;
				} else if( m_routing.indexOf(SEP2) != -1 ) {
					separator = SEP2;
				}
				if(separator == null)
				{ //there are no routing nodes, but there is routing (ie one element in the vector)
					allNodes.add(m_routing);
				}
				else
				{
					String routingString = m_routing;
					int i;
					while(routingString != null && routingString.length() > 0)
					{
						if( (i = routingString.indexOf(separator)) != -1 ) 
						{
							allNodes.add(routingString.substring(0, i)); 
							routingString = routingString.substring(i+separator.length());
						}
						else
						{
							allNodes.add(routingString);
							routingString = null;
						}
					}
				}
			}
			return allNodes;
		}
    }
	
	public String getAllRoutingString()
	{
		synchronized(m_mgram)
		{
			// Called for its side effect of filling m_routing from the UTF bytes.
			getRouting();
			return m_routing;
		}
	}

	/*
	 *  This method validates if a node is in the path of this Mgram. It  
	 *  looks for a node with the same name in the path. 
	 */
	public boolean isNodeInPath(String targetNode)
	{
		synchronized(m_mgram) 
		{
			if(targetNode == null || "".equals(targetNode)) {
				return false;
			}
			
			// Matches whole nodes only, so a partial name is not found.
			Vector nodes = getAllRouting();
	
			if(nodes != null && nodes.contains(targetNode)) {
				return true;
			}
			return false;
		}
	}
	
	public boolean isMultiHopRouting()
	{
		synchronized(m_mgram) {
			getRouting();
			// Only "::" counts as multi-hop; "$$" paths do not.
			if(m_routing != null && m_routing.indexOf("::") != -1)
				return true;
			else
				return false;
		}
	}
	
	public void removeNextRouting(String targetNode) {
		synchronized(m_mgram)
		{
			checkReadOnly();
			setPreBodyDirty();
			unprotectPreBody();
	
			if(targetNode == null || 0 == targetNode.length()) {
				return;
			}
	
			String r = getRouting(); // retrieve the routing string		
			// Removal goes ahead only when the first hop equals targetNode or there is no first
			// hop.
			if(r != null && r.length() > 0 && !r.equals(targetNode)) {
				return;
			} 
			
			// the next node plus its two character separator is removed
			int cut = 2 + (r != null ? r.length() : 0);
			String newRouting = (m_routing == null || m_routing.length() <= cut) ? null : m_routing.substring(cut);
			m_routing = newRouting;
	
			if( m_routing == null || "".equals( m_routing ) ) {
				resetRouting();
			} else {
				try {
					m_routingUTF = StringUtil.stringToUTF(m_routing);
				} catch (UTFDataFormatException e) {
					//if this occurred then the routing string is too big
				}
			}
			m_routing = (m_routing == null) ? null : m_routing.intern();
		}
	}
	
	private void resetRouting() 
	{
		// Clears both routing forms and the routing bit together.
		m_hasRouting = false;
		m_routing = null;
		m_routingUTF = null;
        m_bitField1 &= ~ROUTING_MASK;		
	}
	
	public String getSourceRoutingNode()
	{
		synchronized(m_mgram) {
			retrieveMRouting();
			if(m_routing == null)
				return null;
			
			// The source is the segment after the last "$$". Example: "C$$B$$A" gives "A"; with no
			// "$$" the result is null.
			int pos = m_routing.lastIndexOf("$$");    	
			if(pos == -1) {
				return null;    		
			} else {
				return m_routing.substring(pos+2);
			} 
		}
	}

	private void retrieveMRouting() 
	{
		// Decodes only when the string is missing; a decoding failure leaves it null.
		if(m_routing == null && m_routingUTF != null) 
		{
			try {    		
				m_routing = StringUtil.UTFToString(m_routingUTF,0).intern();
			} catch (UTFDataFormatException e) {
			}
		}
	}
	
	public boolean isGSAPublication() {
		synchronized(m_mgram)
		{
			return m_isGSAPublication;
		}
	}
	
	public void setGSAPublication(boolean b) 
	{
		synchronized(m_mgram)
		{
			checkReadOnly();
			setPreBodyDirty();
			unprotectPreBody();
			
			m_isGSAPublication = b;
	        // The bit is cleared and then set only if b is true, so the word always mirrors the
	        // flag.
	        m_bitField1 &= ~GSA_MASK;
	        if (b)
	            m_bitField1 |= GSA_MASK;
		}
	}
	
	public boolean isNonPersistentReplicated() {
		synchronized(m_mgram)
		{
			return m_isNonPersistentReplicated;
		}
	}
	
	public void setNonPersistentReplicated(boolean b) {
		synchronized(m_mgram)
		{
			checkReadOnly();
			setPreBodyDirty();
			unprotectPreBody();
			
			m_isNonPersistentReplicated = b;
		        m_bitField1 &= ~NON_PERSISTENT_REPLICATED_MASK;
		        if (b)
		            m_bitField1 |= NON_PERSISTENT_REPLICATED_MASK;
		}
	}

	public boolean hasUndeliveredDestination() {
		synchronized(m_mgram)
		{ 
			return m_hasUndeliveredDestination;
		}
	}
	
	public void setUndeliveredDestination(boolean b){
		synchronized(m_mgram)
		{
			checkReadOnly();
			setPreBodyDirty();
			unprotectPreBody();
			
			m_hasUndeliveredDestination = b;
		        m_bitField1 &= ~UNDELIVERED_DESTINATION_MASK;
		        if (b)
		            m_bitField1 |= UNDELIVERED_DESTINATION_MASK;
		}
	}
	
	int getBitField1()
	{
	    return m_bitField1;
	}
	
	public boolean contains(Mgram m)
	{
		// Asks each sub-gram whether it contains m; without sub-grams the answer is false.
		if (m_operationMgramLinkedList == null || m_operationMgramLinkedList.isEmpty())
		{
			return false;
		}

		Iterator iter = m_operationMgramLinkedList.iterator();
		while (iter.hasNext())
		{
			IMgram subMgram = (IMgram)iter.next();
			if (subMgram.contains(m))
			{
				return true;
			}
		}
		
		return false;
	}	

	/* READ ME
	 * 
	 * Make sure new fields are added to the following methods
	 */
	public HashMap getPayloadProperties()
	{
		// Captures fields under fixed keys, with arrays and objects put by reference; the keys
		// must match those read by setPayloadProperties.
		HashMap result = new HashMap();
		result.put("DP_BODY_BUFFER", m_bodyBuffer);
		result.put("DP_BODY_BUFFER_LENGTH", new Integer(m_bodyBufferLength));
		result.put("DP_BODY_PROTECTED", new Boolean(m_bodyProtected));
		result.put("DP_CACHED_MEMORY_LENGTH", new Integer(m_cachedMemoryLength));
		result.put("DP_HAS_BODY", new Boolean(m_hasBody));
		result.put("DP_HAS_ID", new Boolean(m_hasID));
		result.put("DP_HAS_SIDEBAND", new Boolean(m_hasSideband));
		result.put("DP_HAS_SUBJECT", new Boolean(m_subject != null && m_subject.isSubjectSet()));
		result.put("DP_ID_HIGH", new Long(m_idHigh));
		result.put("DP_ID_LOW", new Long(m_idLow));
		result.put("DP_IS_ENCRYPTED", new Boolean(m_isEncrypted));
		result.put("DP_IS_READ_ONLY", new Boolean(m_isReadOnly));
		result.put("DP_OPERATION_LINKED_LIST", m_operationMgramLinkedList);
		result.put("DP_OPERATION_TYPE", new Integer(m_operationType));
		result.put("DP_PAD_ARRAY", m_padArray);
		result.put("DP_PRE_BODY_BUFFER", m_prebodyBuffer);
		result.put("DP_PRE_BODY_LENGTH", new Integer(m_preBodyLength));
		result.put("DP_PRE_BODY_PROTECTED", new Boolean(m_preBodyProtected));
		result.put("DP_RAF", new Integer(m_raf));			
		result.put("DP_REPLY_SUBJECT", m_replySubject);
		result.put("DP_REPLY_PRIO", new Integer(m_replyPrio));
		result.put("DP_REQUEST_PROTECTION", new Byte(m_requestProtection));
		result.put("DP_SIDEBAND_DATA", m_sidebandData);
		result.put("DP_SIDEBAND_DATA_CACHE", m_sidebandDataCache);
		result.put("DP_SIDEBAND_DATA_CACHE_LEN_DIRTY", new Boolean(m_sidebandDataCacheLenDirty));
		result.put("DP_SIDEBAND_PROTECTED", new Boolean(m_sidebandProtected));
		result.put("DP_SUBJECT", m_subject);
		result.put("DP_TRACKING_NUMBER", new Long(m_trackingNum));
		result.put("DP_TXN_ID", new Integer(m_txnId));
		
		return result;
	}
	
	public void setPayloadProperties(HashMap map)
	{
		// Every key read here must be present with the expected type, or the cast or unboxing
		// throws.
		m_bodyBuffer = (byte[])map.get("DP_BODY_BUFFER");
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
		m_operationMgramLinkedList = (LinkedList)map.get("DP_OPERATION_LINKED_LIST");
		m_operationType = ((Integer)map.get("DP_OPERATION_TYPE")).intValue();
		m_padArray = (byte[])map.get("DP_PAD_ARRAY");
		m_raf = ((Integer)map.get("DP_RAF")).intValue();			
		m_replySubject = (Subject)map.get("DP_REPLY_SUBJECT");
		m_replyPrio = ((Integer)map.get("DP_REPLY_PRIO")).intValue();
		m_requestProtection = ((Byte)map.get("DP_REQUEST_PROTECTION")).byteValue();
		m_sidebandData = (ISidebandData)map.get("DP_SIDEBAND_DATA");
		m_sidebandDataCache = (byte[])map.get("DP_SIDEBAND_DATA_CACHE");
		m_sidebandProtected = ((Boolean)map.get("DP_SIDEBAND_PROTECTED")).booleanValue();
		m_subject = (Subject)map.get("DP_SUBJECT");
		m_trackingNum = ((Long)map.get("DP_TRACKING_NUMBER")).longValue();
		m_txnId = ((Integer)map.get("DP_TXN_ID")).intValue();
		
		// This will bring the object into a stable state.
		m_preBodyDirty = true;
		// The restored fields are treated as the source of truth: the pre-body is marked dirty,
		// then rebuilt and the memory length recomputed.
		syncPayloadInternal();
	}
}
