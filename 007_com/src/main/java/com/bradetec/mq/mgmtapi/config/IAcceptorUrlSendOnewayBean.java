package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendOnewayBean;

/**
 * Public interface of the configuration bean for a URL one-way send entry of an HTTP direct
 * protocol; implemented by impl.AcceptorUrlSendOnewayBean over
 * gen.impl.AbstractAcceptorUrlSendOnewayBean.
 */
public interface IAcceptorUrlSendOnewayBean extends IAbstractAcceptorUrlSendOnewayBean {

    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType { }

    /**
     * Each setter takes no argument and selects the mode named in the method.
     */
    public void setPersistentDeliveryMode();

    public void setNonPersistentDeliveryMode();

    public void setNonPersistentReplicatedDeliveryMode();

    public void setDiscardableDeliveryMode();

    /**
     * The destination type is chosen the same way, by calling the queue or the topic setter.
     */
    public void setQueueDestinationType();

    public void setTopicDestinationType();

}
