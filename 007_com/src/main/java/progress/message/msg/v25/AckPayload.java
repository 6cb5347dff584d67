/*
 * Holds an acknowledgement payload as a fixed 16-byte body: a 6-byte tracking number, a 2-byte
 * error code and an 8-byte long field. An optional pre-body comes first, carrying a 6-byte
 * guaranteed tracking number and a 4-byte transaction id, present according to the owning mgram's
 * isGuarenteed() and hasTxn() flags. Body setters update both the decoded field and m_bodyBuffer.
 * Pre-body setters either patch the cached m_preBodyBuffer in place or mark it dirty so that
 * sync() rebuilds it from the fields. length(), toByteArray() and memoryLength() call sync()
 * first, and the same object also serves as the window-ack handle.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

public final class AckPayload
extends Payload
implements IAckHandle, 
IWindowAckHandle
{
  /**
   * Base object size estimate; memoryLength() adds the serialized length to it.
   */
  static final int s_ackMemSize = MemoryUtil.estimateBaseSize(AckPayload.class);

  /**
   * Body size: 6 bytes of tracking number + 2 bytes of error code + 8 bytes of long field = 16.
   */
  static final byte ACK_PAYLOAD_LENGTH = 16;

  /**
   * Offsets inside the body: tracking number at 0, error code at 6, long field at 8. When
   * createPayload() builds a whole message array, the pre-body size is added to each of them.
   */
  private static int s_trackingPos = 0;
  private static int s_errPos = s_trackingPos + 6;
  private static int s_clientIdPos =  s_errPos + 2;


  /**
   * While true, m_preBodyBuffer is stale and the fields are the source of truth until sync()
   * rebuilds the buffer.
   */
  private boolean m_preBodyDirty = false;
  private byte[]  m_preBodyBuffer = null;
  private long    m_guarTrackingNum = -1;
  /**
   * Records whether the cached pre-body was built with a guaranteed slot; setTxn() uses it to
   * place the transaction id at 6 or 0, and setGuarenteed() patches in place only when it is set.
   */
  private boolean m_isGuarenteedInit = false;


  private long       m_trackingNum;
  private short      m_err;
  /**
   * Shared by the client-id and storage-tracking-number accessors, which read and write the same 8
   * bytes at s_clientIdPos.
   */
  private long       m_longField;              // clientID
  private int        m_txnId;
  /**
   * Records whether the cached pre-body was built with a transaction slot; setTxn() patches in
   * place only when it is set.
   */
  private boolean    m_hasTxnIdInit = false;

  /**
   * Always ACK_PAYLOAD_LENGTH bytes, kept in step with the three body fields by each setter.
   */
  private byte[]     m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];

  public AckPayload(Mgram mgram)
  {
    super(mgram);
  }

  /**
   * Reports only the pre-body state, because the body buffer is written through on every set and
   * never needs a rebuild.
   */
  protected boolean isDirty() {
    return m_preBodyDirty;
  }

  /**
   * The body buffer is always deep-copied. A clean cached pre-body is copied too, but a dirty one
   * is left null, since its bytes are stale and sync() rebuilds them from the fields.
   */
  public Object clone(Mgram mgram) throws CloneNotSupportedException
  {
    AckPayload clonedpayload = (AckPayload)super.clone();
    clonedpayload.m_mgram = mgram;
    if (m_preBodyBuffer != null && !m_preBodyDirty) {
      clonedpayload.m_preBodyBuffer = new byte[m_preBodyBuffer.length];
      System.arraycopy(m_preBodyBuffer, 0, 
                       clonedpayload.m_preBodyBuffer, 0, m_preBodyBuffer.length);
    }
    else {
      clonedpayload.m_preBodyBuffer = null;
    }
    clonedpayload.m_bodyBuffer = new byte[m_bodyBuffer.length];
    System.arraycopy(m_bodyBuffer, 0,
                     clonedpayload.m_bodyBuffer, 0, m_bodyBuffer.length);
    return clonedpayload;
  }

  /**
   * Reads in wire order: the guaranteed tracking number if the mgram is guaranteed, the
   * transaction id if it has a transaction, then exactly 16 body bytes. The pre-body is marked
   * dirty instead of cached, so the first sync() builds it from the decoded values.
   */
  protected void initPayloadFromStream(InputStream is,
                                       StreamUtilCounter sc) 
    throws IOException, EMgramFormatError
  {
    if (m_mgram.isGuarenteed()) {
      m_guarTrackingNum = StreamUtil.read6ByteLong(is);
      m_preBodyDirty = true;
    }
    if (m_mgram.hasTxn()) {
      m_txnId = StreamUtil.readInt(is);
      m_preBodyDirty = true;
    }

    StreamUtil.readBytes(is, m_bodyBuffer, 0, ACK_PAYLOAD_LENGTH);
    
    m_trackingNum =     ArrayUtil.read6ByteLong(m_bodyBuffer, s_trackingPos);
    m_err =             ArrayUtil.readShort(m_bodyBuffer, s_errPos);
    m_longField =       ArrayUtil.readLong(m_bodyBuffer, s_clientIdPos);

    // Status 3 is the threshold at which DefaultDynamicHeader starts taking the message length
    // live from the mgram's payload length.
    m_mgram.setStatus(3);
  }
  
  /**
   * Patches bytes 0 to 5 of the cached pre-body only when that buffer was built with a guaranteed
   * slot and is still clean. Otherwise it marks the buffer dirty; for example, the first call on
   * an ack that was not guaranteed at the last sync forces a rebuild that adds the 6-byte slot.
   */
  public void setGuarenteed(long guarTrackingNum) 
  {
    if (!m_isGuarenteedInit || m_preBodyDirty) {
      m_preBodyDirty = true;
    } else {
      ArrayUtil.write6ByteLong(m_preBodyBuffer, 0, guarTrackingNum);
    }
    
    m_guarTrackingNum = guarTrackingNum;
  }
  
  public long getGuarenteedTrackingNum() 
  {
    return m_guarTrackingNum;
  }

  /**
   * Concatenates the synced pre-body and the body; with a guaranteed tracking number and a
   * transaction the result is 6 + 4 + 16 = 26 bytes.
   */
  protected byte[] toByteArray() 
  {
    sync();
    int preBodyLen = 0;

    if (m_preBodyBuffer != null) {
      preBodyLen += m_preBodyBuffer.length;
    }

    byte[] buf = new byte[ACK_PAYLOAD_LENGTH + preBodyLen];

    int pos = 0;

    if (preBodyLen > 0) {
      System.arraycopy(m_preBodyBuffer, 0, buf, 0, preBodyLen);
      pos += preBodyLen;
    }

    System.arraycopy(m_bodyBuffer, 0, buf, pos, ACK_PAYLOAD_LENGTH);
    return buf;
  }

  /**
   * Delegates unchanged to createPayload().
   */
  static byte[] createWindowAckPayload(long trackingNum,
                                       long clientID,
                                       short err,
                                       boolean isGuarenteed,                                
                                       long guarTrackingNum,
                                       boolean hasTxnID,
                                       int txnId)
 
  {
    return createPayload(trackingNum, clientID, err, isGuarenteed,
                         guarTrackingNum, hasTxnID, txnId);
  }

  /**
   * Builds a complete wire-format ack without an instance, with the body offset equal to the
   * pre-body size. Guaranteed only gives an offset of 6, and transaction only gives 4 with the id
   * at 0. Both give 10 with the id at 6, so the error code lands at 10 + 6 = 16.
   */
  static byte[] createPayload(
                              long trackingNum,
                              long clientID,
                              short err,
                              boolean isGuarenteed,                                
                              long guarTrackingNum,
                              boolean hasTxnID,
                              int txnId)
  {
    int guarTrackingNumSize =  0;
    int txnIdSize = 0;

    if (isGuarenteed) {
      guarTrackingNumSize = 6;
    }
    if (hasTxnID) {
      txnIdSize = 4;
    }
    byte[] ret = new byte[ACK_PAYLOAD_LENGTH + guarTrackingNumSize + txnIdSize];

    if (isGuarenteed) {
      ArrayUtil.write6ByteLong(ret, 0, guarTrackingNum);
    }
    if (hasTxnID) {
      ArrayUtil.writeInt(ret, guarTrackingNumSize, txnId);
    }
    // Each static setter adds this base offset to its body-relative position.
    setLongField(clientID, ret, guarTrackingNumSize + txnIdSize);
    setErr(err, ret, guarTrackingNumSize + txnIdSize);
    setTrackingNumber(trackingNum, ret, guarTrackingNumSize + txnIdSize);
    return ret;
  }

  /**
   * Rebuilds the cached pre-body from the fields when dirty and records which slots it now holds.
   * With neither flag set, the cache becomes a zero-length array rather than null, so length()
   * adds 0.
   */
  protected void sync() {
    if (m_preBodyDirty) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        writePreBodyToStream(baos);
      } catch (IOException e) {
        e.printStackTrace();
      }
      m_preBodyBuffer = baos.toByteArray();
      m_isGuarenteedInit = m_mgram.isGuarenteed();
      m_hasTxnIdInit = m_mgram.hasTxn();
      m_preBodyDirty = false;
    }    
  }

  /**
   * While dirty, writes the slots straight from the fields according to the mgram's current flags.
   * When clean it writes the cached buffer as is, and when clean with no cache it writes nothing.
   */
  private void writePreBodyToStream(OutputStream os) throws IOException {
    if (m_preBodyDirty) {
      boolean isGuarenteed = m_mgram.isGuarenteed();
      boolean hasTxn = m_mgram.hasTxn();
      if (isGuarenteed) {
        StreamUtil.write6ByteLong(m_guarTrackingNum, os);
      }
      if (hasTxn) {
        StreamUtil.writeInt(m_txnId, os);
      }
    } else if (m_preBodyBuffer != null) {
      os.write(m_preBodyBuffer);
    }
  }


  /**
   * Does not call sync(), so it writes the right bytes in either state without rebuilding the
   * cache.
   */
  public void writeToStream(OutputStream os) throws IOException {
    writePreBodyToStream(os);
    os.write(m_bodyBuffer);
  }

  /**
   * The transaction id sits at offset 6 when the cached pre-body also holds a guaranteed tracking
   * number, and at 0 otherwise. It is patched there only if the cache was built with a transaction
   * slot and is clean; otherwise the pre-body is marked dirty.
   */
  public void setTxn(int txnId) {
    if (!m_hasTxnIdInit || m_preBodyDirty) {
      m_preBodyDirty = true;
    } else {
      int txnIdPos = 0;
      if (m_isGuarenteedInit) {
        txnIdPos = 6;
      }
      ArrayUtil.writeInt(m_preBodyBuffer, txnIdPos, txnId);
    }
    m_txnId = txnId;
  }
  
  /**
   * Forces a rebuild; whether the rebuilt pre-body still has a 4-byte slot depends on what the
   * mgram's hasTxn() reports at the next sync().
   */
  void removeTxn() {
    m_preBodyDirty = true;
    m_txnId = 0;
  }
  
  public int getTxnId() {
    return m_txnId;
  }

  /**
   * Syncs first so that a pending flag change is counted; for example, a guaranteed ack without a
   * transaction is 6 + 16 = 22 bytes.
   */
  public int length() {
    sync();
    int len = ACK_PAYLOAD_LENGTH;
    if (m_preBodyBuffer != null) {
      len += m_preBodyBuffer.length;
    }
    return len;
  }

  /**
   * length() syncs again, which does nothing once the buffer is clean.
   */
  protected int memoryLength() 
  {
    sync();
    return s_ackMemSize + length();
  }

  public long getClientID()
  {
    return m_longField;
  }

  /**
   * Updates both the decoded field and the body bytes, so the getter and the serialized form
   * agree.
   */
  public void setClientID(long clientID) 
  {
    m_longField = clientID;
    setLongField(clientID, m_bodyBuffer, 0);
  }

  /**
   * The offset is where the body starts in msgArray: 0 for m_bodyBuffer, or the pre-body size in
   * createPayload().
   */
  private static void setLongField(long clientID, byte[] msgArray, int offset)
  {
    ArrayUtil.writeLong(msgArray, offset + s_clientIdPos, clientID);
  }
  
  public short getErr()
  {
    return m_err;
  }

  public void setErr(short err)
  {
    m_err = err;
    setErr(err, m_bodyBuffer, 0);
  }
  
  private static void setErr(short err, byte[] msgArray, int offset)
  {
    ArrayUtil.writeShort(msgArray, offset + s_errPos, err);
  }

  public long getTrackingNumber()
  {
    return m_trackingNum;
  }
  
  public boolean isEncrypted()
  {
    return false;
  }
  

  public void setTrackingNumber(long trackingNumber) 
  {
    m_trackingNum = trackingNumber;
    setTrackingNumber(trackingNumber, m_bodyBuffer, 0);
    
  }  

  static void setTrackingNumber(long trackingNumber, byte[] msgArray, int offset)
  {
    ArrayUtil.write6ByteLong(msgArray, offset + s_trackingPos, trackingNumber);
  }

  
  /***************************************************** */
  /*************IWINDOWACK                               */
  /***************************************************** */
  public long getReceiptTrackingNumber () {
    return getTrackingNumber();
  }
  /**
   * Receipt tracking maps to the ack's tracking number. Storage tracking shares the long field
   * with the client id, so setting one changes the other.
   */
  public void setReceiptTrackingNumber (long receivedNum) {
    setTrackingNumber(receivedNum);
  }
  public long getStorageTrackingNumber() {
    return m_longField;//the long Field is the storage tracking number
  }
  public void setStorageTrackingNumber(long storageNum) {
    m_longField = storageNum;
    setLongField(storageNum, m_bodyBuffer, 0);
  }
  
  
  public IWindowAckHandle getWindowAckHandle() {
    return this;
  }
  /**
   * Acks from this class are never subject acks, so subject tracking reads as -1 and cannot be
   * set.
   */
  public boolean isSubjectAck() {
    return false;
  }
  public short getSubjectTracking() { 
    return -1; 
  }
  public void setSubjectTracking(short subjectTrackingNum) {
    throw new EAssertFailure("INVALID_OPERATION");
  }

  public IAckHandle getAckHandle() { return this; }  
  
  /**
   * Prints while holding the log stream's lock, so the lines of one ack stay together when several
   * threads dump.
   */
  protected void dump()
  {
    PrintStream err = SessionConfig.getLog();
    synchronized(err) {
       err.print("Guaranteed Tracking Number: ");
       if(m_mgram.isGuarenteed())
       {
          err.println(getGuarenteedTrackingNum());
       }
       else err.println("NONE");

       err.println("Acknowledged Message Tracking Number: " + 
                   getTrackingNumber());
       err.println("Error Code: " + getErr());
       err.println("Client ID: " +  getClientID() );
    }
  }

  /**
   * Snapshot of all state by key. The byte arrays go in by reference, so later setters on this
   * payload also change the map's body buffer. ACK_SUBJECT_TRACKING is always -1 and is not read
   * back by setPayloadProperties().
   */
  public HashMap getPayloadProperties()
  {
    HashMap ret = new HashMap();
    ret.put("ACK_BODY_BUFFER", m_bodyBuffer);
    ret.put("ACK_CLIENT_ID", new Long(m_longField));
    ret.put("ACK_ERR", new Short(m_err));
    ret.put("ACK_GUAR_TRACKING_NUMBER", new Long(m_guarTrackingNum));
    ret.put("ACK_HAS_TXN_ID", new Boolean(m_hasTxnIdInit));
    ret.put("ACK_IS_GUAR_INIT", new Boolean(m_isGuarenteedInit));
    ret.put("ACK_PRE_BODY_BUFFER", m_preBodyBuffer);
    ret.put("ACK_PRE_BODY_DIRTY", new Boolean(m_preBodyDirty));
    ret.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
    ret.put("ACK_TXN_ID", new Integer(m_txnId));
    ret.put("ACK_SUBJECT_TRACKING", new Short((short) -1));
    return ret;
  }
  /**
   * Expects each key written by getPayloadProperties() except ACK_SUBJECT_TRACKING; a missing
   * boxed value fails with NullPointerException on unboxing. Arrays are taken by reference, and
   * the body fields are restored as given rather than decoded from the buffer.
   */
  public void setPayloadProperties(HashMap props)
  {
    m_bodyBuffer = (byte[])props.get("ACK_BODY_BUFFER");
    m_longField = ((Long)props.get("ACK_CLIENT_ID")).longValue();
    m_err = ((Short)props.get("ACK_ERR")).shortValue();
    m_guarTrackingNum =((Long)props.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
    m_hasTxnIdInit = ((Boolean)props.get("ACK_HAS_TXN_ID")).booleanValue();
    m_isGuarenteedInit = ((Boolean)props.get("ACK_IS_GUAR_INIT")).booleanValue();
    m_preBodyBuffer = (byte[])props.get("ACK_PRE_BODY_BUFFER");
    m_preBodyDirty = ((Boolean)props.get("ACK_PRE_BODY_DIRTY")).booleanValue();
    m_trackingNum = ((Long)props.get("ACK_TRACKING_NUMBER")).longValue();
    m_txnId = ((Integer)props.get("ACK_TXN_ID")).intValue();
  }
  
  public String windowAckSummaryString() {
    return "received="+getReceiptTrackingNumber()+",stored="+ getStorageTrackingNumber() + ",txn=" + getTxnId() + ",err=" + getErr();
  }
  
}
