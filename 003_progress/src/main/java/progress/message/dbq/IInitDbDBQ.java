package progress.message.dbq;

import progress.message.db.EDatabaseException;

/**
 * Interface implments DBQ processing needed for DB initialization operations
 */
public interface IInitDbDBQ
{
    /**
     * Initialize the Database for queries to be executed against the DB
     * @throws EDatabaseException
     */
    public void init() throws EDatabaseException;
       
    /**
     * Each call writes one initial value into the database during initialization.
     */
    public void initializeSecurityMode(byte mode) throws EDatabaseException;
    
    public void initializeSyncPoint() throws EDatabaseException;
    
    public void initializeLogTime(long currTime) throws EDatabaseException;
    
    /**
     * init() must be called first; DBQSetup.initDbInitDBQ already does so.
     */
    public void initializeBrokerState(int state) throws EDatabaseException;
}
