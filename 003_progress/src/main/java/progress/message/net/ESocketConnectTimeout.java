package progress.message.net;

import progress.message.client.EGeneralException;
import progress.message.zclient.IErrorCodes;

/**
 * A socket connect did not complete within the configured connect timeout
 * (error id IErrorCodes.ERR_CONNECT_TIMEOUT, also the code a broker's
 * connect reply gives for it).
 */
public class ESocketConnectTimeout extends EGeneralException
{
    private static final long serialVersionUID = 1L;

    /**
     * Fixed for every instance, so the error id alone tells a connect timeout from other general
     * exceptions.
     */
    private static final int ERROR_ID = IErrorCodes.ERR_CONNECT_TIMEOUT;

    public ESocketConnectTimeout(String msg)
    {
        super(ERROR_ID, msg);
    }
}
