package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * An mgram read from the wire is not well formed.
 */
public class EMgramFormatError extends EGeneralException
{
    private static final int ERROR_ID = IErrorCodes.ERR_INVALID_MG_FORMAT;

    public EMgramFormatError()
    {
        super(ERROR_ID);
    }

    public EMgramFormatError(String msg)
    {
        super(ERROR_ID, msg);
    }

    protected EMgramFormatError(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
