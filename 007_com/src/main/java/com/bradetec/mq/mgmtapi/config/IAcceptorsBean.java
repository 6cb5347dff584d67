package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;

/**
 * Public interface of the configuration bean for a broker's set of acceptors; implemented by
 * impl.AcceptorsBean over gen.impl.AbstractAcceptorsBean.
 */
public interface IAcceptorsBean extends IAbstractAcceptorsBean {

    /**
     * Nested types re-exposed from the generated base, so callers can name them through this
     * interface.
     */
    public interface IAcceptorMapType extends IAbstractAcceptorsBean.IAbstractAcceptorMapType { }

    public interface IDefaultAcceptorsType extends IAbstractAcceptorsBean.IAbstractDefaultAcceptorsType { }

    public interface IHttpParametersType extends IAbstractAcceptorsBean.IAbstractHttpParametersType { }

    /**
     * One factory per acceptor kind; each may fail with MgmtException.
     */
    public IAcceptorTcpsBean createAcceptorTcpsBean() throws MgmtException;

    public IAcceptorTunnelingBean createAcceptorTunnelingBean() throws MgmtException;

    public IAcceptorDirectBean createAcceptorDirectBean() throws MgmtException;

}
