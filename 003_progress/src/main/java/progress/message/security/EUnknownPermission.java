package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;

/**
 * A permission that is not defined was given.
 */
public class EUnknownPermission extends ESecuritySemanticsViolation
{
    /**
     * Used when no message is given; the permission is not kept.
     */
    public EUnknownPermission()
    {
        super();
    }

    public EUnknownPermission(String msg)
    {
        super(msg);
    }
}
