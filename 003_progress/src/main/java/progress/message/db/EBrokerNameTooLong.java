package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * Error Exception thrown when broker name is longer than 15 chars
 * @see	progress.message.client.EGeneralException
 */
public class EBrokerNameTooLong extends EGeneralException
{
    private static final int ERROR_ID = 2003;

    /**
     * The STR001 text states a 15-character limit, matching DB_MAX_BROKER_NAME_LENGTH in Db.
     */
    public EBrokerNameTooLong()
    {
        super(ERROR_ID, prAccessor.getString("STR001"));
    }

    private EBrokerNameTooLong(String message)
    {
        super(ERROR_ID, message);
    }
}
