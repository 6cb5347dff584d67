/*
 * Read-only view of a queue's type, enqueued count, total size and name. It also reports global,
 * clustered and read-exclusive flags and the age of its oldest message.
 */
package progress.message.broker;

public interface IQueueInfo
{
    public abstract int getQueueType();

    public abstract int getTotalEnqueued();

    public abstract long getTotalSize();

    public abstract String getQueueName();

    public abstract boolean isGlobal();

    public abstract boolean isClustered();

    public abstract boolean isReadExclusive();

    public abstract long getOldestMessageAge();
}
