package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * A group of an external user repository, as listed by a management SPI.
 */
public interface IGroup
{
    public String getName();

    public IPasswordUser[] getUsers();
}
