/*
 * Holds the acknowledgement payload of an Mgram as a fixed 16-byte body, preceded by a variable
 * pre-body. The body is a 6-byte tracking number, a 2-byte error code and an 8-byte long that
 * serves as the client ID or the storage tracking number. The pre-body holds an optional 6-byte
 * guaranteed tracking number, an optional 4-byte transaction id, and a 2-byte subject tracking
 * number for type-36 Mgrams, chosen by the owning Mgram's flags. Setters write body fields
 * straight into the body buffer, and either patch the cached pre-body in place or mark it dirty so
 * syncPayload rebuilds it from fields. Static create methods build the same byte layout without an
 * instance.
 */
package progress.message.msg.v26;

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
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

public final class AckPayload extends Payload implements IAckHandle, IWindowAckHandle
{

  /**
   * Per-object base size, added to the serialized length in memoryLength.
   */
  final static int s_ackMemSize = MemoryUtil.estimateBaseSize(AckPayload.class);
  /**
   * 16 = 6 tracking bytes + 2 error bytes + 8 long-field bytes, matching the three body offsets
   * below.
   */
  final static byte ACK_PAYLOAD_LENGTH = 16;
  /**
   * True when pre-body fields have changed since m_preBodyBuffer was built; while true,
   * writePreBodyToStream writes from fields and syncPayload rebuilds the buffer.
   */
  private boolean m_preBodyDirty = false;
  private byte[] m_preBodyBuffer = null;
  private long m_guarTrackingNum = -1;
  /**
   * Set by syncPayload to whether the cached pre-body contains the guaranteed part; setGuarenteed
   * and setTxn use it to decide whether they can patch the cached bytes in place.
   */
  private boolean m_isGuarenteedInit = false;
  private short m_err;
 
  private int m_txnId;
  private boolean m_hasTxnIdInit = false;

  private byte[] m_bodyBuffer;
  /**
   * The same 8 body bytes are read as the client ID by plain acks and as the storage tracking
   * number by window acks.
   */
  private long m_longField;
  
  /**
   * Body offsets: tracking number at 0 (6 bytes), error at 6 (2 bytes), long field at 8 (8 bytes),
   * ending at 16.
   */
  private static int s_trackingPos = 0;
  private static int s_errPos = s_trackingPos + 6;
  private static int s_clientIdPos = s_errPos + 2;
  private long m_trackingNum;
  
  /**
   * -1 means the ack carries no subject tracking number, which is what isSubjectAck tests.
   */
  private short m_subjectTracking = -1;

 

