/*
 * Abstracts the random-access file calls used for a log: seeking, reading and changing its length,
 * syncing, closing, and reading or writing byte arrays, each able to throw IOException.
 */
package progress.message.broker;

import java.io.IOException;

public interface ILogRandomAccessFile
{
    public void seek(long pos) throws IOException;

    public long length() throws IOException;

    public void close() throws IOException;

    public void sync() throws IOException;

    /**
     * The read methods return an int count, as RandomAccessFile.read does, where -1 marks end of
     * file.
     */
    public int readRAF(byte b[]) throws IOException;

    public int readRAF(byte b[], int off, int len) throws IOException;

    public void write(byte b[]) throws IOException;

    public void write(byte b[], int off, int len) throws IOException;

    public void setLength(long newLength) throws IOException;
}
