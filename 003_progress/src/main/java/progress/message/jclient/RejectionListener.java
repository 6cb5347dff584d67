package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Told when the broker rejects a message that was sent without waiting for
 * the broker (asynchronous delivery).
 */
public interface RejectionListener
{
    /**
     * @param message the rejected message
     * @param e why it was rejected
     */
    public void onRejectedMessage(javax.jms.Message message, JMSException e);
}
