/*
 * Starts a background thread as soon as it is constructed. On each pass the thread starts an
 * `ExecuteThread` that deletes old rows through the shared connection, then sleeps for the
 * interval. `finish` sets a flag and interrupts the sleep, and the loop then runs one last
 * deletion before it exits.
 */
package progress.message.dd;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;

public
final class Cleaner
{
	private long mInterval;
	private Thread mThread;
	private boolean mFinish = false;
	private NoDupDetectDbConnection mNdConnection;

	public Cleaner(long interval) throws EDatabaseException, EGeneralException {
		mInterval = interval;
		mNdConnection = NoDupDetectDb.getConnection();

		Runnable r = new Runnable() {
			public void run() {
				while (mThread != null) {
					new ExecuteThread(mNdConnection);
					try {
						// The interval is in seconds, e.g. 86400 gives a sleep of 86,400,000 ms.
						Thread.sleep(mInterval * 1000);
					} catch (InterruptedException ie) {
					}

					if (mFinish) {
						// clean up everything before exit the thread
						new ExecuteThread(mNdConnection);
						break;
					}
				}
			}
		};
		
		mThread = new Thread(r, "Duplicate Transaction Detection cleaner thread");
		mThread.start();
	}

	public synchronized void finish() {
		mFinish = true;
		// The interrupt ends the sleep at once, so the loop sees the flag without waiting out a
		// full interval.
		mThread.interrupt();
	}
}
