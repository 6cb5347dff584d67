// Stand-in for the management framework's AuthenticationDomainBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;

/**
 * An authentication domain (type MF_AUTHENTICATION_DOMAIN): its descriptor is kept as
 * "_MFDomainDescriptor" in the domain's folder, beside the "_MFUsers" and "_MFGroups" folders
 * that hold its users and groups (made when a new domain is first saved). A new domain is an
 * internal one (EXTERNAL false).
 */
public class AuthenticationDomainBean extends MgmtBeanBase implements IAuthenticationDomainBean
{
    public AuthenticationDomainBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public void createBean(String name, String type, String configVersion, String productVersion) throws MgmtException
    {
        super.createBean(name + "/_MFDomainDescriptor", type, configVersion, productVersion);
        setBooleanAttribute("EXTERNAL", false);
    }

    public void loadBean(String name, String type) throws MgmtException
    {
        super.loadBean(name + "/_MFDomainDescriptor", type);
    }

    protected void saveBean() throws Exception
    {
        super.saveBean();
        if (isNewBean())
        {
            String folder = getConfigBeanNamePrefix();
            createFolder(folder + "/_MFUsers");
            createFolder(folder + "/_MFGroups");
        }
    }

    /** Removes the descriptor and the domain's folder with its users and groups. */
    protected void deleteBean() throws Exception
    {
        super.deleteBean();
        getConfigServer().deleteFolder(getConfigBeanNamePrefix());
    }

    private void createFolder(String folder) throws MgmtException
    {
        if (!getMgmtBeanFactory().pathExists(folder))
        {
            getMgmtBeanFactory().createFolder(folder);
        }
    }
}
