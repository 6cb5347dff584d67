// Stand-in for the management framework's config API ConfigTypeException (outside code we do not have).
package com.bradetec.mx.config;

/**
 * Raised when a configuration type is not known or a value does not fit its type.
 */
public class ConfigTypeException extends ConfigServiceException
{
    public ConfigTypeException(String message)
    {
        super(message);
    }
}
