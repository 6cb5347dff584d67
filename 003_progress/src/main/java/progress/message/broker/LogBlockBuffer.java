package progress.message.broker;

import java.io.EOFException;
import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This Object allows the contents of single block in the log file to be
 * manipulated
 */
public final class LogBlockBuffer extends DebugObject
{
    /**
     * LogBuffer with optimized IO
     */
    private LogBuffer m_logBuffer;

    /**
     * This flag indicates if the Buffer is in read-only mode or write mode. In
     * Read-only mode, the sequence number is not updated when leaving a block.
     */
    private boolean   m_isReadBuffer = false;

    /**
     * 8 bytes are always reserved for the sequence number at the end of a
     * block
     */
    private static int m_ControlSize = 8;

    /**
     * size of the total block
     */
    private int       m_BlockSize;

    /**
     * size of the block that is considered the actual data (less the control
     * bytes)
     */
    private int       m_DataSize;

    /**
     * Current block in the buffer or -1 if no block is loaded into the buffer.
     * Block number reflects block num within the sequence of blocks in the
     * LogicalStream
     */
    private long      m_block;

    /**
     * Current position - discounting the sequence number
     */
    private int       m_pos;

    /**
     * Logical end of the stream in the buffer
     */
    private int       m_end;

    /**
     * flag signifying whether this block has been cleared during this load or
     * not.
     */
    private boolean   m_cleared;

    /**
     * a block that this BlockBuffer will not proceed into
     */
    private long      m_protectPos;

    /**
     * Every block of data within the logical stream wrapped by this buffer will
     * have a logical sequence number.
     * <p>
     * This monotonically increasing 8 byte number is stored in the last 8
     * bytes of the block, and is referred to as the control section.
     * <p>
     * This data is stored in the buffer, but the position is maintained
     * _without_ this sequence number included (as if it did not exist).
     * <p>
     * The sequence numbers are used to recognize blocks that were read out of
     * sequence.
     */
    private long      m_sequenceNumber = -1;

    /**
     * Flag signalling whether the block was modified in any way and unflushed
     * data exists in the block.
     */
    private boolean   m_dirty;

    /**
     * Initialize the LogBlockBuffer.
     * 
     * @param BlockSize
     *            Block size to use for the buffer. This should be the block
     *            size present in the log file.
     */
    public LogBlockBuffer(String name, LogBuffer lbuf, int BlockSize, boolean isReadBuffer)
    {
        // now with debugging
        super(DebugState.GLOBAL_DEBUG_ON ? "LogBlockBuffer " + name : null);
        // Every block reserves its last m_ControlSize (8) bytes for the sequence number, so
        // m_DataSize is what callers can use. With BlockSize 4096, m_DataSize is 4088. BlockSize
        // must exceed 8 or nothing fits.
        m_BlockSize   = BlockSize;
        m_isReadBuffer = isReadBuffer;
        m_logBuffer    = lbuf;
        m_DataSize     = BlockSize - m_ControlSize;

        // The sequence number is always at m_DataSize
        writeLongInternal(-1, m_DataSize);

        m_block        = -1;
        m_dirty        = false;
        m_protectPos   = -1;
    }

    /**
     * Returns the <b>physical block size</b> of this buffer.
     * 
     * @return the size of the whole block (including the sequence number).
     */
    public int getBlockSize()
    {
        return m_BlockSize;
    }

    /**
     * Returns the <b>non-zero data segment</b> size. This is the size that
     * should be used by clients of this buffer to minimize copying of data or
     * otherwise making optimal use of the buffer.
     * 
     * @return the size of the log buffer data section (not including the
     *         sequence number).
     */
    public int getDataSize()
    {
        return m_DataSize;
    }

    /**
     * Translates a physical file size into the resulting logical size, based on
     * the current buffer block sizes.
     * 
     * @param <code>physicalsize</code> of the log file
     * @return the equivalent logical size, as determined by current buffer
     *         block sizes.
     */
    public long LogicalSize(long physicalsize)
    {
        // Only whole blocks count, and a trailing partial block adds nothing. With 4096-byte
        // blocks and a physical size of 10000, this gives 2 blocks, so the logical size is 2 *
        // 4088 = 8176.
        long size = physicalsize / m_BlockSize;
        size *= m_DataSize;
        return size;
    }

    /**
     * Positions the logical file pointer at <code>pos</code> from the
     * beginning of the log file. If the block is different from the block
     * currently in the buffer, it reads the new block from disk.
     * 
     * @param <code>logFile</code> the underlying log file
     * @param <code>pos</code> the logical position in the log file (as if
     *        all sequence numbers were not in the file).
     * @return <code>true</code> if we have reached the end of the file,
     *         <code>false</code> otherwise
     * @throws Exception
     *             if the move failed for any reason
     */
    public boolean setBlockPos(ILogRandomAccessFile logFile, long pos)
    	throws IOException, EOFException, ELogOutOfSequence
    {
        return setBlockPos(logFile, pos, m_isReadBuffer);
    }

