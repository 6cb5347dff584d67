/*
 * Keeps two lists of acknowledgement entries for an mgram, one point-to-point and one
 * publish/subscribe, and turns them into a compact binary layout driven by a flag byte per entry.
 * Entries come in two ways: the add methods set each flag byte from their arguments, and
 * initPayloadFromStream reads entries back from a stream. Both paths add to running size counters
 * that length and memoryLength return. writeToStream writes the mgram-level guaranteed tracking
 * number and transaction id only when the owning mgram reports them, then each list as a count
 * followed by its entries, and reading relies on the same mgram flags to parse the bytes.
 */
package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import progress.message.msg.IAckListHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

public class AckListPayload extends Payload implements IAckListHandle {
  
  // Class Members
  static final int s_ackListMemSize = MemoryUtil.estimateBaseSize(AckListPayload.class);
  /**
   * Initial capacity given to a list when createList builds it for the first ack added through the
   * add methods.
   */
  static final int DEFAULT_SIZE = 50;
  
  // Instance Data Members
  private ArrayList m_pubSubList;
  /**
   * Sum of serializedSize over the pub/sub entries, added to by populateSerializedAndMemorySize as
   * entries are added or read, so length() never walks the list.
   */
  private int m_pubSubSerializedSize;
  private int m_pubSubMemorySize;
  private ArrayList m_ptpList;
  private int m_ptpSerializedSize;
  private int m_ptpMemorySize;
  
  // Ack Vector message level data. 
  private long  m_guarTracking = -1;
  private int   m_txnId;
  
  // The fields in the Ack Vector used to make up the ACK bit field.
  private static final byte HAS_CLIENTID_MASK         = 0x01 << 0;
  private static final byte HAS_IS_GUAR_MASK          = 0x01 << 1;
  private static final byte HAS_IS_TXN_MASK           = 0x01 << 2;
  private static final byte HAS_SUBJECT_TRACKING_MASK = 0x01 << 3;
  
  /**
   * @param m the mgram owning this payload
   */
  public AckListPayload(Mgram m) {
    super(m);
  }

  // Payload properties are not used; acks are accessed through the IAckListHandle interface.
  public void setPayloadProperties(HashMap map) {
  }

  public HashMap getPayloadProperties() {
    return new HashMap();
  }
 
  protected void dump() {
  }

  /**
   * Base estimate for this object plus the per-entry estimates summed for both lists.
   */
  protected int memoryLength() {
    return s_ackListMemSize + m_ptpMemorySize + m_pubSubMemorySize;
  }

  /**
   * Sums only the entries' own sizes; the mgram-level tracking number and transaction id and the
   * 4-byte count before each list are not part of this total.
   */
  public int length() {
    return m_pubSubSerializedSize + m_ptpSerializedSize;     
  }

  /**
   * An IOException from writeToStream is only printed, and whatever bytes were written before it
   * are returned.
   */
  protected byte[] toByteArray() {
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    try {
      writeToStream(baos);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
    return baos.toByteArray();
  }

  // Flyweight payloads can override this method so that payload dirty state
  // can be returned.
  protected boolean isDirty() {
    return false;
  }

  // Allows the payload being returned to sync with the Mgram if neccessary.
  protected void syncPayload() {
  }
  
  /**
   * Builds text such as "GUAR=5,TX=2,ptp:acked=7;acked=8"; a comma is added only when something
   * already precedes the next part.
   */
  public String summaryString() {
    StringBuffer sb = new StringBuffer();

    if (m_mgram.isGuarenteed()) {
      sb.append("GUAR=" + m_mgram.getGuarenteedTrackingNum());
    }
    
    if (m_mgram.hasTxn()) {
      if (sb.length() != 0) { sb.append(","); }
      sb.append("TX=" + m_mgram.getTxnId());
    }
    
    
    if (m_ptpList != null) {
      if (sb.length() != 0) { sb.append(","); }
      sb.append("ptp:");
      writeListToStringBuffer(m_ptpList, sb);
    }
    
    if (m_pubSubList != null) {
      if (sb.length() != 0) { sb.append(","); }
      sb.append("pub/sub:");
      writeListToStringBuffer(m_pubSubList, sb);
    }
    
    return sb.toString();
  }
  
  /**
   * Writes the tracking number, then the transaction id, then the ptp list, then the pub/sub list;
   * initPayloadFromStream reads in this same order, so changing it breaks parsing.
   */
  public void writeToStream(OutputStream os) throws IOException {
    
    if (m_mgram.isGuarenteed()) {
      StreamUtil.write6ByteLong(m_guarTracking, os);
    }
    
    if (m_mgram.hasTxn()) {
      StreamUtil.writeInt(m_txnId, os);  
    }

    writeListToStream(m_ptpList, os);
    writeListToStream(m_pubSubList, os);
    
  }
  
  /**
   * The mgram's guaranteed and transaction flags must match those in effect when the bytes were
   * written, because they decide whether the 6-byte and 4-byte fields are read at all.
   */
  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc) throws IOException, EMgramFormatError {
    if (m_mgram.isGuarenteed()) {
      m_guarTracking = StreamUtil.read6ByteLong(is);
    }
    
    if (m_mgram.hasTxn()) {
      m_txnId = StreamUtil.readInt(is);
    }
    
    m_ptpList       = readListFromStream(is);
    m_pubSubList    = readListFromStream(is);
    // Sizes are added only after both lists are parsed, each to the counters of its own list.
    addListSizes(m_ptpList, false);
    addListSizes(m_pubSubList, true);
  }
  
