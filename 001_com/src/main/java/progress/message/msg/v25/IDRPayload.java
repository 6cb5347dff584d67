/*
 * Extends DefaultPayload to read and write a header for IDR mgrams. After the base class reads the
 * payload bytes, the header is parsed from the payload input handle: a subtype byte, and unless
 * the subtype is 3, three flags and then an open-ended run of entries, each a type byte and a
 * long. The bits of each type byte place its value into one of four Long lists (DNR or UGA,
 * crossed with PTP or pub/sub). sync writes the same layout to the payload output handle, grouped
 * list by list, and then lets the base class sync. The PREQ and PREP accessors only throw.
 */
package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**
 * Souped up version of DefaultPayload to handle IDR mgrams
 */
final class IDRPayload extends DefaultPayload implements IIDRHandle
{
  public IDRPayload( Mgram mgram )
  {
    super( mgram );
  }

  private boolean m_more;
  private boolean m_senderHasDoubt;
  private boolean m_responseRequired;
  private byte m_subType;
  /**
   * The four lists stay null until a payload with a subtype other than 3 is read or a setter
   * supplies them; sync and summaryString skip null lists.
   */
  private List m_dnrPubSub;
  private List m_dnrPTP;
  private List m_ugaPubSub;
  private List m_ugaPTP;

