package com.bradetec.blackbird.http.client;

/**
 * Supplies the user name and password an HTTP client authenticates with
 * (basic authentication), to a server or a proxy.
 */
public interface IHTTPCredentialsProvider
{
    /** The user name, or null when there are no credentials. */
    public String getUserName();

    /**
     * May be null; it is then sent as an empty password.
     */
    public String getPassword();
}
