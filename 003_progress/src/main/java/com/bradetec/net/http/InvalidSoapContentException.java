package com.bradetec.net.http;

/**
 * Message content that should be a SOAP envelope is not one.
 */
public class InvalidSoapContentException extends MessageHandlingException
{
    /**
     * A MessageHandlingException, so a catch of that also catches this.
     */
    public InvalidSoapContentException(String message)
    {
        super(message);
    }
}
