package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * The mgram has no tracking number.
 */
public class ENoTrackingNum extends EGeneralException
{
    private static final int ERROR_ID = 146;

    public ENoTrackingNum()
    {
        // DirectedMsgHandler catches this and treats such a reply as completing no request.
        super(ERROR_ID);
    }

    public ENoTrackingNum(String msg)
    {
        super(ERROR_ID, msg);
    }
}
