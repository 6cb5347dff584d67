package progress.message.client;

import java.security.Principal;

/**
 * A user name with its password (and, for a login SPI, the SPI object that
 * transforms the password).
 */
public class Credentials implements Principal
{
    private final String m_name;
    private final String m_password;
    private final Object m_loginSPI;

    public Credentials(String name, String password, Object loginSPI)
    {
        m_name = name;
        m_password = password;
        m_loginSPI = loginSPI;
    }

    public Credentials(String name, String password)
    {
        this(name, password, null);
    }

    public String getName()
    {
        return m_name;
    }

    public String getPassword()
    {
        return m_password;
    }

    /** @return the login SPI given, null if none */
    public Object getLoginSPI()
    {
        return m_loginSPI;
    }

    /**
     * Only the name is compared. The password and login SPI play no part in equality.
     */
    public boolean equals(Object o)
    {
        return (o instanceof Credentials) && m_name != null && m_name.equals(((Credentials) o).m_name);
    }

    /**
     * Matches equals by hashing the name alone, giving 0 when it is null.
     */
    public int hashCode()
    {
        return (m_name == null) ? 0 : m_name.hashCode();
    }

    public String toString()
    {
        // Only the name is printed; the password is left out of the text.
        return "Credentials[" + m_name + "]";
    }
}
