/*
 * Adapts a LogStreamFile to the output stream LogFlushThread writes events through. Byte, int and
 * long writes lock the shared file object, the same lock LogInputStream takes. flush only requests
 * a lazy flush, so callers needing durability, such as LogFlushThread, follow it with sync.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.util.EnhancedOutputStream;

// LogOutputStream is an internal BrokerComponent class for writing the log
public class LogOutputStream extends EnhancedOutputStream
{
  private LogStreamFile m_file;

  public String toString(){
    return "LogOutputStream " + m_file;
  }
  
  LogOutputStream(LogStreamFile file) throws IOException
  {
    m_file = file;
  }

  public void write(int i) throws IOException
  {
    synchronized(m_file){
      m_file.write(i);
    }
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    synchronized(m_file){
      m_file.write(b, off, len);
    }
  }

  public void flush( ) throws IOException
  {
    // this flush will lazily flush
    m_file.lazyFlush();
  }
  
  public void sync() throws IOException
  {
    m_file.sync();
  }

  public long getFilePointer() throws IOException 
  {
    return m_file.getFilePointerWrite();
  }

  /**
   * LogFlushThread seeks back here to overwrite an end-of-log marker or a partly written event.
   */
  public void seek(long pos) throws IOException 
  {
    m_file.seekWrite(pos);
  }

  public void writeInt(int i) throws IOException {
    synchronized(m_file){
      m_file.writeInt(i);
    }
  }

  public void writeLong(long i) throws IOException {
    synchronized(m_file){
      m_file.writeLong(i);
    }
  }
}
