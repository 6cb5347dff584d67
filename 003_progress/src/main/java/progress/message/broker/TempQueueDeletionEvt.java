/*
 * Records the deletion of a temporary queue as a log event carrying the queue name and client id,
 * and answers the requester once the event is flushed. The body is written as a presence flag, the
 * optional UTF name and the client id, and readBodyFromStream reads it back in that order. During
 * recovery, redo hands the event to RecoveryMgr. onFlush sends a one-boolean reply through the
 * admin session to the stored envelope, and m_replyDone makes sure that reply goes out at most
 * once.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;

public class TempQueueDeletionEvt extends LogEvent {
	private long m_cid;
	private String m_queueName;
	private Envelope m_env;
	private boolean m_replyDone;

	public TempQueueDeletionEvt() {
	}

	public TempQueueDeletionEvt(long cid, String queueName, Envelope env) {
		m_queueName = queueName;
		m_cid = cid;
		m_env = env;
		// Without an envelope there is nobody to answer, so the reply is marked as already done
		// and onFlush sends nothing.
		m_replyDone = m_env == null ? true : false;
	}

	@Override
	public short type() {
		return TEMP_QUEUE_DELETION_EVT;
	}

	@Override
	protected int memSizeBody() {
		return (m_queueName != null ? m_queueName.length() : 0) + 4 + 8;
	}

	@Override
	public int streamSizeBody() {
		return serializedSizeBody();
	}

	@Override
	public int serializedSizeBody() {
		// Counts one byte for the presence flag, one per name character and eight for the client
		// id, so the name "abc" gives 12.
		return 1 + (m_queueName != null ? m_queueName.length() : 0) + 8;
	}

	@Override
	protected void writeBodyToLog(OutputStream os, long maxSize) throws IOException, ELogEventTooLong {
		// The size is checked before any byte is written, so a body that is too long leaves no
		// partial data in the log.
		if (maxSize < serializedSizeBody())
			throw new ELogEventTooLong(this);
		writeBody(os);
	}

	private void writeBody(OutputStream os) throws IOException {
		StreamUtil.writeBoolean(m_queueName != null, os);
		if (m_queueName != null) {
			StreamUtil.writeUTF(m_queueName, os);
		}
		StreamUtil.writeLong(m_cid, os);
	}

	@Override
	protected void writeBodyToStream(OutputStream os, boolean convertTTE) throws IOException {
		writeBody(os);
	}

	@Override
	protected void readBodyFromStream(InputStream is, boolean convertTTE) throws IOException {
		boolean notNull = StreamUtil.readBoolean(is);
		if (notNull)
			m_queueName = StreamUtil.readUTF(is);
		else
			m_queueName = null;
		m_cid = StreamUtil.readLong(is);
	}

	public String getQueueName() {
		return m_queueName;
	}

	@Override
	public long getClientID() {
		return m_cid;
	}

	@Override
	public void redo(RecoveryMgr rm) {
		rm.redoTempQueueDeletionEvt(this);
	}

	@Override
	protected void onFlush() {
		boolean sendReply = false;
		// The flag is tested and set under the lock so that concurrent flushes yield one reply,
		// while the reply itself is sent outside the lock.
		synchronized (this) {
			sendReply = !m_replyDone;
			m_replyDone = true;
		}
		if (sendReply) {

			try {
				Message rep = new Message();
				rep.writeBoolean(true);
				AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, m_env, false);

			} catch (ESecurityPolicyViolation exc) {
				// ignore it
			} catch (EGeneralException ex) {
				// ignore
			}
		}
	
	}

	@Override
	public String toString() {
		return super.toString() + "TempQueueDeletionEvt";
	}
}
