package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a stream of bytes. The values are written straight
 * into the message body in Java's DataOutput encoding, so the body is exactly
 * the bytes the application wrote. A new message is write-only until
 * reset(); a received one is read-only.
 */
public class BytesMessage extends Message implements progress.message.jclient.BytesMessage
{
    public BytesMessage() {
        super(BYTES_MESSAGE_TYPE);
    }

    public BytesMessage(Envelope envelope) {
        super(envelope);
        // A received message starts in read mode, so its position is moved to the first byte.
        rewind();
    }

    private progress.message.zclient.Message body() {
        return (progress.message.zclient.Message)m_zenvelope.getMessage();
    }

    private void rewind() {
        try {
            // An empty body is not repositioned. An IOException while moving is ignored, so
            // rewinding never fails.
            if (body().cap() != 0)
                body().gotoByte(0);
        } catch (IOException e) {
            // an empty body has nothing to rewind
        }
    }

    private void checkRead() throws JMSException {
        // m_bodyReadOnly false means write mode: a new message before reset().
        if (!m_bodyReadOnly)
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
    }

    private void checkWrite() throws JMSException {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
    }

    private JMSException readError(IOException e) {
        // Reading past the end gives MessageEOFException, which JMS defines for that case. Other
        // I/O errors become a general JMSException.
        if (e instanceof EOFException)
            return new MessageEOFException(e.toString());
        return JMSExceptionUtil.createJMSException(e);
    }

    public long getBodyLength() throws JMSException {
        // The length is only available in read mode, like the read methods.
        checkRead();
        return body().getRawBodyLength();
    }

    public boolean readBoolean() throws JMSException {
        checkRead();
        try { return body().readBoolean(); } catch (IOException e) { throw readError(e); }
    }

    public byte readByte() throws JMSException {
        checkRead();
        try { return body().readByte(); } catch (IOException e) { throw readError(e); }
    }

    public int readUnsignedByte() throws JMSException {
        checkRead();
        try { return body().readUnsignedByte(); } catch (IOException e) { throw readError(e); }
    }

    public short readShort() throws JMSException {
        checkRead();
        try { return body().readShort(); } catch (IOException e) { throw readError(e); }
    }

    public int readUnsignedShort() throws JMSException {
        checkRead();
        try { return body().readUnsignedShort(); } catch (IOException e) { throw readError(e); }
    }

    public char readChar() throws JMSException {
        checkRead();
        try { return body().readChar(); } catch (IOException e) { throw readError(e); }
    }

    public int readInt() throws JMSException {
        checkRead();
        try { return body().readInt(); } catch (IOException e) { throw readError(e); }
    }

    public long readLong() throws JMSException {
        checkRead();
        try { return body().readLong(); } catch (IOException e) { throw readError(e); }
    }

    public float readFloat() throws JMSException {
        checkRead();
        try { return body().readFloat(); } catch (IOException e) { throw readError(e); }
    }

    public double readDouble() throws JMSException {
        checkRead();
        try { return body().readDouble(); } catch (IOException e) { throw readError(e); }
    }

    public String readUTF() throws JMSException {
        checkRead();
        try { return body().readUTF(); } catch (IOException e) { throw readError(e); }
    }

    public int readBytes(byte[] value) throws JMSException {
        // A null array throws NullPointerException here, before the mode check.
        return readBytes(value, value.length);
    }

    /**
     * @return the number of bytes read, or -1 at the end of the body
     */
    public int readBytes(byte[] value, int length) throws JMSException {
        checkRead();
        // A length outside 0..value.length throws before anything is read.
        if (length < 0 || length > value.length)
            throw new IndexOutOfBoundsException(String.valueOf(length));
        // A length of 0 returns 0 even at the end of the body, never -1.
        if (length == 0)
            return 0;
        try {
            int total = 0;
            // read may return fewer bytes than asked, so the loop continues until length is met or
            // the body ends. For example, with length 8 and 5 bytes left, this returns 5 and the
            // next call returns -1.
            while (total < length) {
                int n = body().read(value, total, length - total);
                if (n < 0)
                    break;
                total += n;
            }
            return (total == 0) ? -1 : total;
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException {
        checkWrite();
        body().writeBoolean(value);
    }

    public void writeByte(byte value) throws JMSException {
        checkWrite();
        body().writeByte(value);
    }

    public void writeShort(short value) throws JMSException {
        checkWrite();
        body().writeShort(value);
    }

    public void writeChar(char value) throws JMSException {
        checkWrite();
        body().writeChar(value);
    }

    public void writeInt(int value) throws JMSException {
        checkWrite();
        body().writeInt(value);
    }

    public void writeLong(long value) throws JMSException {
        checkWrite();
        body().writeLong(value);
    }

    public void writeFloat(float value) throws JMSException {
        checkWrite();
        body().writeFloat(value);
    }

    public void writeDouble(double value) throws JMSException {
        checkWrite();
        body().writeDouble(value);
    }

    public void writeUTF(String value) throws JMSException {
        checkWrite();
        // Of the writes, only writeUTF handles an IOException; it becomes a JMSException.
        try { body().writeUTF(value); } catch (IOException e) { throw JMSExceptionUtil.createJMSException(e); }
    }

    public void writeBytes(byte[] value) throws JMSException {
        // A null array throws NullPointerException here, before the mode check.
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        checkWrite();
        body().write(value, offset, length);
    }

    /**
     * Writes a primitive wrapper, String or byte array.
     */
    public void writeObject(Object value) throws JMSException {
        // Each wrapper type goes to its matching write, so a Short writes 2 bytes and an Integer
        // writes 4. Null fails every instanceof test, so it reaches the NullPointerException
        // branch. Any other type throws MessageFormatException.
        if (value instanceof Boolean) writeBoolean(((Boolean)value).booleanValue());
        else if (value instanceof Byte) writeByte(((Byte)value).byteValue());
        else if (value instanceof Short) writeShort(((Short)value).shortValue());
        else if (value instanceof Character) writeChar(((Character)value).charValue());
        else if (value instanceof Integer) writeInt(((Integer)value).intValue());
        else if (value instanceof Long) writeLong(((Long)value).longValue());
        else if (value instanceof Float) writeFloat(((Float)value).floatValue());
        else if (value instanceof Double) writeDouble(((Double)value).doubleValue());
        else if (value instanceof String) writeUTF((String)value);
        else if (value instanceof byte[]) writeBytes((byte[])value);
        else if (value == null) throw new NullPointerException();
        else throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
    }

    /**
     * Makes the body read-only and positions it at its start.
     */
    public void reset() throws JMSException {
        // The mode changes before the rewind, so reads after reset() start at the first byte.
        m_bodyReadOnly = true;
        rewind();
    }

    public void clearBody() throws JMSException {
        super.clearBody();
    }
}
