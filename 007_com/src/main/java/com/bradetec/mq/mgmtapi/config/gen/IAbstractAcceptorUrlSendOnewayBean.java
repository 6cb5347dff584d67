package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;

/**
 * Generated interface of the AcceptorUrlSendOneway configuration bean: the accessors that
 * AbstractAcceptorUrlSendOnewayBean implements. The nested sub-bean and map types are reached
 * through IAcceptorUrlSendOnewayBean's nested types, which extend these.
 */
public interface IAbstractAcceptorUrlSendOnewayBean extends IMgmtBeanBase {

    /**
     * Same four switches as the receive bean's authentication type. It is declared separately in
     * this interface, so the two nested types are distinct and cannot be used in place of each
     * other.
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
     * Type is read-only: no setter is declared.
     */
    public String getType() throws MgmtException;

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    public String getDestinationType() throws MgmtException;

    public void setDestinationType(String destinationType) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    public String getDestinationName() throws MgmtException;

    public void setDestinationName(String destinationName) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * UndeliveredDestinationName, NotifyUndelivered and PreserveUndelivered have overloads taking
     * a default value. UndeliveredDestinationType, declared further down, does not.
     */
    public String getUndeliveredDestinationName() throws MgmtException;

    public String getUndeliveredDestinationName(String undeliveredDestinationNameDefault ) throws MgmtException;

    public void setUndeliveredDestinationName(String undeliveredDestinationName) throws MgmtException;

    public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException;

    public boolean getNotifyUndelivered() throws MgmtException;

    public boolean getNotifyUndelivered(boolean notifyUndeliveredDefault ) throws MgmtException;

    public void setNotifyUndelivered(boolean notifyUndelivered) throws MgmtException;

    public IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException;

    /**
     * Priority is an int with only a getter, a setter and metadata.
     */
    public int getPriority() throws MgmtException;

    public void setPriority(int priority) throws MgmtException;

    public IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException;

    public String getUser() throws MgmtException;

    public void setUser(String user) throws MgmtException;

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * Authentication has no setter or create method, so changes go through the returned sub-bean.
     */
    public IAcceptorUrlSendOnewayBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    /**
     * TimeToLive is a long, the same type as the reply bean's TimeToLive and Timeout.
     */
    public long getTimeToLive() throws MgmtException;

    public void setTimeToLive(long timeToLive) throws MgmtException;

    public IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl(String url) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * DeliveryMode is carried as a String rather than an enum, so the compiler accepts any text.
     */
    public String getDeliveryMode() throws MgmtException;

    public void setDeliveryMode(String deliveryMode) throws MgmtException;

    public IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException;

    /**
     * Unlike the undelivered destination name, the type has no overload taking a default value.
     */
    public String getUndeliveredDestinationType() throws MgmtException;

    public void setUndeliveredDestinationType(String undeliveredDestinationType) throws MgmtException;

    public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException;

    public boolean getPreserveUndelivered() throws MgmtException;

    public boolean getPreserveUndelivered( boolean preserveUndeliveredDefault) throws MgmtException;

    public void setPreserveUndelivered( boolean preserveUndelivered ) throws MgmtException;

    public IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException;

}
