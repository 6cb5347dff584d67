/*
 * Records one transaction's state at a syncpoint as a log event, and reads it back in any of
 * several older record layouts. The full constructor fills every field for writing. The
 * one-argument constructor sets only the event type, which then decides how much of the body
 * readBodyFromStream expects. The writing side always produces the newest layout that type()
 * reports. During recovery, redo hands the whole event to RecoveryMgr.redoSyncTxn, which reads it
 * through the package-private getters.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class SyncTxnEvt extends LogEvent
{
  private int    m_tid;
  private int    m_previousTid;
  private String m_uid;
  private String m_appid;
  private short  m_state;
  private String m_userXid;
  /**
   * Starts non-null, so memSizeBody and writeBody still work after a read of an old layout that
   * returns before this field is read.
   */
  private String m_noDupCommitId = "";
  private long   m_noDupTimestamp;
  private short  m_eventType;
  private TxnAckPool m_txnAckPool;
  private byte   m_persistenceType;
  private long   m_requestId;
  private long   m_lifespan;
  private boolean m_chained;
  private short m_replyStatus;

  SyncTxnEvt(int tid,
             int previousTid,
             String uid,
             String appid,
             short state,
             String userXid,
             String noDupCommitId,
             long   noDupTimestamp,
             TxnAckPool txnAckPool,
             byte persistType,
             long requestId,
             long lifespan,
             boolean chained,
             short replyStatus)
  {
    m_tid = tid;
    m_previousTid = previousTid;
    m_uid = uid;
    m_appid = appid;
    m_state = state;
    m_userXid = userXid;
    m_noDupCommitId = noDupCommitId;
    m_noDupTimestamp = noDupTimestamp;
    m_txnAckPool = txnAckPool;
    m_persistenceType = persistType;
    m_requestId = requestId;
    m_lifespan = lifespan;
    m_chained = chained;
    m_replyStatus = replyStatus;
  }

  /**
   * Used before readBodyFromStream: the type given here selects which trailing fields the stream
   * holds. The full constructor leaves it at 0.
   */
  SyncTxnEvt(short type)
  {
    m_eventType = type;
  }

  int getTid()
  {
    return m_tid;
  }

  int getPreviousTid()
  {
    return m_previousTid;
  }

  /**
   * The owner is not stored; it is derived each time from the uid and appid pair.
   */
  long getOwner()
  {
    return AddrUtil.stringToClientId(m_uid, m_appid);
  }

  short getState()
  {
    return m_state;
  }

  String getUserXid()
  {
    return m_userXid;
  }

  String getUid()
  {
    return m_uid;
  }

  String getAppid()
  {
    return m_appid;
  }

  String getNoDupCommitId()
  {
    return m_noDupCommitId;
  }

  long getNoDupTimestamp()
  {
    return m_noDupTimestamp;
  }

  TxnAckPool getTxnAckPool()
  {
    return m_txnAckPool;
  }

  byte getPersistenceType()
  {
    return m_persistenceType;
  }

  long getRequestId()
  {
    return m_requestId;
  }

  boolean getChained() 
  { 
    return m_chained; 
  }

  long getLifespan() 
  { 
    return m_lifespan; 
  }

  short getReplyStatus() 
  { 
    return m_replyStatus; 
  }

  public short type()
  {
    return SYNC_TXN_TYPE_V6_0;
  }

  protected int memSizeBody()
  {
    // Because + binds tighter than <<, the four string lengths are summed first and then doubled.
    // For example, lengths 2, 3, 0 and 0 give 5 << 1 = 10 bytes, before the fixed terms are added.
    int result =
      39 +
      (m_uid.length() + m_appid.length() + m_userXid.length() +
       m_noDupCommitId.length() << 1) +
      8 + // timestamp for de-dup commit ID
      8 + // request ID
      1 + // persistenceType
      2;  // reply status

    if (m_txnAckPool != null) {
      result += 4 + m_txnAckPool.getMemorySize();
    }

    return result;
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes)
    throws IOException, ELogEventTooLong
  {
    // The size is checked before any byte goes out, so a body that does not fit leaves nothing
    // partial in the log.
    if (maxbytes < serializedSizeBody()) {
      throw new ELogEventTooLong(this);
    }

    writeBody(os);
  }

  /**
   * The write order here must match readBodyFromStream for the V6_0 types exactly: tid, state, the
   * xid, uid, appid and commit-id strings, the timestamp, the ack pool, then the persistence type
   * and the five trailing fields.
   */
  private void writeBody(OutputStream os) throws IOException
  {
    byte utfxid [] = StringUtil.stringToUTF(m_userXid);
    byte utfuid [] = StringUtil.stringToUTF(m_uid);
    byte utfappid [] = StringUtil.stringToUTF(m_appid);
    byte utfNoDupCommitId[] = StringUtil.stringToUTF(m_noDupCommitId);
    StreamUtil.writeInt(m_tid, os);
    StreamUtil.writeShort(m_state, os);
    os.write(utfxid, 0, utfxid.length);
    os.write(utfuid, 0, utfuid.length);
    os.write(utfappid, 0, utfappid.length);
    os.write(utfNoDupCommitId, 0, utfNoDupCommitId.length);
    StreamUtil.writeLong(m_noDupTimestamp, os);
    // A zero int stands in for an absent ack pool, and serializedSizeBody counts the same 4 bytes
    // for it.
    if (m_txnAckPool == null) {
      StreamUtil.writeInt(0, os);
    }
    else {
      m_txnAckPool.writebody(os);
    }
    StreamUtil.writeByte(m_persistenceType, os);
    StreamUtil.writeInt(m_previousTid, os);
    StreamUtil.writeLong(m_requestId, os);
    StreamUtil.writeLong(m_lifespan, os);
    StreamUtil.writeBoolean(m_chained, os);
    StreamUtil.writeShort(m_replyStatus, os);
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream is, boolean tteTTLConvert)
    throws IOException
  {
    // The first five fields are common to every layout. The event type then decides where the body
    // ends.
    m_tid = StreamUtil.readInt(is);
    m_state = StreamUtil.readShort(is);
    m_userXid = StreamUtil.readUTF(is);
    m_uid = StreamUtil.readUTF(is);
    m_appid = StreamUtil.readUTF(is);
    // The oldest layout stops after appid, so the remaining fields get the values from
    // configPersistTypeFileAndResetFields.
    if (m_eventType == SYNC_TXN_TYPE) {
      // old style PCTxn; ignore the persistenceType
      configPersistTypeFileAndResetFields();
      return;
    }
    m_noDupCommitId = StreamUtil.readUTF(is);
    m_noDupTimestamp = StreamUtil.readLong(is);

    // These types end after the commit id and timestamp, with no ack pool.
    if(m_eventType == SYNC_TXN_TYPE_V3C1 ||
       m_eventType == GLB_TXN_SYNC_TYPE ||
       m_eventType == CHANNEL_TXN_SYNC_TYPE){
      // old style chkpnt; ignore the persistenceType
      configPersistTypeFileAndResetFields();
      return;
    }
    // The pool is created here, keyed by the tid that was just read, before its body is read from
    // the stream.
    m_txnAckPool = new TxnAckPool(m_tid); 
    m_txnAckPool.readBody(is);
    m_persistenceType = StreamUtil.readByte(is);
    // only these event types carry the trailing fields
    if (m_eventType == SYNC_TXN_TYPE_V6_0 ||
        m_eventType == CHANNEL_TXN_SYNC_TYPE_V6_0 ||
        m_eventType == GLB_TXN_SYNC_TYPE_V6_0) {
      m_previousTid = StreamUtil.readInt(is);
      m_requestId = StreamUtil.readLong(is);
      m_lifespan = StreamUtil.readLong(is);
      m_chained = StreamUtil.readBoolean(is);
      m_replyStatus = StreamUtil.readShort(is);
    }
    else {
      // Layouts that have an ack pool but predate V6_0 get the same defaults as the older layouts,
      // including previousTid -1, but they keep the persistence type that was read.
      m_requestId = 0l;
      m_lifespan = 0l;
      m_chained = false;
      m_previousTid = -1;
      m_replyStatus = 0;
    }
  }

  /**
   * Shared defaults for layouts that end early. The persistence type is forced to 2 because these
   * layouts carry none.
   */
  private void configPersistTypeFileAndResetFields()
  {
    m_persistenceType = 2;
    m_previousTid = -1;
    m_requestId = 0l;
    m_lifespan = 0l;
    m_chained = false;
    m_replyStatus = 0;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#redo(progress.message.broker.RecoveryMgr)
   */
  public void redo(RecoveryMgr rm)
  {
    // Replay of this event is left entirely to the recovery manager.
    rm.redoSyncTxn(this);
  }

  public String toString()
  {
    return super.toString() + "Syncpoint: " +
      "transaction " + m_tid +
      " state: " + m_state +
      " owner: " + m_uid + ", " + m_appid;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#streamSizeBody()
   */
  protected int streamSizeBody()
  {
    return serializedSizeBody();
  }

  /* (non-Javadoc)
   * @see progress.message.broker.LogEvent#serializedSizeBody()
   */
  protected int serializedSizeBody()
  {
    byte utfxid[] = null;
    byte utfuid[] = null;
    byte utfappid[] = null;
    byte utfNoDupCommitId[] = null;
    try {
      utfxid = StringUtil.stringToUTF(m_userXid);
      utfuid = StringUtil.stringToUTF(m_uid);
      utfappid = StringUtil.stringToUTF(m_appid);
      utfNoDupCommitId = StringUtil.stringToUTF(m_noDupCommitId);
    }
    catch (UTFDataFormatException e) {
      if (DEBUG) {
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
      }
    }

    // The 2 + 4 + 4 covers state, tid and previousTid. The 8 after the strings is the de-dup
    // timestamp.
    int size = 2 + 4 + 4;
    size += utfxid.length;
    size += utfuid.length;
    size += utfappid.length;
    size += utfNoDupCommitId.length;
    size += 8;
    size += 1; // persistenceType

    // The size must agree with writeBody: 4 bytes for the zero marker, or the pool's own
    // serialized size.
    if (m_txnAckPool == null) {
      size += 4;
    }
    else {
      size += m_txnAckPool.getSerializedSize();
    }

    // requestId, lifespan, chained and replyStatus, in the order writeBody emits them.
    size += (8 + 8 + 1 + 2);

    return size;
  }
}
