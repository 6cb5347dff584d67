package progress.message.client;

/**
 * The destination may not be overridden.
 */
public class EUnauthorizedOverrideDestination extends ESecurityPolicyViolation
{
    /**
     * Carries id 132 from ESecurityPolicyViolation; only the class distinguishes it.
     */
    public EUnauthorizedOverrideDestination(String msg)
    {
        super(msg);
    }
}
