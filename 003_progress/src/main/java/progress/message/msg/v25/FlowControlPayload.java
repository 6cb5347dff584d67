package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

final
class FlowControlPayload extends Payload 
	implements IFlowControlHandle {
	/**
	 * The payload is a single byte holding the minimum priority.
	 */
	static final int FLOW_CONTROL_PAYLOAD_LEN = 1;
	private byte m_priority;
	
	static final int s_fcMemSize = 
		MemoryUtil.estimateBaseSize(FlowControlPayload.class);
	
	protected void dump(){
		PrintStream	log	= SessionConfig.getLog();
		synchronized(log){
			log.println("Min priority: " + m_priority);	
		}
	}
	
	/**
	 * creates a new FlowControlPayload
	 */
	public 
	FlowControlPayload(Mgram m){
		super(m);
	}

	/**
	 * Always false, because there is no cached byte form; the byte is written directly.
	 */
	protected boolean isDirty(){
		return false;
	}
	/**
	 * memoryLength
	 * return the memory footprint of this payload
	 */
	protected int memoryLength(){
		return s_fcMemSize;
	}
	
	/**
	 * initialize the payload information from a stream.
	 * @InputStream the source stream
	 * @StreamUtilCounter a byte counter for the stream.
	 */
	protected void initPayloadFromStream(InputStream is, 
		StreamUtilCounter sc) throws IOException, EMgramFormatError {
		m_priority  = StreamUtil.readByte(is);
	}
	
	/**
	 * return the payload as a byte array.
	 * @return the payload in a byte array.
	 */
	protected byte[] toByteArray(){
		byte result[] = new byte[FLOW_CONTROL_PAYLOAD_LEN];
		result[0] = m_priority;
		return result;
	}
	
	/**
	 * sync the payload; nothing to do for this payload.
	 */		
	protected void sync(){
	
	}
	
	public
	void writeToStream(OutputStream OS) throws IOException {
		// OutputStream.write(int) writes the low 8 bits, which is exactly the priority byte.
		OS.write(m_priority);
	}	
	
	public
	int length(){
		return FLOW_CONTROL_PAYLOAD_LEN;
	}			


    /** 
     * gets the minimum priority value from the payload
     */
    public
    byte getMinPriority(){
    	return m_priority;
    }
    
    /** 
     * sets the minimum priority in the payload.
     */
    public
    void setMinPriority(byte priority){
    	m_priority = priority;
    }
    
    /** 
     * setMinPriority
     * sets the priority on a byte array.
     * @param priority new priority to insert into message.
     * @param buffer array containing message to set priority on.
     */
    static
    void setMinPriority(byte priority, byte[] buffer){
    	// The priority sits at offset 0 of the serialized payload, so a buffer can be patched
    	// without parsing it. The buffer must hold at least one byte.
    	buffer[0] = priority;
    }
	    
	/**
	 * gets an interface handle for the FlowControlPayload.
	 */
	public
	IFlowControlHandle getFlowControlHandle(){
		return this;
	}
	/**
	 * getPayloadProperties
	 * Returns the payload fields as a property map.
	 */	
	public HashMap getPayloadProperties(){
		HashMap result = new HashMap();
		result.put("FC_MIN_PRIORITY", new Byte(m_priority));	
		return result;
	}
	
	/**
	 * setPayloadProperties
	 * Restores the payload fields from a property map.
	 */	
	public void setPayloadProperties(HashMap map){
		// The key must be present as a Byte, as getPayloadProperties stores it. Otherwise unboxing
		// throws.
		m_priority	= ((Byte)map.get("FC_MIN_PRIORITY")).byteValue();
	}
}
