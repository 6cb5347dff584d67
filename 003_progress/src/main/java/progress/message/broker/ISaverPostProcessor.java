package progress.message.broker;

/**
 * This is a callback for when SaverOps are done at the physical level
 */
public interface ISaverPostProcessor 
{
	/**
	 * Called after the saver ops have finished at the physical level.
	 */
	public void doPostProcessing() throws InterruptedException;
}
