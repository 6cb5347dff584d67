// Stand-in for the management framework's AttributeSetTypeException (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * Raised when an attribute holds a value of another type than the one asked for.
 */
public class AttributeSetTypeException extends ConfigException
{
    public AttributeSetTypeException(String message)
    {
        super(message);
    }
}
