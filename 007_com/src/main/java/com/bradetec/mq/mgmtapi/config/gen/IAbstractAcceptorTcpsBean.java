package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;

/**
 * Generated interface of the AcceptorTcps configuration bean: the accessors that
 * AbstractAcceptorTcpsBean implements. The nested sub-bean and map types are reached through
 * IAcceptorTcpsBean's nested types, which extend these.
 */
public interface IAbstractAcceptorTcpsBean extends IMgmtBeanBase {

    /**
     * SSL settings sub-bean with the same attributes as the direct acceptor's. The outer bean
     * exposes it only through getSslParameters, with no setter, so changes go through the returned
     * object.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {

        public boolean getSslClientAuthentication() throws MgmtException;

        public boolean getSslClientAuthentication(boolean aDefaultValue) throws MgmtException;

        public void setSslClientAuthentication(boolean aBooleanValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        public String getSslCertificateChainForm() throws MgmtException;

        public String getSslCertificateChainForm(String aDefaultStringValue) throws MgmtException;

        public void setSslCertificateChainForm(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        public String getSslPrivateKey() throws MgmtException;

        public String getSslPrivateKey(String aDefaultStringValue) throws MgmtException;

        public void setSslPrivateKey(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        public String getSslCaCertificatesDir() throws MgmtException;

        public String getSslCaCertificatesDir(String aDefaultStringValue) throws MgmtException;

        public void setSslCaCertificatesDir(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        public String getSslCertificateChain() throws MgmtException;

        public String getSslCertificateChain(String aDefaultStringValue) throws MgmtException;

        public void setSslCertificateChain(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        public String getSslCipherSuites() throws MgmtException;

        public String getSslCipherSuites(String aDefaultStringValue) throws MgmtException;

        public void setSslCipherSuites(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        /**
         * JSSE parameters are the only nested sub-bean here with a setter and a create method.
         * They are typed against IAcceptorTcpsBean's nested type, so callers get the extending
         * interface.
         */
        public IAcceptorTcpsBean.IJsseParametersType getJsseParameters() throws MgmtException;

        public void setJsseParameters(IAcceptorTcpsBean.IJsseParametersType bean) throws MgmtException;

        public IAcceptorTcpsBean.IJsseParametersType createJsseParameters() throws MgmtException;

        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        public String getSslPrivateKeyPassword() throws MgmtException;

        public String getSslPrivateKeyPassword(String aDefaultStringValue) throws MgmtException;

        public void setSslPrivateKeyPassword(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * JSSE settings sub-bean. Most string attributes have a default-value getter overload. The
     * truststore and keystore type attributes have none.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase {

        public String getJsseKeystorePassword() throws MgmtException;

        public String getJsseKeystorePassword(String aDefaultStringValue) throws MgmtException;

        public void setJsseKeystorePassword(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        public String getJsseTrustmanager() throws MgmtException;

        public String getJsseTrustmanager(String aDefaultStringValue) throws MgmtException;

        public void setJsseTrustmanager(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        public String getJsseKeystoreLocation() throws MgmtException;

        public String getJsseKeystoreLocation(String aDefaultStringValue) throws MgmtException;

        public void setJsseKeystoreLocation(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        public String getJsseTruststorePassword() throws MgmtException;

        public String getJsseTruststorePassword(String aDefaultStringValue) throws MgmtException;

        public void setJsseTruststorePassword(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * No default-value overload for this attribute, unlike the locations, passwords, alias and
         * trust manager.
         */
        public String getJsseTruststoreType() throws MgmtException;

        public void setJsseTruststoreType(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        public String getJsseTruststoreLocation() throws MgmtException;

        public String getJsseTruststoreLocation(String aDefaultStringValue) throws MgmtException;

        public void setJsseTruststoreLocation(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

        public String getJsseKeystoreType() throws MgmtException;

        public void setJsseKeystoreType(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        public String getJsseKeystoreAlias() throws MgmtException;

        public String getJsseKeystoreAlias(String aDefaultStringValue) throws MgmtException;

        public void setJsseKeystoreAlias(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

    }

    /**
     * Buffer sizes are plain ints with setters but no default-value overloads. This interface
     * states no unit or limit for either.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException;

    public void setMaxConnectionSendBufferSize( int aIntegerValue) throws MgmtException;

    public IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException;

    public int getMaxConnectionRcvBufferSize() throws MgmtException;

    public void setMaxConnectionRcvBufferSize( int aIntegerValue) throws MgmtException;

    public IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException;

    /**
     * Acceptor type has a getter and metadata but no setter on this interface.
     */
    public String getAcceptorType() throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    public String getAcceptorName() throws MgmtException;

    public void setAcceptorName(String aStringValue) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    public String getAcceptorUrl() throws MgmtException;

    public void setAcceptorUrl(String aStringValue) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    /**
     * External URL is the only acceptor attribute with a default-value overload. The name and URL
     * have none.
     */
    public String getAcceptorExternalUrl() throws MgmtException;

    public String getAcceptorExternalUrl(String aDefaultStringValue) throws MgmtException;

    public void setAcceptorExternalUrl(String aStringValue) throws MgmtException;

    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    /**
     * Read-only link to the SSL sub-bean. Its own setters are on the nested type.
     */
    public IAcceptorTcpsBean.ISslParametersType getSslParameters() throws MgmtException;

    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

}
