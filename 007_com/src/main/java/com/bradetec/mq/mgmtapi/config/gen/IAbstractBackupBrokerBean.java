package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;

/**
 * Generated interface of the BackupBroker configuration bean: the accessors that
 * AbstractBackupBrokerBean implements. The nested sub-bean and map types are reached through
 * IBackupBrokerBean's nested types, which extend these.
 */
public interface IAbstractBackupBrokerBean extends IMgmtBeanBase {

    /**
     * Declares no accessors of its own, so only the IMgmtSubBeanBase members apply. The bean can
     * still replace or create it through setBrokerDebugParameters and createBrokerDebugParameters.
     */
    public interface IAbstractDebugParametersType extends IMgmtSubBeanBase {

    }

    /**
     * Also empty. It is replaced or created through setBrokerReplicationParameters and
     * createBrokerReplicationParameters.
     */
    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase {

    }

    /**
     * Holds one int weight, with no overload taking a default value.
     */
    public interface IAbstractClusteringType extends IMgmtSubBeanBase {

        public int getLoadBalancingWeight() throws MgmtException;

        public void setLoadBalancingWeight(int newVal) throws MgmtException;

        public IMgmtAttributeMetaData getLoadBalancingWeightMetaData() throws MgmtException;

    }

    /**
     * Both references are IMgmtBeanBase, and each has an overload taking a default bean.
     */
    public interface IAbstractBrokerReferencesType extends IMgmtSubBeanBase {

        public IMgmtBeanBase getAcceptorConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defVal) throws MgmtException;

        public void setAcceptorConfigElementRef(IMgmtBeanBase newVal) throws MgmtException;

        public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getPrimaryConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase defVal) throws MgmtException;

        public void setPrimaryConfigElementRef(IMgmtBeanBase newVal) throws MgmtException;

        public IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData() throws MgmtException;

    }

    /**
     * Same SSL attributes as the tunneling acceptor's SSL sub-bean, without client authentication,
     * cipher suites and the JSSE block. It is a separate type, so the two cannot be used in place
     * of each other.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {

        public String getSslCertificateChainForm() throws MgmtException;

        public String getSslCertificateChainForm(String defVal) throws MgmtException;

        public void setSslCertificateChainForm(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        public String getSslPrivateKey() throws MgmtException;

        public String getSslPrivateKey(String defVal) throws MgmtException;

        public void setSslPrivateKey(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        public String getSslCaCertificatesDir() throws MgmtException;

        public String getSslCaCertificatesDir(String defVal) throws MgmtException;

        public void setSslCaCertificatesDir(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        public String getSslCertificateChain() throws MgmtException;

        public String getSslCertificateChain(String defVal) throws MgmtException;

        public void setSslCertificateChain(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        public String getSslPrivateKeyPassword() throws MgmtException;

        public String getSslPrivateKeyPassword(String defVal) throws MgmtException;

        public void setSslPrivateKeyPassword(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    public interface IAbstractTunnelingParametersType extends IMgmtSubBeanBase {

        public String getTunnelingProxyUrl() throws MgmtException;

        public String getTunnelingProxyUrl(String defVal) throws MgmtException;

        public void setTunnelingProxyUrl(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() throws MgmtException;

    }

    /**
     * The recovery log path has no overload taking a default value.
     */
    public interface IAbstractRecoveryLogType extends IMgmtSubBeanBase {

        public String getRecoveryLogPath() throws MgmtException;

        public void setRecoveryLogPath(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getRecoveryLogPathMetaData() throws MgmtException;

    }

    /**
     * MqstoreDbConnect is the only database attribute without an overload taking a default value.
     */
    public interface IAbstractDatabaseParametersType extends IMgmtSubBeanBase {

        public String getDbPassword() throws MgmtException;

        public String getDbPassword(String defVal) throws MgmtException;

        public void setDbPassword(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getDbPasswordMetaData() throws MgmtException;

        public String getDbConnect() throws MgmtException;

        public String getDbConnect(String defVal) throws MgmtException;

        public void setDbConnect(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getDbConnectMetaData() throws MgmtException;

        public String getDbUser() throws MgmtException;

        public String getDbUser(String defVal) throws MgmtException;

        public void setDbUser(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getDbUserMetaData() throws MgmtException;

        public String getMqstoreDbConnect() throws MgmtException;

        public void setMqstoreDbConnect(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getMqstoreDbConnectMetaData() throws MgmtException;

        public String getDbProperties() throws MgmtException;

        public String getDbProperties(String defVal) throws MgmtException;

        public void setDbProperties(String newVal) throws MgmtException;

        public IMgmtAttributeMetaData getDbPropertiesMetaData() throws MgmtException;

    }

    /**
     * Only a getter is declared for the SSL sub-bean: no setter, create method or metadata getter.
     */
    public IBackupBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException;

    /**
     * Classname is read-only: only a getter and its metadata are declared.
     */
    public String getClassname() throws MgmtException;

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    public String getArchiveName() throws MgmtException;

    public String getArchiveName(String defVal) throws MgmtException;

    public void setArchiveName(String newVal) throws MgmtException;

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    public String getClasspath() throws MgmtException;

    public String getClasspath(String defVal) throws MgmtException;

    public void setClasspath(String newVal) throws MgmtException;

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    /**
     * Replication and debug parameters are the only sub-beans here with set and create methods.
     * The cluster, reference, tunneling, recovery log and database sub-beans are get-only.
     */
    public IBackupBrokerBean.IReplicationParametersType getBrokerReplicationParameters() throws MgmtException;

    public void setBrokerReplicationParameters(IBackupBrokerBean.IReplicationParametersType newVal) throws MgmtException;

    public IBackupBrokerBean.IReplicationParametersType createBrokerReplicationParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() throws MgmtException;

    public IBackupBrokerBean.IClusteringType getBrokerClusterParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerClusterParametersMetaData() throws MgmtException;

    public IBackupBrokerBean.IBrokerReferencesType getConfigElementReferences() throws MgmtException;

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    public IBackupBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() throws MgmtException;

    public IBackupBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() throws MgmtException;

    public IBackupBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() throws MgmtException;

    public IBackupBrokerBean.IDebugParametersType getBrokerDebugParameters() throws MgmtException;

    public void setBrokerDebugParameters(IBackupBrokerBean.IDebugParametersType newVal) throws MgmtException;

    public IBackupBrokerBean.IDebugParametersType createBrokerDebugParameters() throws MgmtException;

    public IMgmtAttributeMetaData getBrokerDebugParametersMetaData() throws MgmtException;

}
