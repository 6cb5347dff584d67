package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorTunnelingConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTunnelingBean;

/**
 * Base class for the tunneling acceptor bean. Each attribute is read and written through the
 * inherited typed accessors using an upper-case key string, so a key must match the stored
 * attribute name exactly or the accessor fails with MgmtException.
 */
public abstract class AbstractAcceptorTunnelingBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase implements IAcceptorTunnelingConstants, IAcceptorTunnelingBean {
   
    /**
     * The factory is passed unchanged to MgmtBeanBase and is the only state this class sets up.
     */
    public AbstractAcceptorTunnelingBean(com.bradetec.ma.mgmtapi.config.MgmtBeanFactory factory)
    {
        super(factory);
    }
    
    // use_legacy_http_server
    
    /**
     * get attribute use_legacy_http_server.
     * @return the value of the attribute.
     */
    public boolean getUseLegacyHttpServer() throws MgmtException
    {
        // Reads the flag through the boolean accessor. This getter has no default-value overload,
        // so a missing attribute reaches the caller as an exception.
        return getBooleanAttribute("USE_LEGACY_HTTP_SERVER");
    }

    /**
     * Set the value of attribute use_legacy_http_server.
     * @param value The new value of the attribute.
     * @see getUseLegacyHttpServer
     */
    public void  setUseLegacyHttpServer(boolean value) throws MgmtException
    {
        // Writes under the same key the getter reads. Renaming the key in only one place would
        // split the setting into two attributes.
        setBooleanAttribute("USE_LEGACY_HTTP_SERVER", value);
    }

    /**
     * Get meta-data for attribute use_legacy_http_server.
     * @see getUseLegacyHttpServer
     * @see setUseLegacyHttpServer
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getUseLegacyHttpServerMetaData() throws MgmtException
    {
        return getAttributeMetaData("USE_LEGACY_HTTP_SERVER");
    }
    
    // max_connection_send_buffer_size
    
    /**
     * get attribute max_connection_send_buffer_size.
     * @return the value of the attribute.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException
    {
        // Values are int, so any size stored here must fit in 32 bits. This getter has no
        // default-value overload.
        return getIntegerAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
    }

    /**
     * Set the value of attribute max_connection_send_buffer_size.
     * @param value The new value of the attribute.
     * @see getMaxConnectionSendBufferSize
     */
    public void  setMaxConnectionSendBufferSize(int value) throws MgmtException
    {
        // Takes an int like the getter does, so values round-trip unchanged.
        setIntegerAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE", value);
    }

    /**
     * Get meta-data for attribute max_connection_send_buffer_size.
     * @see getMaxConnectionSendBufferSize
     * @see setMaxConnectionSendBufferSize
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_CONNECTION_SEND_BUFFER_SIZE");
    }
    
    // max_connection_rcv_buffer_size
    
    /**
     * get attribute max_connection_rcv_buffer_size.
     * @return the value of the attribute.
     */
    public int getMaxConnectionRcvBufferSize() throws MgmtException
    {
        // The receive-size counterpart of the send buffer. It uses the same int accessor and also
        // has no default overload.
        return getIntegerAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
    }

    /**
     * Set the value of attribute max_connection_rcv_buffer_size.
     * @param value The new value of the attribute.
     * @see getMaxConnectionRcvBufferSize
     */
    public void  setMaxConnectionRcvBufferSize(int value) throws MgmtException
    {
        setIntegerAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE", value);
    }

    /**
     * Get meta-data for attribute max_connection_rcv_buffer_size.
     * @see getMaxConnectionRcvBufferSize
     * @see setMaxConnectionRcvBufferSize
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_CONNECTION_RCV_BUFFER_SIZE");
    }
    
    // acceptor_type
    
    /**
     * get attribute acceptor_type.
     * <p>Read-only parameter.
     * @return the value of the attribute.
     */
    public String getAcceptorType() throws MgmtException
    {
        // Read-only: there is no setter for this key, so callers can inspect the type but not
        // change it through this bean.
        return getStringAttribute("ACCEPTOR_TYPE");
    }

