// Stand-in for the management framework's config API ConfigServiceException (outside code we do not have).
package com.bradetec.mx.config;

/**
 * Raised by the configuration API; the exception behind it (e.g. a directory service exception)
 * is the linked exception.
 */
public class ConfigServiceException extends Exception
{
    private Throwable m_linkedException;

    public ConfigServiceException(String message)
    {
        super(message);
    }

    public ConfigServiceException(String message, Throwable linked)
    {
        super(message, linked);
        m_linkedException = linked;
    }

    public Throwable getLinkedException()
    {
        return m_linkedException;
    }
}
