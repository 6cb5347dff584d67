/*
 * Represents a negative acknowledgement whose whole payload is a 6-byte tracking number. The
 * number is held twice: in m_trackingNum and encoded in the m_payload buffer.
 * initPayloadFromStream fills the buffer and decodes it, while setTrackingNumber and
 * setPayloadProperties set the field and re-encode the buffer. Because the setters keep the buffer
 * current, sync does nothing, isDirty is false, and the output methods use the buffer as it
 * stands. Client id, error code and subject tracking are not carried, and their accessors throw
 * EAssertFailure.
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

public final class NackPayload extends Payload implements IAckHandle
{
	/**
	 * Does serialization of this message including any subXXXX objects. This
	 * allows this Map to be passed to setPayloadProperties() without further
	 * deserialization.
	 * 
	 * @return the payload properties
	 */
	public HashMap getPayloadProperties()
	{
		// Only the tracking number is saved; setPayloadProperties rebuilds the buffer from it.
		HashMap map = new HashMap();
		map.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
		return(map);
	}
	
	/**
	 * Sets all the properties for this message based on the contents of the
	 * given map.
	 * 
	 * @param props the payload properties
	 */
	public void setPayloadProperties(HashMap props) 
	{
		// A missing key makes the unboxing throw NullPointerException; the encode step after it
		// keeps m_payload matching the restored number.
		m_trackingNum = ((Long) props.get("ACK_TRACKING_NUMBER")).longValue();
		setTrackingNumber(m_trackingNum, m_payload);
	}
	
	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.println("Nacked Tracking Number: " + getTrackingNumber());
		}
	}

	/////////////////////////////////////////////////
	// Public final data
	/////////////////////////////////////////////////

	public static final int NACK_PAYLOAD_LENGTH = 6;

	/////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////

	public NackPayload(Mgram mgram)
	{
		super(mgram);
	}

	//////////////////////////////////////////////////
	// Abstract method declarations
	//////////////////////////////////////////////////

	public int length() { return NACK_PAYLOAD_LENGTH; }

	/**
	 * Estimated once when the class loads; memoryLength adds the 6 payload bytes to it.
	 */
	static final int s_nackMemSize = 
		MemoryUtil.estimateBaseSize(NackPayload.class);

	protected int memoryLength()
		{ sync(); return (s_nackMemSize + NACK_PAYLOAD_LENGTH); }

	protected boolean isDirty() { return false; }

	public byte[] toByteArray()
	{
		sync();
		// Returns a copy, unlike getRawPayload, which hands out the live buffer.
		byte[] buf = new byte[NACK_PAYLOAD_LENGTH];
		System.arraycopy(m_payload, 0, buf, 0, NACK_PAYLOAD_LENGTH);
		return buf;
	}

	public Object clone(Mgram mgram) throws CloneNotSupportedException
	{
		// The buffer is duplicated so that setTrackingNumber on the clone does not change this
		// payload's bytes; the clone is bound to the given mgram.
		NackPayload that = (NackPayload)super.clone();
		that.m_mgram = mgram;

		if (m_payload != null)
		{
			that.m_payload = new byte[m_payload.length];        
				System.arraycopy(
				 m_payload, 0, that.m_payload, 0, m_payload.length);        
		}

		return that;
	}

	protected void initPayloadFromStream(InputStream stream,
				     StreamUtilCounter util)
	    throws IOException, EMgramFormatError
	{
		// Reads exactly the fixed 6 bytes into the existing buffer and then decodes the number
		// from them, so field and buffer agree afterward.
		StreamUtil.readBytes(stream, m_payload, 0, NACK_PAYLOAD_LENGTH);
		m_trackingNum =
			ArrayUtil.read6ByteLong(m_payload, 0);
	}

    protected void sync()
    { }

 	byte[] getRawPayload()
 	{
 		sync();
 		// The live array is returned, so a caller that writes into it changes what writeToStream
 		// sends but not m_trackingNum.
 		return m_payload;
 	}

	public void writeToStream(OutputStream stream) throws IOException
	{
		sync();
		// Writes the whole buffer, which is NACK_PAYLOAD_LENGTH bytes as allocated here.
		stream.write(m_payload);
	}

	////////////////////////////////////////////////////
	// UnSupported methods
	////////////////////////////////////////////////////
	public void setClientID(long id)
	{ 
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

	////////////////////////////////////////
	// IAckHandle methods
	////////////////////////////////////////

	public boolean isSubjectAck(){ return false; }

	public short getSubjectTracking()
	{ 
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
	}

	public void setSubjectTracking(short clientNum)
	{ 
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION")); 
	}

	private long          m_trackingNum;
	private byte[]        m_payload = new byte[NACK_PAYLOAD_LENGTH];

	public long getTrackingNumber()
	{ 
		return m_trackingNum; 
	}

	public void setTrackingNumber(long num)
	{ 
		m_trackingNum = num;
		setTrackingNumber(num, m_payload); 
	}

    /**
     * Static, so a caller can encode a tracking number into any buffer at offset 0; the instance
     * setter applies it to m_payload.
     */
    public static void setTrackingNumber(long num, byte[] buf)
	{   ArrayUtil.write6ByteLong(buf, 0, num); }

	public IAckHandle getAckHandle() { return this; }
    
}
