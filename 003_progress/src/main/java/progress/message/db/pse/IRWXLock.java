/*
 * Declares a lock with read, update and exclusive modes. Read and update modes can be acquired
 * interruptibly, and hasUpdateLock reports whether update mode is held.
 */
package progress.message.db.pse;

public interface IRWXLock {

	public void acquireReadLock();

	public void acquireReadLock(boolean isInterruptible)
			throws InterruptedException;

	public void acquireUpdateLock();

	public void acquireUpdateLock(boolean isInterruptible)
			throws InterruptedException;

	public void acquireExclusiveLock();

	public void releaseReadLock();

	public void releaseUpdateLock();

	public void releaseExclusiveLock();

	public boolean hasUpdateLock();

}
