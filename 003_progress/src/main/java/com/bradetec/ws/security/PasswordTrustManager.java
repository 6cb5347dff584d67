package com.bradetec.ws.security;

import java.security.Principal;

/**
 * Authenticates the user of a username token.
 */
public abstract class PasswordTrustManager extends TrustManager
{
    /**
     * Authenticates a user by plain password.
     *
     * @return the authenticated user, or null
     */
    public abstract Principal authenticate(String user, String password);

    /**
     * Authenticates a user by password digest: Base64(SHA-1(nonce + created + password)), with
     * the nonce Base64-encoded as it appears in the token.
     *
     * @return the authenticated user, or null
     */
    public abstract Principal authenticate(String user, String passwordDigest, String nonce, String created);
}
