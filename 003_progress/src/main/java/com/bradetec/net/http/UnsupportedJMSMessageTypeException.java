package com.bradetec.net.http;

/**
 * A JMS message of a type the HTTP protocol cannot carry.
 */
public class UnsupportedJMSMessageTypeException extends MessageHandlingException
{
    /**
     * A MessageHandlingException, so a catch of that also catches this.
     */
    public UnsupportedJMSMessageTypeException(String message)
    {
        super(message);
    }
}
