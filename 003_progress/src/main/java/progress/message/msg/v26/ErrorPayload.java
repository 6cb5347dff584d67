package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IErrorHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * A payload carrying an error code and additional error info.
 */
final
class ErrorPayload extends Payload 
	implements IErrorHandle {

	/**
	 * Wire size is two 4-byte ints: the error code, then the additional info.
	 */
	private static final int ERROR_PAYLOAD_LEN = 8;
	private int m_errCode;
	private int m_errInfo;

	static final int s_errPayloadMemSize = 
		MemoryUtil.estimateBaseSize(ErrorPayload.class);
	
	protected void dump(){
		PrintStream	log	= SessionConfig.getLog();
		synchronized(log){
			log.println("Error Code: " + getErrCode());
			log.println("Error Info: " + getErrInfo());
		}
	}
	
	/**
	 * creates a new ErrorPayload
	 */
	public 
	ErrorPayload(Mgram m){
		super(m);
	}

	/**
	 * gets a boolean value indicating whether the payload is dirty or not.
	 */
	protected boolean isDirty(){
		// Always false, because there is no cached byte form to go stale; each serialization
		// writes the fields directly.
		return false;
	}
	
	/**
	 * gets the in-memory length of the payload
	 * @return int with the amount of memory occupied by the fields of this payload.
	 */
	protected int memoryLength(){
		return s_errPayloadMemSize;
	}

	/**
	 * used to initialize the payload information from a stream.
	 * @InputStream the source stream
	 * @StreamUtilCounter a byte counter for the stream.
	 */
	protected void initPayloadFromStream(InputStream is, 
		StreamUtilCounter sc) throws IOException, EMgramFormatError {

		// The read order must match toByteArray and writeToStream: error code first, then info.
		m_errCode	= StreamUtil.readInt(is);
		m_errInfo	= StreamUtil.readInt(is);
	}		

	/**
	 * returns a byte array with the payload content.
	 * return the payload as a byte array.
	 */
	protected byte[] toByteArray(){
		byte result[] = new byte[ERROR_PAYLOAD_LEN];
		// Offsets 0 and 4 give the 8-byte layout: the code in bytes 0-3 and the info in bytes 4-7.
		ArrayUtil.writeInt(result,0,m_errCode);
		ArrayUtil.writeInt(result,4,m_errInfo);
		return result;
	}
	
	/**
	 * a dummy function for errorPayload.
	 */			
	protected void sync(){
	}		
	
	/**
	 * writeToStream
	 * writes the payload to a stream 
	 * @param OutputStream stream where the payload will be written.
	 */
	public
	void writeToStream(OutputStream OS) throws IOException {
		StreamUtil.writeInt(m_errCode,OS);
		StreamUtil.writeInt(m_errInfo,OS);
	}	
	
	/**
	 * gets the length of the payload
	 */			
	public
	int length(){
		return ERROR_PAYLOAD_LEN;
	}			


    /** 
     * sets the additional info within the payload.
     * @param Additional info
     */
    public
    void setErrInfo(int errInfo){
    	m_errInfo = errInfo;
    }
    
    /** 
     * gets the additional info from the payload.
     * @return additional info.
     */
    public
    int getErrInfo(){
    	return m_errInfo;
    }
    

    /** 
     * sets the error code within the payload.
     * @param Error Code
     */			
    public
    void setErrCode(int errCode){
    	m_errCode = errCode;
    }
    
    /** 
     * gets the error code within the payload.
     * @return error code
     */			
    public
    int getErrCode(){
    	return m_errCode;
    }
    
	/**
	 * gets an interface handle for the ErrorPayload.
	 * @return IErrorHandle an interface handle for the ErrorPayload.
	 */
	public
	IErrorHandle getErrorHandle(){
		return this;
	}	

	/**
	 * getPayloadProperties
	 * Returns the payload fields as a property map.
	 */	
	public HashMap getPayloadProperties(){
		HashMap result = new HashMap();
		
		// The keys must match those read in setPayloadProperties.
		result.put("ERR_CODE", new Integer(m_errCode));	
		result.put("ERR_INFO", new Integer(m_errInfo));	
		return result;
	}
	
	/**
	 * setPayloadProperties
	 * Restores the payload fields from a property map.
	 */	
	public void setPayloadProperties(HashMap map){
		// Both keys must be present as Integer, as getPayloadProperties stores them. A missing key
		// throws NullPointerException on intValue().
		m_errCode	= ((Integer)map.get("ERR_CODE")).intValue();
		m_errInfo	= ((Integer)map.get("ERR_INFO")).intValue();
	}

}
