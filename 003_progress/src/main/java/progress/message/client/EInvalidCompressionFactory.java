package progress.message.client;

/**
 * The compression factory could not be used.
 */
public class EInvalidCompressionFactory extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 116.
     */
    private static final int ERROR_ID = 116;

    public EInvalidCompressionFactory()
    {
        super(ERROR_ID);
    }

    public EInvalidCompressionFactory(String msg)
    {
        super(ERROR_ID, msg);
    }
}
