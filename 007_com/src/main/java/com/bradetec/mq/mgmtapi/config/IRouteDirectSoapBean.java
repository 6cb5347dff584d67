package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectSoapBean;

/**
 * Public interface of the configuration bean for an HTTP direct SOAP route; implemented by
 * impl.RouteDirectSoapBean over gen.impl.AbstractRouteDirectSoapBean.
 */
public interface IRouteDirectSoapBean extends IAbstractRouteDirectSoapBean {

    /**
     * Distinct from the direct and WS routes' content map types of the same name.
     */
    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapType { }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapItemType { }

}
