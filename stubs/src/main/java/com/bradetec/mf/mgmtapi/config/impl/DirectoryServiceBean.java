// Stand-in for the management framework's DirectoryServiceBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;

/**
 * The directory service's configuration (type MF_DIRECTORY_SERVICE), kept as "_Default" in the
 * folder named for it: DOMAIN_NAME and the FILE_SYSTEM_STORAGE group (PASSWORD).
 */
public class DirectoryServiceBean extends MgmtBeanBase implements IDirectoryServiceBean
{
    public DirectoryServiceBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public void createBean(String name, String type, String configVersion, String productVersion) throws MgmtException
    {
        super.createBean(name + "/_Default", type, configVersion, productVersion);
    }

    public void loadBean(String name, String type) throws MgmtException
    {
        super.loadBean(name + "/_Default", type);
    }

    public void setDomainName(String domainName) throws MgmtException
    {
        setStringAttribute("DOMAIN_NAME", domainName);
    }

    public IFileSystemStorageType getFileSystemStorage() throws MgmtException
    {
        return new FileSystemStorageType(this, "FILE_SYSTEM_STORAGE", getAttribute("FILE_SYSTEM_STORAGE") == null);
    }

    public static class FileSystemStorageType extends MgmtSubBeanBase implements IFileSystemStorageType
    {
        public FileSystemStorageType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
        {
            super(parent, name, createIfNeeded);
        }

        public void setPassword(String password) throws MgmtException
        {
            setStringAttribute("PASSWORD", password);
        }
    }
}
