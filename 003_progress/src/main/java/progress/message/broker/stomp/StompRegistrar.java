package progress.message.broker.stomp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import progress.message.broker.stomp.agent.StompAgentSession;
import progress.message.broker.stomp.proto.StompConnectException;

/**
 * Registrar of client STOMP sessions.
 */
public final class StompRegistrar
{
	/**
	 * The concurrent map lets isSessionPresent read without LOCK. Check-then-update sequences hold
	 * LOCK.
	 */
	private static final Map<String, StompAgentSession> SESSIONS = new ConcurrentHashMap<>();
	private static final Object LOCK = new Object();

	private StompRegistrar()
	{
	}

	/**
	 * Checks if the session for the client id provided is present on this broker instance
	 *
	 * @param clientId client id of session to be check for
	 * @return true if session is present, else otherwise
	 */
	public static boolean isSessionPresent(String clientId)
	{
		return SESSIONS.containsKey(clientId);
	}

	/**
	 * Clear the STOMP client session
	 *
	 * @param clientId client id of session to be cleared for this session
	 * @param unregister true when the session data shall be clean complitley (agent session shall be destroed),
	 *                   false when the data shall be just cleaned (stopped) but message shall be still accepted
	 */
	public static void clearSession(String clientId, boolean unregister)
	{
		// An unknown client id is a no-op. With unregister true, the entry is removed even if
		// close throws.
		synchronized (LOCK)
		{
			StompAgentSession session = SESSIONS.get(clientId);
			if (session != null)
			{
				try
				{
					session.close(unregister);
				}
				finally
				{
					if (unregister)
					{
						SESSIONS.remove(clientId);
					}
				}
			}
		}
	}

	public static int getSessionCount()
	{
		synchronized (LOCK)
		{
			return SESSIONS.size();
		}
	}

	/**
	 * Closes and forgets every session. The map is cleared even if a close throws, and in that
	 * case the sessions not yet reached are not closed.
	 */
	public static void destroy()
	{
		synchronized (LOCK)
		{
			try
			{
				for (StompAgentSession session : SESSIONS.values())
				{
					session.close(true);
				}
			}
			finally
			{
				SESSIONS.clear();
			}
		}
	}

	/**
	 * Restored broker connection for the session details.
	 *
	 * @param connection broker connection to be associated with the restored session
	 * @param clientId client id for which the session shall be restored
	 * @param username the client name to be used for the restored session
	 * @param password password for the restored session
	 * @return active STOMP agent session
	 * @throws IOException when unable to connect for this session
	 */
	public static StompAgentSession restoreSession(StompBrokerConnection connection, String clientId, String username, String password) throws IOException
	{
		// A missing session raises StompConnectException. Otherwise, MESSAGE frames still queued
		// on the old connection's sender are moved to the new connection's sender before the
		// session is restored.
		synchronized (LOCK)
		{
			StompAgentSession session = SESSIONS.get(clientId);
			if (session == null)
			{
				throw new StompConnectException("Can't restore session for client id = " + clientId + " (NOT_AUTHORIZED)");
			}
			else
			{
				connection.getSender().reEnqueue(session.getConnection().getSender().getQueue());
			}

			session.restore(connection, username, password);
			return session;
		}
	}

	/**
	 * Creates new session for the STOMP connection.
	 *
	 * @param connection connection of the STOMP client
	 * @param clientId id of the session being created
	 * @param username the client name to be used for this session
	 * @param password password for this session
	 * @return active STOMP agent session
	 * @throws IOException when unable to connect for this session
	 */
	public static StompAgentSession createSession(StompBrokerConnection connection, String clientId, String username, String password) throws IOException
	{
		// Any existing session for the id is fully closed and removed first. LOCK is reentrant, so
		// calling clearSession here is allowed. The new session is registered only after connect
		// succeeds, so a failed connect leaves no entry.
		synchronized (LOCK)
		{
			// clear session if exists to let new session be created
			clearSession(clientId, true);

			StompAgentSession session = StompAgentSession.createAgentSession(clientId);
			session.connect(connection, username, password);
			SESSIONS.put(clientId, session);
			return session;
		}
	}
}
