package progress.message.broker;

import java.io.File;
import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * An unbuffered block file. Throws IO exceptions.
 */
public class UnbufferedFile
    extends DebugObject
{

/**
 * The name of this file
 */

    private String m_filename;


/**
 * The size of blocks used in this file
 */
    
    private int m_blocksize;


/**
 * The handle to the random access file
 */

    private RandomAccessBlockFile m_file;

/**
 * Whether or not we have been closed
 */

    private boolean m_closed;


/**
 * Constructor
 */

    public UnbufferedFile(String filename)
        throws IOException
    {
        // The file name goes to the debug object only when global debug is on.
        super(DebugState.GLOBAL_DEBUG_ON ? filename : null);

        m_filename = filename;
        m_file = new RandomAccessBlockFile(m_filename, "rw");
        m_blocksize = RandomAccessBlockFile.getBlockSize();
        m_closed = false;
    }

    public UnbufferedFile(File file)
        throws IOException
    {
        this(file.getPath());
    }


/**
 * Reads in a block from the file
 */

    public int read(BlockBuffer buf)
        throws IOException
    {
        synchronized (buf)
        {
            if (DEBUG)
                debug("reading block");
            // Always reads exactly one block into the buffer.
            int ret = m_file.read(buf.getBuffer(), 0, m_blocksize);
            if (DEBUG)
                debug("return val is " + ret);
            // A non-positive return is end of file or no data, so no checksum check is done for
            // it.
            if (ret > 0 && !buf.checksumOk())
                throw new EChecksumError(m_filename);
            // A successful read is returned as 0, and any non-positive result is passed through
            // unchanged.
            return ret > 0 ? 0 : ret;
        }
    }


/**
 * Writes out a block to the file
 */

    public void write(BlockBuffer buf)
        throws IOException
    {
        synchronized (buf)
        {
            if (DEBUG)
                debug("writing block");
            // The checksum must be set before the block is written, or a later read fails with
            // EChecksumError.
            buf.writeChecksum();
            m_file.write(buf.getBuffer(), 0, m_blocksize);
        }
    }
    

/**
 * Writes out a block to the file and also to its mirror
 */

    public void mirroredWrite(BlockBuffer buf)
        throws IOException
    {
        synchronized (buf)
        {
            if (DEBUG)
                debug("mirrored write");

            buf.writeChecksum();
            // Mirroring comes after the checksum, so the mirrored copy carries the same checksum.
            // The whole buffer is written, not just one block.
            buf.mirror();
            m_file.write(buf.getBuffer());
        }
    }


/**
 * Seeks to given block
 */

    public void seek(int blockno)
        throws IOException
    {
        if (DEBUG)
            debug("seeking to block " + blockno + ", handle is " + m_file);
        m_file.seek(blockno);
    }
    
        
/**
 * Seeks to the end
 */

   public void seekEnd()
        throws IOException
    {
        // -1 asks the block file to seek to the end.
        m_file.seek(-1L);
    }
    

/**
 * Gets current block number
 */

    public int getBlockNo()
        throws IOException
    {
        // The block number is narrowed to int.
        return (int) m_file.getBlockNumber();
    }
    

/**
 * Chomps the file at current block
 */

    public void setEOF()
        throws IOException
    {
        m_file.truncate();
    }
    

/**
 * Close the file
 */

    public void close()
        throws IOException
    {
        // Calling close more than once closes the file only the first time.
        if (!m_closed)
            m_file.close();

        m_closed = true;
    }
}
