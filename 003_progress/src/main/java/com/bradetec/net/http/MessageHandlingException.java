package com.bradetec.net.http;

/**
 * A message could not be converted between its HTTP and JMS forms.
 */
public class MessageHandlingException extends Exception
{
    public MessageHandlingException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, such as the IOException from reading request content.
     */
    public MessageHandlingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
