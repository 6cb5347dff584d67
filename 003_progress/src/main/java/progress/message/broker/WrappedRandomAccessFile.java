/*
 * Adapts RandomAccessFile to ILogRandomAccessFile. It adds a sync that forces the file's contents
 * to the storage device, and read methods that report how many bytes they actually got. Both
 * readRAF variants use readFully and swallow end-of-file, so a short read returns the smaller
 * count instead of throwing.
 */
package progress.message.broker;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile implementing ILogRandomAccessFile.
 */
public final class 
WrappedRandomAccessFile extends RandomAccessFile implements ILogRandomAccessFile
{
    public WrappedRandomAccessFile(File file, String mode) throws IOException
    {
        super(file, mode);		
    }

    public WrappedRandomAccessFile(String name, String mode) throws IOException 
    {
        super(name, mode);		
    }	

    /* (non-Javadoc)
     * @see progress.message.broker.ILogRandomAccessFile#sync()
     */
    public void sync() throws IOException
    {
        FileDescriptor fd = getFD();
        fd.sync();		
    }

    /* (non-Javadoc)
     * @see progress.message.broker.ILogRandomAccessFile#readRAF(byte[])
     */
    // Returns the number of bytes read; stops quietly at end of file.
    public int readRAF(byte[] b) throws IOException 
    {
        long pos = getFilePointer();
        int i = -1;

        try 
        {
        readFully(b);
        }
        catch(EOFException ex)
        {
        }

        // The count is how far the file pointer moved. For example, asking for 10 bytes with 4
        // left returns 4, and asking at end of file returns 0.
        i = (int)(getFilePointer() - pos);

        return i;
    }

    // readRAF(byte[] b, int off, int len)
    public int readRAF(byte[] b, int off, int len) throws IOException 
    {
        long pos = getFilePointer();
        int i = -1;

        try 
        {
        super.readFully(b, off, len);
        }
        catch(EOFException ex)
        {
        }	

        i = (int)(getFilePointer() - pos);

        return i;
    }

}
