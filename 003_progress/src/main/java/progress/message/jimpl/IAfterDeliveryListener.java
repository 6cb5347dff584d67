package progress.message.jimpl;

/**
 * Called by a session just after its MessageListener returned.
 */
public interface IAfterDeliveryListener
{
    /**
     * Receives the session and the message its listener has just processed.
     */
    public void afterDelivery(Session session, Message message);
}
