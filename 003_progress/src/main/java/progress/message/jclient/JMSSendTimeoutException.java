package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Thrown when a synchronous send gets no answer from the broker within the
 * session's send timeout. The message may or may not have been delivered.
 */
public class JMSSendTimeoutException extends JMSException
{
    private static final long serialVersionUID = 1L;

    public JMSSendTimeoutException(String reason, String errorCode, Exception linked) {
        super(reason, errorCode);
        // A null linked exception leaves both the linked exception and the cause unset; otherwise
        // both refer to it.
        if (linked != null) {
            setLinkedException(linked);
            initCause(linked);
        }
    }
}
