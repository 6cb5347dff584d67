package progress.message.jclient;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/**
 * A message made of parts, each with its own header and content (bytes, a
 * string, or another JMS message).
 */
public interface MultipartMessage extends Message
{
    /**
     * Parts are addressed by index; getPartCount gives the number of parts.
     */
    public int getPartCount() throws JMSException;

    public Part getPart(int index) throws JMSException;

    public boolean isMessagePart(int index) throws JMSException;

    public javax.jms.Message getMessageFromPart(int index) throws JMSException;

    public void addPart(Part part) throws JMSException;

    public Part createPart(DataHandler dataHandler) throws JMSException;
}
