package com.bradetec.ws.security.provider;

import com.bradetec.net.http.AccessController;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.DomainTrustManager;
import com.bradetec.ws.security.PasswordTrustManager;

import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import progress.message.broker.Config;

/**
 * Authenticates username tokens and maps signing certificates to users, both against the broker's
 * users (through AccessController).
 */
public class DefaultTrustManager extends PasswordTrustManager implements DomainTrustManager
{
    public Principal authenticate(String user, String password)
    {
        // If either value is missing, there is no login attempt and no user.
        if (user == null || password == null)
        {
            return null;
        }
        return AccessController.getController().authenticate(user, password, null);
    }

    /**
     * The broker keeps only a one-way hash of each password, from which a token's digest cannot
     * be recomputed; so with security enabled a digest password is never accepted. With security
     * disabled every user is accepted, as for plain passwords.
     */
    public Principal authenticate(String user, String passwordDigest, String nonce, String created)
    {
        // nonce and created are not used in either branch.
        if (user == null)
        {
            return null;
        }
        if (Config.ENABLE_SECURITY)
        {
            DebugObjects.getHandlerDebug().debug(
                "DefaultTrustManager: digest passwords cannot be verified against the broker's password hashes, user "
                + user + " refused");
            return null;
        }
        return AccessController.getController().authenticate(user, null, false, null);
    }

    /**
     * The user named by the certificate subject's common name.
     */
    public Principal isTrusted(X509Certificate cert)
    {
        // A subject without a CN, or with an unparsable name, maps to no user.
        String cn = commonName(cert);
        if (cn == null)
        {
            return null;
        }
        // The common name is looked up as a user the same way as a digest-password user, with no
        // password passed.
        return AccessController.getController().authenticate(cn, null, false, null);
    }

    /**
     * LdapName numbers RDNs from the right end of the string, so counting down finds the leftmost
     * CN first. For "CN=svc,OU=x,CN=ca" this gives svc.
     */
    private static String commonName(X509Certificate cert)
    {
        try
        {
            LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
            for (int i = name.size() - 1; i >= 0; i--)
            {
                Rdn rdn = name.getRdn(i);
                // The attribute type is compared ignoring case, so "cn=" matches too.
                if (rdn.getType().equalsIgnoreCase("CN"))
                {
                    return rdn.getValue().toString();
                }
            }
        }
        catch (InvalidNameException e)
        {
            DebugObjects.getHandlerDebug().debug("DefaultTrustManager: bad subject name: " + e.getMessage());
        }
        return null;
    }
}
