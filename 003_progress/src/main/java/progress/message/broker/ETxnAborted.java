package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The transaction was aborted by the broker; it cannot be prepared or committed.
 */
public class ETxnAborted extends EGeneralException
{
    private static final int ERROR_ID = 162;

    public ETxnAborted(String msg)
    {
        super(ERROR_ID, msg);
    }

    public ETxnAborted(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