  protected void initPayloadFromStream( InputStream is, StreamUtilCounter c )
    throws IOException, EMgramFormatError
  {
    super.initPayloadFromStream(is,c);
    // super.initPayloadFromStream has already taken in the payload bytes; the header is parsed
    // from the handle it exposes.
    DataInput dis = getPayloadInputStreamHandle();
    // read payload header
    m_more = false;
    m_senderHasDoubt = false;
    m_responseRequired = false;
    // Flags are cleared first, so a subtype 3 payload leaves them false and leaves the lists
    // untouched.
    m_subType = dis.readByte();
    // subtype 3 carries no flags or lists
    if (m_subType == 3) return;
    // read the three header flags
    m_more = dis.readBoolean();
    m_senderHasDoubt = dis.readBoolean();
    m_responseRequired = dis.readBoolean();
    // initalize internal lists
    m_dnrPubSub = new ArrayList();
    m_dnrPTP = new ArrayList();
    m_ugaPubSub = new ArrayList();
    m_ugaPTP = new ArrayList();
    // read (TLV) Lists
    byte type;
    long val;
    try {
    while( true ) {
      // The loop has no count and ends only when a read throws IOException. A trailing type byte
      // without its full eight-byte value is dropped.
      type = dis.readByte();
      val = dis.readLong();
      // Category bits equal to the PTP value select a PTP list, and any other category goes to
      // pub/sub; likewise, list-type bits equal to DNR select DNR, and anything else goes to UGA.
      // For example, PTP with DNR adds the value to m_dnrPTP.
      if ((type&MgramConstants.MASK_CATEGORY) == MgramConstants.MASK_PTP_VAL) {
        if ((type&MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL)
          m_dnrPTP.add(new Long(val));
        else
          m_ugaPTP.add(new Long(val));
      } else {
        if ((type&MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL)
          m_dnrPubSub.add(new Long(val));
        else
          m_ugaPubSub.add(new Long(val));
      }
    }
    } catch (IOException ignore) {
        // end of the list entries
    }
  }


  /**
   * Set by the first sync, after which later calls return at once without writing to the output
   * handle or calling super.sync.
   */
  boolean m_syncd = false;

  protected void sync()
  {
    if (!m_syncd) {
      // serialize payload header
      DataOutput dos = getPayloadOutputStreamHandle();
      long val = 0L;
      byte type = 0;
      try {
        // Mirrors the reader: the subtype byte, then for any subtype but 3 the three booleans in
        // the same order, then the entries.
        dos.writeByte(m_subType);
        if (m_subType == 3) {
          // we're done
          super.sync();
          m_syncd = true;
          return;
        }
        dos.writeBoolean(m_more);
        dos.writeBoolean(m_senderHasDoubt);
        dos.writeBoolean(m_responseRequired);
        // write TLVs back
        // write [DNR,PUBSUB]
        if (m_dnrPubSub != null && m_dnrPubSub.size() > 0) {
          Iterator i = m_dnrPubSub.iterator();
          // The type byte is the OR of the category and list-type mask values, so the reader's
          // masked tests send each value back to the same list. Entries are written grouped in a
          // fixed list order, so any interleaving in the incoming stream is not kept.
          type = (byte) (MgramConstants.MASK_PUBSUB_VAL|MgramConstants.MASK_DNR_VAL);
          while(i.hasNext()) {
            val = ((Long)i.next()).longValue();
            dos.writeByte(type);
            dos.writeLong(val);
          }
        }
        // write [DNR,PTP]
        if (m_dnrPTP != null && m_dnrPTP.size() > 0) {
          Iterator i = m_dnrPTP.iterator();
          type = (byte) (MgramConstants.MASK_PTP_VAL|MgramConstants.MASK_DNR_VAL);
          while(i.hasNext()) {
            val = ((Long)i.next()).longValue();
            dos.writeByte(type);
            dos.writeLong(val);
          }
        }
        // write [UGA,PUBSUB]
        if (m_ugaPubSub != null && m_ugaPubSub.size() > 0) {
          Iterator i = m_ugaPubSub.iterator();
          type = (byte) (MgramConstants.MASK_PUBSUB_VAL|MgramConstants.MASK_UGA_VAL);
          while(i.hasNext()) {
            val = ((Long)i.next()).longValue();
            dos.writeByte(type);
            dos.writeLong(val);
          }
        }
        // write [UGA,PTP]
        if (m_ugaPTP != null && m_ugaPTP.size() > 0) {
          Iterator i = m_ugaPTP.iterator();
          type = (byte) (MgramConstants.MASK_PTP_VAL|MgramConstants.MASK_UGA_VAL);
          while(i.hasNext()) {
            val = ((Long)i.next()).longValue();
            dos.writeByte(type);
            dos.writeLong(val);
          }
        }
      } catch (IOException ignore) {
        // should not be possible
      }
      // Reached even when an IOException was caught, so the flag is set and the base class syncs
      // whatever was written.
      m_syncd = true;
      super.sync();
    }
  }

  public void setSubType(byte v) {
    m_subType=v;
  }

  public byte getSubType() {
    return m_subType;
  }

  public void setMore(boolean m) {
    m_more=m;
  }

  public boolean getMore() {
    return m_more;
  }

  public void setSenderHasDoubt(boolean b) {
    m_senderHasDoubt=b;
  }

  public boolean getSenderHasDoubt() {
    return m_senderHasDoubt;
  }

  public void setResponseRequired(boolean b) {
    m_responseRequired=b;
  }

  public boolean getResponseRequired() {
    return m_responseRequired;
  }

  public void setUGAPubSub(List s) {
    // Stores the caller's list reference as given; null is allowed.
    m_ugaPubSub = s;
  }

  public List getUGAPubSub() {
    return m_ugaPubSub;
  }

  public void setUGAPTP(List s) {
    m_ugaPTP = s;
  }

  public List getUGAPTP() {
    return m_ugaPTP;
  }

  public void setDNRPubSub(List s) {
    m_dnrPubSub = s;
  }

  public List getDNRPubSub() {
    return m_dnrPubSub;
  }

  public void setDNRPTP(List s) {
    m_dnrPTP = s;
  }

  public List getDNRPTP() {
    return m_dnrPTP;
  }

  public IIDRHandle getIDRHandle() {
    // we are, in fact, the payload that implements the client
    // container IIDRHandle interface...
    return this;
  }

  /**
   * Example: subtype 1, all flags false and dnrPTP [7,9] give "subtype=1, senderDoubt=false,
   * more=false, resp required:false, dnrPTP=7,9"; for subtype 3 only "subtype=3" is returned.
   */
  public String summaryString() {
    StringBuffer buf = new StringBuffer();
    buf.append("subtype="+getSubType());
    if (m_subType==3) return buf.toString();
    buf.append(", senderDoubt="+getSenderHasDoubt()+", more="+getMore()+", resp required:"+getResponseRequired());
    // dump lists
    if (m_dnrPubSub!=null && m_dnrPubSub.size()!=0)
      buf.append(", dnrPubSub=" + dumpList(m_dnrPubSub));
    if (m_dnrPTP!=null && m_dnrPTP.size()!=0)
    buf.append(", dnrPTP=" + dumpList(m_dnrPTP));
    if (m_ugaPubSub!=null && m_ugaPubSub.size()!=0)
    buf.append(", ugaPubSub=" + dumpList(m_ugaPubSub));
    if (m_ugaPTP!=null && m_ugaPTP.size()!=0)
    buf.append(", ugaPTP=" + dumpList(m_ugaPTP));
    return buf.toString();
  }

  /**
   * Joins the elements' toString values with commas; for example, Longs 7 and 9 give "7,9", and a
   * null or empty list gives "".
   */
  private String dumpList(List l)
  {
    if (l==null || l.isEmpty()) return "";
    StringBuffer b = new StringBuffer();
    Iterator i = l.iterator();
    while(i.hasNext()) {
      if (b.length()!=0) b.append(",");
      b.append(i.next());
    }
    return b.toString();
  }

  public HashMap getPayloadProperties() {
    // Adds eight keys to the base class map; the lists go in by reference.
    HashMap map = super.getPayloadProperties();
    map.put("IIDR_DNR_PTP", m_dnrPTP);
    map.put("IIDR_DNR_PUB_SUB", m_dnrPubSub);
    map.put("IIDR_MORE", new Boolean(m_more));
    map.put("IIDR_RESPONSE_REQUIRED", new Boolean(m_responseRequired));
    map.put("IIDR_SENDER_HAS_DOUBT", new Boolean(m_senderHasDoubt));
    map.put("IIDR_SUB_TYPE", new Byte(m_subType));
    map.put("IIDR_UGA_PTP", m_ugaPTP);
    map.put("IIDR_UGA_PUB_SUB", m_ugaPubSub);
    return map;
  }

  public void setPayloadProperties(HashMap map) {
    // The Boolean and Byte keys must be present, or unboxing throws NullPointerException; the list
    // keys may map to null.
    super.setPayloadProperties(map);
    m_dnrPTP = (List)map.get("IIDR_DNR_PTP");
    m_dnrPubSub = (List)map.get("IIDR_DNR_PUB_SUB");
    m_more = ((Boolean)map.get("IIDR_MORE")).booleanValue();
    m_responseRequired = ((Boolean)map.get("IIDR_RESPONSE_REQUIRED")).booleanValue();
    m_senderHasDoubt = ((Boolean)map.get("IIDR_SENDER_HAS_DOUBT")).booleanValue();
    m_subType = ((Byte)map.get("IIDR_SUB_TYPE")).byteValue();
    m_ugaPTP = (List)map.get("IIDR_UGA_PTP");
    m_ugaPubSub = (List)map.get("IIDR_UGA_PUB_SUB");
  }

  // we should never be here
  public void setPREQ(List v)
  {
    // Every PREQ and PREP accessor here throws EAssertFailure, with the text looked up under
    // "INVALID_OPERATION", instead of storing or returning a list.
    throw new progress.message.util.EAssertFailure( prAccessor.getString( "INVALID_OPERATION" ));
  }

  // we should never be here
  public java.util.List getPREQ()
  {
    throw new progress.message.util.EAssertFailure( prAccessor.getString( "INVALID_OPERATION" ));
  }

  // we should never be here
  public void setPREP( java.util.List v )
  {
    throw new progress.message.util.EAssertFailure( prAccessor.getString( "INVALID_OPERATION" ));
  }

  // we should never be here
  public java.util.List getPREP()
  {
    throw new progress.message.util.EAssertFailure( prAccessor.getString( "INVALID_OPERATION" ));
  }
}
