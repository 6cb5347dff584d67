package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A topic, as applications and administered-object stores create it by name.
 */
public class Topic extends progress.message.jimpl.Topic
{
    private static final long serialVersionUID = 1L;

    /**
     * @param topicName the topic name
     * @throws JMSException if the name is not valid
     */
    public Topic(String topicName) throws JMSException {
        // The superclass constructor checks the name; this class adds no state of its own.
        super(topicName);
    }
}
