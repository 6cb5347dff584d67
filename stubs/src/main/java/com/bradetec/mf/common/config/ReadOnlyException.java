// Stand-in for the management framework's ReadOnlyException (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * Raised on an attempt to change an element or attribute set that was not obtained for update.
 */
public class ReadOnlyException extends ConfigException
{
    public ReadOnlyException()
    {
        super();
    }

    public ReadOnlyException(String message)
    {
        super(message);
    }
}
