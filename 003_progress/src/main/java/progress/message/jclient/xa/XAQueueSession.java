package progress.message.jclient.xa;

import javax.jms.JMSException;

/**
 * An XA queue session of this client. Besides javax.jms.XAQueueSession it
 * can defer the acknowledgement of a message delivered to its queue session
 * until the message is enlisted in a global transaction.
 */
public interface XAQueueSession extends javax.jms.XAQueueSession
{
    /**
     * Sets whether the acknowledgement of an asynchronously delivered message
     * waits for the message to be enlisted in a global transaction.
     */
    public void setDeferredAck(boolean value) throws JMSException;

    /**
     * @return whether acknowledgements wait for enlistment in a global
     * transaction
     */
    public boolean isDeferredAck() throws JMSException;
}
