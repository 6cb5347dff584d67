package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The broker was aborted; thrown to unwind callers once the abort has been started.
 */
public class EBrokerAborted extends EGeneralException
{
    private static final int ERROR_ID = 167;

    /**
     * Both constructors report the same error id; only the message differs.
     */
    public EBrokerAborted()
    {
        super(ERROR_ID);
    }

    public EBrokerAborted(String msg)
    {
        super(ERROR_ID, msg);
    }
}
