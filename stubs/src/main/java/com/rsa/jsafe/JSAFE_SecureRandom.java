// Stand-in for the crypto toolkit's JSAFE_SecureRandom (outside code we do not have).
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * A random number generator, on the JDK's SecureRandom.
 */
public class JSAFE_SecureRandom
{
    private final SecureRandom m_random = new SecureRandom();

    /** Seeds the generator from the system's entropy source. */
    public void autoseed()
    {
        m_random.setSeed(SecureRandom.getSeed(32));
    }
}
