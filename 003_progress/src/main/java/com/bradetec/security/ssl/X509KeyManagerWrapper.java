package com.bradetec.security.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps the key manager that JSSE builds from the key store, so that a configured key alias is
 * chosen instead of letting JSSE pick any key entry. Subclasses decide for which side (client or
 * server) the alias applies; everything else goes to the wrapped key manager.
 */
public abstract class X509KeyManagerWrapper extends X509ExtendedKeyManager
{
    /**
     * setDelegate must be called before use, since every forwarding method reads this field.
     */
    protected X509KeyManager m_delegate;

    /**
     * The key store the delegate was built from. It is read directly for the configured alias.
     */
    protected KeyStore m_keyStore;

    protected String m_keyAlias;

    /**
     * The caller's array is kept, not copied, so clearing it later also clears the password used
     * here.
     */
    protected char[] m_keyPassword;

    protected boolean m_debug = false;

    public void setDelegate(X509KeyManager delegate, KeyStore keyStore)
    {
        m_delegate = delegate;
        m_keyStore = keyStore;
    }

    /**
     * @param alias the key entry to use, or null to let the wrapped manager choose
     * @param keyPassword the password of that entry's key, or null
     */
    public void setKeyAlias(String alias, char[] keyPassword)
    {
        // A blank alias counts as none. Surrounding blanks are trimmed, so " server " selects
        // "server".
        m_keyAlias = (alias != null && alias.trim().length() > 0) ? alias.trim() : null;
        m_keyPassword = keyPassword;
    }

    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    /**
     * @return the configured alias if the key store has a key entry under it whose key type is
     *         one of the given types (any type if none are given), else null
     */
    protected String configuredAlias(String[] keyTypes)
    {
        if (m_keyAlias == null || m_keyStore == null)
        {
            return null;
        }
        try
        {
            if (!m_keyStore.isKeyEntry(m_keyAlias))
            {
                debug("configured alias \"" + m_keyAlias + "\" is not a key entry");
                return null;
            }
            // Without requested types, any key entry under the alias qualifies.
            if (keyTypes == null || keyTypes.length == 0)
            {
                return m_keyAlias;
            }
            java.security.cert.Certificate cert = m_keyStore.getCertificate(m_keyAlias);
            // A key entry without a certificate has type null, which matches no requested type.
            String algorithm = cert == null ? null : cert.getPublicKey().getAlgorithm();
            for (int i = 0; i < keyTypes.length; i++)
            {
                // The type is compared without case to the public key's algorithm, so "rsa"
                // matches an RSA key.
                if (keyTypes[i] != null && keyTypes[i].equalsIgnoreCase(algorithm))
                {
                    return m_keyAlias;
                }
            }
            debug("configured alias \"" + m_keyAlias + "\" has key type " + algorithm + ", not one asked for");
            return null;
        }
        catch (KeyStoreException e)
        {
            // An unreadable store gives null, so callers fall back to the wrapped manager and the
            // handshake is not failed here.
            debug("cannot read the key store: " + e);
            return null;
        }
    }

    protected void debug(String text)
    {
        if (m_debug)
        {
            // Goes to standard output, and only when debugging is on.
            System.out.println(getClass().getName() + ": " + text);
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return m_delegate.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return m_delegate.chooseClientAlias(keyType, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return m_delegate.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return m_delegate.chooseServerAlias(keyType, issuers, socket);
    }

    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        if (m_delegate instanceof X509ExtendedKeyManager)
        {
            return ((X509ExtendedKeyManager) m_delegate).chooseEngineClientAlias(keyType, issuers, engine);
        }
        // A plain X509KeyManager has no engine methods, so it is asked the socket question without
        // a socket.
        return m_delegate.chooseClientAlias(keyType, issuers, null);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        if (m_delegate instanceof X509ExtendedKeyManager)
        {
            return ((X509ExtendedKeyManager) m_delegate).chooseEngineServerAlias(keyType, issuers, engine);
        }
        return m_delegate.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return m_delegate.getCertificateChain(alias);
    }

    /**
     * The key of the configured alias is read with the configured key password when one is set,
     * since the wrapped manager only knows the key store password.
     */
    public PrivateKey getPrivateKey(String alias)
    {
        // Only the configured alias with a key password set is read here. Any other alias, or a
        // failed read, goes to the wrapped manager.
        if (alias != null && alias.equals(m_keyAlias) && m_keyPassword != null && m_keyStore != null)
        {
            try
            {
                return (PrivateKey) m_keyStore.getKey(alias, m_keyPassword);
            }
            catch (Exception e)
            {
                debug("cannot read the key of \"" + alias + "\" with the key password: " + e);
            }
        }
        return m_delegate.getPrivateKey(alias);
    }
}
