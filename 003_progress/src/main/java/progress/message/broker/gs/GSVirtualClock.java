/*
 * Holds a long that orders global subscription requests and compares numerically. It converts to
 * and from a decimal string for storage, and to and from an 8-byte long on a stream. New values
 * come from GSVirtualClockAssigner, and maximum() returns one shared instance holding
 * Long.MAX_VALUE.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * A virtual clock object to keep ordering of requests.
 */
public class GSVirtualClock implements Comparable
{

  private long m_virtualClock;

  /**
   * The holder class is loaded, and MAX_SINGLETON built, on the first call to maximum().
   */
  private static class GSVirtualClockLazyHolder
  {
    private static final GSVirtualClock MAX_SINGLETON       = new GSVirtualClock(Long.MAX_VALUE);
  }

  
  public GSVirtualClock(long clock) {
    m_virtualClock = clock;
  }
  
  /**
   * Parses the form written by toDbString; non-numeric text throws NumberFormatException.
   */
  public GSVirtualClock(String dbStr) { m_virtualClock = Long.parseLong(dbStr); }

  @Override
  public int compareTo(Object o) {
    // A non-GSVirtualClock argument throws ClassCastException. Comparing instead of subtracting
    // keeps extreme values such as Long.MAX_VALUE from overflowing.
    GSVirtualClock vc = (GSVirtualClock) o;
    if(m_virtualClock < vc.m_virtualClock) return -1;
    if(m_virtualClock > vc.m_virtualClock) return 1;
    return 0;
  }
  
  public long getVirtualClock() {
    return m_virtualClock;
  }
  
  public String toDbString() {
    return Long.toString(m_virtualClock);
  }
  
  @Override
  public String toString() {
    return "VC:" + m_virtualClock;
  }
  
  public static GSVirtualClock maximum() {return GSVirtualClockLazyHolder.MAX_SINGLETON;}

  public void serialize(OutputStream os) throws IOException {
    StreamUtil.writeLong(m_virtualClock, os);
  }
  
  public void serialize(DataOutput dos) throws IOException {
    dos.writeLong(m_virtualClock);
  }

  public static GSVirtualClock unserialize(InputStream is) throws IOException {
    long v = StreamUtil.readLong(is);
    return new GSVirtualClock(v);
  }

  public static GSVirtualClock unserialize(DataInput di) throws IOException {
    long v = di.readLong();
    return new GSVirtualClock(v);
  }

  static int serializedSize() {
    // Matches the 8 bytes that writeLong produces.
    return 8;//long 8
  }
  
  public static GSVirtualClock assignVirtualClock() {
    return GSVirtualClockAssigner.assignVirtualClock();
  }
}
