/*
 * Log event recording that a client acknowledged a reply. Its body is the client id followed by
 * the request id, written and read as two longs, 16 bytes in all. During recovery it is replayed
 * through RecoveryMgr.redoReplyAck.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/*
 * Event class for acknowledgement of message reply
 */
public final
class ReplyAckEvt
extends LogEvent
{

private long m_requestId;
private long m_id;
private short m_eventType = REPLY_ACK_TYPE;

public
ReplyAckEvt(
    long id,
    long requestId)
{
    super();
    m_id = id;
    m_requestId = requestId;
}

/**
 * Used before readBodyFromStream fills both ids.
 */
public
ReplyAckEvt()
{
super();
}

public long
getId()
{
return m_id;
}

public long
getRequestId()
{
return m_requestId;
}

public short
type()
{
return m_eventType;
}

protected int
memSizeBody()
{
return 16;
}

public int
serializedSizeBody()
{
return streamSizeBody();
}

public int
streamSizeBody()
{
return 16;	/* 2 longs */
}

protected void
writeBodyToLog(
    OutputStream os,
    long maxbytes)
throws IOException, ELogEventTooLong
{
    // A log write with room for fewer than 16 bytes throws ELogEventTooLong without writing
    // anything.
    if (maxbytes < serializedSizeBody())
        throw new ELogEventTooLong(this);
    writeBody(os);
}

private void
writeBody(OutputStream os)
throws IOException
{
    StreamUtil.writeLong(m_id, os);
    StreamUtil.writeLong(m_requestId, os);
}

protected void
writeBodyToStream(
    OutputStream os,
    boolean tteTTLConvert)
throws IOException
{
    writeBody(os);
}

/*
 * Reads the client id and the request id
 */
protected void
readBodyFromStream(
InputStream is,
boolean tteTTLConvert
)
throws IOException
{
// Must read in the same order that writeBody writes: the id, then the request id. The TTL flag has
// no effect on this body.
m_id = StreamUtil.readLong(is);
m_requestId = StreamUtil.readLong(is);
}

/*
 * redo method for broker tran recovery
 */
public void
redo(RecoveryMgr rm)
{
rm.redoReplyAck(this);
}

public String
toString()
{
return super.toString() + "Client " + m_id + " acknowledge of reply " + m_requestId;
}
} /* End of ReplyAckEvt */
