package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationQopBean;

/**
 * Public interface of the configuration bean for one quality-of-protection entry of an
 * authorization policy; implemented by impl.AuthorizationQopBean over
 * gen.impl.AbstractAuthorizationQopBean.
 */
public interface IAuthorizationQopBean extends IAbstractAuthorizationQopBean {



}