    /**
     * Get meta-data for attribute acceptor_type.
     * @see getAcceptorType
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException
    {
        // Meta-data is available even though the attribute itself is read-only.
        return getAttributeMetaData("ACCEPTOR_TYPE");
    }
    
    // acceptor_name
    
    /**
     * get attribute acceptor_name.
     * @return the value of the attribute.
     */
    public String getAcceptorName() throws MgmtException
    {
        return getStringAttribute("ACCEPTOR_NAME");
    }

    /**
     * Set the value of attribute acceptor_name.
     * @param value The new value of the attribute.
     * @see getAcceptorName
     */
    public void  setAcceptorName(String value) throws MgmtException
    {
        // Stored as a string with no check here. Any null or empty handling is left to
        // setStringAttribute.
        setStringAttribute("ACCEPTOR_NAME", value);
    }

    /**
     * Get meta-data for attribute acceptor_name.
     * @see getAcceptorName
     * @see setAcceptorName
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_NAME");
    }
    
    // acceptor_url
    
    /**
     * get attribute acceptor_url.
     * @return the value of the attribute.
     */
    public String getAcceptorUrl() throws MgmtException
    {
        return getStringAttribute("ACCEPTOR_URL");
    }

    /**
     * Set the value of attribute acceptor_url.
     * @param value The new value of the attribute.
     * @see getAcceptorUrl
     */
    public void  setAcceptorUrl(String value) throws MgmtException
    {
        // Kept apart from ACCEPTOR_EXTERNAL_URL, and the two values are stored independently.
        setStringAttribute("ACCEPTOR_URL", value);
    }

    /**
     * Get meta-data for attribute acceptor_url.
     * @see getAcceptorUrl
     * @see setAcceptorUrl
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_URL");
    }
    
    // acceptor_external_url
    
    /**
     * get attribute acceptor_external_url.
     * @return the value of the attribute.
     */
    public String getAcceptorExternalUrl() throws MgmtException
    {
        // Unlike the overload below, this form lets AttributeNotFoundException escape when the
        // attribute is absent.
        return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
    }
    
    /**
     * get attribute acceptor_external_url, or defaultValue if it is not found.
     */
    public String getAcceptorExternalUrl(String defaultValue) throws MgmtException
    {
        // Only AttributeNotFoundException is caught and turned into defaultValue. Every other
        // MgmtException still reaches the caller.
        try
        {
            return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
        }
        catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
        {
            // An absent attribute returns the caller's default, which may be null. An attribute
            // that is present but empty is returned as stored.
            return defaultValue;
        }
    }
    

    /**
     * Set the value of attribute acceptor_external_url.
     * @param value The new value of the attribute.
     * @see getAcceptorExternalUrl
     */
    public void  setAcceptorExternalUrl(String value) throws MgmtException
    {
        setStringAttribute("ACCEPTOR_EXTERNAL_URL", value);
    }

    /**
     * Get meta-data for attribute acceptor_external_url.
     * @see getAcceptorExternalUrl
     * @see setAcceptorExternalUrl
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_EXTERNAL_URL");
    }
    
    // ssl_parameters
    
    /**
     * get attribute ssl_parameters.
     * @return the value of the attribute.
     */
    public IAcceptorTunnelingBean.ISslParametersType  getSslParameters() throws MgmtException
    {
        // Builds a new wrapper on every call with create set to false. It views the existing
        // SSL_PARAMETERS sub-bean rather than creating one, and there is no setter or create
        // method for it here.
        return new AcceptorTunnelingBean.SslParametersType(this, "SSL_PARAMETERS", false);
    }

