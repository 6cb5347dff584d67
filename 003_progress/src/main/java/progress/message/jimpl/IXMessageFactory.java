package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;

/**
 * Creates the extended message types (XML and multipart); the
 * implementation is loaded by class name.
 */
public interface IXMessageFactory
{
    /**
     * The no-argument forms create empty messages. The Envelope forms build a message from an
     * existing envelope.
     */
    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException;

    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope) throws JMSException;

    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException;

    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException;
}
