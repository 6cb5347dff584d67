package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A temporary queue: created by the broker for the connection of the
 * session that made it, deleted with that connection.
 */
public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue
{
    private static final long serialVersionUID = 1L;

    /** prefix of the names of temporary destinations */
    static final String TEMP_PREFIX = "$TMP$.";

    /**
     * Shared by every TemporaryQueue; nextCount is synchronized so no two get the same number.
     */
    private static int s_counter = 0;

    /**
     * Not serialized; a deserialized copy has no connection, and delete on it does nothing.
     */
    private transient Connection m_connection;
    private boolean m_global;
    private boolean m_deleted = false;

    /**
     * Creates the queue at the broker and registers it with the session's
     * connection.
     *
     * @param session the session creating it
     * @param global true if the queue is visible to other connections
     * @param uniqueID the text that makes the name unique
     */
    public TemporaryQueue(Session session, boolean global, String uniqueID) throws JMSException {
        // Example: uniqueID "abc" for the first queue gives "$TMP$.abc.1". The name is built
        // without validation.
        super(TEMP_PREFIX + uniqueID + "." + nextCount(), true);
        m_connection = session.getJconnection();
        m_global = global;
        m_connection.addTemporaryQueue(getQueueName(), this);
    }

    private static synchronized int nextCount() {
        return ++s_counter;
    }

    public boolean isGlobal() {
        return m_global;
    }

    Connection getConnection() {
        return m_connection;
    }

    boolean isDeleted() {
        return m_deleted;
    }

    /**
     * Deletes the queue at the broker. Fails while a consumer of this
     * connection still uses it.
     */
    public void delete() throws JMSException {
        // Deleting twice, or deleting a copy without a connection, does nothing.
        if (m_deleted || m_connection == null)
            return;
        // Removed before being marked deleted, so if removal throws, m_deleted stays false and
        // delete can be tried again.
        m_connection.removeTemporaryQueue(getQueueName());
        m_deleted = true;
    }

    public void validateForSend(javax.jms.Message message) throws JMSException {
        // Only deletion is checked; the message itself is not looked at.
        if (m_deleted)
            throw new javax.jms.InvalidDestinationException(
                progress.message.client.prAccessor.getString("DELETED_TEMPORARY_QUEUE"));
    }
}