    /**
     * Get meta-data for attribute ssl_parameters.
     * @see getSslParameters
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("SSL_PARAMETERS");
    }
    
    // enable_http_pipelining
    
    /**
     * get attribute enable_http_pipelining.
     * @return the value of the attribute.
     */
    public boolean getEnableHttpPipelining() throws MgmtException
    {
        return getBooleanAttribute("ENABLE_HTTP_PIPELINING");
    }

    /**
     * Set the value of attribute enable_http_pipelining.
     * @param value The new value of the attribute.
     * @see getEnableHttpPipelining
     */
    public void  setEnableHttpPipelining(boolean value) throws MgmtException
    {
        setBooleanAttribute("ENABLE_HTTP_PIPELINING", value);
    }

    /**
     * Get meta-data for attribute enable_http_pipelining.
     * @see getEnableHttpPipelining
     * @see setEnableHttpPipelining
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnableHttpPipeliningMetaData() throws MgmtException
    {
        return getAttributeMetaData("ENABLE_HTTP_PIPELINING");
    }
    
    /**
     * Sub-bean behind SSL_PARAMETERS. Its owner and attribute name are fixed at construction, and
     * every accessor below resolves keys relative to that sub-bean.
     */
    public static class AbstractSslParametersType extends com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase implements IAbstractAcceptorTunnelingBean.IAbstractSslParametersType
    {
        public AbstractSslParametersType(com.bradetec.ma.mgmtapi.config.IMgmtBase owner, String attrName, boolean create)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
        {
            // The create flag tells the base class whether to make a new sub-bean or attach to an
            // existing one.
            super(owner, attrName, create);
        }

        // ssl_client_authentication
        
        /**
         * get attribute ssl_client_authentication.
         * @return the value of the attribute.
         */
        public boolean getSslClientAuthentication() throws MgmtException
        {
            return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
        }
        
