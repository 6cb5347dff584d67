package progress.message.broker;

/**
 *  Interface for a centralized Recycler.
 */
public interface IRecycler
{

    /**
     * Method to recycle an object back to its original thread collocated
     * Recycler.
     *
     * @param obj the object to recycle
     * @param type the type of object to recycle.
     */
    public void recycle(Object obj, int type);

    /**
     * Method to reuse an object from the collocated Recycler of the caller's
     * thread.
     *
     * @param type the type of object to reuse
     *
     * @return the recycled object if available in the collocated Recycler,
     * null otherwise.
     */
    public Object reuse(int type);
}
