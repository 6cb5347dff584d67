package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRoutesBean;

/**
 * Public interface of the configuration bean for a broker's or cluster's routes; implemented by
 * impl.RoutesBean over gen.impl.AbstractRoutesBean.
 */
public interface IRoutesBean extends IAbstractRoutesBean {

    /**
     * Re-exposed routing map type from the generated base.
     */
    public interface IRoutingMapType extends IAbstractRoutesBean.IAbstractRoutingMapType { }

    /**
     * One factory per route kind; each may fail with MgmtException.
     */
    public IRouteSonicBean createRouteSonicBean() throws MgmtException;

    public IRouteDirectBean createRouteDirectBean() throws MgmtException;

    public IRouteDirectJmsBean createRouteDirectJmsBean() throws MgmtException;

    public IRouteDirectSoapBean createRouteDirectSoapBean() throws MgmtException;

    public IRouteDirectWSBean createRouteDirectWSBean() throws MgmtException;

}
