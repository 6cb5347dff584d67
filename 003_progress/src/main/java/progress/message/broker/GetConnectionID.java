/*
 * Answers each connection-id request with two longs: the hash code of the configured broker name
 * and the next id from a shared counter. The counter is loaded lazily from the registrar, and
 * every id handed out is stored back there and logged as an event. Ids fall into blocks of the
 * configured size. The first id of a new block is logged with a flush, which completes before that
 * id is returned.
 */
package progress.message.broker;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.db.EDatabaseException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class GetConnectionID implements IMessageHandler {
	private AgentRegistrar		m_reg;

	/**
	 * Once the counter passes this value, counter and block reset to 0, so the id after the wrap
	 * is 1.
	 */
	private static final long	MAX_CONNID	= (long)Integer.MAX_VALUE;

	private static int			BLOCK_SIZE	= Config.CONNECTION_ID_BLOCK_SIZE;
	private long				m_currentBlock	= -1;
	private long				m_last			= -1;
	private long				m_broker;

	GetConnectionID (AgentRegistrar reg) throws EDatabaseException {
		m_reg = reg;

		m_broker	= (long)Config.BROKER_NAME.hashCode();
	}

	private boolean initDone        = false;

	/**
	 * Loads the last used connection id and its block from the registrar,
	 * once.
	 */
	private synchronized void init() {
		if (initDone) {
			return;
		}

		m_last = m_reg.getLastConnectionId();
		// This is integer division. With a block size of 100 and a stored last id of 250 the block
		// is 2, so ids 251 to 299 are logged without waiting and 300 triggers a flush.
		m_currentBlock = (m_last/BLOCK_SIZE);
		
		initDone = true;
	}

	public void handleMessage(Session s, Envelope env) {
		try {

			Message rep = new Message();

			rep.writeLong(m_broker);

			long next = getNextId();
			rep.writeLong(next);
			s.reply(rep, env);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ESecurityPolicyViolation se) {
		} catch (EParameterIsNull ee) {
		} catch (EEnvelopeIsNotRequest ere) {
		} catch (ETransactionFailure swe) {
		} catch (ENetworkFailure nfe) {
		} catch (EGeneralException egenex) {
		}
	}

	private long getNextId() throws InterruptedException {

		init();

		long id = -1;
		boolean flush = false;
		synchronized (this) {
			id = ++m_last;

			// Update the last-used id
			m_reg.setLastConnectionId(id);

			if (m_last > MAX_CONNID) {
				m_currentBlock = 0;
				m_last = 0;
			} else {
				long block = id/BLOCK_SIZE;
				if (block != m_currentBlock) {
					m_currentBlock = block;
					flush = true;
				}
			}

			// Logging happens inside the lock, so no id is returned before the start of its block is flushed.
			ConnectionIdEvt evt = new ConnectionIdEvt (id);
			if (flush) {
				m_reg.getLogManager().addEvent(evt, true);
				m_reg.getLogManager().waitForFlush(evt);
			} else {
				m_reg.getLogManager().addEvent(evt, false);
			}
		}

		return id;
	}
}
