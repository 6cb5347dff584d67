/*
 * Reads and writes a log file in fixed-size blocks, keeping separate read and write byte positions
 * over one random-access file. Reads go through a one-block buffer and writes through a buffer of
 * memoryBlocks blocks. Each transfer first moves its buffer to the current position with
 * setBlockPos, then advances the matching position by the bytes moved. The LogInputStream and
 * LogOutputStream built in the constructor wrap this object, and each buffer carries its own
 * sequence number.
 */
package progress.message.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public final class LogStreamFile extends DebugObject
{
  private static final String ACCESS_MODE_RW = "rw";
  private static final String ACCESS_MODE_RWD = "rwd";
  private static final String ACCESS_MODE_RWS = "rws";

  private LogInputStream       m_logis;
  private LogOutputStream      m_logos;

  /**
   * Shared by both buffers and by setSize, so the read and write sides work on the same file.
   */
  private ILogRandomAccessFile m_file;
  private LogBlockBuffer       m_readbuf;
  private LogBlockBuffer       m_writebuf;

  /**
   * Byte offsets of the next read and next write; they move only through the seek calls and the
   * transfer methods here.
   */
  private long                m_rpos; 
  private long                m_wpos;
  private int                 m_blockSize;

  /**
   * Set only in rw mode; only then do flush and sync call m_file.sync().
   */
  private boolean             m_needSync;

  /**
   * Scratch space for writeInt and writeLong when the value cannot be written in one piece; eight
   * bytes fits a long.
   */
  private byte[]              m_workbuf = new byte[8];

  public LogStreamFile(String filename) throws IOException
  {
    this(filename, Config.LOG_BLOCK_SIZE, 1);
  }
  
  public LogStreamFile(String  filename, 
                       int     blockSize, 
                       int     memoryBlocks) throws IOException
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "LogStreamFile " + filename : null);
    String accessMode = Config.LOG_OPEN_MODE;
    // Evaluation mode forces rw, and any mode other than rw, rwd or rws falls back to rwd, so a
    // setting of rwx opens the file as rwd.
    if (Config.EVALUATION_MODE)
      accessMode = ACCESS_MODE_RW;
    if (!accessMode.equals(ACCESS_MODE_RWD) && 
	!accessMode.equals(ACCESS_MODE_RWS) &&
	!accessMode.equals(ACCESS_MODE_RW))
      accessMode = ACCESS_MODE_RWD;
    String syncInfo = "";
    m_needSync = false;
    if (accessMode.equals(ACCESS_MODE_RW))
    {
      m_needSync = true;
      syncInfo = (" Config.LOG_FORCE_SYNC= " + Config.LOG_FORCE_SYNC);
    }
    if(Config.LOG_NATIVE_FILE)
      {
        m_file = new NativeRandomAccessFile(filename, accessMode);
      }
    else
      {
        m_file = new WrappedRandomAccessFile(filename, accessMode);

        if(DEBUG) debug("Created file " + filename + 
                        " accessMode= " + accessMode +
                        " len= " + m_file.length() + 
                        " blockSize= " + blockSize +
                        " memoryBlocks= " + memoryBlocks + syncInfo);

      }

    m_blockSize                  =  blockSize;

    
    File fn = new File(filename);

    // At least one write block is kept; the read buffer always has exactly one.
    if ( memoryBlocks < 1 )
    {
        memoryBlocks = 1;
    }

    LogBuffer rbuf        =  new LogBuffer(fn.getName() + "*r*", m_file,
					   m_blockSize, 1);
    m_readbuf                    =  new LogBlockBuffer(fn.getName() + "*r*",
						       rbuf, 
						       m_blockSize, 
						       true);
    LogBuffer wbuf        =  new LogBuffer(fn.getName() + "*w*", m_file,
					   m_blockSize, memoryBlocks);
    m_writebuf                   =  new LogBlockBuffer(fn.getName() + "*w*",
						       wbuf,
						       m_blockSize,
						       false);

    try
    {
        // Places the write buffer at offset 0; an ELogOutOfSequence here is ignored.
        m_writebuf.setBlockPos(m_file, 0, true);
    }
    catch (ELogOutOfSequence e)
    {
    }

    m_rpos            = 0;
    m_wpos            = 0;
    
    m_logis                    =  new LogInputStream(this);
    m_logos                    =  new LogOutputStream(this);
  }


  /**
   * Copies a whole file in chunks of blockSize bytes; the target is closed first so its buffered
   * bytes are written out.
   */
  public static void copy(String sourcePath, String targetPath,int blockSize)
    throws FileNotFoundException, IOException
  {
    FileInputStream  fis    = new FileInputStream(sourcePath);
    BufferedInputStream source = new BufferedInputStream(fis);
    FileOutputStream fos    = new FileOutputStream(targetPath);
    BufferedOutputStream target = new BufferedOutputStream(fos);
    byte[]           block  = new byte[blockSize];
    int              bytesRead;

    while ((bytesRead = source.read(block)) != -1)
    {
      target.write(block, 0, bytesRead);
    }

    target.close();
    source.close();
  }

  public LogInputStream getInputStream() throws IOException
  {
    return m_logis; 
  }

  public LogOutputStream getOutputStream() throws IOException
  {
    return m_logos;
  }

  /**
   * Does not flush the write buffer, so pending writes must be flushed first; the buffers are
   * dropped, so no read or write may follow.
   */
  public void close() throws IOException
  {
    m_file.close();
    m_readbuf  = null;
    m_writebuf = null;
  }

    /**
     * Writes the buffered blocks and, in rw mode, forces them to storage; an IOException is
     * printed to standard output and not rethrown.
     */
    void flush()
    {
	try
	    {
		m_writebuf.flush(m_file);
		if (m_needSync)
		  m_file.sync();
	    }
	catch (IOException ex)
	    {
		System.out.println("IO Exception flushing log file");
	    }
    }

    /**
     * Like flush but never forces a sync, whatever the mode.
     */
    void lazyFlush()
    {
	try
	    {
		m_writebuf.flush(m_file);
	    }
	catch (IOException ex)
	    {
		System.out.println("IO Exception flushing log file");
	    }
    }
    
    public void sync()
    {
	if (m_needSync)
	{
	    try
	    {
		m_file.sync();
	    }
	    catch (IOException ex)
	    {
		System.out.println("IO Exception syncing log file");
	    }
	}
    }

  public long LogicalSize(long physicalsize)
  {
    return m_writebuf.LogicalSize(physicalsize);
  }

  public long getFilePointerRead() throws IOException
  {
    return m_rpos;
  }

  public void seekRead(long pos) throws IOException, ELogOutOfSequence
  {
    m_readbuf.setBlockPos(m_file, pos);
    m_rpos = pos;
  }

  public long getFilePointerWrite() throws IOException
  {
    return m_wpos;
  }

  public void seekWrite(long pos) throws IOException
  {
      if (DEBUG && pos < 10)
	  debug("seekWrite; oldpos= " + m_wpos + " newpos= " + pos);

      try
      {
          m_writebuf.setBlockPos(m_file, pos, true);
      }
      catch (EProtectedBlockReached e)
      {
        // the position is still taken before rethrowing
        m_wpos = pos;
        throw e;
      }

      m_wpos = pos;
  }

  /**
   * Moves the read buffer to m_rpos before every byte, so it always reads at m_rpos even after
   * seekRead or an array read.
   */
  public synchronized int read() throws EOFException, IOException, ELogOutOfSequence
  {
    m_readbuf.setBlockPos(m_file, m_rpos);
    int ret = m_readbuf.read();
    m_rpos++;
    return ret;
  }

  /**
   * Loops because one buffer read may stop at a block boundary: with len 10 and 4 bytes left in
   * the block, the first pass moves 4 and the second, after setBlockPos loads the next block,
   * moves 6. If setBlockPos reports no next block, an EOFException is thrown, leaving m_rpos after
   * the bytes already copied.
   */
  public void read(byte[] b, int off, int len) throws IOException, EOFException
  {
      int tcount = 0;
      int rcount = 0;
      while (tcount < len)
      {
          boolean eof = m_readbuf.setBlockPos(m_file, m_rpos);

          if (eof)
          {
              throw new EOFException("EOF getting next block for read");
          }

          rcount = m_readbuf.read(b, off + tcount, len - tcount);
          tcount += rcount;
          m_rpos += rcount;
      }
  }


  public void write(int b) throws IOException
  {
    m_writebuf.setBlockPos(m_file, m_wpos);
    m_writebuf.write(b);
    m_wpos++;
  }

  /**
   * Same block-by-block loop as the array read, without an end check.
   */
  public void write(byte[] b, int off, int len) throws IOException
  {
      int tcount = 0;
      int rcount = 0;
      while (tcount < len)
      {
          m_writebuf.setBlockPos(m_file, m_wpos);
          rcount = m_writebuf.write(b, off + tcount, len - tcount);
          tcount += rcount;
          m_wpos += rcount;
      }
  }

  /**
   * Sets the write sequence number one past the larger of the two: read 7 and write 5 give 8.
   */
  public synchronized void incSequenceNumber()
  {
      long readSequenceNumber = getCurrentReadSequenceNumber();
      long sequenceNumber =  getCurrentWriteSequenceNumber();
      sequenceNumber = (readSequenceNumber > sequenceNumber) ? 
	  readSequenceNumber : sequenceNumber;
      ++sequenceNumber;
      m_writebuf.setSequenceNumber(sequenceNumber);
  }

  public void protectFilePos(long pos)
  {
      m_writebuf.protectFilePos(pos);
  }

  public void unprotect()
  {
      m_writebuf.unprotect();
  }

  public long getCurrentReadSequenceNumber()
  {
      return m_readbuf.getCurrentSequenceNumber();
  }

  public long getCurrentWriteSequenceNumber()
  {
      return m_writebuf.getCurrentSequenceNumber();
  }

  public void setWriteSequenceNumber(long number)
  {
      m_writebuf.setSequenceNumber(number);
  }

  public void setReadSequenceNumber(long number)
  {
      m_readbuf.setSequenceNumber(number);
  }

  public void setSize(long physicalSize) throws IOException
  {
      // Rounds down to whole blocks, so 10000 with 4096-byte blocks gives 8192; the file only
      // grows here and is synced after growing.
      long psize = (physicalSize / m_blockSize) * m_blockSize;
      long fsize = m_file.length();
      if (fsize < psize)
      {
	  if (DEBUG)
	      debug("setSize " + physicalSize + " ; about to call setLength() to " +
		    psize + " previous length= " + fsize);
	  m_file.setLength(psize);
        m_file.sync();
	  if (DEBUG)
	      debug("setSize; set length to " + psize + " previous length= " +
		    fsize);
      }
  }
  public void writeInt(int i) throws IOException
  {
      m_writebuf.setBlockPos(m_file, m_wpos);
      // Fast path when the write buffer takes all 4 bytes at once; otherwise the int is encoded
      // into m_workbuf and goes through the array write, which can span two blocks.
      if (m_writebuf.tryWriteInt(i))
      {
          m_wpos += 4;
          return;
      }

      ArrayUtil.writeInt(m_workbuf, 0, i);
      write(m_workbuf, 0, 4);
  }


  public void writeLong(long i) throws IOException
  {
      m_writebuf.setBlockPos(m_file, m_wpos);
      if (m_writebuf.tryWriteLong(i))
      {
          m_wpos += 8;
          return;
      }
      ArrayUtil.writeLong(m_workbuf, 0, i);
      write(m_workbuf, 0, 8);
  }
}
