package progress.message.broker;

/**
 * An object checked for timeout against a wall-clock expiration time.
 */
public interface IMonitoredObject
{
	/**
	 * Returns the time after which timeOutExpired() should be called
	 * 
	 * @return time (see System.currentTimeMillis)
	 */
	public long getExpirationTime();

	/**
	 * Invoked when timer entry expires
	 */
	public void timeOutExpired() throws InterruptedException;
}
