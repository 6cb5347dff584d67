/*
 * Logs a message-restore syncpoint: a cid, a restore id, remote and SMO flags, and a maximum
 * in-doubt size. The body has a fixed 22-byte layout written identically to the log and the
 * stream, so the memory, stream and serialized sizes all equal memSizeBody. Replay is handed to
 * the registrar's message-restore manager rather than to the recovery manager passed in.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class SyncMsgRestoreEvt extends LogEvent
{
  private long m_cid, m_rid;
  private boolean m_remote;
  private boolean m_SMO;
  private int m_maxSizeInDoubt;

  
  // Constructors 

  SyncMsgRestoreEvt(long cid, long id, boolean remote, boolean SMO, int size)
  { 
    m_cid = cid;
    m_rid = id;
    m_remote = remote;
    m_SMO = SMO;
    m_maxSizeInDoubt = size;
  }

  /**
   * Used before readBodyFromStream, which fills every field.
   */
  SyncMsgRestoreEvt()
  {
  }
  
  public short type() { return  SYNC_MSG_RESTORE_EVT; } 

  public long getCid()
  {
    return m_cid;
  }
  
  public long getRestoreId()
  {
    return m_rid;
  }

  public boolean getRemote()
  {
    return m_remote;
  }

  public boolean getSMO()
  {
    return m_SMO;
  }

  public int getSize()
  {
    return m_maxSizeInDoubt;
  }
  
  protected int memSizeBody() 
  {
    return 
      8 + // cid
      8 + // rid
      1 + // remote
      1 + // SMO
      4;  // size
  }


  public int streamSizeBody()
  {
    return serializedSizeBody();
  }


  public int serializedSizeBody()
  {
    return memSizeBody();
  }


  protected void writeBodyToLog(OutputStream out, long maxbytes)
    throws IOException, ELogEventTooLong
  {
    // The whole 22-byte body must fit because it is never split; a budget of 21 throws
    // ELogEventTooLong.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);

    writeBody(out);
  }

  private void writeBody(OutputStream os) throws IOException
  {
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeLong(m_rid, os);
    StreamUtil.writeBoolean(m_remote, os);
    StreamUtil.writeBoolean(m_SMO, os);
    StreamUtil.writeInt(m_maxSizeInDoubt, os);
  }


  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
     writeBody(os);
  }

  
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException
  {
    // Fields are read in exactly the order writeBody writes them: two longs, two booleans, then
    // one int.
    m_cid = StreamUtil.readLong(in);
    m_rid = StreamUtil.readLong(in);
    m_remote = StreamUtil.readBoolean(in);
    m_SMO = StreamUtil.readBoolean(in);
    m_maxSizeInDoubt = StreamUtil.readInt(in);
  }
  
  public void redo(RecoveryMgr rm)
  {
    // Replay goes through the AgentRegistrar singleton's restore manager, passing this event.
    AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoSyncMsgRestoreEvt(this);
  }
  
  public String toString()
  {
    return super.toString() + " cid: " + m_cid + " rid: " + m_rid;
  }
  
}
