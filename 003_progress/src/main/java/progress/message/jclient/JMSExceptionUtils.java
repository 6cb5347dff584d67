package progress.message.jclient;

import javax.jms.IllegalStateException;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidClientIDRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.InvalidSelectorException;
import javax.jms.InvalidSelectorRuntimeException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageNotWriteableRuntimeException;
import javax.jms.ResourceAllocationException;
import javax.jms.ResourceAllocationRuntimeException;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.TransactionRolledBackException;
import javax.jms.TransactionRolledBackRuntimeException;

/**
 * Turns the checked JMS exceptions of the classic API into the unchecked
 * exceptions that the JMS 2.0 simplified API (JMSContext, JMSProducer,
 * JMSConsumer) throws.
 */
public final class JMSExceptionUtils
{
    private JMSExceptionUtils() {
    }

    /**
     * Returns the runtime exception that matches <code>e</code>, with the same
     * message and error code and <code>e</code> as its cause.
     *
     * @param e the checked JMS exception
     * @return the matching JMSRuntimeException
     */
    public static JMSRuntimeException convertToRuntimeException(JMSException e) {
        // e must not be null. Each JMS type tested below extends JMSException directly and none
        // extends another, so the order of the tests does not change the result.
        String msg = e.getMessage();
        String code = e.getErrorCode();
        if (e instanceof IllegalStateException)
            return new IllegalStateRuntimeException(msg, code, e);
        if (e instanceof InvalidClientIDException)
            return new InvalidClientIDRuntimeException(msg, code, e);
        if (e instanceof InvalidDestinationException)
            return new InvalidDestinationRuntimeException(msg, code, e);
        if (e instanceof InvalidSelectorException)
            return new InvalidSelectorRuntimeException(msg, code, e);
        if (e instanceof JMSSecurityException)
            return new JMSSecurityRuntimeException(msg, code, e);
        if (e instanceof MessageFormatException)
            return new MessageFormatRuntimeException(msg, code, e);
        if (e instanceof MessageNotWriteableException)
            return new MessageNotWriteableRuntimeException(msg, code, e);
        if (e instanceof ResourceAllocationException)
            return new ResourceAllocationRuntimeException(msg, code, e);
        if (e instanceof TransactionInProgressException)
            return new TransactionInProgressRuntimeException(msg, code, e);
        if (e instanceof TransactionRolledBackException)
            return new TransactionRolledBackRuntimeException(msg, code, e);
        // Any other JMSException becomes a plain JMSRuntimeException with the same message, code
        // and cause. This includes MessageEOFException, MessageNotReadableException and
        // JMSSendTimeoutException.
        return new JMSRuntimeException(msg, code, e);
    }
}
