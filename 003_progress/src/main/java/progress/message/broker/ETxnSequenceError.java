package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The operation is not allowed in the current state of the transaction; the
 * message names the operation.
 */
public class ETxnSequenceError extends EGeneralException
{
    private static final int ERROR_ID = 160;

    public ETxnSequenceError(String msg)
    {
        super(ERROR_ID, msg);
    }
}
