/*
 * Declares a single-method callback that accepts one log line.
 */
package progress.message.dbsc.pse;

public interface ILog {
	public void logln(String msg);
}
