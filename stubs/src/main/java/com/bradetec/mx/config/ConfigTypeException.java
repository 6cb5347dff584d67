// Stand-in for the management framework's ConfigTypeException (outside code we do not have).
package com.bradetec.mx.config;

public class ConfigTypeException extends Exception
{
    public ConfigTypeException(String message)
    {
        super(message);
    }
}
