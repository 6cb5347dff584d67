package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A topic of the client. Messages for it are addressed to the subject that
 * is the topic name.
 */
public class Topic extends Destination implements javax.jms.Topic
{
    private static final long serialVersionUID = 1L;

    public Topic(String topicName) throws JMSException {
        // False means the name is checked through validateName.
        super(topicName, false);
    }

    public Topic(String topicName, boolean skipValidation) throws JMSException {
        super(topicName, skipValidation);
    }

    protected Topic() {
    }

    void validateName(String name) throws JMSException {
        DestUtil.validateTopicName(name);
    }

    String subjectString() {
        // The subject uses getDestinationName, while getTopicName and toString use getFullName.
        return getDestinationName();
    }

    public boolean isTopic() {
        return true;
    }

    /**
     * @return the topic name, with its routing node if it has one
     */
    public String getTopicName() throws JMSException {
        return getFullName();
    }

    /**
     * @return the routing node, or null
     */
    public String getRoutingNodeName() {
        // Null when the topic has no routing node.
        return getRouting();
    }

    public String toString() {
        return getFullName();
    }
}
