package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;

/**
 * Generated interface of the AcceptorTunneling configuration bean: the accessors that
 * AbstractAcceptorTunnelingBean implements. The nested sub-bean and map types are reached
 * through IAcceptorTunnelingBean's nested types, which extend these.
 */
public interface IAbstractAcceptorTunnelingBean extends IMgmtBeanBase {

    /**
     * Sub-bean with the SSL settings of a tunneling acceptor. Each scalar attribute has four
     * members: a plain getter, a getter taking a default value of the same type, a setter and a
     * metadata getter.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {

        /**
         * The boolean attribute also has the overload taking a default value, so every scalar in
         * this sub-bean can be read that way.
         */
        public boolean getSslClientAuthentication() throws MgmtException;

        public boolean getSslClientAuthentication(boolean defaultValue) throws MgmtException;

        public void setSslClientAuthentication(boolean value) throws MgmtException;

        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        public String getSslCertificateChainForm() throws MgmtException;

        public String getSslCertificateChainForm(String defaultValue) throws MgmtException;

        public void setSslCertificateChainForm(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        public String getSslPrivateKey() throws MgmtException;

        public String getSslPrivateKey(String defaultValue) throws MgmtException;

        public void setSslPrivateKey(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        public String getSslCaCertificatesDir() throws MgmtException;

        public String getSslCaCertificatesDir(String defaultValue) throws MgmtException;

        public void setSslCaCertificatesDir(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        public String getSslCertificateChain() throws MgmtException;

        public String getSslCertificateChain(String defaultValue) throws MgmtException;

        public void setSslCertificateChain(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        public String getSslCipherSuites() throws MgmtException;

        public String getSslCipherSuites(String defaultValue) throws MgmtException;

        public void setSslCipherSuites(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        /**
         * JsseParameters is the only nested sub-bean in this interface that can be replaced with a
         * setter or built with a create method. Its type comes from IAcceptorTunnelingBean, so an
         * implementation returns that subtype rather than the bare IAbstractJsseParametersType.
         */
        public IAcceptorTunnelingBean.IJsseParametersType getJsseParameters() throws MgmtException;

        public void setJsseParameters(IAcceptorTunnelingBean.IJsseParametersType value) throws MgmtException;

        public IAcceptorTunnelingBean.IJsseParametersType createJsseParameters() throws MgmtException;

        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        public String getSslPrivateKeyPassword() throws MgmtException;

        public String getSslPrivateKeyPassword(String defaultValue) throws MgmtException;

        public void setSslPrivateKeyPassword(String value) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * Keystore and truststore settings. Every attribute has an overload taking a default value
     * except the two store types.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase {

        public String getJsseKeystorePassword() throws MgmtException;

        public String getJsseKeystorePassword(String defaultValue) throws MgmtException;

        public void setJsseKeystorePassword(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        public String getJsseTrustmanager() throws MgmtException;

        public String getJsseTrustmanager(String defaultValue) throws MgmtException;

        public void setJsseTrustmanager(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        public String getJsseKeystoreLocation() throws MgmtException;

        public String getJsseKeystoreLocation(String defaultValue) throws MgmtException;

        public void setJsseKeystoreLocation(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        public String getJsseTruststorePassword() throws MgmtException;

        public String getJsseTruststorePassword(String defaultValue) throws MgmtException;

        public void setJsseTruststorePassword(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * No overload taking a default value here, so callers read the truststore type only
         * through the plain getter.
         */
        public String getJsseTruststoreType() throws MgmtException;

        public void setJsseTruststoreType(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        public String getJsseTruststoreLocation() throws MgmtException;

        public String getJsseTruststoreLocation(String defaultValue) throws MgmtException;

        public void setJsseTruststoreLocation(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

        /**
         * Like the truststore type, the keystore type has no overload taking a default value.
         */
        public String getJsseKeystoreType() throws MgmtException;

        public void setJsseKeystoreType(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        public String getJsseKeystoreAlias() throws MgmtException;

        public String getJsseKeystoreAlias(String defaultValue) throws MgmtException;

        public void setJsseKeystoreAlias(String value) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

    }

    /**
     * Most top-level attributes lack the default overload; only AcceptorExternalUrl has one.
     */
    public boolean getUseLegacyHttpServer() throws MgmtException;

    public void setUseLegacyHttpServer(boolean value) throws MgmtException;

    public IMgmtAttributeMetaData getUseLegacyHttpServerMetaData() throws MgmtException;

    /**
     * Buffer sizes travel as int, so no value above 2,147,483,647 bytes, just under 2 GiB, can be
     * passed.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException;

    public void setMaxConnectionSendBufferSize(int value) throws MgmtException;

    public IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException;

    public int getMaxConnectionRcvBufferSize() throws MgmtException;

    public void setMaxConnectionRcvBufferSize(int value) throws MgmtException;

    public IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException;

    /**
     * AcceptorType is read-only through this interface: only the getter and its metadata are
     * declared.
     */
    public String getAcceptorType() throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    public String getAcceptorName() throws MgmtException;

    public void setAcceptorName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    public String getAcceptorUrl() throws MgmtException;

    public void setAcceptorUrl(String value) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    /**
     * The external URL can be read with a default value, while AcceptorUrl cannot.
     */
    public String getAcceptorExternalUrl() throws MgmtException;

    public String getAcceptorExternalUrl(String defaultValue) throws MgmtException;

    public void setAcceptorExternalUrl(String value) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    /**
     * SslParameters has no setter and no create method, unlike the nested JsseParameters, so it is
     * changed through the returned sub-bean.
     */
    public IAcceptorTunnelingBean.ISslParametersType getSslParameters() throws MgmtException;

    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

    public boolean getEnableHttpPipelining() throws MgmtException;

    public void setEnableHttpPipelining(boolean value) throws MgmtException;

    public IMgmtAttributeMetaData getEnableHttpPipeliningMetaData() throws MgmtException;

}