        /**
         * get attribute ssl_client_authentication, or defaultValue if it is not found.
         */
        public boolean getSslClientAuthentication(boolean defaultValue) throws MgmtException
        {
            try
            {
                // Missing client-authentication settings can be replaced by the caller's boolean
                // default. Other failures still propagate.
                return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_client_authentication.
         * @param value The new value of the attribute.
         * @see getSslClientAuthentication
         */
        public void  setSslClientAuthentication(boolean value) throws MgmtException
        {
            setBooleanAttribute("SSL_CLIENT_AUTHENTICATION", value);
        }

        /**
         * Get meta-data for attribute ssl_client_authentication.
         * @see getSslClientAuthentication
         * @see setSslClientAuthentication
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
        }
        
        // ssl_certificate_chain_form
        
        /**
         * get attribute ssl_certificate_chain_form.
         * @return the value of the attribute.
         */
        public String getSslCertificateChainForm() throws MgmtException
        {
            return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
        }
        
        /**
         * get attribute ssl_certificate_chain_form, or defaultValue if it is not found.
         */
        public String getSslCertificateChainForm(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_certificate_chain_form.
         * @param value The new value of the attribute.
         * @see getSslCertificateChainForm
         */
        public void  setSslCertificateChainForm(String value) throws MgmtException
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM", value);
        }

        /**
         * Get meta-data for attribute ssl_certificate_chain_form.
         * @see getSslCertificateChainForm
         * @see setSslCertificateChainForm
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
        }
        
        // ssl_private_key
        
        /**
         * get attribute ssl_private_key.
         * @return the value of the attribute.
         */
        public String getSslPrivateKey() throws MgmtException
        {
            // Returned as the stored string, with no decoding done in this class.
            return getStringAttribute("SSL_PRIVATE_KEY");
        }
        
        /**
         * get attribute ssl_private_key, or defaultValue if it is not found.
         */
        public String getSslPrivateKey(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_PRIVATE_KEY");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_private_key.
         * @param value The new value of the attribute.
         * @see getSslPrivateKey
         */
        public void  setSslPrivateKey(String value) throws MgmtException
        {
            setStringAttribute("SSL_PRIVATE_KEY", value);
        }

        /**
         * Get meta-data for attribute ssl_private_key.
         * @see getSslPrivateKey
         * @see setSslPrivateKey
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY");
        }
        
        // ssl_ca_certificates_dir
        
        /**
         * get attribute ssl_ca_certificates_dir.
         * @return the value of the attribute.
         */
        public String getSslCaCertificatesDir() throws MgmtException
        {
            return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
        }
        
        /**
         * get attribute ssl_ca_certificates_dir, or defaultValue if it is not found.
         */
        public String getSslCaCertificatesDir(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_ca_certificates_dir.
         * @param value The new value of the attribute.
         * @see getSslCaCertificatesDir
         */
        public void  setSslCaCertificatesDir(String value) throws MgmtException
        {
            setStringAttribute("SSL_CA_CERTIFICATES_DIR", value);
        }

        /**
         * Get meta-data for attribute ssl_ca_certificates_dir.
         * @see getSslCaCertificatesDir
         * @see setSslCaCertificatesDir
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
        }
        
        // ssl_certificate_chain
        
        /**
         * get attribute ssl_certificate_chain.
         * @return the value of the attribute.
         */
        public String getSslCertificateChain() throws MgmtException
        {
            return getStringAttribute("SSL_CERTIFICATE_CHAIN");
        }
        
        /**
         * get attribute ssl_certificate_chain, or defaultValue if it is not found.
         */
        public String getSslCertificateChain(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_certificate_chain.
         * @param value The new value of the attribute.
         * @see getSslCertificateChain
         */
        public void  setSslCertificateChain(String value) throws MgmtException
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN", value);
        }

        /**
         * Get meta-data for attribute ssl_certificate_chain.
         * @see getSslCertificateChain
         * @see setSslCertificateChain
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
        }
        
        // ssl_cipher_suites
        
        /**
         * get attribute ssl_cipher_suites.
         * @return the value of the attribute.
         */
        public String getSslCipherSuites() throws MgmtException
        {
            return getStringAttribute("SSL_CIPHER_SUITES");
        }
        
        /**
         * get attribute ssl_cipher_suites, or defaultValue if it is not found.
         */
        public String getSslCipherSuites(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CIPHER_SUITES");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_cipher_suites.
         * @param value The new value of the attribute.
         * @see getSslCipherSuites
         */
        public void  setSslCipherSuites(String value) throws MgmtException
        {
            setStringAttribute("SSL_CIPHER_SUITES", value);
        }

        /**
         * Get meta-data for attribute ssl_cipher_suites.
         * @see getSslCipherSuites
         * @see setSslCipherSuites
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CIPHER_SUITES");
        }
        
        // jsse_parameters
        
        /**
         * get attribute jsse_parameters.
         * @return the value of the attribute.
         */
        public IAcceptorTunnelingBean.IJsseParametersType  getJsseParameters() throws MgmtException
        {
            // With create set to false, this refers to the existing JSSE_PARAMETERS sub-bean. Use
            // createJsseParameters to start a new one.
            return new AcceptorTunnelingBean.JsseParametersType(this, "JSSE_PARAMETERS", false);
        }

        /**
         * Set the value of attribute jsse_parameters.
         * @param value The new value of the attribute.
         * @see getJsseParameters
         */
        public void  setJsseParameters(IAcceptorTunnelingBean.IJsseParametersType value) throws MgmtException
        {
            // Passes the whole sub-bean to the generic setAttribute, since there is no typed
            // setter for nested beans.
            super.setAttribute("JSSE_PARAMETERS", value);
        }

        /**
         * create attribute jsse_parameters.
         * @return the new subbean.
         */
        public IAcceptorTunnelingBean.IJsseParametersType  createJsseParameters() throws MgmtException
        {
            // With create set to true, the base class builds a new sub-bean under JSSE_PARAMETERS.
            // The result is a fresh wrapper each call.
            return new AcceptorTunnelingBean.JsseParametersType(this, "JSSE_PARAMETERS", true);
        }

        /**
         * Get meta-data for attribute jsse_parameters.
         * @see getJsseParameters
         * @see setJsseParameters
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_PARAMETERS");
        }
        
        // ssl_private_key_password
        
        /**
         * get attribute ssl_private_key_password.
         * @return the value of the attribute.
         */
        public String getSslPrivateKeyPassword() throws MgmtException
        {
            // The value is returned as stored, whatever form that is. No masking or transformation
            // happens in this accessor.
            return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
        }
        
        /**
         * get attribute ssl_private_key_password, or defaultValue if it is not found.
         */
        public String getSslPrivateKeyPassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute ssl_private_key_password.
         * @param value The new value of the attribute.
         * @see getSslPrivateKeyPassword
         */
        public void  setSslPrivateKeyPassword(String value) throws MgmtException
        {
            setStringAttribute("SSL_PRIVATE_KEY_PASSWORD", value);
        }

        /**
         * Get meta-data for attribute ssl_private_key_password.
         * @see getSslPrivateKeyPassword
         * @see setSslPrivateKeyPassword
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
        }
    }
    
    /**
     * Sub-bean behind JSSE_PARAMETERS inside the SSL parameters. It is built only by the two
     * factory calls above, with create false or true.
     */
    public static class AbstractJsseParametersType extends com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase implements IAbstractAcceptorTunnelingBean.IAbstractJsseParametersType
    {
        public AbstractJsseParametersType(com.bradetec.ma.mgmtapi.config.IMgmtBase owner, String attrName, boolean create)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
        {
            super(owner, attrName, create);
        }

        // jsse_keystore_password
        
        /**
         * get attribute jsse_keystore_password.
         * @return the value of the attribute.
         */
        public String getJsseKeystorePassword() throws MgmtException
        {
            return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
        }
        
        /**
         * get attribute jsse_keystore_password, or defaultValue if it is not found.
         */
        public String getJsseKeystorePassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_keystore_password.
         * @param value The new value of the attribute.
         * @see getJsseKeystorePassword
         */
        public void  setJsseKeystorePassword(String value) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_PASSWORD", value);
        }

        /**
         * Get meta-data for attribute jsse_keystore_password.
         * @see getJsseKeystorePassword
         * @see setJsseKeystorePassword
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
        }
        
        // jsse_trustmanager
        
        /**
         * get attribute jsse_trustmanager.
         * @return the value of the attribute.
         */
        public String getJsseTrustmanager() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTMANAGER");
        }
        
        /**
         * get attribute jsse_trustmanager, or defaultValue if it is not found.
         */
        public String getJsseTrustmanager(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTMANAGER");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_trustmanager.
         * @param value The new value of the attribute.
         * @see getJsseTrustmanager
         */
        public void  setJsseTrustmanager(String value) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTMANAGER", value);
        }

        /**
         * Get meta-data for attribute jsse_trustmanager.
         * @see getJsseTrustmanager
         * @see setJsseTrustmanager
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTMANAGER");
        }
        
        // jsse_keystore_location
        
        /**
         * get attribute jsse_keystore_location.
         * @return the value of the attribute.
         */
        public String getJsseKeystoreLocation() throws MgmtException
        {
            return getStringAttribute("JSSE_KEYSTORE_LOCATION");
        }
        
        /**
         * get attribute jsse_keystore_location, or defaultValue if it is not found.
         */
        public String getJsseKeystoreLocation(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_LOCATION");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_keystore_location.
         * @param value The new value of the attribute.
         * @see getJsseKeystoreLocation
         */
        public void  setJsseKeystoreLocation(String value) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_LOCATION", value);
        }

        /**
         * Get meta-data for attribute jsse_keystore_location.
         * @see getJsseKeystoreLocation
         * @see setJsseKeystoreLocation
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
        }
        
        // jsse_truststore_password
        
        /**
         * get attribute jsse_truststore_password.
         * @return the value of the attribute.
         */
        public String getJsseTruststorePassword() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
        }
        
        /**
         * get attribute jsse_truststore_password, or defaultValue if it is not found.
         */
        public String getJsseTruststorePassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_truststore_password.
         * @param value The new value of the attribute.
         * @see getJsseTruststorePassword
         */
        public void  setJsseTruststorePassword(String value) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_PASSWORD", value);
        }

        /**
         * Get meta-data for attribute jsse_truststore_password.
         * @see getJsseTruststorePassword
         * @see setJsseTruststorePassword
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
        }
        
        // jsse_truststore_type
        
        /**
         * get attribute jsse_truststore_type.
         * @return the value of the attribute.
         */
        public String getJsseTruststoreType() throws MgmtException
        {
            // This getter has no default-value overload, unlike the truststore location, so a
            // missing type raises AttributeNotFoundException.
            return getStringAttribute("JSSE_TRUSTSTORE_TYPE");
        }

       /**
         * Set the value of attribute jsse_truststore_type.
         * @param value The new value of the attribute.
         * @see getJsseTruststoreType
         */
        public void  setJsseTruststoreType(String value) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_TYPE", value);
        }

        /**
         * Get meta-data for attribute jsse_truststore_type.
         * @see getJsseTruststoreType
         * @see setJsseTruststoreType
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
        }
        
        // jsse_truststore_location
        
        /**
         * get attribute jsse_truststore_location.
         * @return the value of the attribute.
         */
        public String getJsseTruststoreLocation() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
        }
        
