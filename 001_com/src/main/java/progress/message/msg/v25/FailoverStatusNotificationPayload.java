/*
 * Holds a failover status notification, made of an int state and three URL lists, and keeps a
 * cached byte encoding of it that is rebuilt only when needed. Setters and initPayloadFromStream
 * mark the object dirty. sync re-encodes the fields into m_payload only while dirty, and
 * toByteArray, writeToStream and length all call sync first, so they see bytes that match the
 * fields. Reading takes the state, then a marker, then (if the marker is positive) counted local
 * and standby lists. get/setPayloadProperties move the dirty flag, the cached bytes, the state and
 * the redundant URLs through a map.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

final class FailoverStatusNotificationPayload extends Payload implements IFailoverStatusNotificationHandle {

  /**
   * Starts true so the first sync builds m_payload; setters and initPayloadFromStream set it
   * again, and only sync clears it.
   */
  private boolean m_isDirty = true;
  /**
   * Cached encoding of the fields, null until sync first runs.
   */
  private byte[] m_payload = null;
  private int m_state;
  private String[] m_urls;
  private String[] m_localURLs;
  private String[] m_standbyURLs;

  public FailoverStatusNotificationPayload(Mgram mgram) {
    super(mgram);
  }

  protected void dump() {
    PrintStream ps = SessionConfig.getLog();
    synchronized (ps) {
      ps.println("STATE: "+getState());
      // m_urls, m_localURLs and m_standbyURLs may be null, so each is checked before it is
      // dereferenced.
      for (int i = 0; m_urls != null && i < m_urls.length; i++) {
        ps.println("REDUNDANT URL: "+m_urls[i]);
      }
      for (int i = 0; m_localURLs != null && i < m_localURLs.length; i++) {
        ps.println("LOCAL URL: "+m_localURLs[i]);
      }
      for (int i = 0; m_standbyURLs != null && i < m_standbyURLs.length; i++) {
        ps.println("STANDBY URL: "+m_standbyURLs[i]);
      }
    }
  }

  protected boolean isDirty() {
    return m_isDirty;
  }

  /**
   * Computed once during class initialization; payloadClass is declared below and still holds its
   * default null here, so the class is looked up through classForName, which rethrows a lookup
   * failure as NoClassDefFoundError.
   */
  static final int s_fsnPayloadMemSize =
    MemoryUtil.estimateBaseSize(FailoverStatusNotificationPayload.payloadClass == null
                          ? (FailoverStatusNotificationPayload.payloadClass = classForName("progress.message.msg.v25.FailoverStatusNotificationPayload"))
                          : FailoverStatusNotificationPayload.payloadClass);

  static Class payloadClass;

  protected int memoryLength() {
    return s_fsnPayloadMemSize;
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    m_state = StreamUtil.readInt(is);
    // The int after the state is a marker: a value above zero means two counted lists follow,
    // local URLs then standby URLs; zero or less leaves both fields as they were.
    if (StreamUtil.readInt(is)>0) {
      int nlocal = StreamUtil.readInt(is);
      m_localURLs = readURLs(is, nlocal);
      int nstandby = StreamUtil.readInt(is);
      m_standbyURLs = readURLs(is, nstandby);
    }
    m_isDirty=true;
  }

  /**
   * A negative count is rejected, but an IOException partway through ends the loop and keeps what
   * was read, so with count 3 and a failure on the second string the result holds one URL.
   */
  private static String[] readURLs(InputStream is, int count) throws IOException {
    if (count < 0) throw new IOException("Invalid URL count: " + count);
    ArrayList urls = new ArrayList();
    try {
      for (int i = 0; i < count; i++) {
        urls.add(StreamUtil.readUTF(is));
      }
    } catch (IOException e) {
      // keep the URLs read so far
    }
    return (String[]) urls.toArray(new String[urls.size()]);
  }

  protected byte[] toByteArray() {
    sync();
    // Returns a copy, so a caller that changes the array cannot alter the cached bytes that
    // writeToStream and length use.
    byte[] rval = new byte[ m_payload.length ];
    System.arraycopy(m_payload,0,rval,0,m_payload.length);
    return rval;
  }

  protected void sync() {
    if (!m_isDirty) return;
    // Example: state 5, local ["a"] and standby null encode as int 5, int 2, int 1, UTF "a", int
    // 0. m_urls is not part of the encoding.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      StreamUtil.writeInt(m_state,baos);
      // If either list is set, both are written, a list not set as empty. Writing
      // a marker of 2 satisfies the reader's test of a value greater than 0.
      if (m_localURLs != null || m_standbyURLs != null) {
        StreamUtil.writeInt(2,baos);
        StreamUtil.writeInt(m_localURLs == null ? 0 : m_localURLs.length,baos);
        for (int i = 0; m_localURLs != null && i < m_localURLs.length; i++) {
          StreamUtil.writeUTF(m_localURLs[i],baos);
        }
        StreamUtil.writeInt(m_standbyURLs == null ? 0 : m_standbyURLs.length,baos);
        for (int i = 0; m_standbyURLs != null && i < m_standbyURLs.length; i++) {
          StreamUtil.writeUTF(m_standbyURLs[i],baos);
        }
      } else {
        StreamUtil.writeInt(0,baos);
      }
    } catch (IOException e) {
      // will not happen
    }
    m_payload = baos.toByteArray();
    m_isDirty=false;
  }

  public void writeToStream( OutputStream os ) throws IOException {
    sync();
    os.write(m_payload);
  }

  public int length() {
    sync();

    return m_payload.length;
  }

  public void setState(int s) {
    m_state=s;
    m_isDirty=true;
  }

  public int getState() {
    return m_state;
  }

  public void setRedundantURLs(String[] urls) {
    m_urls=urls;
    m_isDirty=true;
  }

  public String[] getRedundantURLs() {
    return m_urls;
  }

  public void setLocalURLs(String[] urls) {
    m_localURLs=urls;
    m_isDirty=true;
  }

  public String[] getLocalURLs() {
    return m_localURLs;
  }

  public void setStandbyURLs(String[] urls) {
    m_standbyURLs=urls;
    m_isDirty=true;
  }

  public String[] getStandbyURLs() {
    return m_standbyURLs;
  }

  /**
   * Null or empty arrays add nothing; for example, state 1 with local ["x","y"] gives
   * "state=1,local=x,y".
   */
  public String summaryString() {
    StringBuffer buf = new StringBuffer();
    buf.append("state="+m_state);
    if (m_urls != null && m_urls.length > 0) {
      buf.append(",redundants=");
      for (int i = 0; i < m_urls.length; i++) {
        if (i>0) buf.append(",");
        buf.append(m_urls[i]);
      }
    }
    if (m_localURLs != null && m_localURLs.length > 0) {
      buf.append(",local=");
      for (int i = 0; i < m_localURLs.length; i++) {
        if (i > 0) buf.append(",");
        buf.append(m_localURLs[i]);
      }
    }
    if (m_standbyURLs != null && m_standbyURLs.length > 0) {
      buf.append(",standby=");
      for (int i = 0; i < m_standbyURLs.length; i++) {
        if (i > 0) buf.append(",");
        buf.append(m_standbyURLs[i]);
      }
    }
    return buf.toString();
  }

  public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
    return this;
  }

  /**
   * The arrays go into the map by reference; the local and standby lists are not among its keys.
   */
  public HashMap getPayloadProperties() {
    HashMap props = new HashMap();
    props.put("FSN_IS_DIRTY", new Boolean(m_isDirty));
    props.put("FSN_PAYLOAD", m_payload);
    props.put("FSN_STATE", new Integer(m_state));
    props.put("FSN_URLS", m_urls);
    return props;
  }

  public void setPayloadProperties(HashMap props) {
    // Each key must be present with the right type, or unboxing throws NullPointerException.
    // Restoring a false flag together with a byte array makes sync keep those bytes as given.
    m_isDirty = ((Boolean)props.get("FSN_IS_DIRTY")).booleanValue();
    m_payload = (byte[])props.get("FSN_PAYLOAD");
    m_state = ((Integer)props.get("FSN_STATE")).intValue();
    m_urls = (String[])props.get("FSN_URLS");
  }
    /**
     * Turns the checked ClassNotFoundException into an Error so it can be called from a static
     * field initializer.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
