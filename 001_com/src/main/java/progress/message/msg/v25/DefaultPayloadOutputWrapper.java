/*
 * Lets code fill a payload body through ObjectOutput calls, with the payload kept pointing at the
 * bytes written so far after every single write. Primitive writes go through a DataOutputStream
 * into a byte array stream whose internal buffer is exposed. Objects, allowed only inside the
 * broker, are serialized into a second byte array stream, and their new bytes are appended to the
 * first before each hand-off to the payload. close ends the process by giving the payload an
 * exact-size copy of the body.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public class DefaultPayloadOutputWrapper implements ObjectOutput
{
	public DefaultPayloadOutputWrapper(DefaultPayload pay) {
		m_pay = pay;
		m_baos = new SneakyByteArrayOutputStream(this);
		m_os = new DataOutputStream(m_baos);
	}
	
	public void flush() throws IOException
	{
		synchronizeUnderlyingByteArrayReference();
	}
	
	public void synchronizeUnderlyingByteArrayReference()
	throws IOException
	{
		/*
		 * See if we're using ObjectOutputStream. If we are,
		 * get those bytes and put them into the m_baos array.
		 */
		if (m_obaos != null) {
			m_oos.flush();
			byte[] nb = m_obaos.toByteArray();
			// Copies only the object bytes not yet appended: if the object stream held 30 bytes
			// and all 30 were copied, a new 10-byte object makes nb.length 40 and l 10, written
			// from offset 30.
			int l = nb.length - m_oboasPos;
			m_baos.write(nb, m_oboasPos, l);
			m_oboasPos = nb.length;
		}
		
		m_os.flush();
		
		// The internal buffer is passed without copying, together with size(), because its
		// capacity usually exceeds the bytes written; it is fetched again on each call because
		// ByteArrayOutputStream swaps in a larger array when it grows.
		byte[] b = m_baos.getUnderlyingByteArray();
		int l = m_baos.size();
		m_pay.setBody(b, l);
	}
	
	public void writeShort(int v) throws IOException
	{
		m_os.writeShort(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeShort(short v) throws IOException
	{
		m_os.writeShort((int)v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeInt(int v) throws IOException
	{
		m_os.writeInt(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeLong(long v) throws IOException
	{
		m_os.writeLong(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void write(int b) throws IOException
	{
		m_os.write(b);
		synchronizeUnderlyingByteArrayReference();
	}

	public void write(byte[] b) throws IOException
	{
		m_os.write(b);
		synchronizeUnderlyingByteArrayReference();
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		m_os.write(b, off, len);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeBoolean(boolean v) throws IOException
	{
		m_os.writeBoolean(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeByte(int v) throws IOException
	{
		m_os.writeByte(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeChar(int v) throws IOException
	{
		m_os.writeChar(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeFloat(float v) throws IOException
	{
		m_os.writeFloat(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeDouble(double v) throws IOException
	{
		m_os.writeDouble(v);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeBytes(String s) throws IOException
	{
		m_os.writeBytes(s);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeChars(String s) throws IOException
	{
		m_os.writeChars(s);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeUTF(String str) throws IOException
	{
		m_os.writeUTF(str);
		synchronizeUnderlyingByteArrayReference();
	}

	public void writeObject(Object obj) throws IOException
	{
		if (!SessionConfig.IN_BROKER)
			throw new EAssertFailure("Cannot use mgram object serialization from client");
		// Both object streams are created once, so the ObjectOutputStream header becomes the first
		// object bytes copied into the body.
		if (m_obaos == null) {
			m_obaos = new ByteArrayOutputStream();
			m_oos = new ObjectOutputStream(m_obaos);
		}
		m_oos.writeObject(obj);
		synchronizeUnderlyingByteArrayReference();
	}

	
	public void close() throws IOException
	{
		if (m_obaos != null) {
			m_oos.flush();
			byte[] nb = m_obaos.toByteArray();
			// only the object bytes not yet copied into m_baos
			m_baos.write(nb, m_oboasPos, nb.length - m_oboasPos);
			m_oboasPos = nb.length;
		}
		
		// Unlike the per-write sync, the body becomes a trimmed copy whose length equals the bytes
		// written.
		byte[] b = m_baos.toByteArray();
		m_pay.setBody(b, b.length);
		m_os.close();
		if (m_oos != null)
			m_oos.close();
	}
	
	static class SneakyByteArrayOutputStream extends ByteArrayOutputStream
	{
		SneakyByteArrayOutputStream(DefaultPayloadOutputWrapper outer) {
			this.outer = outer;
		}
		/**
		 * Returns the protected buffer itself, whose contents are meaningful only up to size().
		 */
		public byte[] getUnderlyingByteArray() {
			return buf;
		}
		private final DefaultPayloadOutputWrapper outer;
	};
	
	private DataOutputStream m_os;
	private SneakyByteArrayOutputStream m_baos;
	private ObjectOutputStream m_oos;
	private ByteArrayOutputStream m_obaos;
	private int m_oboasPos = 0;
	private DefaultPayload m_pay;
}
