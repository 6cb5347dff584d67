/*
 * Signals database failures with error id 2002, unless a constructor takes an explicit id, as
 * subclasses such as EDatabaseNotExists use for their own codes. Constructors forward the text,
 * the cause or both to EGeneralException. The Exception overload passes only e.toString() as the
 * text.
 */
package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * Error Exception thrown when a database error occurs
 * @see	progress.message.client.EGeneralException
 */
public class EDatabaseException extends EGeneralException
{
    private static final int ERROR_ID = 2002;

    public EDatabaseException()
    {
        super(ERROR_ID);
    }

    public EDatabaseException(Exception e)
    {
        this(e.toString());
    }

    public EDatabaseException(String errorText, Throwable th)
    {
        super(ERROR_ID, errorText, th);
    }

    public EDatabaseException(int errorId, String errorText, Throwable th)
    {
        super(errorId, errorText, th);
    }

    protected EDatabaseException(int errorId)
    {
        super(errorId);
    }

    public EDatabaseException(String error_text)
    {
       super(ERROR_ID, error_text);
    }

    protected EDatabaseException(int errorId, String error_text)
    {
        super(errorId, error_text);
    }
}
