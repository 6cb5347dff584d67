package progress.message.dbq;

/**
 * This interface is used for checking if a query has been cancelled. This is
 * cooperative in nature and should be implemented by a thread which needs to
 * perform query cancel and will be exercised by the thread which is working on
 * the query Also two methods - beginDbWork and endDbWork are used by the
 * implementer of the interface to do operations before and after the actual quer
 * is exercised. Implemeters of the interface can use these two methods for
 * implementing synchronizations
 * 
 */
public interface IQueryCancelCheck
{

    /**
     * If this returns true, the current query should be cancelled
     * 
     * @return true to cancel the query
     */
    public boolean cancelQuery();

    /**
     * This gets called before starting the database work and should do necessary
     * synchronization before the database work starts
     */
    public void beginDbWork();
    
    /**
     * This gets called after ending the database work and should do necessary
     * synchronization after the database work. 
     */
    public void endDbWork();
}