    /**
     * Positions the logical file pointer at <code>pos</code> from the
     * beginning of the log file. If the block is different from the block
     * currently in the buffer, it reads the new block from disk.
     * 
     * @param <code>logFile</code> the underlying log file
     * @param <code>pos</code> the logical position in the log file (as if
     *        all sequence numbers were not in the file).
     * @param <code>fRead</code> true if the contents of the block should be
     *        loaded from disk
     * @return <code>true</code> if we have reached the end of the file,
     *         <code>false</code> otherwise
     * @throws Exception
     *             if the move failed for any reason
     */
    public synchronized boolean setBlockPos(ILogRandomAccessFile logFile, long pos, boolean fRead)
    	throws IOException, EOFException, ELogOutOfSequence, EProtectedBlockReached
    {
        boolean ret = false;
        long previousBlock=m_block;
        // The logical position splits into a block number and an offset within the data area. With
        // m_DataSize 4088, pos 10000 becomes block 2, offset 1824.
        long block = (pos / m_DataSize);
        int newpos = (int) (pos % m_DataSize);

        // have we switched block as a result of this move?
        if (block != m_block)
        {
        	// The old block's sequence number has to be read before the buffer switches blocks.
        	// After the switch, readLong sees the new block.
        	long previousSequenceNumber = readLong(m_DataSize);
            // finish the old block before leaving it
            prepareForWrite(!m_isReadBuffer);

            m_dirty = false;
            m_end = 0;
            m_block = block;
			m_pos = newpos;
            m_cleared = false;

            // load new block
            if (fRead)
            {
                // set the current block to that specified by block. Do not set
                // the block pos in case we want to modify the block
                int result = m_logBuffer.setCurrentBlock(block, true);

                // If we reached the end of the file, set an indicator
                // and signal to the caller that eof was reached
                if (result == -1)
                {
                    m_end = 0;
                    ret = true;
                }
                // otherwise set our limits based on the results returned
                else
                    m_end = result;

                /*
                 * Keep the trailing sequence number out of the readable data.
                 */
                if (m_end > m_DataSize)
                	m_end = m_DataSize;

                long currentSequenceNumber = readLong(m_DataSize);
				// The check only runs for read buffers, and only when both blocks carry a real
				// (non-negative) sequence number. Moving backward must not land on a newer
				// sequence number. Moving forward must not land below the highest sequence number
				// seen so far.
				if (previousSequenceNumber > -1 && currentSequenceNumber > -1 && m_isReadBuffer)
				{
					if (previousBlock > m_block && previousSequenceNumber < currentSequenceNumber)
						throw debugSequenceAndBlock(
								currentSequenceNumber, previousBlock,
								previousSequenceNumber);
					if (previousBlock < m_block && m_sequenceNumber > currentSequenceNumber)
						throw debugSequenceAndBlock(
								currentSequenceNumber, previousBlock,
								previousSequenceNumber);
				}
				// m_sequenceNumber only ever grows while blocks are loaded. It keeps the highest
				// value seen, and the next dirty block is written with that value.
				if (currentSequenceNumber > m_sequenceNumber)
		    		m_sequenceNumber = currentSequenceNumber;
            }
            else
            {
                m_logBuffer.setCurrentBlock(block, false);
            }

            // test whether we have moved to the protected block position
            if (!m_isReadBuffer && block == m_protectPos)
            {
                throw new EProtectedBlockReached();
            }
        }
        // m_pos is set even when the block has not changed, so moving inside one block never
        // touches the disk.
        m_pos = newpos;

        return ret;
    }

	private ELogOutOfSequence debugSequenceAndBlock(
			long currentSequenceNumber, long previousBlock,
			long previousSequenceNumber)
	{
		if (DEBUG)
        {
			debug("Log event out of sequence");
			debug("Previous sequence number: " + previousSequenceNumber);
			debug("Current sequence number: " + currentSequenceNumber);
			debug("Previous block number: " + previousBlock);
			debug("Current block number: " + m_block);
        }
		// The exception is returned rather than thrown, so callers write "throw
		// debugSequenceAndBlock(...)".
		return new ELogOutOfSequence();
	}

