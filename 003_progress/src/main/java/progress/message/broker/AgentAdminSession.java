/*
 * Session for the admin connection: every publish is sent at priority 11, and the directed
 * variants rewrite the message subject with the target client's swizzle string from AddrUtil
 * before sending.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;

public class AgentAdminSession extends Session {
	final static boolean DEBUG = false;

	protected AgentAdminSession(Connection parent) throws EGeneralException {
		super(parent);
	}

	public Publication publishInternal(Envelope env, int timeout,
			boolean ret, boolean noTxn)
			throws EInterrupted, ETimeout, ENoSubscribersFound,
			ENetworkFailure, ESecurityPolicyViolation,
			ETransactionFailure, EGeneralException {
		// The label is changed in place, so after the call the caller's envelope carries priority
		// 11 whatever it held before.
		env.getLabel().setPriority((byte) 11);
		return super.publishInternal(env, timeout, ret, noTxn);
	}

	/**
	 * Performs a directed solicitation to a particular client. The
	 * message subject is directed using the swizzle string derived from
	 * the client-id.
	 */

	public Solicitation directedSolicit(long client,
			Message msg, MessageHandler mh, int timeout)
			throws EGeneralException {
		// The envelope is built before the subject is redirected; a client id with no registered
		// context surfaces as EClientNotRegistered from getSwizzleString.
		Envelope env = buildDefaultEnvelope(msg);
		msg.setSubject(msg.getSubject().direct(
				AddrUtil.getSwizzleString(client)));
		return solicitInternal(env, mh, timeout);
	}

	protected Publication directedPublish(long client,
			Message msg, byte prio, int timeout, boolean ret)
			throws EGeneralException {
		Envelope env = buildDefaultEnvelope(msg);
		// Cloning first means the priority is set on a copy rather than on the label object that
		// buildDefaultEnvelope supplied.
		Label label = (Label) env.getLabel().clone();
		label.setPriority(prio);
		env.setLabel(label);

		msg.setSubject(msg.getSubject().direct(
				AddrUtil.getSwizzleString(client)));

		return publishInternal(env, timeout, ret, false);
	}
}
