package progress.message.dbq;

import progress.message.db.EDatabaseException;

/**
 * 
 * Common interface that should be extended by all top level DBQ interfaces
 */
public interface IDBQBase
{
    /**
     * Initialize the Database for queries to be executed against the DB
     * @throws EDatabaseException
     */
    public void init() throws EDatabaseException;
    
    /**
     * Commit the current transaction for the database.
     * @throws EDatabaseException
     */
    public void commit() throws EDatabaseException;
    
    /**
     * Rollback the current transaction for the database.
     * @throws EDatabaseException
     */
    public void rollback() throws EDatabaseException;
   
    /**
     * Acquire the lock to begin database access
     * @throws EDatabaseException
     */
    public void acquireLock() throws EDatabaseException;
   
    /**
     * Release the lock representing the database access
     */
    public void releaseLock();
}
