package progress.message.broker.durable;

import progress.message.msg.IMgram;

/**
 * Local-only reply: getMgram returns null, so it cannot be sent to another broker.
 */
public class DurableCountSizeRestoreReplyOp implements IDurableReplyOperation {

	private long m_trkNum;

	private boolean m_isComplete;

	/**
	 * trkNum -1 together with isComplete true marks a restore that ended without data.
	 */
	public DurableCountSizeRestoreReplyOp(long trkNum, boolean isComplete) {
		m_trkNum = trkNum;
		m_isComplete = isComplete;
	}

	/**
	 * Get the tracking number
	 * 
	 * @return trkNum
	 */
	public long getTrkNum() {
		return m_trkNum;
	}

	public int getErrorCode() {
		return 0;
	}

	/**
	 * Tells if we are done
	 * 
	 * @return true if the restore is complete
	 */
	public boolean isComplete() {
		return m_isComplete;
	}

	public IMgram getMgram() {
		return null;
	}

}
