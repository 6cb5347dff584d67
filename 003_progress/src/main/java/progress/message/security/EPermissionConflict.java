package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;

/**
 * A permission conflicts with one already held.
 */
public class EPermissionConflict extends ESecuritySemanticsViolation
{
    /**
     * Only the message is kept; the conflicting permissions are not.
     */
    public EPermissionConflict(String msg)
    {
        super(msg);
    }
}
