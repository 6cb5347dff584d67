/*
 * Builds a BaseQueue from an int queue type code, a queue name and a thread hash value.
 */
package progress.message.broker;

public interface IQueueFactory
{
	public BaseQueue createQueue(int queueType, String queueName, int threadHash);
}
