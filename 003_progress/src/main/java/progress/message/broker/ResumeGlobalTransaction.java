/*
 * Resumes an XA global transaction for a broker request: it reads a serialized xid and then an int
 * transaction id from the body, takes the user and application ids from subject levels 2 and 3,
 * asks the registrar's transaction manager to resume, and replies with a short status code.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * message handler for resuming a global transaction
 * 
 */
public final class ResumeGlobalTransaction implements IMessageHandler {
	private AgentRegistrar m_reg;

	/**
	 * create a new message handler to handle resume xa transactions
	 */
	ResumeGlobalTransaction(AgentRegistrar reg) {
		m_reg = reg;
	}

	/**
	 * handle a request to resume an XA transaction
	 * 
	 * @param s
	 *            the broker session
	 * @param env
	 *            the message envelope
	 */
	public void handleMessage(Session s, Envelope env) {
		Message rep;

		try {
			Message req = env.getMessage();
			ISubject subj = req.getSubject();
			// The xid is deserialized through XidImpl.SERIAL_FILTER, and it comes before the int,
			// so the reads follow the request's field order.
			Object xid = req.readObject(XidImpl.SERIAL_FILTER);
			int tid = req.readInt();
			String uid = subj.extractSubjectLevel(2);
			String appid = subj.extractSubjectLevel(3);
			rep = new Message();
			// Each expected resume failure becomes its own status code, so the client still gets a
			// reply.
			try {
				(m_reg.getTransactionMgr()).resumeTxn(uid, appid, xid, tid);
				rep.writeShort(Config.TXN_SUCCESS);
			} catch (EXAThereIsNoXidException e) {
				rep.writeShort(Config.TXN_XA_NO_XID);
			} catch (ETxnNotFound e) {
				rep.writeShort(Config.TXN_NOT_FOUND);
			} catch (ETxnSequenceError e) {
				rep.writeShort(Config.TXN_SEQ_ERR);
			}
			s.reply(rep, env);
		} catch (IOException e) {
			// If reading or replying fails, no reply is sent, and during shutdown the failure is
			// not even logged.
			if (!Broker.isInShutdown())
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} catch (ClassNotFoundException e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so code further up the stack can see it.
			Thread.currentThread().interrupt();
		}
	}
}
