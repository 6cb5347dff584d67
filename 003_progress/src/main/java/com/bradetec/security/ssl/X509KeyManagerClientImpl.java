package com.bradetec.security.ssl;

import java.net.Socket;
import java.security.Principal;

import javax.net.ssl.SSLEngine;

/**
 * The key manager of SSL client sockets: when the server asks for a client certificate,
 * presents the key entry of the configured client alias, if there is one that fits.
 */
public class X509KeyManagerClientImpl extends X509KeyManagerWrapper
{
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // The configured alias wins whatever issuers the server accepts. The wrapped manager
        // chooses only when that alias is not a key entry of a requested type.
        String alias = configuredAlias(keyType);
        if (alias != null)
        {
            debug("client alias chosen: " + alias);
            return alias;
        }
        return super.chooseClientAlias(keyType, issuers, socket);
    }

    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        // Connections run through an SSLEngine follow the same rule.
        String alias = configuredAlias(keyType);
        if (alias != null)
        {
            debug("client alias chosen: " + alias);
            return alias;
        }
        return super.chooseEngineClientAlias(keyType, issuers, engine);
    }
}
