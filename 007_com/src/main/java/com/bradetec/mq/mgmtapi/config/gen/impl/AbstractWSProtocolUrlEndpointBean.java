/*
 * Presents the configuration of a web-service URL endpoint as typed accessors over named
 * attributes stored by MgmtBeanBase. Each property maps to one literal key string: scalar values
 * go through the base class's typed get/set helpers, and each getXxxMetaData returns the base's
 * metadata for that same key. The nested groups (service trust store, authentication, credentials)
 * are reached through sub-bean wrappers built from nested classes of WSProtocolUrlEndpointBean.
 * Each wrapper is given this bean as parent, the attribute key, and a flag that is false from get
 * calls and true from create calls. The static abstract nested classes at the end give those
 * sub-beans their accessors on top of MgmtSubBeanBase, following the same pattern.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.constants.IWSProtocolUrlEndpointConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolUrlEndpointBean;

/**
 * Declared abstract, so instances come only from a subclass. The constants interface is
 * implemented, but every accessor below passes its key as a string literal, so a key changed in
 * one place must be changed in the getter, setter and metadata method together.
 */
public abstract class AbstractWSProtocolUrlEndpointBean extends MgmtBeanBase

    implements IWSProtocolUrlEndpointConstants, IWSProtocolUrlEndpointBean {

    /**
     * The factory goes straight to MgmtBeanBase. This class declares no fields, so all attribute
     * state lives in the base.
     */
    public AbstractWSProtocolUrlEndpointBean(MgmtBeanFactory factory) {
        super( factory );
    }

    /**
     * Any failure from the lookup reaches the caller, including the not-found case that the
     * overload below absorbs.
     */
    public String getSoapRoles() throws MgmtException {

        return getStringAttribute( "SOAP_ROLES" );
    }

    /**
     * Only AttributeNotFoundException is turned into the default. Any other MgmtException still
     * propagates. For example, getSoapRoles("x") returns "x" when the SOAP_ROLES lookup reports
     * the attribute as not found.
     */
    public String getSoapRoles( String defaultValue ) throws MgmtException {

        try {

            return getStringAttribute( "SOAP_ROLES" );

        } catch( AttributeNotFoundException e ) {

            return defaultValue;
        }
    }

    /**
     * Writes under the same SOAP_ROLES key that both getters read, so a value set here is what a
     * later getSoapRoles returns through the base.
     */
    public void setSoapRoles( String value  ) throws MgmtException {

        setStringAttribute( "SOAP_ROLES", value );
    }

    public IMgmtAttributeMetaData getSoapRolesMetaData() throws MgmtException {

        return getAttributeMetaData( "SOAP_ROLES" );
    }

    /**
     * For TYPE this class declares only a getter and a metadata accessor, with no setter alongside
     * them.
     */
    public String getType() throws MgmtException {

        return getStringAttribute( "TYPE" );
    }

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException {

        return getAttributeMetaData( "TYPE" );
    }

    /**
     * DESTINATION_TYPE is handled as a free string. No allowed set of values is checked before it
     * reaches the base helper.
     */
    public String getDestinationType() throws MgmtException {

        return getStringAttribute( "DESTINATION_TYPE" );
    }

    public void setDestinationType( String value  ) throws MgmtException {

        setStringAttribute( "DESTINATION_TYPE", value );
    }

    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException {

        return getAttributeMetaData( "DESTINATION_TYPE" );
    }

    public String getDestinationName() throws MgmtException {

        return getStringAttribute( "DESTINATION_NAME" );
    }

    public void setDestinationName( String value  ) throws MgmtException {

        setStringAttribute( "DESTINATION_NAME", value );
    }

    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException {

        return getAttributeMetaData( "DESTINATION_NAME" );
    }

    /**
     * The primitive boolean return means the value cannot be null. A missing attribute surfaces as
     * an exception unless the defaulting overload below is used.
     */
    public boolean getNotifyUndelivered() throws MgmtException {

        return getBooleanAttribute( "NOTIFY_UNDELIVERED" );
    }

    /**
     * Same pattern as the string defaults: getNotifyUndelivered(true) yields true only when the
     * lookup throws AttributeNotFoundException.
     */
    public boolean getNotifyUndelivered( boolean defaultValue ) throws MgmtException {

        try {

            return getBooleanAttribute( "NOTIFY_UNDELIVERED" );

        } catch( AttributeNotFoundException e ) {

            return defaultValue;
        }
    }

    public void setNotifyUndelivered( boolean value  ) throws MgmtException {

        setBooleanAttribute( "NOTIFY_UNDELIVERED", value );
    }

    public IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException {

        return getAttributeMetaData( "NOTIFY_UNDELIVERED" );
    }

    /**
     * Kept as its own key, separate from DESTINATION_NAME, so the normal destination and the
     * undelivered destination are read and written independently.
     */
    public String getUndeliveredDestinationName() throws MgmtException {

        return getStringAttribute( "UNDELIVERED_DESTINATION_NAME" );
    }

    public void setUndeliveredDestinationName( String value  ) throws MgmtException {

        setStringAttribute( "UNDELIVERED_DESTINATION_NAME", value );
    }

    public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException {

        return getAttributeMetaData( "UNDELIVERED_DESTINATION_NAME" );
    }

    /**
     * Read through the integer helper. This class applies no range check to PRIORITY in either
     * direction; any bounds would have to come from the base or from the metadata below.
     */
    public int getPriority() throws MgmtException {

        return getIntegerAttribute( "PRIORITY" );
    }

    /**
     * The int is handed to the base unchanged.
     */
    public void setPriority( int value  ) throws MgmtException {

        setIntegerAttribute( "PRIORITY", value );
    }

    public IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException {

        return getAttributeMetaData( "PRIORITY" );
    }

    /**
     * Has no defaulting overload, so callers must handle the not-found path themselves.
     */
    public boolean getMapCertificateToUsername() throws MgmtException {

        return getBooleanAttribute( "MAP_CERTIFICATE_TO_USERNAME" );
    }

    public void setMapCertificateToUsername( boolean value  ) throws MgmtException {

        setBooleanAttribute( "MAP_CERTIFICATE_TO_USERNAME", value );
    }

    public IMgmtAttributeMetaData getMapCertificateToUsernameMetaData() throws MgmtException {

        return getAttributeMetaData( "MAP_CERTIFICATE_TO_USERNAME" );
    }

    /**
     * TIMEOUT is stored through the long helper, so values beyond the int range pass through
     * without narrowing.
     */
    public long getTimeout() throws MgmtException {

        return getLongAttribute( "TIMEOUT" );
    }

    public void setTimeout( long value  ) throws MgmtException {

        setLongAttribute( "TIMEOUT", value );
    }

    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException {

        return getAttributeMetaData( "TIMEOUT" );
    }

    public String getUser() throws MgmtException {

        return getStringAttribute( "USER" );
    }

    public void setUser( String value  ) throws MgmtException {

        setStringAttribute( "USER", value );
    }

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException {

        return getAttributeMetaData( "USER" );
    }

    /**
     * A new wrapper is built on every call, so two calls return distinct objects bound to the same
     * parent and key. The false flag marks this as the get path, as opposed to
     * createServiceTrustStore.
     */
    public IWsKeystoreType getServiceTrustStore() throws MgmtException {

        return new WSProtocolUrlEndpointBean.WsKeystoreType( this, "SERVICE_TRUST_STORE", false );
    }

    /**
     * Unlike the scalar setters, this one passes the whole sub-bean object to the base's generic
     * setAttribute rather than a typed helper.
     */
    public void setServiceTrustStore( IWsKeystoreType objValue ) throws MgmtException {

        super.setAttribute( "SERVICE_TRUST_STORE", objValue );
    }

    /**
     * Differs from the getter only in passing true as the create flag. How that flag changes
     * behaviour is decided inside the sub-bean base constructor.
     */
    public IWsKeystoreType createServiceTrustStore() throws MgmtException {

        return new WSProtocolUrlEndpointBean.WsKeystoreType( this, "SERVICE_TRUST_STORE", true );
    }

    public IMgmtAttributeMetaData getServiceTrustStoreMetaData() throws MgmtException {

        return getAttributeMetaData( "SERVICE_TRUST_STORE" );
    }

    /**
     * WSDL_LOCATION is a plain string here. Nothing in this class parses or validates it as a
     * location.
     */
    public String getWsdlLocation() throws MgmtException {

        return getStringAttribute( "WSDL_LOCATION" );
    }

    public String getWsdlLocation( String defaultValue ) throws MgmtException {

        try {

            return getStringAttribute( "WSDL_LOCATION" );

        } catch( AttributeNotFoundException e ) {

            return defaultValue;
        }
    }

    public void setWsdlLocation( String value  ) throws MgmtException {

        setStringAttribute( "WSDL_LOCATION", value );
    }

    public IMgmtAttributeMetaData getWsdlLocationMetaData() throws MgmtException {

        return getAttributeMetaData( "WSDL_LOCATION" );
    }

    /**
     * Like TIMEOUT, TIME_TO_LIVE is a long and goes through the long helpers without conversion.
     */
    public long getTimeToLive() throws MgmtException {

        return getLongAttribute( "TIME_TO_LIVE" );
    }

    public void setTimeToLive( long value  ) throws MgmtException {

        setLongAttribute( "TIME_TO_LIVE", value );
    }

    public IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException {

        return getAttributeMetaData( "TIME_TO_LIVE" );
    }

    /**
     * For AUTHENTICATION this class offers only this get wrapper and metadata, with no setter or
     * create method. Changes go through the wrapper's own setters.
     */
    public IWsProtocolAuthenticationType getAuthentication() throws MgmtException {

        return new WSProtocolUrlEndpointBean.WsProtocolAuthenticationType( this, "AUTHENTICATION", false );
    }

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException {

        return getAttributeMetaData( "AUTHENTICATION" );
    }

    /**
     * The endpoint URL is stored as a raw string, with no parsing or format check in this class.
     */
    public String getUrl() throws MgmtException {

        return getStringAttribute( "URL" );
    }

    public void setUrl( String value  ) throws MgmtException {

        setStringAttribute( "URL", value );
    }

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException {

        return getAttributeMetaData( "URL" );
    }

    public String getDeliveryMode() throws MgmtException {

        return getStringAttribute( "DELIVERY_MODE" );
    }

    public void setDeliveryMode( String value  ) throws MgmtException {

        setStringAttribute( "DELIVERY_MODE", value );
    }

    public IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException {

        return getAttributeMetaData( "DELIVERY_MODE" );
    }

    /**
     * Follows the trust store's trio of get, set and create, with a new CredentialsType wrapper
     * per call.
     */
    public ICredentialsType getCredentials() throws MgmtException {

        return new WSProtocolUrlEndpointBean.CredentialsType( this, "CREDENTIALS", false );
    }

    public void setCredentials( ICredentialsType objValue ) throws MgmtException {

        super.setAttribute( "CREDENTIALS", objValue );
    }

    /**
     * The create path passes true, mirroring createServiceTrustStore.
     */
    public ICredentialsType createCredentials() throws MgmtException {

        return new WSProtocolUrlEndpointBean.CredentialsType( this, "CREDENTIALS", true );
    }

    public IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException {

        return getAttributeMetaData( "CREDENTIALS" );
    }

    /**
     * Paired with UNDELIVERED_DESTINATION_NAME. The two are separate keys, and this class does not
     * require them to be set together.
     */
    public String getUndeliveredDestinationType() throws MgmtException {

        return getStringAttribute( "UNDELIVERED_DESTINATION_TYPE" );
    }

    public void setUndeliveredDestinationType( String value  ) throws MgmtException {

        setStringAttribute( "UNDELIVERED_DESTINATION_TYPE", value );
    }

    public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException {

        return getAttributeMetaData( "UNDELIVERED_DESTINATION_TYPE" );
    }

    public boolean getPreserveUndelivered() throws MgmtException {

        return getBooleanAttribute( "PRESERVE_UNDELIVERED" );
    }

    /**
     * Returns the caller's default only on AttributeNotFoundException. For example,
     * getPreserveUndelivered(false) gives false when the attribute is reported not found.
     */
    public boolean getPreserveUndelivered( boolean defaultValue ) throws MgmtException {

        try {

            return getBooleanAttribute( "PRESERVE_UNDELIVERED" );

        } catch( AttributeNotFoundException e ) {

            return defaultValue;
        }
    }

    public void setPreserveUndelivered( boolean value  ) throws MgmtException {

        setBooleanAttribute( "PRESERVE_UNDELIVERED", value );
    }

    public IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException {

        return getAttributeMetaData( "PRESERVE_UNDELIVERED" );
    }

    /**
     * Static, so it holds no hidden reference to an outer instance. Its parent bean is given
     * explicitly through the constructor and passed on to MgmtSubBeanBase.
     */
    public static class AbstractWsKeystoreType extends MgmtSubBeanBase

        implements IAbstractWSProtocolUrlEndpointBean.IAbstractWsKeystoreType {

    /**
     * All three arguments go unchanged to MgmtSubBeanBase, which binds the attribute keys below
     * under the parent's attributeName.
     */
    public AbstractWsKeystoreType( IMgmtBase parent, String attributeName, boolean isCreate ) throws MgmtException {

            super( parent, attributeName, isCreate );
        }

        /**
         * KEYSTORE_FORMAT is a free string and is not checked against any list of formats in this
         * class.
         */
        public String getKeystoreFormat() throws MgmtException {

            return getStringAttribute( "KEYSTORE_FORMAT" );
        }

        public void setKeystoreFormat( String value  ) throws MgmtException {

            setStringAttribute( "KEYSTORE_FORMAT", value );
        }

        public IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException {

            return getAttributeMetaData( "KEYSTORE_FORMAT" );
        }

        /**
         * The location string is stored as given. Nothing here resolves or opens it.
         */
        public String getKeystoreLocation() throws MgmtException {

            return getStringAttribute( "KEYSTORE_LOCATION" );
        }

        public void setKeystoreLocation( String value  ) throws MgmtException {

            setStringAttribute( "KEYSTORE_LOCATION", value );
        }

        public IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException {

            return getAttributeMetaData( "KEYSTORE_LOCATION" );
        }

        public String getKeystorePassword() throws MgmtException {

            return getStringAttribute( "KEYSTORE_PASSWORD" );
        }

        /**
         * Among the keystore attributes only the password has a defaulting overload. Format and
         * location still throw when their lookup fails.
         */
        public String getKeystorePassword( String defaultValue ) throws MgmtException {

            try {

                return getStringAttribute( "KEYSTORE_PASSWORD" );

            } catch( AttributeNotFoundException e ) {

                return defaultValue;
            }
        }

        public void setKeystorePassword( String value  ) throws MgmtException {

            setStringAttribute( "KEYSTORE_PASSWORD", value );
        }

        public IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException {

            return getAttributeMetaData( "KEYSTORE_PASSWORD" );
        }
    }

    /**
     * Holds three independent boolean flags. This class enforces no rule about which combinations
     * may be set together.
     */
    public static class AbstractWsProtocolAuthenticationType extends MgmtSubBeanBase

        implements IAbstractWSProtocolUrlEndpointBean.IAbstractWsProtocolAuthenticationType {

    /**
     * Reached from getAuthentication with the AUTHENTICATION key and the false flag, since the
     * outer bean declares no create method for it.
     */
    public AbstractWsProtocolAuthenticationType( IMgmtBase parent, String attributeName, boolean isCreate ) throws MgmtException {

            super( parent, attributeName, isCreate );
        }

        /**
         * Plain boolean read with no defaulting overload. A not-found lookup propagates to the
         * caller.
         */
        public boolean getConfigUser() throws MgmtException {

            return getBooleanAttribute( "CONFIG_USER" );
        }

        public void setConfigUser( boolean value  ) throws MgmtException {

            setBooleanAttribute( "CONFIG_USER", value );
        }

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException {

            return getAttributeMetaData( "CONFIG_USER" );
        }

        public boolean getHttpBasic() throws MgmtException {

            return getBooleanAttribute( "HTTP_BASIC" );
        }

        public void setHttpBasic( boolean value  ) throws MgmtException {

            setBooleanAttribute( "HTTP_BASIC", value );
        }

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException {

            return getAttributeMetaData( "HTTP_BASIC" );
        }

        /**
         * The three flags share one sub-bean, so each read or write here goes through the parent
         * bound at construction.
         */
        public boolean getSslCertificate() throws MgmtException {

            return getBooleanAttribute( "SSL_CERTIFICATE" );
        }

        public void setSslCertificate( boolean value  ) throws MgmtException {

            setBooleanAttribute( "SSL_CERTIFICATE", value );
        }

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException {

            return getAttributeMetaData( "SSL_CERTIFICATE" );
        }
    }

    /**
     * Holds X.509 token and username-token settings as four string attributes, and each one has a
     * defaulting getter overload.
     */
    public static class AbstractCredentialsType extends MgmtSubBeanBase

        implements IAbstractWSProtocolUrlEndpointBean.IAbstractCredentialsType {

    public AbstractCredentialsType( IMgmtBase parent, String attributeName, boolean isCreate ) throws MgmtException {

            super( parent, attributeName, isCreate );
        }

        public String getX509tokenPassword() throws MgmtException {

            return getStringAttribute( "X509TOKEN_PASSWORD" );
        }

        /**
         * For example, getX509tokenPassword("p") returns "p" only when the lookup throws
         * AttributeNotFoundException. Other MgmtExceptions propagate.
         */
        public String getX509tokenPassword( String defaultValue ) throws MgmtException {

            try {

                return getStringAttribute( "X509TOKEN_PASSWORD" );

            } catch( AttributeNotFoundException e ) {

                return defaultValue;
            }
        }

        public void setX509tokenPassword( String value  ) throws MgmtException {

            setStringAttribute( "X509TOKEN_PASSWORD", value );
        }

        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException {

            return getAttributeMetaData( "X509TOKEN_PASSWORD" );
        }

        public String getUsernametokenUsername() throws MgmtException {

            return getStringAttribute( "USERNAMETOKEN_USERNAME" );
        }

        /**
         * The username and password tokens are separate keys, and this class does not require both
         * to be present.
         */
        public String getUsernametokenUsername( String defaultValue ) throws MgmtException {

            try {

                return getStringAttribute( "USERNAMETOKEN_USERNAME" );

            } catch( AttributeNotFoundException e ) {

                return defaultValue;
            }
        }

        public void setUsernametokenUsername( String value  ) throws MgmtException {

            setStringAttribute( "USERNAMETOKEN_USERNAME", value );
        }

        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException {

            return getAttributeMetaData( "USERNAMETOKEN_USERNAME" );
        }

        public String getUsernametokenPassword() throws MgmtException {

            return getStringAttribute( "USERNAMETOKEN_PASSWORD" );
        }

        public String getUsernametokenPassword( String defaultValue ) throws MgmtException {

            try {

                return getStringAttribute( "USERNAMETOKEN_PASSWORD" );

            } catch( AttributeNotFoundException e ) {

                return defaultValue;
            }
        }

        public void setUsernametokenPassword( String value  ) throws MgmtException {

            setStringAttribute( "USERNAMETOKEN_PASSWORD", value );
        }

        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException {

            return getAttributeMetaData( "USERNAMETOKEN_PASSWORD" );
        }

        /**
         * The alias follows the same get, default, set and metadata pattern as the other
         * credential strings.
         */
        public String getX509tokenAlias() throws MgmtException {

            return getStringAttribute( "X509TOKEN_ALIAS" );
        }

        /**
         * Gives the caller's default for a missing alias, so an absent X509TOKEN_ALIAS does not
         * surface as an exception on this path.
         */
        public String getX509tokenAlias( String defaultValue ) throws MgmtException {

            try {

                return getStringAttribute( "X509TOKEN_ALIAS" );

            } catch( AttributeNotFoundException e ) {

                return defaultValue;
            }
        }

        public void setX509tokenAlias( String value  ) throws MgmtException {

            setStringAttribute( "X509TOKEN_ALIAS", value );
        }

        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException {

            return getAttributeMetaData( "X509TOKEN_ALIAS" );
        }
    }
}
