package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;

/**
 * Public interface of the configuration bean for a broker; implemented by impl.BrokerBean over
 * gen.impl.AbstractBrokerBean. Besides the generated accessors it reaches the broker's acceptors
 * bean and sets its security references by name.
 */
public interface IBrokerBean extends IAbstractBrokerBean {

    /**
     * Each nested interface re-exposes the generated type of the same name minus the Abstract
     * prefix, giving callers a name in this package.
     */
    public interface IFTParametersType extends IAbstractBrokerBean.IAbstractFTParametersType { }

    public interface IRecoveryLogType extends IAbstractBrokerBean.IAbstractRecoveryLogType { }

    public interface IDuplicateDetectionParametersType extends IAbstractBrokerBean.IAbstractDuplicateDetectionParametersType { }

    public interface IConnectionBuffersType extends IAbstractBrokerBean.IAbstractConnectionBuffersType { }

    public interface IDatabaseParametersType extends IAbstractBrokerBean.IAbstractDatabaseParametersType { }

    public interface IMetricsCollectionType extends IAbstractBrokerBean.IAbstractMetricsCollectionType { }

    public interface IClusteringType extends IAbstractBrokerBean.IAbstractClusteringType { }

    public interface IBrokerReferencesType extends IAbstractBrokerBean.IAbstractBrokerReferencesType { }

    public interface IRoutingParametersType extends IAbstractBrokerBean.IAbstractRoutingParametersType { }

    public interface ITunnelingParametersType extends IAbstractBrokerBean.IAbstractTunnelingParametersType { }

    /**
     * Cipher suite, SSL and JSSE settings are separate nested types with separate generated bases.
     */
    public interface ICipherSuiteType extends IAbstractBrokerBean.IAbstractCipherSuiteType { }

    public interface IWsSecurityType extends IAbstractBrokerBean.IAbstractWsSecurityType { }

    public interface IWsRmType extends IAbstractBrokerBean.IAbstractWsRmType { }

    public interface IActionalParametersType extends IAbstractBrokerBean.IAbstractActionalParametersType { }

    /**
     * This type extends the broker's generated type, so it cannot be used where
     * IBackupBrokerBean.ISslParametersType or an acceptor's SSL type is expected, and the reverse
     * holds too.
     */
    public interface ISslParametersType extends IAbstractBrokerBean.IAbstractSslParametersType { }

    public interface IPubSubParametersType extends IAbstractBrokerBean.IAbstractPubSubParametersType { }

    public interface ITuningParametersType extends IAbstractBrokerBean.IAbstractTuningParametersType { }

    public interface IProductInformationType extends IAbstractBrokerBean.IAbstractProductInformationType { }

    public interface ITxnParametersType extends IAbstractBrokerBean.IAbstractTxnParametersType { }

    public interface ISecurityParametersType extends IAbstractBrokerBean.IAbstractSecurityParametersType { }

    public interface IQueueParametersType extends IAbstractBrokerBean.IAbstractQueueParametersType { }

    public interface IDebugParametersType extends IAbstractBrokerBean.IAbstractDebugParametersType { }

    public interface INotificationParametersType extends IAbstractBrokerBean.IAbstractNotificationParametersType { }

    public interface IReplicationParametersType extends IAbstractBrokerBean.IAbstractReplicationParametersType { }

    public interface IWsKeystoreType extends IAbstractBrokerBean.IAbstractWsKeystoreType { }

    public interface ICredentialsType extends IAbstractBrokerBean.IAbstractCredentialsType { }

    public interface ILdapConnectionType extends IAbstractBrokerBean.IAbstractLdapConnectionType { }

    /**
     * ICaListType and ICaType are separate types from separate generated bases, not a list and its
     * element declared together.
     */
    public interface ICaListType extends IAbstractBrokerBean.IAbstractCaListType { }

    public interface IJsseParametersType extends IAbstractBrokerBean.IAbstractJsseParametersType { }

    public interface ICaType extends IAbstractBrokerBean.IAbstractCaType { }

    /**
     * The acceptors bean that the broker's references point to.
     */
    public IAcceptorsBean getAcceptorsBean() throws MgmtException;

    /**
     * Points the broker at the authentication domain of the given name.
     */
    public void setAuthenticationDomain(String domainName) throws MgmtException;

    /**
     * Points the broker at the authorization policy of the given name.
     */
    public void setAuthorizationPolicy(String policyName) throws MgmtException;

    /**
     * True when the broker refers to a cluster.
     */
    public boolean isClusterMember() throws MgmtException;

}
