package com.bradetec.mq.common.runtime;

/**
 * Thrown when a connection tree node cannot be linked into a tree: it already has a parent, or
 * the parent does not know the member it describes.
 */
public class ConnectionTreeUpdateException extends Exception
{
    /**
     * Carries only a message, with no cause to chain.
     */
    public ConnectionTreeUpdateException(String message)
    {
        super(message);
    }
}
