package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * <p>Title: ProxyDoubtResolvedEvt </p>
 * <p>Description: this event is written when a proxy group member makes contact with the cluster </p>
 * <p>and is re-joined to the group. it also contains the list of tracking numbers of the group  </p>
 * <p>that are redelivered to the rejoined-client</p>
 */
public class ProxyDoubtResolvedEvt extends LogEvent {

  /**
   * Id written first in the body; the constructor used for reading leaves it 0 until
   * readBodyFromStream runs.
   */
  private long m_id;              // the client id
  private ArrayList m_trackNums;  // contains the list of tracking numbers of the messages that are redelivered
  /**
   * create event
   *
   * @param id IN    the clientId that joins
   */
  public ProxyDoubtResolvedEvt(long id) {
    super();
    m_trackNums = new ArrayList();
    m_id = id;
  }
  /**
   * creates an empty event whose body is read from a stream
   */
  ProxyDoubtResolvedEvt() {
    // Body fields are filled in later by readBodyFromStream; the list starts empty so reading can
    // append to it.
    m_trackNums = new ArrayList();
  }

  /**
   * Gets the id *
   */
  public long getId() {
    return m_id;
  }

  public short type() {
    return PROXY_DOUBT_RESOLVED_TYPE;
  }

  /**
     * <p>returns whether this object uses the client registry</p>
     *
     * <p>
     * derivation from LogEvent
     * </p>
     *
     * @return true
     *
     */
  public boolean usesClientRegistry() {
    return true;
  }

  /**
     * returns the client ID the event is relevant for
   
     * @return cid, the clientID to which event pertains
   */
  public long getClientID() { return m_id; }

  /**
   * Counts only the 8-byte id; the tracking list is not included here, unlike serializedSizeBody.
   */
  protected int memSizeBody() {
    int size = 0;
    size += 8; // m_id
    
    return size;
  }

  public int streamSizeBody() {
    return serializedSizeBody();
  }

  public int serializedSizeBody() {
    int size = 0;
    size += 8; // m_id
    size += 4;  // length of list
    // Body is 8 bytes of id, 4 bytes of count, then 8 per tracking number, e.g. 3 numbers give 8 +
    // 4 + 24 = 36 bytes.
    size += 8 * m_trackNums.size();  // the tracking numbers
    
    return size;
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes)
      throws IOException, progress.message.broker.ELogEventTooLong {

    // The full size is checked before anything is written, so a too-long event leaves nothing
    // partial in the log.
    if (maxbytes < serializedSizeBody()) {
      throw new ELogEventTooLong(this);
    }
    writeBody(out);
  }

  /**
   * Layout is id, count, then each tracking number as a long; readBodyFromStream must read in
   * exactly this order.
   */
  private void writeBody(OutputStream os) throws IOException {
    StreamUtil.writeLong(m_id, os);
    StreamUtil.writeInt((int) m_trackNums.size(), os);
    Iterator it = m_trackNums.iterator();
    while (it.hasNext()) {
      StreamUtil.writeLong(((Long) it.next()).longValue(), os);
    }
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
      throws IOException {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
      throws IOException {
    m_id = StreamUtil.readLong(in);
    int c = StreamUtil.readInt(in);
    // Entries are appended to the existing list, so reading into a non-empty event adds to it.
    for (int i=0; i<c; i++) {
      m_trackNums.add(new Long(StreamUtil.readLong(in)));
    }
  }

  public void addTracking(long t) {
    m_trackNums.add(new Long(t));
  }

  public Iterator getTrackingNums() {
    return m_trackNums.iterator();
  }

  /**
   * calls the redo method on the recovery mgr controlling this object
   *
   * @param rm IN      the recovery mgr to perform the redo
   */
  public void redo(RecoveryMgr rm) {
    rm.redoProxyDoubtResolved(this);
  }

  public String toString() {
    String s = super.toString();
    s += "ProxyDoubtResolvedEvt cid: " + m_id;
    return s;
  }
}
