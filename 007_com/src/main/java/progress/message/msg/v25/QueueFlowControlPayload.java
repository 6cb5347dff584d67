package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
 * Payload of one routing byte followed by a UTF-encoded flow destination, used only by mgram types
 * 18 and 19.
 */
public final class QueueFlowControlPayload extends Payload
		implements IQueueFlowControlHandle
{

	/////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////

	public QueueFlowControlPayload(Mgram mgram)
	{
		super(mgram);
	}

	//////////////////////////////////////////////////
	// Abstract method declarations
	//////////////////////////////////////////////////

	static final int s_qfcMemSize =
	 		MemoryUtil.estimateBaseSize(QueueFlowControlPayload.class);
    
    /**
     * Starts true and is only set again by setFlowDestination or property restore; nothing shown
     * clears it.
     */
    protected boolean isDirty()
    {
        return m_isDirty;
    }
    
	protected void initPayloadFromStream(InputStream stream,
					  StreamUtilCounter util)
	     throws IOException, EMgramFormatError
	{
		// Only types 18 and 19 carry this payload; any other type fails with an assertion error.
		switch(m_mgram.getType()) 
		{
		    case 18 :
		    case 19 :
			    // Any positive routing byte counts as routing; zero or a negative byte counts as
			    // not routing.
			    m_isRouting = (StreamUtil.readByte(stream)>0? true:false);
			    m_utfDestination = StreamUtil.readUTFString(stream);
			    m_utfLength = m_utfDestination.length;
			    // The String form is built lazily on the next getFlowDestination call.
			    m_stringDestDirty = true;
			    break;
		    default:
			    throw new EAssertFailure(
			    	prAccessor.getString("INVALID_OPERATION")); 
		}
	}

	protected byte[] toByteArray()
	{
		sync();
		return createPayload(m_isRouting, m_utfDestination, m_utfLength);
	}

    protected void sync()
    { }

	public void writeToStream(OutputStream stream) throws IOException
	{
        sync();
		stream.write(m_isRouting ? 1 : 0);
		// Only the first m_utfLength bytes are written, so the array may be longer than the
		// destination.
		stream.write(m_utfDestination, 0, m_utfLength);
	}

	/**
	 * One routing byte plus the destination bytes; a 10-byte destination gives 11.
	 */
	public int length() { return m_utfLength + 1; }

	protected int memoryLength() {
        sync();
		// Counts both the String and the byte array, which may both be held at once.
		return (s_qfcMemSize + (m_stringDestination  == null ? 0 
                                : m_stringDestination.length()) + 
            (m_utfDestination == null ? 0 : m_utfDestination.length));
	}
	
    /////////////////////////////////////////////
    // Static method to create a payload from
    // a routing bit and a flow destination.
    /////////////////////////////////////////////
    public static byte[] createPayload(boolean routing, byte[] utfArray,
                        int utfLength)
    {
        // utfLength must not exceed utfArray.length, or arraycopy throws.
        byte[] payload = new byte[utfLength + 1];
        
        // Fill in the bytes.
        // byte 0 (1 for routing, 0 otherwise)
        payload[0] = (byte)(routing ? 1 : 0);        
        
        // copy the flow destination into it
        System.arraycopy(utfArray, 0, payload, 1, utfLength);
        
        return payload;
    }

	//////////////////////////////////////////
	// Methods for IQueueFlowControlHandle
	//////////////////////////////////////////

	/**
	 * Gets the IQueueFlowControlHandle for this payload.
	 *
	 * @return The IQueueFlowControlHandle.
	 */
	public IQueueFlowControlHandle getQueueFlowControlHandle() { return this; }

	/**
	 * Gets the flow destination for this QUEUE_FLOW_CONTROL
	 * message.
	 *
	 * @return The flow destination in String format.
	 */
	public String getFlowDestination()
	{
	    if(m_stringDestDirty) 
	    {
			try 
			{
			    // Decodes from offset 0 of the whole array, not bounded by m_utfLength.
			    m_stringDestination = StringUtil.UTFToString(m_utfDestination, 0);
			} 
			catch(UTFDataFormatException e) 
			{
				// keep the previous string value
			}
			// Cleared even when decoding failed, so a bad array is not retried until the
			// destination is set again.
			m_stringDestDirty = false;
	    }
	    return m_stringDestination;
	}

	/**
	 * Set the flow destination for this QUEUE_FLOW_CONTROL
	 * message.
	 *
	 * @param destination The flow destination in bytes.
	 * @param destLength The length of flow destination.
	 */
	public void setFlowDestination(byte[] destination, int destLength)
	{
		m_stringDestDirty = true;
		m_isDirty = true;
		// The array is kept by reference; changing it afterwards changes this payload.
		m_utfDestination = destination;
		m_utfLength = destLength;
	}

	/**
	 * Gets the flow routing bit for this QUEUE_FLOW_CONTROL
	 * message.
	 *
	 * @return The routing bit.
	 */
	public boolean getFlowRoutingBit() { return m_isRouting; }

	/**
	 * Set the flow routing bit for this QUEUE_FLOW_CONTROL
	 * message.
	 *
	 * @param routing The routing bit.
	 */
	public void setFlowRoutingBit(boolean routing) { m_isRouting = routing; }

    
    //////////////////////////////////////////////
    // Dump Support
    //////////////////////////////////////////////
	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.print("Flow Destination: " + getFlowDestination());
			log.print("Flow Routing: " + getFlowRoutingBit());
		}
	}

    /**
     * Does serialization of this message including any subXXXX objects. This
     * allows this Map to be passed to setPayloadProperties() without further
     * deserialization.
     * 
     * @return the payload properties
     */
	public HashMap getPayloadProperties()
	{
		HashMap map = new HashMap();
		// "primitive" types
		map.put("QFC_IS_DIRTY", new Boolean(m_isDirty) );
		map.put("QFC_IS_ROUTING", new Boolean(m_isRouting) );
		// important string values
		map.put("QFC_STRING_DESTINATION", m_stringDestination);
		map.put("QFC_STRING_DESTINATION_DIRTY", new Boolean(m_stringDestDirty) );
		// important byte arrays
		map.put("QFC_UTF_DESTINATION", m_utfDestination);
		map.put("QFC_UTF_LENGTH", new Integer(m_utfLength) );
		
		return(map);
	}
	
	/**
	 * Sets all the properties for this message from the map given
	 * 
	 * @param props the payload properties
	 */
	public void setPayloadProperties(HashMap props) 
	{
		// "primitive" types
		m_isDirty = ((Boolean) props.get("QFC_IS_DIRTY") ).booleanValue();
		// All boolean and length keys must be present, since each value is unboxed directly.
		m_isRouting = ((Boolean) props.get("QFC_IS_ROUTING") ).booleanValue();
		// important string values
		m_stringDestination = (String) props.get("QFC_STRING_DESTINATION");
		m_stringDestDirty = ((Boolean) 
			props.get("QFC_STRING_DESTINATION_DIRTY") ).booleanValue();
		// important byte arrays
		m_utfDestination = (byte[]) props.get("QFC_UTF_DESTINATION");
		m_utfLength = ((Integer) props.get("QFC_UTF_LENGTH") ).intValue();
	}

	////////////////////////////////////////
	// Internal Data
	////////////////////////////////////////
	private boolean m_isRouting = false;
	private boolean m_isDirty = true;

	private byte[] m_utfDestination = null;
    private String m_stringDestination = null;
    private boolean m_stringDestDirty = false;
	private int m_utfLength = 0;

}
