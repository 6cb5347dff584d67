/*
 * Registers descriptors for thirty-one MQ configuration element types with the inherited factory,
 * and exposes typed list, load, create, save and delete methods for seven of them. Everything is
 * set up during construction: the constructor calls one private register method per type, each of
 * which fills a map with the keys "_TYPE", "_C_VERSION", "_P_VERSION", "_CLASS" and
 * "_CAN_TEMPLATE" and passes it to the inherited registerBean. Each type's implementation Class is
 * resolved by reflection through classForName and cached in a static field that all instances
 * share. The public accessors pair a type string with its concrete bean class, so the string used
 * to load or create a bean is the same one used to register it.
 */
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.AuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.impl.BackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.CertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.impl.ClusterBean;
import com.bradetec.mq.mgmtapi.config.impl.ReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * bean factory for MQ Management API config beans
 */
public class AbstractMQMgmtBeanFactory extends MFMgmtBeanFactory
{
    // ------------------------------------------------------------
    //    constructor
    // ------------------------------------------------------------

    public AbstractMQMgmtBeanFactory()
    {
        // Java runs the superclass constructor to completion first, so whatever the superclass
        // sets up already exists before the first registerBean call below.
        super();
        
        // Each type is registered exactly once, here, because the register methods are private and
        // called nowhere else. A new type only reaches registerBean if its register call is added
        // to this list.
        registerBrokerBean();
        registerBackupBrokerBean();
        registerReplicationConnectionsBean();
        registerClusterBean();
        // Queues is the first of twenty-four types that this class only registers. It gives them
        // no typed get, create, save or delete methods.
        registerQueuesBean();
        registerGlobalSubscriptionsBean();
        registerAuthorizationPolicyBean();
        registerAuthorizationAclBean();
        registerAuthorizationQopBean();
        // CertificatesStore is registered at this point in the sequence, even though its section
        // appears among the route sections further down. Registration order follows these calls,
        // not the order of the sections.
        registerCertificatesStoreBean();
        registerAcceptorsBean();
        registerAcceptorTcpsBean();
        registerAcceptorTunnelingBean();
        registerAcceptorDirectBean();
        registerAcceptorProtocolBean();
        registerAcceptorProtocolJmsBean();
        registerAcceptorJmsUrlReceiveBean();
        registerAcceptorJmsUrlSendOnewayBean();
        registerAcceptorJmsUrlSendReplyBean();
        registerAcceptorProtocolSoapBean();
        registerAcceptorUrlReceiveBean();
        registerAcceptorUrlSendOnewayBean();
        registerAcceptorUrlSendReplyBean();
        registerRoutesBean();
        registerRouteSonicBean();
        registerRouteDirectBean();
        registerRouteDirectSoapBean();
        registerRouteDirectJmsBean();
        registerRouteDirectWSBean();
        // WSProtocol is the last of the seven types that have full accessors, and one of the five
        // registered as templatable.
        registerWSProtocolBean();
        registerWSProtocolUrlEndpointBean();

    }

    // ------------------------------------------------------------
    //    Broker bean
    // ------------------------------------------------------------

    static Class brokerBeanClass;

    /**
     * Builds the descriptor for MQ_BROKER and hands it to registerBean. Every private register
     * method in this class uses the same five keys and differs only in the type string, the class
     * name and the template flag.
     */
    private void registerBrokerBean()
    {
        // A new raw HashMap is made on each call, so no two type descriptors share a map instance.
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_BROKER");
        // The "103" and "7.6" strings are the same pair that createBrokerBean passes to
        // createBean. If one is changed without the other, the registered descriptor and newly
        // created beans will carry different version strings.
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // Resolves the class lazily. On the first construction brokerBeanClass is null, so
        // classForName loads BrokerBean and the assignment inside the conditional stores it. Every
        // later construction finds the field set and reuses it without reflection. If loading
        // fails, the field stays null because the assignment never happens.
        props.put("_CLASS",         brokerBeanClass == null 
                    ? (brokerBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.BrokerBean"))
                    : brokerBeanClass);
        // MQ_BROKER is one of five types registered with _CAN_TEMPLATE true. The other four are
        // MQ_BACKUPBROKER, MQ_REPLICATION_CONNECTIONS, MQ_CLUSTER and MQ_WS_PROTOCOL.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(true));

        // All five keys are in the map before it is passed on. Nothing in this class touches the
        // map after this call.
        registerBean(props);
    }

    /**
     * Returns the raw List produced by listConfigElements for the "MQ_BROKER" type string, the
     * same one given as "_TYPE" at registration.
     */
    public List getBrokerBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_BROKER");
    }

