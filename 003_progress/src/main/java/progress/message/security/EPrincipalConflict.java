package progress.message.security;

import progress.message.client.ESecurityGeneralException;

/**
 * The name is already used by a principal of another kind or domain.
 */
public class EPrincipalConflict extends ESecurityGeneralException
{
    /**
     * Only the message is kept; the conflicting principal is not.
     */
    public EPrincipalConflict(String msg)
    {
        super(msg);
    }
}
