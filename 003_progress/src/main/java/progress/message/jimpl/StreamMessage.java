package progress.message.jimpl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a sequence of typed values. The values are kept in
 * memory and written into the body by marshal() as a count followed by each
 * value with a type tag. This class also holds the value encoding and the
 * JMS type conversions that MapMessage uses.
 */
public class StreamMessage extends Message implements javax.jms.StreamMessage
{
    /**
     * These tags are written into message bodies and MapMessage uses them too, so writer and
     * reader must agree on every value.
     */
    static final byte T_NULL = 0;
    static final byte T_BOOLEAN = 1;
    static final byte T_BYTE = 2;
    static final byte T_SHORT = 3;
    static final byte T_CHAR = 4;
    static final byte T_INT = 5;
    static final byte T_LONG = 6;
    static final byte T_FLOAT = 7;
    static final byte T_DOUBLE = 8;
    static final byte T_STRING = 9;
    static final byte T_BYTES = 10;

    /**
     * m_readIndex is the position of the next value to read in m_values.
     */
    private Vector m_values = new Vector();
    private int m_readIndex = 0;
    /** bytes of the current byte[] value already returned by readBytes, or -1 */
    private int m_bytesOffset = -1;

    public StreamMessage() {
        super(STREAM_MESSAGE_TYPE);
    }

