/*
 * Log event marking the end of a delete, holding an id and a maximum message id. Both longs are
 * written to the log or stream in one fixed order and read back in that order; redo passes them,
 * with the replicate-only flag, to the delete subscription manager.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class DeleteEndEvt extends LogEvent
{
	private long m_id;
	private long m_maxMessageId;

	DeleteEndEvt(long id, long maxMessageId)
	{
		m_id = id;
		m_maxMessageId = maxMessageId;
	}

	/**
	 * Leaves both fields zero until readBodyFromStream fills them.
	 */
	DeleteEndEvt()
	{}

	public short type()
	{
		return DELETE_END_TYPE;
	}

	protected int memSizeBody()
	{
		// Two 8-byte longs, so 16 bytes.
		return (Long.SIZE / 8) * 2;
	}

	public int streamSizeBody()
	{
		return serializedSizeBody();
	}

	public int serializedSizeBody()
	{
		return memSizeBody();
	}

	protected void writeBodyToLog(OutputStream out, long maxbytes)
      throws IOException, ELogEventTooLong
	{
		// Nothing is written when maxbytes is below 16.
		if(maxbytes < serializedSizeBody())
		{
			throw new ELogEventTooLong(this);
		}
		writeBody(out);
	}

	private void writeBody(OutputStream os) throws IOException
	{
		StreamUtil.writeLong(m_id, os);
		StreamUtil.writeLong(m_maxMessageId, os);
	}
   
	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
      throws IOException
	{
		writeBody(os);
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException
	{
		// Must read in writeBody's order: id, then max message id.
		m_id = StreamUtil.readLong(in);
		m_maxMessageId = StreamUtil.readLong(in);
	}
   
	public void redo(RecoveryMgr rm)
	{
		AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoEndEvt(m_id, m_maxMessageId, isReplicateOnly());
	}

	public String toString()
	{
		return super.toString() + "DeleteEnd cid: " + m_id + " MaxMessageId: " + m_maxMessageId;
	}
}
