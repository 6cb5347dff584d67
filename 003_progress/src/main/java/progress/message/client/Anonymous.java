package progress.message.client;

import java.security.Principal;

/**
 * The principal of a user who gives no name; connections refuse it.
 */
public class Anonymous implements Principal
{
    public String getName()
    {
        // The name is fixed, so every instance reports the same one, and toString returns it too.
        return "Anonymous";
    }

    public String toString()
    {
        return getName();
    }
}
