package progress.message.client;

/**
 * The http node is not authorized.
 */
public class EUnauthorizedHttpNode extends ESecurityPolicyViolation
{
    /**
     * Carries id 132 from ESecurityPolicyViolation; only the class distinguishes it.
     */
    public EUnauthorizedHttpNode(String msg)
    {
        super(msg);
    }
}
