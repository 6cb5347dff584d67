package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorDirectConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorDirectBean;

/**
 * AbstractAcceptorDirectBean.java
 *
 */

abstract public class AbstractAcceptorDirectBean
     extends MgmtBeanBase
     implements IAcceptorDirectConstants, IAcceptorDirectBean
{

    /**
     * Base bean for a direct acceptor, built from a factory; attribute access goes through the
     * string-keyed helpers of MgmtBeanBase, so each name below must match the attribute name the
     * configuration holds.
     */
    public AbstractAcceptorDirectBean(MgmtBeanFactory factory)
    {
        super(factory);
    }



    /**
     *  Get the value of ACCEPTOR_TYPE attribute
     */
    public String getAcceptorType() throws MgmtException
    {
        // ACCEPTOR_TYPE has a getter and metadata but no setter here, so it is read-only through
        // this class.
        return getStringAttribute("ACCEPTOR_TYPE");
    }

    /**
     *  Get the metadata for the ACCEPTOR_TYPE attribute
     */
    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_TYPE");
    }



    /**
     *  Get the value of PROTOCOLS attribute
     */
    public IAcceptorDirectBean.IAcceptorProtocolMapType getProtocols() throws MgmtException
    {
        // Each call builds a fresh map wrapper over the PROTOCOLS attribute with createIt false,
        // so it wraps the existing attribute rather than creating one; there is no setter or
        // create method for this map.
        return new AcceptorDirectBean.AcceptorProtocolMapType(this, "PROTOCOLS", false);
    }

    /**
     *  Get the metadata for the PROTOCOLS attribute
     */
    public IMgmtAttributeMetaData getProtocolsMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROTOCOLS");
    }



    /**
     *  Get the value of ACCEPTOR_URL attribute
     */
    public String getAcceptorUrl() throws MgmtException
    {
        // ACCEPTOR_URL has no default-value overload, so a missing attribute surfaces as the
        // exception from getStringAttribute rather than a fallback.
        return getStringAttribute("ACCEPTOR_URL");
    }

    /**
     *  Set the value of ACCEPTOR_URL attribute
     */
    public void setAcceptorUrl(String acceptorUrl) throws MgmtException
    {
        setStringAttribute("ACCEPTOR_URL", acceptorUrl);

    }

    /**
     *  Get the metadata for the ACCEPTOR_URL attribute
     */
    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_URL");
    }



    /**
     *  Get the value of ACCEPTOR_NAME attribute
     */
    public String getAcceptorName() throws MgmtException
    {
        return getStringAttribute("ACCEPTOR_NAME");
    }

    /**
     *  Set the value of ACCEPTOR_NAME attribute
     */
    public void setAcceptorName(String acceptorName) throws MgmtException
    {
        setStringAttribute("ACCEPTOR_NAME", acceptorName);

    }

    /**
     *  Get the metadata for the ACCEPTOR_NAME attribute
     */
    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_NAME");
    }



    /**
     *  Get the value of ACCEPTOR_EXTERNAL_URL attribute
     */
    public String getAcceptorExternalUrl() throws MgmtException
    {
        return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
    }

    /**
     *  Get the value of ACCEPTOR_EXTERNAL_URL attribute, if the attribute 
     *  is not set the default value is returned instead.
     */
    public String getAcceptorExternalUrl(String defaultValue) throws MgmtException
    {
        // Only AttributeNotFoundException is turned into the default; any other MgmtException
        // still propagates to the caller.
        try
        {
            return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
        }
        catch (AttributeNotFoundException e)
        {
            // The caller's value is returned as given, including null, and is not stored on the
            // bean.
            return defaultValue;
        }
    }

    /**
     *  Set the value of ACCEPTOR_EXTERNAL_URL attribute
     */
    public void setAcceptorExternalUrl(String acceptorExternalUrl) throws MgmtException
    {
        setStringAttribute("ACCEPTOR_EXTERNAL_URL", acceptorExternalUrl);

    }

    /**
     *  Get the metadata for the ACCEPTOR_EXTERNAL_URL attribute
     */
    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_EXTERNAL_URL");
    }



    /**
     *  Get the value of SSL_PARAMETERS attribute
     */
    public IAcceptorDirectBean.ISslParametersType getSslParameters() throws MgmtException
    {
        // Like PROTOCOLS, a new wrapper is made per call with createIt false; SSL_PARAMETERS has
        // no setter or create method at this level.
        return new AcceptorDirectBean.SslParametersType(this, "SSL_PARAMETERS", false);
    }

    /**
     *  Get the metadata for the SSL_PARAMETERS attribute
     */
    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("SSL_PARAMETERS");
    }



    /**
     * Map wrapper for the PROTOCOLS attribute; items are keyed by string and held as IMgmtBeanBase
     * values.
     */
    public static class AbstractAcceptorProtocolMapType
         extends MgmtMapBase
         implements IAbstractAcceptorDirectBean.IAbstractAcceptorProtocolMapType
    {

        public AbstractAcceptorProtocolMapType(IMgmtBase parent, String attrName, boolean createIt)
            throws MgmtException
        {
            super(parent, attrName, createIt);
        }


        /**
         * The cast assumes every entry in this map is an IMgmtBeanBase; any other value type would
         * raise ClassCastException here.
         */
        public IMgmtBeanBase getItem(String key) throws MgmtException
        {
            return (IMgmtBeanBase) super.getAttribute(key);
        }

        /**
         * Adds the item under the given key through MgmtMapBase.add; how a duplicate key is
         * handled is left to that base method.
         */
        public void addItem(String key, IMgmtBeanBase item) throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteItem(String key) throws MgmtException
        {
            super.delete(key);
        }

        /**
         * All entries share one metadata record, looked up under the fixed name "item" rather than
         * per key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");

        }
    }



    /**
     * Sub-bean under SSL_PARAMETERS; every attribute here except JSSE_PARAMETERS has a
     * default-value getter overload.
     */
    public static class AbstractSslParametersType
         extends MgmtSubBeanBase
         implements IAbstractAcceptorDirectBean.IAbstractSslParametersType
    {

        public AbstractSslParametersType(IMgmtBase parent, String attrName, boolean createIt)
            throws MgmtException
        {
            super(parent, attrName, createIt);
        }


        /**
         *  Get the value of SSL_CLIENT_AUTHENTICATION attribute
         */
        public boolean getSslClientAuthentication() throws MgmtException
        {
            // Returns a primitive boolean, so an absent value cannot come back as null; the
            // overload below supplies a fallback instead.
            return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
        }

        /**
         *  Get the value of SSL_CLIENT_AUTHENTICATION attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public boolean getSslClientAuthentication(boolean defaultValue) throws MgmtException
        {
            // Only AttributeNotFoundException falls back to the default; other MgmtExceptions
            // still propagate.
            try
            {
                return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_CLIENT_AUTHENTICATION attribute
         */
        public void setSslClientAuthentication(boolean sslClientAuthentication) throws MgmtException
        {
            setBooleanAttribute("SSL_CLIENT_AUTHENTICATION", sslClientAuthentication);

        }

        /**
         *  Get the metadata for the SSL_CLIENT_AUTHENTICATION attribute
         */
        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
        }



        /**
         *  Get the value of SSL_CERTIFICATE_CHAIN_FORM attribute
         */
        public String getSslCertificateChainForm() throws MgmtException
        {
            return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
        }

        /**
         *  Get the value of SSL_CERTIFICATE_CHAIN_FORM attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslCertificateChainForm(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_CERTIFICATE_CHAIN_FORM attribute
         */
        public void setSslCertificateChainForm(String sslCertificateChainForm) throws MgmtException
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM", sslCertificateChainForm);

        }

        /**
         *  Get the metadata for the SSL_CERTIFICATE_CHAIN_FORM attribute
         */
        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
        }



        /**
         *  Get the value of SSL_PRIVATE_KEY attribute
         */
        public String getSslPrivateKey() throws MgmtException
        {
            return getStringAttribute("SSL_PRIVATE_KEY");
        }

        /**
         *  Get the value of SSL_PRIVATE_KEY attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslPrivateKey(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_PRIVATE_KEY");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_PRIVATE_KEY attribute
         */
        public void setSslPrivateKey(String sslPrivateKey) throws MgmtException
        {
            setStringAttribute("SSL_PRIVATE_KEY", sslPrivateKey);

        }

        /**
         *  Get the metadata for the SSL_PRIVATE_KEY attribute
         */
        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY");
        }



        /**
         *  Get the value of SSL_CA_CERTIFICATES_DIR attribute
         */
        public String getSslCaCertificatesDir() throws MgmtException
        {
            return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
        }

        /**
         *  Get the value of SSL_CA_CERTIFICATES_DIR attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslCaCertificatesDir(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_CA_CERTIFICATES_DIR attribute
         */
        public void setSslCaCertificatesDir(String sslCaCertificatesDir) throws MgmtException
        {
            setStringAttribute("SSL_CA_CERTIFICATES_DIR", sslCaCertificatesDir);

        }

        /**
         *  Get the metadata for the SSL_CA_CERTIFICATES_DIR attribute
         */
        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
        }



        /**
         *  Get the value of SSL_CIPHER_SUITES attribute
         */
        public String getSslCipherSuites() throws MgmtException
        {
            return getStringAttribute("SSL_CIPHER_SUITES");
        }

        /**
         *  Get the value of SSL_CIPHER_SUITES attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslCipherSuites(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CIPHER_SUITES");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_CIPHER_SUITES attribute
         */
        public void setSslCipherSuites(String sslCipherSuites) throws MgmtException
        {
            setStringAttribute("SSL_CIPHER_SUITES", sslCipherSuites);

        }

        /**
         *  Get the metadata for the SSL_CIPHER_SUITES attribute
         */
        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CIPHER_SUITES");
        }



        /**
         *  Get the value of SSL_CERTIFICATE_CHAIN attribute
         */
        public String getSslCertificateChain() throws MgmtException
        {
            return getStringAttribute("SSL_CERTIFICATE_CHAIN");
        }

        /**
         *  Get the value of SSL_CERTIFICATE_CHAIN attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslCertificateChain(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_CERTIFICATE_CHAIN attribute
         */
        public void setSslCertificateChain(String sslCertificateChain) throws MgmtException
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN", sslCertificateChain);

        }

        /**
         *  Get the metadata for the SSL_CERTIFICATE_CHAIN attribute
         */
        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
        }



        /**
         *  Get the value of JSSE_PARAMETERS attribute
         */
        public IAcceptorDirectBean.IJsseParametersType getJsseParameters() throws MgmtException
        {
            // Wraps the existing JSSE_PARAMETERS sub-bean with createIt false, whereas
            // createJsseParameters passes true.
            return new AcceptorDirectBean.JsseParametersType(this, "JSSE_PARAMETERS", false);
        }

        /**
         *  Set the value of JSSE_PARAMETERS attribute
         */
        public void setJsseParameters(IAcceptorDirectBean.IJsseParametersType jsseParameters) throws MgmtException
        {
            // Stores the given sub-bean object through the generic setAttribute, not a typed
            // string or boolean setter.
            super.setAttribute("JSSE_PARAMETERS", jsseParameters);
        }

        /**
         *  Create new value of JSSE_PARAMETERS attribute
         */
        public IAcceptorDirectBean.IJsseParametersType createJsseParameters() throws MgmtException
        {
            // Same wrapper type as the getter but with createIt true, so the sub-bean is created
            // rather than only looked up; its values can be filled in afterwards and passed to
            // setJsseParameters.
            return new AcceptorDirectBean.JsseParametersType(this, "JSSE_PARAMETERS", true);
        }

        /**
         *  Get the metadata for the JSSE_PARAMETERS attribute
         */
        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_PARAMETERS");
        }



        /**
         *  Get the value of SSL_PRIVATE_KEY_PASSWORD attribute
         */
        public String getSslPrivateKeyPassword() throws MgmtException
        {
            // The password is read back as a plain String through the same helper as any other
            // string attribute.
            return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
        }

        /**
         *  Get the value of SSL_PRIVATE_KEY_PASSWORD attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getSslPrivateKeyPassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of SSL_PRIVATE_KEY_PASSWORD attribute
         */
        public void setSslPrivateKeyPassword(String sslPrivateKeyPassword) throws MgmtException
        {
            setStringAttribute("SSL_PRIVATE_KEY_PASSWORD", sslPrivateKeyPassword);

        }

        /**
         *  Get the metadata for the SSL_PRIVATE_KEY_PASSWORD attribute
         */
        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
        }
    }



    /**
     * Sub-bean under JSSE_PARAMETERS; the keystore and truststore TYPE attributes have no
     * default-value overload, unlike the other attributes here.
     */
    public static class AbstractJsseParametersType
         extends MgmtSubBeanBase
         implements IAbstractAcceptorDirectBean.IAbstractJsseParametersType
    {

        public AbstractJsseParametersType(IMgmtBase parent, String attrName, boolean createIt)
            throws MgmtException
        {
            super(parent, attrName, createIt);
        }


        /**
         *  Get the value of JSSE_KEYSTORE_PASSWORD attribute
         */
        public String getJsseKeystorePassword() throws MgmtException
        {
            return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
        }

        /**
         *  Get the value of JSSE_KEYSTORE_PASSWORD attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseKeystorePassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_KEYSTORE_PASSWORD attribute
         */
        public void setJsseKeystorePassword(String jsseKeystorePassword) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_PASSWORD", jsseKeystorePassword);

        }

        /**
         *  Get the metadata for the JSSE_KEYSTORE_PASSWORD attribute
         */
        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
        }



        /**
         *  Get the value of JSSE_TRUSTMANAGER attribute
         */
        public String getJsseTrustmanager() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTMANAGER");
        }

        /**
         *  Get the value of JSSE_TRUSTMANAGER attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseTrustmanager(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTMANAGER");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_TRUSTMANAGER attribute
         */
        public void setJsseTrustmanager(String jsseTrustmanager) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTMANAGER", jsseTrustmanager);

        }

        /**
         *  Get the metadata for the JSSE_TRUSTMANAGER attribute
         */
        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTMANAGER");
        }



        /**
         *  Get the value of JSSE_KEYSTORE_LOCATION attribute
         */
        public String getJsseKeystoreLocation() throws MgmtException
        {
            return getStringAttribute("JSSE_KEYSTORE_LOCATION");
        }

        /**
         *  Get the value of JSSE_KEYSTORE_LOCATION attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseKeystoreLocation(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_LOCATION");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_KEYSTORE_LOCATION attribute
         */
        public void setJsseKeystoreLocation(String jsseKeystoreLocation) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_LOCATION", jsseKeystoreLocation);

        }

        /**
         *  Get the metadata for the JSSE_KEYSTORE_LOCATION attribute
         */
        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
        }



        /**
         *  Get the value of JSSE_TRUSTSTORE_PASSWORD attribute
         */
        public String getJsseTruststorePassword() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
        }

        /**
         *  Get the value of JSSE_TRUSTSTORE_PASSWORD attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseTruststorePassword(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_TRUSTSTORE_PASSWORD attribute
         */
        public void setJsseTruststorePassword(String jsseTruststorePassword) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_PASSWORD", jsseTruststorePassword);

        }

        /**
         *  Get the metadata for the JSSE_TRUSTSTORE_PASSWORD attribute
         */
        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
        }



        /**
         *  Get the value of JSSE_TRUSTSTORE_TYPE attribute
         */
        public String getJsseTruststoreType() throws MgmtException
        {
            // With no default overload, a missing JSSE_TRUSTSTORE_TYPE reaches the caller as the
            // exception from getStringAttribute.
            return getStringAttribute("JSSE_TRUSTSTORE_TYPE");
        }

        /**
         *  Set the value of JSSE_TRUSTSTORE_TYPE attribute
         */
        public void setJsseTruststoreType(String jsseTruststoreType) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_TYPE", jsseTruststoreType);

        }

        /**
         *  Get the metadata for the JSSE_TRUSTSTORE_TYPE attribute
         */
        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
        }



        /**
         *  Get the value of JSSE_KEYSTORE_TYPE attribute
         */
        public String getJsseKeystoreType() throws MgmtException
        {
            // As with the truststore type, no fallback overload exists for JSSE_KEYSTORE_TYPE.
            return getStringAttribute("JSSE_KEYSTORE_TYPE");
        }

        /**
         *  Set the value of JSSE_KEYSTORE_TYPE attribute
         */
        public void setJsseKeystoreType(String jsseKeystoreType) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_TYPE", jsseKeystoreType);

        }

        /**
         *  Get the metadata for the JSSE_KEYSTORE_TYPE attribute
         */
        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
        }



        /**
         *  Get the value of JSSE_KEYSTORE_ALIAS attribute
         */
        public String getJsseKeystoreAlias() throws MgmtException
        {
            return getStringAttribute("JSSE_KEYSTORE_ALIAS");
        }

        /**
         *  Get the value of JSSE_KEYSTORE_ALIAS attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseKeystoreAlias(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_KEYSTORE_ALIAS");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_KEYSTORE_ALIAS attribute
         */
        public void setJsseKeystoreAlias(String jsseKeystoreAlias) throws MgmtException
        {
            setStringAttribute("JSSE_KEYSTORE_ALIAS", jsseKeystoreAlias);

        }

        /**
         *  Get the metadata for the JSSE_KEYSTORE_ALIAS attribute
         */
        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
        }



        /**
         *  Get the value of JSSE_TRUSTSTORE_LOCATION attribute
         */
        public String getJsseTruststoreLocation() throws MgmtException
        {
            return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
        }

        /**
         *  Get the value of JSSE_TRUSTSTORE_LOCATION attribute, if the attribute 
         *  is not set the default value is returned instead.
         */
        public String getJsseTruststoreLocation(String defaultValue) throws MgmtException
        {
            try
            {
                return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
            }
            catch (AttributeNotFoundException e)
            {
                return defaultValue;
            }
        }

        /**
         *  Set the value of JSSE_TRUSTSTORE_LOCATION attribute
         */
        public void setJsseTruststoreLocation(String jsseTruststoreLocation) throws MgmtException
        {
            setStringAttribute("JSSE_TRUSTSTORE_LOCATION", jsseTruststoreLocation);

        }

        /**
         *  Get the metadata for the JSSE_TRUSTSTORE_LOCATION attribute
         */
        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
        }
    }

}
