/*
 * Fetches one stored message of a durable subscriber by its JMS message ID and client id, and
 * replies with it or with an error code. The request travels as operation mgram type 6: getMgram
 * writes a version byte, the UTF ID and the client id, and the mgram constructor reads them back
 * in that same order, so both sides must change together. doit looks up the delivery info in the
 * broker database, checks the client's connection state, applies the undelivered-subject filter
 * and enqueues a DurableGetMgramReplyOp on the reply queue. The operation is never replicated.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MsgSaver;
import progress.message.broker.TrackedSubjectFilter;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;
import progress.message.broker.Config;

public class DurableGetMgramOp implements IDurableOperation {
	private IDurableReplyQueue m_replyQueue;
	private String m_jmsID;
	private long m_clientId;

	private static final byte CURRENT_VERSION = 0;

	public DurableGetMgramOp(IDurableReplyQueue queue, long clientId, String JMSMessageID) {
		m_replyQueue = queue;
		m_jmsID = JMSMessageID;
		m_clientId = clientId;
	}

	/**
	 * Constructs a DurableGetMgramOp from a mgram
	 * @param queue IDurableReplyQueue
	 * @param mg IMgram
	 */
	public DurableGetMgramOp(IDurableReplyQueue queue, IMgram mg) {
		m_replyQueue = queue;

		// check to make sure its ours
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Type 6 matches the type built in getMgram; any other operation mgram is rejected.
		if (iopHandle.getOperationType() != 6) {
			throw new EAssertFailure("Invalid Operation type!");
		}

		try {
			DataInput dinput = mg.getPayloadInputStreamHandle();
			// The version byte is read only to advance the stream; its value is not checked.
			dinput.readByte(); // version byte
			m_jmsID = dinput.readUTF();
			m_clientId = dinput.readLong();
		} catch (IOException e) {
		}
	}

	public void doit(BrokerDatabase db) throws IOException {
		// retrieve it from the database
		BrokerDatabase.ClientDeliveryInfo info = db.getClientInfofromJMSMessageIDTx(
																m_jmsID, 
																m_clientId);
		DurableGetMgramReplyOp result;
		if (info != null) {
			long cid = info.cid;
			try {
				IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
				// The message is returned only while the subscriber is fully disconnected; a
				// connected or still-disconnecting client gets SUBSCRIBER_ACTIVE instead.
				if (cc.isDisconnected() && !cc.isDisconnecting()) {
					IMgram mg = db.getMgramTx(info.messageid);
					if (mg != null) {
						mg = MsgSaver.removeLBSWrapper(mg); 
						// apply the subject filter to it.
						if (info.undelSubjectIds != null && !info.undelSubjectIds.isEmpty()) {
							// When undelivered subject ids are recorded, the subject is narrowed
							// to those ids before the message is returned; the cast requires the
							// set to be a HashSet.
							ISubject s = mg.getSubject();
							TrackedSubjectFilter tsf = new TrackedSubjectFilter((HashSet)info.undelSubjectIds);
							mg.setSubject(tsf.filter(s), mg.getSubjectFormat());
						}
						result = new DurableGetMgramReplyOp(true, mg);
					} else {
						result = new DurableGetMgramReplyOp(false, null);
						result.setErrorCode(EDurableOperationException.MESSAGE_NOT_FOUND);
					}		
				} else {
					// if the client is connected or disconnecting - consider it not found.
					result = new DurableGetMgramReplyOp(false, null);
					result.setErrorCode(EDurableOperationException.SUBSCRIBER_ACTIVE);
				}
			} catch (EClientNotRegistered e) {
				// the client is not registered.
				result = new DurableGetMgramReplyOp(false, null);
				result.setErrorCode(EDurableOperationException.SUBSCRIBER_NOT_FOUND);
			}
			

		} else {
			// No delivery info for this ID and client yields a not-found reply with no error code
			// set.
			result = new DurableGetMgramReplyOp(false, null);
		}

		// send that message back to the reply queue
		m_replyQueue.enqueue(result);
	}

	public void postProcess() {
	}

	public static IMgram getMgram(String jmsID, long clientId) {
		IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(6);
		try {
			DataOutput doutput = result.getPayloadOutputStreamHandle();
			// The write order must match the mgram constructor; on an IOException a warning is
			// logged and the partly written mgram is still returned.
			doutput.writeByte(CURRENT_VERSION);
			doutput.writeUTF(jmsID);
			doutput.writeLong(clientId);
		} catch (IOException e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
		return result;
	}

	// this will not be replicated.
	public boolean isReplicateable() {
		return false;
	}

}
