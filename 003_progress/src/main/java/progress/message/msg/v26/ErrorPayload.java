package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IErrorHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The payload of an error mgram (type -1): the error code, then additional error info, each a
 * 4-byte int.
 */
final class ErrorPayload extends Payload implements IErrorHandle
{
	/**
	 * Two 4-byte ints. length, toByteArray and writeToStream must all agree on this size and
	 * order.
	 */
	private static final int ERROR_PAYLOAD_LEN = 8;

	static final int s_errPayloadMemSize = MemoryUtil.estimateBaseSize(ErrorPayload.class);

	private int m_errCode;
	private int m_errInfo;

	ErrorPayload(Mgram m)
	{
		super(m);
	}

	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.println("Error Code: " + m_errCode);
			log.println("Error Info: " + m_errInfo);
		}
	}

	/**
	 * The fields are written directly, so there is no cached form to go stale.
	 */
	protected boolean isDirty()
	{
		return false;
	}

	protected int memoryLength()
	{
		// The payload holds no buffer, so its size never varies.
		return s_errPayloadMemSize;
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		// The code is read before the info, matching the order of both writers.
		m_errCode = StreamUtil.readInt(is);
		m_errInfo = StreamUtil.readInt(is);
	}

	protected byte[] toByteArray()
	{
		byte[] result = new byte[ERROR_PAYLOAD_LEN];
		ArrayUtil.writeInt(result, 0, m_errCode);
		// The info starts at offset 4, right after the 4-byte code.
		ArrayUtil.writeInt(result, 4, m_errInfo);
		return result;
	}

	public void writeToStream(OutputStream os) throws IOException
	{
		StreamUtil.writeInt(m_errCode, os);
		StreamUtil.writeInt(m_errInfo, os);
	}

	public int length()
	{
		return ERROR_PAYLOAD_LEN;
	}

	public int getErrCode()
	{
		return m_errCode;
	}

	public void setErrCode(int errCode)
	{
		m_errCode = errCode;
	}

	public int getErrInfo()
	{
		return m_errInfo;
	}

	public void setErrInfo(int errInfo)
	{
		m_errInfo = errInfo;
	}

	IErrorHandle getErrorHandle()
	{
		return this;
	}
}
