package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

/**
 * Transaction request payload. It has a fixed 18-byte prefix (flags, reply tracking, tid, client
 * id) and, for the no-dup subtypes, extra fields. It serves as its own ITXNRequestHandle.
 */
final class TXNRequestPayload extends DefaultPayload implements ITXNRequestHandle
{

  public TXNRequestPayload(Mgram m)
  {
    super(m);

  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter s) throws IOException,
                                                                            EMgramFormatError
  {
    super.initPayloadFromStream(is, s);
    DataInput dis = getPayloadInputStreamHandle();

    // Flags must be read first, because the subtype in them decides which optional fields follow.
    // This read order must match the write order in sync.
    m_flags = dis.readShort();
    m_replyTracking = dis.readInt();
    m_tid = dis.readInt();
    m_clientId = dis.readLong();

    int typ = getType();

    // All four no-dup subtypes carry a transaction id and lifespan. The three channel ones also
    // carry a channel id and state.
    if (typ == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE
        || typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE
        || typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE
        || typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
    {
      m_transactionId = dis.readUTF();
      m_lifespan = dis.readLong();
    }

    if (typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE
        || typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE
        || typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
    {
      m_channelID = dis.readUTF();
      m_channelState = dis.readInt();
    }

  }

  boolean m_syncd = false;

  protected void sync()
  {
    // Fields are written only on the first sync. Setters do not reset m_syncd, so changes made
    // afterwards are not written.
    if (m_syncd)
      return;

    try
    {
      DataOutput os = getPayloadOutputStreamHandle();
      os.writeShort(m_flags);
      os.writeInt(m_replyTracking);
      os.writeInt(m_tid);
      os.writeLong(m_clientId);

      int typ = getType();

      if (typ == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE
          || typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE
          || typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE
          || typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
        os.writeUTF(m_transactionId);
        os.writeLong(m_lifespan);
      }

      if (typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE
          || typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE
          || typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
        os.writeUTF(m_channelID);
        os.writeInt(m_channelState);
      }
    }
    catch (IOException ioe)
    {
      // A failed write is only printed. m_syncd is still set, so the write is not retried.
      ioe.printStackTrace();
    }

    m_syncd = true;

    super.sync();

  }

  private int m_replyTracking = 0;
  private int m_tid = -1;
  private long m_clientId;
  private String m_transactionId;
  private long m_lifespan = 0L;
  private int m_channelState = -1;
  private String m_channelID;
  private short m_flags;
  /**
   * Flag layout: bit 0 chained, bits 1–4 subtype, bit 5 xonce. For example, 0x0025 decodes to
   * subtype (0x25 & 0x1E) >>> 1 = 2, with chained and xonce set.
   */
  private static short TX_REQUEST_MASK_CHAINED = (short) 0x01;
  private static short TX_REQUEST_MASK_SUBTYPE = (short) 0x001E;
  private static short TX_REQUEST_SHIFT_SUBTYPE = (short) 1;
  private static short TX_REQUEST_MASK_XONCE = (short) 0x0020;

  public int getType()
  {

    return (m_flags & TX_REQUEST_MASK_SUBTYPE) >>> TX_REQUEST_SHIFT_SUBTYPE;

  }

  /**
   * Must be one of the TX_REQUEST set.
   */
  public void setType(int typ)
  {

    m_flags = (short) (m_flags & ~TX_REQUEST_MASK_SUBTYPE);
    // typ is not masked, so a value above 15 spills into the xonce bit and higher. For example, 16
    // << 1 = 0x20 sets xonce.
    m_flags = (short) (m_flags | (typ << TX_REQUEST_SHIFT_SUBTYPE));

  }

  public boolean isChained()
  {

    return (m_flags & TX_REQUEST_MASK_CHAINED) == TX_REQUEST_MASK_CHAINED;

  }

  /**
   * Sets or clears the chained flag.
   */
  public void setChained(boolean chained)
  {

    if (chained)
      m_flags = (short) (m_flags | TX_REQUEST_MASK_CHAINED);
    else
      m_flags = (short) (m_flags & ~TX_REQUEST_MASK_CHAINED);

  }

  public String opStr()
  {

    int typ = getType();

    if (typ == MgramConstants.TX_REQUEST_ABORT_SUBTYPE)
      return "abort";
    if (typ == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE)
      return "begin";
    if (typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE)
      return "commitchannodup";
    if (typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      return "deletechannodup";
    if (typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE)
      return "updatechannodup";
    if (typ == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE)
      return "commitnodup";

    // Any subtype not listed, including unknown ones, reports as commit. typStr follows the same
    // mapping.
    return "commit";

  }

  private String typStr()
  {

    int typ = getType();

    if (typ == MgramConstants.TX_REQUEST_ABORT_SUBTYPE)
      return "abort";
    if (typ == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE)
      return "begin";
    if (typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE)
      return "commit chan nodup," + m_transactionId + "," + m_lifespan + "," + m_channelID + ","
             + m_channelState;
    // Delete carries lifespan and state on the wire, but they are not shown here.
    if (typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      return "delete chan nodup," + m_transactionId + "," + m_channelID;
    if (typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE)
      return "update chan nodup," + m_transactionId + "," + m_lifespan + "," + m_channelID + ","
             + m_channelState;
    if (typ == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE)
      return "commit nodup," + m_transactionId + "," + m_lifespan;

    return "commit";

  }

  public boolean isXonce()
  {

    return (m_flags & TX_REQUEST_MASK_XONCE) == TX_REQUEST_MASK_XONCE;

  }

  /**
   * Sets or clears the xonce flag.
   */
  public void setXonce(boolean xo)
  {

    if (xo)
      m_flags = (short) (m_flags | TX_REQUEST_MASK_XONCE);
    else
      m_flags = (short) (m_flags & ~TX_REQUEST_MASK_XONCE);

  }

  public int getReplyTracking()
  {
    return m_replyTracking;
  }

  public int getTID()
  {
    return m_tid;
  }

  public long getClientId()
  {
    return m_clientId;
  }

  public String getTransactionId()
  {
    return m_transactionId;
  }

  public long getLifespan()
  {
    return m_lifespan;
  }

  public String getChannelID()
  {
    return m_channelID;
  }

  public int getChannelState()
  {
    return m_channelState;
  }

  public void setReplyTracking(int replyTracking)
  {
    m_replyTracking = replyTracking;
  }

  public void setTID(int tid)
  {
    m_tid = tid;
  }

  public void setClientId(long clientId)
  {
    m_clientId = clientId;
  }

  public void setTransactionId(String transactionId)
  {
    m_transactionId = transactionId;
  }

  public void setLifespan(long lifespan)
  {
    m_lifespan = lifespan;
  }

  public void setChannelID(String channelID)
  {
    m_channelID = channelID;
  }

  public void setChannelState(int channelState)
  {
    m_channelState = channelState;
  }

  public ITXNRequestHandle getTXNRequestHandle()
  {
    return this;
  }

  public String summaryString()
  {

    String chained = ",chained";
    if (!isChained())
      chained = "";

    String xo = ",xo";
    if (!isXonce())
      xo = "";

    // Reply tracking is printed unsigned, so -1 shows as 4294967295. Flags print as a signed
    // decimal short.
    return ("tid="
            + m_tid
            + ",cid="
            + m_clientId
            + ",replyTracking="
            + (((long) m_replyTracking) & 0xFFFFFFFFL)
            + ",flags="
            + m_flags
            + "("
            + typStr()
            + chained
            + xo
            + ")");

  }

}
