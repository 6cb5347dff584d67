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
 * This class implements the Payload object for an ack Mgram.
 * The layout of the stream is as follows (presence of the optional
 * fields is determined by bits in mgram header):
 * byte stream layout
 * --------[field]
 * | 6 bytes	[guaranteed tracking number] (if guaranteed)
 * | 4 bytes	[transaction id] (if transacted)
 * | 16 bytes	[body: tracking number, error code, client id or storage tracking number]
 */
public final class AckPayload extends Payload implements IAckHandle,IWindowAckHandle {

  /**
   * Field offsets within the body buffer
   */
  private static int s_trackingPos;
  /**
   * Body layout: tracking number in bytes 0–5, error in 6–7, long field in 8–15, 16 bytes in all.
   */
  private static int s_errPos;
  private static int s_clientIdPos;
  static
  {
    s_trackingPos = 0;
    s_errPos      = s_trackingPos + 6;
    s_clientIdPos = s_errPos + 2;
  }

  /** Size of ack object in memory */
  static final int s_ackMemSize = MemoryUtil.estimateBaseSize(AckPayload.class);
  /** Length of the static payload that follows optional headers  */
  static final byte ACK_PAYLOAD_LENGTH = 16;
  /** Pre-body (optional fields) portion of ACK stream */
  private byte[] m_preBodyBuffer = null;
  /** Body portion (fixed) portion of ACK stream */
  private byte [] m_bodyBuffer;
  /** True is this object has a pre-body buffer that is dirty */
  private boolean m_preBodyDirty= false;
  /** Guaranteed tracking number of message referenced */
  private long m_guarTrackingNum = -1;
  /** True iff this object initialized the guaranteed values */
  private boolean m_isGuarenteedInit=false;

  /** True iff this object initialized the transaction values */
  private boolean m_hasTxnIdInit=false;

  /** Transaction ID */
  private int m_txnId;

