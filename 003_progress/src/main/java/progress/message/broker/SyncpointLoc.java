/*
 * Holds a log file number and a position within it, as returned by the log manager after a
 * syncpoint and passed on to subscription syncing.
 */
package progress.message.broker;

public class SyncpointLoc
{
  private short m_fileno;
  private long m_pos;

  public SyncpointLoc(short fileno, long pos)
  {
    m_fileno = fileno;
    m_pos = pos;
  }

  public short getFileNo()
  {
    return m_fileno;
  }

  public long getFilePos()
  {
    return m_pos;
  }

  public String toString()
  {
    return "SyncpointLoc: "
      + "fileno= " + m_fileno
      + " pos= " + m_pos;
  }
}
