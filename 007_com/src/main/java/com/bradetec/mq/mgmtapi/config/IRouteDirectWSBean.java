package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectWSBean;

/**
 * Public interface of the configuration bean for an HTTP direct web-services route; implemented
 * by impl.RouteDirectWSBean over gen.impl.AbstractRouteDirectWSBean.
 */
public interface IRouteDirectWSBean extends IAbstractRouteDirectWSBean {

    /**
     * Re-exposed from the generated base so callers can name these through this interface.
     */
    public interface IWssType extends IAbstractRouteDirectWSBean.IAbstractWssType { }

    public interface ICredentialsType extends IAbstractRouteDirectWSBean.IAbstractCredentialsType { }

    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapType { }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapItemType { }

    /**
     * Distinct from IBrokerBean.IWsRmType; it extends a different generated type.
     */
    public interface IWsrmType extends IAbstractRouteDirectWSBean.IAbstractWsrmType { }

}
