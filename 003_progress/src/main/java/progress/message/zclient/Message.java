package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import progress.message.client.EGeneralException;

/**
 * A message of the session layer: a subject and a body of bytes. The body
 * is written with the DataOutput methods (appended at the end) and read
 * with the DataInput methods (from a read position that starts at 0).
 * Objects are written with Java serialization, length prefixed; strings
 * (writeUTF) as a 4-byte length followed by their UTF-8 bytes, the form
 * the HTTP and SOAP code expects of a text body.
 */
public class Message implements IMessage, DataInput, DataOutput, ObjectInput, ObjectOutput, Cloneable
{
    private ISubject m_subject;

    /** the body; the first m_length bytes count */
    private byte[] m_body;
    private int m_length;

    /** the read position in the body */
    private int m_readPos;

    public Message()
    {
        m_body = new byte[32];
    }

    public Message(String subject)
    {
        this();
        m_subject = new Subject(subject);
    }

    public Message(ISubject subject)
    {
        this();
        m_subject = subject;
    }

    public Message(byte[] body)
    {
        setBody(body);
    }

    public Message(String subject, byte[] body)
    {
        this(body);
        m_subject = new Subject(subject);
    }

    //------------------------------------------------------------------
    // subject

    public ISubject getSubject()
    {
        return m_subject;
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
    }

    public void setSubject(String subject)
    {
        m_subject = new Subject(subject);
    }

    public boolean isSubjectSet()
    {
        return m_subject != null && m_subject.isSubjectSet();
    }

    //------------------------------------------------------------------
    // body

    /**
     * @return a copy of the body
     * @throws EGeneralException declared for the callers, which handle a
     *         body that cannot be had; this in-memory body always can
     */
    public byte[] getBody() throws EGeneralException
    {
        return copyBody();
    }

    private byte[] copyBody()
    {
        byte[] b = new byte[m_length];
        System.arraycopy(m_body, 0, b, 0, m_length);
        return b;
    }

    /** Replaces the body (null empties it) and reads it from the start. */
    public void setBody(byte[] body)
    {
        m_body = (body == null) ? new byte[32] : body;
        m_length = (body == null) ? 0 : body.length;
        m_readPos = 0;
    }

    public byte[] getRawBody()
    {
        return m_body;
    }

    public int getRawBodyLength()
    {
        return m_length;
    }

    public int length()
    {
        return m_length;
    }

    /** @return the size of the body buffer (0 when there is none) */
    public int cap()
    {
        return (m_body == null) ? 0 : m_body.length;
    }

    /** Moves the read position to the given body offset. */
    public void gotoByte(int pos) throws IOException
    {
        if (pos < 0 || pos > m_length)
            throw new EOFException("offset " + pos + " beyond body length " + m_length);
        m_readPos = pos;
    }

    /** @return the number of body bytes not read yet */
    public int available()
    {
        return m_length - m_readPos;
    }

    /** @return the boolean at the given body offset, without moving the read position */
    public boolean readBooleanAt(int pos) throws IOException
    {
        if (pos < 0 || pos >= m_length)
            throw new EOFException();
        return m_body[pos] != 0;
    }

    //------------------------------------------------------------------
    // writing

    private void ensure(int more)
    {
        if (m_length + more > m_body.length)
        {
            byte[] bigger = new byte[Math.max(m_body.length * 2, m_length + more)];
            System.arraycopy(m_body, 0, bigger, 0, m_length);
            m_body = bigger;
        }
    }

    /** Writes one byte. */
    public void write(byte b)
    {
        ensure(1);
        m_body[m_length++] = b;
    }

    /** Writes an int (as writeInt does), as the broker's reply codes are read back with readInt. */
    public void write(int v)
    {
        writeInt(v);
    }

