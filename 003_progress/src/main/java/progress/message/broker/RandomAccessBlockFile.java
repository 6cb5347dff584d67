package progress.message.broker;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wraps a RandomAccessFile so every position and length is counted in blocks of blockSize bytes.
 * Each write is padded to a block boundary and each read skips to the next one.
 */
public class RandomAccessBlockFile
{
    private RandomAccessFile file;
    private static final int blockSize = 512;

    /**
     * Stays all zeros and is only read. Writes use it as padding to fill the last partial block.
     */
    private byte[] buf = new byte[ blockSize ];

    private final String path;;
    private final String mode;

    public RandomAccessBlockFile(String path, String mode)
    throws SecurityException, IOException, IllegalArgumentException
    {
        this.path = path;
        this.mode = mode;
        this.file = new RandomAccessFile(path, mode);
    }

    public long getBlockNumber() throws IOException
    {
        long pos = file.getFilePointer();
        // Block numbers exist only at block boundaries. A mid-block pointer means the file was
        // moved outside this class.
        if ( (pos % blockSize) != 0 )
            throw new RuntimeException(prAccessor.getString("STR234"));

        return pos / blockSize;
    }

    public void seek(long blockPos)
    throws IOException
    {
        // A blockPos of -1 seeks to end of file rather than to a block. Any other value is
        // multiplied by blockSize, so block 3 is byte 1536.
        if ( blockPos == -1 )
        {
            /* -1 means go to the end of the file. */
            file.seek(file.length());

            if ( (file.getFilePointer() % blockSize) != 0 )
                throw new RuntimeException(prAccessor.getString("STR235"));
        }
        else
            file.seek(blockPos * blockSize);
    }

    public long length() throws IOException
    {
        long len = file.length();
        // The length must be a whole number of blocks, e.g. 2048 bytes gives 4 blocks.
        if ( (len % blockSize) != 0 )
            throw new RuntimeException(prAccessor.getString("STR236"));

        return len / blockSize;
    }

    public void close() throws IOException
    { file.close(); }

    public void truncate() throws IOException
    {
        if ( (file.getFilePointer() % blockSize) != 0 )
            throw new RuntimeException(prAccessor.getString("STR237"));

        /* Already at the end of the file, so there is nothing to truncate. */
        if ( file.length() == file.getFilePointer() )
            return;

        String truncatedName = path + "x";

        FileOutputStream truncateStream = new FileOutputStream(truncatedName);

        // The loop runs while numberOfBlocks > 0, so it copies numberOfBlocks blocks, up to the
        // current pointer.
        long numberOfBlocks = file.getFilePointer() / blockSize;
        /* Go to the start of the file */
        file.seek(0L);
        byte buf[] = new byte[blockSize];
        while ( numberOfBlocks > 0 )
        {
            file.readFully(buf);
            truncateStream.write(buf);
            numberOfBlocks--;
        }

        truncateStream.close();

        /* The pointer is back at the truncation point, so cut the original file there. */
        file.setLength(file.getFilePointer());

        // These File objects are created and not used; the original file at path is shortened
        // in place above.
        new File(path);
        new File(truncatedName);
    }

    public static int getBlockSize()
    { return blockSize; }

    public int read(byte[] b)
    throws IOException, NullPointerException
    { return read(b, 0, b.length); }

    public int read(byte[] b, int off, int len)
    throws IOException, NullPointerException, IndexOutOfBoundsException
    {
        // The bounds are checked before the null check, so a null b raises NullPointerException
        // from b.length here.
        if ((off < 0) || ((off + len) > b.length))
            throw new IndexOutOfBoundsException();
 
        if (b == null)
            throw new NullPointerException();
       
        /* Read the actual bytes asked for. */
        int ret = file.read(b, off, len);

        /* Now skip to the start of the next block. */
        long position = file.getFilePointer();
        // Rounds the pointer up to a whole block. Reading 10 bytes from offset 0 leaves the
        // pointer at 10, which gives 1 block, so the next read starts at 512.
        long blockCount = (position + blockSize - 1) / blockSize;

        file.seek(blockCount * blockSize);
        if (( file.getFilePointer() % blockSize) != 0 )
            throw new RuntimeException(prAccessor.getString("STR238"));

        return ret;
    }

    public void write(byte[] b) throws IOException, NullPointerException
    { write(b, 0, b.length); }

    public void write(byte[] b, int off, int len)
    throws IOException, NullPointerException, IndexOutOfBoundsException
    {
        if ((off < 0) || ((off + len) > b.length))
            throw new IndexOutOfBoundsException();
 
        if (b == null)
            throw new NullPointerException();

        file.write(b, off, len);
        
        /* Next we need to pad the block if we are not at the end of a block */
        int remainder = (int)(file.getFilePointer() % blockSize);
        if ( remainder > 0 )
        {
            int extra = blockSize - remainder;
            file.write(buf, 0, extra);
        }

        /* If not at the end of a block then there is a bug */
        if (( file.getFilePointer() % blockSize) != 0 )
            throw new RuntimeException(prAccessor.getString("STR239"));

        // Every write is synced to the device before returning, so each call costs one sync.
        FileDescriptor fd = file.getFD();
        fd.sync();
    }
}
