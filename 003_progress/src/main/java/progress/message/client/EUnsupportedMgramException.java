package progress.message.client;

/**
 * The mgram type is not supported. Unchecked, and not an IOException: the
 * readers catch I/O failures and this apart, also where nothing declares it.
 */
public class EUnsupportedMgramException extends RuntimeException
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

    /**
     * Both public constructors pass ERROR_ID, so getErrorId always returns 142. A null msg leaves
     * getMessage() null.
     */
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
