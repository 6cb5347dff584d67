/*
 * Exposes one access-control entry as attributes of a management bean: permission, ACL type,
 * resource type and name, principal type and name, and an authentication domain. Each property has
 * a getter, a setter and a MetaData lookup that all share one literal key. They read and write
 * through the string or reference accessors inherited from MgmtBeanBase. No property depends on
 * another, so they can be set in any order.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationAclConstants;

/*
 * Abstract Bean Implementation.
 */
public abstract class AbstractAuthorizationAclBean extends MgmtBeanBase implements IAuthorizationAclConstants, IAuthorizationAclBean { 

    /**
     * Only hands the factory to the base class; no attribute gets a value here.
     */
    public AbstractAuthorizationAclBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /**
     * Returns whatever getStringAttribute yields for PERMISSION; this class adds no default and no
     * validation.
     */
    public String getPermission() throws MgmtException {
        return getStringAttribute("PERMISSION");
    }
    
    public void setPermission(String value) throws MgmtException {
        setStringAttribute("PERMISSION", value);
    }

    public IMgmtAttributeMetaData getPermissionMetaData() throws MgmtException {
        return this.getAttributeMetaData("PERMISSION");
    }
    public String getAclType() throws MgmtException {
        return getStringAttribute("ACL_TYPE");
    }
    
    public void setAclType(String value) throws MgmtException {
        setStringAttribute("ACL_TYPE", value);
    }

    public IMgmtAttributeMetaData getAclTypeMetaData() throws MgmtException {
        return this.getAttributeMetaData("ACL_TYPE");
    }
    public String getResourceType() throws MgmtException {
        return getStringAttribute("RESOURCE_TYPE");
    }
    
    public void setResourceType(String value) throws MgmtException {
        setStringAttribute("RESOURCE_TYPE", value);
    }

    public IMgmtAttributeMetaData getResourceTypeMetaData() throws MgmtException {
        return this.getAttributeMetaData("RESOURCE_TYPE");
    }
    public String getPrincipalType() throws MgmtException {
        return getStringAttribute("PRINCIPAL_TYPE");
    }
    
    public void setPrincipalType(String value) throws MgmtException {
        setStringAttribute("PRINCIPAL_TYPE", value);
    }

    public IMgmtAttributeMetaData getPrincipalTypeMetaData() throws MgmtException {
        return this.getAttributeMetaData("PRINCIPAL_TYPE");
    }
    public String getResourceName() throws MgmtException {
        return getStringAttribute("RESOURCE_NAME");
    }
    
    public void setResourceName(String value) throws MgmtException {
        setStringAttribute("RESOURCE_NAME", value);
    }

    public IMgmtAttributeMetaData getResourceNameMetaData() throws MgmtException {
        return this.getAttributeMetaData("RESOURCE_NAME");
    }
    /**
     * The one property held as a reference to another bean rather than as a string, so it goes
     * through the reference accessors.
     */
    public IMgmtBeanBase getAuthenticationDomain() throws MgmtException {
        return getReferenceAttribute("AUTHENTICATION_DOMAIN");
    }
    
    /**
     * Stores the bean reference under AUTHENTICATION_DOMAIN; null handling is decided by
     * setReferenceAttribute.
     */
    public void setAuthenticationDomain(IMgmtBeanBase value) throws MgmtException {
        setReferenceAttribute("AUTHENTICATION_DOMAIN", value);
    }

    public IMgmtAttributeMetaData getAuthenticationDomainMetaData() throws MgmtException {
        return this.getAttributeMetaData("AUTHENTICATION_DOMAIN");
    }
    /**
     * Principal name and principal type are separate keys; setting one does not change the other.
     */
    public String getPrincipalName() throws MgmtException {
        return getStringAttribute("PRINCIPAL_NAME");
    }
    
    public void setPrincipalName(String value) throws MgmtException {
        setStringAttribute("PRINCIPAL_NAME", value);
    }

    public IMgmtAttributeMetaData getPrincipalNameMetaData() throws MgmtException {
        return this.getAttributeMetaData("PRINCIPAL_NAME");
    }

}
