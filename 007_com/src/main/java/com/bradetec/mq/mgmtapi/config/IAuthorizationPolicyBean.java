package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationPolicyBean;
import java.util.List;

/**
 * Public interface of the configuration bean for an authorization policy and its ACLs and QoP
 * entries; implemented by impl.AuthorizationPolicyBean over
 * gen.impl.AbstractAuthorizationPolicyBean.
 */
public interface IAuthorizationPolicyBean extends IAbstractAuthorizationPolicyBean {

    /**
     * Raw List: no element type is declared here, so callers must cast each entry.
     */
    public List getAclBeans() throws MgmtException;

    /**
     * Looks up a single entry by name.
     */
    public IAuthorizationAclBean getAclBean(String name) throws MgmtException;

    public List getQopBeans() throws MgmtException;

    public IAuthorizationQopBean getQopBean(String name) throws MgmtException;

    /**
     * Create and delete pair for ACL entries; QoP entries have a matching pair below.
     */
    public IAuthorizationAclBean createAclBean() throws MgmtException;

    public void deleteAclBean(IAuthorizationAclBean bean) throws MgmtException;

    public IAuthorizationQopBean createQopBean() throws MgmtException;

    public void deleteQopBean(IAuthorizationQopBean bean) throws MgmtException;

}
