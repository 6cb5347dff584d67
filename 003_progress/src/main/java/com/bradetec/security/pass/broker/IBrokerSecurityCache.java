package com.bradetec.security.pass.broker;

/**
 * The broker's security cache as seen by an authentication SPI: the users
 * that were authenticated externally and are cached by the broker.
 */
public interface IBrokerSecurityCache
{
    /** Reloads the given external users from the SPI; false if nothing changed. */
    public boolean updateExternalUsers(String[] uids) throws ConnectionException;

    /** The names of the externally authenticated users in the cache. */
    public String[] getExternalUsers() throws ConnectionException;
}
