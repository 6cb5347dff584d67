package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A queue, as applications and administered-object stores create it by name.
 * The name may carry a routing node: "node::queue".
 */
public class Queue extends progress.message.jimpl.Queue
{
    private static final long serialVersionUID = 1L;

    /**
     * @param queueName the queue name
     * @throws JMSException if the name is not valid
     */
    public Queue(String queueName) throws JMSException {
        // The superclass constructor checks the name; this class adds no state of its own.
        super(queueName);
    }
}
