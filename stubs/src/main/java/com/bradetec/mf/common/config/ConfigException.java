// Stand-in for the management framework's ConfigException (outside code we do not have).
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.MFException;

/**
 * Raised when a configuration element or attribute cannot be read or changed.
 */
public class ConfigException extends MFException
{
    public ConfigException()
    {
        super();
    }

    public ConfigException(String message)
    {
        super(message);
    }
}
