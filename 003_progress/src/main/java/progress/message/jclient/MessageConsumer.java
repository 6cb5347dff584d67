package progress.message.jclient;

/**
 * A message consumer of the client.
 */
public interface MessageConsumer extends javax.jms.MessageConsumer
{
}
