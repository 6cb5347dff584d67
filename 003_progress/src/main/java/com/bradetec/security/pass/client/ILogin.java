package com.bradetec.security.pass.client;

/**
 * Client side login SPI: collects the user's credential before a connection
 * is made to the broker.
 */
public interface ILogin
{
    /** Runs the login; false refuses it. */
    public boolean login();

    public void logout();

    /** The credential gathered by the login. */
    public IPasswordUser getCredential();

    public ILogin getLoginSPI();

    public void setUserName(String userName);

    public void setPassword(String password);
}
