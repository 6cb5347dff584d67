package progress.message.client;

/**
 * The operation violates the security policy.
 */
public class ESecurityPolicyViolation extends ESecurityGeneralException
{
    /**
     * Id 132 is inherited by every EUnauthorized subclass, since none adds an id of its own.
     */
    private static final int ERROR_ID = 132;

    public ESecurityPolicyViolation()
    {
        super(ERROR_ID);
    }

    public ESecurityPolicyViolation(String msg)
    {
        super(ERROR_ID, msg);
    }
}
