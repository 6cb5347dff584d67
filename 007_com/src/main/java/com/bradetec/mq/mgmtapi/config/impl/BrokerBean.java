package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractBrokerBean;

/**
 * Broker configuration bean. As with the backup broker and the cluster, the stored configuration
 * lives under a "_Default" child of the given folder name; a new broker gets its own acceptors
 * (with the default TCP acceptor), queues, routes and global subscriptions beans, attached as
 * referenced elements.
 */
public class BrokerBean extends AbstractBrokerBean implements IBrokerBean {

    public BrokerBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    /**
     * The name is the broker's folder path, not the stored bean's name; the child beans are then
     * created and referenced.
     */
    public void createBean(String name, String beanType, String month, String year) throws MgmtException {
        // For example, "Brokers/b1" is stored as "Brokers/b1/_Default", and the broker name set
        // below is "b1".
        super.createBean(name + "/" + "_Default", beanType, month, year);
        createFolderElement();
        // The last path segment names the broker; with no '/', the whole name is used.
        setBrokerName(name.substring(name.lastIndexOf('/') + 1));

        // Child beans go under this prefix: acceptors and routes get their own "_Default" leaf,
        // while queues and global subscriptions do not.
        String prefixPath = getConfigBeanNamePrefix();
        IBrokerReferencesType brokerRefs = getConfigElementReferences();
        // a new broker has its routing parameters, which the directory triggers read; its routing
        // node name is the broker name, as the console gives a new broker
        getBrokerRoutingParameters().setRoutingNodeName(getBrokerName());

        // attach acceptors
        AcceptorsBean acceptorsBean = new AcceptorsBean(getMgmtBeanFactory());
        // Each child is created before its reference is set, so if createBean throws, no reference
        // to it is recorded.
        acceptorsBean.createBean(prefixPath + "/Acceptors/" + "_Default",
                "MQ_ACCEPTORS", "105", "8.5");
        brokerRefs.setAcceptorConfigElementRef(acceptorsBean);

        // attach queues (a stand-alone broker gets the default queues)
        QueuesBean queuesBean = new QueuesBean(getMgmtBeanFactory());
        // The queues bean sits directly under "Queues", with no "_Default" leaf, unlike the
        // acceptors and routes.
        queuesBean.createBean(prefixPath + "/Queues",
                "MQ_QUEUES", "105", "8.5");
        brokerRefs.setQueueConfigElementRef(queuesBean);

        // attach routes
        RoutesBean routesBean = new RoutesBean(getMgmtBeanFactory());
        routesBean.createBean(prefixPath + "/Routing/" + "_Default",
                "MQ_ROUTES", "105", "8.5");
        brokerRefs.setRoutingConfigElementRef(routesBean);

        // attach global subscriptions
        GlobalSubscriptionsBean globalSubscriptionsBean
                = new GlobalSubscriptionsBean(getMgmtBeanFactory());
        // Shares the "Routing" folder with the routes bean, as a sibling of its "_Default" entry.
        globalSubscriptionsBean.createBean(prefixPath + "/Routing/Global Subscriptions",
                "MQ_GLOBAL_SUBSCRIPTIONS", "105", "8.5");
        brokerRefs.setGlobalSubscriptionsConfigElementRef(globalSubscriptionsBean);
    }

    /**
     * Appends "/_Default" the same way createBean does, so the name given here is the folder name.
     */
    public void loadBean(String name, String beanType) throws MgmtException {
        super.loadBean(name + "/" + "_Default", beanType);
    }

    /**
     * The factory must be an MQMgmtBeanFactory, or the cast throws ClassCastException; the
     * deletion itself is left to the factory.
     */
    protected void deleteBean() throws Exception {
        ((MQMgmtBeanFactory)getMgmtBeanFactory()).deleteBrokerBean(this);
    }

    public IAcceptorsBean getAcceptorsBean() throws MgmtException {
        // Returns whatever the acceptor reference holds, cast to IAcceptorsBean; it is set by
        // createBean.
        return (IAcceptorsBean) getConfigElementReferences().getAcceptorConfigElementRef();
    }

    /**
     * Any MgmtException from the lookup or from setting the reference is replaced by one naming
     * only the entered name. The original exception is not chained.
     */
    public void setAuthorizationPolicy(String policyName) throws MgmtException {
        try {
            // Needs the factory to be an MQMgmtBeanFactory.
            IAuthorizationPolicyBean authorizationPolicy
                    = ((MQMgmtBeanFactory) getMgmtBeanFactory()).getAuthorizationPolicyBean(policyName);
            getConfigElementReferences().setAuthorizationPolicyConfigElementRef(authorizationPolicy);
        } catch (MgmtException e) {
            throw new MgmtException("Entered name " + policyName + " isn't valid.");
        }
    }

    /**
     * Same error handling as setAuthorizationPolicy, but the factory must also be an
     * MFMgmtBeanFactory, so one factory has to serve both types.
     */
    public void setAuthenticationDomain(String domainName) throws MgmtException {
        try {
            IAuthenticationDomainBean authenticationDomain
                    = ((MFMgmtBeanFactory) getMgmtBeanFactory()).getAuthenticationDomainBean(domainName);
            getConfigElementReferences().setAuthenticationDomainConfigElementRef(authenticationDomain);
        } catch (MgmtException e) {
            throw new MgmtException("Entered name " + domainName + " isn't valid.");
        }
    }

