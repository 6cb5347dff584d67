package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolBean;

/**
 * Public interface of the configuration bean for an HTTP direct basic protocol; implemented by
 * impl.AcceptorProtocolBean over gen.impl.AbstractAcceptorProtocolBean.
 */
public interface IAcceptorProtocolBean extends IAbstractAcceptorProtocolBean {

    /**
     * These nested interfaces add nothing; they give the generated types names in the public
     * package.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapType { }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolBean.IAbstractHttpDirectURLMapType { }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapItemType { }

    /**
     * One factory per URL entry kind: receive, one-way send and send with reply.
     */
    public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException;

    public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean() throws MgmtException;

    public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean() throws MgmtException;

}
