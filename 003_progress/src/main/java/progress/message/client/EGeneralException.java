package progress.message.client;

/**
 * Base of the client's checked exceptions; an IOException, so that it
 * passes through the I/O paths (callers catch it as one). Each carries an error id that
 * the broker and client use to tell the failures apart (a reply carries the
 * id; the receiver turns it back into the matching exception).
 */
public class EGeneralException extends java.io.IOException
{
    private static final long serialVersionUID = 1L;

    /** The error id of this failure; 0 when none was given. */
    private final int m_errorId;

    /**
     * Gives id 0 with the generic STR004 text.
     */
    public EGeneralException()
    {
        this(0);
    }

    /**
     * Every id-only constructor in the subclasses ends here and gets the same STR004 text.
     */
    public EGeneralException(int errorId)
    {
        super(prAccessor.getString("STR004"));
        m_errorId = errorId;
    }

    public EGeneralException(int errorId, String msg)
    {
        super(msg);
        m_errorId = errorId;
    }

    public EGeneralException(int errorId, String msg, Throwable cause)
    {
        super(msg, cause);
        m_errorId = errorId;
    }

    /** @return the error id given when this exception was made */
    public int getErrorId()
    {
        return m_errorId;
    }

    public String toString()
    {
        // ETimeout("late") prints "progress.message.client.ETimeout [135]: late"; a null message
        // drops the colon and text.
        String msg = getLocalizedMessage();
        String name = getClass().getName();
        return (msg != null) ? (name + " [" + m_errorId + "]: " + msg) : (name + " [" + m_errorId + "]");
    }
}
