// Stand-in for the management framework's NotModifiedAttException (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * Raised by {@link IDeltaAttributeSet#getNewValue(String)} for an attribute that the delta does
 * not add or modify.
 */
public class NotModifiedAttException extends ConfigException
{
    public NotModifiedAttException(String message)
    {
        super(message);
    }
}
