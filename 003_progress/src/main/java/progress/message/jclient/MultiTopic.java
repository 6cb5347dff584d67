package progress.message.jclient;

/**
 * A topic that publishes to several destinations at once
 * (see DestinationFactory.createMultiTopic).
 */
public interface MultiTopic extends javax.jms.Topic, MultiDestination
{
    /**
     * @return the name of the multi topic, which lists its members' names;
     *         it is always known, so this does not throw
     */
    String getTopicName();
}