    /**
     * Builds a new BrokerBean bound to this factory on every call. Two calls with the same name
     * therefore return two distinct objects, not a shared cached instance.
     */
    public IBrokerBean getBrokerBean(String name)
        throws MgmtException
    {
        BrokerBean bean = new BrokerBean(this);
        // Loading passes only the name and the type string, whereas createBrokerBean also passes
        // the version pair. If loadBean throws a MgmtException, it propagates and no bean is
        // returned.
        bean.loadBean(name, "MQ_BROKER");
        return bean;
    }

    /**
     * Mirrors getBrokerBean but initializes the bean through createBean. The type and version
     * strings it passes repeat those in the registered descriptor.
     */
    public IBrokerBean createBrokerBean(String name)
        throws MgmtException
    {
        BrokerBean bean = new BrokerBean(this);
        bean.createBean(name, "MQ_BROKER", "103", "7.6");
        return bean;
    }

    /**
     * Takes the interface type and forwards it unchanged to the inherited saveBean. This method
     * does no cast or type check of its own.
     */
    public void saveBrokerBean(IBrokerBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Forwards to the inherited deleteBean just as save forwards to saveBean. The factory has no
     * instance fields, so there is no per-bean state here to clear.
     */
    public void deleteBrokerBean(IBrokerBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    BackupBroker bean
    // ------------------------------------------------------------

    static Class backupBrokerBeanClass;

    /**
     * Registers MQ_BACKUPBROKER with the same version pair and template flag as MQ_BROKER. The
     * type string is what the accessors in this section use.
     */
    private void registerBackupBrokerBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_BACKUPBROKER");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // The first construction caches BackupBrokerBean in the static field, so later factory
        // instances skip the class lookup.
        props.put("_CLASS",         backupBrokerBeanClass == null 
                    ? (backupBrokerBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.BackupBrokerBean"))
                    : backupBrokerBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(true));

        registerBean(props);
    }

    public List getBackupBrokerBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_BACKUPBROKER");
    }

    /**
     * Builds a new BackupBrokerBean per call and loads it under the given name and the registered
     * type string.
     */
    public IBackupBrokerBean getBackupBrokerBean(String name)
        throws MgmtException
    {
        BackupBrokerBean bean = new BackupBrokerBean(this);
        bean.loadBean(name, "MQ_BACKUPBROKER");
        return bean;
    }

    /**
     * The name passed here becomes the new bean's name through createBean, along with the same
     * "103"/"7.6" pair used at registration.
     */
    public IBackupBrokerBean createBackupBrokerBean(String name)
        throws MgmtException
    {
        BackupBrokerBean bean = new BackupBrokerBean(this);
        bean.createBean(name, "MQ_BACKUPBROKER", "103", "7.6");
        return bean;
    }

    /**
     * The parameter type limits callers to IBackupBrokerBean at compile time. At run time the call
     * goes to saveBean with no further check here.
     */
    public void saveBackupBrokerBean(IBackupBrokerBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Deletion goes through the same inherited deleteBean that every typed delete method in this
     * class uses.
     */
    public void deleteBackupBrokerBean(IBackupBrokerBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    ReplicationConnections bean
    // ------------------------------------------------------------

    static Class replicationConnectionsBeanClass;

    /**
     * Registers MQ_REPLICATION_CONNECTIONS as templatable. It is the third type in construction
     * order and the third with full accessors.
     */
    private void registerReplicationConnectionsBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_REPLICATION_CONNECTIONS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // Caches ReplicationConnectionsBean in a static field, so the resolved Class is shared by
        // every instance of this factory and its subclasses.
        props.put("_CLASS",         replicationConnectionsBeanClass == null 
                    ? (replicationConnectionsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.ReplicationConnectionsBean"))
                    : replicationConnectionsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(true));

        registerBean(props);
    }

    public List getReplicationConnectionsBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_REPLICATION_CONNECTIONS");
    }

    /**
     * Each call returns a freshly loaded ReplicationConnectionsBean that holds this factory as its
     * owner.
     */
    public IReplicationConnectionsBean getReplicationConnectionsBean(String name)
        throws MgmtException
    {
        ReplicationConnectionsBean bean = new ReplicationConnectionsBean(this);
        bean.loadBean(name, "MQ_REPLICATION_CONNECTIONS");
        return bean;
    }

    public IReplicationConnectionsBean createReplicationConnectionsBean(String name)
        throws MgmtException
    {
        ReplicationConnectionsBean bean = new ReplicationConnectionsBean(this);
        // The type string passed here must match the one registered above and the one used for
        // listing, or newly created elements will be filed under a different type.
        bean.createBean(name, "MQ_REPLICATION_CONNECTIONS", "103", "7.6");
        return bean;
    }

    /**
     * Delegates to saveBean, the same path the other six typed save methods use.
     */
    public void saveReplicationConnectionsBean(IReplicationConnectionsBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    public void deleteReplicationConnectionsBean(IReplicationConnectionsBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    Cluster bean
    // ------------------------------------------------------------

    static Class clusterBeanClass;

    /**
     * Registers MQ_CLUSTER, the last of the four templatable types registered at the start of the
     * constructor.
     */
    private void registerClusterBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_CLUSTER");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // The static clusterBeanClass is filled the first time this runs and read on every later
        // run.
        props.put("_CLASS",         clusterBeanClass == null 
                    ? (clusterBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.ClusterBean"))
                    : clusterBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(true));

        registerBean(props);
    }

    public List getClusterBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_CLUSTER");
    }

    /**
     * Loads an existing element by name into a new ClusterBean. Any MgmtException from loadBean
     * ends the call before the bean is returned.
     */
    public IClusterBean getClusterBean(String name)
        throws MgmtException
    {
        ClusterBean bean = new ClusterBean(this);
        bean.loadBean(name, "MQ_CLUSTER");
        return bean;
    }

    public IClusterBean createClusterBean(String name)
        throws MgmtException
    {
        ClusterBean bean = new ClusterBean(this);
        // The arguments are the name, the registered type string and the same version pair used in
        // registerClusterBean.
        bean.createBean(name, "MQ_CLUSTER", "103", "7.6");
        return bean;
    }

    public void saveClusterBean(IClusterBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Passes the interface reference straight to deleteBean without narrowing it to ClusterBean.
     */
    public void deleteClusterBean(IClusterBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    Queues bean
    // ------------------------------------------------------------

    static Class queuesBeanClass;

    /**
     * Registers MQ_QUEUES. This class defines no accessors for this type.
     */
    private void registerQueuesBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_QUEUES");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // QueuesBean is named only by a string and is not imported, so if that class is missing
        // the failure appears at run time as a NoClassDefFoundError from classForName during
        // construction, not when compiling.
        props.put("_CLASS",         queuesBeanClass == null 
                    ? (queuesBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.QueuesBean"))
                    : queuesBeanClass);
        // Non-templatable, like every other type registered in the constructor from this one
        // onward except MQ_WS_PROTOCOL.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    GlobalSubscriptions bean
    // ------------------------------------------------------------

    static Class globalSubscriptionsBeanClass;

    /**
     * Registers MQ_GLOBAL_SUBSCRIPTIONS as non-templatable and adds no accessors.
     */
    private void registerGlobalSubscriptionsBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_GLOBAL_SUBSCRIPTIONS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        // Resolved the same lazy way as the others, so GlobalSubscriptionsBean is loaded once per
        // class, not once per factory.
        props.put("_CLASS",         globalSubscriptionsBeanClass == null 
                    ? (globalSubscriptionsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.GlobalSubscriptionsBean"))
                    : globalSubscriptionsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AuthorizationPolicy bean
    // ------------------------------------------------------------

    static Class authorizationPolicyBeanClass;

    /**
     * Registers MQ_AUTHORIZATION_POLICY. Of the three authorization types, it is the only one with
     * accessors.
     */
    private void registerAuthorizationPolicyBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_AUTHORIZATION_POLICY");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         authorizationPolicyBeanClass == null 
                    ? (authorizationPolicyBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AuthorizationPolicyBean"))
                    : authorizationPolicyBeanClass);
        // This type is registered with _CAN_TEMPLATE false, yet it still gets the full set of
        // typed accessors below. Accessor presence and the template flag are independent.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }

    public List getAuthorizationPolicyBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_AUTHORIZATION_POLICY");
    }

    /**
     * Returns a new AuthorizationPolicyBean loaded under the given name and the
     * "MQ_AUTHORIZATION_POLICY" type.
     */
    public IAuthorizationPolicyBean getAuthorizationPolicyBean(String name)
        throws MgmtException
    {
        AuthorizationPolicyBean bean = new AuthorizationPolicyBean(this);
        bean.loadBean(name, "MQ_AUTHORIZATION_POLICY");
        return bean;
    }

    public IAuthorizationPolicyBean createAuthorizationPolicyBean(String name)
        throws MgmtException
    {
        AuthorizationPolicyBean bean = new AuthorizationPolicyBean(this);
        // Creates the policy element with the same type and version strings as its descriptor.
        bean.createBean(name, "MQ_AUTHORIZATION_POLICY", "103", "7.6");
        return bean;
    }

    public void saveAuthorizationPolicyBean(IAuthorizationPolicyBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Forwards to the shared deleteBean. Only the declared parameter type differs from the other
     * delete methods.
     */
    public void deleteAuthorizationPolicyBean(IAuthorizationPolicyBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    AuthorizationAcl bean
    // ------------------------------------------------------------

    static Class authorizationAclBeanClass;

    /**
     * Registers MQ_AUTHORIZATION_ACL with no accessors and the template flag false.
     */
    private void registerAuthorizationAclBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_AUTHORIZATION_ACL");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         authorizationAclBeanClass == null 
                    ? (authorizationAclBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AuthorizationAclBean"))
                    : authorizationAclBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AuthorizationQop bean
    // ------------------------------------------------------------

    static Class authorizationQopBeanClass;

    /**
     * Registers MQ_AUTHORIZATION_QOP, the last authorization type. In construction order it comes
     * just before the certificates store.
     */
    private void registerAuthorizationQopBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_AUTHORIZATION_QOP");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         authorizationQopBeanClass == null 
                    ? (authorizationQopBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AuthorizationQopBean"))
                    : authorizationQopBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    Acceptors bean
    // ------------------------------------------------------------

    static Class acceptorsBeanClass;

    /**
     * Registers MQ_ACCEPTORS, the first of fourteen acceptor types registered in a row by the
     * constructor.
     */
    private void registerAcceptorsBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTORS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorsBeanClass == null 
                    ? (acceptorsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorsBean"))
                    : acceptorsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorTcps bean
    // ------------------------------------------------------------

    static Class acceptorTcpsBeanClass;

    /**
     * Registers MQ_ACCEPTOR_TCPS. The class name and type string are the only values that differ
     * from the sections around it.
     */
    private void registerAcceptorTcpsBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_TCPS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorTcpsBeanClass == null 
                    ? (acceptorTcpsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorTcpsBean"))
                    : acceptorTcpsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorTunneling bean
    // ------------------------------------------------------------

    static Class acceptorTunnelingBeanClass;

    /**
     * Registers MQ_ACCEPTOR_TUNNELING with the usual version pair and no template support.
     */
    private void registerAcceptorTunnelingBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_TUNNELING");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorTunnelingBeanClass == null 
                    ? (acceptorTunnelingBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorTunnelingBean"))
                    : acceptorTunnelingBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorDirect bean
    // ------------------------------------------------------------

    static Class acceptorDirectBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT. The type strings of the eight acceptor types after it all
     * start with this one.
     */
    private void registerAcceptorDirectBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorDirectBeanClass == null 
                    ? (acceptorDirectBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorDirectBean"))
                    : acceptorDirectBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorProtocol bean
    // ------------------------------------------------------------

    static Class acceptorProtocolBeanClass;

    /**
     * The type string registered here is MQ_ACCEPTOR_DIRECT_PROTOCOL, while the method and class
     * names say AcceptorProtocol. Anything that looks up this type must use the string, not the
     * method name.
     */
    private void registerAcceptorProtocolBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorProtocolBeanClass == null 
                    ? (acceptorProtocolBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolBean"))
                    : acceptorProtocolBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorProtocolJms bean
    // ------------------------------------------------------------

    static Class acceptorProtocolJmsBeanClass;

    private void registerAcceptorProtocolJmsBean()
    {
        Map props = new HashMap();
        // Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS. The three types registered after it extend
        // this string with a suffix.
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorProtocolJmsBeanClass == null 
                    ? (acceptorProtocolJmsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolJmsBean"))
                    : acceptorProtocolJmsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorJmsUrlReceive bean
    // ------------------------------------------------------------

    static Class acceptorJmsUrlReceiveBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE. Its class is
     * AcceptorJmsUrlReceiveBean, whose name leaves out "Direct" and "Protocol" even though the
     * type string includes them.
     */
    private void registerAcceptorJmsUrlReceiveBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorJmsUrlReceiveBeanClass == null 
                    ? (acceptorJmsUrlReceiveBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlReceiveBean"))
                    : acceptorJmsUrlReceiveBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorJmsUrlSendOneway bean
    // ------------------------------------------------------------

    static Class acceptorJmsUrlSendOnewayBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY, the send-oneway counterpart of
     * the JMS receive type above.
     */
    private void registerAcceptorJmsUrlSendOnewayBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorJmsUrlSendOnewayBeanClass == null 
                    ? (acceptorJmsUrlSendOnewayBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendOnewayBean"))
                    : acceptorJmsUrlSendOnewayBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorJmsUrlSendReply bean
    // ------------------------------------------------------------

    static Class acceptorJmsUrlSendReplyBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY. This completes the three JMS URL
     * types in construction order.
     */
    private void registerAcceptorJmsUrlSendReplyBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorJmsUrlSendReplyBeanClass == null 
                    ? (acceptorJmsUrlSendReplyBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendReplyBean"))
                    : acceptorJmsUrlSendReplyBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorProtocolSoap bean
    // ------------------------------------------------------------

    static Class acceptorProtocolSoapBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP. The three URL types that follow drop "SOAP" from
     * their type strings.
     */
    private void registerAcceptorProtocolSoapBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorProtocolSoapBeanClass == null 
                    ? (acceptorProtocolSoapBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolSoapBean"))
                    : acceptorProtocolSoapBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorUrlReceive bean
    // ------------------------------------------------------------

    static Class acceptorUrlReceiveBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE, the version of the JMS receive type
     * without "JMS" in its string.
     */
    private void registerAcceptorUrlReceiveBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorUrlReceiveBeanClass == null 
                    ? (acceptorUrlReceiveBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlReceiveBean"))
                    : acceptorUrlReceiveBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorUrlSendOneway bean
    // ------------------------------------------------------------

    static Class acceptorUrlSendOnewayBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY with its own static class cache.
     */
    private void registerAcceptorUrlSendOnewayBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorUrlSendOnewayBeanClass == null 
                    ? (acceptorUrlSendOnewayBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendOnewayBean"))
                    : acceptorUrlSendOnewayBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    AcceptorUrlSendReply bean
    // ------------------------------------------------------------

    static Class acceptorUrlSendReplyBeanClass;

    /**
     * Registers MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY, the last acceptor type registered in
     * the constructor.
     */
    private void registerAcceptorUrlSendReplyBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         acceptorUrlSendReplyBeanClass == null 
                    ? (acceptorUrlSendReplyBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendReplyBean"))
                    : acceptorUrlSendReplyBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    Routes bean
    // ------------------------------------------------------------

    static Class routesBeanClass;

    /**
     * Registers MQ_ROUTES. It opens the run of route types that the constructor registers after
     * all acceptors.
     */
    private void registerRoutesBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTES");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routesBeanClass == null 
                    ? (routesBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RoutesBean"))
                    : routesBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    RouteSonic bean
    // ------------------------------------------------------------

    static Class routeSonicBeanClass;

    /**
     * Registers MQ_ROUTE_SONIC, with RouteSonicBean resolved and cached on first use.
     */
    private void registerRouteSonicBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTE_SONIC");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routeSonicBeanClass == null 
                    ? (routeSonicBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RouteSonicBean"))
                    : routeSonicBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    RouteDirect bean
    // ------------------------------------------------------------

    static Class routeDirectBeanClass;

    /**
     * Registers MQ_ROUTE_DIRECT. Three route types extend this string: _SOAP, _JMS and _WS.
     */
    private void registerRouteDirectBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTE_DIRECT");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routeDirectBeanClass == null 
                    ? (routeDirectBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RouteDirectBean"))
                    : routeDirectBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    RouteDirectSoap bean
    // ------------------------------------------------------------

    static Class routeDirectSoapBeanClass;

    /**
     * Registers MQ_ROUTE_DIRECT_SOAP. Like the other route types, it gets no typed accessors in
     * this class.
     */
    private void registerRouteDirectSoapBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTE_DIRECT_SOAP");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routeDirectSoapBeanClass == null 
                    ? (routeDirectSoapBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RouteDirectSoapBean"))
                    : routeDirectSoapBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    RouteDirectJms bean
    // ------------------------------------------------------------

    static Class routeDirectJmsBeanClass;

    /**
     * Registers MQ_ROUTE_DIRECT_JMS. The constructor registers MQ_ROUTE_DIRECT_WS right after it,
     * even though that section comes after the certificates store here.
     */
    private void registerRouteDirectJmsBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTE_DIRECT_JMS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routeDirectJmsBeanClass == null 
                    ? (routeDirectJmsBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RouteDirectJmsBean"))
                    : routeDirectJmsBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    CertificatesStore bean
    // ------------------------------------------------------------

    static Class certificatesStoreBeanClass;

    /**
     * Registers MQ_CERTIFICATES_STORE. The constructor calls this between the authorization and
     * acceptor types, not in the order the sections appear.
     */
    private void registerCertificatesStoreBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_CERTIFICATES_STORE");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         certificatesStoreBeanClass == null 
                    ? (certificatesStoreBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.CertificatesStoreBean"))
                    : certificatesStoreBeanClass);
        // The flag is false even though the type has full accessors, the same case as the
        // authorization policy.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }

    public List getCertificatesStoreBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_CERTIFICATES_STORE");
    }

    /**
     * Each call loads a new CertificatesStoreBean under the given name. Nothing is cached between
     * calls.
     */
    public ICertificatesStoreBean getCertificatesStoreBean(String name)
        throws MgmtException
    {
        CertificatesStoreBean bean = new CertificatesStoreBean(this);
        bean.loadBean(name, "MQ_CERTIFICATES_STORE");
        return bean;
    }

    public ICertificatesStoreBean createCertificatesStoreBean(String name)
        throws MgmtException
    {
        CertificatesStoreBean bean = new CertificatesStoreBean(this);
        // Passes the same type and version strings given to registerBean for this type.
        bean.createBean(name, "MQ_CERTIFICATES_STORE", "103", "7.6");
        return bean;
    }

    public void saveCertificatesStoreBean(ICertificatesStoreBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Like every typed delete, this only forwards to deleteBean and adds no checks.
     */
    public void deleteCertificatesStoreBean(ICertificatesStoreBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }




    // ------------------------------------------------------------
    //    RouteDirectWS bean
    // ------------------------------------------------------------

    static Class routeDirectWSBeanClass;

    /**
     * Registers MQ_ROUTE_DIRECT_WS, the last route type and the last entry in the constructor
     * before the WS protocol types.
     */
    private void registerRouteDirectWSBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_ROUTE_DIRECT_WS");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         routeDirectWSBeanClass == null 
                    ? (routeDirectWSBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean"))
                    : routeDirectWSBeanClass);
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    // ------------------------------------------------------------
    //    WSProtocol bean
    // ------------------------------------------------------------

    static Class wsProtocolBeanClass;

    /**
     * Registers MQ_WS_PROTOCOL. It is the only type after the cluster registered as templatable
     * and the last with full accessors.
     */
    private void registerWSProtocolBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_WS_PROTOCOL");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         wsProtocolBeanClass == null 
                    ? (wsProtocolBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.WSProtocolBean"))
                    : wsProtocolBeanClass);
        // Set to true, like the broker, backup broker, replication connections and cluster types.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(true));

        registerBean(props);
    }

    public List getWSProtocolBeanNames()
        throws MgmtException
    {
        return listConfigElements("MQ_WS_PROTOCOL");
    }

    /**
     * Returns a new WSProtocolBean loaded under the given name and the "MQ_WS_PROTOCOL" type.
     */
    public IWSProtocolBean getWSProtocolBean(String name)
        throws MgmtException
    {
        WSProtocolBean bean = new WSProtocolBean(this);
        bean.loadBean(name, "MQ_WS_PROTOCOL");
        return bean;
    }

    public IWSProtocolBean createWSProtocolBean(String name)
        throws MgmtException
    {
        WSProtocolBean bean = new WSProtocolBean(this);
        // Creates the element with the same version pair that every register method in this class
        // uses.
        bean.createBean(name, "MQ_WS_PROTOCOL", "103", "7.6");
        return bean;
    }

    public void saveWSProtocolBean(IWSProtocolBean bean)
        throws MgmtException
    {
        saveBean(bean);
    }

    /**
     * Forwards the bean to deleteBean unchanged.
     */
    public void deleteWSProtocolBean(IWSProtocolBean bean)
        throws MgmtException
    {
        deleteBean(bean);
    }



    // ------------------------------------------------------------
    //    WSProtocolUrlEndpoint bean
    // ------------------------------------------------------------

    static Class wsProtocolUrlEndpointBeanClass;

    /**
     * Registers MQ_WS_PROTOCOL_URL_ENDPOINT, the last call in the constructor. Its type string
     * extends MQ_WS_PROTOCOL, but it has no accessors.
     */
    private void registerWSProtocolUrlEndpointBean()
    {
        Map props = new HashMap();
        props.put("_TYPE",          "MQ_WS_PROTOCOL_URL_ENDPOINT");
        props.put("_C_VERSION",     "103");
        props.put("_P_VERSION",     "7.6");
        props.put("_CLASS",         wsProtocolUrlEndpointBeanClass == null 
                    ? (wsProtocolUrlEndpointBeanClass = classForName("com.bradetec.mq.mgmtapi.config.impl.WSProtocolUrlEndpointBean"))
                    : wsProtocolUrlEndpointBeanClass);
        // Non-templatable, unlike MQ_WS_PROTOCOL, whose type string it extends.
        props.put("_CAN_TEMPLATE",  Boolean.valueOf(false));

        registerBean(props);
    }




    /**
     * helper method that translates a class name to a Class
     */
    static Class classForName(String className)
    {
        Class ret;

        try
        {
            // The single-argument Class.forName loads the class through this class's own loader
            // and runs the loaded class's static initialization.
            ret = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
            // the register methods need no throws clause. Because it is an Error, a missing
            // implementation class aborts the whole factory constructor, and the static cache
            // field for that type stays null.
            throw new NoClassDefFoundError(e.getMessage());
        }

        return ret;
    }
}
