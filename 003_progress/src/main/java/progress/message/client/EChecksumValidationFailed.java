package progress.message.client;

/**
 * A message checksum did not validate.
 */
public class EChecksumValidationFailed extends EGeneralException
{
    /**
     * The no-arg form takes its text from CHECKSUM_VALIDATION_FAILED, not from the generic STR004.
     */
    private static final int ERROR_ID = 107;

    public EChecksumValidationFailed()
    {
        super(ERROR_ID, prAccessor.getString("CHECKSUM_VALIDATION_FAILED"));
    }

    public EChecksumValidationFailed(String msg)
    {
        super(ERROR_ID, msg);
    }
}
