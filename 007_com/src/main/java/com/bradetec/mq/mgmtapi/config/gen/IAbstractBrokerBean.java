/*
 * Declares the configuration surface of a broker bean as a tree of typed accessors: the top-level
 * interface exposes the broker's own scalar settings and a set of nested groups, and each nested
 * interface declares the accessors of one group. Most attributes follow a fixed shape of getter,
 * setter and a MetaData getter returning IMgmtAttributeMetaData, and some getters also have an
 * overload taking a defaultVal of the attribute's own type. Group-valued members return nested
 * types declared in IBrokerBean, not the IAbstract interfaces declared here, and some of them add
 * a create method whose return type matches what the setter accepts. Every method declared here
 * throws the checked MgmtException, so each read and write must catch or propagate it.
 */
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;

import java.math.BigDecimal;

/**
 * Extends IMgmtBeanBase, while every nested interface extends IMgmtSubBeanBase or IMgmtMapBase, so
 * this is the only bean-level type in the file; its own methods follow the last nested interface
 * and reach the groups and the broker's scalar settings.
 */
public interface IAbstractBrokerBean extends IMgmtBeanBase {

    /**
     * Three attributes, each with getter, setter and MetaData getter and none with a defaultVal
     * overload; two are long and one is a String.
     */
    public interface IAbstractCaType extends IMgmtSubBeanBase {

        /**
         * A long, so values above Integer.MAX_VALUE (2147483647) can be passed here, unlike the
         * int attributes in other groups.
         */
        public long getMaxCacheLifetime() throws MgmtException;

        public void setMaxCacheLifetime(long maxCacheLifetime) throws MgmtException;

        public IMgmtAttributeMetaData getMaxCacheLifetimeMetaData() throws MgmtException;

        /**
         * Same long width as the lifetime above, so both values can be compared or combined
         * without narrowing.
         */
        public long getPeriodicCacheRefreshTime() throws MgmtException;

        public void setPeriodicCacheRefreshTime(long periodicCacheRefreshTime) throws MgmtException;

        public IMgmtAttributeMetaData getPeriodicCacheRefreshTimeMetaData() throws MgmtException;

        public String getLdapDn() throws MgmtException;

        public void setLdapDn(String ldapDn) throws MgmtException;

        public IMgmtAttributeMetaData getLdapDnMetaData() throws MgmtException;

    }

    /**
     * Eight String attributes in keystore and truststore pairs of location, password and type,
     * plus a keystore alias that has no truststore counterpart and a trust manager setting. Six
     * have a defaultVal getter overload; the two store-type attributes declare only the plain
     * getter, so code that reads all eight the same way cannot use the overload for those two.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase {

        public String getJsseKeystorePassword() throws MgmtException;

        public String getJsseKeystorePassword(String defaultVal) throws MgmtException;

        public void setJsseKeystorePassword(String jsseKeystorePassword) throws MgmtException;

        /**
         * Every attribute in this group has a MetaData getter of its own, so metadata is looked up
         * per attribute rather than once per group.
         */
        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        public String getJsseTrustmanager() throws MgmtException;

        public String getJsseTrustmanager(String defaultVal) throws MgmtException;

        public void setJsseTrustmanager(String jsseTrustmanager) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        public String getJsseKeystoreLocation() throws MgmtException;

        public String getJsseKeystoreLocation(String defaultVal) throws MgmtException;

        public void setJsseKeystoreLocation(String jsseKeystoreLocation) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        public String getJsseTruststorePassword() throws MgmtException;

        public String getJsseTruststorePassword(String defaultVal) throws MgmtException;

        public void setJsseTruststorePassword(String jsseTruststorePassword) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * Unlike its truststore location and password siblings, the truststore type has no
         * defaultVal overload.
         */
        public String getJsseTruststoreType() throws MgmtException;

        public void setJsseTruststoreType(String jsseTruststoreType) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        /**
         * The keystore type likewise has only the plain getter, which matches the truststore type
         * above.
         */
        public String getJsseKeystoreType() throws MgmtException;

        public void setJsseKeystoreType(String jsseKeystoreType) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        /**
         * Only the keystore side has an alias; no truststore alias accessor is declared.
         */
        public String getJsseKeystoreAlias() throws MgmtException;

        public String getJsseKeystoreAlias(String defaultVal) throws MgmtException;

        public void setJsseKeystoreAlias(String jsseKeystoreAlias) throws MgmtException;

        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

        public String getJsseTruststoreLocation() throws MgmtException;

        public String getJsseTruststoreLocation(String defaultVal) throws MgmtException;

