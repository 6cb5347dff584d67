package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlReceiveBean;

/**
 * Public interface of the configuration bean for a URL receive entry of an HTTP direct protocol;
 * implemented by impl.AcceptorUrlReceiveBean over gen.impl.AbstractAcceptorUrlReceiveBean.
 */
public interface IAcceptorUrlReceiveBean extends IAbstractAcceptorUrlReceiveBean {

    /**
     * Distinct type from the authentication types of the two send beans, despite the shared name.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType { }

}