  private void addListSizes(ArrayList list, boolean isPubSub) {
    if (list != null) {
      for (int count = 0; count < list.size(); count++) {
        populateSerializedAndMemorySize((Ack) list.get(count), isPubSub);
      }
    }
  }
  
  /**
   * Each list is written as a 4-byte count followed by its entries; every entry is a flag byte, a
   * 6-byte message tracking number and a 4-byte channel, then the optional fields flagged in its
   * byte.
   */
  private void writeListToStream(ArrayList list, OutputStream os) throws IOException {
    if (list != null) {
      int size = list.size();
      StreamUtil.writeInt(size, os);
        
      for (int count = 0; count < size; count++) {
        Ack ack = (Ack) list.get(count);
        
        StreamUtil.writeByte(ack.m_bitField, os);
        StreamUtil.write6ByteLong(ack.m_msgTracking, os);
        StreamUtil.writeInt(ack.m_channel, os);
        
        // The optional fields go in the order guaranteed, txn, client id, subject tracking, the
        // same order createAndPopulateAck(InputStream) and populateSubjectTrackingAndAdd read
        // them.
        if (ack.isGuaranteed()) {
          StreamUtil.write6ByteLong(ack.m_ackTracking, os);
        }
        
        if (ack.isTxn()) {
          StreamUtil.writeInt(ack.m_tid, os);
        }
        
        if (ack.hasClientID()) {
          StreamUtil.writeLong(ack.m_clientID, os);
        }
        
        if (ack.hasSubjectTracking()) {
          StreamUtil.writeShort(ack.m_subjectTracking, os);
        }
      }
    }
    else {
      // A null list writes a count of 0, which readListFromStream turns back into null.
      StreamUtil.writeInt(0, os);
    }
  }
  
  private void writeListToStringBuffer(ArrayList list, StringBuffer sb) {
    
    int size = list.size();
    for (int count = 0; count < size; count++) {
      Ack ack = (Ack) list.get(count);
      
      if (count != 0) {
        sb.append(";");
      }
      sb.append(ack.summaryString());
    }
    
  }
  
  /**
   * A count of zero or less gives null rather than an empty list, so a list that was never used
   * round-trips as null.
   */
  private ArrayList readListFromStream(InputStream is) throws IOException {
    int size = StreamUtil.readInt(is);
    ArrayList list = null;
    
    if (size > 0) {
      list = new ArrayList();
      
      for (int count = 0; count < size; count++) {
        Ack ack = createAndPopulateAck(is);
        // Subject tracking is the last field of an entry, so it is read after the other optional
        // fields.
        populateSubjectTrackingAndAdd(ack, is, list);
      }
    }
    return list;
  }
  
  private Ack createAndPopulateAck(InputStream is) throws IOException {
    Ack ack = new Ack();
    
    ack.m_bitField = StreamUtil.readByte(is);
    ack.m_msgTracking = StreamUtil.read6ByteLong(is);
    ack.m_channel = StreamUtil.readInt(is);
    
    if ((ack.m_bitField & HAS_IS_GUAR_MASK) > 0) {
      ack.m_ackTracking = StreamUtil.read6ByteLong(is);
    }
    
    if ((ack.m_bitField & HAS_IS_TXN_MASK) > 0) {
      ack.m_tid = StreamUtil.readInt(is);
    }
    
    if ((ack.m_bitField & HAS_CLIENTID_MASK) > 0) {
      ack.m_clientID = StreamUtil.readLong(is);
    }
    else {
      // An absent client id is stored as -1, the same value the add path treats as "no client id"
      // when it sets the flag bits.
      ack.m_clientID = -1;
    }
    
    return ack;
  }

  private void populateSubjectTrackingAndAdd(Ack ack, InputStream is, ArrayList list) throws IOException {
    if ((ack.m_bitField & HAS_SUBJECT_TRACKING_MASK) > 0 ) {
      ack.m_subjectTracking = StreamUtil.readShort(is);
    }
    else {
      // -1 marks an entry with no subject tracking, matching the test in the other
      // createAndPopulateAck.
      ack.m_subjectTracking = -1;
    }
    list.add(ack);
  }
  
