package progress.message.broker;

import java.util.Enumeration;

/**
 * Internal brokering interface common to PubSend and QueueDelivery to 
 * dispatch RmPubGram(s) or QueueDestinations respectively.
 * This interface is used to maintain a list of dispatchables to 
 * dispatch from where each PubSend/QueueDelivery object can remove messages as they dispatch.
 * This interface is arranged to maintain a dispatch list, but have the
 * ability to ignore it, and to monitor the to-be-dispatched size - whether
 * it uses the list or not.
 * @see PubSend
 * @see QueueDelivery
 */

interface IDispatchList {

    /**
     * Add the object to the dispatch list. Must be atomic to the
     * getDispatchListEnum() call.
     * @return Returns "false" if it is not added for any reason, 
     *         "true" if it is added to dispatch from the list
     * @param obj Object (dispatchable element) to be added
     */
    public boolean addDispatchable(Object obj);

    /**
     * Retrieve the list of objects queued for dispatch.
     * Must be an enumeration because the size of the list changes
     *   depending on dispatch progress. 
     * Must be atomic to the addDispatchable to keep track of the
     * dispatchable set accurately on retrieval.
     * @return Returns the enumeration of the dispatch list
     */
    public Enumeration getDispatchListEnum();

    /**
     * Get the number of dispatchables to go. When a dispatchable is 
     * removed from the list or out of pending status (in UseQ), pending
     * size is decremented. Note: QueueDelivery Q size decrement is done
     * outside of the Q lock so is not tagged to queue removal.
     * Must be atomic to the addDispatchable().
     * This is used for queue drain on disconnect to know how
     * many queue dispatchables are left to dispatch.
     * @return number to go, anywhere from 0 to all currently registered
     */
    public int getPendingSize();
}
