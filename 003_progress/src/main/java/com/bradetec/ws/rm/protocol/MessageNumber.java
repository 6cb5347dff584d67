package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:MessageNumber of a Sequence header: the position of the message in its sequence,
 * counted from 1.
 */
public class MessageNumber implements IElement
{
    private MessageElement numberElement;
    private long messageNumber;

    public MessageNumber(Constants constants)
    {
        numberElement = new MessageElement(constants.getNSURI(), "MessageNumber");
    }

    public MessageNumber(MessageElement e)
    {
        numberElement = e;
        // Whitespace around the number is trimmed; text that is not a long throws
        // NumberFormatException.
        messageNumber = Long.parseLong(e.getValue().trim());
    }

    public long getMessageNumber()
    {
        return messageNumber;
    }

    public void setMessageNumber(long nr)
    {
        messageNumber = nr;
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // The text is replaced rather than appended, so repeated calls write one number; an unset
        // number writes 0.
        numberElement.removeContents();
        numberElement.addTextNode(Long.toString(messageNumber));
        return numberElement;
    }

    public void addChildElement(MessageElement element)
    {
    }
}
