package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A flow control error.
 */
public class EFlowControlException extends EGeneralException
{
    /**
     * The caller chooses the error id; this class sets none of its own.
     */
    public EFlowControlException(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
