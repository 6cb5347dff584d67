package progress.message.broker;

/**
 * Tracks a usage count per client context uid and notifies registered handlers.
 * INVALID_COUNT_CHANGE is 0x80000000, the most negative int. It can never be mistaken for
 * COUNT_CHANGE (1), so callers compare against the constants rather than test the sign or treat
 * the result as a count. The current count itself comes from getCurrentClientContextUsage.
 * removeEventHandlers leaves the tracker empty, with no handler registered and no uid tracked.
 */
public interface IClientContextTracker {

    /**
     * Value returned to indicate that no changes were made
     */
    public static final int INVALID_COUNT_CHANGE = 0x80000000;
    
    /**
     * Value returned to indicate that a change was made.
     */
    public static final int COUNT_CHANGE = 0x1;
    
	/**
	 * This method decreases the number of uses for a client context
	 * given an uid. 
	 * 
	 * @param uid, the uid for the client context
	 * @return int, one instance of INVALID_COUNT_CHANGE or COUNT_CHANGE.
	 */
	public int decreseClientContextUsageCount(String uid);
	
	/**
	 * This method returns a list of all the cc uids tracker by this tracker
	 * @return String[], the list of cc uids tracked.
	 */
	public String[] getAllClientContextUids();
	
	/**
	 * This method returns a list with all the EventHandlers' ids registered
	 * @return String[], a list of event handler ids.
	 */
	public String[] getAllEventHandlerIDs();
	
	/**
	 * This method returns a list with all the IEventHandlers registered
	 * @return IClientContextEventHandler[], a list of event handlers.
	 */
	public IClientContextEventHandler[] getAllEventHandlers();
	
	
	/**
	 * This method get the current usage count for a client context 
	 * @param uid, the uid for the client context
	 * @return int, the number of uses for the client context identifyed 
	 * by the uid specified.
	 */
	public int getCurrentClientContextUsage(String uid);
	
	/**
	 * This method increases the number of uses for a client context
	 * given an uid. 
	 * 
	 * @param uid, the uid for the client context
	 * @return int, one instance of INVALID_COUNT_CHANGE or COUNT_CHANGE.
	 */
	public int increaseClientContextUsageCount(String uid);
	
	/**
	 * This method checks if a client context is tracked on this tracker
	 * given it's uid.
	 * @param uid, the client context uid
	 * @return boolean, true if tracked otherwise false.
	 */
	public boolean isClientContextTracked(String uid);
	
	/**
	 * This method checks if the given event handler is already registered.
	 * @param eventHandlerId handler id
	 * @return true if registered otherwise false.
	 */
	public boolean isEventHandlerIdInUse(String eventHandlerId);
	
	/**
	 * Registers an event handler for notification when cc event happen in this
	 * tracker.
	 * @param eventHandlerId, event handler id passed to the tracker methods.
	 * @param eventHandler, the event handler to be register.
	 */
	public void registerEventHandler(String eventHandlerId, IClientContextEventHandler eventHandler);
	
	/**
	 * This methods removes all event handlers from this tracker. All cc are untracked.
	 * Calling this method should set the current state of the tracker to empty.
	 *
	 */
	public void removeEventHandlers();
	
	/**
	 * Unregister event handler with id specified. If not found do nothing.
	 * @param eventHandlerId the handler id to be removed.
	 */
	public void unRegisterEventHandler(String eventHandlerId);
}
