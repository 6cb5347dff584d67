package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import progress.message.broker.mqtt.agent.MqttAgentSession;
import progress.message.broker.mqtt.proto.MqttConnectException;

/**
 * Registrar of client MQTT sessions, one per client id.
 */
public final class MqttRegistrar
{
	/**
	 * Access is guarded by LOCK in every method; one map serves all connections of the broker.
	 */
	private static final Map<String, MqttAgentSession> SESSIONS = new HashMap<>();
	private static final Object LOCK = new Object();

	private MqttRegistrar()
	{
	}

	/**
	 * @return the session registered for the client id, or null
	 */
	public static MqttAgentSession getSession(String clientId)
	{
		synchronized (LOCK)
		{
			return SESSIONS.get(clientId);
		}
	}

	/**
	 * Checks if the session for the client id provided is present on this broker instance
	 */
	public static boolean isSessionPresent(String clientId)
	{
		synchronized (LOCK)
		{
			return SESSIONS.containsKey(clientId);
		}
	}

	/**
	 * Clears the session whose current connection is the one given; does nothing once another
	 * connection has taken the session over.
	 *
	 * @param unregister true when the session shall be destroyed, false when it shall only be
	 *                   stopped until the client resumes it
	 */
	public static void clearSession(MqttBrokerConnection connection, boolean unregister)
	{
		synchronized (LOCK)
		{
			String clientId = connection.getClientId();
			MqttAgentSession session = SESSIONS.get(clientId);
			// A closing connection that has lost its session to a newer connection leaves that
			// session alone.
			if (session != null && session.getConnection() == connection)
			{
				try
				{
					session.close(unregister);
				}
				finally
				{
					// Removal is in finally, so a session whose close throws is still
					// unregistered.
					if (unregister)
					{
						SESSIONS.remove(clientId);
					}
				}
			}
		}
	}

	/**
	 * Resumes the registered session of the client id on a new connection.
	 *
	 * @throws MqttConnectException when no session is registered or it cannot be resumed
	 */
	public static MqttAgentSession restoreSession(MqttBrokerConnection connection, String clientId, String username, String password)
	{
		synchronized (LOCK)
		{
			MqttAgentSession session = SESSIONS.get(clientId);
			if (session == null)
			{
				// Code 3 is the server-unavailable CONNACK code.
				throw new MqttConnectException("Can't restore session for client id = " + clientId, (byte) 3);
			}
			session.restore(connection, username, password);
			return session;
		}
	}

	/**
	 * Creates a new session for the connection, destroying any earlier session of the client id.
	 *
	 * @throws IOException when unable to connect the session to the broker
	 */
	public static MqttAgentSession createSession(MqttBrokerConnection connection, String clientId, String username, String password) throws IOException
	{
		synchronized (LOCK)
		{
			// Removed before the new session connects, so a failed connect leaves no entry for the
			// client id.
			MqttAgentSession old = SESSIONS.remove(clientId);
			if (old != null)
			{
				old.close(true);
			}

			MqttAgentSession session = new MqttAgentSession(clientId);
			try
			{
				session.connect(connection, username, password);
			}
			catch (IOException | RuntimeException e)
			{
				// The half-connected session is closed and nothing is registered before the error
				// goes on.
				session.close(true);
				throw e;
			}
			// Registered only after connect succeeds.
			SESSIONS.put(clientId, session);
			return session;
		}
	}
}
