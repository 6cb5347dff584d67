package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.jimpl.Message;
import progress.message.jimpl.Session;

/**
 * Message helpers of the JMS client.
 */
public final class MessageUtil
{
    /**
     * Bytes are moved in chunks of this size. A 20000-byte body takes three reads: 8192, 8192,
     * then 3616.
     */
    private static final int COPY_BUFFER_SIZE = 8192;

    private MessageUtil()
    {
    }

    /**
     * Copies a message of another JMS provider into a message of this client, so it can be sent:
     * the same kind of message with the same body, properties, correlation id, reply-to and type.
     * The headers a send sets (destination, delivery mode, priority, expiration, timestamp,
     * message id) are left to the send.
     *
     * @param message the foreign message; its body is read from the start
     * @param session the session that creates the copy
     */
    public static Message copyMessage(javax.jms.Message message, Session session)
        throws JMSException
    {
        javax.jms.Message copy;
        if (message instanceof BytesMessage)
        {
            BytesMessage from = (BytesMessage) message;
            BytesMessage to = session.createBytesMessage();
            // reset makes the body readable from its start, so a body that was partly read is
            // still copied whole.
            from.reset();
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int n;
            // readBytes returns -1 at the end of the body, which ends the loop. Only the n bytes
            // read in each pass are written.
            while ((n = from.readBytes(buffer)) > 0)
                to.writeBytes(buffer, 0, n);
            copy = to;
        }
        else if (message instanceof MapMessage)
        {
            MapMessage from = (MapMessage) message;
            MapMessage to = session.createMapMessage();
            // Each entry is copied with setObject, so it keeps the Java type it had in the source
            // map.
            for (Enumeration names = from.getMapNames(); names.hasMoreElements(); )
            {
                String name = (String) names.nextElement();
                to.setObject(name, from.getObject(name));
            }
            copy = to;
        }
        else if (message instanceof ObjectMessage)
        {
            copy = session.createObjectMessage(((ObjectMessage) message).getObject());
        }
        else if (message instanceof StreamMessage)
        {
            StreamMessage from = (StreamMessage) message;
            StreamMessage to = session.createStreamMessage();
            from.reset();
            try
            {
                // A stream message gives no element count, so elements are read until
                // MessageEOFException marks the end.
                while (true)
                    to.writeObject(from.readObject());
            }
            catch (MessageEOFException e)
            {
                // the whole stream has been copied
            }
            copy = to;
        }
        else if (message instanceof TextMessage)
        {
            copy = session.createTextMessage(((TextMessage) message).getText());
        }
        else
        {
            // Any other kind of message becomes a plain message without a body; only its
            // properties and headers are carried over.
            copy = session.createMessage();
        }

        // Properties are copied as objects, so each keeps its type.
        for (Enumeration names = message.getPropertyNames(); names.hasMoreElements(); )
        {
            String name = (String) names.nextElement();
            copy.setObjectProperty(name, message.getObjectProperty(name));
        }
        copy.setJMSCorrelationID(message.getJMSCorrelationID());
        copy.setJMSReplyTo(message.getJMSReplyTo());
        copy.setJMSType(message.getJMSType());
        // The cast holds only if the session creates this client's message classes.
        return (Message) copy;
    }
}