        public void setJsseTruststoreLocation(String jsseTruststoreLocation) throws MgmtException;

        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

    }

    /**
     * A named map of IBrokerBean.ICaType entries rather than a sub-bean: entries are looked up,
     * added and removed by a String name. createItem takes no name and returns the same type
     * addItem accepts, so the types let a caller build an entry with createItem and then place it
     * with addItem under a name of its choosing.
     */
    public interface IAbstractCaListType extends IMgmtMapBase {

        public IBrokerBean.ICaType getItem(String name) throws MgmtException;

        /**
         * Takes no argument, so the entry's name is not set here; it is supplied later as the key
         * passed to addItem.
         */
        public IBrokerBean.ICaType createItem() throws MgmtException;

        /**
         * The name is passed separately from the object, so the map key is chosen by the caller
         * rather than read from the entry.
         */
        public void addItem(String name, IBrokerBean.ICaType obj) throws MgmtException;

        public void deleteItem(String name) throws MgmtException;

        /**
         * Takes no name, so the metadata returned cannot differ from one entry to another.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Connection settings for one LDAP server. The SSL parameters group below uses the same
     * IBrokerBean.ILdapConnectionType for both its primary and its backup connection. Of the four
     * String attributes, only the auth mechanism lacks a defaultVal overload.
     */
    public interface IAbstractLdapConnectionType extends IMgmtSubBeanBase {

        /**
         * The nested SSL settings are an IBrokerBean.IJsseParametersType, the same type the SSL
         * parameters group also holds directly.
         */
        public IBrokerBean.IJsseParametersType getLdapSslParameters() throws MgmtException;

        public void setLdapSslParameters(IBrokerBean.IJsseParametersType ldapSslParameters) throws MgmtException;

        /**
         * Returns the type setLdapSslParameters accepts, which lets a caller build the nested
         * group first and then install it with the setter.
         */
        public IBrokerBean.IJsseParametersType createLdapSslParameters() throws MgmtException;

        public IMgmtAttributeMetaData getLdapSslParametersMetaData() throws MgmtException;

        public String getLdapServerUser() throws MgmtException;

        public String getLdapServerUser(String defaultVal) throws MgmtException;

        public void setLdapServerUser(String ldapServerUser) throws MgmtException;

        public IMgmtAttributeMetaData getLdapServerUserMetaData() throws MgmtException;

        public String getLdapServerUrl() throws MgmtException;

        public String getLdapServerUrl(String defaultVal) throws MgmtException;

        public void setLdapServerUrl(String ldapServerUrl) throws MgmtException;

        public IMgmtAttributeMetaData getLdapServerUrlMetaData() throws MgmtException;

        public String getLdapServerPassword() throws MgmtException;

        public String getLdapServerPassword(String defaultVal) throws MgmtException;

        public void setLdapServerPassword(String ldapServerPassword) throws MgmtException;

        public IMgmtAttributeMetaData getLdapServerPasswordMetaData() throws MgmtException;

        /**
         * The only attribute here declared without a defaultVal getter overload.
         */
        public String getLdapAuthMechanism() throws MgmtException;

        public void setLdapAuthMechanism(String ldapAuthMechanism) throws MgmtException;

        public IMgmtAttributeMetaData getLdapAuthMechanismMetaData() throws MgmtException;

    }

    /**
     * Two token kinds, each with a pair of Strings: the X.509 pair is a password and an alias, the
     * username-token pair is a username and a password. All four getters have a defaultVal
     * overload.
     */
    public interface IAbstractCredentialsType extends IMgmtSubBeanBase {

        public String getX509tokenPassword() throws MgmtException;

        public String getX509tokenPassword(String defaultVal) throws MgmtException;

        public void setX509tokenPassword(String x509tokenPassword) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        public String getUsernametokenUsername() throws MgmtException;

        public String getUsernametokenUsername(String defaultVal) throws MgmtException;

        public void setUsernametokenUsername(String usernametokenUsername) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        public String getUsernametokenPassword() throws MgmtException;

        public String getUsernametokenPassword(String defaultVal) throws MgmtException;

        public void setUsernametokenPassword(String usernametokenPassword) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        public String getX509tokenAlias() throws MgmtException;

        public String getX509tokenAlias(String defaultVal) throws MgmtException;

        public void setX509tokenAlias(String x509tokenAlias) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    /**
     * Format, location and password of a keystore; only the password getter has a defaultVal
     * overload. The web-service security group uses IBrokerBean.IWsKeystoreType for both its
     * keystore and its truststore, so one type serves both roles.
     */
    public interface IAbstractWsKeystoreType extends IMgmtSubBeanBase {

        public String getKeystoreFormat() throws MgmtException;

        public void setKeystoreFormat(String keystoreFormat) throws MgmtException;

        public IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException;

        public String getKeystoreLocation() throws MgmtException;

        public void setKeystoreLocation(String keystoreLocation) throws MgmtException;

        public IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException;

        public String getKeystorePassword() throws MgmtException;

        public String getKeystorePassword(String defaultVal) throws MgmtException;

        public void setKeystorePassword(String keystorePassword) throws MgmtException;

        public IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException;

    }

    /**
     * Three int attributes named as intervals or a timeout and one boolean, all with getter,
     * setter and MetaData getter and no defaultVal overloads.
     */
    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase {

        /**
         * As an int, a value computed as a long must fit in 32 bits before it is passed; casting
         * 3000000000L to int, for example, gives -1294967296.
         */
        public int getPingInterval() throws MgmtException;

        public void setPingInterval(int pingInterval) throws MgmtException;

        public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException;

        /**
         * The one boolean in this group; it has no defaultVal overload, so the plain getter is the
         * only read path.
         */
        public boolean getReplicatePersistent() throws MgmtException;

        public void setReplicatePersistent(boolean replicatePersistent) throws MgmtException;

        public IMgmtAttributeMetaData getReplicatePersistentMetaData() throws MgmtException;

        public int getFailureDetectTimeout() throws MgmtException;

        public void setFailureDetectTimeout(int failureDetectTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getFailureDetectTimeoutMetaData() throws MgmtException;

        public int getRetryInterval() throws MgmtException;

        public void setRetryInterval(int retryInterval) throws MgmtException;

        public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    }

    /**
     * Holds a single BigDecimal factor with getter, setter and MetaData getter.
     */
    public interface IAbstractNotificationParametersType extends IMgmtSubBeanBase {

        /**
         * BigDecimal keeps the digits the caller supplies: new BigDecimal("0.75") has scale 2 and
         * is exactly 0.75, while new BigDecimal(0.1) carries the double's full binary expansion,
         * so building from a String passes an exact factor.
         */
        public BigDecimal getDmqNotifyFactor() throws MgmtException;

        public void setDmqNotifyFactor(BigDecimal dmqNotifyFactor) throws MgmtException;

        public IMgmtAttributeMetaData getDmqNotifyFactorMetaData() throws MgmtException;

    }

    /**
     * Declares no methods of its own; everything available on it comes from IMgmtSubBeanBase.
     */
    public interface IAbstractDebugParametersType extends IMgmtSubBeanBase {

    }

    /**
     * A long interval, three int sizes or thread counts and a boolean named for enabling queue
     * cleanup; all five have getter, setter and MetaData getter and none has a defaultVal
     * overload.
     */
    public interface IAbstractQueueParametersType extends IMgmtSubBeanBase {

        /**
         * This interval is long while the sizes and thread count below are int, so a helper that
         * writes the whole group must keep the two widths apart.
         */
        public long getQueueCleanupInterval() throws MgmtException;

        public void setQueueCleanupInterval(long queueCleanupInterval) throws MgmtException;

        public IMgmtAttributeMetaData getQueueCleanupIntervalMetaData() throws MgmtException;

        /**
         * An int, so its range stops at 2147483647; the signature itself allows zero and negative
         * values.
         */
        public int getMaxTemporaryQueueSize() throws MgmtException;

        public void setMaxTemporaryQueueSize(int maxTemporaryQueueSize) throws MgmtException;

        public IMgmtAttributeMetaData getMaxTemporaryQueueSizeMetaData() throws MgmtException;

        public int getQueueDeliveryThreads() throws MgmtException;

        public void setQueueDeliveryThreads(int queueDeliveryThreads) throws MgmtException;

        public IMgmtAttributeMetaData getQueueDeliveryThreadsMetaData() throws MgmtException;

        public int getPtpDbQueueSize() throws MgmtException;

        public void setPtpDbQueueSize(int ptpDbQueueSize) throws MgmtException;

        public IMgmtAttributeMetaData getPtpDbQueueSizeMetaData() throws MgmtException;

        /**
         * Named as the switch for the cleanup whose interval is set above; the two are separate
         * attributes with separate setters.
         */
        public boolean getEnableQueueCleanup() throws MgmtException;

        public void setEnableQueueCleanup(boolean enableQueueCleanup) throws MgmtException;

        public IMgmtAttributeMetaData getEnableQueueCleanupMetaData() throws MgmtException;

    }

    /**
     * Two booleans. The attribute itself is named setJmsxuserid, which is why its accessors read
     * getSetJmsxuserid and setSetJmsxuserid.
     */
    public interface IAbstractSecurityParametersType extends IMgmtSubBeanBase {

        public boolean getSetJmsxuserid() throws MgmtException;

        /**
         * The JMSXUserID flag has a defaultVal overload; the enable flag below does not, so it is
         * read only through its plain getter.
         */
        public boolean getSetJmsxuserid(boolean defaultVal) throws MgmtException;

        public void setSetJmsxuserid(boolean setJmsxuserid) throws MgmtException;

        public IMgmtAttributeMetaData getSetJmsxuseridMetaData() throws MgmtException;

        public boolean getEnableSecurity() throws MgmtException;

        public void setEnableSecurity(boolean enableSecurity) throws MgmtException;

        public IMgmtAttributeMetaData getEnableSecurityMetaData() throws MgmtException;

    }

    /**
     * Four int attributes, two thread counts, an idle timeout and a buffer size, each with getter,
     * setter and MetaData getter and no defaultVal overload.
     */
    public interface IAbstractTxnParametersType extends IMgmtSubBeanBase {

        /**
         * The signatures accept any int, including zero and negative values, up to 2147483647.
         */
        public int getTxnIdleTimeout() throws MgmtException;

        public void setTxnIdleTimeout(int txnIdleTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getTxnIdleTimeoutMetaData() throws MgmtException;

        public int getTxnSecondaryThreads() throws MgmtException;

        public void setTxnSecondaryThreads(int txnSecondaryThreads) throws MgmtException;

        public IMgmtAttributeMetaData getTxnSecondaryThreadsMetaData() throws MgmtException;

        public int getTxnBufferSize() throws MgmtException;

        public void setTxnBufferSize(int txnBufferSize) throws MgmtException;

        public IMgmtAttributeMetaData getTxnBufferSizeMetaData() throws MgmtException;

        public int getTxnPrimaryThreads() throws MgmtException;

        public void setTxnPrimaryThreads(int txnPrimaryThreads) throws MgmtException;

        public IMgmtAttributeMetaData getTxnPrimaryThreadsMetaData() throws MgmtException;

    }

    /**
     * A boolean evaluation flag with a defaultVal overload and a String control number with only a
     * plain getter. The broker bean reaches this group through getProductInformation alone, with
     * no setter or create method.
     */
    public interface IAbstractProductInformationType extends IMgmtSubBeanBase {

        public boolean getEvaluationMode() throws MgmtException;

        public boolean getEvaluationMode(boolean defaultVal) throws MgmtException;

        public void setEvaluationMode(boolean evaluationMode) throws MgmtException;

        public IMgmtAttributeMetaData getEvaluationModeMetaData() throws MgmtException;

        /**
         * No defaultVal overload, unlike the evaluation flag above.
         */
        public String getControlNumber() throws MgmtException;

        public void setControlNumber(String controlNumber) throws MgmtException;

        public IMgmtAttributeMetaData getControlNumberMetaData() throws MgmtException;

    }

    /**
     * A boolean, a long timeout, an int connection limit and a String search order; the connection
     * limit and the search order have defaultVal overloads, the boolean and the timeout do not.
     */
    public interface IAbstractTuningParametersType extends IMgmtSubBeanBase {

        public boolean getTcpNodelay() throws MgmtException;

        public void setTcpNodelay(boolean tcpNodelay) throws MgmtException;

        public IMgmtAttributeMetaData getTcpNodelayMetaData() throws MgmtException;

        /**
         * The reconnect timeout is long, while the connection limit below is int.
         */
        public long getClientReconnectTimeout() throws MgmtException;

        public void setClientReconnectTimeout(long clientReconnectTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getClientReconnectTimeoutMetaData() throws MgmtException;

        public int getMaxConnections() throws MgmtException;

        /**
         * The default is a primitive int, so unlike a String default it cannot be null.
         */
        public int getMaxConnections(int defaultVal) throws MgmtException;

        public void setMaxConnections(int maxConnections) throws MgmtException;

        public IMgmtAttributeMetaData getMaxConnectionsMetaData() throws MgmtException;

        public String getDomainSuffixSearchOrder() throws MgmtException;

        public String getDomainSuffixSearchOrder(String defaultVal) throws MgmtException;

        public void setDomainSuffixSearchOrder(String domainSuffixSearchOrder) throws MgmtException;

        public IMgmtAttributeMetaData getDomainSuffixSearchOrderMetaData() throws MgmtException;

    }

    /**
     * Two int sizes and a boolean, each with getter, setter and MetaData getter and no defaultVal
     * overload.
     */
    public interface IAbstractPubSubParametersType extends IMgmtSubBeanBase {

        public int getMaxTopicDbSize() throws MgmtException;

        public void setMaxTopicDbSize(int maxTopicDbSize) throws MgmtException;

        public IMgmtAttributeMetaData getMaxTopicDbSizeMetaData() throws MgmtException;

        public int getPsDbQueueSize() throws MgmtException;

        public void setPsDbQueueSize(int psDbQueueSize) throws MgmtException;

        public IMgmtAttributeMetaData getPsDbQueueSizeMetaData() throws MgmtException;

        /**
         * A boolean with only the plain getter, as with every attribute in this group.
         */
        public boolean getFlowToDisk() throws MgmtException;

        public void setFlowToDisk(boolean flowToDisk) throws MgmtException;

        public IMgmtAttributeMetaData getFlowToDiskMetaData() throws MgmtException;

    }

    /**
     * The largest group: nine scalar attributes, two booleans and seven Strings, plus four nested
     * groups each with get, set, create and MetaData methods. Only the CRL-checking boolean and
     * the provider class lack a defaultVal overload among the scalars.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {

        /**
         * One of the two scalars here without a defaultVal overload; the client-authentication
         * boolean below has one.
         */
        public boolean getDoCrlChecking() throws MgmtException;

        public void setDoCrlChecking(boolean doCrlChecking) throws MgmtException;

        public IMgmtAttributeMetaData getDoCrlCheckingMetaData() throws MgmtException;

        public String getSslCaCertificatesDir() throws MgmtException;

        public String getSslCaCertificatesDir(String defaultVal) throws MgmtException;

        public void setSslCaCertificatesDir(String sslCaCertificatesDir) throws MgmtException;

        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        public String getSslCipherSuites() throws MgmtException;

        public String getSslCipherSuites(String defaultVal) throws MgmtException;

        public void setSslCipherSuites(String sslCipherSuites) throws MgmtException;

        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        public String getSslCertificateChain() throws MgmtException;

        public String getSslCertificateChain(String defaultVal) throws MgmtException;

        public void setSslCertificateChain(String sslCertificateChain) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        /**
         * The private key and its password are separate String attributes, each with its own
         * setter and defaultVal overload.
         */
        public String getSslPrivateKeyPassword() throws MgmtException;

        public String getSslPrivateKeyPassword(String defaultVal) throws MgmtException;

        public void setSslPrivateKeyPassword(String sslPrivateKeyPassword) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

        public boolean getSslClientAuthentication() throws MgmtException;

        public boolean getSslClientAuthentication(boolean defaultVal) throws MgmtException;

        public void setSslClientAuthentication(boolean sslClientAuthentication) throws MgmtException;

        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        /**
         * Shares a name stem with getSslCertificateChain but is a separate String attribute with
         * its own setter.
         */
        public String getSslCertificateChainForm() throws MgmtException;

        public String getSslCertificateChainForm(String defaultVal) throws MgmtException;

        public void setSslCertificateChainForm(String sslCertificateChainForm) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        public String getSslPrivateKey() throws MgmtException;

        public String getSslPrivateKey(String defaultVal) throws MgmtException;

        public void setSslPrivateKey(String sslPrivateKey) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        /**
         * Backup and primary LDAP connections share IBrokerBean.ILdapConnectionType, so code
         * written for one works for the other.
         */
        public IBrokerBean.ILdapConnectionType getBackupLdapServerConnectionProperties() throws MgmtException;

        public void setBackupLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType backupLdapServerConnectionProperties) throws MgmtException;

        /**
         * Returns the type setBackupLdapServerConnectionProperties accepts, so a connection can be
         * built first and installed with the setter.
         */
        public IBrokerBean.ILdapConnectionType createBackupLdapServerConnectionProperties() throws MgmtException;

        public IMgmtAttributeMetaData getBackupLdapServerConnectionPropertiesMetaData() throws MgmtException;

        /**
         * The CA list type is returned from getCaList and accepted by setCaList; createCaList
         * returns that same type.
         */
        public IBrokerBean.ICaListType getCaList() throws MgmtException;

        public void setCaList(IBrokerBean.ICaListType caList) throws MgmtException;

        public IBrokerBean.ICaListType createCaList() throws MgmtException;

        public IMgmtAttributeMetaData getCaListMetaData() throws MgmtException;

        /**
         * The only String in this group with no defaultVal overload.
         */
        public String getSslProviderClass() throws MgmtException;

        public void setSslProviderClass(String sslProviderClass) throws MgmtException;

        public IMgmtAttributeMetaData getSslProviderClassMetaData() throws MgmtException;

        /**
         * This JSSE group sits directly under the SSL parameters, apart from the JSSE group inside
         * each LDAP connection, so the SSL settings can carry up to three
         * IBrokerBean.IJsseParametersType instances.
         */
        public IBrokerBean.IJsseParametersType getJsseParameters() throws MgmtException;

        public void setJsseParameters(IBrokerBean.IJsseParametersType jsseParameters) throws MgmtException;

        public IBrokerBean.IJsseParametersType createJsseParameters() throws MgmtException;

        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        /**
         * The primary connection has the same four-method shape as the backup connection above.
         */
        public IBrokerBean.ILdapConnectionType getPrimaryLdapServerConnectionProperties() throws MgmtException;

        public void setPrimaryLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType primaryLdapServerConnectionProperties) throws MgmtException;

        public IBrokerBean.ILdapConnectionType createPrimaryLdapServerConnectionProperties() throws MgmtException;

        public IMgmtAttributeMetaData getPrimaryLdapServerConnectionPropertiesMetaData() throws MgmtException;

    }

    /**
     * A boolean interceptor flag and a String payload-capture setting, both with defaultVal
     * overloads.
     */
    public interface IAbstractActionalParametersType extends IMgmtSubBeanBase {

        public boolean getActionalInterceptor() throws MgmtException;

        public boolean getActionalInterceptor(boolean defaultVal) throws MgmtException;

        public void setActionalInterceptor(boolean actionalInterceptor) throws MgmtException;

        public IMgmtAttributeMetaData getActionalInterceptorMetaData() throws MgmtException;

        public String getPayloadCapture() throws MgmtException;

        public String getPayloadCapture(String defaultVal) throws MgmtException;

        public void setPayloadCapture(String payloadCapture) throws MgmtException;

        public IMgmtAttributeMetaData getPayloadCaptureMetaData() throws MgmtException;

    }

    /**
     * Declares no methods of its own beyond those of IMgmtSubBeanBase.
     */
    public interface IAbstractWsRmType extends IMgmtSubBeanBase {

    }

    /**
     * Broker keystore, broker truststore and broker credentials each have a getter and a MetaData
     * getter but no setter or create method, so a caller cannot replace them through this
     * interface.
     */
    public interface IAbstractWsSecurityType extends IMgmtSubBeanBase {

        /**
         * Keystore and truststore are both IBrokerBean.IWsKeystoreType, so code that reads one can
         * read the other.
         */
        public IBrokerBean.IWsKeystoreType getBrokerKeystore() throws MgmtException;

        public IMgmtAttributeMetaData getBrokerKeystoreMetaData() throws MgmtException;

        public IBrokerBean.IWsKeystoreType getBrokerTruststore() throws MgmtException;

        public IMgmtAttributeMetaData getBrokerTruststoreMetaData() throws MgmtException;

        /**
         * The credentials are a different type, IBrokerBean.ICredentialsType, from the two stores
         * above.
         */
        public IBrokerBean.ICredentialsType getBrokerCredentials() throws MgmtException;

        public IMgmtAttributeMetaData getBrokerCredentialsMetaData() throws MgmtException;

    }

    /**
     * A boolean flag plus cipher and digest Strings, each with getter, setter and MetaData getter;
     * none has a defaultVal overload.
     */
    public interface IAbstractCipherSuiteType extends IMgmtSubBeanBase {

        public boolean getUseSonicSuite() throws MgmtException;

        public void setUseSonicSuite(boolean useSonicSuite) throws MgmtException;

        public IMgmtAttributeMetaData getUseSonicSuiteMetaData() throws MgmtException;

        public String getCipher() throws MgmtException;

        public void setCipher(String cipher) throws MgmtException;

        public IMgmtAttributeMetaData getCipherMetaData() throws MgmtException;

        public String getDigest() throws MgmtException;

        public void setDigest(String digest) throws MgmtException;

        public IMgmtAttributeMetaData getDigestMetaData() throws MgmtException;

    }

    /**
     * Three Strings, a proxy URL, user name and password, each with a defaultVal overload.
     */
    public interface IAbstractTunnelingParametersType extends IMgmtSubBeanBase {

        public String getProxyPassword() throws MgmtException;

        public String getProxyPassword(String defaultVal) throws MgmtException;

        public void setProxyPassword(String proxyPassword) throws MgmtException;

        public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

        public String getTunnelingProxyUrl() throws MgmtException;

        public String getTunnelingProxyUrl(String defaultVal) throws MgmtException;

        public void setTunnelingProxyUrl(String tunnelingProxyUrl) throws MgmtException;

        public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() throws MgmtException;

        public String getProxyUserName() throws MgmtException;

        public String getProxyUserName(String defaultVal) throws MgmtException;

        public void setProxyUserName(String proxyUserName) throws MgmtException;

        public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    }

    /**
     * Thirteen attributes: five int counts and one int timeout, six long intervals and timeouts, a
     * String node name and a boolean forwarding flag. Only the global subscription expiration has
     * a defaultVal overload.
     */
    public interface IAbstractRoutingParametersType extends IMgmtSubBeanBase {

        public int getRoutingThreads() throws MgmtException;

        public void setRoutingThreads(int routingThreads) throws MgmtException;

        public IMgmtAttributeMetaData getRoutingThreadsMetaData() throws MgmtException;

        /**
         * This timeout is an int, while the in-doubt and routing timeouts below are long, so the
         * same kind of value takes a different width depending on the attribute.
         */
        public int getConnectIdleTimeout() throws MgmtException;

        public void setConnectIdleTimeout(int connectIdleTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getConnectIdleTimeoutMetaData() throws MgmtException;

        /**
         * Long, so values above 2147483647 fit here but would not fit the int timeout above.
         */
        public long getIndoubtTimeout() throws MgmtException;

        public void setIndoubtTimeout(long indoubtTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getIndoubtTimeoutMetaData() throws MgmtException;

        public long getIndoubtReconnectInterval() throws MgmtException;

        public void setIndoubtReconnectInterval(long indoubtReconnectInterval) throws MgmtException;

        public IMgmtAttributeMetaData getIndoubtReconnectIntervalMetaData() throws MgmtException;

        public String getRoutingNodeName() throws MgmtException;

        public void setRoutingNodeName(String routingNodeName) throws MgmtException;

        public IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException;

        public long getConnectRetryInterval() throws MgmtException;

        public void setConnectRetryInterval(long connectRetryInterval) throws MgmtException;

        public IMgmtAttributeMetaData getConnectRetryIntervalMetaData() throws MgmtException;

        /**
         * This dispatch thread count and the count reserved for grouped requests further down are
         * separate int attributes with separate setters, and the signatures do not tie one to the
         * other.
         */
        public int getHttpDirectOutboundDispatchThreads() throws MgmtException;

        public void setHttpDirectOutboundDispatchThreads(int httpDirectOutboundDispatchThreads) throws MgmtException;

        public IMgmtAttributeMetaData getHttpDirectOutboundDispatchThreadsMetaData() throws MgmtException;

        public int getConnectRetryCount() throws MgmtException;

        public void setConnectRetryCount(int connectRetryCount) throws MgmtException;

        public IMgmtAttributeMetaData getConnectRetryCountMetaData() throws MgmtException;

        /**
         * Long, like the in-doubt timeout and the connect retry interval.
         */
        public long getRoutingTimeout() throws MgmtException;

        public void setRoutingTimeout(long routingTimeout) throws MgmtException;

        public IMgmtAttributeMetaData getRoutingTimeoutMetaData() throws MgmtException;

        public long getGlobalSubscriptionExpiration() throws MgmtException;

        /**
         * The only routing attribute with a defaultVal overload; the default is a long, like the
         * value.
         */
        public long getGlobalSubscriptionExpiration(long defaultVal) throws MgmtException;

        public void setGlobalSubscriptionExpiration(long globalSubscriptionExpiration) throws MgmtException;

        public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException;

        public boolean getEnableGlobalSubcriptionsForwarding() throws MgmtException;

        public void setEnableGlobalSubcriptionsForwarding(boolean enableGlobalSubcriptionsForwarding) throws MgmtException;

        public IMgmtAttributeMetaData getEnableGlobalSubcriptionsForwardingMetaData() throws MgmtException;

        public int getHttpDirectOutboundReservedForGroupedRequestsThreads() throws MgmtException;

        public void setHttpDirectOutboundReservedForGroupedRequestsThreads(int httpDirectOutboundReservedForGroupedRequestsThreads) throws MgmtException;

        public IMgmtAttributeMetaData getHttpDirectOutboundReservedForGroupedRequestsThreadsMetaData() throws MgmtException;

        public long getConnectAttemptInterval() throws MgmtException;

        public void setConnectAttemptInterval(long connectAttemptInterval) throws MgmtException;

        public IMgmtAttributeMetaData getConnectAttemptIntervalMetaData() throws MgmtException;

    }

    /**
     * Ten references to other configuration elements, each typed as IMgmtBeanBase rather than a
     * specific bean interface, and each with a get, a get with an IMgmtBeanBase defaultVal, a set
     * and a MetaData getter. Since every slot takes the same type, the compiler will not catch a
     * bean passed to the wrong slot.
     */
    public interface IAbstractBrokerReferencesType extends IMgmtSubBeanBase {

        /**
         * Getter, defaultVal getter, setter and MetaData getter here are the same four-method
         * shape every reference below repeats.
         */
        public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase globalSubscriptionsConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setRoutingConfigElementRef(IMgmtBeanBase routingConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase authorizationPolicyConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getCertificateStoreElementRef() throws MgmtException;

        public IMgmtBeanBase getCertificateStoreElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setCertificateStoreElementRef(IMgmtBeanBase certificateStoreElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getCertificateStoreElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setBackupConfigElementRef(IMgmtBeanBase backupConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getClusterConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getClusterConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setClusterConfigElementRef(IMgmtBeanBase clusterConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getClusterConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getAcceptorConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setAcceptorConfigElementRef(IMgmtBeanBase acceptorConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException;

        public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setReplicationConnectionsElementRef(IMgmtBeanBase replicationConnectionsElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase authenticationDomainConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getQueueConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defaultVal) throws MgmtException;

        public void setQueueConfigElementRef(IMgmtBeanBase queueConfigElementRef) throws MgmtException;

        public IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException;

    }

    /**
     * An enable flag and an int weight named for load balancing, each with getter, setter and
     * MetaData getter; the signatures accept any int weight, including zero and negatives.
     */
    public interface IAbstractClusteringType extends IMgmtSubBeanBase {

        public boolean getEnableLoadBalancing() throws MgmtException;

        public void setEnableLoadBalancing(boolean enableLoadBalancing) throws MgmtException;

        public IMgmtAttributeMetaData getEnableLoadBalancingMetaData() throws MgmtException;

        public int getLoadBalancingWeight() throws MgmtException;

        public void setLoadBalancingWeight(int loadBalancingWeight) throws MgmtException;

        public IMgmtAttributeMetaData getLoadBalancingWeightMetaData() throws MgmtException;

    }

    /**
     * Two int intervals, refresh and collection, each set on its own; the signatures do not relate
     * them.
     */
    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase {

        public int getRefreshInterval() throws MgmtException;

        public void setRefreshInterval(int refreshInterval) throws MgmtException;

        public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException;

        public int getCollectionInterval() throws MgmtException;

        public void setCollectionInterval(int collectionInterval) throws MgmtException;

        public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException;

    }

    /**
     * Seven Strings and one int check interval. Five of the Strings have defaultVal overloads; the
     * MQ store connect string and the database store type declare only plain getters, as does the
     * int interval.
     */
    public interface IAbstractDatabaseParametersType extends IMgmtSubBeanBase {

        public String getDbPassword() throws MgmtException;

        public String getDbPassword(String defaultVal) throws MgmtException;

        public void setDbPassword(String dbPassword) throws MgmtException;

        public IMgmtAttributeMetaData getDbPasswordMetaData() throws MgmtException;

        public String getDbConnect() throws MgmtException;

        public String getDbConnect(String defaultVal) throws MgmtException;

        public void setDbConnect(String dbConnect) throws MgmtException;

        public IMgmtAttributeMetaData getDbConnectMetaData() throws MgmtException;

        public String getDbUser() throws MgmtException;

        public String getDbUser(String defaultVal) throws MgmtException;

        public void setDbUser(String dbUser) throws MgmtException;

        public IMgmtAttributeMetaData getDbUserMetaData() throws MgmtException;

        /**
         * A second connect String separate from getDbConnect and, unlike it, with no defaultVal
         * overload.
         */
        public String getMqstoreDbConnect() throws MgmtException;

        public void setMqstoreDbConnect(String mqstoreDbConnect) throws MgmtException;

        public IMgmtAttributeMetaData getMqstoreDbConnectMetaData() throws MgmtException;

        public String getDbProperties() throws MgmtException;

        public String getDbProperties(String defaultVal) throws MgmtException;

        public void setDbProperties(String dbProperties) throws MgmtException;

        public IMgmtAttributeMetaData getDbPropertiesMetaData() throws MgmtException;

        /**
         * The only non-String attribute in this group.
         */
        public int getDbCheckInterval() throws MgmtException;

        public void setDbCheckInterval(int dbCheckInterval) throws MgmtException;

        public IMgmtAttributeMetaData getDbCheckIntervalMetaData() throws MgmtException;

        public String getDatabaseStoreType() throws MgmtException;

        public void setDatabaseStoreType(String databaseStoreType) throws MgmtException;

        public IMgmtAttributeMetaData getDatabaseStoreTypeMetaData() throws MgmtException;

        public String getJdbcDriver() throws MgmtException;

        public String getJdbcDriver(String defaultVal) throws MgmtException;

        public void setJdbcDriver(String jdbcDriver) throws MgmtException;

        public IMgmtAttributeMetaData getJdbcDriverMetaData() throws MgmtException;

    }

    /**
     * Three int buffer sizes, each with getter, setter and MetaData getter. At int width each tops
     * out at 2147483647; a size computed as the long product 4096 * 1048576L = 4294967296 would
     * not fit, and casting it to int gives 0.
     */
    public interface IAbstractConnectionBuffersType extends IMgmtSubBeanBase {

        public int getWaitMsgBufferSize() throws MgmtException;

        public void setWaitMsgBufferSize(int waitMsgBufferSize) throws MgmtException;

        public IMgmtAttributeMetaData getWaitMsgBufferSizeMetaData() throws MgmtException;

        public int getOutgoingMsgBufferSize() throws MgmtException;

        public void setOutgoingMsgBufferSize(int outgoingMsgBufferSize) throws MgmtException;

        public IMgmtAttributeMetaData getOutgoingMsgBufferSizeMetaData() throws MgmtException;

        public int getPsGuarMsgBufferSize() throws MgmtException;

        public void setPsGuarMsgBufferSize(int psGuarMsgBufferSize) throws MgmtException;

        public IMgmtAttributeMetaData getPsGuarMsgBufferSizeMetaData() throws MgmtException;

    }

    /**
     * Indexed-transaction settings: a table name, a JDBC driver, connect string, user, password
     * and properties, all Strings with defaultVal overloads, plus two booleans without overloads,
     * indexedTxn and indexedTxnDbShared. These are declared as their own accessors rather than
     * reusing the database parameters group, so the two database configurations are set
     * separately.
     */
    public interface IAbstractDuplicateDetectionParametersType extends IMgmtSubBeanBase {

        public String getIndexedTxnTableName() throws MgmtException;

        public String getIndexedTxnTableName(String defaultVal) throws MgmtException;

        public void setIndexedTxnTableName(String indexedTxnTableName) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnTableNameMetaData() throws MgmtException;

        public String getIndexedTxnJdbcDriver() throws MgmtException;

        public String getIndexedTxnJdbcDriver(String defaultVal) throws MgmtException;

        public void setIndexedTxnJdbcDriver(String indexedTxnJdbcDriver) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnJdbcDriverMetaData() throws MgmtException;

        /**
         * One of the two booleans here with no defaultVal overload.
         */
        public boolean getIndexedTxn() throws MgmtException;

        public void setIndexedTxn(boolean indexedTxn) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnMetaData() throws MgmtException;

        public String getIndexedTxnDbPassword() throws MgmtException;

        public String getIndexedTxnDbPassword(String defaultVal) throws MgmtException;

        public void setIndexedTxnDbPassword(String indexedTxnDbPassword) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnDbPasswordMetaData() throws MgmtException;

        /**
         * The other boolean without a defaultVal overload.
         */
        public boolean getIndexedTxnDbShared() throws MgmtException;

        public void setIndexedTxnDbShared(boolean indexedTxnDbShared) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnDbSharedMetaData() throws MgmtException;

        public String getIndexedTxnDbConnect() throws MgmtException;

        public String getIndexedTxnDbConnect(String defaultVal) throws MgmtException;

        public void setIndexedTxnDbConnect(String indexedTxnDbConnect) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnDbConnectMetaData() throws MgmtException;

        public String getIndexedTxnDbUser() throws MgmtException;

        public String getIndexedTxnDbUser(String defaultVal) throws MgmtException;

        public void setIndexedTxnDbUser(String indexedTxnDbUser) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnDbUserMetaData() throws MgmtException;

        public String getIndexedTxnDbProperties() throws MgmtException;

        public String getIndexedTxnDbProperties(String defaultVal) throws MgmtException;

        public void setIndexedTxnDbProperties(String indexedTxnDbProperties) throws MgmtException;

        public IMgmtAttributeMetaData getIndexedTxnDbPropertiesMetaData() throws MgmtException;

    }

    /**
     * Six attributes of five types: a String path, a BigDecimal notify factor, a boolean with a
     * defaultVal overload, two int sizes and a long maximum file size.
     */
    public interface IAbstractRecoveryLogType extends IMgmtSubBeanBase {

        public String getRecoveryLogPath() throws MgmtException;

        public void setRecoveryLogPath(String recoveryLogPath) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogPathMetaData() throws MgmtException;

        /**
         * BigDecimal, like the notification factor, so building it from a String such as "0.9"
         * keeps the exact decimal.
         */
        public BigDecimal getRecoveryLogNotifyFactor() throws MgmtException;

        public void setRecoveryLogNotifyFactor(BigDecimal recoveryLogNotifyFactor) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogNotifyFactorMetaData() throws MgmtException;

        public boolean getXonceRecovery() throws MgmtException;

        public boolean getXonceRecovery(boolean defaultVal) throws MgmtException;

        public void setXonceRecovery(boolean xonceRecovery) throws MgmtException;

        public IMgmtAttributeMetaData getXonceRecoveryMetaData() throws MgmtException;

        /**
         * The block size and queue size are int while the maximum file size below is long.
         */
        public int getRecoveryLogBlockSize() throws MgmtException;

        public void setRecoveryLogBlockSize(int recoveryLogBlockSize) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogBlockSizeMetaData() throws MgmtException;

        public int getRecoveryLogQueueSize() throws MgmtException;

        public void setRecoveryLogQueueSize(int recoveryLogQueueSize) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogQueueSizeMetaData() throws MgmtException;

        /**
         * The only long here; a size of 4294967296 fits it but would not fit the int block or
         * queue size.
         */
        public long getRecoveryLogMaxFileSize() throws MgmtException;

        public void setRecoveryLogMaxFileSize(long recoveryLogMaxFileSize) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogMaxFileSizeMetaData() throws MgmtException;

    }

    /**
     * Declares no methods of its own beyond those of IMgmtSubBeanBase.
     */
    public interface IAbstractFTParametersType extends IMgmtSubBeanBase {

    }

    /**
     * The broker bean's own members start here. Groups like this one have only a getter and a
     * MetaData getter, so the whole group cannot be swapped through this interface.
     */
    public IBrokerBean.IFTParametersType getBrokerFaultTolerantParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerFaultTolerantParametersMetaData() throws MgmtException;

    /**
     * Get-only at this level, like the fault-tolerance group above.
     */
    public IBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() throws MgmtException;

    public IBrokerBean.IDuplicateDetectionParametersType getDuplicateDetectionParameters() throws MgmtException;

    public IMgmtAttributeMetaData getDuplicateDetectionParametersMetaData() throws MgmtException;

    /**
     * Get-only, as are the database parameters that follow.
     */
    public IBrokerBean.IConnectionBuffersType getBrokerConnectionBuffers() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerConnectionBuffersMetaData() throws MgmtException;

    public IBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() throws MgmtException;

    /**
     * A broker-level String with a defaultVal overload, the same four-method shape as the
     * classpath and broker password.
     */
    public String getArchiveName() throws MgmtException;

    public String getArchiveName(String defaultVal) throws MgmtException;

    public void setArchiveName(String archiveName) throws MgmtException;

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * createMetrics returns the type setMetrics accepts, so a new metrics group can be built and
     * then installed; five more groups below share this get, set, create and MetaData shape.
     */
    public IBrokerBean.IMetricsCollectionType getMetrics() throws MgmtException;

    public void setMetrics(IBrokerBean.IMetricsCollectionType metrics) throws MgmtException;

    public IBrokerBean.IMetricsCollectionType createMetrics() throws MgmtException;

    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;

    /**
     * Same four-method shape as the archive name, with a defaultVal overload.
     */
    public String getClasspath() throws MgmtException;

    public String getClasspath(String defaultVal) throws MgmtException;

    public void setClasspath(String classpath) throws MgmtException;

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    /**
     * Cluster parameters are get-only here, with no setter or create method.
     */
    public IBrokerBean.IClusteringType getBrokerClusterParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerClusterParametersMetaData() throws MgmtException;

    public IBrokerBean.IBrokerReferencesType getConfigElementReferences() throws MgmtException;

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    public IBrokerBean.IRoutingParametersType getBrokerRoutingParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerRoutingParametersMetaData() throws MgmtException;

    public IBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() throws MgmtException;

    /**
     * Unlike the get-only groups around it, this one can be replaced with setCipherSuiteInfo or
     * built with createCipherSuiteInfo.
     */
    public IBrokerBean.ICipherSuiteType getCipherSuiteInfo() throws MgmtException;

    public void setCipherSuiteInfo(IBrokerBean.ICipherSuiteType cipherSuiteInfo) throws MgmtException;

    public IBrokerBean.ICipherSuiteType createCipherSuiteInfo() throws MgmtException;

    public IMgmtAttributeMetaData getCipherSuiteInfoMetaData() throws MgmtException;

    /**
     * Settable and creatable at broker level, with createWsSecurityParameters returning the type
     * the setter takes.
     */
    public IBrokerBean.IWsSecurityType getWsSecurityParameters() throws MgmtException;

    public void setWsSecurityParameters(IBrokerBean.IWsSecurityType wsSecurityParameters) throws MgmtException;

    public IBrokerBean.IWsSecurityType createWsSecurityParameters() throws MgmtException;

    public IMgmtAttributeMetaData getWsSecurityParametersMetaData() throws MgmtException;

    /**
     * Another group with set and create methods alongside its getter.
     */
    public IBrokerBean.IActionalParametersType getActionalParameters() throws MgmtException;

    public void setActionalParameters(IBrokerBean.IActionalParametersType actionalParameters) throws MgmtException;

    public IBrokerBean.IActionalParametersType createActionalParameters() throws MgmtException;

    public IMgmtAttributeMetaData getActionalParametersMetaData() throws MgmtException;

    /**
     * Get-only here, though the SSL group itself exposes settable nested groups, so SSL changes
     * are made on the object this returns.
     */
    public IBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerSslParametersMetaData() throws MgmtException;

    public IBrokerBean.IPubSubParametersType getBrokerPubsubParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerPubsubParametersMetaData() throws MgmtException;

    /**
     * Get-only, like the pub/sub parameters above.
     */
    public IBrokerBean.ITuningParametersType getConnectionTuningParameters() throws MgmtException;

    public IMgmtAttributeMetaData getConnectionTuningParametersMetaData() throws MgmtException;

    public IBrokerBean.IProductInformationType getProductInformation() throws MgmtException;

    public IMgmtAttributeMetaData getProductInformationMetaData() throws MgmtException;

    public IBrokerBean.ITxnParametersType getBrokerTxnParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerTxnParametersMetaData() throws MgmtException;

    public IBrokerBean.ISecurityParametersType getBrokerSecurityParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerSecurityParametersMetaData() throws MgmtException;

    public IBrokerBean.IQueueParametersType getBrokerQueueParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerQueueParametersMetaData() throws MgmtException;

    /**
     * One of the six broker-level groups with set and create methods.
     */
    public IBrokerBean.IDebugParametersType getDebugParameters() throws MgmtException;

    public void setDebugParameters(IBrokerBean.IDebugParametersType debugParameters) throws MgmtException;

    public IBrokerBean.IDebugParametersType createDebugParameters() throws MgmtException;

    public IMgmtAttributeMetaData getDebugParametersMetaData() throws MgmtException;

    /**
     * Get-only, like most groups at this level.
     */
    public IBrokerBean.INotificationParametersType getBrokerNotificationParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerNotificationParametersMetaData() throws MgmtException;

    /**
     * The only broker-level String with no setter: the getter and its MetaData getter are all that
     * is declared, so the class name is read-only through this interface.
     */
    public String getClassname() throws MgmtException;

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    /**
     * Settable and creatable, the last of the six groups with that shape.
     */
    public IBrokerBean.IReplicationParametersType getBrokerReplicationParameters() throws MgmtException;

    public void setBrokerReplicationParameters(IBrokerBean.IReplicationParametersType brokerReplicationParameters) throws MgmtException;

    public IBrokerBean.IReplicationParametersType createBrokerReplicationParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() throws MgmtException;

    /**
     * Has a defaultVal overload, while the broker name below has only the plain getter.
     */
    public String getBrokerPassword() throws MgmtException;

    public String getBrokerPassword(String defaultVal) throws MgmtException;

    public void setBrokerPassword(String brokerPassword) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerPasswordMetaData() throws MgmtException;

    /**
     * The only broker-level String that has a setter but no defaultVal overload.
     */
    public String getBrokerName() throws MgmtException;

    public void setBrokerName(String brokerName) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerNameMetaData() throws MgmtException;

}
