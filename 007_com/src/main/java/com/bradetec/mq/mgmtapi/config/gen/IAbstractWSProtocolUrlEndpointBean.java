package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;

/**
 * Generated interface of the WSProtocolUrlEndpoint configuration bean: the accessors that
 * AbstractWSProtocolUrlEndpointBean implements. The nested sub-bean and map types are reached
 * through IWSProtocolUrlEndpointBean's nested types, which extend these.
 */
public interface IAbstractWSProtocolUrlEndpointBean extends IMgmtBeanBase {

    /**
     * Keystore sub-bean. Only the password has a fallback overload; format and location do not.
     */
    public interface IAbstractWsKeystoreType extends IMgmtSubBeanBase {

        public String getKeystoreFormat() throws MgmtException;

        public void setKeystoreFormat( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException;

        public String getKeystoreLocation() throws MgmtException;

        public void setKeystoreLocation( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException;

        public String getKeystorePassword() throws MgmtException;

        public String getKeystorePassword( String defaultValue ) throws MgmtException;

        public void setKeystorePassword( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException;

    }

    /**
     * Three boolean flags, each with only a plain getter, a setter and metadata.
     */
    public interface IAbstractWsProtocolAuthenticationType extends IMgmtSubBeanBase {

        public boolean getConfigUser() throws MgmtException;

        public void setConfigUser( boolean value ) throws MgmtException;

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        public boolean getHttpBasic() throws MgmtException;

        public void setHttpBasic( boolean value ) throws MgmtException;

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        public boolean getSslCertificate() throws MgmtException;

        public void setSslCertificate( boolean value ) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

    /**
     * This type is distinct from the same-named credentials type on the RouteDirectWS bean, even
     * though the accessors match.
     */
    public interface IAbstractCredentialsType extends IMgmtSubBeanBase {

        public String getX509tokenPassword() throws MgmtException;

        public String getX509tokenPassword( String defaultValue ) throws MgmtException;

        public void setX509tokenPassword( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        public String getUsernametokenUsername() throws MgmtException;

        public String getUsernametokenUsername( String defaultValue ) throws MgmtException;

        public void setUsernametokenUsername( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        public String getUsernametokenPassword() throws MgmtException;

        public String getUsernametokenPassword( String defaultValue ) throws MgmtException;

        public void setUsernametokenPassword( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        public String getX509tokenAlias() throws MgmtException;

        public String getX509tokenAlias( String defaultValue ) throws MgmtException;

        public void setX509tokenAlias( String value ) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    /**
     * String attributes with a fallback overload here are SoapRoles, WsdlLocation and the
     * credential and keystore passwords. The others have only the plain getter.
     */
    public String getSoapRoles() throws MgmtException;

    public String getSoapRoles( String defaultValue ) throws MgmtException;

    public void setSoapRoles( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getSoapRolesMetaData() throws MgmtException;

    /**
     * Type is read-only through this interface, with no setter.
     */
    public String getType() throws MgmtException;

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    public String getDestinationType() throws MgmtException;

    public void setDestinationType( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    public String getDestinationName() throws MgmtException;

    public void setDestinationName( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * NotifyUndelivered and PreserveUndelivered are the only booleans here with a fallback
     * overload.
     */
    public boolean getNotifyUndelivered() throws MgmtException;

    public boolean getNotifyUndelivered( boolean defaultValue ) throws MgmtException;

    public void setNotifyUndelivered( boolean value ) throws MgmtException;

    public IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException;

    public String getUndeliveredDestinationName() throws MgmtException;

    public void setUndeliveredDestinationName( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException;

    /**
     * Priority is an int and has no fallback overload.
     */
    public int getPriority() throws MgmtException;

    public void setPriority( int value ) throws MgmtException;

    public IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException;

    public boolean getMapCertificateToUsername() throws MgmtException;

    public void setMapCertificateToUsername( boolean value ) throws MgmtException;

    public IMgmtAttributeMetaData getMapCertificateToUsernameMetaData() throws MgmtException;

    /**
     * Timeout and TimeToLive are long, unlike the int timeouts on the route beans. Narrowing them
     * to int truncates anything above 2,147,483,647.
     */
    public long getTimeout() throws MgmtException;

    public void setTimeout( long value ) throws MgmtException;

    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException;

    public String getUser() throws MgmtException;

    public void setUser( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * The trust store and credentials can be read, replaced or created. createServiceTrustStore
     * returns an object of the type setServiceTrustStore accepts.
     */
    public IWSProtocolUrlEndpointBean.IWsKeystoreType getServiceTrustStore() throws MgmtException;

    public void setServiceTrustStore( IWSProtocolUrlEndpointBean.IWsKeystoreType objValue ) throws MgmtException;

    public IWSProtocolUrlEndpointBean.IWsKeystoreType createServiceTrustStore() throws MgmtException;

    public IMgmtAttributeMetaData getServiceTrustStoreMetaData() throws MgmtException;

    public String getWsdlLocation() throws MgmtException;

    public String getWsdlLocation( String defaultValue ) throws MgmtException;

    public void setWsdlLocation( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getWsdlLocationMetaData() throws MgmtException;

    public long getTimeToLive() throws MgmtException;

    public void setTimeToLive( long value ) throws MgmtException;

    public IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException;

    /**
     * Authentication has only a getter. Change its flags through the returned sub-bean.
     */
    public IWSProtocolUrlEndpointBean.IWsProtocolAuthenticationType getAuthentication() throws MgmtException;

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    public String getDeliveryMode() throws MgmtException;

    public void setDeliveryMode( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException;

    /**
     * The credentials take this bean's own ICredentialsType. createCredentials returns that type
     * for use with setCredentials.
     */
    public IWSProtocolUrlEndpointBean.ICredentialsType getCredentials() throws MgmtException;

    public void setCredentials( IWSProtocolUrlEndpointBean.ICredentialsType objValue ) throws MgmtException;

    public IWSProtocolUrlEndpointBean.ICredentialsType createCredentials() throws MgmtException;

    public IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException;

    public String getUndeliveredDestinationType() throws MgmtException;

    public void setUndeliveredDestinationType( String value ) throws MgmtException;

    public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException;

    public boolean getPreserveUndelivered() throws MgmtException;

    public boolean getPreserveUndelivered( boolean defaultValue ) throws MgmtException;

    public void setPreserveUndelivered( boolean value ) throws MgmtException;

    public IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException;

}
