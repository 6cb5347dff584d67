package progress.message.jclient;

/**
 * A queue receiver of the client. It fetches messages from the broker ahead
 * of the application, a prefetch count at a time, and asks for more when the
 * buffered count falls to the prefetch threshold.
 */
public interface QueueReceiver extends javax.jms.QueueReceiver, MessageConsumer
{
    public void setPrefetchCount(int count) throws javax.jms.JMSException;

    public int getPrefetchCount();

    /**
     * With a prefetch count of 10 and a threshold of 2, the next batch is requested when 2
     * messages remain buffered.
     */
    public void setPrefetchThreshold(int threshold) throws javax.jms.JMSException;

    public int getPrefetchThreshold();
}
