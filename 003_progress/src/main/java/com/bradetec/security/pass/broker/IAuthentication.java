package com.bradetec.security.pass.broker;

import com.bradetec.security.pass.client.IPasswordUser;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Broker side authentication SPI. The broker configures it with
 * {@link #setConfigInfo}, calls {@link #init} and then authenticates each
 * connecting user.
 */
public interface IAuthentication
{
    public void setConfigInfo(HashMap configuration);

    public void init() throws ConnectionException;

    /** Whether the client has to send its credentials to the broker. */
    public boolean aquireClientCredentials();

    /** Authenticates the user and returns its groups. */
    public String[] authenticate(String username, byte[] credentials)
        throws ConnectionException, UnauthenticatedException;

    /** Authenticates the user, possibly by its certificate chain. */
    public IPasswordUser authenticate(String username, byte[] credentials, X509Certificate[] clientCertificateChain)
        throws ConnectionException, UnauthenticatedException;

    public void setSecurityCache(IBrokerSecurityCache securityCache);

    /** Reloads the information of the given users. */
    public IPasswordUser[] updateUserInfo(String[] users) throws ConnectionException;
}
