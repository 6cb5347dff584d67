package progress.message.broker;

import java.io.IOException;

import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public final class LogBuffer extends DebugObject {

	private byte[] m_logBuffer; // the buffered data
	private int m_blockSize;// physical block size
	private ILogRandomAccessFile m_raf;// physical log file
	private long m_filepos; // File position corresponding to buffer[0] - blocks
	// in file are in m_blockSize subunits
	private int m_currentBlockBegin; // offset to first byte of currentBlock
	private int m_unflushedDataStart; // index to first buffer byte with unflushed data
	private boolean m_hasUnflushedData; // true if buffered data exists that has not
	// yet been flushed to file
	private long[] m_writeCounts;
	private long m_writes;
	private long m_blocksCopied, m_blocksLoaded, m_extFlush;

    /**
     * Bit 0x40 turns on flush tracing, and bit 0x20 turns on creation and write statistics.
     */
    private boolean DEBUG1 = ((debugFlags & 0x40) > 0);
    private boolean DEBUG0 = ((debugFlags & 0x20) > 0);

	/**
	 * Initialize the LogBuffer.
	 * 
	 * @param blockSize
	 *            Block size to use for the buffer. This should be the block
	 *            size present in the log file.
	 */
	public LogBuffer(String name, ILogRandomAccessFile raf, int blockSize,
			int numBlocks) {
		// now with debugging
		super(DebugState.GLOBAL_DEBUG_ON ? "LogBuffer " + name : null);
		m_raf = raf;
		m_blockSize = blockSize;
		// The buffer holds numBlocks consecutive file blocks, starting at file offset m_filepos.
		// The current block starts at m_currentBlockBegin within it.
		m_logBuffer = new byte[(blockSize * numBlocks)];
		m_writeCounts = new long[numBlocks];
		reset();
		if (DEBUG0)
			debug("Created; numBlocks= " + numBlocks);
	}

	/**
	 * reads 1 byte from the file equivalent corresponding to buffer position
	 * and returns the UNSIGNED int value of that byte.
	 * 
	 * @return the bytes read
	 */
	public synchronized int read(int position) {
		int pos = m_currentBlockBegin + position;
        // The mask returns the byte unsigned, in the range 0 to 255.
        return (m_logBuffer[pos] & 0xFF);
	}

	/**
	 * Copies <code>len</code> bytes of the current block, starting at
	 * <code>position</code>, into the byte array.
	 * 
	 * @param <code>b</code>
	 *            an arry to return the read bytes in
	 * @param <code>off</code>
	 *            offset in the output buffer to start writing to
	 * @param <code>len</code>
	 *            the number of bytes to be read
	 */
	public synchronized void read(int position, byte b[], int off, int len) {
		int pos = m_currentBlockBegin + position;
		System.arraycopy(m_logBuffer, pos, b, off, len);
	}

	/**
	 * Reads 4 bytes and converts them into an integer value. Note that even
	 * though this method can return a negative value, this is not an error -
	 * all data was stored as unsigned values, and the high order bit was
	 * ignored. This preserves this behavior, and the calling method must
	 * determine whether to flag the value as illegal or not.
	 * 
	 * @return unsigned integer read from the stream
	 */
	public synchronized int readInt(int position) {
		int pos = m_currentBlockBegin + position;
		return ((m_logBuffer[pos++] & 0xFF) << 24
				| (m_logBuffer[pos++] & 0xFF) << 16
				| (m_logBuffer[pos++] & 0xFF) << 8 | m_logBuffer[pos++] & 0xFF);

	}

	/**
	 * Writes 1 byte in the buffer to the corresponding buffer position of the
	 * current log position.
	 * 
	 * @param <code>b</code>
	 *            the byte to write
	 * @param <code>position</code> the position to write the final byte to
	 */
	public synchronized void write(final int position, final int b) {
		int pos = m_currentBlockBegin + position;
		m_logBuffer[pos] = (byte) b;
		markBufferAsDirty();
	}

	/**
	 * Writes the 4 byte integer value in the buffer beginning at <code>position</code>
	 * @param <code>i</code> the integer to write
	 * @param <code>position</code> the logical position to write the integer
	 *             at.
	 */
	public synchronized void writeInt(int position, final int i) {
		int pos = m_currentBlockBegin + position;

		m_logBuffer[pos++] = (byte) ((i >>> 24) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 16) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 8) & 0xFF);
		m_logBuffer[pos++] = (byte) (i & 0xFF);
		markBufferAsDirty();
	}

	/**
	 * Reads 8 bytes into a long value.
	 * 
	 * @return the long value read.
	 */
	public synchronized long readLong(int position) {
		int pos = m_currentBlockBegin + position;

		return ((long) (m_logBuffer[pos++] & 0xFF) << 56
				| (long) (m_logBuffer[pos++] & 0xFF) << 48
				| (long) (m_logBuffer[pos++] & 0xFF) << 40
				| (long) (m_logBuffer[pos++] & 0xFF) << 32
				| (long) (m_logBuffer[pos++] & 0xFF) << 24
				| (long) (m_logBuffer[pos++] & 0xFF) << 16
				| (long) (m_logBuffer[pos++] & 0xFF) << 8 | (long) m_logBuffer[pos++] & 0xFF);

	}

	/**
	 * Writes 8 bytes into the Buffer and converts the long into 8 chunks of
	 * bits.
	 * 
	 * @param <code>i</code> the 8 byte long to write
	 * @param <code>position</code> the logical position to write the long at.
	 *        The buffer position 'p' maps to m_logBuffer[position+p]
	 */

	public synchronized void writeLong(int position, final long i) {
		int pos = m_currentBlockBegin + position;

		m_logBuffer[pos++] = (byte) ((i >>> 56) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 48) & 0xFF);

		m_logBuffer[pos++] = (byte) ((i >>> 40) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 32) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 24) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 16) & 0xFF);
		m_logBuffer[pos++] = (byte) ((i >>> 8) & 0xFF);
		m_logBuffer[pos++] = (byte) (i & 0xFF);
		
		markBufferAsDirty();

	}

	/**
	 * Write the buffer atomically into the LogBuffer at the specified position.
	 * 
	 * @param <code>b</code>
	 *            the buffer to write atomically
	 * @param <code>off</code>
	 *            offset in the buffer to start reading from
	 * @param <code>position</code> the position to write the bytes to
	 */
	public synchronized void write(final int position, final byte b[],
			final int off, final int len) {
		int pos = m_currentBlockBegin + position;
		System.arraycopy(b, off, m_logBuffer, pos, len);
		markBufferAsDirty();
	}

	/**
	 * Mark the buffer as dirty. 
	 */
	private void markBufferAsDirty() {
		// Writes made before any block has been positioned (m_filepos < 0) are not tracked as
		// unflushed.
		if (m_filepos >= 0) { 
			m_hasUnflushedData = true;
			// Only the first dirty block is recorded. Flushing writes everything from there up to
			// the end of the current block, so dirtiness must never appear in a block after the
			// current one.
			if (m_unflushedDataStart < 0) {  //not currently other unflushedData
				m_unflushedDataStart = m_currentBlockBegin;
			}
		}
	}

	/**
	 * clear <code>count</code> bytes in the current block starting at <code>position</code>
	 * @param <code>position</code> position at which to start zeroing out bytes
	 * @param <code>count</code> the number of bytes to zero fill
	 */
	public synchronized void clear(int position, int count) {
		int pos = m_currentBlockBegin + position;
		ArrayUtil.clear(m_logBuffer, pos, count);
	}

    public synchronized void flushBuffer() throws IOException
	{
		m_extFlush++;
		flushBuffer(true);
	}

	/**
	 * Flush any unwritten data in the buffer to the file. 
	 */
	private synchronized void flushBuffer(boolean copyLastBlock) throws IOException {
		if (! m_hasUnflushedData)
			return;
			
		// The length runs from the first dirty block through the end of the current block. With
		// m_unflushedDataStart 0, m_currentBlockBegin 8192 and blockSize 4096, that is 12288
		// bytes, which is 3 blocks.
		int len = m_currentBlockBegin - m_unflushedDataStart + m_blockSize; 
		
		if (DEBUG1) {
				long firstBlock = (m_filepos + m_unflushedDataStart) / m_blockSize;
				long lastBlock  = (m_filepos + m_currentBlockBegin) / m_blockSize;
				debug("flushBuffer: flushing; firstBlock= " + firstBlock + 
						" lastblock= " + lastBlock + " len= " + len	+ " m_extFlush= " + m_extFlush);
		}
		// position I/O ptr to the first block containing modified data
		m_raf.seek(m_filepos + m_unflushedDataStart);
		m_raf.write(m_logBuffer, m_unflushedDataStart, len);
		// After a flush, the current block is moved to slot 0 so that later blocks have room in
		// the buffer. m_filepos moves forward by the same amount, so the file mapping stays the
		// same.
		if (m_currentBlockBegin > 0 && copyLastBlock) {
			if (DEBUG)
				debug("Copying last block to start of buffer; m_currentBlockBegin (before copy)= "
								+ m_currentBlockBegin);
			
			System.arraycopy(m_logBuffer, m_currentBlockBegin, m_logBuffer,0, m_blockSize);
			m_filepos += m_currentBlockBegin;
			m_currentBlockBegin = 0;
			m_blocksCopied++;
		}
		
		m_hasUnflushedData = false;
		m_unflushedDataStart = -1;
		
		if (DEBUG0) {
			m_writes++;
			// len is always a whole number of blocks between 1 and numBlocks, so the index stays
			// in range.
			m_writeCounts[len/m_blockSize-1] += 1;
			if (m_writes%50000 == 0) {
				StringBuffer buf = new StringBuffer();
				buf.append("BufferFlush (50000): totFlush: ");
				buf.append(m_writes);
				buf.append("; NumExtFlush: ");
				buf.append(m_extFlush);
				buf.append("; NumCopied: ");
				buf.append(m_blocksCopied);
				buf.append("; NumLoaded: ");
				buf.append(m_blocksLoaded);
				buf.append(": ");
				for (int i=0; i<m_writeCounts.length; i++) {
					if (m_writeCounts[i] != 0) {
						buf.append('[');
						buf.append(""+(i+1));
						buf.append(", ");
						buf.append(m_writeCounts[i]);
						buf.append("] ");
						m_writeCounts[i] = 0;
					}
				}
				debug(buf.toString());
				m_blocksCopied = 0;
				m_blocksLoaded = 0;
				m_extFlush=0;
			}

		}
	}
	
	/**
	 * Set the current block used by the LogBuffer to the block number specified.
	 * Modified buffers are flushed as needed. 
	 *
	 * @param <code>blockNum</code> block to load into the Buffer
	 * @param <code>loadBlock</code> whether to read the block from disk, or simply
	 * 		be ready to write to that block.
	 * @return the number of bytes read, or -1 if the block lies beyond the end of the file
	 */
	public synchronized int setCurrentBlock(long blockNum, boolean loadBlock) throws IOException {
		long newFilePtr = blockNum * m_blockSize;
		int ct=0;
		int unflushedLen=0;
		
		if (DEBUG) {
			if (m_hasUnflushedData) 
				unflushedLen = m_currentBlockBegin+ m_blockSize - m_unflushedDataStart;
			debug("Calling setCurrentBlock; blockNum= " + blockNum + 
			" loadBlock= " + loadBlock + " m_filepos= " + m_filepos + " newFilePtr= " + newFilePtr + 
			" m_currentBlockBegin= " + m_currentBlockBegin	+ " unflushedLen= " + unflushedLen);
		}
		
		//Case 1: 	no previous blocks loaded
		//			load requested block into first buffer block
		if (m_filepos < 0) {
			if (loadBlock) {
				// The comparison is strict, so a block that starts exactly at the file length is
				// still read. In that case the read count can be 0 or -1, not the -1 end-of-file
				// marker.
				if (newFilePtr > m_raf.length())
						return -1;
				ct = seekAndReadRAF(newFilePtr);
				if (DEBUG)
					debug("setCurrentBlock case1: loaded block " + blockNum + " into buf[0]"
					+ "; newFilePtr= " + newFilePtr);
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
			return ct;
		}
		else if (newFilePtr < m_filepos)
		//Case2: Requested block is earlier than any block in buffer:
		//		 discard unflushed data, read block into Logbuf
		{
			if (loadBlock) {
				if (DEBUG)
					debug("SetCurrentBlock case2: loading earlier block; m_filepos= " + m_filepos
							+ " newFilePtr= " + newFilePtr);
				ct = seekAndReadRAF(newFilePtr);
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
			// Moving back before the buffered range throws away unflushed data without writing it.
			// Callers must flush first if that data matters.
			m_hasUnflushedData = false;
			m_unflushedDataStart = -1;
		}
		else if (newFilePtr >= m_filepos + m_logBuffer.length) 
		//Case3:  Requested block is beyond entire buffer:
		//		 flush as needed, then load block into buffer pos 0
		{
			if (DEBUG)
				debug("SetCurrentBlock case3: positioning beyond the buffer fileSlicePtr= "
				+ m_filepos + " newFilePtr= " + newFilePtr);
			// The flush passes false because the buffer is about to be reloaded at slot 0. Copying
			// the last block first would be wasted work.
			if (m_hasUnflushedData)
				flushBuffer(false);
			if (loadBlock) {
				if (newFilePtr > m_raf.length())
					return -1;
				if (DEBUG)
					debug("SetCurrentBlock case3: loading newer block; m_filepos= " + m_filepos
					+ " newFilePtr= " + newFilePtr);
				ct = seekAndReadRAF(newFilePtr);
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
		}
		else //Case4: Block is within buffer range
		{
			int newBlockOffset = (int) (newFilePtr - m_filepos);
			//load block lying beyond the current block in the buffer
			if ( newBlockOffset > m_currentBlockBegin && loadBlock) {
				if (newFilePtr > m_raf.length())
					return -1;
				m_raf.seek(newFilePtr);
				ct = m_raf.readRAF(m_logBuffer, newBlockOffset, m_blockSize);
				m_blocksLoaded++;
				if (DEBUG1)
					debug("setCurrentBlock case4;  loaded block into pos " + newBlockOffset);
			}
			// Moving back to before the first dirty block drops the pending data. This matches
			// case 2.
			if (m_hasUnflushedData && newBlockOffset < m_unflushedDataStart) {
				if (DEBUG1)
					debug("setCurrentBlock case4;  discarding unflushed data " + " newBlockOffset= "
							+ newBlockOffset + " m_unflushedDataStart= " + m_unflushedDataStart);

				m_hasUnflushedData = false;
				m_unflushedDataStart = -1;
			}
			// switch (logical) segment
			if (DEBUG)
				debug("setCurrentBlock case4; repositioning within buffer: old m_currentBlockBegin= "
				+ m_currentBlockBegin + " newBlockOffset= " + newBlockOffset);
			m_currentBlockBegin = newBlockOffset;
		}
		
		if (DEBUG)
			debug("setCurrentBlock completed " + blockNum + " firstBlock= " + m_filepos / m_blockSize
					+ " m_extFlush= " + m_extFlush);
		return ct;
	}
	
	private int seekAndReadRAF(long newFilePtr) throws IOException
	{
		int ct;
		m_raf.seek(newFilePtr);
		// The block is always read into slot 0, because all callers reset m_currentBlockBegin to
		// 0.
		ct = m_raf.readRAF(m_logBuffer, 0, m_blockSize);
		m_blocksLoaded++;
		return ct;
	}

	/**
	 * Reset the buffer for reading use. Position pointer is set to -1
	 */
	public synchronized void reset() {
		m_filepos = -1;
		m_currentBlockBegin = 0;
		m_hasUnflushedData = false;
		m_unflushedDataStart = -1;
		for (int i=0; i<m_writeCounts.length; i++) {
			m_writeCounts[i] = 0;
		}
	}
}
