package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;

/**
 * Generated interface of the AcceptorJmsUrlReceive configuration bean: the accessors that
 * AbstractAcceptorJmsUrlReceiveBean implements. The nested sub-bean and map types are reached
 * through IAcceptorJmsUrlReceiveBean's nested types, which extend these.
 */
public interface IAbstractAcceptorJmsUrlReceiveBean extends IMgmtBeanBase {

    /**
     * Authentication sub-bean of four boolean flags. Each has a getter, setter and metadata, and
     * none has a default-value overload. It is reached only through getAuthentication, which has
     * no setter.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase {

        public boolean getHttpHeader() throws MgmtException;

        public void setHttpHeader(boolean httpHeader) throws MgmtException;

        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        public boolean getConfigUser() throws MgmtException;

        public void setConfigUser(boolean configUser) throws MgmtException;

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        public boolean getHttpBasic() throws MgmtException;

        public void setHttpBasic(boolean httpBasic) throws MgmtException;

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        public boolean getSslCertificate() throws MgmtException;

        public void setSslCertificate(boolean sslCertificate) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

    /**
     * User is the only attribute of this bean with a default-value overload.
     */
    public String getUser() throws MgmtException;

    public String getUser(String defaultValue) throws MgmtException;

    public void setUser(String user) throws MgmtException;

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * Type has no setter on this interface.
     */
    public String getType() throws MgmtException;

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    public IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl(String url) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

}
