package progress.message.client;

/**
 * The client is not authorized for the operation.
 */
public class EUnauthorizedClient extends ESecurityPolicyViolation
{
    /**
     * Carries id 132 from ESecurityPolicyViolation with the generic STR004 text.
     */
    public EUnauthorizedClient()
    {
        super();
    }

    public EUnauthorizedClient(String msg)
    {
        super(msg);
    }
}
