package progress.message.msg.v25;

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
 * Error Payload. Payload returned after the failure of an operation.
 * <pre>
 * typedef struct {
 *   int32 err_code;
 *   int32 err_info;
 * } ErrorPayload;
 * </pre>
 */
final class ErrorPayload extends Payload implements IErrorHandle{

/**
 * Error payload length (8 bytes = len(uint32) + len(uint32)).
 */
private static final int ERROR_PAYLOAD_LEN = 8;

/**
 * Dump this instance's contents appending them to the Log.
 */
protected void dump() {
    PrintStream log = SessionConfig.getLog();

    // Locking the shared log keeps the two lines together when other threads dump at the same
    // time.
    synchronized(log) {
        log.println("Error Code: " + getErrCode());
        log.println("Error Info: " + getErrInfo());
    }
}

/**
 * Create an ErrorPayload for the given Mgram.
 */
public ErrorPayload(Mgram env) {
    super(env);
}

/**
 * Do we have unwritten concrete fields in cached state.
 * @return false since we always sync eagerly.
 */
protected boolean isDirty() {
    // Both fields are written straight from the ints on every write, so there is no cached byte
    // form that could go stale.
    return false;
}

/**
 * Estimated base memory size of an instance.
 */
static final int s_errPayloadMemSize = MemoryUtil.estimateBaseSize(ErrorPayload.class);

/**
 * Determine how many bytes of memory it will take to represent this
 * instance in memory.  This is the size of just the outer structure
 * and does not account for referenced structures.
 * @return the number of bytes required in memory to represent this
 * instance.
 */
protected int memoryLength() {
    return s_errPayloadMemSize;
}

/*
 * "Create" or init this particular payload object from the specified stream of
 * bytes, reading the error code followed by the error info.
 * <pre>
 * typedef struct {
 *   int32 err_code;
 *   int32 err_info;
 * } ErrorPayload.
 * </pre>
 */
protected void initPayloadFromStream(InputStream istream,
				     StreamUtilCounter counter)
    throws IOException, EMgramFormatError {
    // Code is read before info; this order must match writeToStream and toByteArray or the two
    // values swap on the receiving side.
    m_errCode = StreamUtil.readInt(istream);
    m_errInfo = StreamUtil.readInt(istream);
}

/**
 * Get a byte array of the payload.
 */
protected byte[] toByteArray() {
    // Layout is big-endian-agnostic here: code occupies bytes 0 to 3 and info bytes 4 to 7, so the
    // 8-byte array matches the order that writeToStream and initPayloadFromStream use.
    byte[] errdata = new byte[ERROR_PAYLOAD_LEN];
    ArrayUtil.writeInt(errdata, 0, m_errCode);
    ArrayUtil.writeInt(errdata, 4, m_errInfo);

    return errdata;
}

/**
 * Rebuild the byte array representation of this payload from its
 * in-memory state.
 */
protected void sync() { }

/**
 * Write this mgram/payload to the specified stream.
 */
public void writeToStream(OutputStream ostream) throws IOException {
    // Always writes exactly ERROR_PAYLOAD_LEN bytes, which keeps length() in step with what goes
    // on the wire.
    StreamUtil.writeInt(m_errCode, ostream);
    StreamUtil.writeInt(m_errInfo, ostream);
}

/**
 * Inquire how wide this particular payload is in bytes.
 * @return the number of bytes which this payload occupies.
 */
public int length() {
    return ERROR_PAYLOAD_LEN;
}
 
/**
 * Set the Error Info
 */
public void setErrInfo(int errInfo) {
    m_errInfo = errInfo; 
}

/**
 * Get the Error Info
 */
public int getErrInfo() {
    return m_errInfo; 
}

/**
 * Set the Error Code
 */
public void setErrCode(int errCode) {
    m_errCode = errCode; 
}

/**
 * Get the Error Code.
 */
public int getErrCode() {
    return m_errCode; 
}
 
/*
typedef struct {
  int32 err_code;
  int32 err_info;
} ErrorPayload;
*/

private int m_errCode;
private int m_errInfo;


/**
 * Get a reference to the ErrorHandle, to be used on the receiving side of a
 * Session.
 */
public IErrorHandle getErrorHandle() {
    // The payload is its own handle, so changes made through the handle change this payload.
    return this;
}

/**
 * Return properties of this payload.
 *
 */
public HashMap getPayloadProperties()
{
	HashMap props = new HashMap();

	// These keys must match the ones read back in setPayloadProperties.
	props.put("ERR_CODE",new Integer(m_errCode));
	props.put("ERR_INFO",new Integer(m_errInfo));

	return props;
}
/**
 * Set payload properties of this error payload.
 *
 * @param props map of properties
 */
public void setPayloadProperties(HashMap props)
{
	// Both keys must be present with Integer values, or unboxing throws NullPointerException or
	// ClassCastException.
	m_errCode = ((Integer)props.get("ERR_CODE")).intValue();
	m_errInfo = ((Integer)props.get("ERR_INFO")).intValue();
}

}
