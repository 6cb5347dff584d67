package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The transaction belongs to another user or client.
 */
public class ETxnAccessViolation extends EGeneralException
{
    /**
     * Every instance of this class reports this error id.
     */
    private static final int ERROR_ID = 161;

    public ETxnAccessViolation(String msg)
    {
        super(ERROR_ID, msg);
    }
}
