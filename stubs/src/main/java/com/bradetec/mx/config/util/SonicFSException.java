// Stand-in for the management framework's SonicFSException (outside code we do not have).
package com.bradetec.mx.config.util;

/**
 * Raised by the directory's file system.
 */
public class SonicFSException extends Exception
{
    public SonicFSException(String message)
    {
        super(message);
    }
}
