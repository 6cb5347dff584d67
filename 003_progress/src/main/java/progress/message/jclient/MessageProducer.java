package progress.message.jclient;

/**
 * A message producer of the client.
 */
public interface MessageProducer extends javax.jms.MessageProducer
{
}