    /**
     * Membership is judged only by whether the cluster reference is set; nothing is read from the
     * cluster bean.
     */
    public boolean isClusterMember() throws MgmtException {
        return getConfigElementReferences().getClusterConfigElementRef(null) != null;
    }

    /**
     * Sets the reverse reference from this broker to the cluster it has just joined and saves the
     * broker, the counterpart of ClusterMembers.deleteItem, which removes it and saves.
     */
    void setClusterBeanRef(IClusterBean cluster) throws MgmtException {
        getConfigElementReferences().setClusterConfigElementRef(cluster);
        // The broker is saved here, so callers that join it to a cluster need not save it again.
        getMgmtBeanFactory().saveBean(this);
    }

    /**
     * Like every nested type below, this is a concrete view over the generated sub-bean; its
     * constructor only forwards parent, name and asNew.
     */
    public static class FTParametersType extends AbstractBrokerBean.AbstractFTParametersType implements IBrokerBean.IFTParametersType {
        public FTParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class RecoveryLogType extends AbstractBrokerBean.AbstractRecoveryLogType implements IBrokerBean.IRecoveryLogType {
        public RecoveryLogType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class DuplicateDetectionParametersType extends AbstractBrokerBean.AbstractDuplicateDetectionParametersType implements IBrokerBean.IDuplicateDetectionParametersType {
        public DuplicateDetectionParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class ConnectionBuffersType extends AbstractBrokerBean.AbstractConnectionBuffersType implements IBrokerBean.IConnectionBuffersType {
        public ConnectionBuffersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class DatabaseParametersType extends AbstractBrokerBean.AbstractDatabaseParametersType implements IBrokerBean.IDatabaseParametersType {
        public DatabaseParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class MetricsCollectionType extends AbstractBrokerBean.AbstractMetricsCollectionType implements IBrokerBean.IMetricsCollectionType {
        public MetricsCollectionType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class ClusteringType extends AbstractBrokerBean.AbstractClusteringType implements IBrokerBean.IClusteringType {
        public ClusteringType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class BrokerReferencesType extends AbstractBrokerBean.AbstractBrokerReferencesType implements IBrokerBean.IBrokerReferencesType {
        public BrokerReferencesType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class RoutingParametersType extends AbstractBrokerBean.AbstractRoutingParametersType implements IBrokerBean.IRoutingParametersType {
        public RoutingParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class TunnelingParametersType extends AbstractBrokerBean.AbstractTunnelingParametersType implements IBrokerBean.ITunnelingParametersType {
        public TunnelingParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class CipherSuiteType extends AbstractBrokerBean.AbstractCipherSuiteType implements IBrokerBean.ICipherSuiteType {
        public CipherSuiteType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class WsSecurityType extends AbstractBrokerBean.AbstractWsSecurityType implements IBrokerBean.IWsSecurityType {
        public WsSecurityType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class WsRmType extends AbstractBrokerBean.AbstractWsRmType implements IBrokerBean.IWsRmType {
        public WsRmType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class ActionalParametersType extends AbstractBrokerBean.AbstractActionalParametersType implements IBrokerBean.IActionalParametersType {
        public ActionalParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class SslParametersType extends AbstractBrokerBean.AbstractSslParametersType implements IBrokerBean.ISslParametersType {
        public SslParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class PubSubParametersType extends AbstractBrokerBean.AbstractPubSubParametersType implements IBrokerBean.IPubSubParametersType {
        public PubSubParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class TuningParametersType extends AbstractBrokerBean.AbstractTuningParametersType implements IBrokerBean.ITuningParametersType {
        public TuningParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class ProductInformationType extends AbstractBrokerBean.AbstractProductInformationType implements IBrokerBean.IProductInformationType {
        public ProductInformationType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class TxnParametersType extends AbstractBrokerBean.AbstractTxnParametersType implements IBrokerBean.ITxnParametersType {
        public TxnParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class SecurityParametersType extends AbstractBrokerBean.AbstractSecurityParametersType implements IBrokerBean.ISecurityParametersType {
        public SecurityParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class QueueParametersType extends AbstractBrokerBean.AbstractQueueParametersType implements IBrokerBean.IQueueParametersType {
        public QueueParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class DebugParametersType extends AbstractBrokerBean.AbstractDebugParametersType implements IBrokerBean.IDebugParametersType {
        public DebugParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class NotificationParametersType extends AbstractBrokerBean.AbstractNotificationParametersType implements IBrokerBean.INotificationParametersType {
        public NotificationParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class ReplicationParametersType extends AbstractBrokerBean.AbstractReplicationParametersType implements IBrokerBean.IReplicationParametersType {
        public ReplicationParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class WsKeystoreType extends AbstractBrokerBean.AbstractWsKeystoreType implements IBrokerBean.IWsKeystoreType {
        public WsKeystoreType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class CredentialsType extends AbstractBrokerBean.AbstractCredentialsType implements IBrokerBean.ICredentialsType {
        public CredentialsType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class LdapConnectionType extends AbstractBrokerBean.AbstractLdapConnectionType implements IBrokerBean.ILdapConnectionType {
        public LdapConnectionType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class CaListType extends AbstractBrokerBean.AbstractCaListType implements IBrokerBean.ICaListType {
        public CaListType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class JsseParametersType extends AbstractBrokerBean.AbstractJsseParametersType implements IBrokerBean.IJsseParametersType {
        public JsseParametersType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class CaType extends AbstractBrokerBean.AbstractCaType implements IBrokerBean.ICaType {
        public CaType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

}
