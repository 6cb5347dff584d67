package progress.message.broker;

import java.util.Iterator;

/**
 * status() answers one of three values for an id. DO_NOT_KNOW covers the case where a query
 * response was still awaited.
 */
public interface IDBQMsgs 
{
    public static final short CONTAINS         = 0;
    public static final short DOES_NOT_CONTAIN = 1;
    public static final short DO_NOT_KNOW      = 2;

    /**
     * Returns whether the message is stored in db, whether 
     * we have been waiting for the restore (i.e. query) response
     * to arrive before knowing, or whether there was no pending q query.
     * @return short the status value for this key.
     */
    public short status(long id, boolean resetPendingQuery);

    public boolean deleteStatus(long id);
    public void remove(long id);
    public void cancelInfo(long id);
    public int size();
    public Iterator getAllIds();
    public void resetDbQMsgs();
}
