package progress.message.util;

import java.io.EOFException;

/**
 * Sequential reading and writing of bytes and unsigned shorts in a buffer.
 */
public interface IStream
{
    byte readByte() throws EOFException;

    /**
     * Two bytes read as one value from 0 to 65535.
     */
    int readUnsignedShort() throws EOFException;

    int read(byte[] b) throws EOFException;

    void writeByte(int b);

    void writeUnsignedShort(int v);

    void write(byte[] b);
}