    /**
     * If the block has been modified, the unused rest of the block is zeroed
     * and, if requested, the sequence number is written into the block. This
     * is used when the logical position in the file crosses over the block
     * boundary.
     * 
     * @throws Exception
     *             if the write out fails for some reason
     */
    private synchronized void prepareForWrite(boolean updateSequenceNumber) throws IOException
    {
        if (m_dirty)
        {
            // if the portion of the block behind the current pointer is not
            // cleared out, do it now
            int nodata = m_DataSize - m_pos;
            // Everything from m_pos to the end of the data area is zeroed once per load. This
            // stops stale bytes from a reused buffer slot from surviving past the written data.
            if (nodata > 0 && !m_cleared)
            {
                m_logBuffer.clear(m_pos, nodata);
                m_cleared = true;
            }

            // write the sequence number for this block
            if (updateSequenceNumber) this.writeSequenceNumber();

            // The data stays in LogBuffer after this. Writing to the file only happens in
            // LogBuffer's flush or when it moves past the buffered range.
            m_dirty = false;
        }
    }

    /**
     * Force a write-out of this block if it is dirty. This command is intended
     * to be used by an "external party" or client. In addition to the logic in
     * {@link #prepareForWrite(boolean)} this method also ensures that the data is
     * flushed to the physical disk.
     * 
     * @param <code>logFile</code> the underlying log file
     * @exception Exception
     *                if the write out fails for some reason
     */
    public synchronized void flush(ILogRandomAccessFile logFile) throws IOException
    {
        prepareForWrite(true);
        m_logBuffer.flushBuffer();
    }

    /**
     * reads a byte from the logical file stream and returns the UNSIGNED value
     * in an int.
     * 
     * @return the bytes read
     * @exception Exception
     *                if the read fails for some reason
     */
    public synchronized int read() throws EOFException
    {
        if (DEBUG)
        {
            debug("reading byte at pos " + m_pos);
        }

        // Reads stop at m_end, the furthest byte loaded or written in this block, not at
        // m_DataSize.
        if (m_pos >= m_end)
            throw new EOFException("reading byte at pos " + m_pos);
        int result = m_logBuffer.read(m_pos);
        m_pos++;
        return  result;
    }

    /**
     * Fill byte array from the block. Note that this code currently isnt 100%
     * correct in that it may return less than len even if there is more data
     * that can be provided.
     * 
     * @param <code>b</code> a buffer to return the read bytes in
     * @param <code>off</code> offset in the output buffer to start writing
     *        to
     * @param <code>len</code> the number of bytes to be read
     * @return byte array read from logical stream
     * 
     * @exception Exception
     *                if the read fails for some reason
     */
    public synchronized int read(byte b[], int off, int len) throws EOFException
    {
        if (DEBUG)
        {
            debug("reading " + len + " bytes");
        }

        if (len == 0)
            return 0;

        // check length
        byte x = b[off];
        x = b[off + len - 1];

        int rlen;
        if (m_end - m_pos < len)
            rlen = m_end - m_pos;
        else
            rlen = len;

        m_logBuffer.read(m_pos, b, off, rlen);

        m_pos += rlen;

        // A short read only counts as EOF when this block was not full. When the block was full,
        // the caller should move to the next block and read the rest.
        if (rlen != len && m_end != m_DataSize)
            throw new EOFException();
        return rlen;
    }

    /**
     * Writes a byte to the logical file stream.
     * 
     * @param <code>b</code> the byte to write
     * @exception Exception
     *                if the write fails for some reason
     */
    public synchronized void write(final int b) throws IOException 
    {
        if (DEBUG)
        {
            debug("writing byte at pos " + m_pos + " byte: " + b);
        }
        // mark the block as dirty
        m_dirty = true;

        // m_dirty is already set when this throws, even though nothing was written.
        if (m_pos >= m_DataSize)
            throw new IOException("writing byte at pos " + m_pos);

        m_logBuffer.write(m_pos, b);
        m_pos++;
        configEndPointerWhenWritingPastIt();
    }

    /**
     * Writes bytes from the array into the block and advances the position.
     * At most the remaining data space of the block is written.
     * 
     * @param <code>b</code> the bytes to write
     * @param <code>off</code> offset in <code>b</code> to start reading
     *        from
     * @param <code>len</code> the number of bytes to be written
     * @return the number of bytes actually written
     */
    public synchronized int write(final byte b[], final int off, final int len)
    {
        if (len == 0)
            return 0;

        // mark the block as dirty
        m_dirty = true;

        if (DEBUG)
        {
            debug("writing buffer at pos " + m_pos);
        }

        // check length
        byte x = b[off];
        x = b[off + len - 1];

        int rlen;
        // A write is cut off at the end of the data area so it never reaches the control bytes.
        // The caller must check the returned count and move on to the next block for the
        // remainder.
        if (m_DataSize - m_pos < len)
            rlen = m_DataSize - m_pos;
        else
            rlen = len;

        m_logBuffer.write(m_pos, b, off, rlen);
        m_pos += rlen;
        configEndPointerWhenWritingPastIt();
        return rlen;
    }

