/*
 * Implements directory-backed management. connect reads and validates the configuration, then
 * opens one connection for users and one for groups with the same credentials and security
 * settings. All users are fetched once through the provider and cached by RDN. getGroups fills
 * that cache first and hands it, along with both connections, to the provider. connect and
 * disconnect clear the cache. Single lookups are unsupported and notification listeners are not
 * registered, so connect must run before getUsers or getGroups.
 */
package com.bradetec.pso.pass.mf.mgmtspi;

import com.bradetec.pso.pass.jndi.Connection;
import com.bradetec.pso.pass.jndi.JNDICommon;
import com.bradetec.pso.pass.jndi.JNDIPasswordUser;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.ConnectionException;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;
import com.bradetec.security.pass.mf.INotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Management SPI backed by a JNDI directory.
 */
public final class JNDIManagement extends JNDICommon implements IManagement {
    
    private static final Logger LOGGER = Logger.getLogger(JNDIManagement.class.getName());

    /**
     * Recently retrieved users (all). 
     */
    private Map allUsersCache_;
    
    /**
     * Used for user searches and also passed to the provider when groups are resolved.
     */
    private Connection userCtx_;
    private Connection groupCtx_;
    
    public JNDIManagement() {
        super();
        LOGGER.finest("Management.<init> called.");
    }
    
    /**
     * @see com.bradetec.security.pass.mf.IManagement#connect(java.util.HashMap)
     */
    public void connect(final HashMap _configuration) throws ConnectionException {
        LOGGER.entering("Management", "connect");
        // The configuration is validated before any connection is opened, so an invalid
        // configuration never reaches the directory.
        configure(_configuration);
        validateConfiguration();

        try {
            // A NamingException from either connection is wrapped into a ConnectionException that
            // carries the message and explanation, with the original exception as its cause.
            userCtx_ = new Connection(getSecurityPrincipal(), getSecurityCredentials(), getUserProvider(), getSecurityProtocol(), getStartTlsExtension(), 
                getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
            groupCtx_ = new Connection(getSecurityPrincipal(), getSecurityCredentials(), getGroupProvider(), getSecurityProtocol(), getStartTlsExtension(), 
                getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
        } catch (NamingException e) {
            ConnectionException ce = new ConnectionException("Failed to connect. Caused by " + e.getMessage() + ";" + e.getExplanation());
            ce.initCause(e);
            LOGGER.throwing("Management", "connect", ce);
            throw ce;
        }
        
        // Clearing the cache after a successful connect means users from an earlier connection are
        // not returned.
        allUsersCache_ = null;
        LOGGER.exiting("Management", "connect");
    }
    
    /**
     * @see com.bradetec.security.pass.mf.IManagement#disconnect()
     */
    public void disconnect() {
    	reset();
    	allUsersCache_ = null;
    	// The null checks let disconnect run even when connect never succeeded.
    	if (null != userCtx_)
    	{
    		userCtx_.close();
    	}
		if (null != groupCtx_)
		{
	    	groupCtx_.close();
		}
    }

    /**
     * @see com.bradetec.security.pass.mf.IManagement#getGroup(java.lang.String)
     */
    public IGroup getGroup(final String id) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @see com.bradetec.security.pass.mf.IManagement#getGroups()
     */
    public IGroup[] getGroups() throws ConnectionException {
        LOGGER.entering("Management", "getGroups");
        try {
            // The provider receives allUsersCache_, so the cache is built first; any failure there
            // surfaces as the ConnectionException thrown by getUsers.
            populateUsersCache();
            try {
            	return getProvider().getGroupsForManagement(userCtx_, groupCtx_, allUsersCache_, getGroupRestrictions());
			} catch (NamingException ne) {
	            ConnectionException ce = new ConnectionException("Failed to retrieve all groups.");
	            ce.initCause(ne);
	            LOGGER.throwing("Management", "getGroups", ce);
	            throw ce;
			}
        } finally {
            LOGGER.exiting("Management", "getGroups");
        }
    }

    /**
     * Builds the cache of all users if cache hasn't been populated previously.
     * @see com.bradetec.security.pass.mf.IManagement#getGroups()
     */
    private void populateUsersCache() throws ConnectionException {
        // Only null means not built; an empty map counts as built, so a directory with no users is
        // not queried again.
        if (allUsersCache_ == null) {
            getUsers();
        }
    }
    
    /**
     * @see com.bradetec.security.pass.mf.IManagement#getUser(java.lang.String)
     */
    public IPasswordUser getUser(final String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the user cache entries as array.
     */
    private IPasswordUser[] userCacheToArray() {
        if (allUsersCache_ != null) {
            // Element order follows HashMap iteration, not the order of the search results.
            return (IPasswordUser[])allUsersCache_.values().toArray(new IPasswordUser[0]);
        }
        return null;
    }
    
    /**
     * @see com.bradetec.security.pass.mf.IManagement#getUsers()
     */
    public IPasswordUser[] getUsers() throws ConnectionException {
        LOGGER.entering("Management", "getUsers");
        try {
            // Repeated calls return the cached users without querying the directory until connect
            // or disconnect clears the cache; getUsers never returns null because the cache is
            // always built before userCacheToArray is called.
            if (allUsersCache_ != null) {
                return userCacheToArray();
            } else {
                try {
                    // Each element must be a JNDIPasswordUser, or the cast in buildAllUsersCache
                    // throws ClassCastException.
                    ArrayList users = getProvider().getUsersForManagement(userCtx_, getGroupRestrictions());
                    buildAllUsersCache(users);
                    return userCacheToArray();
                } catch (NamingException ne) {
                    ConnectionException ce = new ConnectionException("Failed to retrieve all users.");
                    ce.initCause(ne);
                    LOGGER.throwing("Management", "getUsers", ce);
                    throw ce;
                }
            }
        } finally {
            LOGGER.exiting("Management", "getUsers");
        }
    }
    
    /**
     * Build the cache of all users based on the specified search results.
     */
    private void buildAllUsersCache(final ArrayList _users) {
        // Build a cache with the users keyed by RDN to avoid duplicates.
        Iterator users = _users.iterator();
        // With 30 users the capacity is 40, and 40 times the default load factor of 0.75 is 30, so
        // all entries fit without rehashing.
        allUsersCache_ = new HashMap(_users.size() * 4 / 3);
        while (users.hasNext()) {
            JNDIPasswordUser user = (JNDIPasswordUser)users.next();
            // For duplicate RDNs the later user replaces the earlier one, and a warning is logged.
            Object previous = allUsersCache_.put(user.getRelativeDistinguishedNamed(), user);
            if (previous != null) {
                LOGGER.warning("A user with the RDN " + user.getRelativeDistinguishedNamed() + " already existed and has been overriden.");
            }
        }
    }

    /**
     * @see com.bradetec.security.pass.mf.IManagement#setNotificationListener(com.bradetec.security.pass.mf.INotificationListener)
     */
    public boolean setNotificationListener(final INotificationListener _listener) {
        LOGGER.finest("Management.setNotificationListener() called.");
        // The listener is ignored, and false reports that it was not registered.
        return false;
    }

    /**
     * @see com.bradetec.security.pass.mf.IManagement#deleteNotificationListener()
     */
    public void deleteNotificationListener() {
        LOGGER.finest("Management.deleteNotificationListener() called.");
    }

}
