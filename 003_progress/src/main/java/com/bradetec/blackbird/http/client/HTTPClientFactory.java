package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.impl.client.HTTPClient;

/**
 * Creates HTTP clients and credentials providers.
 */
public final class HTTPClientFactory
{
    /** Provider without credentials: nothing is authenticated. */
    private static final IHTTPCredentialsProvider NO_CREDENTIALS = new BasicCredentials(null, null);

    /**
     * Static factory only.
     */
    private HTTPClientFactory()
    {
    }

    /**
     * A client for the server (host and port) of the configuration.
     */
    public static IHTTPClient createHTTPClient(INetworkLinkConfig config) throws EEvsIOException
    {
        // Throws when the configuration has no host or a port of zero or less.
        return new HTTPClient(config);
    }

    /**
     * Basic authentication with the given user name and password.
     */
    public static IHTTPCredentialsProvider createCredentialsProvider(String userName, String password)
    {
        return new BasicCredentials(userName, password);
    }

    /**
     * The provider used when none is configured: no credentials.
     */
    public static IHTTPCredentialsProvider getDefaultCredentialsProvider()
    {
        return NO_CREDENTIALS;
    }

    /**
     * Holder of fixed values; a null user name means no credentials, and the client then sends no
     * authorization header.
     */
    private static final class BasicCredentials implements IHTTPCredentialsProvider
    {
        private final String m_user;
        private final String m_password;

        BasicCredentials(String user, String password)
        {
            m_user = user;
            m_password = password;
        }

        public String getUserName()
        {
            return m_user;
        }

        public String getPassword()
        {
            return m_password;
        }

        public String toString()
        {
            // The text names only the user; the password is left out.
            return m_user == null ? "no credentials" : "credentials of " + m_user;
        }
    }
}
