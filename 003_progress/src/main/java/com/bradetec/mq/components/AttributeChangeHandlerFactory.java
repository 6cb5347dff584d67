package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.ft.ReplicationChannel;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.zclient.ProgressPasswordUser;

/**
 * Creates the attribute change handlers that ConfigurationChangeBindHelper registers on the
 * broker's configuration. One factory serves the broker component: the first one built is kept
 * and handed out by getAttributeChangeHandlerFactory.
 */
public class AttributeChangeHandlerFactory
{
    /**
     * This is volatile so that getAttributeChangeHandlerFactory, which takes no lock, sees the
     * instance stored under the class lock.
     */
    private static volatile AttributeChangeHandlerFactory s_factory;

    /**
     * Name of the broker's configuration element.
     */
    private final String m_configID;

    /**
     * Every factory is usable, but only the first one built is registered. A later one, even with
     * another configID, is never returned by getAttributeChangeHandlerFactory.
     */
    public AttributeChangeHandlerFactory(String configID)
    {
        m_configID = configID;
        // The lock makes the null check and the store one step. If two factories are built at
        // once, exactly one of them is kept.
        synchronized (AttributeChangeHandlerFactory.class)
        {
            if (s_factory == null)
                s_factory = this;
        }
    }

    /**
     * This returns null until the first factory has been constructed. It never changes afterwards,
     * because nothing resets it.
     */
    public static AttributeChangeHandlerFactory getAttributeChangeHandlerFactory()
    {
        return s_factory;
    }

    // queues

    public AddNewQueueChangeHandler createAddNewQueueChangeHandler(AttributesHolder attributesHolder,
                                                                   ConfigurationChangeBindHelper bindHelper)
    {
        // No create method caches anything. Each call returns a new handler, so binding the same
        // item twice gives two handlers.
        return new AddNewQueueChangeHandler(attributesHolder, bindHelper);
    }

    public QueueConfigChangeHandler createQueueConfigChangeHandler(String queueName, AttributesHolder attributesHolder)
    {
        // The queue name and holder are passed through as given. The holder is shared with every
        // other handler made from it.
        return new QueueConfigChangeHandler(queueName, attributesHolder);
    }

    // cluster

    public ClusterChangeHandler createClusterChangeHandler()
    {
        return new ClusterChangeHandler();
    }

    public ClusterPeerUpdateChangeHandler createClusterPeerUpdateChangeHandler(ConfigurationChangeBindHelper bindHelper,
                                                                               String clusterName,
                                                                               HashMap brokerNameMap)
    {
        // brokerNameMap is handed on as given, so the handler sees the caller's map, not a
        // snapshot taken here.
        return new ClusterPeerUpdateChangeHandler(bindHelper, clusterName, brokerNameMap);
    }

    public BrokerAcceptorChangeDelegator createBrokerAcceptorChangeDelegator(IComponentContext context,
                                                                             IElement brokerElement,
                                                                             String brokerName)
    {
        // The delegator binds its acceptor handlers while it is being constructed, so creating one
        // already registers handlers.
        return new BrokerAcceptorChangeDelegator(context, brokerElement, brokerName);
    }

    // users, groups, ACLs and QoP

    public RemoveUserChangeHandler createRemoveUserChangeHandler(String username)
    {
        // The removal handlers get only a name. They act on whatever the name refers to when the
        // change arrives.
        return new RemoveUserChangeHandler(username);
    }

    public UserPasswordChangeHandler createUserPasswordChangeHandler(ProgressPasswordUser user,
                                                                     AttributesHolder attributesHolder)
    {
        return new UserPasswordChangeHandler(user, attributesHolder);
    }

    public RemoveGroupChangeHandler createRemoveGroupChangeHandler(String groupname)
    {
        return new RemoveGroupChangeHandler(groupname);
    }

    public RemoveACLChangeHandler createRemoveACLChangeHandler(String principalName, String principalType,
                                                               String resourceName, String aclType)
    {
        return new RemoveACLChangeHandler(principalName, principalType, resourceName, aclType);
    }

    public ACLPermissionChangeHandler createACLPermissionChangeHandler(String principalName, String principalType,
                                                                       String resourceName, String aclType)
    {
        return new ACLPermissionChangeHandler(principalName, principalType, resourceName, aclType);
    }

    public RemoveQoPChangeHandler createRemoveQoPChangeHandler(String subjectName)
    {
        return new RemoveQoPChangeHandler(subjectName);
    }

    public QoPTypeChangeHandler createQoPTypeChangeHandler(String subjectName)
    {
        return new QoPTypeChangeHandler(subjectName);
    }

    /**
     * The security parameters handler watches, among others, the ACL check done when durable
     * messages are restored.
     */
    public SecurityParametersChangeHandler createACLCheckAtRestoreChangeHandler()
    {
        // The method name refers to the ACL check at restore, but the handler takes no arguments,
        // so it is the same whichever parameter changes.
        return new SecurityParametersChangeHandler();
    }

    // authentication SPI of an external domain

    public AuthSPIAttributeSettingsChangeHandler createAuthSPIAttributeSettingsChangeHandler(IAttributeSet as)
    {
        // The four external-domain handlers each keep the attribute set they are given at
        // creation. A set replaced later is not followed.
        return new AuthSPIAttributeSettingsChangeHandler(as);
    }

    public AuthSPIDefinationChangeHandler createAuthSPIDefinationChangeHandler(IAttributeSet as)
    {
        return new AuthSPIDefinationChangeHandler(as);
    }

