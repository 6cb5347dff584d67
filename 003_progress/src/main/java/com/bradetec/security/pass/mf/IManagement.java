package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.HashMap;

/**
 * Management SPI: lists the users and groups of an external repository.
 */
public interface IManagement
{
    public void connect(HashMap configuration) throws ConnectionException;

    public void disconnect();

    public IGroup getGroup(String id);

    public IGroup[] getGroups() throws ConnectionException;

    public IPasswordUser getUser(String id);

    public IPasswordUser[] getUsers() throws ConnectionException;

    public boolean setNotificationListener(INotificationListener listener);

    public void deleteNotificationListener();
}
