package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A destination made of several destinations.
 */
public interface MultiDestination extends javax.jms.Destination
{
    /**
     * @param dest a destination
     * @return true if <code>dest</code> is one of the members
     */
    public boolean contains(javax.jms.Destination dest) throws JMSException;
}
