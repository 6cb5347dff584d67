package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolSoapBean;

/**
 * Public interface of the configuration bean for an HTTP direct SOAP protocol; implemented by
 * impl.AcceptorProtocolSoapBean over gen.impl.AbstractAcceptorProtocolSoapBean.
 */
public interface IAcceptorProtocolSoapBean extends IAbstractAcceptorProtocolSoapBean {

    /**
     * Re-exposes the generated nested type under this interface; it is a different type from the
     * JMS protocol's interface of the same name.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapType { }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolSoapBean.IAbstractHttpDirectURLMapType { }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapItemType { }

    /**
     * These factories return the plain URL bean types, where the JMS protocol's factories return
     * the Jms variants.
     */
    public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException;

    public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean() throws MgmtException;

    public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean() throws MgmtException;

}
