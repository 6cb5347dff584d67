/*
 * Looks up the quality of service for the admin connection's subjects in the agent subject space
 * instead of keeping local entries, so insert always fails and the update and message callbacks do
 * nothing.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientQopCache;
import progress.message.zclient.Envelope;
import progress.message.zclient.IQop;
import progress.message.zclient.ISubject;
import progress.message.zclient.QOP;
import progress.message.zclient.Session;

public class AdminQopCache extends ClientQopCache {
	BrokerSearchResults m_bsr = new BrokerSearchResults();

	AgentSubjectSpace m_table;

	public AdminQopCache(AgentSubjectSpace table) {
		m_table = table;
	}

	public void insert(int qop, ISubject subject) {
		throw new EAssertFailure("invalid code path.");
	}

	public synchronized IQop find(ISubject subject) {
		if (Config.USE_DEFAULT_QOP)
			return new QOP(Config.DEFAULT_QOP);
		
		// find is synchronized because every lookup reuses the one m_bsr holder, which is reset
		// first so no earlier result leaks into this one.
		m_bsr.reset();
		m_table.get(subject, m_bsr);
		return m_bsr.m_qop;
	}

	public void handleMessage(Session session, Envelope envelope) { return; }
	public void handleUpdate(IMgram m) { return; }

}