    /**
     * Reads 4 bytes and converts them into an integer value. Even though this
     * method returns an int, the number read from the buffer was an unsigned int
     * and the higher order bit for a valid unsigned value is ignored. Code
     * calling this method MUST handle the potentially illegal unsigned read
     * validation themselves.
     * 
     * @return the unsigned integer read
     */
    public synchronized int readInt()
    {
        int result = m_logBuffer.readInt(m_pos);
        m_pos += 4;
        return result;
    }

    /**
     * Reads 8 bytes at the given position into a long value, without moving
     * the current position.
     * 
     * @return the long value read.
     */
    public synchronized long readLong(int position)
    {
        long result = m_logBuffer.readLong(position);
        position += 8;
        return result;
    }

    /**
     * Writes an 8 byte long value at the specified position but does not
     * increment the position of the buffer. This method is used internally by
     * the buffer for sequence number writing.
     * 
     * @param <code>i</code> the long to write
     * @param <code>position</code> the position to write at
     */
    private synchronized void writeLongInternal(long i, int position)
    {
        position = writeLongIncrementPosition(position, i);
        // This compares m_pos, not the written position. The sequence number write at m_DataSize
        // therefore only moves m_end in the uncommon case where m_pos has passed m_end.
        if (m_pos > m_end)
        {
            m_end = position;
        }
    }

    /**
     * Writes the current m_sequenceNumber to the block as a long value.
     */
    private synchronized void writeSequenceNumber()
    {
        writeLongInternal(m_sequenceNumber, m_DataSize);
    }

    /**
     * Sets file protection for the file pointer. This will cause
     * {@link #setBlockPos(ILogRandomAccessFile, long, boolean)} to throw an
     * exception if a write buffer moves into this protected block.
     * 
     * @param <code>pos</code> the position to protect.
     */
    public synchronized void protectFilePos(long pos)
    {
        // Protection works on whole blocks. Every position inside the same block as pos is
        // protected.
        m_protectPos = (pos / m_DataSize);
    }

    /**
     * Removes file protection on the file pointer.
     */
    public synchronized void unprotect()
    {
        m_protectPos = -1;
    }

    /**
     * Sets the sequence number that is written with the current block.
     * 
     * @param <code>number</code> the sequence number to set the current block
     *        to
     */
    public synchronized void setSequenceNumber(long number)
    {
        m_sequenceNumber = number;
    }

    /**
     * Returns the current sequence number written to the block.
     * 
     * @return the sequence number
     */
    public synchronized long getCurrentSequenceNumber()
    {
        return m_sequenceNumber;
    }

    /**
     * Writes a 4 byte integer (or "int" variable in java lingo) to the logical
     * data file if there is room in the buffer for the whole integer (meaning
     * that a partial write will not occur). This method returns a boolean
     * indicating whether the write succeeded, and does not throw a exception
     * for a buffer over-run. This ensures that during normal datatype writing,
     * the write occurs within a single block.
     * 
     * @param <code>i</code> the integer to write
     * @return <code>true</code> if the write succeeded, <code>false</code>
     *         if it failed because of limited space in the buffer.
     */
    public synchronized boolean tryWriteInt(int i)
    {
        // The check makes sure the whole int fits before the control bytes. A false return leaves
        // the position and data unchanged so the caller can change blocks and retry.
        if (m_pos + 4 <= m_DataSize)
        {
            m_dirty = true;
            m_logBuffer.writeInt(m_pos, i);
            m_pos += 4;
            configEndPointerWhenWritingPastIt();
            return true;
        }
        else
            return false;
    }

    /**
     * Writes a 8 byte long variable (or "long" in java lingo) to the logical
     * data file if there is room in the buffer for the whole long (meaning
     * that a partial write will not occur). This method returns a boolean
     * indicating whether the write succeeded, and does not throw a exception
     * for a buffer over-run. This ensures that during normal datatype writing,
     * the write occurs within a single block.
     * 
     * @param <code>i</code> the long to write
     * @return <code>true</code> if the write succeeded, <code>false</code>
     *         if it failed because of limited space in the buffer.
     */
    public synchronized boolean tryWriteLong(long i)
    {
        if (m_pos + 8 <= m_DataSize)
        {
            m_pos = writeLongIncrementPosition(m_pos, i);
            configEndPointerWhenWritingPastIt();
            return true;
        }
        else
            return false;
    }

	private int writeLongIncrementPosition(int position1, long i)
	{
		int position = position1;
		m_dirty = true;
		
		m_logBuffer.writeLong(position, i);
		position += 8;
		return position;
	}

	private void configEndPointerWhenWritingPastIt()
	{
		if (m_pos > m_end)
        {
            m_end = m_pos;
        }
	}

}
