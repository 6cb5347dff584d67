/*
 * Callback given the name of a temporary queue that was deleted.
 */
package progress.message.broker;

public interface ITempQueueDeleteListener
{
    public void queueDeleted(String qname);
}
