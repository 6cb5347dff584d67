package progress.message.jimpl.xmessage;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;

/**
 * Creates XML and multipart messages for the JMS client.
 */
public class XMessageFactory implements progress.message.jimpl.IXMessageFactory
{
    public XMessageFactory() {
    }

    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException {
        return new XMLMessage();
    }

    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope) throws JMSException {
        // The Envelope versions build the message around the given envelope; the no-argument
        // versions make an empty message.
        return new XMLMessage(envelope);
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException {
        return new MultipartMessage();
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException {
        // The returned type is the jclient interface; the implementation class stays in this
        // package.
        return new MultipartMessage(envelope);
    }
}
