package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The payload of a failover status notification (type 21): the state of a fault tolerant
 * broker and the URLs a client reaches it and its standby by.
 *
<pre>
state                         int
list count (2, or 0 if none)  int
[ local URL count, local URLs (UTF), standby URL count, standby URLs (UTF) ]
</pre>
 * The redundant URLs are kept for the summary only; they are not sent.
 */
final class FailoverStatusNotificationPayload extends Payload
	implements IFailoverStatusNotificationHandle
{
	static final int s_fsnPayloadMemSize =
		MemoryUtil.estimateBaseSize(FailoverStatusNotificationPayload.class);

	private static final String[] NO_URLS = new String[0];

	private int m_state;
	private String[] m_urls;
	private String[] m_localURLs;
	private String[] m_standbyURLs;

	/** the serialized form; rebuilt by sync when a field changed */
	private byte[] m_payload = null;
	/**
	 * Starts dirty, so the first length or write builds m_payload; until then it is null.
	 */
	private boolean m_isDirty = true;

	FailoverStatusNotificationPayload(Mgram m)
	{
		super(m);
	}

	protected void dump()
	{
		PrintStream log = SessionConfig.getLog();
		synchronized (log)
		{
			log.println("Failover status: " + summaryString());
		}
	}

	protected boolean isDirty()
	{
		return m_isDirty;
	}

	protected int memoryLength()
	{
		return s_fsnPayloadMemSize + (m_payload != null ? m_payload.length : 0);
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		m_state = StreamUtil.readInt(is);
		// Any positive count means both lists follow. The writer always sends 2.
		if (StreamUtil.readInt(is) > 0)
		{
			m_localURLs = readURLs(is);
			m_standbyURLs = readURLs(is);
		}
		// The serialized form is not kept from the stream but rebuilt from the fields on demand.
		m_isDirty = true;
	}

	private static String[] readURLs(InputStream is) throws IOException
	{
		int count = StreamUtil.readInt(is);
		// A negative count is rejected here instead of failing at array creation.
		if (count < 0)
			throw new IOException("Invalid URL count: " + count);
		String[] urls = new String[count];
		for (int i = 0; i < count; i++)
			urls[i] = StreamUtil.readUTF(is);
		return urls;
	}

	private static void writeURLs(String[] urls, OutputStream os) throws IOException
	{
		if (urls == null)
			urls = NO_URLS;
		StreamUtil.writeInt(urls.length, os);
		for (int i = 0; i < urls.length; i++)
			StreamUtil.writeUTF(urls[i], os);
	}

	protected void syncPayload()
	{
		if (!m_isDirty)
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			StreamUtil.writeInt(m_state, baos);
			// When either list is set, both are written, so the reader always finds two lists.
			// With neither set the form is 8 bytes: state and a count of 0.
			if (m_localURLs != null || m_standbyURLs != null)
			{
				StreamUtil.writeInt(2, baos);
				writeURLs(m_localURLs, baos);
				writeURLs(m_standbyURLs, baos);
			}
			else
				StreamUtil.writeInt(0, baos);
		}
		catch (IOException e)
		{
			// a byte array stream does not fail
			e.printStackTrace();
		}
		m_payload = baos.toByteArray();
		m_isDirty = false;
	}

	protected byte[] toByteArray()
	{
		syncPayload();
		// A copy is returned so the caller cannot change the cached form.
		byte[] result = new byte[m_payload.length];
		System.arraycopy(m_payload, 0, result, 0, m_payload.length);
		return result;
	}

	public void writeToStream(OutputStream os) throws IOException
	{
		syncPayload();
		os.write(m_payload);
	}

	public int length()
	{
		syncPayload();
		return m_payload.length;
	}

	public void setState(int state)
	{
		m_state = state;
		m_isDirty = true;
	}

	public int getState()
	{
		return m_state;
	}

	public String[] getLocalURLs()
	{
		return m_localURLs;
	}

	public String[] getStandbyURLs()
	{
		return m_standbyURLs;
	}

	public void setRedundantURLs(String[] urls)
	{
		// The dirty flag is not set because these URLs are not part of the serialized form.
		m_urls = urls;
	}

	public void setLocalURLs(String[] urls)
	{
		m_localURLs = urls;
		m_isDirty = true;
	}

	public void setStandbyURLs(String[] urls)
	{
		m_standbyURLs = urls;
		m_isDirty = true;
	}

	public String summaryString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("state=").append(m_state);
		appendURLs(sb, ",redundants=", m_urls);
		appendURLs(sb, ",local=", m_localURLs);
		appendURLs(sb, ",standby=", m_standbyURLs);
		return sb.toString();
	}

	private static void appendURLs(StringBuffer sb, String label, String[] urls)
	{
		// Null and empty lists are both left out of the summary.
		if (urls == null || urls.length == 0)
			return;
		sb.append(label);
		for (int i = 0; i < urls.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(urls[i]);
		}
	}

	IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
	{
		return this;
	}
}
