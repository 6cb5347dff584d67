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
 * The payload of a transaction request (type 8, not a reply). Its fields live in the body of a
 * default payload:
<pre>
flags          short   bit 0 chained, bits 1-4 subtype (MgramConstants.TX_REQUEST_*), bit 5 xonce
reply tracking int
tid            int
client id      long
[ transaction id (UTF), lifespan (long) ]   the no-dup subtypes
[ channel id (UTF), channel state (int) ]   the channel no-dup subtypes
</pre>
 * The body is rewritten from the fields on sync after any field changed.
 */
final class TXNRequestPayload extends DefaultPayload implements ITXNRequestHandle
{
  /**
   * Bit 0 of the flags short. The layout is documented on the class.
   */
  private static final short MASK_CHAINED = (short) 0x01;
  /**
   * Bits 1-4 hold the subtype, so only subtypes 0 to 15 fit. setType drops any higher bits of its
   * argument.
   */
  private static final short MASK_SUBTYPE = (short) 0x001E;
  private static final short SHIFT_SUBTYPE = (short) 1;
  private static final short MASK_XONCE = (short) 0x0020;

  private short m_flags;
  private int m_replyTracking = 0;
  private int m_tid = -1;
  private long m_clientId;
  private String m_transactionId;
  private long m_lifespan = 0L;
  private String m_channelID;
  private int m_channelState = -1;

  /** false when a field changed since the body was last written */
  private boolean m_syncd = false;

  TXNRequestPayload(Mgram m)
  {
    super(m);
  }

  /**
   * COPY CONSTRUCTOR
   */
  private TXNRequestPayload(TXNRequestPayload p, Mgram m)
  {
    super(p, m);
    m_flags = p.m_flags;
    m_replyTracking = p.m_replyTracking;
    m_tid = p.m_tid;
    m_clientId = p.m_clientId;
    m_transactionId = p.m_transactionId;
    m_lifespan = p.m_lifespan;
    m_channelID = p.m_channelID;
    m_channelState = p.m_channelState;
    // The copy starts in the same synced state. If it is not synced, its own sync rewrites its
    // body from these copied fields.
    m_syncd = p.m_syncd;
  }

  /*
   * The clones keep this class, so the copy still answers for its handle.
   */

  public Object clone(Mgram m) throws CloneNotSupportedException
  {
    TXNRequestPayload p = new TXNRequestPayload(this, m);
    cloneInternalData(p);
    return p;
  }

  public Object shallowClone(Mgram m) throws CloneNotSupportedException
  {
    TXNRequestPayload p = new TXNRequestPayload(this, m);
    shallowCloneInternalData(p);
    return p;
  }

  public Object protectedClone(Mgram m) throws CloneNotSupportedException
  {
    protectAll();
    TXNRequestPayload p = new TXNRequestPayload(this, m);
    protectedCloneInternalData(p);
    return p;
  }

  /**
   * The channel subtypes also carry a transaction id. A channel mgram therefore holds both
   * optional groups: transaction id first, then channel.
   */
  private boolean hasTransactionId()
  {
    int typ = getType();
    // The result depends on the subtype bits in m_flags, so the flags must be read or set before
    // this is asked.
    return typ == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE || hasChannel();
  }

