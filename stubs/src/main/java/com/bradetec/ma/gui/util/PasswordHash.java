// Stand-in for the management console's PasswordHash (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Hashes a password for storing in a user element.
 */
public final class PasswordHash
{
    private PasswordHash()
    {
    }

    /** The SHA-1 digest of the password's UTF-8 bytes, in Base64. */
    public static String doSHA(String password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
