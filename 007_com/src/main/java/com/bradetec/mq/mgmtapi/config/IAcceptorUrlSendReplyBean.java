package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendReplyBean;

/**
 * Public interface of the configuration bean for a URL send-with-reply entry of an HTTP direct
 * protocol; implemented by impl.AcceptorUrlSendReplyBean over
 * gen.impl.AbstractAcceptorUrlSendReplyBean.
 */
public interface IAcceptorUrlSendReplyBean extends IAbstractAcceptorUrlSendReplyBean {

    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType { }

    /**
     * Each setter takes no argument and selects the mode named in the method, mirroring the
     * one-way bean.
     */
    public void setPersistentDeliveryMode();

    public void setNonPersistentDeliveryMode();

    public void setNonPersistentReplicatedDeliveryMode();

    public void setDiscardableDeliveryMode();

    /**
     * The destination type is chosen by calling the queue or the topic setter.
     */
    public void setQueueDestinationType();

    public void setTopicDestinationType();

}
