/*
 * Marks the end of a syncpoint in the log. The event carries no body, so every size is zero and
 * the write and read hooks do nothing. Replaying it only calls the recovery manager's sync-end
 * handler.
 */
package progress.message.broker;

import java.io.InputStream;
import java.io.OutputStream;

public class SyncEndEvt extends LogEvent
{
  // Constructors 

  SyncEndEvt() {}

  
  public short type() { return SYNC_END_TYPE; } 

  protected int memSizeBody() 
  {
    return  0;
  }


  public int streamSizeBody()
  {
    return serializedSizeBody();
  }


  public int serializedSizeBody()
  {
    return  0;
  }


  protected void writeBodyToLog(OutputStream out, long maxbytes)
  {
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
  {
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
  {
  }

  public void redo(RecoveryMgr rm)
  {
    rm.redoSyncEnd();
  }

  public String toString()
  {
    return super.toString() + "Syncpoint end";
  }

}