        /**
         * get attribute jsse_truststore_location, or defaultValue if it is not found.
         */
        public String getJsseTruststoreLocation(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_truststore_location.
         * @param value The new value of the attribute.
         * @see getJsseTruststoreLocation
         */
        public void  setJsseTruststoreLocation(String value) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_LOCATION", value);
        }

        /**
         * Get meta-data for attribute jsse_truststore_location.
         * @see getJsseTruststoreLocation
         * @see setJsseTruststoreLocation
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
        }
        
        // jsse_keystore_type
        
        /**
         * get attribute jsse_keystore_type.
         * @return the value of the attribute.
         */
        public String getJsseKeystoreType() throws MgmtException
        {
            // Also has no default overload, so callers must handle the not-found exception
            // themselves.
            return getStringAttribute("JSSE_KEYSTORE_TYPE");
        }

        /**
         * Set the value of attribute jsse_keystore_type.
         * @param value The new value of the attribute.
         * @see getJsseKeystoreType
         */
        public void  setJsseKeystoreType(String value) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_TYPE", value);
        }

        /**
         * Get meta-data for attribute jsse_keystore_type.
         * @see getJsseKeystoreType
         * @see setJsseKeystoreType
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
        }
        
        // jsse_keystore_alias
        
        /**
         * get attribute jsse_keystore_alias.
         * @return the value of the attribute.
         */
        public String getJsseKeystoreAlias() throws MgmtException
        {
            // The alias has a default-value overload, so callers can treat an absent alias as
            // their own default.
            return getStringAttribute("JSSE_KEYSTORE_ALIAS");
        }
        
        /**
         * get attribute jsse_keystore_alias, or defaultValue if it is not found.
         */
        public String getJsseKeystoreAlias(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_ALIAS");
            }
            catch(com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         * Set the value of attribute jsse_keystore_alias.
         * @param value The new value of the attribute.
         * @see getJsseKeystoreAlias
         */
        public void  setJsseKeystoreAlias(String value) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_ALIAS", value);
        }

        /**
         * Get meta-data for attribute jsse_keystore_alias.
         * @see getJsseKeystoreAlias
         * @see setJsseKeystoreAlias
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
        }
    }
}
