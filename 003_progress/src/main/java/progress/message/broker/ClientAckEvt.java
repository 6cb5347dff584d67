/*
 * Holds a client id, a message tracking number, proxy and delete flags and optional subject
 * tracking. writeBody lays these out as two longs, a flags byte and, only when subject tracking is
 * present, a short. readBodyFromStream reads that layout back, or an older one chosen by the event
 * type given to the version constructor. On flush, the event can send an ack-ack to the message's
 * sender and tell the acking client that its delete is done.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 *    Log event that represents an acknowledgement by a message consumer.
 */
public final class ClientAckEvt extends LogEvent
{
  /**
   * Body format version; it is replaced by the version constructor so that reads can decode older
   * layouts.
   */
  private short m_eventType = CLIENT_ACK_EVT_TYPE;
  private long  m_id;
  private long  m_msgTracking;
  private IMgram m_ack;
  private boolean m_isProxy;
  /**
   * -1 means no subject tracking; hasSubjectTracking, the flags byte and the body size all depend
   * on this sentinel.
   */
  private short m_subjectTracking = -1;
  private boolean m_hasDelete;
  private boolean notifyDelete;

  /**
   * Bits of the single flags byte written after the two longs.
   */
  private static final byte IS_PROXY_MASK = 0x01;
  private static final byte HAS_DELETE_MASK = 0x02;
  private static final byte HAS_SUBJECT_TRACKING_MASK = 0x04;

  public ClientAckEvt(long clientId, long msgTracking, IMgram ack,
    boolean isProxy, boolean hasDelete)
  {
    m_id = clientId;
    m_msgTracking = msgTracking;
    m_ack = ack;
    m_isProxy = isProxy;
    m_hasDelete = hasDelete;
    // Subject tracking is copied only from subject acks; otherwise it stays -1 and is not
    // serialized.
    if (ack != null && ack.getAckHandle().isSubjectAck())
    {
      m_subjectTracking = ack.getAckHandle().getSubjectTracking();
    }
  }

  public ClientAckEvt(long clientId, long msgTracking, IMgram ack, boolean hasDelete)
  {
    this(clientId, msgTracking, ack, false, hasDelete);
  }

  /**
   * Used when reading: the version decides which body layout readBodyFromStream expects.
   */
  public ClientAckEvt(short version)
  {
    m_eventType = version;
  }

  ClientAckEvt()
  {
  }

  public void setNotifyDelete(boolean notify)
  {
    notifyDelete = true;
  }

  // return true if the ack came over a proxy connection
  public boolean isProxy()
  {
    return m_isProxy;
  }

  public long getClientId()
  {
    return m_id;
  }


  public long getTracking()
  {
    return m_msgTracking;
  }

  public short getSubjectTracking()
  {
    return m_subjectTracking;
  }

  public final boolean hasSubjectTracking()
  {
    return (m_subjectTracking != -1);
  }

  public boolean hasDelete()
  {
    return m_hasDelete;
  }
  
  protected void onFlush()
  {
    // Only guaranteed acks outside a transaction get an ack-ack; a sender that is no longer
    // registered is skipped silently.
    if (m_ack != null && m_ack.isGuarenteed() && !m_ack.hasTxn())
    {
      try
      {
        AgentRegistrar.getAgentRegistrar().getClient(m_ack.getBrokerHandle().getSenderID())
          .sendAckAck(m_ack);
      }
      catch (EClientNotRegistered ecnr)
      {
        // client not there anymore
      }
    }

    // Notifies the acking client, looked up by m_id, that the delete for this tracking number is
    // done; a client that is gone is skipped.
    if (notifyDelete)
    {
      try
      {
        AgentRegistrar.getAgentRegistrar()
          .getClient(m_id)
            .msgDeleteDone(m_msgTracking);
      }
      catch (EClientNotRegistered ecnr)
      {
        // client not there anymore
      }
    }
  }
  
  public short type()
  {
    return CLIENT_ACK_EVT_TYPE;
  }

  protected int memSizeBody()
  {
    return 29;
  }
  
  public int serializedSizeBody()
  {
    return streamSizeBody();
  }

  
  public int streamSizeBody()
  {
    // 8 bytes of client id plus 8 bytes of tracking plus 1 flags byte make 17, plus 2 for the
    // subject-tracking short; e.g. 19 for a subject ack.
    return 17 + ((hasSubjectTracking()) ? 2 : 0);
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes)
    throws IOException, ELogEventTooLong
  {
    // An event that does not fit in the remaining log space is rejected whole rather than partly
    // written.
    if (maxbytes < serializedSizeBody())
    {
      throw new ELogEventTooLong(this);
    }
    else
    {
      writeBody(out);
    }
  }

  private void writeBody(OutputStream os)
    throws IOException
  {
    StreamUtil.writeLong(m_id, os);
    StreamUtil.writeLong(m_msgTracking, os);
    byte flags = 0x00;
    if (m_isProxy)
    {
      flags |= IS_PROXY_MASK;
    }
    if (m_hasDelete)
    {
      flags |= HAS_DELETE_MASK;
    }
    if (hasSubjectTracking())
    {
      flags |= HAS_SUBJECT_TRACKING_MASK;
    }
    StreamUtil.writeByte(flags, os);
    if (hasSubjectTracking())
    {
      StreamUtil.writeShort(m_subjectTracking, os);
    }
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws IOException
  {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException
  {
    m_id = StreamUtil.readLong(in);
    m_msgTracking = StreamUtil.readLong(in);

    // Current-format events carry the flags byte, and the subject-tracking short follows only when
    // its bit is set, matching writeBody.
    if (m_eventType >= CLIENT_ACK_EVT_TYPE)
    {
      byte flags = StreamUtil.readByte(in);
      if ((flags & IS_PROXY_MASK) > 0)
      {
        m_isProxy = true;
      }
      if ((flags & HAS_DELETE_MASK) > 0)
      {
        m_hasDelete = true;
      }
      if ((flags & HAS_SUBJECT_TRACKING_MASK) > 0)
      {
        m_subjectTracking = StreamUtil.readShort(in);
      }
    }
    else
    {
      // support for data written in older formats
      if (m_eventType >= CLIENT_ACK_EVT_TYPE_V5_0)
      {
        // Older events stored separate booleans: the proxy flag from the V5_0 type on and the
        // delete flag from V6_0 on; earlier types hold only the two longs.
        m_isProxy = StreamUtil.readBoolean(in);
      }
      if (m_eventType >= CLIENT_ACK_EVT_TYPE_V6_0)
      {
        m_hasDelete = StreamUtil.readBoolean(in);
      }
    }
  }


  // --------------------------------------
  // LOGEVENT INTERFACE
  // --------------------------------------
  public void redo(RecoveryMgr rm)
  {
    rm.redoClientAck(this);
  }

  public String toString()
  {
    return super.toString() +
      "Client " + m_id +
    " acknowledge of message " + m_msgTracking +
    ((m_ack != null && m_ack.isGuarenteed()) ? "(ack ack required)" : "");
  }
}
