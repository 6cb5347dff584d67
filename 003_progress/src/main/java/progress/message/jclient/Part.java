package progress.message.jclient;

import java.io.InputStream;

import javax.jms.JMSException;

/**
 * A part of a MultipartMessage: a header and a content.
 */
public interface Part
{
    /**
     * The header belongs to the part and is separate from its content.
     */
    public Header getHeader();

    /**
     * @return true if the content is a JMS message (see MessagePart)
     */
    public boolean isMessagePart();

    public Object getContent() throws JMSException;

    public byte[] getContentBytes() throws JMSException;

    public InputStream getInputStream() throws JMSException;
}