    public ExternalDomainGroupMapChangeHandler createExternalDomainGroupMapChangeHandler(IAttributeSet as)
    {
        return new ExternalDomainGroupMapChangeHandler(as);
    }

    public ExternalDomainAuthSPINameChangeHandler createExternalDomainAuthSPINameChangeHandler(IAttributeSet as)
    {
        return new ExternalDomainAuthSPINameChangeHandler(as);
    }

    // certificates and key stores

    public CertificateStoreChangeHandler createCertificateStoreChangeHandler(IComponentContext context,
                                                                             BrokerCertificateStore store)
    {
        // The certificate store and key store handlers get the context. The trust store handler
        // below does not.
        return new CertificateStoreChangeHandler(context, store);
    }

    public BrokerKeyStoreChangeHandler createBrokerKeyStoreChangeHandler(IComponentContext context,
                                                                         BrokerKeyStore store)
    {
        return new BrokerKeyStoreChangeHandler(context, store);
    }

    public BrokerTrustStoreChangeHandler createBrokerTrustStoreChangeHandler(IComponentContext context,
                                                                             BrokerTrustStore store)
    {
        // Only the store is passed on; the context argument is not used here.
        return new BrokerTrustStoreChangeHandler(store);
    }

    public BrokerCredentialsChangeHandler createBrokerCredentialsChangeHandler(BrokerKeyStore store)
    {
        return new BrokerCredentialsChangeHandler(store);
    }

    public CRLCachePolicyChangeHandler createCRLCachePolicyChangeHandler(CRLCachePolicy policy)
    {
        return new CRLCachePolicyChangeHandler(policy);
    }

    public AddNewCRLCachePolicyChangeHandler createAddNewCRLCachePolicyChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        // The "AddNew" handlers take the bind helper so they can register handlers for items that
        // appear after start-up.
        return new AddNewCRLCachePolicyChangeHandler(bindHelper);
    }

    // broker parameters

    public ConnectionTuningConfigChangeHandler createConnectionTuningConfigChangeHandler()
    {
        return new ConnectionTuningConfigChangeHandler();
    }

    public PubSubConfigChangeHandler createPubSubConfigChangeHandler()
    {
        return new PubSubConfigChangeHandler();
    }

    // routes and global subscriptions

    public AddNewRouteChangeHandler createAddNewRouteChangeHandler(ConfigurationChangeBindHelper bindHelper,
                                                                   boolean securityEnabled)
    {
        // The security setting is fixed when the handler is made. A later change of it does not
        // reach handlers already built.
        return new AddNewRouteChangeHandler(bindHelper, securityEnabled);
    }

    public RouteConfigChangeHandler createRouteConfigChangeHandler(RoutingConnectionInfo rci,
                                                                   AttributesHolder attributesHolder)
    {
        return new RouteConfigChangeHandler(rci, attributesHolder);
    }

    public AddNewGSRuleChangeHandler createAddNewGSRuleChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewGSRuleChangeHandler(bindHelper);
    }

    public RemoveGSRuleChangeHandler createRemoveGSRuleChangeHandler(String topicName)
    {
        return new RemoveGSRuleChangeHandler(topicName);
    }

    public UpdateGSRuleChangeHandler createUpdateGSRuleChangeHandler(String topicName, Vector toNodes)
    {
        // The toNodes vector is passed as given, without a copy made here.
        return new UpdateGSRuleChangeHandler(topicName, toNodes);
    }

    // replication

    public AddNewReplicationChannelChangeHandler createAddNewReplicationChannelChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewReplicationChannelChangeHandler(bindHelper);
    }

    public ReplicationChannelChangeHandler createReplicationChannelChangeHandler(ReplicationChannel channel)
    {
        return new ReplicationChannelChangeHandler(channel);
    }

    // HTTP direct acceptors

    public AddNewAcceptorDirectProtocolHandler createAddNewAcceptorDirectProtocolHandler(ConfigurationChangeBindHelper bindHelper,
                                                                                         HTTPAcceptor httpAcceptor,
                                                                                         Hashtable names)
    {
        // The names table is handed over as given; the caller's table and the handler share it.
        return new AddNewAcceptorDirectProtocolHandler(bindHelper, httpAcceptor, names);
    }

    public AddNewAcceptorDirectURLHandler createAddNewAcceptorDirectURLHandler(ConfigurationChangeBindHelper bindHelper,
                                                                               String acceptorName,
                                                                               String acceptorType,
                                                                               HTTPAcceptor httpAcceptor)
    {
        return new AddNewAcceptorDirectURLHandler(bindHelper, acceptorName, acceptorType, httpAcceptor);
    }

    public DirectProtocolConfigChangeHandler createDirectProtocolConfigChangeHandler(String name,
                                                                                     HTTPAcceptor httpAcceptor)
    {
        return new DirectProtocolConfigChangeHandler(name, httpAcceptor);
    }

    public DirectURLConfigChangeHandler createDirectURLConfigChangeHandler(HTTPDirectInboundEntry entry,
                                                                           String name,
                                                                           HTTPAcceptor httpAcceptor)
    {
        return new DirectURLConfigChangeHandler(entry, name, httpAcceptor);
    }

    public DirectURLWSConfigChangeHandler createDirectURLWSConfigChangeHandler(HTTPDirectInboundEntry entry,
                                                                               String name,
                                                                               HTTPAcceptor httpAcceptor)
    {
        return new DirectURLWSConfigChangeHandler(entry, name, httpAcceptor);
    }
}
