package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTcpsBean;

/**
 * Public interface of the configuration bean for a TCP or SSL acceptor; implemented by
 * impl.AcceptorTcpsBean over gen.impl.AbstractAcceptorTcpsBean.
 */
public interface IAcceptorTcpsBean extends IAbstractAcceptorTcpsBean {

    /**
     * Re-exposed from the generated TCPS base; not interchangeable with the tunnelling acceptor's
     * interfaces of the same names.
     */
    public interface ISslParametersType extends IAbstractAcceptorTcpsBean.IAbstractSslParametersType { }

    public interface IJsseParametersType extends IAbstractAcceptorTcpsBean.IAbstractJsseParametersType { }

}
