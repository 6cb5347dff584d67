// Stand-in for the management framework's IDirectoryServiceBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * The directory service's configuration.
 */
public interface IDirectoryServiceBean extends IMgmtBeanBase
{
    void setDomainName(String domainName) throws MgmtException;

    IFileSystemStorageType getFileSystemStorage() throws MgmtException;

    /** Where and how the directory keeps its store. */
    interface IFileSystemStorageType
    {
        void setPassword(String password) throws MgmtException;
    }
}
