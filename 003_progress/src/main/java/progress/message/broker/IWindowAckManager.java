/*
 * Windowed ack callbacks: transacted message received, window ack sent, and the ack of that ack
 * received.
 */
package progress.message.broker;

/**
 * Windowed ack management interface.
 */
public interface IWindowAckManager
{
	public void receivedTxnMsg(int size_KB, long timestamp_microdelta);

	public void sendWindowAck(int wsize, long bk_rate, long[] input_rate);

	/**
	 * The round-trip delay is passed in milliseconds and the rates as longs.
	 */
	public void receivedWindowAckAck(int round_trip_delay_ms,
										  long bk_rate, long input_rate);
}