    public StreamMessage(Envelope envelope) throws JMSException {
        super(envelope);
        try {
            progress.message.zclient.Message zmsg = body();
            // A body with no capacity or zero length yields a stream with no values.
            if (zmsg.cap() != 0 && zmsg.getRawBodyLength() > 0) {
                zmsg.gotoByte(0);
                // Layout: an int count, then that many tagged values.
                int count = zmsg.readInt();
                for (int i = 0; i < count; i++)
                    m_values.addElement(readValue(zmsg));
            }
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private progress.message.zclient.Message body() {
        return (progress.message.zclient.Message)m_zenvelope.getMessage();
    }

    // ------------------------------------------------------------------
    // encoding shared with MapMessage
    // ------------------------------------------------------------------

    static void writeValue(ObjectOutput out, Object v) throws IOException {
        // Any type not listed is cast to byte[], so callers must pass values through checkValue
        // first. Example: Integer 5 takes the tag plus 4 bytes, 5 in all; byte[]{1,2,3} takes tag,
        // 4-byte length and 3 bytes, 8 in all.
        if (v == null) { out.writeByte(T_NULL); }
        else if (v instanceof Boolean) { out.writeByte(T_BOOLEAN); out.writeBoolean(((Boolean)v).booleanValue()); }
        else if (v instanceof Byte) { out.writeByte(T_BYTE); out.writeByte(((Byte)v).byteValue()); }
        else if (v instanceof Short) { out.writeByte(T_SHORT); out.writeShort(((Short)v).shortValue()); }
        else if (v instanceof Character) { out.writeByte(T_CHAR); out.writeChar(((Character)v).charValue()); }
        else if (v instanceof Integer) { out.writeByte(T_INT); out.writeInt(((Integer)v).intValue()); }
        else if (v instanceof Long) { out.writeByte(T_LONG); out.writeLong(((Long)v).longValue()); }
        else if (v instanceof Float) { out.writeByte(T_FLOAT); out.writeFloat(((Float)v).floatValue()); }
        else if (v instanceof Double) { out.writeByte(T_DOUBLE); out.writeDouble(((Double)v).doubleValue()); }
        else if (v instanceof String) { out.writeByte(T_STRING); out.writeUTF((String)v); }
        else {
            byte[] b = (byte[])v;
            out.writeByte(T_BYTES);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    static Object readValue(ObjectInput in) throws IOException {
        byte t = in.readByte();
        switch (t) {
            case T_NULL: return null;
            case T_BOOLEAN: return Boolean.valueOf(in.readBoolean());
            case T_BYTE: return Byte.valueOf(in.readByte());
            case T_SHORT: return Short.valueOf(in.readShort());
            case T_CHAR: return Character.valueOf(in.readChar());
            case T_INT: return Integer.valueOf(in.readInt());
            case T_LONG: return Long.valueOf(in.readLong());
            case T_FLOAT: return Float.valueOf(in.readFloat());
            case T_DOUBLE: return Double.valueOf(in.readDouble());
            case T_STRING: return in.readUTF();
            case T_BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            default:
                // An unknown tag fails the whole read; the constructor turns it into a
                // JMSException.
                throw new IOException("invalid value type " + t);
        }
    }

    /**
     * Checks that a value is of a type a stream or map message may hold.
     */
    static Object checkValue(Object v) throws JMSException {
        if (v == null || v instanceof Boolean || v instanceof Byte || v instanceof Short
            || v instanceof Character || v instanceof Integer || v instanceof Long
            || v instanceof Float || v instanceof Double || v instanceof String)
            return v;
        if (v instanceof byte[])
            return ((byte[])v).clone();
        throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
    }

    private static MessageFormatException conversionError() {
        return new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }

    static boolean toBoolean(Object v) throws JMSException {
        if (v instanceof Boolean) return ((Boolean)v).booleanValue();
        // Null converts like a String. Boolean.valueOf gives false for null and for any string
        // other than "true" in any case.
        if (v == null || v instanceof String) return Boolean.valueOf((String)v).booleanValue();
        throw conversionError();
    }

    static byte toByte(Object v) throws JMSException {
        if (v instanceof Byte) return ((Byte)v).byteValue();
        // Null, or an out-of-range string such as "200", throws NumberFormatException.
        if (v == null || v instanceof String) return Byte.parseByte((String)v);
        throw conversionError();
    }

    static short toShort(Object v) throws JMSException {
        // Only widening is allowed: Byte and Short convert, Integer is never narrowed.
        if (v instanceof Short || v instanceof Byte) return ((Number)v).shortValue();
        if (v == null || v instanceof String) return Short.parseShort((String)v);
        throw conversionError();
    }

    static char toChar(Object v) throws JMSException {
        if (v instanceof Character) return ((Character)v).charValue();
        if (v == null) throw new NullPointerException();
        throw conversionError();
    }

    static int toInt(Object v) throws JMSException {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number)v).intValue();
        if (v == null || v instanceof String) return Integer.parseInt((String)v);
        throw conversionError();
    }

    static long toLong(Object v) throws JMSException {
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
            return ((Number)v).longValue();
        if (v == null || v instanceof String) return Long.parseLong((String)v);
        throw conversionError();
    }

    static float toFloat(Object v) throws JMSException {
        // No widening from the integer types; only Float or a parsed String.
        if (v instanceof Float) return ((Float)v).floatValue();
        if (v == null) throw new NullPointerException();
        if (v instanceof String) return Float.parseFloat((String)v);
        throw conversionError();
    }

    static double toDouble(Object v) throws JMSException {
        // Float widens to double; the integer types do not convert.
        if (v instanceof Double || v instanceof Float) return ((Number)v).doubleValue();
        if (v == null) throw new NullPointerException();
        if (v instanceof String) return Double.parseDouble((String)v);
        throw conversionError();
    }

    static String toStringValue(Object v) throws JMSException {
        // Every value but byte[] converts through toString, e.g. Integer 5 gives "5"; null stays
        // null.
        if (v instanceof byte[]) throw conversionError();
        return (v == null) ? null : v.toString();
    }

    static byte[] toBytes(Object v) throws JMSException {
        if (v == null) return null;
        // The stored array itself is returned; readObject is the path that copies it.
        if (v instanceof byte[]) return (byte[])v;
        throw conversionError();
    }

    // ------------------------------------------------------------------
    // StreamMessage
    // ------------------------------------------------------------------

    private void checkRead() throws JMSException {
        if (!m_bodyReadOnly)
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
    }

    private void checkWrite() throws JMSException {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
    }

    /**
     * @return the next value, without moving past it
     */
    private Object peek() throws JMSException {
        checkRead();
        // While a byte[] value is being read in pieces, every other read is refused until it is
        // finished.
        if (m_bytesOffset >= 0)
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        // Reading past the last value throws MessageEOFException.
        if (m_readIndex >= m_values.size())
            throw new MessageEOFException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        return m_values.elementAt(m_readIndex);
    }

    /**
     * Moves past the next value once it was converted; a failed conversion
     * leaves the position where it was.
     */
    private void advance() {
        m_readIndex++;
    }

    /**
     * Each read converts before advancing, so a failed conversion leaves the same value to be read
     * again as another type.
     */
    public boolean readBoolean() throws JMSException { boolean r = toBoolean(peek()); advance(); return r; }
    public byte readByte() throws JMSException { byte r = toByte(peek()); advance(); return r; }
    public short readShort() throws JMSException { short r = toShort(peek()); advance(); return r; }
    public char readChar() throws JMSException { char r = toChar(peek()); advance(); return r; }
    public int readInt() throws JMSException { int r = toInt(peek()); advance(); return r; }
    public long readLong() throws JMSException { long r = toLong(peek()); advance(); return r; }
    public float readFloat() throws JMSException { float r = toFloat(peek()); advance(); return r; }
    public double readDouble() throws JMSException { double r = toDouble(peek()); advance(); return r; }
    public String readString() throws JMSException { String r = toStringValue(peek()); advance(); return r; }

    /**
     * Reads a byte array value, in pieces if <code>value</code> is shorter.
     *
     * @return the number of bytes read; -1 once the whole value was read
     */
    public int readBytes(byte[] value) throws JMSException {
        checkRead();
        if (m_bytesOffset < 0) {
            if (m_readIndex >= m_values.size())
                throw new MessageEOFException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
            Object v = m_values.elementAt(m_readIndex);
            // A null value is consumed in one call and reported as -1.
            if (v == null) {
                advance();
                return -1;
            }
            // Throws for a value that is not a byte[], without moving the position.
            toBytes(v);
            m_bytesOffset = 0;
        }
        byte[] b = (byte[])m_values.elementAt(m_readIndex);
        int remaining = b.length - m_bytesOffset;
        // Example with a buffer of 4: a 10-byte value returns 4, 4, 2 and is then done; an 8-byte
        // value returns 4, 4, then -1; an empty array returns -1 at once.
        if (remaining == 0) {
            m_bytesOffset = -1;
            advance();
            return -1;
        }
        int n = Math.min(remaining, value.length);
        System.arraycopy(b, m_bytesOffset, value, 0, n);
        m_bytesOffset += n;
        // A read shorter than the buffer means the value is used up, so the position moves on now.
        if (n < value.length) {
            m_bytesOffset = -1;
            advance();
        }
        return n;
    }

    public Object readObject() throws JMSException {
        Object v = peek();
        advance();
        // The caller gets a copy, so the stored array stays unchanged.
        return (v instanceof byte[]) ? ((byte[])v).clone() : v;
    }

    public void writeBoolean(boolean value) throws JMSException { write(Boolean.valueOf(value)); }
    public void writeByte(byte value) throws JMSException { write(Byte.valueOf(value)); }
    public void writeShort(short value) throws JMSException { write(Short.valueOf(value)); }
    public void writeChar(char value) throws JMSException { write(Character.valueOf(value)); }
    public void writeInt(int value) throws JMSException { write(Integer.valueOf(value)); }
    public void writeLong(long value) throws JMSException { write(Long.valueOf(value)); }
    public void writeFloat(float value) throws JMSException { write(Float.valueOf(value)); }
    public void writeDouble(double value) throws JMSException { write(Double.valueOf(value)); }
    public void writeString(String value) throws JMSException { write(value); }

    public void writeBytes(byte[] value) throws JMSException {
        // Copied so later changes by the caller do not alter the message; null is stored as a null
        // value.
        write(value == null ? null : value.clone());
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        // Only the given slice is copied; an offset or length outside value throws before anything
        // is written.
        byte[] b = new byte[length];
        System.arraycopy(value, offset, b, 0, length);
        write(b);
    }

    public void writeObject(Object value) throws JMSException {
        write(checkValue(value));
    }

    private void write(Object value) throws JMSException {
        checkWrite();
        // Null is allowed and stored as a null value.
        m_values.addElement(value);
    }

    /**
     * Makes the body read-only and positions it at the first value.
     */
    public void reset() throws JMSException {
        // The values are kept; only the read position goes back to the first value.
        m_bodyReadOnly = true;
        m_readIndex = 0;
        m_bytesOffset = -1;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        m_values = new Vector();
        m_readIndex = 0;
        m_bytesOffset = -1;
    }

    /**
     * Writes the values into the message body.
     */
    public void marshal() throws JMSException {
        progress.message.zclient.Message zmsg = body();
        try {
            // The body is cleared first, so marshalling twice does not append the values again.
            zmsg.setBody(null);
            zmsg.writeInt(m_values.size());
            for (int i = 0; i < m_values.size(); i++)
                writeValue(zmsg, m_values.elementAt(i));
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public Object clone() {
        StreamMessage msg = (StreamMessage)super.clone();
        // The vector is copied so appends to one message do not show in the other; the elements
        // themselves are shared.
        msg.m_values = (Vector)m_values.clone();
        return msg;
    }
}
