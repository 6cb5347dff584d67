package com.bradetec.security.pass.client;

/**
 * A user credential of the pluggable authentication SPI: the (escaped) user
 * name, the password and the groups the user belongs to.
 */
public interface IPasswordUser
{
    /** The escaped user name (dots replaced by '!'). */
    public String getName();

    /** The user name with the escaping undone. */
    public String getUnescapedName();

    /** The password as UTF-8 bytes, or null. */
    public byte[] getPassword();

    /** The groups of the user, or null. */
    public String[] getGroups();

    public void setGroups(String[] groups);
}
