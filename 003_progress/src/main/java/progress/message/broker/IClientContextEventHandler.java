package progress.message.broker;

/**
 * Callbacks for the creation, usage count changes and removal of a client context, each identified
 * by uid. Handlers are registered with an IClientContextTracker under an id.
 */
public interface IClientContextEventHandler {

	/**
	 * 
	 * @return String the event handler id.
	 */
	String getEventHandlerId();
	
	/**
	 * Method called when a ClientContext is created
	 * @param uid
	 */
	void onCreation(String uid);
	
	/**
	 * Method called when a ClientContext usage count is decreased
	 * @param uid
	 */
	void onDecrement(String uid);
	
	/**
	 * Method called when a ClientContext usage count is increased
	 * @param uid
	 */
	void onIncrement(String uid);
	
	/**
	 * Method called when a ClientContext is removed
	 * @param uid
	 */
	void onRemoval(String uid);
	
	/**
	 * Set the handler id
	 * @param eventHandlerId
	 */
	void setEventHandlerId(String eventHandlerId);
	
	/**
	 * this is a special event handler id to allow passing of a client context handler
	 * in a property, for instance.
	 */
	public static final String ID_PASS_CC_HANDLER = "ID_PASS_CC_HANDLER";
}
