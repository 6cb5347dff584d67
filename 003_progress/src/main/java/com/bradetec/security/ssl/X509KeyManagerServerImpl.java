package com.bradetec.security.ssl;

import java.net.Socket;
import java.security.Principal;

import javax.net.ssl.SSLEngine;

/**
 * The key manager of the broker's SSL server sockets: presents the key entry of the configured
 * server alias, if there is one that fits.
 */
public class X509KeyManagerServerImpl extends X509KeyManagerWrapper
{
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        // JSSE asks for one key type at a time, so it is wrapped in a one-element array. Issuers
        // are not checked for the configured alias.
        String alias = configuredAlias(new String[] { keyType });
        if (alias != null)
        {
            debug("server alias chosen: " + alias);
            return alias;
        }
        return super.chooseServerAlias(keyType, issuers, socket);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        // Connections run through an SSLEngine follow the same rule.
        String alias = configuredAlias(new String[] { keyType });
        if (alias != null)
        {
            debug("server alias chosen: " + alias);
            return alias;
        }
        return super.chooseEngineServerAlias(keyType, issuers, engine);
    }
}
