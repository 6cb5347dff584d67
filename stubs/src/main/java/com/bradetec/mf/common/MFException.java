// Stand-in for the management framework's MFException (outside code we do not have).
package com.bradetec.mf.common;

/**
 * Checked exception raised by management framework operations.
 */
public class MFException extends Exception
{
    private Throwable m_linkedException;

    public MFException()
    {
        super();
    }

    public MFException(String message)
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