  private boolean hasChannel()
  {
    int typ = getType();
    return typ == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE
           || typ == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE
           || typ == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE;
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
    throws IOException, EMgramFormatError
  {
    super.initPayloadFromStream(is, sc);
    DataInput dis = getPayloadInputStreamHandle();
    // the flags come first: their subtype decides which optional fields follow
    m_flags = dis.readShort();
    m_replyTracking = dis.readInt();
    m_tid = dis.readInt();
    m_clientId = dis.readLong();
    if (hasTransactionId())
    {
      m_transactionId = dis.readUTF();
      m_lifespan = dis.readLong();
    }
    if (hasChannel())
    {
      m_channelID = dis.readUTF();
      m_channelState = dis.readInt();
    }
    // The body now matches the fields, so a later sync leaves it alone until a setter runs.
    m_syncd = true;
  }

  protected void syncPayload()
  {
    // The body is rewritten only after a setter cleared m_syncd. Otherwise the bytes read from the
    // stream are kept.
    if (!m_syncd)
    {
      try
      {
        DataOutput os = getPayloadOutputStreamHandle();
        // Write order must match initPayloadFromStream. A no-dup subtype needs its transaction id,
        // and for channel subtypes its channel id, set before this runs, since they are written as
        // UTF.
        os.writeShort(m_flags);
        os.writeInt(m_replyTracking);
        os.writeInt(m_tid);
        os.writeLong(m_clientId);
        if (hasTransactionId())
        {
          os.writeUTF(m_transactionId);
          os.writeLong(m_lifespan);
        }
        if (hasChannel())
        {
          os.writeUTF(m_channelID);
          os.writeInt(m_channelState);
        }
      }
      catch (IOException ioe)
      {
        // An IOException is only printed. m_syncd still becomes true below.
        ioe.printStackTrace();
      }
      m_syncd = true;
    }
    super.syncPayload();
  }

  private void setFlag(short mask, boolean on)
  {
    // Sets or clears only the masked bits and leaves the subtype and other flags as they were.
    m_flags = (short) (on ? (m_flags | mask) : (m_flags & ~mask));
    m_syncd = false;
  }

  public int getType()
  {
    // Masking before the shift keeps the result in 0..15, whatever the sign of the short. Example:
    // flags 0x27 gives (0x27 & 0x1E) >>> 1 = 3.
    return (m_flags & MASK_SUBTYPE) >>> SHIFT_SUBTYPE;
  }

  /**
   * @param typ one of MgramConstants.TX_REQUEST_*
   */
  public void setType(int typ)
  {
    // Example: flags 0x21 with typ 3 gives (0x21 & ~0x1E) | (0x06 & 0x1E) = 0x27. The chained and
    // xonce bits stay set. Changing the subtype also changes which optional fields are written on
    // sync.
    m_flags = (short) ((m_flags & ~MASK_SUBTYPE) | ((typ << SHIFT_SUBTYPE) & MASK_SUBTYPE));
    m_syncd = false;
  }

  public boolean isChained()
  {
    return (m_flags & MASK_CHAINED) != 0;
  }

  public void setChained(boolean chained)
  {
    setFlag(MASK_CHAINED, chained);
  }

  public boolean isXonce()
  {
    return (m_flags & MASK_XONCE) != 0;
  }

  public void setXonce(boolean xo)
  {
    setFlag(MASK_XONCE, xo);
  }

  public int getReplyTracking()
  {
    return m_replyTracking;
  }

  public void setReplyTracking(int replyTracking)
  {
    m_replyTracking = replyTracking;
    m_syncd = false;
  }

  public int getTID()
  {
    return m_tid;
  }

  public void setTID(int tid)
  {
    m_tid = tid;
    m_syncd = false;
  }

  public long getClientId()
  {
    return m_clientId;
  }

  public void setClientId(long clientId)
  {
    m_clientId = clientId;
    m_syncd = false;
  }

  public String getTransactionId()
  {
    return m_transactionId;
  }

  public void setTransactionId(String transactionId)
  {
    m_transactionId = transactionId;
    m_syncd = false;
  }

  public long getLifespan()
  {
    return m_lifespan;
  }

  public void setLifespan(long lifespan)
  {
    m_lifespan = lifespan;
    m_syncd = false;
  }

  public String getChannelID()
  {
    return m_channelID;
  }

  public void setChannelID(String channelID)
  {
    m_channelID = channelID;
    m_syncd = false;
  }

  public int getChannelState()
  {
    return m_channelState;
  }

  public void setChannelState(int channelState)
  {
    m_channelState = channelState;
    m_syncd = false;
  }

  public String opStr()
  {
    switch (getType())
    {
      case MgramConstants.TX_REQUEST_ABORT_SUBTYPE: return "abort";
      case MgramConstants.TX_REQUEST_BEGIN_SUBTYPE: return "begin";
      case MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE: return "commitnodup";
      case MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE: return "commitchannodup";
      case MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE: return "updatechannodup";
      case MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE: return "deletechannodup";
      // Every subtype not listed, including any value outside the known constants, is shown as
      // commit.
      default: return "commit";
    }
  }

  public String summaryString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("tid=").append(m_tid)
      .append(",cid=").append(m_clientId)
      .append(",replyTracking=").append(((long) m_replyTracking) & 0xFFFFFFFFL)
      .append(",flags=").append(m_flags)
      .append('(').append(opStr());
    if (hasTransactionId())
      sb.append(',').append(m_transactionId).append(',').append(m_lifespan);
    if (hasChannel())
      sb.append(',').append(m_channelID).append(',').append(m_channelState);
    if (isChained())
      sb.append(",chained");
    if (isXonce())
      sb.append(",xo");
    return sb.append(')').toString();
  }

  /**
   * The payload is its own handle, so callers change these fields directly on it.
   */
  ITXNRequestHandle getTXNRequestHandle()
  {
    return this;
  }
}