  public void setGuarenteed(long tracking) {
    m_guarTracking = tracking;
  }
  public long getGuarenteedTrackingNum() {
    return m_guarTracking;
  }
  public int getTxnId() {
    return m_txnId;
  }
  public void removeTxn() {
    // Do nothing.
  }
  public void setTxn(int tid) {
    m_txnId = tid;
    
  }
  
  public void addAck(long tracking, int channel) {
    // Client id -1 and guaranteed and txn both false leave the flag byte at 0, so the entry
    // serializes to the fixed 11 bytes.
    addAck(tracking, -1, false, 0, false, 0, channel);
  }
  
  public void addSplitDeliveryAck(long tracking, int channel, short subjectTracking) {
    // A subject tracking other than -1 sets bit 3, e.g. 11 + 2 = 13 bytes; the -1 ack tracking is
    // not written because guaranteed is false.
    addAckToList(true, tracking, -1, false, -1, false, 0, channel, subjectTracking);
  }
  
  public void addSplitDeliveryAck(long msgTracking,
                                             long clientID,
                                             boolean guaranteed,
                                             long ackTracking,
                                             boolean txn,
                                             int tid,
                                             int channel,
                                             short subjectTracking) {

    addAckToList(true, msgTracking, clientID, guaranteed, ackTracking, txn, tid, channel, subjectTracking);
    
  }
  
  public void addAck(long msgTracking,
                     long clientID,
                     boolean guaranteed,
                     long ackTracking,
                     boolean txn,
                     int tid,
                     int channel) {
    
    // Goes to the pub/sub list with subject tracking -1, so the subject-tracking bit is never set
    // on this path.
    addAckToList(true, msgTracking, clientID, guaranteed, ackTracking, txn, tid, channel, (short)-1);
    
  }
  
  public void addQAck(long msgTracking, int channel) {
    addQAck(msgTracking, -1, false, 0, false, 0, channel);
  }
  
  public void addQAck(long msgTracking,
                      long clientID,
                      boolean guar,
                      long ackTracking,
                      boolean txn,
                      int tid,
                      int channel) {
    // Goes to the point-to-point list, always without subject tracking.
    addAckToList(false, msgTracking, clientID, guar, ackTracking, txn, tid, channel, (short)-1);
  }
  
