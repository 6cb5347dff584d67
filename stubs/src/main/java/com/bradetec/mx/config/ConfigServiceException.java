// Stand-in for the management framework's ConfigServiceException (outside code we do not have).
package com.bradetec.mx.config;

public class ConfigServiceException extends Exception
{
    public ConfigServiceException(String message)
    {
        super(message);
    }
}
