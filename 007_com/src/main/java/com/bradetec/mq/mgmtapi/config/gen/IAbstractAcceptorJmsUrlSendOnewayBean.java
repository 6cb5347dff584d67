package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;

/**
 * Generated interface of the AcceptorJmsUrlSendOneway configuration bean: the accessors that
 * AbstractAcceptorJmsUrlSendOnewayBean implements. The nested sub-bean and map types are reached
 * through IAcceptorJmsUrlSendOnewayBean's nested types, which extend these.
 */
public interface IAbstractAcceptorJmsUrlSendOnewayBean extends IMgmtBeanBase {

    /**
     * Authentication sub-bean with the same four boolean flags as the receive acceptor. There are
     * no default-value overloads, and it is reachable only through getAuthentication.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase {

        public boolean getHttpHeader() throws MgmtException;

        public void setHttpHeader(boolean flag) throws MgmtException;

        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        public boolean getConfigUser() throws MgmtException;

        public void setConfigUser(boolean flag) throws MgmtException;

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        public boolean getHttpBasic() throws MgmtException;

        public void setHttpBasic(boolean flag) throws MgmtException;

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        public boolean getSslCertificate() throws MgmtException;

        public void setSslCertificate(boolean flag) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

    /**
     * User is the only attribute here with a default-value overload.
     */
    public String getUser() throws MgmtException;

    public String getUser(String strDefault) throws MgmtException;

    public void setUser(String user) throws MgmtException;

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * Type has no setter on this interface.
     */
    public String getType() throws MgmtException;

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    public IAcceptorJmsUrlSendOnewayBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl(String url) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * Duplicate detection flag. It is not present on the receive acceptor and has no default-value
     * overload.
     */
    public boolean getDuplicateDetect() throws MgmtException;

    public void setDuplicateDetect(boolean duplicateDetect) throws MgmtException;

    public IMgmtAttributeMetaData getDuplicateDetectMetaData() throws MgmtException;

}
