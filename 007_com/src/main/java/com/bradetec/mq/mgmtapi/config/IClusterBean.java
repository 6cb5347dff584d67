package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractClusterBean;

/**
 * Public interface of the configuration bean for a broker cluster; implemented by
 * impl.ClusterBean over gen.impl.AbstractClusterBean.
 */
public interface IClusterBean extends IAbstractClusterBean {

    public interface IClusterMembers extends IAbstractClusterBean.IAbstractClusterMembers { }

    public interface IClusterReferencesType extends IAbstractClusterBean.IAbstractClusterReferencesType { }

    public IQueuesBean getQueuesBean() throws MgmtException;

    public IRoutesBean getRoutesBean() throws MgmtException;

    public IGlobalSubscriptionsBean getGlobalSubscriptionsBean() throws MgmtException;

    /**
     * The setters take names, while the getters below return the beans themselves.
     */
    public void setAuthorizationPolicy(String policyName) throws MgmtException;

    public void setAuthenticationDomain(String domainName) throws MgmtException;

    /**
     * The authentication domain type comes from the mf config package, not this one.
     */
    public IAuthenticationDomainBean getAuthenticationDomain() throws MgmtException;

    public IAuthorizationPolicyBean getAuthorizationPolicy() throws MgmtException;

}
