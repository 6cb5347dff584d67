package progress.message.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * A data stream that also writes values with their type, so that TypedInputStream (or
 * ArrayUtil.readObject on the bytes) gives back an object of the same type.
 * A typed value is a one-byte type tag (the TYPE_ constants) followed by the value:
 * numbers big-endian as DataOutput writes them, a String as writeUTF writes it (or, if
 * longer than writeUTF allows, an int length and UTF-8 bytes), a byte[] as an int length
 * and the bytes, any other Serializable as an int length and its Java serialization.
 */
public class TypedOutputStream extends DataOutputStream
{
    /**
     * These tag values are written into the data and read by TypedInputStream; renumbering one
     * makes data already written unreadable.
     */
    public static final byte TYPE_NULL = 0;
    public static final byte TYPE_BOOLEAN = 1;
    public static final byte TYPE_BYTE = 2;
    public static final byte TYPE_SHORT = 3;
    public static final byte TYPE_CHAR = 4;
    public static final byte TYPE_INT = 5;
    public static final byte TYPE_LONG = 6;
    public static final byte TYPE_FLOAT = 7;
    public static final byte TYPE_DOUBLE = 8;
    public static final byte TYPE_STRING = 9;
    public static final byte TYPE_LONG_STRING = 10;
    public static final byte TYPE_BYTES = 11;
    public static final byte TYPE_SERIALIZED = 12;

    public TypedOutputStream(OutputStream out)
    {
        super(out);
    }

    /** writes all the bytes (no length) */
    public void writeBytes(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    /** writes a string as a typed value */
    public void writeString(String s) throws IOException
    {
        writeObject(s);
    }

    /** writes the value with its type */
    public void writeObject(Object o) throws IOException
    {
        if (o == null)
            writeByte(TYPE_NULL);
        else if (o instanceof Boolean)
        {
            writeByte(TYPE_BOOLEAN);
            writeBoolean(((Boolean) o).booleanValue());
        }
        else if (o instanceof Byte)
        {
            writeByte(TYPE_BYTE);
            writeByte(((Byte) o).byteValue());
        }
        else if (o instanceof Short)
        {
            writeByte(TYPE_SHORT);
            writeShort(((Short) o).shortValue());
        }
        else if (o instanceof Character)
        {
            writeByte(TYPE_CHAR);
            writeChar(((Character) o).charValue());
        }
        else if (o instanceof Integer)
        {
            writeByte(TYPE_INT);
            writeInt(((Integer) o).intValue());
        }
        else if (o instanceof Long)
        {
            writeByte(TYPE_LONG);
            writeLong(((Long) o).longValue());
        }
        else if (o instanceof Float)
        {
            writeByte(TYPE_FLOAT);
            writeFloat(((Float) o).floatValue());
        }
        else if (o instanceof Double)
        {
            writeByte(TYPE_DOUBLE);
            writeDouble(((Double) o).doubleValue());
        }
        else if (o instanceof String)
        {
            String s = (String) o;
            // lengthUTF counts the two-byte prefix, so minus 2 is the encoded size; writeUTF
            // throws above 65535. 30000 copies of U+20AC encode to 90000 bytes and so take
            // TYPE_LONG_STRING.
            if (StringUtil.lengthUTF(s) - 2 <= 0xFFFF)
            {
                writeByte(TYPE_STRING);
                writeUTF(s);
            }
            else
            {
                // Standard UTF-8, so b.length can differ from the modified-UTF-8 count tested
                // above; the reader decodes it as UTF-8 too.
                byte[] b = s.getBytes("UTF-8");
                writeByte(TYPE_LONG_STRING);
                writeInt(b.length);
                write(b, 0, b.length);
            }
        }
        else if (o instanceof byte[])
        {
            byte[] b = (byte[]) o;
            writeByte(TYPE_BYTES);
            writeInt(b.length);
            write(b, 0, b.length);
        }
        else
        {
            // The value is serialized into its own buffer first, because its length must be
            // written before its bytes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Any other type must be Serializable, or ObjectOutputStream.writeObject throws
            // NotSerializableException.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            // Closing flushes ObjectOutputStream's internal buffer; toByteArray before that could
            // miss the last bytes.
            oos.close();
            byte[] b = bos.toByteArray();
            writeByte(TYPE_SERIALIZED);
            writeInt(b.length);
            write(b, 0, b.length);
        }
    }
}
