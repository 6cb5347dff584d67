package com.bradetec.blackbird.evs;

/**
 * The peer closed the link (end of stream) while data was expected.
 */
public class EEvsEOFException extends EEvsIOException
{
    /**
     * Subclass of EEvsIOException, so handlers catching that also receive end of stream.
     */
    public EEvsEOFException()
    {
        super();
    }

    public EEvsEOFException(String message)
    {
        super(message);
    }
}
