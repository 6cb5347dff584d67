/*
 * Payload for nack mgrams that holds nothing but a 6-byte tracking number. The number is kept both
 * as a long and in the m_payload bytes: a stream read fills the bytes and decodes them, the
 * setters encode into the bytes, and output copies or writes those bytes. Accessors that belong
 * only to acks throw, and isSubjectAck reports false.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
* @exclude
* Special payload for Nack mgrams. This payload implements the 
* IAckHandle interface for ACK and NACK payloads.
*/

public final class NackPayload 
	extends Payload 
	implements IAckHandle
{

	/**
	 * Every length, read, write and copy in this class uses this fixed size.
	 */
	public static final int NACK_PAYLOAD_LENGTH = 6;

	private byte []m_payload = new byte[NACK_PAYLOAD_LENGTH];
	private long m_trackingNum; 

	// memSize calculations
	static final int s_nackMemSize = MemoryUtil.estimateBaseSize(
		NackPayload.nackPayloadClass != null
		? NackPayload.nackPayloadClass
		: (NackPayload.nackPayloadClass = loadClass(
			"progress.message.msg.v25.NackPayload")));
	/**
	 * Set by the s_nackMemSize initializer; it is still null when that initializer runs, so the
	 * class is loaded by name at that point.
	 */
	static Class nackPayloadClass;

	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.println("Nacked Tracking Number: " + getTrackingNumber());
		}
	}
	
	public NackPayload(Mgram msg)
	{
		super(msg);
	}

	public int length()
	{
		return NACK_PAYLOAD_LENGTH;
	}

	// memSize calculations
	protected int memoryLength()
	{
		/* 
		 * The length is not calculated; we sync() and then 
		 * add the length of m_payload[] to s_nackMemSize, our class 
		 * size
		 */
		sync();
		// Class base size plus the 6 payload bytes.
		return s_nackMemSize + NACK_PAYLOAD_LENGTH;
	}	

	
	protected boolean isDirty()
	{
		// Always false, because the setters write into the bytes immediately.
		return false;
	}

	protected void initPayloadFromStream(InputStream in, StreamUtilCounter sOut)
		throws IOException, EMgramFormatError
	{
		// Reads exactly 6 bytes; the counter argument is not used.
		StreamUtil.readBytes(in, m_payload, 0, NACK_PAYLOAD_LENGTH);
		m_trackingNum = ArrayUtil.read6ByteLong(m_payload, 0);		
	}

	public byte[] toByteArray()
	{
		sync();
		// Returns a copy, so callers cannot change the internal bytes.
		byte []b = new byte[NACK_PAYLOAD_LENGTH];
		System.arraycopy(m_payload, 0, b, 0, NACK_PAYLOAD_LENGTH);
		return b;
	}

	public Object clone(Mgram cloneMgram)
		throws CloneNotSupportedException
	{
		// The byte array is copied so that the clone and the original do not share it; the clone
		// points at the cloning mgram.
		NackPayload r = (NackPayload)super.clone();
		r.m_mgram = cloneMgram;
		if (m_payload != null)
		{
			r.m_payload = new byte[m_payload.length];
			System.arraycopy(m_payload, 0, r.m_payload, 0, m_payload.length);
		}
		return r;
	}

	protected void sync()
	{
	}

	byte[] getRawPayload()
	{
		sync();
		// Returns the internal array itself, so any change to it alters what writeToStream sends.
		return m_payload;
	}

	public void writeToStream(OutputStream os)
		throws IOException 
	{
		sync();
		os.write(m_payload);
	}

/*************** Ack Payload related Methods **************************/
	
	public void setClientID(long cid)
	{
		// The nack payload has no client ID, error, or subject tracking fields, so these accessors
		// always throw.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public long getClientID()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setErr(short err)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public short getErr()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public boolean isSubjectAck()
	{
		return false;	
	}

	public short getSubjectTracking()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setSubjectTracking(short subTrackingNum)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public long getTrackingNumber()
	{
		return m_trackingNum;
	}

	public void setTrackingNumber(long trackingNum)
	{
		// Updates both the field and the bytes, so that what is written matches getTrackingNumber.
		m_trackingNum = trackingNum;
		setTrackingNumber(m_trackingNum, m_payload);
	}

	/**
	 * Encodes at offset 0 of any buffer, which must hold at least 6 bytes.
	 */
	public static void setTrackingNumber(long trackingNum, byte []payload)
	{
		ArrayUtil.write6ByteLong(payload, 0, trackingNum);
	}

	public IAckHandle getAckHandle()
	{
		return this;
	}

	/** @exclude 
	* This method returns the payload properties to build the payload directly
	* from properties
	*/
	public HashMap getPayloadProperties()
	{
		HashMap hm = new HashMap();
		hm.put("ACK_TRACKING_NUMBER",new Long(m_trackingNum));
		return hm;
	}

	/** @exclude 
	* This method sets the payload properties to build 
	* the payload directly
	*/
	public void setPayloadProperties(HashMap props)
	{
		// The property must be present as a Long; a missing key makes the unboxing throw a
		// NullPointerException.
		m_trackingNum = ((Long)props.get("ACK_TRACKING_NUMBER")).
			longValue();
		setTrackingNumber(m_trackingNum,m_payload);
	}

	static Class loadClass(String s) 
	{
		try 
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException ex) 
		{
			// A failed load surfaces as NoClassDefFoundError during static initialization.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
