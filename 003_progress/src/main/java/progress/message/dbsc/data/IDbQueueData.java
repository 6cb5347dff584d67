package progress.message.dbsc.data;

/**
 * Interface for a queue record in the database.
 *
 */

public interface IDbQueueData extends IDbData
{
    /**
     * The only field common to all queue records.
     */
    String getQueueName();
}
