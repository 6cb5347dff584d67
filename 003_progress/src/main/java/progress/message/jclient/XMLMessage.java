package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * A text message whose text is an XML document, also available as a DOM.
 */
public interface XMLMessage extends TextMessage
{
    /**
     * getDocument and setDocument work on the same body as the text.
     */
    public Document getDocument() throws JMSException;

    public void setDocument(Document document) throws JMSException;
}
