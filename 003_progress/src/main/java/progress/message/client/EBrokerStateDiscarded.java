package progress.message.client;

/**
 * The broker discarded the state of the connection being resumed.
 */
public class EBrokerStateDiscarded extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text from EGeneralException.
     */
    private static final int ERROR_ID = 106;

    public EBrokerStateDiscarded()
    {
        super(ERROR_ID);
    }

    public EBrokerStateDiscarded(String msg)
    {
        super(ERROR_ID, msg);
    }
}
