package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The licence key has expired.
 */
public class EExpiredEvaluationLicenseKey extends EGeneralException
{
    /**
     * Every instance of this class reports this error id.
     */
    private static final int ERROR_ID = 169;

    public EExpiredEvaluationLicenseKey(String msg)
    {
        super(ERROR_ID, msg);
    }
}
