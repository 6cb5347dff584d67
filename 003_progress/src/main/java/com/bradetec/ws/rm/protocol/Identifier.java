package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:Identifier of a sequence: its text is the sequence id.
 */
public class Identifier implements IElement
{
    private MessageElement identifierElement;
    private String identifier;

    public Identifier(Constants constants)
    {
        identifierElement = new MessageElement(constants.getNSURI(), "Identifier");
    }

    public Identifier(MessageElement e)
    {
        identifierElement = e;
        // Surrounding whitespace is trimmed so that a pretty-printed id compares equal to the sent
        // one. With no text the id stays null.
        identifier = e.getValue();
        if (identifier != null)
        {
            identifier = identifier.trim();
        }
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String id)
    {
        identifier = id;
    }

    /**
     * Replaces the text of the element with the held id each time, so repeated calls do not add
     * text.
     */
    public MessageElement getSoapElement() throws SOAPException
    {
        identifierElement.removeContents();
        if (identifier != null)
        {
            // A null id leaves an empty Identifier element.
            identifierElement.addTextNode(identifier);
        }
        return identifierElement;
    }

    public MessageElement toSOAPEnvelope(MessageElement envelope) throws SOAPException
    {
        envelope.addChild(getSoapElement());
        return envelope;
    }

    public void addChildElement(MessageElement element)
    {
    }

    /**
     * Returns null when no id is held.
     */
    public String toString()
    {
        return identifier;
    }
}
