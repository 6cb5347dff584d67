package progress.message.client;

/**
 * The client may not receive from the queue.
 */
public class EUnauthorizedToReceiveFromQueue extends ESecurityPolicyViolation
{
    /**
     * Carries id 132 from ESecurityPolicyViolation; only the class distinguishes it.
     */
    public EUnauthorizedToReceiveFromQueue(String msg)
    {
        super(msg);
    }
}