  public AckPayload(Mgram mgram)
    {
      super(mgram);
      m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];
    }

  /**
   * Copies every field but shares both buffers by reference; clone then swaps in private copies.
   */
  private AckPayload(AckPayload payload, Mgram mgram) {
    super(payload, mgram);
    m_bodyBuffer = payload.m_bodyBuffer;
    m_longField = payload.m_longField;
    m_err = payload.m_err;
    m_guarTrackingNum = payload.m_guarTrackingNum;
    m_hasTxnIdInit = payload.m_hasTxnIdInit;
    m_isGuarenteedInit = payload.m_isGuarenteedInit;
    m_preBodyBuffer = payload.m_preBodyBuffer;
    m_preBodyDirty = payload.m_preBodyDirty;
    m_trackingNum = payload.m_trackingNum;
    m_txnId = payload.m_txnId;
    m_subjectTracking = payload.m_subjectTracking;
  }

  protected boolean isDirty()
    {
      return m_preBodyDirty;
    }
  
  /**
   * A clean cached pre-body is copied, while a dirty one is left null because the copied dirty
   * flag makes the clone rebuild it from fields on its next sync.
   */
  public Object clone(Mgram newOwner) throws CloneNotSupportedException {
    AckPayload newAckPayload = new AckPayload(this, newOwner);
    newAckPayload.m_mgram = newOwner;
    if (m_preBodyBuffer == null || m_preBodyDirty) {
      newAckPayload.m_preBodyBuffer = null;
    }
    else {
      newAckPayload.m_preBodyBuffer = new byte[m_preBodyBuffer.length];
      System.arraycopy(m_preBodyBuffer,0,newAckPayload.m_preBodyBuffer,0,m_preBodyBuffer.length);
    }
    
    newAckPayload.m_bodyBuffer = new byte[m_bodyBuffer.length];
    System.arraycopy(m_bodyBuffer,0,newAckPayload.m_bodyBuffer,0,m_bodyBuffer.length);
    return newAckPayload;
  }


  /**
   * The reads must follow the order writePreBodyToStream uses: 6-byte guaranteed number, 4-byte
   * txn id, 2-byte subject tracking for type 36, then the 16-byte body. For example, a guaranteed,
   * transacted, non-36 ack consumes 6 + 4 + 16 = 26 bytes. Pre-body fields are kept as values and
   * marked dirty, so the cached bytes are rebuilt later.
   */
  protected void initPayloadFromStream(InputStream ins, StreamUtilCounter streamcounter) throws IOException, EMgramFormatError
    {

      if (m_mgram.isGuarenteed())
      {
        m_guarTrackingNum = StreamUtil.read6ByteLong(ins);
        m_preBodyDirty = true;
      }

      if (m_mgram.hasTxn())
      {
        m_txnId = StreamUtil.readInt(ins);
        m_preBodyDirty = true;
      }

      // split delivery acks carry a subject tracking number
      if (m_mgram.getType() == 36)
      {
    	  m_subjectTracking= StreamUtil.readShort(ins);
    	  m_preBodyDirty = true;
      }
      StreamUtil.readBytes(ins, m_bodyBuffer, 0,ACK_PAYLOAD_LENGTH);

      m_trackingNum = ArrayUtil.read6ByteLong(m_bodyBuffer, s_trackingPos);
      m_err = ArrayUtil.readShort(m_bodyBuffer, s_errPos);
      m_longField = ArrayUtil.readLong(m_bodyBuffer, s_clientIdPos);

      m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
    }

  /**
   * The tracking number always sits at pre-body offset 0, so it can be patched only when the
   * cached buffer is clean and was built with the guaranteed part; otherwise the pre-body is
   * marked dirty.
   */
  public void setGuarenteed(long trackingNum)
    {
      if (m_isGuarenteedInit && ! m_preBodyDirty)
      {
        ArrayUtil.write6ByteLong(m_preBodyBuffer, 0, trackingNum);
      }
      else
      {
        m_preBodyDirty = true;
      }
      m_guarTrackingNum = trackingNum;
    }

  public long getGuarenteedTrackingNum()
    {
      return m_guarTrackingNum;
    }





  /**
   * Returns the cached pre-body followed by the body; a transacted-only ack gives 4 + 16 = 20
   * bytes.
   */
  protected byte[] toByteArray()
    {
      sync();
      int index = 0;
      int preBodyLength = 0;
      if (m_preBodyBuffer != null)
      {
        preBodyLength += m_preBodyBuffer.length;
      }
      byte[] returnBytes = new byte[preBodyLength + ACK_PAYLOAD_LENGTH];
      if (preBodyLength > 0)
      {
        System.arraycopy(m_preBodyBuffer, 0, returnBytes, index, preBodyLength);
        index += preBodyLength;
      }
      System.arraycopy(m_bodyBuffer, 0, returnBytes, index, ACK_PAYLOAD_LENGTH);

      return returnBytes;
    }

  /**
   * Builds the ack bytes directly, with no subject tracking part. Example: guaranteed and txn
   * gives preBodyCount 10, the guaranteed number at 0, txn id at 10 - 4 = 6, and the body at 10,
   * for 26 bytes. With txn alone, the txn id lands at 0.
   */
  static byte[] createPayload(long msgTrackingNum, long clientID, short err, boolean isGuarenteed, 
                              long guarTrackingNumber, boolean txn, int txnId)
    {
      int preBodyCount=0;
      if (isGuarenteed)
      {
        preBodyCount += 6;
      }
      if (txn)
      {
        preBodyCount +=4;
      }
      byte[] returnValue = new byte[preBodyCount+ACK_PAYLOAD_LENGTH];
      if (isGuarenteed)
      {
        ArrayUtil.write6ByteLong(returnValue, 0, guarTrackingNumber);
      }
      if (txn)
      {
        ArrayUtil.writeInt(returnValue, preBodyCount-4, txnId);
      }
      setLongField(clientID, returnValue, preBodyCount);
      setErr(err, returnValue, preBodyCount);
      setTrackingNumber(msgTrackingNum, returnValue, preBodyCount);
      return returnValue;
    }
  
  /**
   * Window acks reuse the plain layout: the receipt number fills the tracking slot and the stored
   * number fills the long slot.
   */
  static byte[] createWindowAckPayload(long receiptTrackingNum,long storedTrackingNum,short err,boolean isGuaranteed,long guarTrackingNumber, boolean txn, int txnId)
  {
    return AckPayload.createPayload(receiptTrackingNum, storedTrackingNum, err, isGuaranteed, guarTrackingNumber, txn, txnId);
  }
  
  /**
   * Like createPayload, but the pre-body ends with a 2-byte subject tracking number at
   * preBodyCount - 2. Example: txn only gives preBodyCount 6, txn id at 0, subject tracking at 4,
   * and the body at 6, for 22 bytes.
   */
  static byte[] createSplitDeliveryPayload(long msgTrackingNum, long clientID, short err, boolean isGuarenteed, 
          long guarTrackingNumber, boolean txn, int txnId, short subjectTracking)
  {
	int preBodyCount=0;
	int preBodyIndex = 0;
	if (isGuarenteed)
	{
		preBodyCount += 6;
	}
	if (txn)
	{
		preBodyCount +=4;
	}
	preBodyCount +=2; // 2 bytes for subject tracking number
	byte[] returnValue = new byte[preBodyCount+ACK_PAYLOAD_LENGTH];
	if (isGuarenteed)
	{
		ArrayUtil.write6ByteLong(returnValue, 0, guarTrackingNumber);
		preBodyIndex+=6;
	}
	if (txn)
	{
		ArrayUtil.writeInt(returnValue, preBodyIndex, txnId);
		preBodyIndex+=4;
	}
	ArrayUtil.writeShort(returnValue, preBodyCount-2, subjectTracking);
	setLongField(clientID, returnValue, preBodyCount);
	setErr(err, returnValue, preBodyCount);
	setTrackingNumber(msgTrackingNum, returnValue, preBodyCount);
	return returnValue;
  }
  


  /**
   * Rebuilds the cached pre-body only when it is dirty, then records which optional parts it now
   * contains so later setters know the in-place offsets.
   */
  protected void syncPayload()
    {

      if (m_preBodyDirty)
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
          {
            writePreBodyToStream(bos);
          }
        catch (IOException e)
          {
            e.printStackTrace();
          }
        m_preBodyBuffer = bos.toByteArray();
        m_isGuarenteedInit = m_mgram.isGuarenteed();
        m_hasTxnIdInit = m_mgram.hasTxn();
        m_preBodyDirty = false;
      }

    }

  /**
   * Writes from live fields while dirty and from the cached bytes otherwise; a clean payload with
   * no cached buffer writes no pre-body.
   */
  private void writePreBodyToStream(OutputStream os) throws IOException
    {
      if (m_preBodyDirty)
      {
        boolean isGuarenteed = m_mgram.isGuarenteed();
        boolean isTxn = m_mgram.hasTxn();
        if (isGuarenteed)
        {
          StreamUtil.write6ByteLong(m_guarTrackingNum, os);
        }
        if (isTxn)
        {
          StreamUtil.writeInt(m_txnId, os);
        }
        if (m_mgram.getType() == 36)
        {
        	StreamUtil.writeShort(m_subjectTracking, os);
        }
      }
      else
      {
        if (m_preBodyBuffer != null)
        {
          os.write(m_preBodyBuffer);
        }
      }
    }

  /**
   * Produces the same bytes as toByteArray without calling sync first.
   */
  public void writeToStream(OutputStream ous) throws IOException
    {
      writePreBodyToStream(ous);
      ous.write(this.m_bodyBuffer);
    }

  /**
   * When the cached pre-body already holds a txn id, it is overwritten at offset 6 after a
   * guaranteed number, or at offset 0 without one.
   */
  public void setTxn(int txnId)
    {
      if (m_hasTxnIdInit && ! m_preBodyDirty)
      {
        if (m_isGuarenteedInit)
        {
          ArrayUtil.writeInt(m_preBodyBuffer, 6, txnId);
        }
        else
        {
          ArrayUtil.writeInt(m_preBodyBuffer, 0, txnId);
        }
      }
      else
      {
        m_preBodyDirty = true;
      }

      m_txnId = txnId;
    }

  /**
   * Whether txn bytes are written on rebuild depends on m_mgram.hasTxn() at that time, not on this
   * zeroed id.
   */
  void removeTxn()
    {
      m_preBodyDirty = true;
      m_txnId = 0;
    }

  public int getTxnId()
    {
      return m_txnId;
    }

  public int length()
    {
      sync();
      int preBodyLength = 0;
      if (m_preBodyBuffer != null)
      {
        preBodyLength += m_preBodyBuffer.length;
      }
      return preBodyLength + ACK_PAYLOAD_LENGTH;
    }

  /**
   * Base object estimate plus the serialized length, so a larger pre-body raises it.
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
   * Keeps the field and body bytes 8 to 15 in step; getClientID returns the field.
   */
  public void setClientID(long clientID)
    {
      m_longField = clientID;
      setLongField(clientID, m_bodyBuffer, 0);
    }

  private static void setLongField(long clientID, byte[] toSet, int startPosition)
    {
      ArrayUtil.writeLong(toSet, startPosition + s_clientIdPos, clientID);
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

  private static void setErr(short err, byte[] toSet, int startValue)
    {
      ArrayUtil.writeShort(toSet, startValue + s_errPos, err);
    }

  public long getTrackingNumber()
    {
      return m_trackingNum;
    }
  
  public boolean isEncrypted() {
    return false;
  }

  public void setTrackingNumber(long trackingNumber)
    {
      m_trackingNum = trackingNumber;
      setTrackingNumber(trackingNumber, m_bodyBuffer, 0);
    }

  /**
   * Buffers go into the map by reference. setPayloadProperties needs every key present with the
   * same wrapper type, or unboxing throws.
   */
  public java.util.HashMap getPayloadProperties() {
    java.util.HashMap result = new java.util.HashMap();
    result.put("ACK_BODY_BUFFER",m_bodyBuffer);
    result.put("ACK_CLIENT_ID",new Long(m_longField));
    result.put("ACK_ERR",new Short(m_err));
    result.put("ACK_GUAR_TRACKING_NUMBER",new Long(m_guarTrackingNum));
    result.put("ACK_HAS_TXN_ID",new Boolean(m_hasTxnIdInit));
    result.put("ACK_IS_GUAR_INIT",new Boolean(m_isGuarenteedInit));
    result.put("ACK_PRE_BODY_BUFFER",m_preBodyBuffer);
    result.put("ACK_PRE_BODY_DIRTY",new Boolean(m_preBodyDirty));
    result.put("ACK_TRACKING_NUMBER",new Long(m_trackingNum));
    result.put("ACK_TXN_ID",new Integer(m_txnId));
    result.put("ACK_SUBJECT_TRACKING", new Short(m_subjectTracking));
    return result;
  }

  public void setPayloadProperties(java.util.HashMap source) {
    m_bodyBuffer = (byte[])source.get("ACK_BODY_BUFFER");
    m_longField = ((Long)source.get("ACK_CLIENT_ID")).longValue();
    m_err = ((Short)source.get("ACK_ERR")).shortValue();
    m_guarTrackingNum = ((Long)source.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
    m_hasTxnIdInit = ((Boolean)source.get("ACK_HAS_TXN_ID")).booleanValue();
    m_isGuarenteedInit = ((Boolean)source.get("ACK_IS_GUAR_INIT")).booleanValue();
    m_preBodyBuffer = (byte[])source.get("ACK_PRE_BODY_BUFFER");
    m_preBodyDirty = ((Boolean)source.get("ACK_PRE_BODY_DIRTY")).booleanValue();
    m_trackingNum = ((Long)source.get("ACK_TRACKING_NUMBER")).longValue();
    m_txnId = ((Integer)source.get("ACK_TXN_ID")).intValue();
    m_subjectTracking = ((Short)source.get("ACK_SUBJECT_TRACKING")).shortValue();
  }

  /**
   * Package-visible so the create methods can write at startValue = preBodyCount, past the
   * pre-body.
   */
  static void setTrackingNumber(long trackingNumber, byte[] toSet, int startValue)
    {
      ArrayUtil.write6ByteLong(toSet, startValue + s_trackingPos, trackingNumber);
    }

public long getReceiptTrackingNumber()
{
  return getTrackingNumber();
}

public void setReceiptTrackingNumber(long trackingNumber)
{
   setTrackingNumber(trackingNumber);
}

/**
 * Shares m_longField and its body bytes with the client ID.
 */
public long getStorageTrackingNumber()
{
  return m_longField;
}

public void setStorageTrackingNumber(long trackingNumber)
{
  m_longField = trackingNumber;
  setLongField(trackingNumber, m_bodyBuffer, 0);
}

public IWindowAckHandle getWindowAckHandle()
{
  return this;
}

public IAckHandle getAckHandle()
  {
    return this;
  }

/**
 * True for any value other than -1, including 0.
 */
public boolean isSubjectAck()
{
	return m_subjectTracking != -1;
}
public short getSubjectTracking()
{
	return m_subjectTracking;
}
/**
 * Always marks the pre-body dirty, because no in-place offset is tracked for this part; the value
 * is written only when the Mgram's type is 36.
 */
public void setSubjectTracking(short subjectTracking)
{
	m_subjectTracking = subjectTracking;
	m_preBodyDirty= true;
}

/**
 * Prints the guaranteed number only for guaranteed Mgrams; txn id and subject tracking are not
 * printed.
 */
protected void dump() {
  final PrintStream log = SessionConfig.getLog();
  synchronized (log) {
    log.print("Guaranteed Tracking Number: ");
    if (m_mgram.isGuarenteed()) {
      log.println(getGuarenteedTrackingNum());
    }
    else
    {
      log.println("NONE");
    }
    log.println("Acknowledged Message Tracking Number: " + getTrackingNumber());
    log.println("Error Code: " + getErr());
    log.println("Client ID: " + getClientID());
  }
}

/**
 * Example output: received=5,stored=3,txn=0,err=0.
 */
public String windowAckSummaryString()
{
  StringBuffer buff = new StringBuffer();
  buff.append("received=");
  buff.append(this.getReceiptTrackingNumber());
  buff.append(",stored=");
  buff.append(this.getStorageTrackingNumber());
  buff.append(",txn=");
  buff.append(this.getTxnId());
  buff.append(",err=");
  buff.append(this.getErr());
  return buff.toString();
}

}
