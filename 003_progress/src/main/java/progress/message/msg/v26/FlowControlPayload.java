package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The payload of a flow control mgram (type 6): one byte, the lowest priority the receiver
 * still accepts.
 */
final class FlowControlPayload extends Payload implements IFlowControlHandle
{
	/**
	 * Fixed size: the payload is only the priority byte, whatever its value.
	 */
	static final int FLOW_CONTROL_PAYLOAD_LEN = 1;

	/**
	 * The priority is a field of this object, so the base size already covers it and memoryLength
	 * adds nothing.
	 */
	static final int s_fcMemSize = MemoryUtil.estimateBaseSize(FlowControlPayload.class);

	private byte m_priority;

	FlowControlPayload(Mgram m)
	{
		super(m);
	}

	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.println("Min priority: " + m_priority);
		}
	}

	/**
	 * The byte is written directly, so there is no cached form to go stale.
	 */
	protected boolean isDirty()
	{
		return false;
	}

	protected int memoryLength()
	{
		return s_fcMemSize;
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		m_priority = StreamUtil.readByte(is);
	}

	protected byte[] toByteArray()
	{
		return new byte[] { m_priority };
	}

	public void writeToStream(OutputStream os) throws IOException
	{
		// OutputStream.write(int) writes the low 8 bits, so the byte goes out unchanged, negative
		// values included.
		os.write(m_priority);
	}

	public int length()
	{
		return FLOW_CONTROL_PAYLOAD_LEN;
	}

	public byte getMinPriority()
	{
		return m_priority;
	}

	public void setMinPriority(byte priority)
	{
		m_priority = priority;
	}

	/**
	 * Sets the priority in a serialized flow control payload (a template copy), at offset 0.
	 */
	static void setMinPriority(byte priority, byte[] buffer)
	{
		// The buffer must hold at least one byte; the priority is the whole payload, hence offset
		// 0.
		buffer[0] = priority;
	}

	IFlowControlHandle getFlowControlHandle()
	{
		return this;
	}
}
