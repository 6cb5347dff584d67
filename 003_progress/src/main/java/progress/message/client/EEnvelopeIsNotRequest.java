package progress.message.client;

/**
 * The envelope is not a request, so it cannot be replied to.
 */
public class EEnvelopeIsNotRequest extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 112.
     */
    private static final int ERROR_ID = 112;

    public EEnvelopeIsNotRequest()
    {
        super(ERROR_ID);
    }

    public EEnvelopeIsNotRequest(String msg)
    {
        super(ERROR_ID, msg);
    }
}
