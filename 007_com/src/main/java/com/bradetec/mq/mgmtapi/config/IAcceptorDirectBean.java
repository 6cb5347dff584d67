package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorDirectBean;

/**
 * Public interface of the configuration bean for an HTTP direct acceptor; implemented by
 * impl.AcceptorDirectBean over gen.impl.AbstractAcceptorDirectBean.
 */
public interface IAcceptorDirectBean extends IAbstractAcceptorDirectBean {

    /**
     * These nested interfaces only give the generated abstract types names under this public
     * interface.
     */
    public interface IAcceptorProtocolMapType extends IAbstractAcceptorDirectBean.IAbstractAcceptorProtocolMapType { }

    public interface ISslParametersType extends IAbstractAcceptorDirectBean.IAbstractSslParametersType { }

    public interface IJsseParametersType extends IAbstractAcceptorDirectBean.IAbstractJsseParametersType { }

    /**
     * Factory methods for the protocol beans an acceptor can hold; each may throw MgmtException.
     */
    public IAcceptorProtocolBean createProtocolBean() throws MgmtException;

    public IAcceptorProtocolJmsBean createProtocolJmsBean() throws MgmtException;

    public IAcceptorProtocolSoapBean createProtocolSoapBean() throws MgmtException;

    /**
     * The bean is taken as IMgmtBeanBase, so any bean type is accepted at compile time.
     */
    public void addWSProtocolBean(IMgmtBeanBase bean) throws MgmtException;

}
