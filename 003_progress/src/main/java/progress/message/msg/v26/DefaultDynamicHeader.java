package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/*
 * This object models the plain dynamic portion of a v26 mgram.
 *
<pre>
[ has subject (1 byte) subject (serialized) ]   only for subject format 4
Message length
( 4 bytes )
</pre>
 *
 * The message length is always the last field, so a secure header that caches this header's
 * bytes, and DefaultDynamicHeader.setMessageLength(int, byte[]), find it in the last four bytes.
 **/
public final class DefaultDynamicHeader extends DynamicHeader
{
	/**
	 * This estimate leaves out the subject; memoryLength adds the subject's own size.
	 */
	static final int s_dhMemSize = MemoryUtil.estimateBaseSize(DefaultDynamicHeader.class);

	private static final int MESSAGE_LENGTH_LEN = 4;

	/** subject format whose subject is kept in the dynamic header */
	private static final int SUBJECT_IN_HEADER_FORMAT = 4;

	private int m_messageLen = 0;

	private ISubject m_subject = null;

	public DefaultDynamicHeader(Mgram mgram)
	{
		super(mgram);
	}

	void dump()
	{
		PrintStream log = SessionConfig.getLog();

		synchronized (log)
		{
			if (m_subject != null)
				log.println("Subject: " + m_subject.getSubjectString());
			log.println("Message Length: " + getMessageLength());
		}
	}

	/**
	 * The subject is shared with the copy; subjects are replaced, not changed, by the mgram.
	 */
	public Object clone(Mgram newOwner) throws CloneNotSupportedException
	{
		return super.clone(newOwner);
	}

	public Object protectedClone(Mgram newOwner) throws CloneNotSupportedException
	{
		// super.clone shares the subject. A protected clone gives the copy the subject's
		// protectedClone instead.
		DefaultDynamicHeader dh = (DefaultDynamicHeader)super.clone(newOwner);
		if (m_subject != null)
			dh.m_subject = m_subject.protectedClone();
		return dh;
	}

	/**
	 * A default dynamic header has nothing to protect.
	 */
	void protect() { }

	/**
	 * @return true when the owning mgram keeps its subject in this header
	 */
	private boolean carriesSubject()
	{
		// A header with no owning mgram never reads, writes or counts a subject.
		return m_mgram != null && m_mgram.getSubjectFormat() == SUBJECT_IN_HEADER_FORMAT;
	}

	void initDynamicHeaderFromStream(InputStream is, IMessageProtection mp, ClientSecurityContext csc)
		throws IOException
	{
		// The subject is cleared first, so a reused header does not keep a subject the stream does
		// not carry.
		m_subject = null;
		// The presence byte exists only for subject format 4. The short-circuit means no byte is
		// read for other formats.
		if (carriesSubject() && StreamUtil.readBoolean(is))
			m_subject = Subject.createFromStream(is);
		m_messageLen = StreamUtil.readInt(is);
		m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
	}

	public int getMessageLength()
	{
		// Once the payload is expanded, the length comes from the payload
		if (m_mgram != null && m_mgram.getStatus() >= 3)
			m_messageLen = m_mgram.getPayloadLength();
		return m_messageLen;
	}

	public void setMessageLength(int len)
	{
		m_messageLen = len;
	}

	/**
	 * Writes the length into the serialized form of a header (its last four bytes).
	 */
	public static void setMessageLength(int length, byte[] data)
	{
		// The array must be a whole serialized header. For example, a 25-byte header gets the
		// length at offsets 21 to 24.
		ArrayUtil.writeInt(data, data.length - MESSAGE_LENGTH_LEN, length);
	}

	public ISubject getSubject()
	{
		return m_subject;
	}

	public void setSubject(ISubject subject)
	{
		m_subject = subject;
	}

	public byte[] toByteArray()
	{
		// There is no delivery context here, so the subject is unfiltered and length() sizes the
		// buffer exactly.
		EnhancedByteArrayOutputStream bos = new EnhancedByteArrayOutputStream(length());
		try
		{
			writeToStream(bos, (MgramDeliveryContext)null);
		}
		catch (IOException e)
		{
			// a byte array stream does not fail
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	int length()
	{
		// For example, format 4 with a 20-byte subject gives 4 + 1 + 20 = 25. Format 4 with no
		// subject gives 5, and other formats give 4.
		int length = MESSAGE_LENGTH_LEN;
		if (carriesSubject())
			length += 1 + (m_subject != null ? m_subject.getSerializedLength() : 0);
		return length;
	}

	int memoryLength()
	{
		return s_dhMemSize + (m_subject != null ? m_subject.memoryLength() : 0);
	}

	void saveMemory()
	{
		if (m_subject != null)
			m_subject.saveMemory();
	}

	/**
	 * Writes the header; with a delivery context that has a subject filter only the part of the
	 * subject that the receiver subscribed to is written.
	 */
	void writeToStream(OutputStream os, MgramDeliveryContext ctx)
		throws IOException
	{
		if (carriesSubject())
		{
			ISubject subject = m_subject;
			// The filter may return null, and the subject is then written as absent. length()
			// still counts the unfiltered subject.
			if (subject != null && ctx != null && ctx.subjectFilter != null)
				subject = ctx.subjectFilter.filter(subject);
			StreamUtil.writeBoolean(subject != null, os);
			if (subject != null)
				subject.writeToStream(os);
		}
		// getMessageLength is used so that an expanded payload's current length is written. The
		// length must stay the last field.
		StreamUtil.writeInt(getMessageLength(), os);
	}

	void writeToStream(OutputStream os, IMessageProtection nada, MgramDeliveryContext ctx)
		throws IOException
	{
		writeToStream(os, ctx);
	}

	public void writeToStream(OutputStream os, IMessageProtection nada,
		byte[] nada2, byte[] nada3, MgramDeliveryContext ctx)
		throws IOException
	{
		writeToStream(os, ctx);
	}

	/**
	 * No serialized form is cached, so there is never anything to bring up to date.
	 */
	boolean isDirty() { return false; }

	DynamicHeader getSecureDynamicHeader(IMessageProtection messageProtection)
	{
		// The secure header wraps this header, not a copy of it.
		return new SecureDynamicHeader(messageProtection, this);
	}

	DynamicHeader getNonSecureDynamicHeader() { return this; }
}
