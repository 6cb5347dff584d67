package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Generated interface of the AuthorizationPolicy configuration bean: the accessors that
 * AbstractAuthorizationPolicyBean implements. The nested sub-bean and map types are reached
 * through IAuthorizationPolicyBean's nested types, which extend these.
 */
public interface IAbstractAuthorizationPolicyBean extends IMgmtBeanBase {

    /**
     * The policy name has no overload taking a default value.
     */
    public String getPolicyName() throws MgmtException;

    public void setPolicyName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getPolicyNameMetaData() throws MgmtException;

    /**
     * DefaultDomain refers to another bean through IMgmtBeanBase, so any bean kind compiles here.
     */
    public IMgmtBeanBase getDefaultDomain() throws MgmtException;

    public void setDefaultDomain(IMgmtBeanBase value) throws MgmtException;

    public IMgmtAttributeMetaData getDefaultDomainMetaData() throws MgmtException;

}
