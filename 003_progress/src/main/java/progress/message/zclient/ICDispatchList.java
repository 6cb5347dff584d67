package progress.message.zclient;

/**
 * The objects (connection infos) a sender visits in turn to send their
 * queued messages.
 */
public interface ICDispatchList
{
    /** Adds an object to visit; @return true if it was added or is there already */
    boolean addDispatchable(IDispatchable obj);

    void remove(IDispatchable obj);

    void removeAll();

    /** @return the first object to visit in a new round; null if there is none */
    IDispatchable startDispatch();

    /**
     * @param last       the object just visited
     * @param reenqueue  true if last still has work and is to be visited again
     * @return the next object to visit; null when the round is over
     */
    IDispatchable getNextDispatchable(IDispatchable last, boolean reenqueue);
}
