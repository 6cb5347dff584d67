/*
 * Reads, holds and writes the payload of a message frame (mgram): a prebody of header fields
 * (optional 16-byte ID, destination and source addresses, request/reply bytes, tracking number,
 * transaction ID, operation type, then a flag byte and subject for some types), optional sideband
 * data, an optional body and, for secure frames, a pad. initPayloadFromStream parses these into
 * fields; setters mark the prebody dirty, and syncPreBodyBuffer later rebuilds the cached prebody
 * bytes that length, toByteArray, writeToStream and the crypto lists read. Buffers can be shared
 * with clones and are copied on first write through the unprotect methods. Encryption makes the
 * payload read-only until decryption, which re-reads the prebody fields from the decrypted buffer.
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
 * DefaultPayload is the default implementation of the payload interface.
 * @see Payload
 * @see IDefaultPayloadHandle
 */
public class DefaultPayload extends Payload implements IOperationHandle,
																																								IDefaultPayloadHandle
{
	private static final boolean DEBUG_TRACE_DATA = false;
	
	/**
	 * Base object size used by sync() as the start of m_cachedMemoryLength. The lookup stores the
	 * class in defaultPayloadClass, which is declared further down with no initializer; giving it
	 * one would make that later initializer run after this one and reset the value.
	 */
	final static int s_dpMemSize =
		MemoryUtil.estimateBaseSize(DefaultPayload.defaultPayloadClass != null ? DefaultPayload.defaultPayloadClass : (defaultPayloadClass = classForName("progress.message.msg.v25.DefaultPayload")));
	
	/**
	 * Body bytes are written in pieces of this many bytes, with a flush after each full piece.
	 */
	private static int PAYLOAD_CHUNK_SIZE  = 65536;
	
	/**
	 * Values of the mgram's request/reply field type; readRequestReplyBytes rejects any value
	 * other than these three.
	 */
	private static final int RRS_SEND = 0;
	private static final int RRS_REQUEST = 2;
	private static final int RRS_REPLY = 3;
	/**
	 * Bits of the flag byte that ends the prebody of sideband/subject/body types; readers and both
	 * prebody writers use the same bits.
	 */
	private static final byte SUBJECT_MASK = (byte)(0x01);
	private static final byte BODY_MASK = (byte)(0x02);
	private static final byte SIDEBAND_MASK = (byte)(0x04);
	
	/**
	 * Serialized prebody; only valid while m_preBodyDirty is false, and possibly shared with
	 * another payload while m_preBodyProtected is set.
	 */
	private byte[] 				m_prebodyBuffer			= null;
	/** Length of the prebody data held in m_prebodyBuffer */ 
	private int						m_preBodyLength			= 0;
	/**
	 * Starts true so the first sync builds the prebody from the fields instead of reading a null
	 * buffer.
	 */
	private boolean 			m_preBodyDirty			= true;
	
	/**
	 * May be longer than the body; m_bodyBufferLength is the authoritative length, because setBody
	 * accepts a shorter length than the array.
	 */
	private byte[] 				m_bodyBuffer			= null;
	private int						m_bodyBufferLength	= 0;
	
	private boolean 			m_hasBody					= false;
	private boolean 			m_hasID						= false;
	private long					m_idHigh					= 0;
	private long					m_idLow						= 0;
	private boolean 			m_hasSideband			= false;
	/**
	 * Addresses are kept in wire form: the stored bytes are written back verbatim, and an AF_VAR
	 * address keeps its two-byte length header in bytes 0 and 1.
	 */
	private byte[] 				m_destinationAddress = null;
	private byte[] 				m_sourceAddress		= null;
	private byte[] 				m_replyAddress		= null;
	/**
	 * Only the low four bits survive serialization, as they share one byte with m_raf.
	 */
	private int						m_replyPrio;
	private int						m_raf;
	/**
	 * Copied from the mgram's security byte for secure requests and replies; here it is only
	 * exported through getPayloadProperties.
	 */
	private byte 					m_requestProtection;
	private String 				m_replyString;
	/**
	 * Decoded lazily from m_subjectUTF by getSubject; null means not decoded yet or no subject.
	 */
	private String 				m_subject;
	private byte[] 				m_subjectUTF;
	private boolean 			m_hasSubject		= false;
	private int             m_txnId;
	/**
	 * Sent as six bytes when the mgram is guaranteed.
	 */
	private long 						m_trackingNum;
	/**
	 * Reads primitives from the input and keeps a running count of bytes consumed; that count
	 * yields the prebody length and the bytes left for the body.
	 */
	private StreamUtilCounter m_utilCounter = null;
	private
		ISidebandData 				m_sidebandData;
	/**
	 * Raw sideband bytes including their four-byte length prefix; createSidebandDataFromCache
	 * parses them into m_sidebandData and then drops this array.
	 */
	private byte[]				m_sidebandDataCache = null;
	/**
	 * Makes the next sync() recompute the cached memory length after the raw sideband array
	 * changes.
	 */
	private boolean				m_sidebandDataCacheLenDirty = false;
	/**
	 * Pad returned by encryption; written back by writeToStream while the payload is encrypted.
	 */
	private byte[]				m_padArray = null;
	/**
	 * Copy-on-write flags: when set, the matching arrays may be shared, and the unprotect method
	 * copies them before the first change.
	 */
	private boolean				m_preBodyProtected = false;
	private boolean				m_sidebandProtected = false;
	private boolean				m_bodyProtected = false;
	
	/** 
	 * Set once the payload has been encrypted; modifications then fail.
	 */
	private boolean				m_isReadOnly = false;
	
	/**
	 * Whether or not this message has been encrypted.  Forced to be set
	 * via setEncrypted()
	 */
	private boolean				m_isEncrypted = false;

	/**
	 * A cached value of the memory used by this payload
	 */
	private int								m_cachedMemoryLength = -1;
	
	/** Fields used if this is an operation type */
	private int 							m_operationType = -1;
	/**
	 * Mgrams gathered by an operation-type payload; created on the first addMgram and not part of
	 * the serialized prebody.
	 */
	private LinkedList 				m_operationMgramLinkedList = null;
	
	static Class defaultPayloadClass;
	
	/**
	 * The mgram passed here supplies the type, flags, formats and message length that decide how
	 * every part of this payload is laid out.
	 */
	public DefaultPayload(Mgram mgram)
	{
		super(mgram);
	}

	/**
	 * Deep copy: the prebody is copied only while clean (a dirty one is rebuilt anyway), the body
	 * only up to m_bodyBufferLength, and sideband and pad in full.
	 */
	public Object clone(Mgram mgram) throws CloneNotSupportedException
	{
		DefaultPayload clone = (DefaultPayload)super.clone(mgram);
		if (!m_preBodyDirty)
		{
			clone.m_prebodyBuffer		= new byte[m_preBodyLength];
			System.arraycopy(m_prebodyBuffer, 0, clone.m_prebodyBuffer, 0, m_preBodyLength);
		}
		if (m_sidebandData != null)
			clone.m_sidebandData = (SidebandData)m_sidebandData.clone();
		if (m_sidebandDataCache != null)
		{
			clone.m_sidebandDataCache = new byte[m_sidebandDataCache.length];
			System.arraycopy(m_sidebandDataCache, 0, clone.m_sidebandDataCache,
					0, m_sidebandDataCache.length);
		}
		if (m_bodyBuffer != null)
		{
			clone.m_bodyBuffer = new byte[m_bodyBufferLength];
			System.arraycopy(m_bodyBuffer, 0, clone.m_bodyBuffer, 0, m_bodyBufferLength);
		}
		if (m_padArray != null)
			clone.m_padArray = copyByteArray(m_padArray);
		
		// Protection flags are cleared on the copy because the buffers copied above now belong to
		// it alone.
		clone.m_preBodyProtected = false;
		clone.m_sidebandProtected = false;
		clone.m_bodyProtected = false;
		return clone;
	}
	
	/** 
	 * Clones the payload while sharing its buffers; only the sideband
	 * data is shallow cloned.
	 */ 
	public Object shallowClone(Mgram mgram) throws CloneNotSupportedException
	{
		DefaultPayload clone = (DefaultPayload)super.clone(mgram);
		if (m_sidebandData != null)
			clone.m_sidebandData = (SidebandData)m_sidebandData.shallowClone();
		return clone;
	}
	
	/** 
	 * This function will clone a given DefaultPayload and prohibits
	 * the cloned payload from editing the prebody, sideband and body
	 * buffers directly by copying them before any clients of the clone
	 * actually modify the data.
	 */
	public Object protectedClone(Mgram mgram) throws CloneNotSupportedException
	{
		// Setting the flags before cloning marks this payload's buffers as shared too, so its own
		// later edits copy first instead of changing bytes the clone still uses.
		m_preBodyProtected = true;
		m_sidebandProtected = true;
		m_bodyProtected = true;
		DefaultPayload  clone = (DefaultPayload) super.clone(mgram);
		return clone;
	}
	
	/**
	 * @return true if the prebody data has been changed but not written to
	 * a buffer yet
	 */ 
	protected boolean isDirty()
	{
		return m_preBodyDirty ||
			(m_sidebandData != null && m_sidebandData.isDirty());
	}
	
	/**
	 * This function only has an effect if clone protection has
	 * been used.
	 * @see #protectedClone
	 */ 
	public void protect()
	{
		m_preBodyProtected = true;
		m_sidebandProtected = true;
		m_bodyProtected = true;
	}
	
	/**
	 * Replaces each shared prebody array with a private copy once, then clears the flag so later
	 * edits skip the copying. A dirty prebody buffer is not copied because syncPreBodyBuffer will
	 * replace it.
	 */
	private void unprotectPreBody()
	{
		if (m_preBodyProtected)
		{
			// Throws when the payload is read-only, so a protected, encrypted payload cannot be
			// altered this way.
			checkReadOnly();
			if (m_prebodyBuffer != null && !m_preBodyDirty)
				m_prebodyBuffer = copyByteArray(m_prebodyBuffer); 
			if (m_destinationAddress != null) 
				m_destinationAddress = copyByteArray(m_destinationAddress);
			if (m_sourceAddress != null) 
				m_sourceAddress = copyByteArray(m_sourceAddress);
			if (m_replyAddress != null) 
				m_replyAddress = copyByteArray(m_replyAddress);
			if (m_subjectUTF != null)
				m_subjectUTF = copyByteArray(m_subjectUTF);
			m_preBodyProtected = false;
		}
	}
	
	/**
	 * Sideband counterpart of unprotectPreBody; while read-only it does nothing, so readers such
	 * as getSidebandData keep working on an encrypted payload.
	 */
	private void unprotectSideBand()
	{
		if (m_sidebandProtected && !m_isReadOnly)
		{
			checkReadOnly();
			if (m_sidebandData != null)
				m_sidebandData = (SidebandData) m_sidebandData.clone();
			if (m_sidebandDataCache != null)
			{
				byte[] tmp = new byte[m_sidebandDataCache.length];
				System.arraycopy(m_sidebandDataCache, 0, tmp, 0,
						m_sidebandDataCache.length);
				m_sidebandDataCache = tmp;
			}
			m_sidebandProtected = false;
		}
	}
	
	/**
	 * Called first by the mutators; throws EAssertFailure once setEncrypted has frozen the
	 * payload, until disableReadOnly.
	 */
	public void checkReadOnly()
	{
		if (m_isReadOnly)
			throw new EAssertFailure("Payload is read only");
	}
	
	/**
	 * Copies the body and pad before their first change when they may be shared.
	 */
	private void unprotectBody()
	{
		if (m_bodyProtected)
		{
			checkReadOnly();
			if (m_bodyBuffer != null)
				m_bodyBuffer = copyByteArray(m_bodyBuffer);
			if (m_padArray != null)
				m_padArray = copyByteArray(m_padArray);
			m_bodyProtected = false;
		}
	}
	
	/**
	 * Full-length copy; callers check for null first since a null array would throw.
	 */
	private byte[] copyByteArray(byte[] in)
	{
		byte[] tmp = new byte[in.length];
		System.arraycopy(in, 0, tmp, 0, tmp.length);
		return tmp;
	}
	
	/**
	 * Parses a payload from the stream in wire order: prebody fields, then for sideband types the
	 * flag byte, subject, sideband and body, otherwise a plain body, and finally skips the pad.
	 * Lengths are derived from the counter: with a message length of 100 and 40 bytes counted
	 * after prebody and sideband, the body is the remaining 60 bytes.
	 */
	protected void initPayloadFromStream(
					InputStream is,
					StreamUtilCounter c)
					throws IOException, EMgramFormatError
	{
		checkReadOnly();
		
		m_utilCounter = c;
		
		// With no caller-supplied counter a fresh one is used, so the counts start from this
		// payload's first byte.
		if (m_utilCounter == null)
		{
			m_utilCounter = new StreamUtilCounter(false);
		}
		
		// Reads the fixed prebody fields and marks the prebody dirty, so its bytes are later
		// rebuilt from the fields rather than kept raw.
		readPreBodyFromStream(is);

		if (supportsSidebandSubjectBody())
		{
			byte mask  = m_utilCounter.readByte(is);
			
			// The prebody length includes the flag byte, matching calculatePreBodyLength.
			m_preBodyLength = m_utilCounter.getCounter();
			
			if ( (mask & SUBJECT_MASK) != 0)
			{
				m_hasSubject = true;
				
				// Read the UTF-encoded subject verbatim from the stream
				m_subjectUTF = m_utilCounter.readUTFString(is);
				// Dropping the decoded string makes getSubject decode the new UTF bytes.
				m_subject = null;

                // Subject bytes belong to the prebody, so the length is taken again after reading
                // them.
                m_preBodyLength = m_utilCounter.getCounter();
			}

    		if ( (mask & SIDEBAND_MASK) != 0)
	    	{
                m_hasSideband = true;

				m_sidebandData = null;
				
				// The length prefix is part of the sideband buffer, so it is
				// written back into its first four bytes.
				int slength = m_utilCounter.readInt(is);

				// The length must cover its own four bytes and the rest must fit in what the
				// message has left; for instance with message length 50 and 30 bytes counted,
				// slength can be at most 24, and 4 means an empty sideband.
				if (slength < 4 ||
					slength - 4 > m_mgram.getMessageLength() - m_utilCounter.getCounter())
					throw new EMgramFormatError("Invalid sideband length: " + slength);

				// The array is sized for the whole sideband including the prefix; the read fills
				// it from offset 4.
				m_sidebandDataCache = new byte[slength];

				m_utilCounter.readBytes(is, m_sidebandDataCache, 4, slength - 4);
				ArrayUtil.writeInt(m_sidebandDataCache, 0, slength);
				// Marks the memory estimate stale because a new raw array now exists.
				m_sidebandDataCacheLenDirty = true;
			}

	    	if ( (mask & BODY_MASK) != 0)
		    {
				m_hasBody = true;
				
    			// The body is everything left in the message after prebody and sideband, so the
    			// sideband must be read before this.
    			int bodysize = m_mgram.getMessageLength() -
	    			m_utilCounter.getCounter();
	
		    	m_utilCounter.checkMessageLegth(bodysize);
			
		    	m_bodyBuffer = new byte[bodysize];
			    m_bodyBufferLength = bodysize;

			    m_utilCounter.readBytes(is, m_bodyBuffer, 0, bodysize);
    		}
		}
		else
		{
			if (supportsSimpleBody())
			{
				// Simple-body types have no flag byte; a body exists only if bytes remain.
				int len = m_mgram.getMessageLength() - m_utilCounter.getCounter();
				if (len > 0)
				{
					m_bodyBuffer = new byte[len];
					m_bodyBufferLength = len;

					m_utilCounter.readBytes(is, m_bodyBuffer, 0, len);

					m_hasBody = true;
				}
				else
				{
					m_hasBody = false;
				}
			}
			else
			{
				// A type in neither layout cannot be parsed and is reported with its type number.
				throw new EMgramFormatError(prMessageFormat.format(
					prAccessor.getString("STR071"), new Object[]
					{Byte.toString(m_mgram.getType())}));
			}
		}

		// The pad is skipped, not stored, so m_padArray is left unchanged by reading.
		if (m_mgram.isSecure())
		{ // Now read the pad
			m_utilCounter.skip(is, m_mgram.getMessagePad());			
		}

        m_mgram.setStatus(3);
	}

	/**
	 * Installs ready-made prebody bytes as the clean cache; the fields are not re-read, and
	 * writing and length use these bytes while they stay clean.
	 */
	void setPreBodyBuffer(byte[] buffer)
	{
		checkReadOnly();
		m_prebodyBuffer = buffer;
		m_preBodyDirty = false;
		// Special case, the prebodybuffer is already set
		// and we know that the length of the buffer should 
		// now be the length of the prebody
		m_preBodyLength = buffer.length;
	}

	/**
	 * Goes to the parsed sideband when one exists, otherwise replaces the raw array; m_hasSideband
	 * is not changed here.
	 */
	void setSidebandBuffer(byte[] buffer)
	{
		checkReadOnly();
		if (m_sidebandData != null)
		{
			m_sidebandData.setSidebandBuffer(buffer);
		}
		else
		{
			m_sidebandDataCache = buffer;
			m_sidebandDataCacheLenDirty = true;
		}
	}

	/**
	 * Stores the pad that writeToStream writes back for an encrypted payload.
	 */
	void setPadBuffer(byte[] padBuffer)
	{
		checkReadOnly();
		m_padArray = padBuffer;
	}

	byte[] getPadBuffer()
	{
		return m_padArray;
	}
	
	/**
	 * Reads the fixed prebody fields in the order both prebody writers and calculatePreBodyLength
	 * use: ID, destination, source, request/reply bytes, tracking number, transaction ID,
	 * operation type. The flag byte and subject are read by the caller. m_preBodyLength takes the
	 * counter's running total.
	 */
	public void readPreBodyFromStream(InputStream is)
		throws IOException, EMgramFormatError
	{   
		// The prebody buffer is only a cache; mark it dirty so it is
		// rebuilt from the fields when needed.
		m_preBodyDirty = true;

		// Sixteen ID bytes: the high long first, then the low long.
		if (m_mgram.hasID())
		{
			m_idHigh = m_utilCounter.readLong(is);
			m_idLow  = m_utilCounter.readLong(is);
			m_hasID = true;
		}

		m_destinationAddress = readAddress(is, m_mgram.getDestinationAddressFormat());
		// The source address is read with AF_NONE, which reads nothing and leaves it null.
		m_sourceAddress      = readAddress(is, Mgram.AF_NONE);

		readRequestReplyBytes(is);

		if (m_mgram.isGuarenteed())
		{
			m_trackingNum = m_utilCounter.read6ByteLong(is);
		}
		if (m_mgram.hasTxn()) 
		{
			m_txnId = m_utilCounter.readInt(is);
		}
		
		// Type 25 carries an operation type
		if (m_mgram.getType() == 25)
		{
			m_operationType = m_utilCounter.readInt(is);
		}
		
		m_preBodyLength = m_utilCounter.getCounter();
	}

	/**
	 * Returns the address bytes in their stored wire form, or null for AF_NONE and for an AF_VAR
	 * address whose length is zero; an unknown format is a format error.
	 */
	private byte[] readAddress(InputStream is, int af)
		throws IOException, EMgramFormatError
	{
	    byte[] addr = null;

    	switch (af)
    	{
    		case Mgram.AF_NONE:
    			break;

    		case Mgram.AF_STRING:
    		    addr = m_utilCounter.readUTFString(is);
	    		break;

		    case Mgram.AF_FIXED:
                // A fixed address is exactly four bytes.
                addr = new byte[4];
			    m_utilCounter.readBytes(is, addr, 0, 4);
    			break;

    		case Mgram.AF_VAR:
	    		int result;

                byte addrByte0 = m_utilCounter.readByte(is);
		    	byte addrByte1 = m_utilCounter.readByte(is);

                // Length from the two header bytes, a multiple of four: header 0x00 0x05 gives (0
                // << 10) | (5 << 2) = 20 data bytes, stored in a 22-byte array.
                result = ((addrByte0 & 0xFF) << 10) |
				    	 ((addrByte1 & 0xFF) << 2);
				if (result > 0)
				{
					addr = new byte[result + 2];
       				// Data goes after the two header bytes, which are put back in front so the
       				// array can be written out verbatim.
       				m_utilCounter.readBytes(is, addr, 2, result);
					addr[0] = addrByte0;
					addr[1] = addrByte1;
				}
    			break;

    		default:
    			throw new EMgramFormatError(prMessageFormat.format(
					    	prAccessor.getString("STR079"),
					    	new Object[]{Integer.toString(af)}));
		}

		return addr;
	}

	/**
	 * Calculates the serialized length of an address in the given format
	 */
	private int calculateAddressLength(byte[] data, int af)
	{
		int length = 0;

		switch (af)
		{
			case Mgram.AF_NONE:
				break;

			case Mgram.AF_STRING:
			case Mgram.AF_FIXED:
				length += data.length; // no need to store the length
			break;

			case Mgram.AF_VAR:
				length =  ((data[0] & 0xFF) << 10) |
								  ((data[1] & 0xFF) << 2);
				length+=2; // length + data
				break;
		}
		return length;
	}

	/**
	 * Writes an address in the given format to an array
	 * @return The number of bytes written to the array
	 */
	private int writeAddressToArray(byte[] array, int offset, byte[] address , int af)
	{
		int initialOffset = offset;

		switch (af)
		{
			case Mgram.AF_NONE:
				break;

			case Mgram.AF_STRING:
			case Mgram.AF_FIXED:
				System.arraycopy(address, 0, array, offset, address.length);
				offset += address.length;
				break;

			case Mgram.AF_VAR:
				int addressLength =  ((address[0] & 0xFF) << 10) |
                             			 ((address[1] & 0xFF) << 2);
				addressLength += 2; // data
				System.arraycopy(address, 0, array, offset, addressLength);
         		offset += addressLength;
				break;
		}
		return offset - initialOffset;
	}

	/**
	 * Stream form of writeAddressToArray; the AF_VAR amount is recomputed from the header the same
	 * way.
	 */
	private void writeAddress(OutputStream os, byte[] address, int af)
			throws IOException
	{

		switch (af)
		{
			case Mgram.AF_NONE:
				break;

			case Mgram.AF_STRING:
			case Mgram.AF_FIXED:
				os.write(address, 0, address.length);
				break;

			case Mgram.AF_VAR:
				int writeamount = ((address[0] & 0xFF) << 10) |
                    		      ((address[1] & 0xFF) << 2);

				writeamount += 2; // PLUS DATA

				os.write(address, 0, writeamount);
		}
	}

	/**
	 * Request: one byte with reply priority and reply address format, the reply address, and a
	 * reply string unless the type is 0, 7 or 4. Secure requests and replies also copy the mgram's
	 * security byte. A send carries nothing here.
	 */
	private void readRequestReplyBytes(InputStream is)
		throws IOException, EMgramFormatError
	{

		switch (m_mgram.getRequestReplyFieldType())
		{
			case RRS_SEND:
				break;

			case RRS_REQUEST:
			{   // One byte: reply priority in the low nibble, reply address
				// format in the high nibble; then the reply address and
				// the reply string.

				byte mask = m_utilCounter.readByte(is);

				// For instance mask 0x34 gives priority 4 and reply address format 3.
				m_replyPrio = mask & 0x0F;
                m_raf = (mask & 0xF0) >>> 4;

				m_replyAddress = readAddress(is, m_raf);

    			byte type = m_mgram.getType();
	    		// This list of types without a reply string must match the one in both writers and
	    		// the length calculation.
	    		if (type != 0 &&
                     type != 7 &&
                     type != 4)
                {
                    byte[] utf = m_utilCounter.readUTFString(is);
                    // A decoding failure here is a UTFDataFormatException, which is an IOException
                    // and so leaves the method.
                    m_replyString = StringUtil.UTFToString(utf, 0);
                }

				if (m_mgram.isSecure())
				{
					m_requestProtection = m_mgram.getSecurity();
				}
		    }
			break;

		case RRS_REPLY:
			if (m_mgram.isSecure())
			{
				m_requestProtection = m_mgram.getSecurity();
    	    }
    		break;

		    default:
			    throw new EMgramFormatError(prMessageFormat.format(
                                            prAccessor.getString("STR067"),

                       new Object[]  {Integer.toString(
                           m_mgram.getRequestReplyFieldType())})  );

		}
	}

	/**
	 * Size of the request/reply bytes: one mask byte, the reply address and the encoded reply
	 * string. With a fixed reply address that is 1 + 4 = 5 bytes plus the string. A string that
	 * cannot be encoded counts as 0, as the array writer also leaves it out.
	 */
	private int calculateRequestReplyBytesLength()
	{
		int result = 0;

		switch (m_mgram.getRequestReplyFieldType())
		{
			case RRS_SEND:
				break;

			case RRS_REQUEST:
			{   // One byte for priority and reply address format, then
				// the reply address and the reply string.

				byte mask = (byte)(m_replyPrio & 0x0F);

				mask    |=  (byte)(m_raf << 4);

				result++;

				result += calculateAddressLength(m_replyAddress, m_raf);

				byte type = m_mgram.getType();
				if (type != 0 &&
					type != 7 &&
					type != 4)
				{
					try
					{
						result += StringUtil.stringToUTF(m_replyString).length;
					} catch (UTFDataFormatException e)
					{
						// An unencodable reply string is left out
					}
				}
				break;
				}
			default:
				break;
		}
		return result;
	}

	/**
	 * Writes the request/reply bytes at offset and returns how many were written, in the size
	 * calculateRequestReplyBytesLength predicted for the same state.
	 */
	private int writeRequestReplyBytesToArray(byte[] array, int offset)
	{
		int initialOffset = offset;

		switch (m_mgram.getRequestReplyFieldType())
		{
			case RRS_SEND:
				break;

			case RRS_REQUEST:
			{
				// One byte for priority and reply address format, then
				// the reply address and the reply string.

				byte mask = (byte)(m_replyPrio & 0x0F);
				mask    |=  (byte)(m_raf << 4);

				array[offset] = (byte) (mask & 0xFF);
				offset++;
				offset += writeAddressToArray(array, offset, m_replyAddress, m_raf);

				byte type = m_mgram.getType();

		        if (type != 0 &&
                    type != 7 &&
                    type != 4)
		        {
    				try
    				{
	    				byte[] utf = StringUtil.stringToUTF(m_replyString);
					    System.arraycopy(utf, 0, array, offset, utf.length );
					    offset += utf.length;
				    }
				    catch (UTFDataFormatException e)
				    {
					    // An unencodable reply string is left out
				    }
		        }
		        break;
				}
			    default:
				    break;
	    }
	    return offset - initialOffset;
	}

	/**
	 * Stream form of the request/reply writer; here an encoding failure of the reply string leaves
	 * the method as the IOException it extends.
	 */
	private void writeRequestReplyBytes(OutputStream os) throws IOException
	{
		switch (m_mgram.getRequestReplyFieldType())
		{
			case RRS_SEND:
				break;

			case RRS_REQUEST:
			{   // One byte for priority and reply address format, then
				// the reply address and the reply string.

    			byte mask = (byte)(m_replyPrio & 0x0F);

	    		mask    |=  (byte)(m_raf << 4);

		    	os.write(mask);

		    	writeAddress(os, m_replyAddress, m_raf);

			    byte type = m_mgram.getType();
			    if (type != 0 &&
                    type != 7 &&
                    type != 4)
                    os.write(StringUtil.stringToUTF(m_replyString));
		    }
		    break;

		    default:
			    break;
		}
	}

	boolean hasID()
	{
		return m_hasID;
	}

	/**
	 * Sixteen bytes, the high half in bytes 0 to 7 and the low half in bytes 8 to 15; setID reads
	 * back the same layout, so its array needs at least 16 bytes.
	 */
	byte[] getID()
	{
		byte[] result = new byte[16];
		ArrayUtil.writeLong(result, 0, m_idHigh);
		ArrayUtil.writeLong(result, 8, m_idLow);
		return result;
	}
	
	void setID(byte[] id)
	{
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		
		m_idHigh = ArrayUtil.readLong(id, 0);
		m_idLow  = ArrayUtil.readLong(id, 8);
	}
	
	public boolean isEncrypted()
	{
		return m_isEncrypted;
	}
	
	/**
	 * Freezes this payload and its parsed sideband; disableReadOnly undoes both.
	 */
	void setEncrypted()
	{
		m_isReadOnly = true;
		if (m_sidebandData != null)
			m_sidebandData.setReadOnly();
		m_isEncrypted = true;
	}
	
	/**
	 * Only clears the flag; read-only is lifted separately by disableReadOnly.
	 */
	void setDecrypted()
	{
		m_isEncrypted = false;
	}
	
	void disableReadOnly()
	{
		m_isReadOnly = false;
		if (m_sidebandData != null)
			m_sidebandData.disableReadOnly();
	}
	
	void setTxn(int txnId)
	{
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		m_txnId = txnId;
	}
	
	/**
	 * The transaction ID becomes 0, but its four bytes are still written while the mgram reports a
	 * transaction.
	 */
	void removeTxn()
	{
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
	
	/**
	 * Marks the prebody dirty only if something is set, so clearing an empty ID does not force a
	 * rebuild or a copy.
	 */
	void clearID()
	{
		checkReadOnly();
		if (m_idHigh != 0 || m_idLow != 0 || m_hasID)
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		m_idHigh = 0;
		m_idLow = 0;
		m_hasID = false;
	}
	
	/**
	 * The source address is left untouched.
	 */
	void clearAddresses()
	{
		checkReadOnly();
		if (m_raf != 0 || m_destinationAddress != null || m_replyAddress != null)
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		m_raf = 0;
		m_replyAddress = null;
		m_destinationAddress = null;
	}
	
	/**
	 * Rebuilds the bytes first if dirty; the returned array is the internal one and may be shared
	 * with a clone.
	 */
	byte[] getRawPreBody()
	{
		syncPreBodyBuffer();
		return m_prebodyBuffer; 
	}
	
	/**
	 * Only stores the number; it is serialized only while the mgram is guaranteed.
	 */
	public void setGuarenteed(long trackingNumber)
	{
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		m_trackingNum = trackingNumber;
	}
	
	/**
	 * The reply format becomes AF_VAR, so raa must already carry the two-byte length header.
	 */
	void setRequest(byte[] raa, String strRaa)
	{
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		m_replyAddress = raa;
		m_replyString = strRaa;
		m_raf = Mgram.AF_VAR;
	}
	
	/**
	 * Marks the prebody dirty only when the string changes, handling null on either side.
	 */
	void setReplyToString(String replyToString)
	{
		checkReadOnly();
		if (replyToString != null)
		{
			if (!replyToString.equals(m_replyString))
			{
				setPreBodyDirty();
				unprotectPreBody();
			}
		}
		else
		{
			if (m_replyString != null)
			{
				setPreBodyDirty();
				unprotectPreBody();
			}
		}
		m_replyString = replyToString;
	}
	
	/** Do not modify the contents of the reply address */
	byte[] getReplyToAddress()
	{
		return m_replyAddress;
	}
	
	int getReplyToAddressFormat()
	{
		return m_raf;
	}
	
	/** 
	 * Changes the format to AF_STRING, AF_VAR, or AF_FIXED, AF_None.
	 * The format should match the reply to address field in the PreBody portion.
	 */ 
	public void setReplyToAddressFormat(int raf)
	{
		// A format change takes effect on the next prebody rebuild; the reply address bytes are
		// not converted.
		checkReadOnly();
		if (m_raf != raf)
		{
			m_raf = raf;
			setPreBodyDirty();
			unprotectPreBody();
		}
	}
	
	String getReplyToAddressString()
	{
		checkReadOnly();
		return m_replyString;
	}
	
	/**
	 * The bytes must be in the form of the mgram's destination address format, as they are written
	 * verbatim.
	 */
	void setDestinationAddress(byte[] addr)
	{
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		m_destinationAddress = addr;
	}
	
	/** Do not modify this binary data. */
	byte[] getDestinationAddress()
	{
		return m_destinationAddress;
	}
	
	boolean canHaveReplyTracking()
	{
		// Needs a destination address of at least four bytes.
		return m_destinationAddress != null && m_destinationAddress.length >= 4;
	}
	
	/**
	 * Concatenates prebody, sideband and body in wire order, without the pad. For a 20-byte
	 * prebody, a 12-byte sideband and a 100-byte body the array is 132 bytes; sync() runs first so
	 * the prebody and sideband bytes are current.
	 */
	protected byte[] toByteArray()
	{
		sync();
		int length = 0;
		length += m_preBodyLength;
		if (m_hasSideband)
		{
			if (m_sidebandData != null)
				length += getSidebandData().getSerializedLength();
			else
				length += m_sidebandDataCache.length;
		}
		if (getRawBodyBuffer() != null)
			length += getBodyLength();
		
		byte[] data = new byte[length];
		int offset = 0;
		if (m_prebodyBuffer != null)
		{
			System.arraycopy(m_prebodyBuffer, 0, data, offset, m_preBodyLength);
			offset += m_preBodyLength;
		}
		if (m_hasSideband)
		{
			byte[] sidebandBuffer;
			int sidebandLength;
			if (m_sidebandData != null)
			{
				sidebandBuffer = m_sidebandData.getRawSidebandBuffer();
				sidebandLength = m_sidebandData.getSerializedLength();
			}
			else
			{
				sidebandBuffer = m_sidebandDataCache;
				sidebandLength = m_sidebandDataCache.length;
			}
			
			System.arraycopy(sidebandBuffer, 0, data, offset, sidebandLength);
			offset += sidebandLength;
		}
		if (m_hasBody)
		{
			System.arraycopy(m_bodyBuffer, 0, data, offset, m_bodyBufferLength);
			offset += m_bodyBufferLength;
		}
		return data;
	}
	
	/**
	 * Re-serializes a changed parsed sideband, first taking a private copy if it is shared so the
	 * other payload does not see the change.
	 */
	void syncSidebandBuffer()
	{
		if (m_hasSideband && m_sidebandData != null &&
				m_sidebandData.isDirty())
		{
			if (!m_isReadOnly)
				unprotectSideBand();
			if (m_sidebandData != null)
				m_sidebandData.sync();
		}
	}
	
	/**
	 * The parsed sideband's bytes when one exists, otherwise the raw array, possibly null.
	 */
	byte[] getRawSidebandBuffer()
	{
		if (m_sidebandData != null)
			return m_sidebandData.getRawSidebandBuffer();
		else
			return m_sidebandDataCache;
	}
	
	byte[] getRawBodyBuffer()
	{
		return m_bodyBuffer;
	}
	
	/**
	 * Rebuilds the prebody bytes from the fields when dirty; skipped while encrypted so the stored
	 * bytes are kept as they are. The length must be computed while the flag is still set, because
	 * calculatePreBodyLength returns the old buffer's length once it is clear.
	 */
	private void syncPreBodyBuffer()
	{
		if (m_preBodyDirty && !isEncrypted())
		{   
			checkReadOnly();
			unprotectPreBody();
			m_preBodyLength = calculatePreBodyLength();
			m_prebodyBuffer = new byte[m_preBodyLength];
			writePreBodyToArray(m_prebodyBuffer);
		    m_preBodyDirty = false;
		}
	}
	
	/**
	 * Sums the sizes of the prebody parts. With an ID, a four-byte fixed destination, a send, a
	 * guaranteed mgram, a transaction and type 2 without a subject: 16 + 4 + 0 + 6 + 4 + 1 = 31.
	 * When clean it returns the existing buffer's size.
	 */
	private int calculatePreBodyLength()
	{
		int length = 0;
		if (m_preBodyDirty && !isEncrypted())
		{
			if (m_mgram.hasID())
				length+=(8 + 8);
			length += calculateAddressLength(m_destinationAddress,
                                             m_mgram.getDestinationAddressFormat());
			length += calculateAddressLength(m_sourceAddress,Mgram.AF_NONE);
			length += calculateRequestReplyBytesLength();
			if (m_mgram.isGuarenteed())
			{
				length += 6;
			}
            
		    if (m_mgram.hasTxn())
			    length += 4;

        	if (supportsSidebandSubjectBody())
		    {
			    length += 1;
			    if (hasSubject())
				    length += m_subjectUTF.length;
		    }
		    if (m_mgram.getType() == 25)
		    {
		    	length+=4;
		    }
		    return length;
		}
		else
		{
			return m_prebodyBuffer.length;
		}
	}
	
	/** 
	 * Assumes the array has enough memory to write all the information 
	 */
	private void writePreBodyToArray(byte[] array)
	{
		int offset = 0;
		if (m_mgram.hasID())
		{
			ArrayUtil.writeLong(array, offset, m_idHigh);
			offset+=8;
			ArrayUtil.writeLong(array, offset, m_idLow);
			offset+=8;
		}
		offset += writeAddressToArray(array, offset, m_destinationAddress,
                                      m_mgram.getDestinationAddressFormat());
		offset += writeAddressToArray(array, offset, m_sourceAddress,Mgram.AF_NONE);
		offset += writeRequestReplyBytesToArray(array, offset);
		if (m_mgram.isGuarenteed())
		{
			ArrayUtil.write6ByteLong(array, offset, m_trackingNum);
			offset += 6;
		}
		if (m_mgram.hasTxn())	
		{
			ArrayUtil.writeInt(array, offset, m_txnId);
			offset +=4;
		}
		if (m_mgram.getType() == 25)
		{
			ArrayUtil.writeInt(array, offset, m_operationType);
			offset+=4;
		}
		// The flag byte reflects the current subject, sideband and body state, which is why
		// changing any of them marks the prebody dirty.
		if (supportsSidebandSubjectBody())
		{
			byte mask = 0;
			if (hasSubject())
			{
				mask |= SUBJECT_MASK;
			}
			if (m_hasSideband)
				mask |= SIDEBAND_MASK;
			if (m_hasBody)
				mask |= BODY_MASK;
			array[offset++] = mask;
			
			if (hasSubject())
			{
				System.arraycopy(m_subjectUTF, 0, array, offset, m_subjectUTF.length);
				offset+=m_subjectUTF.length;
			}
			/* Don't do anything with the sideband data, it is written
			 * separately from the prebody.
			 */
		}
	}
	
	/**
	 * When dirty, the fields are written straight to the stream in the same layout, without
	 * rebuilding the cached bytes; otherwise the cached bytes are written.
	 */
	private void writePreBodyToStream(OutputStream os) throws IOException
	{
		if (m_preBodyDirty && !isEncrypted())
		{
			if (m_mgram.hasID())
			{ 
				StreamUtil.writeLong(m_idHigh, os);					
				StreamUtil.writeLong(m_idLow, os);
			}

			writeAddress(os, m_destinationAddress,
				m_mgram.getDestinationAddressFormat());
			writeAddress(os, m_sourceAddress, Mgram.AF_NONE);

			writeRequestReplyBytes(os);

			if (m_mgram.isGuarenteed())
				StreamUtil.write6ByteLong(m_trackingNum, os);

		    if (m_mgram.hasTxn())
				StreamUtil.writeInt(m_txnId, os);

		    if (m_mgram.getType() == 25)
		    	StreamUtil.writeInt(m_operationType, os);

        	if (supportsSidebandSubjectBody())
		    {
			    int mask  = 0;
			    if (hasSubject())
				    mask |= SUBJECT_MASK;
    			if (m_hasSideband)
	    			mask |= SIDEBAND_MASK;
		    	if (m_hasBody)
			    	mask |= BODY_MASK;
    			os.write(mask);
	    		if (hasSubject())
			    	os.write(m_subjectUTF);
		    }
		}
		else
		{
			os.write(m_prebodyBuffer, 0, m_preBodyLength);
		}
	}

    /**
     * Writes prebody, then sideband for sideband types, then body in chunks, then for secure
     * mgrams the pad. Before encryption the pad is zero bytes of the mgram's pad length, left out
     * when the stream is a secure stream whose protection reports otherwise, and the secure stream
     * is finished with doFinal; after encryption the stored pad array is written instead.
     */
    public void writeToStream(OutputStream os)
		throws IOException
	{
		// Write out the pre-body portion of the payload.
		writePreBodyToStream(os);

		if (supportsSidebandSubjectBody())
		{
			if (m_hasSideband)
			{
				if (m_sidebandData != null)
					m_sidebandData.writeToStream(os);
				else
					os.write(m_sidebandDataCache);
			}
		}

		// Both layouts write the body the same way; types in neither layout write no body.
		if (supportsSidebandSubjectBody() || supportsSimpleBody())
		{
			if (m_hasBody)
			{
				chunkWrite(os, m_bodyBuffer, 0, m_bodyBufferLength, PAYLOAD_CHUNK_SIZE);
			}
		}
		
		// WRITE PAD - LAST
		if (m_mgram.isSecure())
		{ 
			if (!isEncrypted())
			{
				boolean needPad = true;
				ISecureOutputStream secureStream = null;
				if (os instanceof ISecureOutputStream)
				{
					secureStream = (ISecureOutputStream)os;
					if (!secureStream.getMessageProtection().isSonicCipherSuite())
						needPad = false;
				}
				if (needPad)
					// The pad is written as zeros
					os.write(new byte[m_mgram.getMessagePad()]);

				// secureStream can be null, in which case we skip it
				if (secureStream != null)
					secureStream.doFinal();
			}
			else
			{
				/* If the mgram is already encrypted, simply write the pad buffer
				 * back if we have one.
				 */
				if (m_padArray != null)
					os.write(m_padArray);
			}
		}
	}
	
	/**
	 * Message types whose payload carries a subject, an optional body and
	 * optional SidebandData.
	 */
	private boolean supportsSidebandSubjectBody()
	{
		switch (m_mgram.getType())
		{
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
	 * Message types whose payload is a plain body; any content can be
	 * carried.
	 * 
	 * No sideband data is supported.
	 */
	private boolean supportsSimpleBody()
	{
		switch (m_mgram.getType())
		{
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
	 * Example: 150000 bytes with chunk size 65536 gives two full chunks (131072 bytes), each
	 * followed by a flush, then 18928 bytes in one unflushed write. Data shorter than one chunk is
	 * written in a single write with no flush.
	 */
	private void chunkWrite(OutputStream os, byte[] data, int index, int size, int chunkSize)
		throws IOException
	{
		// Writes the data in chunks of chunkSize, flushing after each
		// full chunk.

		int remainder = size % chunkSize;
		int iters = size / chunkSize;
		if (iters != 0)
		{
			int startIndex = index;
			for (int i = 0; i < iters; i++)
			{
				os.write( data, startIndex, chunkSize );
				startIndex += chunkSize;
	            os.flush();
			}
			if (remainder != 0)
			{
				// The remainder starts right after the last full chunk: index + size - remainder.
				int remInd = size - remainder + index;
				os.write(data, remInd, remainder);
			}
		}
		else
		{
			os.write(data, index, size);
		}
	}

	int getReplyPriority()
	{
		return m_replyPrio;
	}
	
	/**
	 * Marks the prebody dirty only on change; only the low four bits are serialized, so 17 goes
	 * out as 1.
	 */
	void setReplyPriority(int pri)
	{
		checkReadOnly();
		if (pri != m_replyPrio)
		{
			m_replyPrio = pri;
			setPreBodyDirty();
			unprotectPreBody();
		}
	}
	
	boolean hasSubject()
	{
		return m_hasSubject;
	}
	
    /** Do not mess around with the contents of this data, it could be destroyed */
	ISidebandData getSidebandData()
	{
		unprotectSideBand();
		createSidebandDataFromCache();
		return m_sidebandData;
	}
	
	boolean hasSidebandData()
	{
		return m_hasSideband;
	}
	
	/**
	 * Creates an empty sideband when none exists, setting the sideband bit and marking the prebody
	 * dirty so the flag byte follows; otherwise only parses raw bytes.
	 */
	void createSidebandDataIfNeeded()
	{
		if (m_sidebandData == null && m_sidebandDataCache == null)
		{
			checkReadOnly();
			m_hasSideband = true;
			m_sidebandData = new SidebandData();
			m_sidebandProtected = false;
			setPreBodyDirty();
		}
		else
		{
			createSidebandDataFromCache();
		}
	}
	
	/**
	 * Parses the raw bytes from offset 0, including the length prefix, then drops them so only the
	 * parsed form remains.
	 */
	private void createSidebandDataFromCache()
	{
		if (m_sidebandDataCache != null)
		{
			m_sidebandData = new SidebandData();
			m_sidebandData.fromByteArray(m_sidebandDataCache, 0);
			m_sidebandDataCache = null;
			m_sidebandDataCacheLenDirty = false;
		}
	}
	
	/**
	 * Decodes once and keeps the string; a decoding failure is printed and null is returned.
	 */
	String getSubject()
	{
		if (m_subject == null && m_subjectUTF != null)
		{
			try
			{
				m_subject = StringUtil.UTFToString(m_subjectUTF, 0);
			}
			catch (UTFDataFormatException e)
			{
				e.printStackTrace();
			}
		}
		return m_subject;
	}
	
	/**
	 * A non-null subject marks the prebody dirty and sets the subject flag even when it equals the
	 * current one; null only clears the flag.
	 */
	void setSubject(String subject)
	{
		checkReadOnly();
		if (subject != null)
		{
			setPreBodyDirty();
			unprotectPreBody();
			m_hasSubject = true;
			if (subject != null && subject.equals(m_subject))
				return;
			m_subject = subject;

			try
			{
				// A subject that cannot be encoded is raised as EAssertFailure.
				m_subjectUTF = StringUtil.stringToUTF(subject);
			}
			catch (UTFDataFormatException e)
			{
				throw new EAssertFailure("UTF Format Exception in given subject");
			}
		}
		else
		{
			setPreBodyDirty();
			unprotectPreBody();
			m_hasSubject = false;
			// The subject UTF is left untouched.
		}
	}
	
	public long getGuarenteedTrackingNum()
	{
		return m_trackingNum;
	}
	
	boolean hasBody()
	{
		return m_hasBody;
	}
	
	/** Do not mess around with the contents of this buffer, or set the body
	 * array = and continue to use the mgram */
	void setBody(byte[] body, int bodyLength)
	{
		checkReadOnly();
		// The prebody flag byte must follow a change of the body bit.
		if ((body != null && bodyLength > 0) != m_hasBody && supportsSidebandSubjectBody())
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		if (body != null && bodyLength > 0)
		{
			m_bodyBuffer = body;
			m_bodyBufferLength = bodyLength;
            m_hasBody = true; 
			// The stored array now comes from the caller, so no copy-on-write is needed for it.
			m_bodyProtected = false;
		}
		else
		{
			m_hasBody = false;
			m_bodyBuffer = null;
			m_bodyBufferLength = 0;
			m_bodyProtected = false;
		}
	}
	
	int getBodyLength()
	{
		return m_bodyBufferLength;
	}
	
	/**
	 * Syncs first so the length matches the current fields.
	 */
	int getPreBodyLength()
	{
		syncPreBodyBuffer();
		return m_preBodyLength;
	}
	
	void setSidebandData(ISidebandData data)
	{
		checkReadOnly();
		// The prebody flag byte must follow a change of the sideband bit.
		if ((data != null) != m_hasSideband)
		{
			setPreBodyDirty();
			unprotectPreBody();
		}
		if (data != null)
		{
			m_sidebandData = data;
			m_sidebandDataCache = null;
			m_sidebandDataCacheLenDirty = false;
			m_hasSideband = true;
			m_sidebandProtected = false;
		}
		else
		{
			m_sidebandData = null;
			m_sidebandDataCache = null;
			m_sidebandDataCacheLenDirty = true;
			m_hasSideband = false;
		}
	}
	
	/**
	 * Serialized size without the pad: sideband plus prebody plus body, after both are synced;
	 * with the earlier numbers, 12 + 20 + 100 = 132.
	 */
	public int length()
	{
		// Sync
		syncSidebandBuffer();
		syncPreBodyBuffer();
		
		int length = 0;
		if (m_hasSideband)
		{
			if (m_sidebandData != null)
			{
				length += m_sidebandData.getSerializedLength();
			}
			else
			{
				length += m_sidebandDataCache.length;
			}
		}
		
		length += m_preBodyLength;
		if (m_hasBody)
			length += m_bodyBufferLength;
		return length;
	}

	/** 
	 * Returns the cached estimate of the memory used by this payload.
	 */
	protected int memoryLength()
	{
		sync();
		return m_cachedMemoryLength;
	}

	/**
	 * Syncs the sideband and prebody buffers and updates the cached
	 * memory length when needed.
	 */
	protected void sync()
	{
		// Decided before syncing, because syncing clears the dirty flags this test reads.
		boolean needsUpdate =
				m_cachedMemoryLength == -1 || m_sidebandDataCacheLenDirty || isDirty();
		
		syncSidebandBuffer();
		
		syncPreBodyBuffer();
		
		if (needsUpdate)
		{
			m_cachedMemoryLength = s_dpMemSize +
				(m_bodyBuffer == null ? 0 : m_bodyBuffer.length) +
				(m_prebodyBuffer == null ? 0 : m_prebodyBuffer.length) +
				(m_sidebandData == null ? 0 : m_sidebandData.memoryLength()) +
				(m_sidebandDataCache == null ? 0 : m_sidebandDataCache.length) +
				(m_destinationAddress == null ? 0 : m_destinationAddress.length) +
				(m_padArray == null ? 0 : m_padArray.length) +
				(m_replyAddress == null ? 0 : m_replyAddress.length) +
				(m_replyString == null ? 0 : m_replyString.length()) +
				(m_sourceAddress == null ? 0 : m_sourceAddress.length) +
				(m_subjectUTF == null ? 0 : m_subjectUTF.length);
		}
	}

	/**
	 * Takes private copies of every shared buffer and syncs, so the regions handed to the
	 * protection object belong only to this payload. It works on a copy of the mgram's message
	 * key, keeps the returned pad for later writes, then makes the payload read-only.
	 */
	public byte[] encryptMessageWithMessageKey(IMessageProtection newProtection)
		throws ESecurityGeneralException
	{
		checkReadOnly();
		unprotectPreBody();
		unprotectSideBand();
		unprotectBody();
		sync();
		// Encrypt with a copy of the message key
		int keyLength = m_mgram.getMessageKey().length;
		byte[] newMessageKey = new byte[keyLength];
		System.arraycopy(m_mgram.getMessageKey(), 0, newMessageKey, 0, keyLength);
		m_padArray = newProtection.encrypt(newMessageKey,
				createEncInfoLinkedList(newProtection));
		setEncrypted();
		return m_padArray;
	}

	/**
	 * Does nothing unless encrypted. Read-only is lifted first because the unprotect and sync
	 * steps check it. After decrypting, the pad is dropped and the prebody fields are re-read from
	 * the prebody bytes; errors while reading are printed, not thrown.
	 */
	void decryptMessageWithMessageKey(IMessageProtection messageToDecryptProtection)
		throws ESecurityGeneralException
	{
		if (!isEncrypted())
			return;
		disableReadOnly();
		unprotectPreBody();
		unprotectSideBand();
		unprotectBody();
		sync();
		int keyLength = m_mgram.getMessageKey().length;
		byte[] tmpMessageKey = new byte[keyLength];
		System.arraycopy(m_mgram.getMessageKey(), 0, tmpMessageKey, 0, keyLength);
		
		messageToDecryptProtection.decrypt(tmpMessageKey, createEncInfoLinkedList(messageToDecryptProtection));
		m_padArray = null;
		// Clear the pad array and the encrypted flag
		setDecrypted();
	
		// Re-read the prebody fields from the decrypted prebody buffer.
		try
		{
			if (m_utilCounter == null)
			{
				m_utilCounter = new StreamUtilCounter(false);
			}
			readPreBodyFromStream(new ByteArrayInputStream(m_prebodyBuffer));
			// Resets the running count after the re-read so the counter starts from zero for later
			// use.
			m_utilCounter.resetCounter();
		} catch (IOException e)
		{			
			e.printStackTrace();
		} catch (EMgramFormatError e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists the regions to authenticate: prebody, sideband if any, and body if any; the pad is not
	 * included.
	 */
	CryptoInfoLinkedList createMacInfoLinkedList()
	{
		CryptoInfoLinkedList list = null;
		sync();
		createSidebandDataFromCache();

		list = new CryptoInfoLinkedList();
		list.addLast(new CryptoInfo(m_prebodyBuffer, 0, m_preBodyLength));
		byte[] sidebandBuffer = getRawSidebandBuffer();
		if (sidebandBuffer != null)
			list.addLast(new CryptoInfo(sidebandBuffer, 0 , m_sidebandData.getSerializedLength()));
		if (m_bodyBuffer != null)
			list.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));
		return list;
	}
	
	/**
	 * Lists the regions to encrypt or decrypt after recalculating the mgram's pad for this
	 * protection. Before encryption the pad length rides on the last region, so with no sideband
	 * it goes on the body; once encrypted, the stored pad array is added as a final region with a
	 * pad of 0.
	 */
	CryptoInfoLinkedList createEncInfoLinkedList(IMessageProtection protection)
	{
		CryptoInfoLinkedList list = null;
		sync();
		createSidebandDataFromCache();
		m_mgram.recalculatePad(protection);
		int pad = m_mgram.getMessagePad();
		
		list = new CryptoInfoLinkedList();
		if (m_preBodyLength > 0)
			list.addLast(new CryptoInfo(m_prebodyBuffer, 0, m_preBodyLength));
		byte[] sidebandBuffer = getRawSidebandBuffer();
		if (sidebandBuffer != null)
			list.addLast(new CryptoInfo(
							sidebandBuffer,
							0 ,
							m_sidebandData.getSerializedLength()));
		if (m_bodyBuffer != null)
			list.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));

		// Not yet encrypted: the last item carries the pad length.
		// Already encrypted: the pad array is appended with a pad of 0.
		if (!isEncrypted())
			list.getLast().setPad(pad);
		else
		{
			if (m_padArray != null)
				list.addLast(new CryptoInfo(m_padArray, 0, m_padArray.length));
			list.getLast().setPad(0);
		}
		return list;
	}

	/**
	 * Prints the header fields to the session log; the helpers lock the same stream again, which
	 * Java monitors allow, so the whole dump stays together.
	 */
	protected void dump()
	{
		/* print mgram stuff */
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			printMgramMessageID();
			printMgramDestinationAddress();
			printMgramReplyAddressFormat();
			printMgramReplyPriority();
			printMgramReplyAddress();
			printMgramGuaranteedTrackingNumber();
			printMgramTransactionID();
			if (hasSubject())
				lOutStream.println("Subject: " + getSubject());
		}
	}

	private void printMgramMessageID()
	{
		/* print mgram message ID */
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Message ID: ");
			if (this.hasID())
			{
				byte[] messageID = getID();
				// Each byte is printed as hex with no padding and sign extension, so 0x0A prints
				// "a" and -1 prints "ffffffff".
				for (int i = 0;i < messageID.length;i++)
					lOutStream.print(Integer.toHexString(messageID[i]));
				lOutStream.println();
			}
			else
				lOutStream.println("NONE");
		}
	}

	private void printMgramDestinationAddress()
	{
		/* print mgram Destination Addr and Format */
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Destination Address: ");

			/* print the right format */
			printAddress(m_mgram.getDestinationAddressFormat(),
				getDestinationAddress());
		}
	}

	/**
	 * Prints an address according to its format; an unknown format prints nothing.
	 */
	private void printAddress(int addressFormat, byte address[])
	{
		/* print the right format */
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			switch (addressFormat)
			{
				case Mgram.AF_NONE:
					lOutStream.println("NONE");
					break;
				case Mgram.AF_STRING:
					lOutStream.println(ArrayUtil.getString(address, 0));
					break;
				case Mgram.AF_FIXED:
					lOutStream.println(ArrayUtil.readInt(address, 0));
					break;
				case Mgram.AF_VAR:
					lOutStream.println(SubjectUtil.crackDestAddr(address, 0));
					break;
			}
		}
	}

	/**
	 * Reply fields are shown only for requests; other mgrams print NONE.
	 */
	private void printMgramReplyAddressFormat()
	{
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Reply Address Format: ");
			if (m_mgram.isRequest())
				printAddressFormat(this.getReplyToAddressFormat());
			else
				lOutStream.println("NONE");
		}
	}

	private void printAddressFormat(int addressFormat)
	{
		/* print the right format */
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			switch (addressFormat)
			{
				case Mgram.AF_NONE:
					lOutStream.println("NONE");
					break;
				case Mgram.AF_STRING:
					lOutStream.println("AF_STRING");
					break;
				case Mgram.AF_FIXED:
					lOutStream.println("AF_FIXED");
					break;
				case Mgram.AF_VAR:
					lOutStream.println("AF_VAR");
					break;
				default:
					lOutStream.println("UNKNOWN");
					break;
			}
		}
	}

	private void printMgramReplyPriority()
	{
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Reply Priority: ");
			if (m_mgram.isRequest())
				lOutStream.println(this.getReplyPriority());
			else
				lOutStream.println("NONE");
		}
	}

	private void printMgramReplyAddress()
	{
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Reply Address: ");
			if (m_mgram.isRequest())
				printAddress(m_mgram.getReplyToAddressFormat(), getReplyToAddress());
			else
				lOutStream.println("NONE");
		}
	}

	private void printMgramGuaranteedTrackingNumber()
	{
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Guaranteed Tracking #: ");
			if (m_mgram.isGuarenteed())
				lOutStream.println(this.getGuarenteedTrackingNum());
			else
				lOutStream.println("NONE");
		}
	}
    
  /**
   * Display transaction info
   */
	public void printMgramTransactionID(){
		PrintStream lOutStream = SessionConfig.getLog();
		synchronized(lOutStream)
		{
			lOutStream.print("Transaction ID: ");
			if (m_mgram.hasTxn())
				lOutStream.println(this.getTxnId());
			else
				lOutStream.println("NONE");
		}
	}
    
	/**
	 * Returns a new wrapper on each call, giving object-stream style access to this payload.
	 */
	public ObjectInput getPayloadInputStreamHandle()
	{
		return new DefaultPayloadInputWrapper(this);
	}
	
	public ObjectOutput getPayloadOutputStreamHandle()
	{
		return new DefaultPayloadOutputWrapper(this);
	}

	/**
	 * Returns this payload as the operation view once m_mgram.checkOperationType() accepts the
	 * mgram.
	 */
	final IOperationHandle getOperationHandle()
	{
		m_mgram.checkOperationType();
		return this;
	}
	
	/**
	 * Serialized as four bytes for type 25, so the prebody is marked dirty.
	 */
	public void setOperationType(int operationType)
	{
		m_mgram.checkOperationType();
		checkReadOnly();
		setPreBodyDirty();
		unprotectPreBody();
		m_operationType = operationType;
	}
	
	public int getOperationType()
	{
		m_mgram.checkOperationType();
		return m_operationType;
	}

	/**
	 * Appends the mgram; the list is not in the prebody, so nothing is marked dirty.
	 */
	public void addMgram(IMgram mess)
	{
		m_mgram.checkOperationType();
		checkReadOnly();
		if (m_operationMgramLinkedList == null)
		{
			m_operationMgramLinkedList = new LinkedList();
		}
		m_operationMgramLinkedList.addLast(mess);
	}

	public LinkedList getMgramList()
	{
		m_mgram.checkOperationType();
		return m_operationMgramLinkedList;
	}

	/**
	 * Sum of serialized lengths of the listed mgrams; 0 for a missing or empty list.
	 */
	public int getMgramListSerializedLength()
	{
		if (m_operationMgramLinkedList == null ||
			m_operationMgramLinkedList.size() == 0)
			return 0;

		int length = 0;

		IMgram temp = null;
		Iterator	mgrams = m_operationMgramLinkedList.iterator();

		while ( mgrams.hasNext() )
		{
			temp = (IMgram)mgrams.next();
			length += temp.serializedLength();
		}

		return length;
	}

	/**
	 * Sum of network lengths of the listed mgrams; 0 for a missing or empty list.
	 */
	public int getMgramListNetworkLength()
	{
		if (m_operationMgramLinkedList == null ||
			m_operationMgramLinkedList.size() == 0)
			return 0;

		int length = 0;

		IMgram			temp;
		Iterator		mgrams = m_operationMgramLinkedList.iterator();

		while ( mgrams.hasNext() )
		{
			temp = (IMgram)mgrams.next();
			length += temp.networkLength();
		}

		return length;
	}

	/**
	 * Sum of memory lengths of the listed mgrams; 0 for a missing or empty list.
	 */
	public int getMgramListMemoryLength()
	{
		if (m_operationMgramLinkedList == null ||
			m_operationMgramLinkedList.size() == 0)
			return 0;

		int length = 0;

		IMgram			temp;
		Iterator		mgrams = m_operationMgramLinkedList.iterator();

		while ( mgrams.hasNext() )
		{
			temp = (IMgram)mgrams.next();
			length += temp.memoryLength();
		}

		return length;
	}

	/**
	 * Asks each listed mgram's broker handle to authenticate its whole message with the given
	 * protection.
	 */
	public void macMgramListMessagesWithMessageKey(IMessageProtection pProtection)
		throws ESecurityGeneralException
	{
		if ( m_operationMgramLinkedList == null ||
			 m_operationMgramLinkedList.size() == 0)
			return;

		IMgram			temp;
		Iterator		mgrams = m_operationMgramLinkedList.iterator();

		while ( mgrams.hasNext() )
		{
			temp = (IMgram)mgrams.next();
			temp.getBrokerHandle().macMessageWithMessageKey(pProtection);
		}
	}

	/**
	 * Asks each listed mgram's broker handle to authenticate only its header with the given
	 * protection.
	 */
	public void macMgramListHeadersWithMessageKey(IMessageProtection pProtection)
		throws ESecurityGeneralException
	{
		if ( m_operationMgramLinkedList == null ||
			 m_operationMgramLinkedList.size() == 0)
			return;

		IMgram			temp;
		Iterator		mgrams = m_operationMgramLinkedList.iterator();

		while ( mgrams.hasNext() )
		{
			temp = (IMgram)mgrams.next();
			temp.getBrokerHandle().macHeaderWithMessageKey(pProtection);
		}
	}
    
	/**
	 * Puts each field in a map under a fixed key; arrays, the sideband and the list are stored as
	 * references, not copies. The subject entry carries the subject, the reply tracking number if
	 * the mgram has one, and a match vector from the destination address; the reply subject gets a
	 * match vector only when a reply address format is set.
	 */
	public HashMap getPayloadProperties()
	{
		// Snapshot of this payload's state
		HashMap pHash = new HashMap();

		pHash.put("DP_BODY_BUFFER",m_bodyBuffer);
		pHash.put("DP_BODY_BUFFER_LENGTH",new Integer(m_bodyBufferLength));
		pHash.put("DP_BODY_PROTECTED",new Boolean(m_bodyProtected));
		pHash.put("DP_CACHED_MEMORY_LENGTH",new Integer(m_cachedMemoryLength));
		pHash.put("DP_HAS_BODY",new Boolean(m_hasBody));
		pHash.put("DP_HAS_ID",new Boolean(m_hasID));
		pHash.put("DP_HAS_SIDEBAND",new Boolean(m_hasSideband));
		pHash.put("DP_ID_HIGH",new Long(m_idHigh));
		pHash.put("DP_ID_LOW",new Long(m_idLow));
		pHash.put("DP_IS_ENCRYPTED",new Boolean(m_isEncrypted));
		pHash.put("DP_IS_READ_ONLY",new Boolean(m_isReadOnly));
		pHash.put("DP_OPERATION_LINKED_LIST",m_operationMgramLinkedList);
		pHash.put("DP_OPERATION_TYPE",new Integer(m_operationType));
		pHash.put("DP_PAD_ARRAY",m_padArray);
		pHash.put("DP_RAF",new Integer(m_raf));
		pHash.put("DP_REPLY_PRIO",new Integer(m_replyPrio));
		pHash.put("DP_REQUEST_PROTECTION",new Byte(m_requestProtection));
		pHash.put("DP_SIDEBAND_DATA",m_sidebandData);
		pHash.put("DP_SIDEBAND_DATA_CACHE",m_sidebandDataCache);
		pHash.put("DP_SIDEBAND_DATA_CACHE_LEN_DIRTY",new Boolean(m_sidebandDataCacheLenDirty));
		pHash.put("DP_SIDEBAND_PROTECTED",new Boolean(m_sidebandProtected));
		pHash.put("DP_SOURCE_ADDRESS",m_sourceAddress);
		pHash.put("DP_TRACKING_NUMBER",new Long(m_trackingNum));
		pHash.put("DP_TXN_ID",new Integer(m_txnId));
		Subject	lSubject = new Subject(m_subject);
		lSubject.initSubjectUTF(m_subjectUTF);
		boolean lUseT = false;
		try
		{
			lSubject.initSubjectTracking(m_mgram.getReplyTracking());
			lUseT = true;
		}
		catch (ENoTrackingNum lExcp)
		{
			// don't bother setting
		}
		lSubject.initMatchVector(SubjectUtil.convertAddressToMatchVector(m_destinationAddress,m_mgram.getDestinationAddressFormat(),lUseT));
		// Without a subject, a string-format destination address supplies the subject bytes.
		if (m_hasSubject == false && m_mgram.getDestinationAddressFormat() == Mgram.AF_STRING)
			lSubject.initSubjectUTF(m_destinationAddress);
		pHash.put("DP_SUBJECT",lSubject);
		lUseT = false;
		Subject lReplySubject = new Subject(m_replyString);
		if (m_raf != 0)
		{
			if (m_mgram.getRequestReplyFieldType() ==  RRS_REQUEST)
			{
				lUseT = true;
				lReplySubject.initSubjectTracking(m_mgram.getReplyToAddressTracking());
			}
			lReplySubject.initMatchVector(SubjectUtil.convertAddressToMatchVector(	m_replyAddress,m_raf,lUseT));
		}
		pHash.put("DP_REPLY_SUBJECT",lReplySubject);

		return pHash;
	}
	
	/**
	 * Restores fields from a map made by getPayloadProperties; each boxed entry must be present,
	 * as unboxing a missing one throws. Destination and reply addresses are rebuilt in AF_VAR form
	 * from the subjects' match vectors, and the reply format is derived rather than read from
	 * DP_RAF.
	 */
	public void setPayloadProperties(HashMap pHash)
	{
		m_bodyBuffer								= (byte[]) pHash.get("DP_BODY_BUFFER");
		m_bodyBufferLength					= ((Integer) pHash.get("DP_BODY_BUFFER_LENGTH")).intValue();
		m_bodyProtected							= ((Boolean) pHash.get("DP_BODY_PROTECTED")).booleanValue();
		m_cachedMemoryLength				= ((Integer) pHash.get("DP_CACHED_MEMORY_LENGTH")).intValue();
		m_hasBody										= ((Boolean) pHash.get("DP_HAS_BODY")).booleanValue();
		m_hasID											= ((Boolean) pHash.get("DP_HAS_ID")).booleanValue();
		m_hasSideband								= ((Boolean) pHash.get("DP_HAS_SIDEBAND")).booleanValue();
		m_idHigh										= ((Long) pHash.get("DP_ID_HIGH")).longValue();
		m_idLow											= ((Long) pHash.get("DP_ID_LOW")).longValue();
		m_isEncrypted								= ((Boolean) pHash.get("DP_IS_ENCRYPTED")).booleanValue();
		m_isReadOnly								= ((Boolean) pHash.get("DP_IS_READ_ONLY")).booleanValue();
		m_operationMgramLinkedList	= (LinkedList) pHash.get("DP_OPERATION_LINKED_LIST");
		m_operationType							= ((Integer) pHash.get("DP_OPERATION_TYPE")).intValue();
		m_padArray									= (byte[]) pHash.get("DP_PAD_ARRAY");
		m_replyPrio									= ((Integer) pHash.get("DP_REPLY_PRIO")).intValue();
		m_requestProtection					= ((Byte) pHash.get("DP_REQUEST_PROTECTION")).byteValue();
		m_sidebandData							= (ISidebandData) pHash.get("DP_SIDEBAND_DATA");
		m_sidebandDataCache					= (byte[]) pHash.get("DP_SIDEBAND_DATA_CACHE");
		m_sidebandProtected					= ((Boolean) pHash.get("DP_SIDEBAND_PROTECTED")).booleanValue();
		m_sourceAddress							= (byte[]) pHash.get("DP_SOURCE_ADDRESS");
		m_trackingNum								= ((Long) pHash.get("DP_TRACKING_NUMBER")).longValue();
		m_txnId											= ((Integer) pHash.get("DP_TXN_ID")).intValue();
		ISubject subj = (ISubject)pHash.get("DP_SUBJECT");
		String	tempStr = null;
		if (subj != null)
		{
			if (subj.isSubjectSet())
			{
				m_hasSubject = true;
				m_subject = subj.getSubjectString();
				m_subjectUTF = subj.getSubjectUTF();
			}
			int[] matchVector;
			// For a reply mgram with tracking, the tracking number is appended as a last element:
			// a three-element vector becomes four.
			if (subj.hasSubjectTracking() && m_mgram.isReply())
			{
				int[] tmpMV = subj.getMatchVector();
				matchVector = new int[tmpMV.length+1];
				System.arraycopy(tmpMV,0,matchVector,0,tmpMV.length);
				matchVector[matchVector.length - 1] = (int)subj.getSubjectTracking();
			}
			else
			{
				matchVector = subj.getMatchVector();
			}
			m_destinationAddress = SubjectUtil.convertMatchVectorToVarFmt(matchVector);
			m_mgram.setDestinationAddressFormat(Mgram.AF_VAR);
		}
		else
		{
			m_mgram.setDestinationAddressFormat(Mgram.AF_NONE);
		}
		subj = (ISubject)pHash.get("DP_REPLY_SUBJECT");
		if (subj != null)
		{
			if (subj.isSubjectSet())
			{
				m_replyString = subj.getSubjectString();
				tempStr = null;
				int[] matchVector;
				// For a request with reply tracking, the tracking number is appended to the reply
				// match vector the same way.
				if (subj.hasSubjectTracking() && m_mgram.isRequest())
				{
					int[] tmpMV = subj.getMatchVector();
					matchVector = new int[tmpMV.length+1];
					System.arraycopy(tmpMV,0,matchVector,0,tmpMV.length);
					matchVector[matchVector.length - 1] = (int)subj.getSubjectTracking();
				}
				else
				{
					matchVector = subj.getMatchVector();
				}
				m_replyAddress = SubjectUtil.convertMatchVectorToVarFmt(matchVector);
				m_raf = Mgram.AF_VAR;
			}
			else
			{
				m_raf = Mgram.AF_NONE;
			}
		}
		else
		{
			m_raf = Mgram.AF_NONE;
		}

		// Make sure it's dirty, so the next time around it gets updated
		m_preBodyDirty = true;	
		// Now update the lengths, so in case somebody else calls the 
		// protected clone they get valid sizes.
		sync();
	}

	/**
	 * A missing class is raised as NoClassDefFoundError, so static initialization fails instead of
	 * going on with a null class.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException except)
		{
			// Will not happen because the class is always there. If it is not
			// -nothing to do
			throw new NoClassDefFoundError(except.getMessage());
		}
	}
}
