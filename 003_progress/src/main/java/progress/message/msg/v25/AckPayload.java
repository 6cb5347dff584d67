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

/**
 * This class represents the payload of an acknowledgment mgram.
 * An acknowledgment is used to acknowledge receipt of messages.
 * It may contain other information depending on the context in which
 * it is used.
 */

/* ************************************************************************
 * AckPayloadHdrField - The fields are serialized to the byte buffer in the order listed.
 *
 * Name                   Offset             Size (bytes)
 * =======================================================
 * TrackingNumber          0                  6
 * Error Code              6                  2
 * ClientID                8                  8
 */
public final class AckPayload extends Payload implements IAckHandle, IWindowAckHandle
{
  /** Estimated base memory size of an instance */
  static final int s_ackMemSize = MemoryUtil.estimateBaseSize(AckPayload.class);
  /** Byte: Length of the payload buffer */
  static final byte ACK_PAYLOAD_LENGTH = 16;
  /** Offset of the tracking number in the body buffer */
   private static int s_trackingPos = 0;
  /** Offset of the error code in the body buffer */
   private static int s_errPos = s_trackingPos + 6;
  /** Offset of the client ID in the body buffer */
   private static int s_clientIdPos = s_errPos + 2;
  /** True if the pre-body fields changed since the last sync() */
   private boolean m_preBodyDirty = false;
  /** Serialized pre-body fields (guaranteed tracking number, txn id) */
  private byte[] m_preBodyBuffer = null;
  private long m_guarTrackingNum = -1;
  private boolean m_isGuarenteedInit = false;
  private long m_trackingNum;
  private short m_err;
  /** Client ID or storage tracking number */
  private long m_longField;
  private int m_txnId;
  private boolean m_hasTxnIdInit = false;
  private byte[] m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];
