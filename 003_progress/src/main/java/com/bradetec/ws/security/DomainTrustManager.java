package com.bradetec.ws.security;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Maps a trusted certificate to a user of the broker's security domain.
 */
public interface DomainTrustManager
{
    /**
     * @return the user the certificate stands for, or null if it stands for none
     */
    public Principal isTrusted(X509Certificate cert);
}
