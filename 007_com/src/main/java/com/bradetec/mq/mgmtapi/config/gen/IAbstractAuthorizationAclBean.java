package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Generated interface of the AuthorizationAcl configuration bean: the accessors that
 * AbstractAuthorizationAclBean implements. The nested sub-bean and map types are reached through
 * IAuthorizationAclBean's nested types, which extend these.
 */
public interface IAbstractAuthorizationAclBean extends IMgmtBeanBase {

    /**
     * Every String attribute here has only a getter, a setter and metadata, with no overload
     * taking a default value.
     */
    public String getPermission() throws MgmtException;

    public void setPermission(String value) throws MgmtException;

    public IMgmtAttributeMetaData getPermissionMetaData() throws MgmtException;

    public String getAclType() throws MgmtException;

    public void setAclType(String value) throws MgmtException;

    public IMgmtAttributeMetaData getAclTypeMetaData() throws MgmtException;

    public String getResourceType() throws MgmtException;

    public void setResourceType(String value) throws MgmtException;

    public IMgmtAttributeMetaData getResourceTypeMetaData() throws MgmtException;

    public String getPrincipalType() throws MgmtException;

    public void setPrincipalType(String value) throws MgmtException;

    public IMgmtAttributeMetaData getPrincipalTypeMetaData() throws MgmtException;

    public String getResourceName() throws MgmtException;

    public void setResourceName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getResourceNameMetaData() throws MgmtException;

    /**
     * The domain is held as IMgmtBeanBase, so the compiler does not restrict which kind of bean is
     * set.
     */
    public IMgmtBeanBase getAuthenticationDomain() throws MgmtException;

    public void setAuthenticationDomain(IMgmtBeanBase value) throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationDomainMetaData() throws MgmtException;

    public String getPrincipalName() throws MgmtException;

    public void setPrincipalName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getPrincipalNameMetaData() throws MgmtException;

}
