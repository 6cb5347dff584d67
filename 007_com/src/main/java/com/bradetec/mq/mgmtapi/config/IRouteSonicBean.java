package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteSonicBean;

/**
 * Public interface of the configuration bean for a dynamic routing node route; implemented by
 * impl.RouteSonicBean over gen.impl.AbstractRouteSonicBean.
 */
public interface IRouteSonicBean extends IAbstractRouteSonicBean {



}
