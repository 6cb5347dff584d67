package progress.message.security;

import progress.message.client.ESecurityGeneralException;

/**
 * A principal of that name already exists.
 */
public class EPrincipalExists extends ESecurityGeneralException
{
    /**
     * Only the message is kept; the existing principal is not.
     */
    public EPrincipalExists(String msg)
    {
        super(msg);
    }
}
