package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Reports, to a connection's RejectionListener, a message that the broker
 * rejected after an asynchronous send.
 */
public class JMSAsynchronousDeliveryException extends JMSException
{
    private static final long serialVersionUID = 1L;

    private final JMSException m_exception;
    private javax.jms.Message m_message;
    private javax.jms.Destination m_destination;

    /**
     * @param exception why the message was rejected
     * @param message the rejected message, or null
     * @param destination where it was sent, or null
     */
    public JMSAsynchronousDeliveryException(JMSException exception, javax.jms.Message message,
                                            javax.jms.Destination destination) {
        // The text and error code come from the cause, so ErrorCodes.testException works on this
        // exception as well. A null cause leaves both null.
        super(exception == null ? null : exception.getMessage(),
              exception == null ? null : exception.getErrorCode());
        m_exception = exception;
        m_message = message;
        m_destination = destination;
        if (exception != null) {
            // The cause is set both as the linked exception and as the Throwable cause.
            setLinkedException(exception);
            initCause(exception);
        }
    }

    /**
     * @return why the message was rejected
     */
    public JMSException getException() {
        return m_exception;
    }

    /**
     * @return the rejected message
     */
    public javax.jms.Message getRejectedMessage() {
        return m_message;
    }

    /**
     * The rejected message may also be set after construction.
     */
    public void setRejectedMessage(javax.jms.Message message) {
        m_message = message;
    }

    /**
     * @return where the rejected message was sent
     */
    public javax.jms.Destination getDestination() {
        return m_destination;
    }
}
