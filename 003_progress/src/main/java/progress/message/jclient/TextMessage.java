package progress.message.jclient;

/**
 * A text message of the client.
 */
public interface TextMessage extends javax.jms.TextMessage, Message
{
}
