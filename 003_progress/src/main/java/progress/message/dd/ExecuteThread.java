/*
 * Each instance starts its own thread as soon as it is built; that thread runs `deleteOld` once on
 * the given connection and prints any database error. Building the object is all a caller does to
 * start a deletion.
 */
package progress.message.dd;

import progress.message.db.EDatabaseException;

class ExecuteThread implements Runnable {
	private Thread mThread = null;
	private NoDupDetectDbConnection mNdConnection;

	ExecuteThread(NoDupDetectDbConnection ndConnection) {
		mNdConnection = ndConnection;

		if (mThread == null) {
	   		mThread = new Thread(this, "Duplicate Transaction Detection cleaner execute thread");
	   		mThread.start();
		}
	}

	public void run() {
		try {
			// Runs on the new thread, so a slow delete does not hold up the thread that created
			// this object.
			mNdConnection.deleteOld();
		} catch(EDatabaseException dbe) {
			dbe.printStackTrace();
		}
	}
}
