/*
 * Receives each event read from the log with its positions, then the log's tail.
 */
package progress.message.broker;

interface LogReadListener {

	void onLogEventRead(LogEvent evt, long beginLoc, long endLoc);

	void onEndLog(long tail);
}
