package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolUrlEndpointBean;

/**
 * Public interface of the configuration bean for a URL endpoint of a web-services protocol;
 * implemented by impl.WSProtocolUrlEndpointBean over gen.impl.AbstractWSProtocolUrlEndpointBean.
 */
public interface IWSProtocolUrlEndpointBean extends IAbstractWSProtocolUrlEndpointBean {

    /**
     * Distinct from IBrokerBean.IWsKeystoreType and IBrokerBean.ICredentialsType despite the
     * shared names.
     */
    public interface IWsKeystoreType extends IAbstractWSProtocolUrlEndpointBean.IAbstractWsKeystoreType { }

    public interface IWsProtocolAuthenticationType extends IAbstractWSProtocolUrlEndpointBean.IAbstractWsProtocolAuthenticationType { }

    public interface ICredentialsType extends IAbstractWSProtocolUrlEndpointBean.IAbstractCredentialsType { }

    /**
     * Returns the endpoint's URL as a string; may fail with MgmtException.
     */
    public String getURL() throws MgmtException;

}
