package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendOnewayBean;

/**
 * Public interface of the configuration bean for a JMS URL one-way send entry of an HTTP direct
 * JMS protocol; implemented by impl.AcceptorJmsUrlSendOnewayBean over
 * gen.impl.AbstractAcceptorJmsUrlSendOnewayBean.
 */
public interface IAcceptorJmsUrlSendOnewayBean extends IAbstractAcceptorJmsUrlSendOnewayBean {

    /**
     * Only gives the generated authentication type a name under this public interface.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType { }

}