  /**
   * Returns null when there are no pub/sub entries, otherwise a new list of acks built from the
   * stored entries; entries carrying subject tracking become split-delivery acks, and 0 is passed
   * as the third argument in both cases.
   */
  public Collection getPubSubList() {
    ArrayList result = null;
    
    if (m_pubSubList != null && !m_pubSubList.isEmpty()) {
      result = new ArrayList(m_pubSubList.size());
      
      for (int count = 0; count < m_pubSubList.size(); count++) {
        Ack ack = (Ack) m_pubSubList.get(count);
        
        if (!ack.hasSubjectTracking()) {
          result.add(MgramCreator.buildAck(ack.m_msgTracking, ack.m_clientID, (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel));
        }
        else {
          result.add(MgramCreator.buildSplitDeliveryAck(ack.m_msgTracking, ack.m_clientID, (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel, ack.m_subjectTracking));
        }
        
      }
    }
    
    return result;
  }
  
  public Collection getPtpList() {
    ArrayList result = null;
    
    if (m_ptpList != null && !m_ptpList.isEmpty()) {
      result = new ArrayList(m_ptpList.size());
      for (int count = 0; count < m_ptpList.size(); count++) {
        Ack ack = (Ack) m_ptpList.get(count);
        
        // Every point-to-point entry is built with buildQAck, and any subject tracking on the
        // entry is not passed on.
        result.add(MgramCreator.buildQAck(ack.m_msgTracking, ack.m_clientID, (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel));
      }
    }
    
    return result;
  }
  
  IAckListHandle getAckListHandle() { return this; }
  
  /**
   * Creates the chosen list if it does not exist yet, appends the new entry to it, then adds the
   * entry's sizes to that list's totals.
   */
  private void addAckToList(boolean isPubSub,
                            long msgTracking,
                            long clientID,
                            boolean guaranteed,
                            long ackTracking,
                            boolean txn,
                            int tid,
                            int channel,
                            short subjectTracking) {
    
    ArrayList list = null;
    
    // If the list is null create it.
    list = populateList(isPubSub);

    Ack ack = createAndPopulateAck(ackTracking, channel, clientID, guaranteed, list, msgTracking, subjectTracking, tid, txn);
    
    // Update the lengths;
    populateSerializedAndMemorySize(ack, isPubSub);
    
  }
  /**
   * The flag bits come from the arguments: guaranteed=true, txn=false, clientID=42,
   * subjectTracking=-1 gives 0x02|0x01 = 0x03, so the entry serializes to 1+6+4+8+6 = 25 bytes.
   * Fields whose bit is clear are still stored but are never written.
   */
  private Ack createAndPopulateAck(long ackTracking, int channel, long clientID, boolean guaranteed, ArrayList list, long msgTracking, short subjectTracking, int tid, boolean txn) {
    Ack ack = new Ack();
    ack.m_msgTracking = msgTracking;
    ack.m_clientID = clientID;
    ack.m_ackTracking = ackTracking;
    ack.m_tid = tid;
    ack.m_channel = channel;
    ack.m_subjectTracking = subjectTracking;
    
    if (guaranteed) { ack.m_bitField |= HAS_IS_GUAR_MASK; }
    if (txn) { ack.m_bitField |= HAS_IS_TXN_MASK; }
    if (clientID != -1) {  ack.m_bitField |= HAS_CLIENTID_MASK; }
    if (ack.m_subjectTracking != -1) { ack.m_bitField |= HAS_SUBJECT_TRACKING_MASK; }
    
    list.add(ack);
    return ack;
  }
  /**
   * Updates the serialized and memory totals of the list the entry belongs to.
   */
  private void populateSerializedAndMemorySize(Ack ack, boolean isPubSub) {
    if (isPubSub) {
      m_pubSubSerializedSize += ack.serializedSize();
      m_pubSubMemorySize += ack.memoryLength();
    }
    else {
      m_ptpSerializedSize += ack.serializedSize();
      m_ptpMemorySize += ack.memoryLength();
    }
  }
  
  /**
   * Stores the list back into its field, so the first add creates it and later adds reuse the same
   * list.
   */
  private ArrayList populateList(boolean isPubSub) {
    ArrayList list = null;
    if (isPubSub) {
      m_pubSubList = createList(m_pubSubList);
      list = m_pubSubList;
    }
    else {
      m_ptpList = createList(m_ptpList);
      list = m_ptpList;
    }
    return list;
  }
  
  private ArrayList createList(ArrayList existing) {
    ArrayList list = existing;
    if (list == null) {
      list = new ArrayList(DEFAULT_SIZE);
    }
    return list;
  }
  
  // A single ack entry held by AckListPayload.
  static class Ack {
    
    static final int s_ackMemSize = MemoryUtil.estimateBaseSize(Ack.class);
    
    byte m_bitField;
    long m_msgTracking;
    long m_clientID;
    long m_ackTracking;
    int m_tid;
    int m_channel;
    /**
     * Starts at -1, the value that means no subject tracking on both the add path and the read
     * path.
     */
    short m_subjectTracking = -1;
    
    /**
     * Counts the bytes writeListToStream writes for this entry: 11 fixed bytes, plus 8, 6, 4 and 2
     * for each optional field that is flagged, up to a maximum of 31.
     */
    public int serializedSize() {
      int result =  (1                                                             // m_bitfield
                     + 6                                                           // msgTracking
                     + 4                                                           // channel.
                     + (hasClientID() ? 8 : 0)                                     // If the client id is here
                     + (isGuaranteed() ? 6 : 0)                                    // If this is guaranteed
                     + (isTxn() ? 4 : 0)                                           // If this is in a transaction
                     + (hasSubjectTracking() ? 2 : 0));                            // If this has the subject tracking
      return result;
    }
    
    /**
     * Each entry reports the same base estimate, whatever optional fields it carries.
     */
    public int memoryLength() {
      return s_ackMemSize;
    }
    
    public boolean hasClientID()         { return ((m_bitField & HAS_CLIENTID_MASK) > 0); }
    public boolean isGuaranteed()        { return ((m_bitField & HAS_IS_GUAR_MASK) > 0); }
    public boolean isTxn()               { return ((m_bitField & HAS_IS_TXN_MASK) > 0); }
    public boolean hasSubjectTracking()  { return ((m_bitField & HAS_SUBJECT_TRACKING_MASK) > 0); }

    /**
     * Produces text such as "acked=7,tid=3,guar=9", listing only the fields whose flag bit is set.
     */
    public String summaryString() {
      StringBuffer sb = new StringBuffer();
      sb.append("acked=" + m_msgTracking);
      if (isTxn())         { sb.append(",tid=" + m_tid); }
      if (hasClientID())   { sb.append(",cid=" + m_clientID); }
      if (isGuaranteed())  { sb.append(",guar=" + m_ackTracking); }
      if (hasSubjectTracking())  { sb.append(",subject trk=" + m_subjectTracking); }
      return sb.toString();
    }
    
  }
  
}
