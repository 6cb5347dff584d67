package progress.message.broker;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * <code>BlockBuffer</code> holds one block of data in memory, with a
 * checksum stored at the end of the block.
 */
public class BlockBuffer extends DebugObject{
  
  // access the internally used data array
  public static int getBlockSize(){
    return SIZE;
  }
  
  public static int getDataSize(){
    return DATASIZE;
  }
  
  public byte[] getBuffer(){
    return m_buffer;
  }
  
  public BlockBuffer(){
    super(DebugState.GLOBAL_DEBUG_ON? "BlockBuffer": null);
  }

  /**
   * Reads a byte from the buffer.
   * Bytes contained in the buffer are always in the range 0 to 255.
   * @param off the offset at which to read from the buffer [0...blocksize-5]
   */
  public synchronized int read(int off) throws IOException{
    // The last 4 bytes of a block hold the checksum, so valid offsets run from 0 to DATASIZE-1.
    if((off<0) || (off >= DATASIZE)) throw new EInvalidBufferOffset(off); 
    return m_buffer[off]&0xff;
  }

  /**
   * Reads data from the buffer.
   * Bytes contained in the buffer are always in the range 0 to 255.
   * @param bufoff the offset at which to read from the buffer
   * @param b the destination buffer of data to be read
   * @param off the offset where to store the data read 
   * @param len the number of bytes to be read
   * @return the number of bytes read
   */
  public synchronized int read(int bufoff, byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    // access the first and last byte
    byte x = b[off];
    // An out-of-range destination throws ArrayIndexOutOfBoundsException here, before anything is
    // copied.
    x = b[off + len - 1];
    if((bufoff < 0) || ((bufoff) >= DATASIZE)) throw new EInvalidBufferOffset(bufoff);
    // Reads past DATASIZE are cut short; the return value tells how many bytes were copied.
    len = adjustLenCheckEndOfBuffer(bufoff, len);
    System.arraycopy(m_buffer, bufoff, b, off, len);
    return len;
  }

  /**
   * Reads data from the buffer.
   * Bytes contained in the buffer are always in the range 0 to 255.
   * @param bufoff the offset at which to read from the buffer  [0...blocksize-5]
   * @param b the destination buffer of data to be read
   * @return the number of bytes read
   */
  public synchronized int read(int bufoff, byte[] b) throws IOException {
    return read(bufoff, b, 0, b.length);
  }
  
  /**
   * Writes a byte to the buffer.
   * Bytes contained in the buffer are always in the range 0 to 255.
   * @param off the offset at which to write the byte
   * @param b the byte to write
   */
  public synchronized void write(int off, int b) throws IOException {
	  if(DEBUG) {
		  debug("writing offset " + off);
	  }
    if((off < 0) || (off >= DATASIZE)) throw new EInvalidBufferOffset(off); 

    m_buffer[off] = (byte)b;
  }
	   
  /**
   * Writes up to len bytes to the buffer.
   * Will write fewer bytes than len if necessary to prevent writing
   * over the end of the buffer.
   * @param b the data to write
   * @param bufoff the offset at which to write the data
   * @param off the offset where to read the data
   * @param len the maximum number of bytes write
   * @return the number of bytes written
   */
  public synchronized int write(int bufoff, byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    // access the first and last byte
    byte x = b[off];
    x = b[off + len - 1];
    // Unlike read, bufoff equal to DATASIZE is accepted; the length then clips to 0 and nothing is
    // written.
    if((bufoff < 0) || ((bufoff) > DATASIZE)) throw new EInvalidBufferOffset(bufoff);
    len = adjustLenCheckEndOfBuffer(bufoff, len);
    System.arraycopy(b, off, m_buffer, bufoff, len);
    return len;
  }

  /**
   * E.g. DATASIZE 100, bufoff 90, len 20 gives 10.
   */
  private static int adjustLenCheckEndOfBuffer(int bufoff, int len) {
    // avoid writing over the end of the buffer
    if(bufoff+len > DATASIZE){
      len = DATASIZE-bufoff;
    }
    return len;
  }

  /**
   * Writes up to len bytes to the buffer.
   * Will write fewer bytes than len if necessary to prevent writing
   * over the end of the buffer.
   * @param b the data to write
   * @param bufoff the offset at which to write the data
   * @return the number of bytes written
   */
  public synchronized int write(int bufoff, byte[] b) throws IOException {
    return write(bufoff, b, 0, b.length);
  }
	   
  /**
   * reads an integer at position off
   * @param off the offset at which to read
   * @return a 32 bit integer in network byte order
   */
  public synchronized int readInt(int off) {
    // Big-endian: bytes 12 34 56 78 (hex) give 0x12345678. There is no bounds check, so off+3 must
    // lie within the buffer.
    int i = (m_buffer[off++]&0xff)<<24;
    i |= (m_buffer[off++]&0xff)<<16;
    i |= (m_buffer[off++]&0xff)<<8;
    i |= (m_buffer[off]&0xff);
    return i;
  }
  
  /**
   * writes an integer to the buffer at pos off
   * @param off the offset at which to write
   * @param i the integer to write
   */
  public synchronized void writeInt(int off, int i) {
    m_buffer[off++] = (byte)((i>>>24)&0xff);
    m_buffer[off++] = (byte)((i>>>16)&0xff);
    m_buffer[off++] = (byte)((i>>>8)&0xff);
    m_buffer[off] = (byte)(i&0xff);
  }

  /**
   *  calculate and write checksum at END of block buffer
   */
  public synchronized void writeChecksum(){
    int cs = calcChecksum();
    // Stored in the 4 bytes after the data area, DATASIZE to SIZE-1.
    writeInt(DATASIZE, cs);
  }
  
  /**
   * Check checksum of buffer
   */
  public synchronized boolean checksumOk(){
    return calcChecksum() == readInt(DATASIZE);
  }
  /**
   * Calc checksum over block. checksum is an int in bytes DATASIZE to (SIZE-1)
   */
  private int calcChecksum(){
    int sum = 0;
    // Sums the data area as whole 4-byte words with wrapping int addition. The checksum word and
    // the second half of the array are not included.
    for(int off=0; off<=DATASIZE-4 ; off +=4){
      sum+=readInt(off);
    }    
    return sum;
  }
  /**
   * swaps internal buffer with another blockbuffer.
   */
  public synchronized void swap(BlockBuffer b){
    // Exchanges the arrays instead of copying them; only this buffer's monitor is held.
    byte temp[] = m_buffer;
    m_buffer = b.m_buffer;
    b.m_buffer = temp;
  }
  /**
   * copy the first block of the buffer into its second half.
   */
  synchronized void mirror(){
    // The array is 2*SIZE long, so the whole first block fits in the second half.
    System.arraycopy(m_buffer, 0, m_buffer, SIZE, SIZE); 
  }
  /**
   * block size in bytes
   */
  private static int SIZE = RandomAccessBlockFile.getBlockSize();
  /**
   * useable size of block
   */
  private static int DATASIZE=  SIZE-4;
  /**
   * data buffer
   */
  private byte[] m_buffer=  new byte[2*SIZE];
}
