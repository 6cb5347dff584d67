package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolBean;

/**
 * Public interface of the configuration bean for a web-services protocol of an HTTP direct
 * acceptor; implemented by impl.WSProtocolBean over gen.impl.AbstractWSProtocolBean.
 */
public interface IWSProtocolBean extends IAbstractWSProtocolBean {

    /**
     * Content map, URL map and item types re-exposed from the generated base under this interface.
     */
    public interface IWsProtocolContentMapType extends IAbstractWSProtocolBean.IAbstractWsProtocolContentMapType { }

    public interface IWsProtocolURLMapType extends IAbstractWSProtocolBean.IAbstractWsProtocolURLMapType { }

    public interface IWsContentMapItemType extends IAbstractWSProtocolBean.IAbstractWsContentMapItemType { }

    /**
     * Creates an endpoint bean that holds one URL of this protocol.
     */
    public IWSProtocolUrlEndpointBean createWSProtocolUrlEndpointBean() throws MgmtException;

}
