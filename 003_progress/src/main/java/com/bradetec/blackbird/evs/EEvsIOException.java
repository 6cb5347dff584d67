package com.bradetec.blackbird.evs;

/**
 * An I/O failure on an EVS network link. The underlying exception, if any, is
 * kept as the extended exception (and as the cause).
 */
public class EEvsIOException extends Exception
{
    /**
     * Set only by the two-argument constructor and null otherwise; the same exception is also the
     * standard cause.
     */
    private final Exception m_extended;

    public EEvsIOException()
    {
        super();
        m_extended = null;
    }

    public EEvsIOException(String message)
    {
        super(message);
        m_extended = null;
    }

    public EEvsIOException(String message, Exception extended)
    {
        super(message, extended);
        m_extended = extended;
    }

    /**
     * The exception that caused this one, or null.
     */
    public Exception getExtendedException()
    {
        return m_extended;
    }
}
