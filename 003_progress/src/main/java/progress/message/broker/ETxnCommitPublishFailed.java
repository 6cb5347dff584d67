package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Publishing the messages of a committed transaction failed.
 */
public class ETxnCommitPublishFailed extends EGeneralException
{
    private static final int ERROR_ID = 172;

    public ETxnCommitPublishFailed(String msg)
    {
        super(ERROR_ID, msg);
    }

    public ETxnCommitPublishFailed(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
