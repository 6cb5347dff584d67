/*
 * Payload for Mgram types 18 and 19 that carries a routing flag and a destination held as UTF
 * bytes plus a length. On the wire it is one flag byte followed by the first m_utfLength
 * destination bytes, which writeToStream, toByteArray and createPayload all produce in the same
 * layout. Parsing and setFlowDestination fill only the byte form and mark the cached string stale;
 * getFlowDestination decodes it lazily. getPayloadProperties and setPayloadProperties save and
 * restore all six fields under fixed keys.
 */
package progress.message.msg.v25;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.prAccessor;

/**
 * Serves as its own queue flow control handle, so getQueueFlowControlHandle returns this object.
 */
public final class QueueFlowControlPayload extends Payload implements IQueueFlowControlHandle {
	private boolean m_isRouting = false;
	/**
	 * Starts true; only setPayloadProperties can make it false.
	 */
	private boolean m_isDirty = true;
	/**
	 * Only the first m_utfLength bytes count, so the array may be longer than the length; after
	 * parsing the two are equal.
	 */
	private byte[] m_utfDestination = null;
	private String m_stringDestination = null;
	/**
	 * True when the byte form has changed since the string was last decoded.
	 */
	private boolean m_stringDestDirty = false;
	private int m_utfLength = 0;

	public QueueFlowControlPayload(Mgram parent) {
		super(parent);
	}

	protected boolean isDirty() {
		return m_isDirty;
	}

	/**
	 * Initializes this payload based on the contents of the supplied stream
	 * 
	 * @param stream stream supplied to initiate this payload
	 * @param counter stream util counter to track number of bytes read
	 */
	protected void initPayloadFromStream(InputStream stream, StreamUtilCounter counter)
			throws java.io.IOException, progress.message.zclient.EMgramFormatError {
		// Any other message type is rejected. A zero flag byte gives false and a positive one
		// gives true.
		switch (m_mgram.getType()) {
		case 18:
		case 19:
			m_isRouting = (progress.message.util.StreamUtil.readByte(stream) > 0);
			m_utfDestination = progress.message.util.StreamUtil.readUTFString(stream);
			// The length is taken from the whole array read, so writeToStream writes back exactly
			// those bytes.
			m_utfLength = m_utfDestination.length;
			m_stringDestDirty = true;
			return;
		default:
			throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
		}
	}

	// ----------------------------------------------------------------------
	// Create array from individual elements
	// ----------------------------------------------------------------------
	protected byte[] toByteArray() {
		sync();
		return createPayload(m_isRouting, m_utfDestination, m_utfLength);
	}

	/**
	 * Fields are already held in wire form, so there is nothing to flush; the empty override keeps
	 * the base version from throwing.
	 */
	protected void sync() {
	}

	// ----------------------------------------------------------------------
	// Write to stream
	// ----------------------------------------------------------------------
	public void writeToStream(OutputStream stream) throws java.io.IOException {
		sync();
		// Same layout as createPayload: a 10-byte destination yields 11 bytes, matching length() =
		// 1 + 10.
		stream.write(m_isRouting ? 1 : 0);
		stream.write(m_utfDestination, 0, m_utfLength);
	}

	public int length() {
		return 1 + m_utfLength;
	}

	protected int memoryLength() {
		sync();
		// Adds the string's character count and the full array length (not m_utfLength) to the
		// fixed per-instance estimate.
		return s_qfcMemSize
				+ (m_stringDestination == null ? 0 : m_stringDestination.length())
				+ (m_utfDestination == null ? 0 : m_utfDestination.length);
	}

	/**
	 * For length 3 this returns four bytes: the flag followed by destination[0..2]. arraycopy
	 * throws if destination is shorter than length.
	 */
	public static byte[] createPayload(boolean isRouting, byte[] destination, int length) {
		byte[] payload = new byte[length + 1];
		payload[0] = (byte) (isRouting ? 1 : 0);
		System.arraycopy(destination, 0, payload, 1, length);
		return payload;
	}

