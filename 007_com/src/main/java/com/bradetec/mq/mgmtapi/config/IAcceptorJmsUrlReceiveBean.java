package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlReceiveBean;

/**
 * Public interface of the configuration bean for a JMS URL receive entry of an HTTP direct JMS
 * protocol; implemented by impl.AcceptorJmsUrlReceiveBean over
 * gen.impl.AbstractAcceptorJmsUrlReceiveBean.
 */
public interface IAcceptorJmsUrlReceiveBean extends IAbstractAcceptorJmsUrlReceiveBean {

    /**
     * Only gives the generated authentication type a name under this public interface.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType { }

}
