package progress.message.jclient;

/**
 * A bytes message of the client.
 */
public interface BytesMessage extends javax.jms.BytesMessage, Message
{
}
