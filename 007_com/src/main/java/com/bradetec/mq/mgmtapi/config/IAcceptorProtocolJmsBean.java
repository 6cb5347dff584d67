package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolJmsBean;

/**
 * Public interface of the configuration bean for an HTTP direct JMS protocol; implemented by
 * impl.AcceptorProtocolJmsBean over gen.impl.AbstractAcceptorProtocolJmsBean.
 */
public interface IAcceptorProtocolJmsBean extends IAbstractAcceptorProtocolJmsBean {

    /**
     * Re-exposes the generated nested type under this interface, so callers can name it without
     * reaching into the gen package.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapType { }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolJmsBean.IAbstractHttpDirectURLMapType { }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapItemType { }

    /**
     * Returns the JMS receive bean type, although the method name lacks the "Jms" that the two
     * send factories carry.
     */
    public IAcceptorJmsUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException;

    public IAcceptorJmsUrlSendOnewayBean createAcceptorJmsUrlSendOnewayBean() throws MgmtException;

    public IAcceptorJmsUrlSendReplyBean createAcceptorJmsUrlSendReplyBean() throws MgmtException;

}
