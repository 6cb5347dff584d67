/*
 * Holds a read-only queue flow-control payload: a routing flag and a destination name, read from a
 * stream for Mgram types 18 and 19. The destination is kept both as raw UTF bytes and as a decoded
 * String. sync packs the flag byte and the UTF bytes into a cached buffer, which toByteArray
 * copies and writeToStream writes; both setters refuse.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

final class QueueFlowControlPayload 
	extends Payload 
	implements IQueueFlowControlHandle {

	private boolean m_isRouting = false;
	private boolean m_isDirty = true;
	private byte[] m_payload = null;
	
	/**
	 * Must be filled by initPayloadFromStream before sync, length, toByteArray or writeToStream,
	 * since each of them dereferences it.
	 */
	private byte[] m_utfDestination = null;
	private String m_stringDestination = null;
	
	public QueueFlowControlPayload(Mgram m) {
		super(m);
	}
	
	void initPayloadFromStream(InputStream is) 
		throws IOException, EMgramFormatError {
		int type = m_mgram.getType();
		switch (type) {
		case 18:
		case 19:
			// A positive byte marks the destination as routing.
			m_isRouting = StreamUtil.readByte(is) > 0;
			m_utfDestination = StreamUtil.readUTFString(is);
			m_stringDestination = StringUtil.UTFToString(m_utfDestination, 0);
			m_isDirty = true;
			break;
		default:
			throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
		}
	}
	
	byte[] toByteArray() {
		sync();
		// Returns a copy so callers can't alter the cached buffer that later writes reuse.
		byte[] result = new byte[m_payload.length];
		System.arraycopy(m_payload, 0, result, 0, m_payload.length);
		return result;
	}
	
	void sync() {
		if (m_isDirty) {
			m_payload = new byte[m_utfDestination.length + 1];
			m_payload[0] = (byte)(m_isRouting ? 1 : 0);
			System.arraycopy(m_utfDestination, 0, m_payload, 1, 
							 m_utfDestination.length);
			m_isDirty = false;
		}
	}
	
	void writeToStream(OutputStream os) 
		throws IOException {
		sync();
		os.write(m_payload);
	}
	
	/**
	 * Computed from the fields rather than the cache; for example, a 7-byte UTF destination gives
	 * 8 once the flag byte is added.
	 */
	public int length() {
		return m_utfDestination.length + 1;
	}

	public IQueueFlowControlHandle getQueueFlowControlHandle() {
		return this;
	}
	
	public String getFlowDestination() {
		return m_stringDestination;
	}

	public boolean getFlowRoutingBit() {
		return m_isRouting;
	}

	public void setFlowDestination(byte[] utf, int utfLength) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setFlowRoutingBit(boolean value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
}
