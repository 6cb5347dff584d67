package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A session of the client, with the client's extra message types.
 */
public interface Session extends javax.jms.Session
{
    public XMLMessage createXMLMessage() throws JMSException;

    public XMLMessage createXMLMessage(String text) throws JMSException;

    /**
     * The text, document and empty forms all create an XMLMessage.
     */
    public XMLMessage createXMLMessage(org.w3c.dom.Document document) throws JMSException;

    public MultipartMessage createMultipartMessage() throws JMSException;

    public MultiTopic createMultiTopic() throws JMSException;
}
