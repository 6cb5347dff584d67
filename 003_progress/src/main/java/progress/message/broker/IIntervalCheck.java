package progress.message.broker;

/**
 * The methods in this interface are called at regular intervals.
 */
public interface IIntervalCheck
{
	/**
	 * Called at end of interval check.
	 *
	 */
	void onEndInterval();
}
