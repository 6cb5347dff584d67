// Stand-in for the crypto toolkit's CertJUtils (outside code we do not have).
package com.rsa.certj;

import java.util.Arrays;

/**
 * Helpers for toolkit users.
 */
public final class CertJUtils
{
    private CertJUtils()
    {
    }

    /** True when both arrays hold the same bytes (or both are null). */
    public static boolean byteArraysEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }
}
