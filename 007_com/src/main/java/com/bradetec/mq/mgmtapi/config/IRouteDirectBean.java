package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectBean;

/**
 * Public interface of the configuration bean for an HTTP direct route; implemented by
 * impl.RouteDirectBean over gen.impl.AbstractRouteDirectBean.
 */
public interface IRouteDirectBean extends IAbstractRouteDirectBean {

    /**
     * Distinct from the SOAP and WS routes' content map types of the same name.
     */
    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapType { }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapItemType { }

}
