package progress.message.broker.durable;

import progress.message.broker.DurableManager;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;

/**
 * This ReplyQueue adds the tracking information to the reply
 * and sends it back through the client context.
 */
public class DurableClientContextReplyQueue implements IDurableReplyQueue {
	private IClientContext m_cc;
	private String m_tracking;

	public DurableClientContextReplyQueue(IClientContext cc, String tracking) {
		m_cc = cc;
		m_tracking = tracking;
	}

	/**
	 * Each reply is wrapped with this browser's tracking string so the client can match it to its
	 * request.
	 */
	public void enqueue(IDurableReplyOperation op) {
		IMgram mg = DurableManager.buildDurableTrackingMgram(m_tracking, op.getMgram());
		m_cc.sendThrough(mg);
	}

}
