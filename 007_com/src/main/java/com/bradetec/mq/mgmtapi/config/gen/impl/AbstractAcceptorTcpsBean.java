/*
 * Exposes the settings of an SSL-enabled TCP acceptor as typed accessors over named attributes of
 * MgmtBeanBase. The acceptor holds socket buffer sizes as ints, name, type and URLs as strings,
 * and an SSL_PARAMETERS sub-bean. That sub-bean holds certificate, key, password and cipher
 * strings, a client-authentication flag, and a nested JSSE_PARAMETERS sub-bean with keystore and
 * truststore settings. Sub-bean getters build a new wrapper from AcceptorTcpsBean on every call
 * and pass addToParent false, while createJsseParameters passes true. Many getters have an
 * overload that takes a default and returns it only when the lookup throws
 * AttributeNotFoundException; the plain getters let that exception reach the caller.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorTcpsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTcpsBean;

/**
 * Holds no fields. The sub-bean getters instantiate nested types of AcceptorTcpsBean rather than
 * the abstract nested types declared here.
 */
public abstract class AbstractAcceptorTcpsBean
    extends MgmtBeanBase
    implements IAcceptorTcpsConstants, IAcceptorTcpsBean
{
        
    /**
     * The factory is only handed on to MgmtBeanBase; nothing here reads it.
     */
    public AbstractAcceptorTcpsBean( MgmtBeanFactory factory )
    {
        super( factory );
    }
    
    /**
     * Returned as a primitive int, so an unset value cannot come back as null; what an absent
     * attribute yields is up to getIntegerAttribute.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException
    {
        return getIntegerAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
    }
    
    /**
     * No range check is made here; any int, including zero or a negative number, is passed
     * straight to setIntegerAttribute.
     */
    public void setMaxConnectionSendBufferSize( int aIntegerValue) throws MgmtException
    {
        setIntegerAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE", aIntegerValue );
    }
    
    /**
     * Metadata uses the same literal key as the getter and setter, so renaming an attribute means
     * changing all three string literals together.
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
    }
    
    public int getMaxConnectionRcvBufferSize() throws MgmtException
    {
        return getIntegerAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
    }
    
    /**
     * Like the send buffer size, the value is passed through unchecked, and the two sizes are
     * stored under separate keys that do not constrain each other.
     */
    public void setMaxConnectionRcvBufferSize( int aIntegerValue) throws MgmtException
    {
        setIntegerAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE", aIntegerValue );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
    }
    
    /**
     * ACCEPTOR_TYPE can be read and described through this class but has no setter here.
     */
    public String getAcceptorType() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_TYPE" );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ACCEPTOR_TYPE" );
    }
    
    public String getAcceptorName() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_NAME" );
    }
    
    public void setAcceptorName(String aStringValue) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_NAME", aStringValue );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ACCEPTOR_NAME" );
    }
    
    /**
     * ACCEPTOR_URL and ACCEPTOR_EXTERNAL_URL are separate keys. Only the external URL has a
     * default-taking getter.
     */
    public String getAcceptorUrl() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_URL" );
    }
    
    public void setAcceptorUrl(String aStringValue) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_URL", aStringValue );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ACCEPTOR_URL" );
    }
    
    /**
     * Any AttributeNotFoundException from the lookup reaches the caller; the overload below turns
     * that case into a fallback value.
     */
    public String getAcceptorExternalUrl() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_EXTERNAL_URL" );
    }

    public String getAcceptorExternalUrl(String aDefaultStringValue) throws MgmtException
    {
        // Only AttributeNotFoundException is caught. If the lookup throws it and the default is
        // "fallback", the call returns "fallback"; any other exception still propagates, and a
        // value found is returned as is.
        try {
            return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
        } catch (AttributeNotFoundException ex) {
            return aDefaultStringValue;
        }
    }
    
    public void setAcceptorExternalUrl(String aStringValue) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_EXTERNAL_URL", aStringValue );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ACCEPTOR_EXTERNAL_URL" );
    }
    
    public ISslParametersType getSslParameters() throws MgmtException
    {
        // Wraps SSL_PARAMETERS with addToParent false and returns a new wrapper on each call. The
        // acceptor has no setter or create method for this sub-bean.
        return new AcceptorTcpsBean.SslParametersType( this, "SSL_PARAMETERS", false );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "SSL_PARAMETERS" );
    }
    
    
    /**
     * SSL sub-bean. Every scalar getter in it has a twin that takes a default, while the JSSE
     * sub-bean below is reached through get, set and create methods instead.
     */
    public static class AbstractSslParametersType
        extends MgmtSubBeanBase
        implements IAbstractAcceptorTcpsBean.IAbstractSslParametersType
    {
    
        public AbstractSslParametersType( IMgmtBase parent, String name, boolean addToParent )
            throws MgmtException
        {
            super( parent, name, addToParent );
        }
    
        /**
         * Returns a primitive boolean, so an unset flag cannot surface as null here; a missing
         * attribute shows up only as an exception from the lookup.
         */
        public boolean getSslClientAuthentication() throws MgmtException
        {
            return getBooleanAttribute( "SSL_CLIENT_AUTHENTICATION" );
        }

        /**
         * Same fallback rule for a boolean. getSslClientAuthentication(true) returns true when the
         * lookup throws AttributeNotFoundException, and otherwise returns the stored flag.
         */
        public boolean getSslClientAuthentication(boolean aDefaultValue) throws MgmtException
        {
            try {
                return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
            } catch (AttributeNotFoundException ex) {
                return aDefaultValue;
            }
        }
    
        public void setSslClientAuthentication(boolean aBooleanValue) throws MgmtException
        {
            setBooleanAttribute( "SSL_CLIENT_AUTHENTICATION", aBooleanValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CLIENT_AUTHENTICATION" );
        }
    
        /**
         * The chain form and the chain itself are stored under separate keys; nothing here checks
         * that they agree.
         */
        public String getSslCertificateChainForm() throws MgmtException
        {
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" );
        }

        public String getSslCertificateChainForm(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslCertificateChainForm(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CERTIFICATE_CHAIN_FORM" );
        }
    
        public String getSslPrivateKey() throws MgmtException
        {
            return getStringAttribute( "SSL_PRIVATE_KEY" );
        }

        /**
         * Falls back to the argument only on AttributeNotFoundException, the same pattern as the
         * other default-taking getters in this sub-bean.
         */
        public String getSslPrivateKey(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_PRIVATE_KEY");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslPrivateKey(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_PRIVATE_KEY", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_PRIVATE_KEY" );
        }
    
        public String getSslCaCertificatesDir() throws MgmtException
        {
            return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" );
        }

        public String getSslCaCertificatesDir(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslCaCertificatesDir(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_CA_CERTIFICATES_DIR", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CA_CERTIFICATES_DIR" );
        }
    
        public String getSslCertificateChain() throws MgmtException
        {
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN" );
        }

        public String getSslCertificateChain(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslCertificateChain(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_CERTIFICATE_CHAIN", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CERTIFICATE_CHAIN" );
        }
    
        /**
         * Cipher suites are held as a single string; nothing here splits or validates it.
         */
        public String getSslCipherSuites() throws MgmtException
        {
            return getStringAttribute( "SSL_CIPHER_SUITES" );
        }

        public String getSslCipherSuites(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_CIPHER_SUITES");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslCipherSuites(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_CIPHER_SUITES", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CIPHER_SUITES" );
        }
    
        public IJsseParametersType getJsseParameters() throws MgmtException
        {
            // Sits two levels below the acceptor (acceptor, then SSL_PARAMETERS, then
            // JSSE_PARAMETERS), with this SSL wrapper passed as the parent.
            return new AcceptorTcpsBean.JsseParametersType( this, "JSSE_PARAMETERS", false );
        }
        
        public void setJsseParameters(IJsseParametersType bean) throws MgmtException  {
            // Stores the caller's bean under JSSE_PARAMETERS through the generic setAttribute
            // rather than a typed setter.
            super.setAttribute( "JSSE_PARAMETERS", bean );            
        }
        
        public IJsseParametersType createJsseParameters() throws MgmtException {
            // Differs from getJsseParameters only in passing addToParent true. Both use the key
            // JSSE_PARAMETERS.
            return new AcceptorTcpsBean.JsseParametersType( this, "JSSE_PARAMETERS", true );            
        }

        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_PARAMETERS" );
        }
    
        public String getSslPrivateKeyPassword() throws MgmtException
        {
            return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" );
        }

        /**
         * Only AttributeNotFoundException is swallowed; other failures while reading the password
         * reach the caller.
         */
        public String getSslPrivateKeyPassword(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setSslPrivateKeyPassword(String aStringValue) throws MgmtException
        {
            setStringAttribute( "SSL_PRIVATE_KEY_PASSWORD", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_PRIVATE_KEY_PASSWORD" );
        }
    }
    /**
     * JSSE keystore and truststore settings, all held as strings. KEYSTORE_TYPE and
     * TRUSTSTORE_TYPE have only plain getters, so a caller can handle their absence only by
     * catching the exception itself.
     */
    public static class AbstractJsseParametersType
        extends MgmtSubBeanBase
        implements IAbstractAcceptorTcpsBean.IAbstractJsseParametersType
    {
    
        public AbstractJsseParametersType( IMgmtBase parent, String name, boolean addToParent )
            throws MgmtException
        {
            super( parent, name, addToParent );
        }
    
        /**
         * Keystore and truststore passwords use distinct keys, so setting one never changes the
         * other.
         */
        public String getJsseKeystorePassword() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_PASSWORD" );
        }

        public String getJsseKeystorePassword(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseKeystorePassword(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_PASSWORD", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_KEYSTORE_PASSWORD" );
        }
    
        /**
         * The trust manager is stored as a plain string; no lookup or check of that name happens
         * in this class.
         */
        public String getJsseTrustmanager() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTMANAGER" );
        }

        public String getJsseTrustmanager(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_TRUSTMANAGER");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseTrustmanager(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTMANAGER", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_TRUSTMANAGER" );
        }
    
        public String getJsseKeystoreLocation() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_LOCATION" );
        }

        public String getJsseKeystoreLocation(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_KEYSTORE_LOCATION");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseKeystoreLocation(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_LOCATION", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_KEYSTORE_LOCATION" );
        }
    
        public String getJsseTruststorePassword() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTSTORE_PASSWORD" );
        }

        public String getJsseTruststorePassword(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseTruststorePassword(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_PASSWORD", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_TRUSTSTORE_PASSWORD" );
        }
    
        /**
         * This getter has no default overload, unlike the location and password getters next to
         * it.
         */
        public String getJsseTruststoreType() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTSTORE_TYPE" );
        }
    
        public void setJsseTruststoreType(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_TYPE", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_TRUSTSTORE_TYPE" );
        }
    
        /**
         * If the lookup throws AttributeNotFoundException, the overload below returns its argument
         * in place of the location.
         */
        public String getJsseTruststoreLocation() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTSTORE_LOCATION" );
        }

        public String getJsseTruststoreLocation(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseTruststoreLocation(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_LOCATION", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_TRUSTSTORE_LOCATION" );
        }
    
        /**
         * Like the truststore type, the keystore type has only the plain getter, so a missing
         * value surfaces as an exception.
         */
        public String getJsseKeystoreType() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_TYPE" );
        }
    
        public void setJsseKeystoreType(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_TYPE", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_KEYSTORE_TYPE" );
        }
    
        public String getJsseKeystoreAlias() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_ALIAS" );
        }

        /**
         * For example, getJsseKeystoreAlias("fallback") returns "fallback" only when the lookup
         * throws AttributeNotFoundException; a stored alias is returned unchanged.
         */
        public String getJsseKeystoreAlias(String aDefaultStringValue) throws MgmtException
        {
            try {
                return getStringAttribute("JSSE_KEYSTORE_ALIAS");
            } catch (AttributeNotFoundException ex) {
                return aDefaultStringValue;
            }
        }
    
        public void setJsseKeystoreAlias(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_ALIAS", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JSSE_KEYSTORE_ALIAS" );
        }
    }
}
