package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Thrown when a transaction cannot complete because a channel it uses is
 * still active; the channel can be retried after the given time.
 */
public class ChannelActiveException extends JMSException
{
    /**
     * A fixed value keeps serialized instances compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only stored and returned; its unit is not defined here.
     */
    private final long m_time;

    /**
     * @param reason the text of the exception
     * @param time the time reported with the failure
     */
    public ChannelActiveException(String reason, long time) {
        super(reason);
        m_time = time;
    }

    /**
     * @return the time reported with the failure
     */
    public long getTime() {
        return m_time;
    }
}
