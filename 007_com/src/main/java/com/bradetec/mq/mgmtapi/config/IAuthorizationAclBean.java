package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationAclBean;

/**
 * Public interface of the configuration bean for one access control entry of an authorization
 * policy; implemented by impl.AuthorizationAclBean over gen.impl.AbstractAuthorizationAclBean.
 */
public interface IAuthorizationAclBean extends IAbstractAuthorizationAclBean {



}
