package progress.message.client;

import java.security.Principal;

/**
 * A principal known only by its user name (no credentials).
 */
public class Username implements Principal
{
    /**
     * The name is kept as given, so a null name gives null from getName and toString.
     */
    private final String m_name;

    public Username(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
