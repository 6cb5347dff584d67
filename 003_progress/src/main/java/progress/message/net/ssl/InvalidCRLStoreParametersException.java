package progress.message.net.ssl;

/**
 * The CRL store is configured wrongly, or none of its servers can be reached.
 */
public class InvalidCRLStoreParametersException extends Exception
{
    /**
     * CRLStore.init throws this when the store cannot be set up or reached.
     */
    public InvalidCRLStoreParametersException(String msg)
    {
        super(msg);
    }
}
