package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * The security logistics presented are not valid.
 */
public class ESecurityInvalidLogistics extends ESecurityGeneralException
{
    private static final int ERROR_ID = 147;

    public ESecurityInvalidLogistics()
    {
        // Without a message, the text comes from resource STR025 of this package's accessor.
        super(ERROR_ID, prAccessor.getString("STR025"));
    }

    public ESecurityInvalidLogistics(String msg)
    {
        super(ERROR_ID, msg);
    }
}