  /** Tracking Number */  
  private long m_trackingNum;
  /** Error Code */
  private short m_err;
  /** Client ID OR Storage tracking number */
  private long m_longField;
  /** Construct a new AckPayload for a Mgram
   * @param mgram the mgram in which this payload belongs
   * @see Mgram
   */
  public AckPayload(Mgram mgram) {
    super(mgram);
    m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];
  }
  
  /** Return true iff we have changed pre-body attributes */
  protected boolean isDirty() {
    return m_preBodyDirty;
  }
  /** Generate a mutable clone of an AckPayload 
   *
   * The pre-body buffer is copied if it exists and is not dirty,
   *    otherwise it is left null so that it is rebuilt on the next sync.
   *    The body buffer is always copied.
   *
   * @undocumented
   **/
  public Object clone (Mgram mgram) throws CloneNotSupportedException 
  {
    AckPayload tAck=(AckPayload)super.clone();

      // -- In all cases we need to update the Mgram!
    tAck.m_mgram=mgram; 
      // -- Get the preBodyBuffer same rules as ack bodybuffer
    if ((m_preBodyBuffer==null) || (m_preBodyDirty)) 
    { 
      tAck.m_preBodyBuffer=null; 
    } 
    else 
    { 
        // -- copy the array if not null and not dirty
      tAck.m_preBodyBuffer=new byte[m_preBodyBuffer.length]; 
      System.arraycopy(m_preBodyBuffer,0,tAck.m_preBodyBuffer,0,m_preBodyBuffer.length);
    }

    tAck.m_bodyBuffer=new byte[m_bodyBuffer.length];
    System.arraycopy(m_bodyBuffer,0,tAck.m_bodyBuffer,0,m_bodyBuffer.length);
    
    return tAck;
  }
  
  /** Read from input stream and initialize Payload object. 
   * @see Mgram#readMessage
   * @see Payload
   */
  protected void initPayloadFromStream(InputStream iStream, StreamUtilCounter counter)
  throws java.io.IOException, EMgramFormatError 
  {    
    // Optional fields are read in a fixed order, guaranteed number then transaction id, which must
    // match writePreBodyToStream.
    if (m_mgram.isGuarenteed()) {
      m_guarTrackingNum=StreamUtil.read6ByteLong(iStream);
      // Fields are held only as values; sync builds the pre-body buffer later.
      m_preBodyDirty=true;
    }
    if (m_mgram.hasTxn()) {
      m_txnId=StreamUtil.readInt(iStream);
      m_preBodyDirty=true;
    }
    StreamUtil.readBytes(iStream,m_bodyBuffer,0,ACK_PAYLOAD_LENGTH);
    m_trackingNum = ArrayUtil.read6ByteLong(m_bodyBuffer,s_trackingPos);
    m_err = ArrayUtil.readShort(m_bodyBuffer, s_errPos);
    m_longField = ArrayUtil.readLong(m_bodyBuffer,s_clientIdPos);
    
    // $$$ We should use static constant
    m_mgram.setStatus(3);
  }


  /** Set the Guaranteed Tracking Number for the message for which this ack
   * belongs.  If the message was guaranteed and it was rejected or processed
   * this number generates the ordered tracking. 
   * @param guarTrackingNum tracking number of the message to which the ack refers.
   */
  public void setGuarenteed(long guarTrackingNum) {

    // The guaranteed number is always first in the pre-body, at offset 0. It is patched in place
    // only when the buffer holds it and is current; otherwise it is left for sync.
    if (m_isGuarenteedInit&&(!m_preBodyDirty)) 
      ArrayUtil.write6ByteLong(m_preBodyBuffer,0,guarTrackingNum);
    else 
      m_preBodyDirty=true;
    
    m_guarTrackingNum=guarTrackingNum;
  }
  
  /** Retrieve the guaranteed tracking number of the message to which the
   * ack returned from the server references.  
   * @return the tracking number of the message
   */
  public long getGuarenteedTrackingNum() {
    return m_guarTrackingNum;
  }

  /**
   * Returns the pre-body followed by the fixed body as a new array.
   */
  protected byte[] toByteArray() {

	  // Brings the pre-body up to date so the returned array matches the current field values.
	  sync();

	  int preBodySize=0;
      if (m_preBodyBuffer!=null) 
        preBodySize+=m_preBodyBuffer.length;
      
      byte [] bodyArray= new byte[preBodySize+ACK_PAYLOAD_LENGTH];
      int destPos=0;
	  
	  if (preBodySize>0) {
        System.arraycopy(m_preBodyBuffer,0,bodyArray,0,preBodySize);
        destPos+=preBodySize;
      }
      System.arraycopy(m_bodyBuffer,0,bodyArray,destPos,ACK_PAYLOAD_LENGTH);
	  return bodyArray;
  }

  /** 
   * Create Ack Payload for window ack
   */
  static byte[] createWindowAckPayload(long receiptTrackingNum,long longField,short err, 
                                                boolean isGuaranteed,long guarTrackingNum,
                                                boolean hasTxn, int txnId)
  {
      return createPayload(receiptTrackingNum, longField, err,
                           isGuaranteed, guarTrackingNum,
                           hasTxn, txnId);
  }
  
  /**
   * Create Ack Payload for normal ack
   */
  static byte[] createPayload(long receiptTrackingNum,long longField,short err, 
                                        boolean isGuaranteed,long guarTrackingNum,
                                        boolean hasTxn, int txnId)
  {
      // For example, guaranteed and transacted gives 6 + 4 + 16 = 26 bytes, with the body starting
      // at offset 10.
      int preBodySize=0;
      if (isGuaranteed)
          preBodySize+=6;
      if (hasTxn)
          preBodySize+=4;

      byte[] array= new byte[preBodySize+ACK_PAYLOAD_LENGTH];
      int destPos=0;
      
      if (isGuaranteed)
      {
          ArrayUtil.write6ByteLong(array, destPos, guarTrackingNum);
          destPos+=6;
      }
      if (hasTxn)
      {
          ArrayUtil.writeInt(array, destPos, txnId);
          destPos+=4;
      }
      // Body fields are written at their usual offsets, shifted by preBodySize.
      setLongField(longField, array, preBodySize);
      setErr(err, array, preBodySize);
      setTrackingNumber(receiptTrackingNum, array, preBodySize);
      
      return array;
  }
  /** Sync our byte buffer array so that it contains the correct values
   */
  protected void sync() {
	  // The init flags are taken from the mgram's current flags, so they show which fields the
	  // rebuilt buffer holds.
	  if (m_preBodyDirty) {
		  ByteArrayOutputStream buff = new ByteArrayOutputStream();
		  try {
			  writePreBodyToStream(buff);
		  }
		  catch (java.io.IOException e) {
			  e.printStackTrace();
		  }
		  m_preBodyBuffer = buff.toByteArray();
		  m_isGuarenteedInit = m_mgram.isGuarenteed();
		  m_hasTxnIdInit = m_mgram.hasTxn();
		  m_preBodyDirty = false;
	  }
  }

  /**
   * Writes only the pre-body (optional) portion of the payload to the 
   * specified output stream.
   * @param oStream Output stream to write pre-body into
   * @throws java.io.IOException
   */
  private void writePreBodyToStream(OutputStream oStream) throws java.io.IOException {
    // A dirty pre-body is written from the fields, not from the stale buffer; when clean, the
    // cached bytes are written as they are.
    if(m_preBodyDirty) {
      boolean isGuaranteed=m_mgram.isGuarenteed();
      boolean hasTxn=m_mgram.hasTxn();
      if (isGuaranteed)
        StreamUtil.write6ByteLong(m_guarTrackingNum,oStream);
      if (hasTxn)
        StreamUtil.writeInt(m_txnId,oStream);
    }
    else if (m_preBodyBuffer!=null) 
      oStream.write(m_preBodyBuffer);
  }
 
  /**
   * Writes the payload to the specified output stream.
   * @param oStream Output stream to write body into
   * @throws java.io.IOException
   */
  public void writeToStream(OutputStream oStream) throws java.io.IOException {
    writePreBodyToStream(oStream);
    oStream.write(m_bodyBuffer);
  }

  // Sets transaction id, pre-body dirty
  public void setTxn(int txnId) 
  {
    if (m_hasTxnIdInit&&(!m_preBodyDirty)) 
    {
      // The transaction id sits after the 6-byte guaranteed number when that number is present,
      // otherwise at offset 0.
      if (m_isGuarenteedInit)
        ArrayUtil.writeInt(m_preBodyBuffer,6,txnId);
      else
        ArrayUtil.writeInt(m_preBodyBuffer,0,txnId);
    }
    else
      m_preBodyDirty=true;
    m_txnId=txnId;
  }
  void removeTxn()
  {
    // Forces a rebuild; whether the id is then written depends on m_mgram.hasTxn() at sync time.
    m_preBodyDirty = true;
    m_txnId = 0;
  }
  
  public int getTxnId() {
    return m_txnId;
  }
  /**
   * Returns the length of the payload in bytes.
   *
   * @return the length of the mgram in bytes
   */
  public int length() {
	  // sync is required first, because the pre-body length depends on which optional fields the
	  // mgram currently has.
	  sync();
	  int bodyLength=0;
      if (m_preBodyBuffer!=null) 
        bodyLength+=m_preBodyBuffer.length;
      bodyLength+=ACK_PAYLOAD_LENGTH;
	  return bodyLength;  
  }

  protected int memoryLength()
  {
	  sync();
	  return s_ackMemSize + length();
  }
  /** Retrieve Client ID.
   * @return the client ID
   */
  public long getClientID() {
    return m_longField;
  }

  /** Set the client ID.
   * @param clientIDval identifies client for which the ack will be sent.
   */
  public void setClientID(long clientIDval) {
    m_longField = clientIDval;
    // The body buffer is updated together with the field, so both must stay in step. Storage
    // tracking number shares this slot.
    setLongField(clientIDval,m_bodyBuffer,0);
  }
  
  static private void setLongField(long val, byte[] buffer, int offset)
  {
    ArrayUtil.writeLong(buffer,offset+s_clientIdPos,val);
  }

  /** Retrieve the error message associated with this ack
   * @return the error code
   */
  public short getErr() {
    return m_err;
  }

  /** Set the error code
   * @param errVal the error code returned by the broker.  If zero then no error
   * occured.
   */
  public void setErr(short errVal) {
    m_err= errVal;
    setErr(errVal, m_bodyBuffer, 0);
  }

  static private void setErr(short errVal, byte[] buffer, int offset)
    {
    ArrayUtil.writeShort(buffer, offset+s_errPos, errVal);
  }

  /** Retrieve the tracking number for the ack.
   * @return the tracking number of the ack
   */
  public long getTrackingNumber() {
    return m_trackingNum;
  }

  /** @undocumented */
  public boolean isEncrypted()
  {
    return false;
  }

  /** Set the tracking number for the ack
   * @param trackingNumber ack tracking number
   */
  public void setTrackingNumber(long trackingNumber) {
    m_trackingNum= trackingNumber;  
    setTrackingNumber(m_trackingNum, m_bodyBuffer,0);
  }
  
  static void setTrackingNumber(long trackingNum,byte[] buffer,int offset)
  {
    ArrayUtil.write6ByteLong(buffer, offset+s_trackingPos, trackingNum);
  }

  /** @undocumented */
  public long getReceiptTrackingNumber() {
    return getTrackingNumber();
  }
 
  /** @undocumented */
  public void setReceiptTrackingNumber(long newTrackingNumber) {
    setTrackingNumber(newTrackingNumber);
  }

  /** @undocumented */
  public long getStorageTrackingNumber() {
    // in LongField
    return m_longField;
  }
  
  /** @undocumented */
  public void setStorageTrackingNumber(long storageTrackingNumber) {
    m_longField=storageTrackingNumber;
    setLongField(storageTrackingNumber,m_bodyBuffer,0);
  }
  
  /** @undocumented */
  public IWindowAckHandle getWindowAckHandle() {
    return this;
  }

  /** @undocumented */
  public boolean isSubjectAck() {
    return false;
  }

  /** @undocumented */
  public short getSubjectTracking() {
    return -1;
  }

  /** @undocumented */
  public void setSubjectTracking(short newTracking) {
    // Subject tracking does not apply to this ack; getSubjectTracking always returns -1.
    throw new EAssertFailure("INVALID_OPERATION"); 
  }
  
  /** @undocumented */
  public IAckHandle getAckHandle() {
   return this; 
  }

  protected void dump() {
    PrintStream s = SessionConfig.getLog();
    synchronized (s) {
      s.print("Guaranteed Tracking Number: ");
      if (m_mgram.isGuarenteed()) {
        s.println(this.getGuarenteedTrackingNum());
      }
      else {
        s.println("NONE");
      }
      s.println("Acknowledged Message Tracking Number: " + this.getTrackingNumber());
      s.println("Error Code: " + this.getErr());
      s.println("Client ID: " + this.getClientID());
    }
  }
  
  /**
   * @undocumented
   */
  public HashMap getPayloadProperties(){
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
    map.put("ACK_SUBJECT_TRACKING", new Short((short) -1));
    return map;
  }
  
  /**
   * @undocumented
   */
  public void setPayloadProperties(HashMap map){
    // Buffers are stored as the arrays held in the map, not copies; the map must carry every key,
    // or unboxing throws NullPointerException.
    m_bodyBuffer = (byte[])map.get("ACK_BODY_BUFFER");
    m_longField = ((Long)map.get("ACK_CLIENT_ID")).longValue();
    m_err = ((Short)map.get("ACK_ERR")).shortValue();
    m_guarTrackingNum = ((Long)map.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
    m_hasTxnIdInit = ((Boolean)map.get("ACK_HAS_TXN_ID")).booleanValue();
    m_isGuarenteedInit = ((Boolean)map.get("ACK_IS_GUAR_INIT")).booleanValue();
    m_preBodyBuffer  = (byte[])map.get("ACK_PRE_BODY_BUFFER");
    m_preBodyDirty  = ((Boolean)map.get("ACK_PRE_BODY_DIRTY")).booleanValue();
    m_trackingNum = ((Long)map.get("ACK_TRACKING_NUMBER")).longValue();
    m_txnId = ((Integer)map.get("ACK_TXN_ID")).intValue();
  }


    /**
     * @see IWindowAckHandle
     */
    public String windowAckSummaryString() {
        return "received="+getReceiptTrackingNumber()+",stored="+getStorageTrackingNumber()+",txn="+getTxnId()+",err="+getErr();
    }   
}
