package progress.message.broker;

/**
 * This interface is used to allow the state of an entity to be changed
 */
public interface IStateController
{
    /**
     * Called when a state change completes successfully
     */
    public void stateChangeComplete(int state);

    /**
     * Called if the attempt to complete a state change fails
     */
    public void stateChangeFailed(Throwable t, int state);
}
