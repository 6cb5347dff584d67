// Stand-in for the management API's MgmtException (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

/**
 * Thrown by the management API's config beans; may carry the exception that caused it.
 */
public class MgmtException extends Exception
{
    private final Exception m_linkedException;

    public MgmtException(String message)
    {
        super(message);
        m_linkedException = null;
    }

    public MgmtException(String message, Throwable cause)
    {
        super(message, cause);
        m_linkedException = cause instanceof Exception ? (Exception)cause : null;
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }
}
