package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendReplyBean;

/**
 * Public interface of the configuration bean for a JMS URL send-with-reply entry of an HTTP
 * direct JMS protocol; implemented by impl.AcceptorJmsUrlSendReplyBean over
 * gen.impl.AbstractAcceptorJmsUrlSendReplyBean.
 */
public interface IAcceptorJmsUrlSendReplyBean extends IAbstractAcceptorJmsUrlSendReplyBean {

    /**
     * Only gives the generated authentication type a name under this public interface.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType { }

}
