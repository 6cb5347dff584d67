package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a string. The body holds the text in the
 * message's UTF encoding; a message without text has an empty body.
 */
public class TextMessage extends Message implements progress.message.jclient.TextMessage
{
    public TextMessage() {
        super(TEXT_MESSAGE_TYPE);
    }

    public TextMessage(Envelope envelope) {
        super(envelope);
    }

    private progress.message.zclient.Message body() {
        return (progress.message.zclient.Message)m_zenvelope.getMessage();
    }

    public void setText(String text) throws JMSException {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        try {
            // Clearing first makes setText replace the text; with null text the body stays empty,
            // which getText reads back as null.
            body().setBody(null);
            if (text != null)
                body().writeUTF(text);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * @return the text, or null if none was set
     */
    public String getText() throws JMSException {
        progress.message.zclient.Message zmsg = body();
        try {
            // Only a body that is truly empty gives null; setText("") still writes the UTF length
            // prefix, so it reads back as "".
            if (zmsg.cap() == 0 || zmsg.getRawBodyLength() == 0)
                return null;
            // Rewinds, so every call reads the text from the start.
            zmsg.gotoByte(0);
            return zmsg.readUTF();
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public String toString() {
        try {
            return "TextMessage[" + getJMSMessageID() + "]";
        } catch (JMSException e) {
            // toString never throws; without an ID it returns just the type name.
            return "TextMessage";
        }
    }
}
