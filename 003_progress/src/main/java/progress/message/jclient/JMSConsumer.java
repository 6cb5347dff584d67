package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;

/**
 * The JMS 2.0 consumer of a JMSContext: a MessageConsumer whose methods throw
 * runtime exceptions. Received messages are handed to the context, which
 * remembers the last one for JMSContext.acknowledge.
 */
public class JMSConsumer implements javax.jms.JMSConsumer
{
    private final AbstractJMSContext m_context;
    private final javax.jms.MessageConsumer m_consumer;

    public JMSConsumer(AbstractJMSContext context, javax.jms.MessageConsumer consumer) {
        m_context = context;
        m_consumer = consumer;
    }

    public String getMessageSelector() {
        try {
            return m_consumer.getMessageSelector();
        } catch (JMSException e) {
            // A checked JMSException becomes a runtime exception, as the JMSConsumer interface
            // requires.
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public MessageListener getMessageListener() throws JMSRuntimeException {
        try {
            return m_consumer.getMessageListener();
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public void setMessageListener(MessageListener listener) throws JMSRuntimeException {
        try {
            m_consumer.setMessageListener(listener);
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public javax.jms.Message receive() {
        try {
            // Every received message, null included, goes through setLastMessage for
            // JMSContext.acknowledge, and its result is what is returned.
            return m_context.setLastMessage(m_consumer.receive());
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public javax.jms.Message receive(long timeout) {
        try {
            return m_context.setLastMessage(m_consumer.receive(timeout));
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public javax.jms.Message receiveNoWait() {
        try {
            return m_context.setLastMessage(m_consumer.receiveNoWait());
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public void close() {
        try {
            m_consumer.close();
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    public <T> T receiveBody(Class<T> c) {
        return body(receive(), c);
    }

    public <T> T receiveBody(Class<T> c, long timeout) {
        return body(receive(timeout), c);
    }

    public <T> T receiveBodyNoWait(Class<T> c) {
        return body(receiveNoWait(), c);
    }

    private static <T> T body(javax.jms.Message msg, Class<T> c) {
        // A null message, such as after a timeout or from receiveNoWait, gives null rather than an
        // exception.
        if (msg == null)
            return null;
        try {
            return msg.getBody(c);
        } catch (javax.jms.MessageFormatException e) {
            throw new MessageFormatRuntimeException(e.getMessage(), e.getErrorCode(), e);
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }
}
