package progress.message.client;

/**
 * The mgram type is not supported. Not an IOException: the readers catch
 * I/O failures and this apart.
 */
public class EUnsupportedMgramException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** the error id of this failure */
    private final int m_errorId;

    private static final int ERROR_ID = 142;

    public EUnsupportedMgramException()
    {
        this(ERROR_ID, null);
    }

    public EUnsupportedMgramException(String msg)
    {
        this(ERROR_ID, msg);
    }

    private EUnsupportedMgramException(int errorId, String msg)
    {
        super(msg);
        m_errorId = errorId;
    }

    /** @return the error id of this failure */
    public int getErrorId()
    {
        return m_errorId;
    }
}