    /** Writes a long (as writeLong does). */
    public void write(long v)
    {
        writeLong(v);
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, m_body, m_length, len);
        m_length += len;
    }

    public void writeBoolean(boolean v)
    {
        write((byte) (v ? 1 : 0));
    }

    public void writeByte(int v)
    {
        write((byte) v);
    }

    public void writeShort(int v)
    {
        ensure(2);
        m_body[m_length++] = (byte) (v >>> 8);
        m_body[m_length++] = (byte) v;
    }

    public void writeChar(int v)
    {
        writeShort(v);
    }

    public void writeInt(int v)
    {
        ensure(4);
        m_body[m_length++] = (byte) (v >>> 24);
        m_body[m_length++] = (byte) (v >>> 16);
        m_body[m_length++] = (byte) (v >>> 8);
        m_body[m_length++] = (byte) v;
    }

    public void writeLong(long v)
    {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s)
    {
        for (int i = 0; i < s.length(); i++)
            write((byte) s.charAt(i));
    }

    public void writeChars(String s)
    {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    /** Writes a string as a 4-byte length followed by its UTF-8 bytes. */
    public void writeUTF(String s) throws IOException
    {
        if (s == null)
            throw new java.io.UTFDataFormatException("null string");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeInt(b.length);
        write(b);
    }

    /** Writes an object with Java serialization, preceded by its length. */
    public void writeObject(Object o) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        oos.flush();
        byte[] b = bos.toByteArray();
        writeInt(b.length);
        write(b);
    }

    //------------------------------------------------------------------
    // reading

    private void need(int n) throws EOFException
    {
        if (m_readPos + n > m_length)
            throw new EOFException();
    }

    /** @return the next byte (0..255), -1 at the end of the body */
    public int read() throws IOException
    {
        return (m_readPos < m_length) ? (m_body[m_readPos++] & 0xff) : -1;
    }

    /** Reads up to b.length bytes; @return the count read, -1 at the end of the body */
    public int read(byte[] b) throws IOException
    {
        if (m_readPos >= m_length)
            return -1;
        int n = Math.min(b.length, m_length - m_readPos);
        System.arraycopy(m_body, m_readPos, b, 0, n);
        m_readPos += n;
        return n;
    }

    /** Reads up to len bytes; @return the count read, -1 at the end of the body */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (m_readPos >= m_length)
            return -1;
        int n = Math.min(len, m_length - m_readPos);
        System.arraycopy(m_body, m_readPos, b, off, n);
        m_readPos += n;
        return n;
    }

    public long skip(long n) throws IOException
    {
        return skipBytes((int) Math.min(n, Integer.MAX_VALUE));
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        need(len);
        System.arraycopy(m_body, m_readPos, b, off, len);
        m_readPos += len;
    }

    public int skipBytes(int n) throws IOException
    {
        int skipped = Math.max(0, Math.min(n, m_length - m_readPos));
        m_readPos += skipped;
        return skipped;
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    public byte readByte() throws IOException
    {
        need(1);
        return m_body[m_readPos++];
    }

    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xff;
    }

    public short readShort() throws IOException
    {
        need(2);
        int v = ((m_body[m_readPos] & 0xff) << 8) | (m_body[m_readPos + 1] & 0xff);
        m_readPos += 2;
        return (short) v;
    }

    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xffff;
    }

    public char readChar() throws IOException
    {
        return (char) readShort();
    }

    public int readInt() throws IOException
    {
        need(4);
        int v = ((m_body[m_readPos] & 0xff) << 24) | ((m_body[m_readPos + 1] & 0xff) << 16)
            | ((m_body[m_readPos + 2] & 0xff) << 8) | (m_body[m_readPos + 3] & 0xff);
        m_readPos += 4;
        return v;
    }

    public long readLong() throws IOException
    {
        return (((long) readInt()) << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException
    {
        if (m_readPos >= m_length)
            return null;
        StringBuilder sb = new StringBuilder();
        while (m_readPos < m_length)
        {
            int c = m_body[m_readPos++] & 0xff;
            if (c == '\n')
                break;
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** Reads a string written by writeUTF. */
    public String readUTF() throws IOException
    {
        int len = readInt();
        if (len < 0)
            throw new IOException("bad string length " + len);
        need(len);
        String s = new String(m_body, m_readPos, len, StandardCharsets.UTF_8);
        m_readPos += len;
        return s;
    }

    /** Reads an object written by writeObject. */
    public Object readObject() throws IOException, ClassNotFoundException
    {
        return readObject(null);
    }

    /**
     * Reads an object written by writeObject, taking only the classes the filter lets through
     * (with a null filter, what the stream takes by default).
     */
    public Object readObject(ObjectInputFilter filter) throws IOException, ClassNotFoundException
    {
        int len = readInt();
        need(len);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(m_body, m_readPos, len));
        if (filter != null)
            ois.setObjectInputFilter(filter);
        m_readPos += len;
        return ois.readObject();
    }

    /** The body is kept in memory: nothing to flush. */
    public void flush() throws IOException
    {
    }

    /** Ends a read or write of the body; the body stays as it is. */
    public void close() throws IOException
    {
    }

    //------------------------------------------------------------------
    // copies

    /** @return a copy with its own body and read position, sharing the subject */
    public Object protectedClone() throws CloneNotSupportedException
    {
        Message m = (Message) super.clone();
        m.m_body = copyBody();
        if (m.m_body.length == 0)
            m.m_body = new byte[32];
        return m;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return protectedClone();
    }

    public String toString()
    {
        return "Message[subject=" + m_subject + ", length=" + m_length + "]";
    }
}
