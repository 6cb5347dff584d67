package progress.message.jimpl;

/**
 * Called by a session just before it hands a message to a MessageListener.
 */
public interface IBeforeDeliveryListener
{
    /**
     * Receives the session and the message before its listener sees it.
     */
    public void beforeDelivery(Session session, Message message);
}
