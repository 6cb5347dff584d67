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

/**
 * Flow Control Payload. Payload send by a client indicating a subset of service,
 * rather than ignoring service entirely.  The presence or absence of this payload
 * constitutes an on or off indication; the actual payload indicates the minimum priority
 * acceptable as service from its recipient.
 */

final class FlowControlPayload extends Payload implements IFlowControlHandle {

/**
 * FlowControl payload length (1 bytes = uint8).
 */
static final int FLOW_CONTROL_PAYLOAD_LEN = 1;

/**
 * Dump this instance's contents appending them to the Log.
 */
protected void dump() {
    PrintStream log = SessionConfig.getLog();

    // Locking the shared log keeps this line from interleaving with other threads' output.
    synchronized(log) {
        log.println("Min priority: " + m_priority);
    }
}

/**
 * Create a FlowControlPayload for the given Mgram.
 */
public FlowControlPayload(Mgram env) {
    super(env);
}

/**
 * Do we have unwritten concrete fields in cached state.
 * @return false since we always sync eagerly.
 */
protected boolean isDirty() {
    // There is no cached byte form; every output is built from m_priority.
    return false;
}

/**
 * Estimated base memory size of an instance.
 */
static final int s_fcMemSize = MemoryUtil.estimateBaseSize(FlowControlPayload.class);

/**
 * Determine how many bytes of memory it will take to represent this
 * instance in memory.  This is the size of just the outer structure
 * and does not account for referenced structures.
 * @return the number of bytes required in memory to represent this
 * instance.
 */
protected int memoryLength() {
    return s_fcMemSize;
}

/*
 * "Create" or init this particular payload object from the specified stream of
 * bytes, reading the single minimum priority byte.
 * <pre>
 * typedef struct {
 *   uint8 minPriority;
 * } FlowControlPayload.
 * </pre>
 */
protected void initPayloadFromStream(InputStream istream,
                                     StreamUtilCounter counter)
    throws IOException, EMgramFormatError {
    // A single byte is the whole payload, matching FLOW_CONTROL_PAYLOAD_LEN.
    m_priority = StreamUtil.readByte(istream);
}

/**
 * Get a byte array of the payload.
 */
protected byte[] toByteArray() {
    byte[] fcdata = new byte[FLOW_CONTROL_PAYLOAD_LEN];
    // The byte is stored as is; priorities above 127 appear negative as a Java byte but keep the
    // same bits.
    fcdata[0] = m_priority;

    return fcdata;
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
    // OutputStream.write(int) writes only the low 8 bits, so the sign extension of the byte does
    // no harm.
    ostream.write(m_priority);
}

/**
 * Inquire how wide this particular payload is in bytes.
 * @return the number of bytes which this payload occupies.
 */
public int length() {
    return FLOW_CONTROL_PAYLOAD_LEN;
}

/**
 * Get the Minimum Priority, or cutoff under which messages may be ignored.
 * @return an unsigned byte containing the level.
 */
public byte getMinPriority() {
    return m_priority;
}

/**
 * Set a payload's priority to the specified level.
 * @param priority an unsigned byte containing the level.
 */
public void setMinPriority(byte priority) {
    m_priority = priority;
}

/**
 * Directly updates the passed-in byte array.  This should only be used with
 * raw byte arrays when the resulting array is going to be used as a complete
 * payload body.  This method performs no length checking. 
 *  
 * @param priority - The new priority value.
 * @param bytes - Destination byte array.
 */
static void setMinPriority(byte priority, byte[] bytes) {
    // Only index 0 is changed, so the array must have at least one element or
    // ArrayIndexOutOfBoundsException is thrown.
    bytes[0] = priority;
}
 
/*
typedef struct {
  unsigned char minPriority;
} flowControlPayload;
*/


private byte m_priority;

/**
 * Get a reference to the FlowControlHandle, to be used on the receiving side of a
 * Session.
 */
public IFlowControlHandle getFlowControlHandle() {
    // The payload is its own handle, so a priority set through the handle changes this payload.
    return this;
}

/**
 * Return properties of this payload.
 *
 */
public HashMap getPayloadProperties()
{
	HashMap props = new HashMap();

	// This key must match the one read in setPayloadProperties.
	props.put("FC_MIN_PRIORITY",new Byte(m_priority));

	return props;
}
/**
 * Set payload properties of this flow control payload.
 *
 * @param props map of properties
 */
public void setPayloadProperties(HashMap props)
{
	// The value must be a Byte, or the cast fails; a missing key throws NullPointerException.
	m_priority = ((Byte)props.get("FC_MIN_PRIORITY")).byteValue();
}
}
