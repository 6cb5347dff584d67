package com.bradetec.ws.rm.protocol;

import org.apache.axis.message.MessageElement;

/**
 * The empty wsrm:LastMessage marker of a Sequence header; its presence marks the last message.
 */
public class LastMessage implements IElement
{
    private MessageElement lastMessageElement;

    public LastMessage(Constants constants)
    {
        lastMessageElement = new MessageElement(constants.getNSURI(), "LastMessage");
    }

    public LastMessage(MessageElement e)
    {
        lastMessageElement = e;
    }

    /**
     * Has no value of its own, so the element is returned unchanged, without the rebuild the other
     * elements do.
     */
    public MessageElement getSoapElement()
    {
        return lastMessageElement;
    }

    public void addChildElement(MessageElement element)
    {
    }
}
