package progress.message.zclient;


/**
 * An mgram read from the wire is not well formed. Not an IOException: the
 * readers catch I/O failures and format errors apart.
 */
public class EMgramFormatError extends Exception
{
    private static final long serialVersionUID = 1L;

    /** the error id of this failure */
    private final int m_errorId;

    private static final int ERROR_ID = IErrorCodes.ERR_INVALID_MG_FORMAT;

    public EMgramFormatError()
    {
        this(ERROR_ID, null);
    }

    public EMgramFormatError(String msg)
    {
        this(ERROR_ID, msg);
    }

    /**
     * This constructor is protected so subclasses can carry their own error id. The public
     * constructors always use ERR_INVALID_MG_FORMAT.
     */
    protected EMgramFormatError(int errorId, String msg)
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
