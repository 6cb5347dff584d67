// Stand-in for the management framework's MFRuntimeException (outside code we do not have).
package com.bradetec.mf.common;

/**
 * Unchecked exception raised by management framework operations.
 */
public class MFRuntimeException extends RuntimeException
{
    private Throwable m_linkedException;

    public MFRuntimeException()
    {
        super();
    }

    public MFRuntimeException(String message)
    {
        super(message);
    }

    public void setLinkedException(Throwable linked)
    {
        m_linkedException = linked;
        if (getCause() == null && linked != null && linked != this)
        {
            initCause(linked);
        }
    }

    public Throwable getLinkedException()
    {
        return m_linkedException;
    }
}
