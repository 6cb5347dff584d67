package progress.message.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

/**
 * Reads what TypedOutputStream writes.
 */
public class TypedInputStream extends DataInputStream
{
    public TypedInputStream(InputStream in)
    {
        super(in);
    }

    /** reads exactly b.length bytes */
    public void readBytes(byte[] b) throws IOException
    {
        readFully(b);
    }

    /** reads a string written by writeString */
    public String readString() throws IOException
    {
        Object o = readObject();
        // A TYPE_NULL tag reads back as a null string; any other non-String value means the stream
        // is not where a string was written.
        if (o != null && !(o instanceof String))
            throw new StreamCorruptedException("String expected, found " + o.getClass().getName());
        return (String) o;
    }

    /** reads a typed value */
    public Object readObject() throws IOException
    {
        // The tag values are TypedOutputStream's constants, which both sides must share.
        byte type = readByte();
        switch (type)
        {
            case TypedOutputStream.TYPE_NULL:
                return null;
            case TypedOutputStream.TYPE_BOOLEAN:
                return Boolean.valueOf(readBoolean());
            case TypedOutputStream.TYPE_BYTE:
                return Byte.valueOf(readByte());
            case TypedOutputStream.TYPE_SHORT:
                return Short.valueOf(readShort());
            case TypedOutputStream.TYPE_CHAR:
                return Character.valueOf(readChar());
            case TypedOutputStream.TYPE_INT:
                return Integer.valueOf(readInt());
            case TypedOutputStream.TYPE_LONG:
                return Long.valueOf(readLong());
            case TypedOutputStream.TYPE_FLOAT:
                return Float.valueOf(readFloat());
            case TypedOutputStream.TYPE_DOUBLE:
                return Double.valueOf(readDouble());
            case TypedOutputStream.TYPE_STRING:
                // DataInputStream.readUTF reads the two-byte length and modified UTF-8, exactly
                // what writeUTF wrote for TYPE_STRING.
                return readUTF();
            case TypedOutputStream.TYPE_LONG_STRING:
            {
                byte[] b = new byte[readInt()];
                readFully(b);
                // Long strings are plain UTF-8, not modified UTF-8 as TYPE_STRING is.
                return new String(b, "UTF-8");
            }
            case TypedOutputStream.TYPE_BYTES:
            {
                byte[] b = new byte[readInt()];
                readFully(b);
                return b;
            }
            case TypedOutputStream.TYPE_SERIALIZED:
            {
                byte[] b = new byte[readInt()];
                readFully(b);
                // The value was written with Java serialization into its own length-prefixed
                // block, so reading it leaves this stream just past the block.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
                try
                {
                    return ois.readObject();
                }
                catch (ClassNotFoundException e)
                {
                    // A class of the value not found on this side becomes an IOException, with the
                    // cause kept.
                    throw new IOException("Cannot read property value: " + e.getMessage(), e);
                }
            }
            default:
                // An unknown tag gives no way to know the value's length, so nothing after it can
                // be read.
                throw new StreamCorruptedException("Unknown value type " + type);
        }
    }
}
