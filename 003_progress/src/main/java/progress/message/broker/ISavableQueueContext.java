/*
 * Queue context that also supplies the queue message saver.
 */
package progress.message.broker;

public interface ISavableQueueContext extends IQueueContext
{
    public QueueMsgSaver getQueueMsgSaver();
}
