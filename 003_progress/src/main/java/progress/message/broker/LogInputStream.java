/*
 * Adapts a LogStreamFile to InputStream for reading the log. Every read locks this stream and the
 * shared file object, the same lock LogOutputStream holds while writing. An EOFException from the
 * file is reported as -1.
 */
package progress.message.broker;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// LogInputStream is an internal BrokerComponent class for reading the log
public class LogInputStream extends InputStream
{
  private LogStreamFile m_file;
  
  public String toString(){
    return "LogInputStream " + m_file;
  }
  
  LogInputStream(LogStreamFile file) throws IOException
  {
      m_file = file;
  }

  public synchronized int read() throws IOException
  {
    synchronized(m_file)
    {
      try
      {
        return m_file.read();
      } catch (EOFException e) {
        return -1;
      }
    }
  }

  public synchronized int read(byte b[], int off, int len) throws IOException
  {
    synchronized(m_file)
    {
      try
      {
        m_file.read(b, off, len);
      } catch (EOFException e) {
        len = -1;
      }
      return len;
    }
  }

  public synchronized int read(byte b[]) throws IOException
  {
    return this.read(b,0,b.length);
  }

  /**
   * Uses the file's read-side position, not the write-side one that LogOutputStream uses.
   */
  public synchronized long getFilePointer() throws IOException 
  {
    return m_file.getFilePointerRead();
  }

  public synchronized void seek(long pos) throws IOException 
  {
    m_file.seekRead(pos);
  }
}
