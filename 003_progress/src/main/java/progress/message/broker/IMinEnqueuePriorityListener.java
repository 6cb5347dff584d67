/*
 * Callback signalled when a minimum enqueue priority changes; no value is passed with it.
 */
package progress.message.broker;

public interface IMinEnqueuePriorityListener
{
	public void notifyMinEnqueuePriorityChange();
}
