package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A temporary topic: it lives as long as the connection of the session that
 * made it, and only that connection may subscribe to it.
 */
public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic
{
    private static final long serialVersionUID = 1L;

    private static int s_counter = 0;

    /**
     * Not serialized; a deserialized copy has no connection, and delete on it does nothing.
     */
    private transient Connection m_connection;
    private boolean m_deleted = false;
    private String m_routingNodeName;

    public TemporaryTopic(Session session) throws JMSException {
        // Example: connection ID 7, broker ID 2, first topic gives "$TMP$.tt.7.2.1". The counter
        // is separate from TemporaryQueue's.
        super(TemporaryQueue.TEMP_PREFIX + "tt." + session.getJconnection().getConnectionID() + "."
              + session.getJconnection().getBrokerID() + "." + nextCount(), true);
        m_connection = session.getJconnection();
        String routing = m_connection.getRoutingNodeName();
        // An empty routing name is stored as null, so callers test just one case.
        m_routingNodeName = (routing == null || routing.length() == 0) ? null : routing;
        m_connection.addTemporaryTopic(getTopicName(), this);
    }

    private static synchronized int nextCount() {
        return ++s_counter;
    }

    Connection getConnection() {
        return m_connection;
    }

    boolean isDeleted() {
        return m_deleted;
    }

    /**
     * The routing node of the connection that created the topic, so that
     * replies from other nodes find their way back.
     */
    public String getRoutingNodeName() {
        return m_routingNodeName;
    }

    public void delete() throws JMSException {
        if (m_deleted || m_connection == null)
            return;
        // Removed before being marked deleted, so a failed removal can be retried.
        m_connection.removeTemporaryTopic(getTopicName());
        m_deleted = true;
    }

    public void validateForSend(javax.jms.Message message) throws JMSException {
        if (m_deleted)
            throw new javax.jms.InvalidDestinationException(
                progress.message.client.prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"));
    }
}
