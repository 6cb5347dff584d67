package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;

/**
 * Generated interface of the AcceptorUrlReceive configuration bean: the accessors that
 * AbstractAcceptorUrlReceiveBean implements. The nested sub-bean and map types are reached
 * through IAcceptorUrlReceiveBean's nested types, which extend these.
 */
public interface IAbstractAcceptorUrlReceiveBean extends IMgmtBeanBase {

    /**
     * Four boolean switches, each with only a getter, a setter and metadata. None has an overload
     * taking a default value.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase {

        public boolean getHttpHeader() throws MgmtException;

        public void setHttpHeader(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        public boolean getConfigUser() throws MgmtException;

        public void setConfigUser(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        public boolean getHttpBasic() throws MgmtException;

        public void setHttpBasic(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        public boolean getSslCertificate() throws MgmtException;

        public void setSslCertificate(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

    public String getUser() throws MgmtException;

    public void setUser(String value) throws MgmtException;

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * Type is read-only here: only a getter and its metadata are declared.
     */
    public String getType() throws MgmtException;

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    public String getDestinationType() throws MgmtException;

    public void setDestinationType(String value) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    public String getDestinationName() throws MgmtException;

    public void setDestinationName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * Authentication has no setter or create method and is changed through the returned sub-bean.
     */
    public IAcceptorUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl(String value) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * Timeout is a long and, like the other attributes of this bean, has no overload taking a
     * default value.
     */
    public long getTimeout() throws MgmtException;

    public void setTimeout(long value) throws MgmtException;

    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException;

}