///////////////////////////////////////////////////////////////////////////
	/**
	 * Construct an empty payload.
	 * @param mgram The Mgram to which the payload belongs
	 */
   public AckPayload(Mgram mgram)
   {
     super(mgram);
   }

   /**
    * Gets the dirty status of the payload.  This will be true if any
    * of the payload's pre-body fields are changed after the last sync().
    * @return True if something is dirty; false otherwise.
    */
   protected boolean isDirty() { return m_preBodyDirty; }

   /**
    * Make a deep copy of the payload.
    * @param newOwner The mgram that will own this payload.
    * @return The clone
    */
   public Object clone(Mgram newOwner) throws CloneNotSupportedException
   {
     AckPayload c = (AckPayload)super.clone();
     c.m_mgram = newOwner;
     if(m_preBodyBuffer != null && !m_preBodyDirty) {
       c.m_preBodyBuffer = new byte[m_preBodyBuffer.length];
       System.arraycopy(m_preBodyBuffer, 0, c.m_preBodyBuffer, 0, m_preBodyBuffer.length);
     }
     else {
       c.m_preBodyBuffer = null;
     }
     c.m_bodyBuffer = new byte[m_bodyBuffer.length];
     System.arraycopy(m_bodyBuffer, 0, c.m_bodyBuffer, 0, m_bodyBuffer.length);
     return c;
   }

	/**
	 * Initialize the payload from a serialized form.
	 * @param is A stream containing a byte representation of the payload
	 * as described above.
	 */
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter ctr)
    throws IOException,
	     EMgramFormatError
    {
      if(m_mgram.isGuarenteed()) {
        m_guarTrackingNum = StreamUtil.read6ByteLong(is);
	m_preBodyDirty = true;
      }
      if(m_mgram.hasTxn()) {
        m_txnId = StreamUtil.readInt(is);
	m_preBodyDirty = true;
      }

	StreamUtil.readBytes(is, m_bodyBuffer, 0, ACK_PAYLOAD_LENGTH);

    m_trackingNum = ArrayUtil.read6ByteLong(m_bodyBuffer, s_trackingPos);
    m_err		= ArrayUtil.readShort(m_bodyBuffer, s_errPos);
    m_longField	= ArrayUtil.readLong(m_bodyBuffer, s_clientIdPos);
    m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
  }

  /**
   * Set the guarenteed tracking number in this payload, and mark it as
   * guarenteed.
   * @param tracking The tracking number
   */
  public void setGuarenteed(long tracking)
  {
    if(!m_isGuarenteedInit || m_preBodyDirty) m_preBodyDirty = true;
    else ArrayUtil.write6ByteLong(m_preBodyBuffer, 0, tracking);
    m_guarTrackingNum = tracking;
  }

  /**
   * Get the guarenteed tracking number field. Irrelevant if the mgram is not
   * marked as guarenteed.
   * @return The tracking number
   */
  public long getGuarenteedTrackingNum() { return m_guarTrackingNum; }

  /**
   * Return the payload as a byte array, including the guarenteed tracking
   * number if the Mgram is guarenteed.
   * @return The byte info in a byte array
   */
  protected byte[] toByteArray()
  {
    sync();
    int prebodyOffset = 0;
    int prebodyLength = 0;
    if(m_preBodyBuffer != null) prebodyLength += m_preBodyBuffer.length;

    byte[] b = new byte[ACK_PAYLOAD_LENGTH + prebodyLength];
    if(prebodyLength > 0) {
      System.arraycopy(m_preBodyBuffer, 0, b, prebodyOffset, prebodyLength);
      prebodyOffset += prebodyLength;
    }
    System.arraycopy(m_bodyBuffer, 0, b, prebodyOffset, ACK_PAYLOAD_LENGTH);
    return b;
  }

  /**
   * Create a Window Ack payload.
   */
  static byte[] createWindowAckPayload(long msgTrackingNumber,
    long storageTrackingNumber, short error, boolean isGuar, long guarNumber,
    boolean hasTxn, int txnId)
  {
    return createPayload(msgTrackingNumber, storageTrackingNumber,
      error, isGuar, guarNumber, hasTxn, txnId);
  }

  /**
   * Create a byte array representing a payload with the supplied
   * information.
   * @param msgTrackingNumber Message tracking number
   * @param clientID ClientID to send with acknowledgement
   * @param error Error code
   * @param isGuar Whether a guaranteed tracking number precedes the body
   * @param guarNumber Guaranteed tracking number
   * @param hasTxn Whether a transaction id precedes the body
   * @param txnId Transaction id
   */
  static byte[] createPayload(
    long msgTrackingNumber, long clientID,
    short error, boolean isGuar, long guarNumber,
    boolean hasTxn, int txnId)
  {
    int prebodyLength = 0;
    if(isGuar) prebodyLength += 6;
    if(hasTxn) prebodyLength += 4;
    byte[] b = new byte[ACK_PAYLOAD_LENGTH + prebodyLength];

    if(isGuar) ArrayUtil.write6ByteLong(b, 0, guarNumber);
    if(hasTxn) ArrayUtil.writeInt(b, prebodyLength - 4, txnId);
    setLongField(clientID, b, prebodyLength);
    setErr(error, b, prebodyLength);
    setTrackingNumber(msgTrackingNumber, b, prebodyLength);
    return b;
  }

  /**
   * Syncronize the pre-body with the Mgram variables stored in
   * loose fields.
   */
  protected void sync()
  {
    if(m_preBodyDirty) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        writePreBodyToStream((OutputStream)baos);
      } catch(IOException ioe) {
        ioe.printStackTrace();
      }
      m_preBodyBuffer = baos.toByteArray();
      m_isGuarenteedInit = m_mgram.isGuarenteed();
      m_hasTxnIdInit = m_mgram.hasTxn();
      m_preBodyDirty = false;
    }
  }

  /**
   * Write the fields which are prior to the body to a stream.
   * This includes the txn id and the guaranteed tracking number.
   * @param os The stream to write to
   */
  private void writePreBodyToStream(OutputStream os)
  throws IOException
  {
    if(m_preBodyDirty) {
       // Write all pre-body fields from scratch.
       boolean isGuar = m_mgram.isGuarenteed();
       boolean isTxn = m_mgram.hasTxn();
       if(isGuar) StreamUtil.write6ByteLong(m_guarTrackingNum, os);
       if(isTxn) StreamUtil.writeInt(m_txnId, os);
    } else if(m_preBodyBuffer != null) os.write(m_preBodyBuffer);
  }

  /**
   * Write the payload to a stream in serialized form.
   * @param os The stream to write to
   */
  public void writeToStream(OutputStream os)
  throws IOException
  {
    writePreBodyToStream(os);
    os.write(m_bodyBuffer);
  }

  /**
   * Set the transaction tracking number used for this message
   */
  public void setTxn(int txn)
  {
    if(!m_hasTxnIdInit || m_preBodyDirty) m_preBodyDirty = true;
    else if(m_isGuarenteedInit) ArrayUtil.writeInt(m_preBodyBuffer, 6, txn);
    else ArrayUtil.writeInt(m_preBodyBuffer, 0, txn);
    m_txnId = txn;
  }

  /**
   * Remove the transaction id of this payload.  The new payload should have
   * the appropriate txn_flag values and length <strong>before</strong> making
   * this call.
   */
  void removeTxn()
  {
    m_preBodyDirty = true;
    m_txnId = 0x00;
  }

  /**
   * Get the transaction tracking number used for this message
   */
  public int getTxnId()
  {
    return m_txnId;
  }

  /**
   * Return the length of the payload in bytes as serialized to a byte
   * stream.
   */
  public int length()
  {
    sync();
    int length = 0;
    if(m_preBodyBuffer != null) length += m_preBodyBuffer.length;
    length += ACK_PAYLOAD_LENGTH;
    return length;
  }

  /**
   * Return the length of the payload as it takes up in memory.
   */
  protected int memoryLength()
  {
    sync();
    return s_ackMemSize + length();
  }

  /**
   * Get the client ID carried by this acknowledgement.
   */
  public long getClientID() { return m_longField; }
  public void setClientID(long id)
  {
    m_longField = id;
    setLongField(id, m_bodyBuffer, 0);
  }
  private static void setLongField(long id, byte[] b, int offset)
  {
    ArrayUtil.writeLong(b, offset + s_clientIdPos, id);
  }

  /**
   * Additional error information.
   * @return The error code
   */
  public short getErr() { return m_err; }
  public void setErr(short value)
  {
    m_err = value;
    setErr(value, m_bodyBuffer, 0);
  }
  private static void setErr(short err, byte[] b, int offset)
  {
    ArrayUtil.writeShort(b, offset + s_errPos, err);
  }

	///////////////////////////////////////////////////////////////////////////
	//
	// ackHandle methods for ZClient api:
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Get the tracking number of this mgram.
	 * @return The tracking number
	 */
	public long getTrackingNumber() { return m_trackingNum; }
  public boolean isEncrypted(){return false;}

	/**
	 * Set the tracking number of this ackHandle.
   * Note: the message tracking number is stored in the ack payload.  The length is
   * unchanged.
	 * @param number
	 */
	public void setTrackingNumber(long number)
	{
    m_trackingNum = number;
    setTrackingNumber(number, m_bodyBuffer, 0);
  }
  static void setTrackingNumber(long number, byte[] b, int offset)
	{
    ArrayUtil.write6ByteLong(b, offset + s_trackingPos, number);
  }

  public long getReceiptTrackingNumber()
  {
    return getTrackingNumber();
  }

  public void setReceiptTrackingNumber(long number)
  {
    setTrackingNumber(number);
  }

  public long getStorageTrackingNumber()
  {
    return m_longField;
  }

  public void setStorageTrackingNumber(long number)
  {
    m_longField = number;
    setLongField(number, m_bodyBuffer, 0);
  }

  public IWindowAckHandle getWindowAckHandle() { return this; }

	public boolean isSubjectAck() { return false; }

  public short getSubjectTracking() { return -1; }
  public void setSubjectTracking(short stracking)
   { throw new EAssertFailure("INVALID_OPERATION"); }

  public IAckHandle getAckHandle() { return this; }

  /**
   * Debugging. Dump the payload onto the session's log.
   */
  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized (log) {
         log.print("Guaranteed Tracking Number: ");
         if (m_mgram.isGuarenteed()) log.println(getGuarenteedTrackingNum());
         else log.println("NONE");
	 log.println("Acknowledged Message Tracking Number: "
		     + getTrackingNumber());
	 log.println("Error Code: " + getErr());
	 log.println("Client ID: " + getClientID());
    }
  }

  /**
   * Serialize payload properties.
   */
  public HashMap getPayloadProperties()
  {
    HashMap map = new HashMap();
    map.put("ACK_BODY_BUFFER", m_bodyBuffer);
    map.put("ACK_CLIENT_ID", new Long(m_longField));
    map.put("ACK_ERR", new Short(m_err));
    map.put("ACK_GUAR_TRACKING_NUMBER", new Long(m_guarTrackingNum));
    map.put("ACK_HAS_TXN_ID", new Boolean(m_hasTxnIdInit));
    map.put("ACK_IS_GUAR_INIT", new Boolean(m_isGuarenteedInit));
    map.put("ACK_PRE_BODY_BUFFER", m_preBodyBuffer);
    map.put("ACK_PRE_BODY_DIRTY", new Boolean(m_preBodyDirty));
    map.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
    map.put("ACK_TXN_ID", new Integer(m_txnId));
    map.put("ACK_SUBJECT_TRACKING", new Short((short)-1));
    return map;
  }

  /**
   * Un serialize payload properties.
   */
  public void setPayloadProperties(HashMap map)
  {
    m_bodyBuffer = (byte[])map.get("ACK_BODY_BUFFER");
    m_longField = ((Long)map.get("ACK_CLIENT_ID")).longValue();
    m_err = ((Short)map.get("ACK_ERR")).shortValue();
    m_guarTrackingNum = ((Long)map.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
    m_hasTxnIdInit = ((Boolean)map.get("ACK_HAS_TXN_ID")).booleanValue();
    m_isGuarenteedInit = ((Boolean)map.get("ACK_IS_GUAR_INIT")).booleanValue();
    m_preBodyBuffer = (byte[])map.get("ACK_PRE_BODY_BUFFER");
    m_preBodyDirty = ((Boolean)map.get("ACK_PRE_BODY_DIRTY")).booleanValue();
    m_trackingNum = ((Long)map.get("ACK_TRACKING_NUMBER")).longValue();
    m_txnId = ((Integer)map.get("ACK_TXN_ID")).intValue();
  }

  public String windowAckSummaryString()
  {
    return "received="+getReceiptTrackingNumber()
            +",stored="+getStorageTrackingNumber()
            +",txn="+getTxnId()
            +",err="+getErr();
  }
}
