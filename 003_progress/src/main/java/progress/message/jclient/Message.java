package progress.message.jclient;

import javax.jms.JMSException;

/**
 * The client's message: a JMS message with destination-valued properties
 * and a body size.
 */
public interface Message extends javax.jms.Message
{
    /**
     * @return the size of the marshalled body in bytes
     */
    public int getBodySize() throws JMSException;

    /**
     * Sets a property whose value is a destination.
     */
    public void setDestinationProperty(String name, javax.jms.Destination value) throws JMSException;

    /**
     * @return the destination held by a destination property
     */
    public javax.jms.Destination getDestinationProperty(String name) throws JMSException;

    /**
     * @return true if the named property holds a destination
     */
    public boolean isDestinationProperty(String name);
}
