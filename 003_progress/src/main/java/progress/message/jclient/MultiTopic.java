package progress.message.jclient;

/**
 * A topic that publishes to several destinations at once
 * (see DestinationFactory.createMultiTopic).
 */
public interface MultiTopic extends javax.jms.Topic, MultiDestination
{
}
