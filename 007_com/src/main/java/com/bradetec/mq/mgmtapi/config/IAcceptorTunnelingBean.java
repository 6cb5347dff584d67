package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTunnelingBean;

/**
 * Public interface of the configuration bean for an HTTP or HTTPS tunnelling acceptor;
 * implemented by impl.AcceptorTunnelingBean over gen.impl.AbstractAcceptorTunnelingBean.
 */
public interface IAcceptorTunnelingBean extends IAbstractAcceptorTunnelingBean {

    /**
     * Re-exposed from the generated tunnelling base; distinct from the TCPS acceptor's interfaces
     * of the same names.
     */
    public interface ISslParametersType extends IAbstractAcceptorTunnelingBean.IAbstractSslParametersType { }

    public interface IJsseParametersType extends IAbstractAcceptorTunnelingBean.IAbstractJsseParametersType { }

}
