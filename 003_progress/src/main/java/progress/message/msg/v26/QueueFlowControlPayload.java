package progress.message.msg.v26;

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
 * Implementation of the flow control payload and related "methods"
 *
 */
public final class QueueFlowControlPayload 
    extends Payload
    implements IQueueFlowControlHandle
{
    ////////////////////////////////////////////////////////////////
    // Data Members
    ////////////////////////////////////////////////////////////////

    /** true if the flow control applies to a routing destination */
    private boolean m_isRouting = false; 

    /** the payload has changed */
    private boolean m_isDirty = true;

    /** utf form of the destination */
    private byte[] m_utfDestination = null;

    /** string form of the destination, lazy loaded */
    private String m_stringDestination = null; 

    /** true if the string form must be regenerated from the utf form */
    private boolean m_stringDestDirty = false; 

    /** length of m_utfDestination */
    private int m_utfLength = 0;

    /** static memory usage */
    static final int s_qfcMemSize = MemoryUtil.estimateBaseSize(QueueFlowControlPayload.class);
    
    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////

    /**
     * Construct a QueueFlowControlPayload
     */
    public QueueFlowControlPayload(Mgram m)
    {
        super(m);
    }

    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////

    /**
     * Returns true if this payload has changed and must be regenerated.
     *
     * This occurs if any of the data members have changed
     *
     * @return true if the payload is dirty
     */
    protected boolean isDirty()
    {
        return m_isDirty;
    }

    /**
     * Initialize the QueueFlowControlPayload's data members by reading them
     * from the input stream.
     *
     * @param  is      stream containing the QueueFlowControlPayload data.
     *
     * @throws EMgramFormatError if data cannot be deserialize for some reason
     * @throws IOException  Low-level I/O error reading the stream.
     */
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws EMgramFormatError,
               IOException
    {
        int type = m_mgram.getType();
        switch (type)
        {
        // Only mgram types 18 and 19 carry this payload; any other type is rejected below.
        case 18:
        case 19:
            // Any byte above zero reads as a routing flow; the flag shares the payload's first
            // byte with nothing else.
            m_isRouting = StreamUtil.readByte(is) > 0; 
            // The destination is kept in its wire UTF form; decoding to a String is deferred until
            // getFlowDestination asks for it.
            m_utfDestination = StreamUtil.readUTFString(is); 
            m_utfLength = m_utfDestination.length;
            // Marks the cached String stale so the next getFlowDestination decodes the newly read
            // bytes.
            m_stringDestDirty = true;
            break;
        default:
            // should never get here !
            throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }
    }
    
    /**
     * @return a copy of the internal byte array
     */
    protected byte[] toByteArray()
    {
        sync();
        // Layout is one flag byte followed by the first m_utfLength bytes of the destination, e.g.
        // routing with 5 destination bytes gives a 6 byte array starting with 1.
        return createPayload(m_isRouting, m_utfDestination, m_utfLength);
    }
    
    /**
     * Sync this object
     */
    protected void syncPayload()
    {
        // do nothing
    }
    
    /**
     * Write the QueueFlowControlPayload to the specified output stream.
     *
     * @param os stream to write to.
     *
     * @throws IOException  I/O error using stream.
     */
    public void writeToStream(OutputStream os)
        throws IOException
    {
        sync();
        os.write(m_isRouting ? 1 : 0);
        // Only m_utfLength bytes are written, so the array may be longer than the destination it
        // holds; this matches length() and createPayload.
        os.write(m_utfDestination, 0, m_utfLength);
    }

    /**
     * Return the length of the QueueFlowControlPayload when serialized into a
     * byte array or a stream.
     *
     * @return length in bytes of the QueueFlowControlPayload.
     */
    public int length()
    {
        // a byte and an array
        return m_utfLength + 1;
    }

    /**
     * @return the memory usage of this payload
     */
    protected int memoryLength()
    {
        sync();
        // Counts the decoded String by character count and the UTF array by its full length, not
        // by m_utfLength.
        return s_qfcMemSize + (m_stringDestination == null ? 0 : m_stringDestination.length()) +
            (m_utfDestination == null ? 0 : m_utfDestination.length);
    }
    
    /**
     * Create a byte array that contains the input arguments so they can be serialized 
     * directly with no further processing.
     * 
     * @param isRouting the routing flag
     * @param utfDestination a _UTF_ destination
     * @param utfLength number of bytes of utfDestination to use
     * @return a byte array containing the operation
     */
    public static byte[] createPayload(boolean isRouting, byte[] utfDestination, int utfLength)
    {
        // The extra byte holds the routing flag; utfDestination must have at least utfLength bytes
        // or arraycopy throws.
        byte[] result = new byte[utfLength + 1];
        result[0] = isRouting ? (byte)1:(byte)0;
        System.arraycopy(utfDestination, 0, result, 1, utfLength);
        return result;
    }
    
    /**
     * @return the one and only handle to a IQueueFlowControlHandle
     */
    public IQueueFlowControlHandle getQueueFlowControlHandle()
    {
        // The payload itself serves as the handle, so every call returns the same object.
        return this;
    }
    
    /**
     * @return the destination of this payload as a string, decoded lazily from the utf form
     */
    public String getFlowDestination()
    {
        // Decoding happens once per change of the UTF bytes; later calls return the cached String.
        if ( m_stringDestDirty )
        {
            try
            {
                // On a malformed UTF sequence the previous String stays in place and the dirty
                // flag is still cleared, so a bad value is not retried.
                m_stringDestination = StringUtil.UTFToString(m_utfDestination, 0);
            }
            catch (UTFDataFormatException e)
            {
                // ignore 
            }
            m_stringDestDirty = false;
        }
        return m_stringDestination;
    }
    
    /**
     * Set the destination from its utf form
     */
    public void setFlowDestination(byte[] utf, int utfLength)
    {
        // The array is stored as given, not copied, so later changes by the caller show through;
        // only the first utfLength bytes count.
        m_stringDestDirty = true;
        m_isDirty = true;
        m_utfDestination = utf;
        m_utfLength = utfLength;
    }
    
    /**
     * @return true if payload is applied to routing destination
     */
    public boolean getFlowRoutingBit()
    {
        return m_isRouting;
    }

    /**
     * Enable routing version. Once routing version is set this 
     * flag cannot be flipped back to non routing
     */
    public void setFlowRoutingBit(boolean value)
    {
    	// once set it can only be set again
    	m_isRouting = true;
    }

 /*************** ---- DEBUG ---- ****************/

    /**
     * Dump debugging information about this Mgram.
     */
    protected void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized (log)
        {
            // Uses the getter so a pending UTF decode is done before printing.
            log.print("Flow Destination: " + getFlowDestination());
            log.print("Flow Routing: " + getFlowRoutingBit());
        }
    }
    
    /**
	 * Export payload properties as a map
	 * @return a hash map containing all the fields of this object
	 */
	public HashMap getPayloadProperties(){
		HashMap result = new HashMap();
		result.put("QFC_IS_DIRTY", new Boolean(m_isDirty));
		result.put("QFC_IS_ROUTING", new Boolean(m_isRouting));
		// The cached String is exported as is, possibly stale; the dirty flag exported next tells
		// the reader whether to trust it.
		result.put("QFC_STRING_DESTINATION", m_stringDestination);
		result.put("QFC_STRING_DESTINATION_DIRTY", new Boolean(m_stringDestDirty));
		result.put("QFC_UTF_DESTINATION", m_utfDestination);
		result.put("QFC_UTF_LENGTH", new Integer(m_utfLength));
		return result;
	}
	
	/**
	 * Set payload properties from a properties map
	 * @param map - a map containing all the property values as name value pairs.
	 */
	public void setPayloadProperties(HashMap map){
		// Every key must be present with the right type, otherwise unboxing throws a
		// NullPointerException or a ClassCastException.
		m_isDirty = ((Boolean)map.get("QFC_IS_DIRTY")).booleanValue();
		m_isRouting = ((Boolean)map.get("QFC_IS_ROUTING")).booleanValue();
		m_stringDestination = (String)map.get("QFC_STRING_DESTINATION");
		m_stringDestDirty = ((Boolean)map.get("QFC_STRING_DESTINATION_DIRTY")).booleanValue();
		m_utfDestination = (byte[]) map.get("QFC_UTF_DESTINATION");
		m_utfLength = ((Integer)map.get("QFC_UTF_LENGTH")).intValue();

	}

}
