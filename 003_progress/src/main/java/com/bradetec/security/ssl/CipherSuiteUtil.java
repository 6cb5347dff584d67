package com.bradetec.security.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the cipher suite names of the older SSL toolkit configuration ("RSA_With_RC4_SHA" and
 * the like) to the JSSE names of the same suites.
 */
public class CipherSuiteUtil
{
    /**
     * Keys are the older names in upper case, so lookups ignore case. Values are the JSSE names.
     */
    private static final Map s_rsaToJsse = new HashMap();

    static
    {
        put("RSA_With_Null_MD5", "SSL_RSA_WITH_NULL_MD5");
        put("RSA_With_Null_SHA", "SSL_RSA_WITH_NULL_SHA");
        put("RSA_With_RC4_MD5", "SSL_RSA_WITH_RC4_128_MD5");
        put("RSA_With_RC4_SHA", "SSL_RSA_WITH_RC4_128_SHA");
        put("RSA_With_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA");
        put("RSA_With_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        put("RSA_Export_With_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        put("RSA_Export_With_DES_40_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        put("RSA_With_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA");
        put("RSA_With_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA");
        put("DHE_RSA_With_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA");
        put("DHE_RSA_With_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        put("DHE_DSS_With_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA");
        put("DHE_DSS_With_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        put("DHE_RSA_With_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        put("DHE_RSA_With_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        put("DHE_DSS_With_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        put("DHE_DSS_With_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
    }

    private static void put(String rsaName, String jsseName)
    {
        // Upper-casing here pairs with the upper-cased lookup. Two older names that differ only in
        // case would overwrite each other.
        s_rsaToJsse.put(rsaName.toUpperCase(), jsseName);
    }

    private CipherSuiteUtil()
    {
    }

    /**
     * @return the JSSE name of the suite, compared without case, or null if the name is not one
     *         of the older toolkit's names
     */
    public static String getJSSECipherSuiteFromRSA(String rsaName)
    {
        if (rsaName == null)
        {
            return null;
        }
        // Surrounding blanks are trimmed, so " rsa_with_rc4_sha " gives SSL_RSA_WITH_RC4_128_SHA.
        // A name already in JSSE form gives null.
        return (String) s_rsaToJsse.get(rsaName.trim().toUpperCase());
    }
}