	// ----------------------------------------------------------------------
	// IQueueFlowControlHandle interface
	// ----------------------------------------------------------------------
	public IQueueFlowControlHandle getQueueFlowControlHandle() {
		return this;
	}

	public String getFlowDestination() {
		// Decodes from offset 0 only when the byte form has changed. If decoding fails, the
		// previous string is kept and the stale flag is still cleared, so no retry happens until
		// the next setFlowDestination.
		if (m_stringDestDirty) {
			try {
				m_stringDestination = progress.message.util.StringUtil.UTFToString(m_utfDestination,
						0);
			} catch (java.io.UTFDataFormatException ex) {
				// invalid UTF data keeps the previous string destination
			}
			m_stringDestDirty = false;
		}
		return m_stringDestination;
	}

	/**
	 * Stores the caller's array reference without copying it, so later changes to that array alter
	 * what is written.
	 */
	public void setFlowDestination(byte[] destination, int utfLength) {
		m_stringDestDirty = true;
		m_isDirty = true;
		m_utfDestination = destination;
		m_utfLength = utfLength;
	}

	public boolean getFlowRoutingBit() {
		return m_isRouting;
	}

	public void setFlowRoutingBit(boolean isRouting) {
		m_isRouting = isRouting;
	}

	protected void dump() {
		java.io.PrintStream ps = progress.message.zclient.SessionConfig.getLog();
		// Locking the shared log stream keeps the two lines of a dump together when threads dump
		// at the same time; getFlowDestination may decode first.
		synchronized (ps) {
			ps.print("Flow Destination: " + getFlowDestination());
			ps.print("Flow Routing: " + getFlowRoutingBit());
		}
	}

	public HashMap getPayloadProperties() {
		HashMap props = new HashMap();
		props.put("QFC_IS_DIRTY", new Boolean(m_isDirty));
		props.put("QFC_IS_ROUTING", new Boolean(m_isRouting));
		// The stored string is the raw field and may be stale; the stale flag saved alongside it
		// lets the restored payload decode again on demand.
		props.put("QFC_STRING_DESTINATION", m_stringDestination);
		props.put("QFC_STRING_DESTINATION_DIRTY", new Boolean(m_stringDestDirty));
		props.put("QFC_UTF_DESTINATION", m_utfDestination);
		props.put("QFC_UTF_LENGTH", new Integer(m_utfLength));
		return props;
	}

	public void setPayloadProperties(HashMap props) {
		// Expects every key written by getPayloadProperties; a missing Boolean or Integer entry
		// causes a NullPointerException on unboxing.
		m_isDirty = ((Boolean) props.get("QFC_IS_DIRTY")).booleanValue();
		m_isRouting = ((Boolean) props.get("QFC_IS_ROUTING")).booleanValue();
		m_stringDestination = (String) props.get("QFC_STRING_DESTINATION");
		m_stringDestDirty = ((Boolean) props.get("QFC_STRING_DESTINATION_DIRTY")).booleanValue();
		m_utfDestination = (byte[]) props.get("QFC_UTF_DESTINATION");
		m_utfLength = ((Integer) props.get("QFC_UTF_LENGTH")).intValue();
	}

	/**
	 * Computed once during class initialization. Static fields initialize in textual order, so
	 * queueFlowControlPayloadClass is still null here, and the name lookup always runs and fills
	 * that cache.
	 */
	final static int s_qfcMemSize = progress.message.util.MemoryUtil.estimateBaseSize(
			QueueFlowControlPayload.queueFlowControlPayloadClass == null
					? (QueueFlowControlPayload.queueFlowControlPayloadClass = classForName(
							"progress.message.msg.v25.QueueFlowControlPayload"))
					: QueueFlowControlPayload.queueFlowControlPayloadClass);

	// cached class looked up by name for the memory size estimate
	static Class queueFlowControlPayloadClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, which lets it be called
	 * inside the static initializer above.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
