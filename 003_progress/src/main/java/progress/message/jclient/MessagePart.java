package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A part of a MultipartMessage whose content is a JMS message.
 */
public interface MessagePart extends Part
{
    /**
     * Returns the content of this part as a JMS message.
     */
    public javax.jms.Message getMessage() throws JMSException;
}
