/*
 * Authenticates users for the HTTP layer through one shared instance that is created lazily. When
 * security is disabled in the broker Config, no user store is loaded and every call succeeds with
 * an empty password, using the request name, else the certificate common name, else ANONYMOUS.
 * When security is enabled, users come from the agent registrar. They are looked up by name, or
 * for certificate-only logins by the certificate's common name, and the password is checked unless
 * the caller waives it.
 */
package com.bradetec.net.http;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;

public class AccessController
{
    private static Object _sync = new Object();
    /**
     * Declared volatile so that threads which skip the synchronized block in getController's
     * double-checked lock still see a fully built instance.
     */
    private static volatile AccessController s_controller = null;
    
    /**
     * Null exactly when security was disabled at construction; authenticate uses this to choose
     * its path.
     */
    private IUser m_secdb = null;

    private AccessController()
    {
        if (Config.ENABLE_SECURITY)
        {
            m_secdb = AgentRegistrar.getAgentRegistrar();
        }
    }
    
    public static AccessController getController()
    {
        if (s_controller == null)
        {
            synchronized ( _sync )
            {
                if (s_controller == null)
                    s_controller = new AccessController();
            }
        }
        
        return s_controller;
    }

    /**
     * This overload always demands a password for named users.
     */
    public ProgressPasswordUser authenticate(final String name, final String password, final X509Certificate cert)
    {
        boolean passwordRequired = true;
        return authenticate( name, password, passwordRequired, cert );
    }

    /**
     * Any failed check returns null. Dots in the name become $ before lookup, so "sales.app" is
     * looked up as "sales$app".
     */
    public ProgressPasswordUser authenticate(final String nameParam, final String password,
                                                    final boolean passwordRequired, final X509Certificate cert)
    {
        String name = nameParam;
        if (name != null)
            name = name.replace('.','$');   // dots are not allowed so change to $
        
        ProgressPasswordUser user = null;
        String cn = null;
        
        // if no security, then just return name with "" password
        if (m_secdb == null)
        {
            if (name != null)
                return new ProgressPasswordUser( name, "" );
            else if (cert != null)
            {
                // A SecurityException here just leaves cn null, so the call falls through to
                // ANONYMOUS.
                try
                {
                    cn = cert.getSubjectCommonName();
                }
                catch (SecurityException se) {
                        
                }
                if ((cn != null) && (!cn.equals("")))
                    return new ProgressPasswordUser( cn, "" );
            }
            
            return new ProgressPasswordUser( "ANONYMOUS", "" );            		
        }
            
        // name/pass authentication required?
        if ((name == null) || name.equals("AUTHENTICATED"))
        {
            // name would be "AUTHENTICATED" when auth=all
            // was specified in the client's bridge agent addr
            if (cert == null)
                return null;
            // This path is reached for a null name or AUTHENTICATED. The certificate's common
            // name, with dots turned to $, replaces the name, and a missing certificate or
            // unreadable common name returns null.
            try
            {
                cn = cert.getSubjectCommonName();
            }
            catch (SecurityException se) {
                    
            }
            if (cn == null)
                return null;
            cn = cn.replace('.','$');   // dots are not allowed so change to $
            if ((user = m_secdb.getUser( cn )) != null)
                return user;
            return null; 
        }
        // With the password waived, existence in the user store is enough.
        if (!passwordRequired)
        {
            user = m_secdb.getUser( name );
            return user;
        }
        if (password == null)
            return null;
        user = m_secdb.getUser( name );
        if (user == null)
            return null;
        return user.authenticate( password ) ? user : null;
    }

    
}
