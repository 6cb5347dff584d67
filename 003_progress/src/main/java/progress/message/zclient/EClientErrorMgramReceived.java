package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * The broker answered with an error mgram; the mgram carries the error
 * handle with the error code.
 */
public class EClientErrorMgramReceived extends EGeneralException
{
    private static final int ERROR_ID = IErrorCodes.ERROR;

    /** the error mgram received */
    private final transient IMgram m_mgram;

    /**
     * m_mgram is transient, so after serialization getMgram() returns null.
     */
    public EClientErrorMgramReceived(IMgram mgram)
    {
        super(ERROR_ID, "Error mgram received");
        m_mgram = mgram;
    }

    /** @return the error mgram received */
    public IMgram getMgram()
    {
        return m_mgram;
    }
}
