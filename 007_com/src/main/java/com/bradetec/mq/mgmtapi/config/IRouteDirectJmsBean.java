package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectJmsBean;

/**
 * Public interface of the configuration bean for an HTTP direct JMS route; implemented by
 * impl.RouteDirectJmsBean over gen.impl.AbstractRouteDirectJmsBean.
 */
public interface IRouteDirectJmsBean extends IAbstractRouteDirectJmsBean {



}
