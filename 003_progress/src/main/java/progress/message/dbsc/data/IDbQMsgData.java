package progress.message.dbsc.data;

/**
 * Interface for a queue message record in the database.
 * 
 */

public interface IDbQMsgData extends IDbData
{
    /**
     * Header fields of a stored queue message.
     */
    long      getMessageId();
    int       getMessageSize();
    long      getExpiration();
    int       getPriority();
    boolean   getPersistent();
    boolean   getRedelivery();
    String    getQueueName();
    /**
     * Returns the message body when one was loaded, and may be null for header-only records.
     */
    Object    getMessage();
}
