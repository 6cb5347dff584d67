package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The process's one source of secure random numbers (tracking numbers,
 * challenges, master secrets).
 */
public class ProgressSecureRandom
{
    private static volatile SecureRandom s_random;

    private ProgressSecureRandom()
    {
    }

    public static SecureRandom theSecureRandom()
    {
        SecureRandom r = s_random;
        // Only one instance is ever made. The volatile field and the second check under the class
        // lock make sure that a thread sees either null or a fully built instance.
        if (r == null)
        {
            synchronized (ProgressSecureRandom.class)
            {
                if (s_random == null)
                    s_random = new SecureRandom();
                r = s_random;
            }
        }
        return r;
    }
}
