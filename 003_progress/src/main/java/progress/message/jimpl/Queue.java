package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A queue of the client. Messages for it are addressed to the subject
 * "$Q." followed by the queue name.
 */
public class Queue extends Destination implements javax.jms.Queue
{
    private static final long serialVersionUID = 1L;

    /** the subject prefix of queues */
    static final String QUEUE_PREFIX = "$Q.";

    public Queue(String queueName) throws JMSException {
        // The name is checked by validateName against the queue name rules.
        super(queueName, false);
    }

    public Queue(String queueName, boolean skipValidation) throws JMSException {
        super(queueName, skipValidation);
    }

    /**
     * This constructor sets no name and runs no validation.
     */
    protected Queue() {
    }

    void validateName(String name) throws JMSException {
        DestUtil.validateQueueName(name);
    }

    String subjectString() {
        // For example, the queue "q1" has the subject "$Q.q1".
        return QUEUE_PREFIX + getDestinationName();
    }

    public boolean isQueue() {
        return true;
    }

    /**
     * @return the queue name, with its routing node if it has one
     */
    public String getQueueName() throws JMSException {
        return getFullName();
    }

    /**
     * @return the queue name, with its routing node if it has one
     */
    public String getName() {
        return getFullName();
    }

    public String toString() {
        return getFullName();
    }
}
