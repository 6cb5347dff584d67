package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;

/**
 * Generated interface of the AcceptorDirect configuration bean: the accessors that
 * AbstractAcceptorDirectBean implements. The nested sub-bean and map types are reached through
 * IAcceptorDirectBean's nested types, which extend these.
 */
public interface IAbstractAcceptorDirectBean extends IMgmtBeanBase {

    /**
     * Protocol map keyed by string. It has no createItem, so each item is built elsewhere and
     * passed in. The item type is the plain IMgmtBeanBase, so this interface does not limit which
     * bean kind a protocol entry may be.
     */
    public interface IAbstractAcceptorProtocolMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String key) throws MgmtException;

        public void addItem(String key, IMgmtBeanBase item) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * SSL settings sub-bean. The outer bean has getSslParameters but no setter, so changes go
     * through the returned object rather than by swapping in a new one.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {

        public boolean getSslClientAuthentication() throws MgmtException;

        public boolean getSslClientAuthentication(boolean defaultValue) throws MgmtException;

        public void setSslClientAuthentication(boolean sslClientAuthentication) throws MgmtException;

        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        public String getSslCertificateChainForm() throws MgmtException;

        public String getSslCertificateChainForm(String defaultValue) throws MgmtException;

        public void setSslCertificateChainForm(String sslCertificateChainForm) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        public String getSslPrivateKey() throws MgmtException;

        public String getSslPrivateKey(String defaultValue) throws MgmtException;

        public void setSslPrivateKey(String sslPrivateKey) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        public String getSslCaCertificatesDir() throws MgmtException;

        public String getSslCaCertificatesDir(String defaultValue) throws MgmtException;

        public void setSslCaCertificatesDir(String sslCaCertificatesDir) throws MgmtException;

        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        public String getSslCipherSuites() throws MgmtException;

        public String getSslCipherSuites(String defaultValue) throws MgmtException;

        public void setSslCipherSuites(String sslCipherSuites) throws MgmtException;

        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        public String getSslCertificateChain() throws MgmtException;

        public String getSslCertificateChain(String defaultValue) throws MgmtException;

        public void setSslCertificateChain(String sslCertificateChain) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        /**
         * JSSE parameters are the only nested sub-bean here with a setter and a create method.
         * They are typed against IAcceptorDirectBean's nested type, so callers get the extending
         * interface rather than this generated one.
         */
        public IAcceptorDirectBean.IJsseParametersType getJsseParameters() throws MgmtException;

        public void setJsseParameters(IAcceptorDirectBean.IJsseParametersType jsseParameters) throws MgmtException;

        public IAcceptorDirectBean.IJsseParametersType createJsseParameters() throws MgmtException;

        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        public String getSslPrivateKeyPassword() throws MgmtException;

        public String getSslPrivateKeyPassword(String defaultValue) throws MgmtException;

        public void setSslPrivateKeyPassword(String sslPrivateKeyPassword) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * JSSE settings sub-bean. Most string attributes have a default-value getter overload. The
     * truststore and keystore type attributes have none.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase {

        public String getJsseKeystorePassword() throws MgmtException;

        public String getJsseKeystorePassword(String defaultValue) throws MgmtException;

        public void setJsseKeystorePassword(String jsseKeystorePassword) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        public String getJsseTrustmanager() throws MgmtException;

        public String getJsseTrustmanager(String defaultValue) throws MgmtException;

        public void setJsseTrustmanager(String jsseTrustmanager) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        public String getJsseKeystoreLocation() throws MgmtException;

        public String getJsseKeystoreLocation(String defaultValue) throws MgmtException;

        public void setJsseKeystoreLocation(String jsseKeystoreLocation) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        public String getJsseTruststorePassword() throws MgmtException;

        public String getJsseTruststorePassword(String defaultValue) throws MgmtException;

        public void setJsseTruststorePassword(String jsseTruststorePassword) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * No default-value overload for this attribute, unlike the locations, passwords, alias and
         * trust manager.
         */
        public String getJsseTruststoreType() throws MgmtException;

        public void setJsseTruststoreType(String jsseTruststoreType) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        public String getJsseKeystoreType() throws MgmtException;

        public void setJsseKeystoreType(String jsseKeystoreType) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        public String getJsseKeystoreAlias() throws MgmtException;

        public String getJsseKeystoreAlias(String defaultValue) throws MgmtException;

        public void setJsseKeystoreAlias(String jsseKeystoreAlias) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

        public String getJsseTruststoreLocation() throws MgmtException;

        public String getJsseTruststoreLocation(String defaultValue) throws MgmtException;

        public void setJsseTruststoreLocation(String jsseTruststoreLocation) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

    }

    /**
     * Acceptor type has a getter and metadata but no setter on this interface.
     */
    public String getAcceptorType() throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    /**
     * The protocol map can be read but not replaced. Entries change through the map's own add and
     * delete methods.
     */
    public IAcceptorDirectBean.IAcceptorProtocolMapType getProtocols() throws MgmtException;

    public IMgmtAttributeMetaData getProtocolsMetaData() throws MgmtException;

    public String getAcceptorUrl() throws MgmtException;

    public void setAcceptorUrl(String acceptorUrl) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    public String getAcceptorName() throws MgmtException;

    public void setAcceptorName(String acceptorName) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    /**
     * External URL is the only acceptor attribute with a default-value overload. The URL and name
     * have none.
     */
    public String getAcceptorExternalUrl() throws MgmtException;

    public String getAcceptorExternalUrl(String defaultValue) throws MgmtException;

    public void setAcceptorExternalUrl(String acceptorExternalUrl) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    /**
     * Read-only link to the SSL sub-bean. See the sub-bean type for its own setters.
     */
    public IAcceptorDirectBean.ISslParametersType getSslParameters() throws MgmtException;

    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

}
