package progress.message.broker;

/**
 * Implementations of this interface can listen to and initiate changes
 * of other entities which support this interface.  State changes occur in two
 * phases:
 * <ul>
 * <li> prepare the other entity for the change by calling stateChanging()
 * <li> complete the pending state change on the other entity by optionally
 *      calling the pending entity's setState() method
 * </ul>
 */
public interface IStateListener
{
    /**
     * This method indicates that the state is going to change shortly, but
     * not right now.  This allows any startup processing to occur, or
     * if the state can still be rejected, allows the state to be rolled
     * back to a rejecting state such as NOT_ACCEPTING, etc.  This would
     * be called before doing a state change.
     *
     * @param state The state that the other entity should be ready to
     *        change to in the near future.  No actual changes to that
     *        state may occur until setState() is called.
     */
    public void stateChanging(int state);

    /**
     * This method actually changes the state of the other entity if a
     * state change is needed.
     *
     * @param state The new state of the other entity
     *
     * NOTE: this method may take time to complete
     */
    public void stateChanged(int state) throws Exception;
}
