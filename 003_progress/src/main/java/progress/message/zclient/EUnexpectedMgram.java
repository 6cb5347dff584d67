package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * An mgram of a type that is not expected in the current state arrived.
 */
public class EUnexpectedMgram extends EGeneralException
{
    private static final int ERROR_ID = IErrorCodes.ERR_UNEXPECTED_MG;

    /** the mgram that was not expected; may be null */
    private final transient IMgram m_mgram;

    public EUnexpectedMgram(IMgram mgram)
    {
        // A null mgram is allowed: the message leaves out the type and getMgram() returns null.
        // The field is transient, so it is null after serialization too.
        super(ERROR_ID, (mgram == null) ? "Unexpected mgram" : ("Unexpected mgram type " + mgram.getType()));
        m_mgram = mgram;
    }

    /** @return the mgram that was not expected */
    public IMgram getMgram()
    {
        return m_mgram;
    }
}
