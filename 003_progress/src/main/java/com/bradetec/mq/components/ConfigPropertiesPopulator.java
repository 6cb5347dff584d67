/*
 * Turns a broker's directory configuration elements into one flat Properties map, plus holder
 * objects for acceptors, queues, routes, FT and cluster peers and the security cache, which the
 * broker reads at startup. loadPrimary and loadBackup are the entry points. Each follows the
 * element references, calls the section readers in a fixed order where later readers depend on
 * keys that earlier ones stored, and binds change handlers through the bind helper so later edits
 * reach the running broker. All state is static. The props and bind helper from the latest load
 * are kept for runtime helpers such as newAcceptor and getReplicationConnDef. Two synchronized
 * maps collect external users and groups until the security cache is built.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import progress.message.broker.Config;
import progress.message.net.ESocketConfigException;
import progress.message.security.SecurityCache;
import progress.message.util.EAssertFailure;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.ProvisionMonitor;
import progress.message.zclient.SessionConfig;
import com.bradetec.mf.common.config.IAttributeList;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;
import progress.message.broker.FTPairPeerInfoHolder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;
import progress.message.broker.QueueHolder;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.util.QueueUtil;
import progress.message.zclient.QOP;
import progress.message.zclient.SecurityLogic;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import progress.message.broker.mqtt.MqttAcceptor;
import progress.message.broker.mqtt.MqttSSLAcceptor;
import progress.message.broker.stomp.StompAcceptor;
import progress.message.broker.stomp.StompSSLAcceptor;
import com.bradetec.mf.common.config.IElementIdentity;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.LDAPCRLStore;
import progress.message.net.ssl.LDAPCRLStoreParameters;
import java.security.KeyStoreException;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.broker.RoutingConnectionInfo;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;
import com.bradetec.util.debug.Debug;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import progress.message.broker.PeerInfoHolder;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Every member is static and the class is abstract with no instance state, so it is used only as a
 * holder for these loaders and their shared static state.
 */
public abstract class ConfigPropertiesPopulator {

    /**
     * Path prefix of the runtime location element. setBrokerLocation appends the routing node, the
     * broker name and the role.
     */
    private static final String MQ_LOCATION_PREFIX = "/_MQRuntime/location/";

    /**
     * Compile-time debug switches; each one is false.
     */
    static final boolean DEBUG_PRINCIPAL = false;
    static final boolean DEBUG_ACL = false;
    static final boolean DEBUG_URL = false;
    private static final boolean DEBUG_ACCEPTOR = false;
    
    private static final String JMS = "JMS";
    /**
     * Saves association of external user to internal group
     * to be added to cache
     */
    static private Map m_externalUsersToInternalGroup = Collections.synchronizedMap(new HashMap());
    /**
     * Saves external domain names
     */
    static private Map m_externalGroupsToAdd = Collections.synchronizedMap(new HashMap());
    /**
     * The props that have been loaded so far.
     */
    private static volatile Properties m_props;
    /**
     * This broker's bind helper.
     */
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;

    /**
     * true while the configuration is being loaded from the DS;
     * set to false once the primary configuration has been read.
     */
    private static boolean m_isLoadingFromDS = true;
    
    /**
     * Set to true by loadBackup and passed as isFTPeer when newAcceptor builds an acceptor at
     * runtime; loadPrimary never resets it.
     */
    private static boolean s_isBackup = false;

    /**
     * Get configuration information from the provided IComponentContext and use
     * it to fill the provided Properties object with information to start the underlying
     * machinery.
     * 
     * @param context the context for retrieving configuration.
     * @param configuration the Directory configuration element for a primary SonicMQ Broker.
     * @param props the Properties object to modify with configuration information.
     * @param attributesHolder the AttributesHolder that holds the required information
     * 		for dynamic Management Configuration to work.
     * @param bindHelper used to get additional configuration info and bind us
     * to changes.
     */
    public static void loadPrimary(IComponentContext context, IElement configuration, 
				   			Properties props, AttributesHolder attributesHolder, 
				   			ConfigurationChangeBindHelper bindHelper) 
	throws Exception
    {
	// The props and bind helper are stored in statics first because several readers use the
	// statics rather than parameters: newAcceptor, getReplicationConnDef, the logging handler
	// binding in getBrokerUniqueConfig, and the SSL, certificate and HTTP direct readers.
	m_props = props;
	s_bindHelper = bindHelper;
	IAttributeSet bkdas = null;
	
	// Retrieve the sub-configuration elements
	IAttributeSet das = configuration.getAttributes();
	// The broker's reference set names every sub-element. The backup, replication, cluster and
	// certificate store references are null-checked on their paths, so they are optional. The
	// acceptor, queue, routing and global subscription references are dereferenced directly, so
	// they are required.
	IAttributeSet cers = (IAttributeSet) das.getAttribute("CONFIG_ELEMENT_REFERENCES");

	// Acceptor
	Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
	// Only the element names are taken here; the four elements are fetched together in one call
	// below.
	String aCID = aref.getElementName();
	
	// Queue
	Reference qref = (Reference) cers.getAttribute("QUEUE_CONFIG_ELEMENT_REF");
	String qCID = qref.getElementName();

	// Routing
	Reference rref = (Reference) cers.getAttribute("ROUTING_CONFIG_ELEMENT_REF");
	String rCID = rref.getElementName();

	// Global Subscription
	Reference gsref = (Reference) cers.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
	String gsCID = gsref.getElementName();
	
	// The four elements are fetched in one call with change notification on. The result is read by
	// position, so the order of configIDs must match the four assignments that follow.
	String[] configIDs = {aCID, qCID, rCID, gsCID};
	boolean[] changeFlags = {true, true, true, true};
	IElement[] configElems = context.getConfigurations(configIDs, changeFlags);

	IElement ace = configElems[0];
	IElement qce = configElems[1];
	IElement rce = configElems[2];
	IElement gsce = configElems[3];

	// load the unique configuration parameters for this instance
	getBrokerUniqueConfig(configuration.getAttributes(), null, props, bindHelper);
	
	// load the debug parameters for this instance
	getPrimaryDebugConfig(configuration.getAttributes(), props);
	// Runs after getPrimaryDebugConfig has put the debug keys, so the broker's debug state matches
	// this element. The getBrokerUniqueConfig call just before it passes a null backup set, so
	// only primary values are used, and it fills the general keys that every later reader relies
	// on.
	Config.loadDebugParameters(props);
	
            // Backup
	Reference bkref = (Reference) cers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
            // A backup reference means this primary has an FT peer. The reference object itself is
            // kept in props, and the backup's store connect string and recovery log path are
            // copied under FTPEER_ keys for storage synchronisation.
            if (bkref != null) {
	    props.put("BACKUP_CONFIG_ELEMENT_REF", bkref);
	    
		String bkCID = bkref.getElementName();
		IElement bkce = context.getConfiguration(bkCID, true);
		
		bkdas = bkce.getAttributes();
		
		// retrieve backup properties needed for the primary
                    getBackupPeerStorageSyncConfig(bkdas, props);
            }

	// Must come after getBrokerUniqueConfig, which stores ENABLE_SECURITY as the String "true" or
	// "false".
	boolean isSecurityEnabled = checkSecurityEnabled(props);

	// Cluster element is needed by many config sections and will be loaded
	// if we are in a clustered environment.
	IElement cce = null;
	
	AttributeName an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
	Reference cr = (Reference) cers.getAttribute(an);
	// createElement returns null when there is no cluster reference. configIsClustered turns that
	// into the flag and also writes ENABLE_INTERBROKER.
	cce = createElement(cr, context);
	boolean isClustered = configIsClustered(cce, props);
		
	// Read from props after getBrokerUniqueConfig stored it, and used below to bind acceptor
	// changes under this broker's name.
	String brokerName = (String)props.get("BROKER_NAME");

	// Load values from the cluster element before loading the acceptor config.
	if (isClustered) {
	    // Cluster values are written after the broker-level ones. ROUTING_NODE_NAME (when
	    // non-empty), FC_MONITOR_INTERVAL, FLOW_TO_DISK, CLIENT_DEFAULT_FC_MONITOR_INTERVAL and
	    // USE_DYNAMIC_HOST_BINDING from the cluster therefore replace what getBrokerUniqueConfig
	    // stored.
	    readClusterAttributes(cce, props, bindHelper);
	}
	
	// Builds ACCEPTOR_HOLDER. processAcceptor unboxes USE_DYNAMIC_HOST_BINDING and reads the TCP
	// and agent buffer keys from props, which is why both the unique config and the cluster config
	// must already be loaded.
	getAcceptorConfig(context, ace, props, isClustered);
	if (bkdas != null) {
	    // The backup's acceptors go into a separate FTPEER_ACCEPTOR_HOLDER. No broker HTTP
	    // defaults are taken from them, so they cannot replace this broker's HTTP settings.
	    getBackupPeerAcceptorConfig(context, bkdas, props, isClustered);
	}
                bindHelper.bindBrokerAcceptorChangeDelegator(brokerName, configuration);
	
	// Replication connections are optional. With a null reference the element is not read and
	// REPLCONNS_TABLE stays unset.
	Reference rcref = (Reference) cers.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
	
	// if this config element is not configured, skip it.
	retrieveConfigurationElement(bindHelper, context, props, rcref);

	if (isClustered) {
	    // Reads ROUTING_NODE_NAME from props, so it must follow readClusterAttributes. It fills
	    // PEER_INFO_HASHTABLE with one FT pair holder per cluster member.
	    getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
	}

	// When clustered, queues defined on the cluster are read first, so that local queues with the
	// same names can be detected and skipped.
	getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);

	if (isClustered) {
	    // In a cluster the routing element comes from the cluster's own references. It replaces
	    // the broker-level routing element fetched above, which is then not used.
	    IAttributeSet cdas = cce.getAttributes();
	    an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	    rce = retrieveConfigElement(cdas, an, context);
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
	}
	else { // not clustered
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);    
	}
	
	// Publishes where this broker runs. It needs ROUTING_NODE_NAME and BROKER_NAME in props and
	// throws if the private host system property is unset or empty.
	setBrokerLocation(context, configuration.getIdentity().getName(), props, false);
	
	// Global subscriptions also come from the cluster element when clustered. In every case
	// GLOBAL_SUBSCRIPTIONS_VECTOR is stored.
	populatePropertiesObjectFromGlobalConfig(bindHelper, cce, context, gsce, isClustered, props);
	
	// Load keystore properties into the props.
	loadCertificateStore(cers, props);

	// The security cache is built only when security is enabled; otherwise props get no
	// SECURITY_CACHE key.
	if (isSecurityEnabled) {
	    // Configuration Directory will be split if the Broker is clustered
	    // so we will need to use separate retrieve calls to get the necessary
	    // information
	    IElement[] userConfigElements = null;
	    IElement[] groupConfigElements = null;
	    IElement[] aclConfigElements = null;
	    IElement[] qopConfigElements = null;

	    String usersDir = null;
	    String groupsDir = null;
	    String aclsDir = null;
	    String qopsDir = null;
	    
	    // this normally would be cers but for clustered environments the cce contains cers
	    IAttributeSet ceRefAS = null;
	    if (isClustered)
	    {
		// must get config elem ref's from the cluster elem
		ceRefAS = retrieveConfigElementReferences(cce);
	    } else
	    {
		// Unclustered, the broker's own reference set locates the authentication domain and the
		// authorization policy.
		ceRefAS = cers;
	    }
	    
	    // Authentication
	    String authenticationDomainDir = getAuthenticationDomainDir(ceRefAS, context);
	    
	    // Principals
	    usersDir = authenticationDomainDir + "_MFUsers";
	    // For a domain prefix such as "/a/b/", users are read from "/a/b/_MFUsers" and groups from
	    // "/a/b/_MFGroups". Both directory reads ask for updates so later user and group edits are
	    // delivered.
	    userConfigElements = context.getConfigurations(usersDir, true);
	    
	    groupsDir = authenticationDomainDir + "_MFGroups";
	    groupConfigElements = context.getConfigurations(groupsDir, true); 
	    
	    // Reads QoPs and ACLs, stores SECURITY_CACHE in props, and records the users, groups, ACL
	    // and QoP directory names in the attributes holder.
	    processAuthorizationPolicies(ceRefAS, context, userConfigElements, groupConfigElements, props, bindHelper, attributesHolder, usersDir, groupsDir);
		}
	
	// done reading the config. Stop recording.
	m_isLoadingFromDS = false;
	}

    /**
     * Writes a runtime element recording this broker's config name and its host names. For routing
     * node "N1", broker "B1" and isBackup false, the element path is
     * "/_MQRuntime/location/N1/B1/primary"; a backup gets "/backup" instead.
     */
    private static void setBrokerLocation(IComponentContext context, String brokerConfigId, 
							  Properties props, boolean isBackup) 
	throws Exception
    {
	String configID = MQ_LOCATION_PREFIX + 
	    props.getProperty("ROUTING_NODE_NAME") + "/" +
	    props.getProperty("BROKER_NAME") + 
	    (isBackup ? "/backup" : "/primary");
	IDirElement element = ElementFactory.createElement(configID, "MQ_RUNTIME_LOCATION", "1.0");
	IAttributeSet attrs = element.getAttributes();

	// The private host is mandatory, and an unset or empty property aborts the whole load with
	// EAssertFailure. A missing public host is stored as an empty string instead.
	String privateHost = System.getProperty("bradetec.mf.privateHost");
	if(privateHost == null || privateHost.length() == 0)
	{
	    throw new EAssertFailure("\"bradetec.mf.privateHost\" has not been determined");
	}
	String publicHost = System.getProperty("bradetec.mf.publicHost");
	if (publicHost == null) {
	    publicHost = "";
	}

	attrs.setStringAttribute("BROKER_CONFIG_ELEMENT_REF", brokerConfigId);
	attrs.setStringAttribute("PRIVATE_HOSTNAME", privateHost);
	attrs.setStringAttribute("PUBLIC_HOSTNAME", publicHost);

	// The element is written through the context rather than returned, so other components can
	// look it up by path.
	context.setRuntimeConfiguration(element);
	}

    /**
     * Derives the domain directory by cutting the descriptor element's path at the descriptor
     * name. "/a/b/_MFDomainDescriptor" gives "/a/b/", and callers rely on the trailing slash when
     * they append "_MFUsers". The reference is required, and the descriptor is read without change
     * notification.
     */
    private static String getAuthenticationDomainDir(IAttributeSet as, IComponentContext context) {
	String authDir = null;
	Reference ddRef = (Reference) as.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
	String ddCID = ddRef.getElementName();
	IElement ddCE = context.getConfiguration(ddCID, false);
	String ddPath = ddCE.getIdentity().getName();
	authDir = ddPath.substring(0, ddPath.indexOf("_MFDomainDescriptor"));
	return authDir;
    }

    /**
     * Same derivation for the authorization policy descriptor: "/a/c/_MQPolicyDescriptor" becomes
     * "/a/c/", to which processAuthorizationPolicies appends "_MQQoPs" and "_MQACLs".
     */
    private static String getAuthorizationPolicyDir(IAttributeSet as, IComponentContext context) {
	String authPolicyDir = null;
	Reference apdRef = (Reference) as.getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
	String apdCID = apdRef.getElementName();
	IElement apdCE = context.getConfiguration(apdCID, false);
	String apdPath = apdCE.getIdentity().getName();
	authPolicyDir = apdPath.substring(0, apdPath.indexOf("_MQPolicyDescriptor"));
	return authPolicyDir;
    }

    /**
     * Get configuration information from the provided IComponentContext and use
     * it to fill the provided Properties object with information to start the underlying
     * machinery.
     * <p>
     * This method uses the information in the Backup's configuration to find the
     * related Primary configuration.  It then retrieves the necessary configuration
     * to start the Broker with the Primary's data but the Backup's information used
     * for start up and FT sync.
     * 
     * @param context the context for retrieving configuration.
     * @param configuration the Directory configuration element for a backup SonicMQ Broker.
     * @param props the Properties object to modify with configuration information.
     * @param attributesHolder the AttributesHolder that holds the required information
     * 		for dynamic Management Configuration to work.
     * @param bindHelper used to get additional configuration info and bind us
     * to changes.
     */
    public static void loadBackup(IComponentContext context, IElement configuration, 
				  				  Properties props, AttributesHolder attributesHolder, 
				  				  ConfigurationChangeBindHelper bindHelper) throws Exception
    {
	// Marks the process as a backup for later runtime acceptor creation, then stores props and the
	// bind helper as loadPrimary does.
	s_isBackup = true;
	m_props = props;
	s_bindHelper = bindHelper;
	
	// Retrieve the sub-configuration elements
	IAttributeSet bdas = configuration.getAttributes();
	IAttributeSet bcers = (IAttributeSet) bdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
	    
	// Primary
	Reference pref = (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
	String pCID = pref.getElementName();
	// The primary reference is stored in props, the mirror of how a primary stores
	// BACKUP_CONFIG_ELEMENT_REF.
	props.put("PRIMARY_CONFIG_ELEMENT_REF", pref);
	
	// The primary's element supplies almost every setting. Its store connect string and recovery
	// log path are kept under FTPEER_ keys for synchronisation with that peer.
	IElement pce = context.getConfiguration(pCID, true);
	IAttributeSet pdas = pce.getAttributes();
	// retrieve primary properties needed for the backup
	getPrimaryPeerStorageSyncConfig(pdas, props);

	// Every reference except the acceptor reference comes from the primary's set. Queues, routes,
	// global subscriptions, cluster, replication, security and certificates are therefore shared
	// with the primary, while the acceptors stay the backup's own.
	IAttributeSet pcers = (IAttributeSet) pdas.getAttribute("CONFIG_ELEMENT_REFERENCES");

	// Acceptor
	Reference aref = (Reference) bcers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
	String aCID = aref.getElementName();
	
	// Queue
	Reference qref = (Reference) pcers.getAttribute("QUEUE_CONFIG_ELEMENT_REF");
	String qCID = qref.getElementName();

	// Routing
	Reference rref = (Reference) pcers.getAttribute("ROUTING_CONFIG_ELEMENT_REF");
	String rCID = rref.getElementName();
	
	// Global Subscription
	Reference gsref = (Reference) pcers.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
	String gsCID = gsref.getElementName();
	
	String[] configIDs = {aCID, qCID, rCID, gsCID};
	boolean[] changeFlags = {true, true, true, true};
	IElement[] configElems = context.getConfigurations(configIDs, changeFlags);

	IElement ace = configElems[0];
	IElement qce = configElems[1];
	IElement rce = configElems[2];
	IElement gsce = configElems[3];

	// load the unique configuration parameters for this instance
	getBrokerUniqueConfig(pce.getAttributes(), configuration.getAttributes(), props, bindHelper); 
	
	// load the debug parameters for this instance
	getBackupDebugConfig(configuration.getAttributes(), props);
	// Above, the unique config is read from the primary's attributes with the backup's attributes
	// as override set, and the debug keys come from the backup's BROKER_DEBUG_PARAMETERS. Both
	// must be in props before the debug parameters are applied here.
	Config.loadDebugParameters(props);

	boolean isSecurityEnabled = checkSecurityEnabled(props);

	// Cluster element is needed by many config sections and will be loaded
	// if we are in a clustered environment.
	IElement cce = null;
	AttributeName an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
	// Cluster membership follows the primary: the backup counts as clustered exactly when its
	// primary references a cluster.
	Reference cr = (Reference) pcers.getAttribute(an);
	cce = createElement(cr, context);
	
	boolean isClustered = configIsClustered(cce, props);
	
	// Load values from the cluster element before loading the acceptor config.
	if (isClustered) {
                    readClusterAttributes(cce, props, bindHelper);
	}
	
	getAcceptorConfig(context, ace, props, isClustered);
	// The primary's acceptors form the FT peer holder. This is the mirror of loadPrimary's backup
	// peer step.
	getPrimaryPeerAcceptorConfig(context, pdas, props, isClustered);
	// Bound against the primary's element because BROKER_NAME in props was read from that element.
	bindHelper.bindBrokerAcceptorChangeDelegator((String)props.get("BROKER_NAME"), pce);
	
	if (isClustered) {
	    getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
	}
	
	Reference rcref = (Reference) pcers.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
	// Replication connections follow the primary's definition; a null reference skips them.
	retrieveConfigurationElement(bindHelper, context, props, rcref);
	
	getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);
        
	    
	if (isClustered) {
	    IAttributeSet cdas = cce.getAttributes();
	    an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	    rce = retrieveConfigElement(cdas, an, context);
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
	}
	else { // not clustered
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
	}
	    
	// Recorded under the backup's own element name with the "/backup" suffix, so primary and
	// backup locations do not overwrite each other.
	setBrokerLocation(context, configuration.getIdentity().getName(), props, true);
	    
	populatePropertiesObjectFromGlobalConfig(bindHelper, cce, context, gsce, isClustered, props);

	// Load keystore properties into the props.
	loadCertificateStore(pcers, props);

	if (isSecurityEnabled) {
	    // Configuration Directory will be split if the Broker is clustered
	    // so we will need to use separate retrieve calls to get the necessary
	    // information
	    IElement[] userConfigElements = null;
	    IElement[] groupConfigElements = null;
	    IElement[] aclConfigElements = null;
	    IElement[] qopConfigElements = null;
        
	    String usersDir = null;
	    String groupsDir = null;
	    String aclsDir = null;
	    String qopsDir = null;
	    
	    // this normally would be cers but for clustered environments the cce contains cers
	    IAttributeSet ceRefAS = null;
	    if (isClustered)
	    {
		// must get config elem ref's from the cluster elem
		ceRefAS = retrieveConfigElementReferences(cce);
	    } else
	    {
		ceRefAS = pcers;
	    }
	    
	    // Authentication
	    String authenticationDomainDir = getAuthenticationDomainDir(ceRefAS, context);
	    
	    // Principals
	    usersDir = authenticationDomainDir + "_MFUsers";
	    userConfigElements = context.getConfigurations(usersDir, true);
	    
	    groupsDir = authenticationDomainDir + "_MFGroups";
	    groupConfigElements = context.getConfigurations(groupsDir, true); 
	    
	    // The same security build as for a primary, run against the primary's or the cluster's
	    // directories.
	    processAuthorizationPolicies(ceRefAS, context, userConfigElements, groupConfigElements, props, bindHelper, attributesHolder, usersDir, groupsDir);
	    }   
	}

    /**
     * Looks up the routing config element referenced from the given
     * config element references attribute.
     */
    private static IElement retrieveConfigElement(IAttributeSet cdas, AttributeName anParam, IComponentContext context)
    {
	AttributeName an = anParam;
	
	IAttributeSet ceas;
	// The caller passes the CONFIG_ELEMENT_REFERENCES name. The routing reference inside that set
	// is required, and the element is fetched with updates on.
	ceas = (IAttributeSet) cdas.getAttribute(an);
	an = new AttributeName("ROUTING_CONFIG_ELEMENT_REF");
	Reference rRef = (Reference) ceas.getAttribute(an);
	String rCID = rRef.getElementName();
	return context.getConfiguration(rCID, true);
    }

    /**
     * Loads principals, ACLs and QoPs and stores the resulting security cache in the props.
     */
    private static void processAuthorizationPolicies(IAttributeSet ceRefAS, IComponentContext context,
						     		   IElement[] userConfigElements, IElement[] groupConfigElements, 
								   Properties props, ConfigurationChangeBindHelper bindHelper,
								   AttributesHolder attributesHolder,
								   String usersDir, String groupsDir) 
    {
	// Called only when security is enabled. The policy directory prefix is derived the same way as
	// the domain directory.
	String authorizationPolicyDir = getAuthorizationPolicyDir(ceRefAS, context);
	
	String qopsDir = authorizationPolicyDir + "_MQQoPs";
	// QoPs and ACLs are read as whole directories with change notification on.
	IElement[] qopConfigElements = context.getConfigurations(qopsDir, true);
	
	String aclsDir = authorizationPolicyDir + "_MQACLs";
	IElement[] aclConfigElements = context.getConfigurations(aclsDir, true);
	
	// The holder keeps these four directory names so that dynamic changes can be matched to the
	// right domain.
	attributesHolder.setUserDomainName(usersDir);
	attributesHolder.setGroupDomainName(groupsDir);
	attributesHolder.setACLDomainName(aclsDir);
	attributesHolder.setQoPDomainName(qopsDir);

	// Build subject cache
	Hashtable principals = new Hashtable();
	// Principals must be built before ACLs, because getACLs looks up each ACL's principal in this
	// table and creates an external principal when it is missing.
	getPrincipals(context, userConfigElements, groupConfigElements, principals, props, attributesHolder, bindHelper);
	
	// Reads the domain descriptor next to the users directory. When that domain is external, it
	// stores its settings in props under ExternalDomainAuthSpiConfig.
	getExternalSecurityDomainInfo(usersDir, context, props, bindHelper);
	
	// Initial size is # of principals * 2
	// in order to minimize rehash.
	Hashtable subjectACLs = null;
	// Capacity is twice the principal count to limit rehashing: 40 principals give 80. Zero
	// principals use the default constructor, because a capacity of 0 is not requested.
	int size = 2 * principals.size();
	if (size > 0)
	    subjectACLs = new Hashtable(size);
	else
	    subjectACLs = new Hashtable();
	Hashtable routingACLs = new Hashtable();
	getACLs(context, aclConfigElements, props, principals, subjectACLs, routingACLs, attributesHolder, bindHelper);

	// QoPs are loaded only when ENABLE_QOP_SECURITY equals "true" in any case;
	// getBrokerUniqueConfig stores it as a String defaulting to "true".
	String qopSecEnabled = (String) props.get("ENABLE_QOP_SECURITY");
	Hashtable qops = null;
	if ("true".equalsIgnoreCase(qopSecEnabled)) {
	    qops = new Hashtable();
	    getQoPs(qopConfigElements, qops, bindHelper);
	}

	// qops is null when QoP security is off, and the cache is built with that null.
	SecurityCache cache = new SecurityCache(principals, 
						subjectACLs, 
						routingACLs, 
						qops);
		
	// External users and groups collected in the static maps by getPrincipals and getACLs are
	// merged only now, because the merge looks the groups up in the finished cache.
	addExternalUsersToInternalGroups(cache);
	addExternalGroup(cache);

	// Save the security cache
	props.put("SECURITY_CACHE", cache);
    }

    /**
     * @param cce the cluster config element, or null if not clustered
     * @param props
     * @return true if a cluster config element is present
     */
    private static boolean configIsClustered(IElement cce, Properties props)
    {
	// ENABLE_INTERBROKER is written in both cases, as the String "true" or "false", so later
	// readers never find it missing.
	boolean isClustered = false;
	
		if (cce != null) {
		    isClustered = true;
            props.put("ENABLE_INTERBROKER", "true");
	    } else {
            props.put("ENABLE_INTERBROKER", "false");
        }
	
	return isClustered;
    }

    /**
     * @param props
     * @return true if ENABLE_SECURITY is set to "true"
     */
    private static boolean checkSecurityEnabled(Properties props)
    {
	// The comparison ignores case; a missing value or any other text means security is disabled.
	boolean isSecurityEnabled = false;
	
	String secEnabled = (String) props.get("ENABLE_SECURITY");
	if (secEnabled != null && "true".equalsIgnoreCase(secEnabled)) {
	    isSecurityEnabled = true;
	}
	return isSecurityEnabled;
    }

    /**
     * @param cce the cluster config element
     * @return the config element references of the cluster element
     */
    private static IAttributeSet retrieveConfigElementReferences(IElement cce)
    {
	AttributeName an;
	IAttributeSet cdas;
	IAttributeSet ceas;
	cdas = cce.getAttributes();
	an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	// Used in place of the broker's own references when clustered, so the security directories
	// come from the cluster.
	ceas = (IAttributeSet) cdas.getAttribute(an);
	return ceas;
    }

    /**
     * @param bindHelper
     * @param cce
     * @param context
     * @param gsceParam
     * @param isClustered
     * @param props
     */
    private static void populatePropertiesObjectFromGlobalConfig(ConfigurationChangeBindHelper bindHelper, IElement cce, 
								 IComponentContext context, IElement gsceParam,
								 boolean isClustered, Properties props)
    {
	// When clustered, the element passed in is ignored and the cluster's global subscription
	// element is fetched instead, with updates on. In both cases getGlobalSubscriptionConfig
	// stores GLOBAL_SUBSCRIPTIONS_VECTOR.
	IElement gsce = gsceParam;
	String gsCID = null;
	
	if (isClustered) {
	    IAttributeSet cdas = cce.getAttributes();
	    IAttributeSet ceas = (IAttributeSet) cdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
	    Reference gsRef = (Reference) ceas.getAttribute(
						    	"GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
	    gsCID = gsRef.getElementName();
	    gsce = context.getConfiguration(gsCID, true);
	    getGlobalSubscriptionConfig(gsce, props, bindHelper);
	}
	else { // if not clustered, then Global Subscriptions belong to us.
	    getGlobalSubscriptionConfig(gsce, props, bindHelper);
	}
    }

    /**
     * @param bindHelper
     * @param context
     * @param props
     * @param rcref
     * @throws ESocketConfigException
     */
    private static void retrieveConfigurationElement(ConfigurationChangeBindHelper bindHelper, IComponentContext context,
            Properties props, Reference rcref) throws ESocketConfigException
    {
	// A null reference means no replication connections are configured, and the element is not
	// read at all.
	if (rcref != null) {
	    String rcCID = rcref.getElementName();	    
	    IElement rcce = context.getConfiguration(rcCID, true);
	    getReplicationConnectionConfig(context, rcce, props, bindHelper);
	}
    }

    /**
     * Copies the backup's store connect string and recovery log path into FTPEER_ keys. Missing
     * values get the same relative-path defaults that getBrokerUniqueConfig uses for the broker's
     * own store and log. Both attribute sets are required.
     */
    private static void getBackupPeerStorageSyncConfig(IAttributeSet backup, Properties props) {
	Object val = null;
	IAttributeSet bdbas = (IAttributeSet) backup.getAttribute("BROKER_DATABASE_PARAMETERS");
	
	val = bdbas.getAttribute("MQSTORE_DB_CONNECT");
	props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);
	
	IAttributeSet brlas = (IAttributeSet) backup.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
	val = brlas.getAttribute("RECOVERY_LOG_PATH");
	props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }

    /**
     * Mirror of the backup variant: reads the primary's sets on behalf of a backup broker.
     */
    private static void getPrimaryPeerStorageSyncConfig(IAttributeSet primary, Properties props) {
	Object val = null;
	IAttributeSet pdbas = (IAttributeSet) primary.getAttribute("BROKER_DATABASE_PARAMETERS");
	
	val = pdbas.getAttribute("MQSTORE_DB_CONNECT");
	props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);
	
	IAttributeSet prlas = (IAttributeSet) primary.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
	val = prlas.getAttribute("RECOVERY_LOG_PATH");
	props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }

    /**
     * Builds FTPEER_ACCEPTOR_HOLDER from the acceptor reference in the primary's reference set.
     */
    public static void getPrimaryPeerAcceptorConfig(IComponentContext context, IAttributeSet primary, Properties props, boolean isClustered) throws ESocketConfigException {
	IAttributeSet cers = (IAttributeSet) primary.getAttribute("CONFIG_ELEMENT_REFERENCES");
	registerAcceptorConfig(cers, context, isClustered, props);
    }
    
    /**
     * Builds FTPEER_ACCEPTOR_HOLDER from the acceptor reference in the backup's reference set.
     */
    public static void getBackupPeerAcceptorConfig(IComponentContext context, IAttributeSet backup, Properties props, boolean isClustered) throws ESocketConfigException {

	IAttributeSet cers = (IAttributeSet) backup.getAttribute("CONFIG_ELEMENT_REFERENCES");
	registerAcceptorConfig(cers, context, isClustered, props);
    }

    /**
     * @param cers
     * @param context
     * @param isClustered
     * @param props
     * @throws ESocketConfigException
     */
    private static void registerAcceptorConfig(IAttributeSet cers, IComponentContext context, boolean isClustered, Properties props) throws ESocketConfigException
    {
	// The acceptor element is resolved through createElement. It is then built with isFTPeer true,
	// so broker HTTP defaults are not taken from it.
	Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
	
	IElement ace = createElement(aref, context);

	getFTPeerAcceptorConfig(context, ace, props, isClustered);
    }
    
    /**
     * @param cr
     * @param context
     * @return the referenced config element, or null if cr is null
     */
    private static IElement createElement(Reference cr, IComponentContext context) {
	String cCID;
	IElement cce = null;
	
	if (cr != null) {
	    cCID = cr.getElementName();
	    cce = context.getConfiguration(cCID, true);
	}
	return cce;
    }

    

    
    /**
     * Replaces broker-level props with cluster-wide values, so it must run after
     * getBrokerUniqueConfig, which writes the same keys. Negative timeout and ping values are
     * ignored and the broker's values stay. The cluster change handler is bound last, with the
     * cluster's attribute set.
     */
    private static void readClusterAttributes( IElement clusterEl, Properties props, ConfigurationChangeBindHelper bindHelper ) {
        // read in cluster attributes
        IAttributeSet clusterAttr = clusterEl.getAttributes();
        
        
        // ROUTING_NODE_NAME (optional)
        String routing_node_name = (String)clusterAttr.getAttribute( "ROUTING_NODE_NAME" );
        // An empty or missing cluster routing node name keeps the broker's own name.
        if( routing_node_name != null && routing_node_name.length() > 0 ) {
            props.setProperty( "ROUTING_NODE_NAME", routing_node_name );
        }
        
        
        // CLUSTER_BROKER_CONNECT_TIMEOUT
        Integer broker_connect_timeout = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_CONNECT_TIMEOUT" );
        if( broker_connect_timeout != null && broker_connect_timeout.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_CONNECT_TIMEOUT", broker_connect_timeout );
        }
        
        // CLUSTER_BROKER_PING_INTERVAL
        Integer broker_ping_interval = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_PING_INTERVAL" );
        if( broker_ping_interval != null && broker_ping_interval.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_PING_INTERVAL", broker_ping_interval );
        }
        
        // CLUSTER_BROKER_PING_TIMEOUT
        Integer broker_ping_timeout = (Integer) clusterAttr.getAttribute( "CLUSTER_BROKER_PING_TIMEOUT" );
        if( broker_ping_timeout != null && broker_ping_timeout.intValue() >= 0 ) {
            props.put( "CLUSTER_BROKER_PING_TIMEOUT", broker_ping_timeout );
        }
        
        // CLUSTER_FC_MONITOR_INTERVAL
        Integer cluster_fc_itnerval = (Integer) clusterAttr.getAttribute( "CLUSTER_FC_MONITOR_INTERVAL" );
        // A missing interval defaults to 15. Only a negative configured value leaves
        // FC_MONITOR_INTERVAL as the broker's routing set left it.
        if( cluster_fc_itnerval == null ) {
            cluster_fc_itnerval = new Integer( 15 );
            
        } 
        if( cluster_fc_itnerval.intValue() >= 0 ) {
            props.put( "FC_MONITOR_INTERVAL", cluster_fc_itnerval );
            
        } 
        
        // CLUSTER_FLOW_TO_DISK
        Boolean flow_to_disk = (Boolean) clusterAttr.getAttribute( "CLUSTER_FLOW_TO_DISK" );
        if( flow_to_disk == null ) {
            flow_to_disk = new Boolean( false );
        }
        // Always overwritten. A cluster without this attribute resets FLOW_TO_DISK to false, even
        // if the broker's pub/sub set enabled it.
        props.put( "FLOW_TO_DISK", flow_to_disk );
        
        // CLIENT_DEFAULT_FC_MONITOR_INTERVAL
        Integer default_fc_interval = (Integer) clusterAttr.getAttribute( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL" );
        if( default_fc_interval == null ) {
            default_fc_interval = new Integer( 60 );
        } 
        // Always overwritten, defaulting to 60, so the cluster value replaces the broker's
        // notification setting.
        props.put( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL", default_fc_interval );        
        
        // USE_DYNAMIC_HOST_BINDING
        Boolean use_dynamic_host_binding = (Boolean) clusterAttr.getAttribute( "USE_DYNAMIC_HOST_BINDING" );
        if( use_dynamic_host_binding == null ) {
            use_dynamic_host_binding = Boolean.FALSE;
        } 
        // Always overwritten, defaulting to false, so the cluster setting decides host binding for
        // the acceptors built afterwards.
        props.put( "USE_DYNAMIC_HOST_BINDING", use_dynamic_host_binding );        
        
        // bind the cluster change handler to the cluster attribute set
        bindHelper.bindClusterChangeHandler( clusterAttr );
    }
    
    /**
     * Picks the backup's value whenever a backup set is passed, even when that value is null; the
     * caller then applies its default. The primary set is read only when there is no backup set.
     */
    private static String getMQStoreConnectAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
        if( mqStoreFtAttr != null ) {
            // return the FT version
            return (String)mqStoreFtAttr.getAttribute( "MQSTORE_DB_CONNECT" );
            
        } else {
            // return the primary version
            return (String)mqStoreAttr.getAttribute( "MQSTORE_DB_CONNECT" );
        }
    }

    /**
     * Same selection rule for the recovery log path.
     */
    private static String getRecoveryLogPathAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
        if( mqStoreFtAttr != null ) {
            // return the FT version
            return (String)mqStoreFtAttr.getAttribute( "RECOVERY_LOG_PATH" );
            
        } else {
            // return the primary version
            return (String)mqStoreAttr.getAttribute( "RECOVERY_LOG_PATH" );
        }
    }
    
    /**
     * Same rule for the load balancing weight; the caller turns a null result into 1.
     */
    private static Integer getLoadBalancingWeightAttr( IAttributeSet mqStoreAttr, IAttributeSet mqStoreFtAttr ) {
    	if( mqStoreFtAttr != null ) {
    		// return the FT version
    		return (Integer)mqStoreFtAttr.getAttribute( "LOAD_BALANCING_WEIGHT" );
    		
    	} else {
    		// return the primary version
    		return (Integer)mqStoreAttr.getAttribute( "LOAD_BALANCING_WEIGHT" );
    	}
    }

	/**
	 * With no backup replication set, a backup starts inactive. A present set without the
	 * attribute returns null, which the caller also turns into false.
	 */
	private static Boolean getBackupStartActiveAttr( IAttributeSet mqStoreFtAttr ) {
		if( mqStoreFtAttr != null ) {
			return (Boolean) mqStoreFtAttr.getAttribute( "START_ACTIVE" );
		} else {
			return new Boolean( false );
		}
	}
    
	/**
	 * Primary counterpart. A null set gives false instead of failing.
	 */
	private static Boolean getPrimaryStartActiveAttr( IAttributeSet mqStoreAttr ) {
		if( mqStoreAttr != null ) {
			return (Boolean) mqStoreAttr.getAttribute( "START_ACTIVE" );
		} else {
			return new Boolean( false );
		}
	}

    /***
     * Populate the properties used by the broker
     * @param das  broker attribute set (including sonic-managed params)
     * @param bdas       - the broker attributes in the backup repository
     * @param props      an already-allocated properties object to receive the values
     * @param bindHelper helper used to bind the configuration change handlers
     * */
    @SuppressWarnings("deprecation")
	private static void getBrokerUniqueConfig(IAttributeSet das, IAttributeSet bdas, Properties props, 
            ConfigurationChangeBindHelper bindHelper) throws Exception
    {
        // Reads every attribute set of the broker element into props. das holds the primary's
        // attributes. bdas holds the backup's attributes only when loading a backup, and is
        // consulted only for store path, log path, load balancing weight, START_ACTIVE and SSL.
        // Sets used without a null check are required; the logging, fault-tolerant, replication,
        // WS security and WS-RM sets are optional.
        Object paramVal = null;

        //Broker name
        props.put("BROKER_NAME", das.getAttribute("BROKER_NAME"));
        //Broker password
        paramVal = das.getAttribute("BROKER_PASSWORD");
        // The broker password is stored only when configured.
        if (paramVal != null){
            props.put("BROKER_PASSWORD", paramVal);
        }
        
        
        /*******************************************************************
         * Look at configuration attributes and set Properties values acc-
         * ordingly.
         ******************************************************************/

        // retrieve from 1st set : product information
        final IAttributeSet pias = (IAttributeSet) das.getAttribute("PRODUCT_INFORMATION");
        // retrieve control number from product information set
        final String controlNumber = (String)pias.getAttribute("CONTROL_NUMBER");
      

        //Broker control number
        props.put("CONTROL_NUMBER", controlNumber);

        //evaluation mode
        Boolean eval = (Boolean) pias.getAttribute("EVALUATION_MODE");
        // EVALUATION_MODE defaults to false when the product set omits it.
        if ( eval == null ) {
            eval = new Boolean("false");
        }
        props.put("EVALUATION_MODE", eval);

        //class name of provisioning class
        final String provisionClassName = (String) pias.getAttribute("PROVISION_SPI_CLASSNAME");
        if ( provisionClassName != null ){
            props.put("PROVISION_SPI_CLASSNAME", provisionClassName);
        }
        // default provisioning monitor interval in seconds
        Integer provisionInterval = (Integer) pias.getAttribute("PROVISION_SPI_INTERVAL");
        if ( provisionInterval == null ) { 
            provisionInterval = new Integer(Config.PROVISION_SPI_INTERVAL_DEFAULT);
        }
        // A new ProvisionMonitor is stored next. The product-info handler is bound after it and
        // receives props, so it works on that already-created monitor.
        props.put("PROVISION_SPI_INTERVAL", provisionInterval);
        // pass a ProvisionMontior object for the broker
        props.put("PROVISION_MONITOR", new ProvisionMonitor());
        
        // Add change handler for an already-created ProvisionMonitor object
        bindHelper.bindProductInfoChangeHandler( pias, props );
        

        //use dynamic host binding
        paramVal = das.getAttribute("USE_DYNAMIC_HOST_BINDING");
        // Broker-level value. readClusterAttributes may overwrite it, and processAcceptor unboxes
        // it, so a non-null Boolean is always stored here.
        if (paramVal == null) {
            paramVal = Boolean.FALSE;
        }
        props.put("USE_DYNAMIC_HOST_BINDING", paramVal);
        
        // create license mgr based on the control number
        final BrokerLicenseMgr lm = BrokerLicenseMgr.createLicenseMgr(controlNumber);
        // The license manager derived from the control number is stored for later readers. getACLs
        // and getRoutingConfig consult it before accepting routing ACLs and routes.
        props.put("LICENSE_MANAGER", lm);


        /*******************************************************************
         * retrieve from 2nd set : security params
         ******************************************************************/
        Boolean B ;
        final IAttributeSet sas = (IAttributeSet) das.getAttribute("BROKER_SECURITY_PARAMETERS");
        //	enable security
        B = (Boolean) sas.getAttribute("ENABLE_SECURITY");
        // ENABLE_SECURITY is stored as a String, unlike most flags here, because
        // checkSecurityEnabled compares text.
        if ( B == null) {
            B = new Boolean( false );
        }
        props.put("ENABLE_SECURITY", B.toString());
        
        // ENABLE_QOP_SECURITY
        B = (Boolean) sas.getAttribute("ENABLE_QOP_SECURITY");
        // QoP security and access mediation are also kept as Strings, and both default to "true"
        // when absent.
        if ( B != null) {
            props.put("ENABLE_QOP_SECURITY", B.toString());
        }
        else {
            // default is true
            props.put("ENABLE_QOP_SECURITY", "true");
        }

        // ENABLE ACCESS_MEDIATION
        B = (Boolean) sas.getAttribute("ENABLE_ACCESS_MEDIATION");
        if ( B != null){
            props.put("ENABLE_ACCESS_MEDIATION", B.toString());
        }
        else {
            // default is true
            props.put("ENABLE_ACCESS_MEDIATION", "true");
         }
        

        // ENABLE ACL CHECK AT RESTORE
        B = (Boolean) sas.getAttribute("ENABLE_ACL_CHECK_AT_RESTORE");
        // These two flags are stored as Boolean objects rather than Strings and default to FALSE.
        if ( B != null) {
            props.put("ENABLE_ACL_CHECK_AT_RESTORE", B );
        }
        else {
            props.put("ENABLE_ACL_CHECK_AT_RESTORE", Boolean.FALSE );
        }

        // SET_JMSXUSERID
        B = (Boolean) sas.getAttribute("SET_JMSXUSERID");
        if ( B != null){
            props.put("SET_JMSXUSERID", B );
        }
        else {
            props.put("SET_JMSXUSERID", Boolean.FALSE);
        }

        // Security Parameters
        
        bindHelper.bindSecurityParametersChangeHandler( sas );


        /*******************************************************************
         * retrieve from 3rd set : logging parameters
         ******************************************************************/
        final IAttributeSet lgas = (IAttributeSet) das.getAttribute("ACTIONAL_PARAMETERS");
        
        // The logging interceptor keys are written only when the set exists. The change handler
        // after this block is still bound with whatever was read, including null, and it uses the
        // static bind helper set by the load methods.
        if ( lgas != null )
        {
              
            //	enable logging interceptor
            B = (Boolean) lgas.getAttribute("ACTIONAL_INTERCEPTOR");
            if ( B != null) {
                props.put("ACTIONAL_INTERCEPTOR", B );
            }
            else {
                // When the set exists but lacks the flag, the default comes from Config.
                props.put("ACTIONAL_INTERCEPTOR", new Boolean(Config.LG_ENABLE ));
            }
            // enable logging interceptor debug
            B = (Boolean) lgas.getAttribute("INTERCEPTOR_DEBUG");
            if ( B != null) {
                props.put("INTERCEPTOR_DEBUG", B );
            }
            else {
               props.put("INTERCEPTOR_DEBUG", Boolean.FALSE );
            }
            // retrieve interceptor filter
            paramVal = lgas.getAttribute("INTERCEPTOR_FILTERS");
            if (paramVal != null) {
                props.put("INTERCEPTOR_FILTERS", paramVal);
            }
            // retrieve message field
            paramVal = lgas.getAttribute("MESSAGE_FIELDS");
            if (paramVal != null) {
                props.put("MESSAGE_FIELDS", paramVal);
            }
            // retrieve payload capture
            paramVal = lgas.getAttribute("PAYLOAD_CAPTURE");
            if (paramVal != null) {
                props.put("PAYLOAD_CAPTURE", paramVal );
            }
            // retrieve event log file
            paramVal = lgas.getAttribute("EVENTS_LOG_FILE");
            if (paramVal != null) {
            	props.put("EVENTS_LOG_FILE", paramVal );
            }
        }
        
        // Add Change Handler to dynamically reconfigure logging
        s_bindHelper.bindLGConfigChangeHandler( lgas );
        
        /*******************************************************************
         * retrieve from 4th set : persistence info
         ******************************************************************/
        final IAttributeSet dbas = (IAttributeSet) das.getAttribute("BROKER_DATABASE_PARAMETERS");
        IAttributeSet bdbas = null;
        // The backup's database parameters are consulted only for the store connect string.
        if (bdas != null) {
            bdbas = (IAttributeSet) bdas.getAttribute("BROKER_DATABASE_PARAMETERS");
        }
        
        //Database store type
        paramVal = dbas.getAttribute("DATABASE_STORE_TYPE");
        // The store type defaults to "Embedded".
        if ( paramVal == null) {
            paramVal = "Embedded";
        }
        props.put( "DATABASE_STORE_TYPE", paramVal );

        // MQST connect string
        paramVal = getMQStoreConnectAttr(dbas, bdbas);
        // Defaults to a relative store path when neither set provides one.
        if ( paramVal == null ){
            paramVal = "./SonicMQStore";
        }
        props.put("MQSTORE_DB_CONNECT", paramVal );

        // MSG CLEAN THRESHOLD
        paramVal = dbas.getAttribute("DB_MSG_CLEAN_THRESHOLD");
        if (paramVal != null) {
            props.put("DB_MSG_CLEAN_THRESHOLD", paramVal);
        }

        // EXP MSG CLEAN THRESHOLD
        paramVal = dbas.getAttribute("EXP_MSG_CLEAN_THRESHOLD");
        if (paramVal != null) {
            props.put("EXP_MSG_CLEAN_THRESHOLD", paramVal);
        }
        
        // MQST DB COMMIT_BATCH_SIZE
        paramVal = dbas.getAttribute("DB_COMMIT_BATCH_SIZE");
        if (paramVal != null) {
            props.put( "DB_COMMIT_BATCH_SIZE", paramVal );
        }
         // MQST DB CLEANUP_BATCH_SIZE
        paramVal = dbas.getAttribute("DB_CLEANUP_BATCH_SIZE");
        if (paramVal != null) {
            props.put( "DB_CLEANUP_BATCH_SIZE", paramVal );
        }
         // MQST DB FORCE_SYNC
        paramVal = dbas.getAttribute("DB_FORCE_SYNC");
        if (paramVal != null) {
            props.put( "DB_FORCE_SYNC", paramVal );
        }


        /*******************************************************************
         * retrieve from 5th set : recovery log info
         ******************************************************************/
        final IAttributeSet rlas = (IAttributeSet) das.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        IAttributeSet brlas = null;
        // The backup's recovery log set is consulted only for the log path.
        if (bdas != null){
                brlas = (IAttributeSet) bdas.getAttribute(
                "BROKER_RECOVERY_LOG_PARAMETERS");
        }

        // recovery log path
        paramVal = getRecoveryLogPathAttr(rlas, brlas);
        if ( paramVal == null ){
            paramVal = "./log";
        }
        props.put( "RECOVERY_LOG_PATH", paramVal );

        // log max file size
        paramVal = rlas.getAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
        // default file size is 200 mb
        if ( paramVal == null ){
            // 1024*1024*200 = 209,715,200 bytes, stored as a Long, whereas the block and queue
            // sizes below are Integers.
            paramVal = new Long(1024*1024*200L);
        }
        props.put( "RECOVERY_LOG_MAX_FILE_SIZE", paramVal );

        // log buffer size in bytes
        paramVal = rlas.getAttribute("RECOVERY_LOG_BLOCK_SIZE");
        // default file size is 8K
        if ( paramVal == null ){
            // 8192 bytes.
            paramVal = new Integer(8192);
        }
        props.put( "RECOVERY_LOG_BLOCK_SIZE", paramVal );

        // log queuing buffer byte size limit
        paramVal = rlas.getAttribute("RECOVERY_LOG_QUEUE_SIZE");
        // default size : 5,000,000 bytes
        if ( paramVal == null )
            props.put("RECOVERY_LOG_QUEUE_SIZE", new Integer(5000000));
        else
            props.put( "RECOVERY_LOG_QUEUE_SIZE", paramVal );
        
        // log notify factor
        paramVal = rlas.getAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
        if ( paramVal == null ) {
            // The default comes from the broker constants and is stored as a Float.
            paramVal = new Float( IBrokerConstants.RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT.floatValue() );
         }
        props.put( "RECOVERY_LOG_NOTIFY_FACTOR", paramVal );
        
        // log flush delay
        paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_DELAY");
        // The recovery log keys from here on are optional. An absent attribute leaves no key, so
        // the broker applies its own default.
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FLUSH_DELAY", paramVal);
        }
        
        // log flush priority boost
        paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_PRIORITY_BOOST");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", paramVal);
        }
        
        // log open mode
        paramVal = rlas.getAttribute("RECOVERY_LOG_OPEN_MODE");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_OPEN_MODE", paramVal);
        }
        
        // log buffered blocks
        paramVal = rlas.getAttribute("RECOVERY_LOG_BUFFERED_BLOCKS");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_BUFFERED_BLOCKS", paramVal);
        }
        
        // log force sync
        paramVal = rlas.getAttribute("RECOVERY_LOG_FORCE_SYNC");
        if (paramVal != null) {
            props.put("RECOVERY_LOG_FORCE_SYNC", paramVal);
        }
        
        // turn xonce recovery on or off
        paramVal = rlas.getAttribute("XONCE_RECOVERY");
        if (paramVal != null) {
            props.put("XONCE_RECOVERY", paramVal);
        }

        /*******************************************************************
         * retrieve from 6th set : broker connection buffers
         ******************************************************************/
        final IAttributeSet cbas = (IAttributeSet) das.getAttribute("BROKER_CONNECTION_BUFFERS");

        // WAIT_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_SIZE");
        // default : 75,000 bytes
        if ( paramVal == null ){
            // Message buffer defaults are 75,000 for wait and 150,000 for the guaranteed and
            // outgoing buffers. The remaining connection buffer keys are written only when
            // configured.
            paramVal = new Integer(75000);
        }
        props.put(  "WAIT_MSG_BUFFER_SIZE", paramVal );

        // PS_GUAR_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put(  "PS_GUAR_MSG_BUFFER_SIZE", paramVal );

        // OUTGOING_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put("OUTGOING_MSG_BUFFER_SIZE", paramVal);

        // PTP_GUAR_MSG_BUFFER_SIZE
        paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_SIZE");
        // default : 150,000 bytes
        if ( paramVal == null ){
            paramVal = new Integer(150000);
        }
        props.put(  "PTP_GUAR_MSG_BUFFER_SIZE", paramVal );

        // SOCKET_QUEUE_LENGTH
        paramVal = cbas.getAttribute("SOCKET_QUEUE_LENGTH");
        // The agent listener and sender keys below are read again by processAcceptor as stream
        // buffer limits. Omitting them lets it fall back to Config values or to the stream
        // maximum.
        if ( paramVal != null )
            props.put("SOCKET_QUEUE_LENGTH", paramVal );

        // AGENT_LISTENER_INPUT_BUFFER_SIZE
        paramVal = cbas.getAttribute("AGENT_LISTENER_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_OUTPUT_BUFFER_SIZE
        paramVal = cbas.getAttribute("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE", paramVal );

        // AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE", paramVal );

        // AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute(
                "AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE", paramVal );
        }

        // AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE
        paramVal =
            cbas.getAttribute(
                "AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE", paramVal );
        }

        // OUTGOING_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("OUTGOING_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("OUTGOING_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PS_GUAR_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("PS_GUAR_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("PS_GUAR_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // WAIT_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("WAIT_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("WAIT_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PTP_GUAR_MSG_BUFFER_MIN_SIZE
        paramVal =
            cbas.getAttribute("PTP_GUAR_MSG_BUFFER_MIN_SIZE");
        if ( paramVal != null ) {
            props.put("PTP_GUAR_MSG_BUFFER_MIN_SIZE", paramVal );
        }

        // PRIORITY_OUTGOING_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_OUTGOING_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_PS_GUAR_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_WAIT_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_WAIT_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_WAIT_MSG_BUFFER_SIZE", paramVal );
        }

        // PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE
        paramVal =
            cbas.getAttribute("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE");
        if ( paramVal != null ) {
            props.put("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE", paramVal );
        }

        // PS_FLOW_CONTROL_RESTART_THRESHOLD
        paramVal =
            cbas.getAttribute("PS_FLOW_CONTROL_RESTART_THRESHOLD");
        // The priority buffer and flow control keys are optional pass-throughs.
        if ( paramVal != null ) {
            props.put("PS_FLOW_CONTROL_RESTART_THRESHOLD", paramVal );
        }

        // ACKNOWLEDGE_MONITOR_INTERVAL
        paramVal =
            cbas.getAttribute("ACKNOWLEDGE_MONITOR_INTERVAL");
        if ( paramVal != null ) {
            props.put("ACKNOWLEDGE_MONITOR_INTERVAL", paramVal );
        }

        // PTP_GUAR_MSG_BUFFER_LIMIT_CHECK
        paramVal =
            cbas.getAttribute("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK");
        if ( paramVal != null ) {
            props.put("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", paramVal );
        }
        /*******************************************************************
         * retrieve from 7th set : publish-subscribe parameters
         ******************************************************************/
        final IAttributeSet psas = (IAttributeSet) das.getAttribute("BROKER_PUBSUB_PARAMETERS");

        // PS_DB_QUEUE_SIZE
        paramVal = psas.getAttribute("PS_DB_QUEUE_SIZE");
        // default to 2MB
        if ( paramVal == null ){
            // 2,097,152 bytes, which is 2 MB.
            paramVal = new Integer(2097152);
        }
        props.put( "PS_DB_QUEUE_SIZE", paramVal);

        // DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL
        paramVal = psas.getAttribute("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL", paramVal );
        }

        // EXP_MSG_CLEAN_POLL_INTERVAL
        paramVal = psas.getAttribute("EXP_MSG_CLEAN_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put( "EXP_MSG_CLEAN_POLL_INTERVAL", paramVal );
        }

        // SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL
        paramVal = psas.getAttribute("SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL");
        if ( paramVal != null ){
            props.put( "SLOW_SUBSCRIBER_MONITOR_POLL_INTERVAL", paramVal );
        }

        // SLOW_SUBSCRIBER_NOTIFY_THRESHOLD
        paramVal = psas.getAttribute("SLOW_SUBSCRIBER_NOTIFY_THRESHOLD");
        if ( paramVal != null ){
            props.put( "SLOW_SUBSCRIBER_NOTIFY_THRESHOLD", paramVal );
        }


        //PRESERVE_NON_DURABLE_WHEN_STOPPED
        paramVal = psas.getAttribute("PRESERVE_NON_DURABLE_WHEN_STOPPED");
        if ( paramVal != null ){
            props.put( "PRESERVE_NON_DURABLE_WHEN_STOPPED", paramVal );
        }

        // REDELIVERY_BATCH_SIZE
        paramVal = psas.getAttribute("REDELIVERY_BATCH_SIZE");
        if ( paramVal != null ){
            props.put( "REDELIVERY_BATCH_SIZE", paramVal );
        }

        // THROTTLE_PUBS_DURING_RESTORE
        paramVal = psas.getAttribute("THROTTLE_PUBS_DURING_RESTORE");
        if ( paramVal != null ){
            props.put( "THROTTLE_PUBS_DURING_RESTORE", paramVal );
        }

        // RESTORE_MSGS_COUNT
        paramVal = psas.getAttribute("RESTORE_MSGS_COUNT");
        if ( paramVal != null ){
            props.put( "RESTORE_MSGS_COUNT", paramVal );
        }

        // RESTORE_MSGS_FC_COUNT
        paramVal = psas.getAttribute("RESTORE_MSGS_FC_COUNT");
        if ( paramVal != null ){
            props.put( "RESTORE_MSGS_FC_COUNT", paramVal );
        }

        // FLOW_TO_DISK
        paramVal = psas.getAttribute("FLOW_TO_DISK");
        // Pub/sub flow-to-disk defaults to false. In a cluster, readClusterAttributes later
        // overwrites this key.
        if ( paramVal == null ){
            paramVal = new Boolean(false);
        }
        props.put("FLOW_TO_DISK", paramVal);

        // FLOW_TO_DISK_NOTIFY
        paramVal = psas.getAttribute("FLOW_TO_DISK_NOTIFY");
        if ( paramVal == null ){
            paramVal = new Boolean(true);
        }
        props.put("FLOW_TO_DISK_NOTIFY", paramVal);

        // FLOW_TO_DISK_DISCARDABLE
        paramVal = psas.getAttribute("FLOW_TO_DISK_DISCARDABLE");
        if ( paramVal == null ){
            paramVal = new Boolean(false);
        }
        props.put("FLOW_TO_DISK_DISCARDABLE", paramVal);

        // SHARED_SUBS_RECOVERY_TIMEOUT
        paramVal = psas.getAttribute("SHARED_SUBS_RECOVERY_TIMEOUT");
        if ( paramVal == null ) {
            // The default comes from Config and is stored as a Long.
            paramVal = new Long( Config.SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT );
        }
        props.put("SHARED_SUBS_RECOVERY_TIMEOUT", paramVal);
        
        // MAX_TOPIC_DB_SIZE
        paramVal = psas.getAttribute("MAX_TOPIC_DB_SIZE");
        if (paramVal == null) {
            // A zero default is stored for the topic database cap.
            paramVal = new Integer(0);
        }
        props.put("MAX_TOPIC_DB_SIZE", paramVal);
        
        // TOPIC_DB_SIZE_RESTART_THRESHOLD
        paramVal = psas.getAttribute("TOPIC_DB_SIZE_RESTART_THRESHOLD");
        if (paramVal != null) {
            props.put("TOPIC_DB_SIZE_RESTART_THRESHOLD", paramVal);
        }
      
        // MAX_FTD_MEMORY_SIZE
        paramVal = psas.getAttribute("MAX_FTD_MEMORY_SIZE");
        if ( paramVal != null )
            props.put( "MAX_FTD_MEMORY_SIZE", paramVal );

        // FTD_RESTORE_THREAD_CAP
        paramVal = psas.getAttribute("FTD_RESTORE_THREAD_CAP");
        if ( paramVal != null )
            props.put( "FTD_RESTORE_THREAD_CAP", paramVal );

        // CHECK_DB_SIZE_ON_PUBLISH
        paramVal = psas.getAttribute("CHECK_DB_SIZE_ON_PUBLISH");
        if ( paramVal != null )
            props.put( "CHECK_DB_SIZE_ON_PUBLISH", paramVal );

        // Add Change Handler for the Publish/Subscribe Attribute Set
        bindHelper.bindPubSubConfigChangeHandler( psas );
        
        /*******************************************************************
         * retrieve from 8th set : point-to-point parameters
         ******************************************************************/
        final IAttributeSet qas = (IAttributeSet) das.getAttribute("BROKER_QUEUE_PARAMETERS");

        // PTP_DB_QUEUE_SIZE
        paramVal = qas.getAttribute("PTP_DB_QUEUE_SIZE");
        // default to 2MB
        if ( paramVal == null ){
            // The same 2 MB default as the pub/sub queue size.
            paramVal = new Integer( 2097152 );
        }
        props.put( "PTP_DB_QUEUE_SIZE", paramVal );

        // ENABLE_QUEUE_CLEANUP
        paramVal = qas.getAttribute("ENABLE_QUEUE_CLEANUP");
        if ( paramVal == null ){
            paramVal = new Boolean(true);
        }
        props.put( "ENABLE_QUEUE_CLEANUP", paramVal );

        // QUEUE_CLEANUP_INTERVAL
        paramVal = qas.getAttribute("QUEUE_CLEANUP_INTERVAL");
        if ( paramVal == null ){
            // The interval is 600, stored as a Long. Delivery threads default to 10 and the
            // maximum delivery count to 0.
            paramVal = new Long(600);
        }
        props.put( "QUEUE_CLEANUP_INTERVAL", paramVal );

        // QUEUE_DELIVERY_THREADS
        paramVal = qas.getAttribute("QUEUE_DELIVERY_THREADS");
        if ( paramVal == null ){
            paramVal = new Integer(10);
        }
        props.put( "QUEUE_DELIVERY_THREADS", paramVal );

        // MAX_DELIVERY_COUNT
        paramVal = qas.getAttribute("BROKER_MAX_DELIVERY_COUNT");
        if ( paramVal == null ){
            paramVal = new Integer(0);
        }
        props.put( "BROKER_MAX_DELIVERY_COUNT", paramVal );

        // MAX_TEMPORARY_QUEUE_SIZE
        paramVal = qas.getAttribute("MAX_TEMPORARY_QUEUE_SIZE");
        if ( paramVal == null ){
            // Temporary queue size defaults to 1000.
            paramVal = new Integer(1000);
        }
        props.put( "MAX_TEMPORARY_QUEUE_SIZE", paramVal );

        // MAX_QMSG_SAVER_ASYNC_CACHE_SIZE
        paramVal = qas.getAttribute("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE");
        // The queue keys that follow are written only when configured, except the delayed delivery
        // interval.
        if ( paramVal != null ){
            props.put( "MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", paramVal );
        }
        
        // MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE
        paramVal = qas.getAttribute("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE");
        if ( paramVal != null ){
            props.put( "MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", paramVal );
        }
    
        paramVal = qas.getAttribute("PTP_DB_DELETEOP_SIZE");
        if (paramVal != null) {
            props.put( "PTP_DB_DELETEOP_SIZE", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_DB_ASYNC_RETRIEVEOP_SIZE");
        if (paramVal != null) {
            props.put( "PTP_DB_ASYNC_RETRIEVEOP_SIZE", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_DB_ENABLE_SYNCSIZE_MONITOR");
        if (paramVal != null) {
            props.put( "PTP_DB_ENABLE_SYNCSIZE_MONITOR", paramVal);
        }
        
        paramVal = qas.getAttribute("PTP_REDELIVERED_ON_BROKER_RESTART");
        if (paramVal != null) {
            props.put( "PTP_REDELIVERED_ON_BROKER_RESTART", paramVal);
        }
        
        paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_COUNT");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_PREFETCH_COUNT", paramVal);
        }
        paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_THRESHOLD");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_PREFETCH_THRESHOLD", paramVal);
        }
        paramVal = qas.getAttribute("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD");
        if (paramVal != null) {
            props.put( "CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD", paramVal);
        }

        // DELAYED_DELIVERY_INTERVAL
                paramVal = qas.getAttribute("DELAYED_DELIVERY_INTERVAL");
                if (paramVal == null) {
                    // The delayed delivery interval defaults to 1000 and is always stored.
                    paramVal = new Integer(1000);
        }
                props.put("DELAYED_DELIVERY_INTERVAL", paramVal);

        
        /*******************************************************************
         * retrieve from 9th set : notification parameters
         ******************************************************************/
        final IAttributeSet nas = (IAttributeSet) das.getAttribute("BROKER_NOTIFICATION_PARAMETERS");

        // DMQ_NOTIFY_FACTOR
        paramVal = nas.getAttribute("DMQ_NOTIFY_FACTOR");
        if ( paramVal == null ) {
            // The dead message notify factor defaults from the broker constants and is stored as a
            // Float.
            paramVal = new Float( IBrokerConstants.DMQ_NOTIFY_FACTOR_DEFAULT.floatValue() );
        }
        props.put( "DMQ_NOTIFY_FACTOR", paramVal );

        // FLOW_CONTROL_NOTIFY_SIZE
        paramVal = nas.getAttribute("FLOW_CONTROL_NOTIFY_SIZE");
        // Optional notification keys, passed through only when set.
        if ( paramVal != null ) {
            props.put( "FLOW_CONTROL_NOTIFY_SIZE", paramVal );
        }
        // ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS
        paramVal = nas.getAttribute("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS");
        if ( paramVal != null ) {
            props.put("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", paramVal);
        }
        // CLIENT_DEFAULT_FC_MONITOR_INTERVAL
        paramVal = (Integer) nas.getAttribute("CLIENT_DEFAULT_FC_MONITOR_INTERVAL");
        // Broker-level client flow control interval, default 60; readClusterAttributes overwrites
        // this key when clustered.
        if (paramVal == null) { 
            paramVal = new Integer(60);
        }
        props.put( "CLIENT_DEFAULT_FC_MONITOR_INTERVAL", paramVal );

        // BACKLOGGED_SESSION_SKIP_WARN_INTERVAL
        paramVal = nas.getAttribute("BACKLOGGED_SESSION_SKIP_WARN_INTERVAL");
        if ( paramVal != null ) {
            props.put("BACKLOGGED_SESSION_SKIP_WARN_INTERVAL", paramVal);
        }

        // BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT
        paramVal = nas.getAttribute("BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT");
        if ( paramVal != null ) {
            props.put("BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT", paramVal);
        }

        // Add Change Handler for the notification attribute set
        bindHelper.bindBrokerNotificationConfigChangeHandler( nas );

        /*******************************************************************
         * retrieve from 10th set : transaction parameters
         ******************************************************************/
        final IAttributeSet tas = (IAttributeSet) das.getAttribute("BROKER_TXN_PARAMETERS");

        // TXN_IDLE_TIMEOUT
        paramVal = tas.getAttribute("TXN_IDLE_TIMEOUT");
        // Transaction defaults: idle timeout 0, 10 primary threads, 1 secondary thread and a
        // 32768-byte buffer.
        if ( paramVal == null )
            paramVal = new Integer(0);
        props.put("TXN_IDLE_TIMEOUT", paramVal);

        // TXN_PRIMARY_THREADS
        paramVal = tas.getAttribute("TXN_PRIMARY_THREADS");
        if ( paramVal == null )
            paramVal = new Integer(10);
        props.put("TXN_PRIMARY_THREADS", paramVal);

        // TXN_SECONDARY_THREADS
        paramVal = tas.getAttribute("TXN_SECONDARY_THREADS");
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put("TXN_SECONDARY_THREADS", paramVal);

        // TXN_BUFFER_SIZE
        paramVal = tas.getAttribute("TXN_BUFFER_SIZE");
        if ( paramVal == null )
            paramVal = new Integer( 32768 );
        props.put("TXN_BUFFER_SIZE", paramVal);
        
        // TXN_FLUSH_THREADS
        paramVal = tas.getAttribute("TXN_FLUSH_THREADS");
        // Optional transaction keys, passed through only when set.
        if ( paramVal != null ) {
            props.put("TXN_FLUSH_THREADS", paramVal);
        }

        // TXN_PARALLEL_PUBLISH
        paramVal = tas.getAttribute("TXN_PARALLEL_PUBLISH");
        if ( paramVal != null ) {
            props.put("TXN_PARALLEL_PUBLISH", paramVal);
        }

        /*******************************************************************
         * retrieve from 11th set : broker tunneling parameters
         ******************************************************************/
        final IAttributeSet tuas = (IAttributeSet) das.getAttribute("BROKER_TUNNELING_PARAMETERS");

        // TUNNELING_PROXY_URL
        paramVal = tuas.getAttribute("TUNNELING_PROXY_URL");
        // Tunneling proxy keys are written only when set.
        if ( paramVal != null )
            props.put("TUNNELING_PROXY_URL", paramVal);

        // PROXY_USER_NAME
        paramVal = tuas.getAttribute("PROXY_USER_NAME");
        if ( paramVal != null )
            props.put("PROXY_USER_NAME", paramVal);

        // PROXY_PASSWORD
        paramVal = tuas.getAttribute("PROXY_PASSWORD");
        if ( paramVal != null )
            props.put("PROXY_PASSWORD", paramVal);

        /*******************************************************************
         * retrieve from 12th set : connection tuning parameters
         ******************************************************************/
        final IAttributeSet ctas = (IAttributeSet) das.getAttribute("CONNECTION_TUNING_PARAMETERS");

        // TCP_NODELAY
        paramVal = ctas.getAttribute("TCP_NODELAY");
        // TCP_NODELAY defaults to true, and processAcceptor copies it into every acceptor's props.
        if ( paramVal == null )
            paramVal = new Boolean( true);
        props.put("TCP_NODELAY", paramVal);
        
        // DISABLE_NIO
        if( SessionConfig.DISABLE_NIO == false) {
            // When the static NIO-disable flag is already false, DISABLE_NIO is forced to false
            // whatever the configuration says. Otherwise the attribute, default true, is stored,
            // and a configured false also clears the static flag. Configuration can therefore
            // enable NIO for the whole process, but cannot disable it once it is enabled.
            props.put("DISABLE_NIO", new Boolean(false));
        } else {
            paramVal = ctas.getAttribute("DISABLE_NIO");
            if ( paramVal == null )
                paramVal = new Boolean( true);
            props.put("DISABLE_NIO", paramVal);
            Boolean duh =(Boolean)paramVal;
            if(duh.booleanValue() == false){
                SessionConfig.DISABLE_NIO = false;
            }
        }

        // ENABLE_CHECKSUM
        paramVal = ctas.getAttribute("ENABLE_CHECKSUM");
        if ( paramVal != null )
            props.put("ENABLE_CHECKSUM", paramVal);

        // TCP_RECEIVE_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_RECEIVE_BUFFER_SIZE");
        // processAcceptor uses the TCP socket keys and falls back to Config maxima when the send
        // or receive size is absent.
        if ( paramVal != null )
            props.put("TCP_RECEIVE_BUFFER_SIZE", paramVal);

        // TCP_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_SEND_BUFFER_SIZE", paramVal);

        // TCP_INITIAL_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_INITIAL_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_INITIAL_RCV_BUFFER_SIZE", paramVal);

        // TCP_INITIAL_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_INITIAL_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_INITIAL_SEND_BUFFER_SIZE", paramVal);

        // TCP_MIN_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_MIN_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_MIN_RCV_BUFFER_SIZE", paramVal);

        // TCP_MIN_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("TCP_MIN_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("TCP_MIN_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_RECEIVE_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_RECEIVE_BUFFER_SIZE");
        // The HTTP socket keys are used only by plain HTTP tunneling acceptors.
        if ( paramVal != null )
            props.put("HTTP_SOCKET_RECEIVE_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_MIN_RCV_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE", paramVal);


        // HTTP_SOCKET_MIN_SEND_BUFFER_SIZE
        paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");
        if ( paramVal != null )
            props.put("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE", paramVal);


        // BROKER_SEND_DELAY
        paramVal = ctas.getAttribute("BROKER_SEND_DELAY");
        if ( paramVal != null )
            props.put("BROKER_SEND_DELAY", paramVal);


        // DOMAIN_SUFFIX_SEARCH_ORDER
        paramVal = ctas.getAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
        if ( paramVal != null ){
        	props.put("DOMAIN_SUFFIX_SEARCH_ORDER", paramVal );
        }
	
	// add broker variable configuration
	paramVal = ctas.getAttribute("MAX_CONNECTIONS");
        // Connection limits are written only when set. The connection tuning handler is bound
        // after them and before the remaining tuning keys are read.
        if ( paramVal != null ){
        	props.put("MAX_CONNECTIONS", paramVal );
        }
        paramVal = ctas.getAttribute("MAX_SESSIONS_PER_CONNECTION");
        if ( paramVal != null ){
        	props.put("MAX_SESSIONS_PER_CONNECTION", paramVal );
        }
        paramVal = ctas.getAttribute("MAX_TEMPORARY_QUEUES_PER_SESSION");
        if ( paramVal != null ){
        	props.put("MAX_TEMPORARY_QUEUES_PER_SESSION", paramVal );
        }
        
        // Add Change Handler for the connection tuning attribute set
        bindHelper.bindConnectionTuningConfigChangeHandler( ctas );

        // CONNECTION_ID_BLOCK_SIZE
        paramVal = ctas.getAttribute("CONNECTION_ID_BLOCK_SIZE");
        // The remaining tuning keys are optional, except the client reconnect timeout, which
        // defaults to 600.
        if ( paramVal != null )
            props.put("CONNECTION_ID_BLOCK_SIZE", paramVal);


        // BROKER_CONNECT_TIMEOUT
        paramVal = ctas.getAttribute("BROKER_CONNECT_TIMEOUT");
        if ( paramVal != null )
            props.put("BROKER_CONNECT_TIMEOUT", paramVal);


        // BROKER_PING_INTERVAL
        paramVal = ctas.getAttribute("BROKER_PING_INTERVAL");
        if ( paramVal != null )
            props.put("BROKER_PING_INTERVAL", paramVal);


        // BROKER_PING_TIMEOUT
        paramVal = ctas.getAttribute("BROKER_PING_TIMEOUT");
        if ( paramVal != null )
            props.put("BROKER_PING_TIMEOUT", paramVal);


        // CONNECT_PING_TIMEOUT
        paramVal = ctas.getAttribute("CONNECT_PING_TIMEOUT");
        if ( paramVal != null )
            props.put("CONNECT_PING_TIMEOUT", paramVal);


        // MAX_MSG_SIZE
        paramVal = ctas.getAttribute("MAX_MSG_SIZE");
        if ( paramVal != null )
            props.put("MAX_MSG_SIZE", paramVal);

        // CLIENT_RECONNECT_TIMEOUT
                paramVal = ctas.getAttribute("CLIENT_RECONNECT_TIMEOUT");
                if (paramVal == null) {
                    // 600, stored as a Long.
                    paramVal = new Long(600);
                }
                props.put("CLIENT_RECONNECT_TIMEOUT", paramVal);

                // MAX_CONNECTION_PER_USER
        paramVal = ctas.getAttribute("MAX_CONNECTIONS_PER_USER");
        if ( paramVal != null )
        {
                  props.put("MAX_CONNECTIONS_PER_USER", paramVal);
        }

        // MAX_CONNECTIONS_PER_USER_WARN_INTERVAL
        paramVal = ctas.getAttribute("MAX_CONNECTIONS_PER_USER_WARN_INTERVAL");
        if ( paramVal != null )
        {
                  props.put("MAX_CONNECTIONS_PER_USER_WARN_INTERVAL", paramVal);
        }

        // ENABLE_REVERSE_DNS_LOOKUP
        paramVal = ctas.getAttribute("ENABLE_REVERSE_DNS_LOOKUP");
        if ( paramVal != null )
        {
            props.put("ENABLE_REVERSE_DNS_LOOKUP", paramVal);
        }

        /*******************************************************************
         * retrieve from 14th set : routing parameters
         ******************************************************************/
        final IAttributeSet ras = (IAttributeSet) das.getAttribute("BROKER_ROUTING_PARAMETERS");

        // ROUTING_NODE_NAME
        props.put("ROUTING_NODE_NAME", ras.getAttribute("ROUTING_NODE_NAME"));

        // ROUTING_THREADS
        paramVal = ras.getAttribute("ROUTING_THREADS");
        // ROUTING_NODE_NAME was stored just above with no default, so a missing value stores null.
        // Routing threads default to 10.
        if ( paramVal == null )
            paramVal = new Integer(10);
        props.put( "ROUTING_THREADS", paramVal );

        // HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS
        paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
        if ( paramVal == null ) {
            // Outbound dispatch threads default to 10, with 0 reserved for grouped requests.
            paramVal = new Integer(10);
        }
        props.put( "HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", paramVal );

        // HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS
        paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
        if ( paramVal == null ) {
            paramVal = new Integer(0);
        }
        props.put( "HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", paramVal );

        // CONNECT_RETRY_COUNT
        paramVal = ras.getAttribute("CONNECT_RETRY_COUNT");
        // Retry count defaults to 1. Retry and attempt intervals default to 30 as Longs, and the
        // idle timeout to 300 as an Integer.
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put( "CONNECT_RETRY_COUNT", paramVal );

        // CONNECT_RETRY_INTERVAL
        paramVal = ras.getAttribute("CONNECT_RETRY_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(30);
        props.put( "CONNECT_RETRY_INTERVAL", paramVal );

        // CONNECT_ATTEMPT_INTERVAL
        paramVal = ras.getAttribute("CONNECT_ATTEMPT_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(30);
        props.put( "CONNECT_ATTEMPT_INTERVAL", paramVal );

        // CONNECT_IDLE_TIMEOUT
        paramVal = ras.getAttribute("CONNECT_IDLE_TIMEOUT");
        if ( paramVal == null )
            paramVal = new Integer(300);
        props.put( "CONNECT_IDLE_TIMEOUT", paramVal );

        // INDOUBT_TIMEOUT
        paramVal = ras.getAttribute("INDOUBT_TIMEOUT");
        // 36000, stored as a Long. The in-doubt reconnect interval defaults to 300 and the routing
        // timeout to 7200.
        if ( paramVal == null )
                    paramVal = new Long(36000);
        props.put( "INDOUBT_TIMEOUT", paramVal );

        // INDOUBT_RECONNECT_INTERVAL
        paramVal = ras.getAttribute("INDOUBT_RECONNECT_INTERVAL");
        if ( paramVal == null )
            paramVal = new Long(300);
        props.put( "INDOUBT_RECONNECT_INTERVAL", paramVal );

        // ROUTING_TIMEOUT
        paramVal = ras.getAttribute("ROUTING_TIMEOUT");
        if ( paramVal == null )
            paramVal = new Long(7200);
        props.put( "ROUTING_TIMEOUT", paramVal );

        // ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING
        paramVal = ras.getAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
        if ( paramVal == null ) {
            // The default is the String "false", while a configured value is stored as it was
            // read.
            paramVal = new Boolean(false).toString();
        }
        props.put( "ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", paramVal );

        // RECOVERY_RECONNECT_TIMEOUT
        paramVal = ras.getAttribute("RECOVERY_RECONNECT_TIMEOUT");
        // The remaining routing keys are optional pass-throughs.
        if ( paramVal != null )
            props.put( "RECOVERY_RECONNECT_TIMEOUT", paramVal );

        // ACKEXCHANGE_TIMEOUT
        paramVal = ras.getAttribute("ACKEXCHANGE_TIMEOUT");
         if ( paramVal != null )
            props.put( "ACKEXCHANGE_TIMEOUT", paramVal );
         
        // DISABLE_ACKEXCHANGE
        paramVal = ras.getAttribute("DISABLE_ACKEXCHANGE");
         if ( paramVal != null )
            props.put( "DISABLE_ACKEXCHANGE", paramVal );
         
        // DISABLE_QR_RECOVERY
        paramVal = ras.getAttribute("DISABLE_QR_RECOVERY");
         if ( paramVal != null )
            props.put( "DISABLE_QR_RECOVERY", paramVal );
        
        // DISABLE_INDOUBT_RECONNECT
        paramVal = ras.getAttribute("DISABLE_INDOUBT_RECONNECT");
        if ( paramVal != null )
           props.put( "DISABLE_INDOUBT_RECONNECT", paramVal );

        // GLOBAL_SUBSCRIPTION_EXPIRATION
        paramVal = ras.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
        if ( paramVal != null )
            props.put( "GLOBAL_SUBSCRIPTION_EXPIRATION", paramVal );

        // DISCONNECTED_PENDING_MAX_QUEUE_SIZE
        paramVal = ras.getAttribute("DISCONNECTED_PENDING_MAX_QUEUE_SIZE");
        if ( paramVal != null )
            props.put( "DISCONNECTED_PENDING_MAX_QUEUE_SIZE", paramVal );

        // DISCONNECTED_PENDING_SAVE_THRESHOLD
        paramVal = ras.getAttribute("DISCONNECTED_PENDING_SAVE_THRESHOLD");
        if ( paramVal != null )
            props.put( "DISCONNECTED_PENDING_SAVE_THRESHOLD", paramVal );

        // FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE
        paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE");
        if ( paramVal != null )
            props.put( "FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", paramVal );

        // FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD
        paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD");
        if ( paramVal != null )
            props.put( "FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", paramVal );

        // REMOTE_BROKER_MONITOR_INTERVAL
        paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_INTERVAL");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_MONITOR_INTERVAL", paramVal );

        // REMOTE_BROKER_CONNECT_TIMEOUT
        paramVal = ras.getAttribute("REMOTE_BROKER_CONNECT_TIMEOUT");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_CONNECT_TIMEOUT", paramVal );

        // REMOTE_BROKER_MONITOR_TIMEOUT
        paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_TIMEOUT");
        if ( paramVal != null )
            props.put( "REMOTE_BROKER_MONITOR_TIMEOUT", paramVal );

        // FC_MONITOR_INTERVAL
        paramVal = ras.getAttribute("FC_MONITOR_INTERVAL");
        if (paramVal == null) {
            // The routing FC monitor interval defaults to 15; readClusterAttributes may overwrite
            // it.
            paramVal = new Integer(15);
        }
        props.put("FC_MONITOR_INTERVAL", paramVal );
        
        // Add Change Handler for the routing parameters attribute set
        bindHelper.bindRoutingParametersChangeHandler( ras );

        /*******************************************************************
         * retrieve from 15th/16th sets : cluster parameters
         ******************************************************************/
        final IAttributeSet lbas = (IAttributeSet) das.getAttribute("BROKER_CLUSTER_PARAMETERS");
        IAttributeSet blbas = null;
        // The backup's cluster parameters are consulted only for the load balancing weight.
        if (bdas != null) {
            blbas = (IAttributeSet) bdas.getAttribute("BROKER_CLUSTER_PARAMETERS");
        }
        
        // CLUSTER_RECONNECT_INTERVAL
        paramVal = lbas.getAttribute("CLUSTER_RECONNECT_INTERVAL");
        // The default comes from the Constants class.
        if ( paramVal == null )
            paramVal = new Integer(Constants.CLUSTER_RECONNECT_INTERVAL);
        props.put( "CLUSTER_RECONNECT_INTERVAL", paramVal );

        // GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL
        paramVal = lbas.getAttribute("GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL");
        if ( paramVal == null )
            paramVal = new Integer(60);
        props.put( "GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL", paramVal );

        // DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION
        paramVal = lbas.getAttribute("DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION");
        if ( paramVal == null )
            paramVal = new Boolean(false);
        props.put( "DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION", paramVal );

        // GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL
        paramVal = lbas.getAttribute("GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL");
        if ( paramVal == null )
            paramVal = new Integer(120);
        props.put( "GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL", paramVal );

        // ENABLE_LOAD_BALANCING
        paramVal = lbas.getAttribute("ENABLE_LOAD_BALANCING");
        if ( paramVal == null )
            paramVal = new Boolean(true);
        props.put( "ENABLE_LOAD_BALANCING", paramVal );

        // LOAD_BALANCING_WEIGHT
        paramVal = getLoadBalancingWeightAttr(lbas, blbas);
        // When loading a backup, the weight comes from the backup set; the default is 1.
        if ( paramVal == null )
            paramVal = new Integer(1);
        props.put( "LOAD_BALANCING_WEIGHT", paramVal );

        // LOAD_BALANCER
        paramVal = lbas.getAttribute("LOAD_BALANCER");
        // LOAD_BALANCER is written only when configured.
        if ( paramVal != null )
            props.put("LOAD_BALANCER", paramVal);

        /*******************************************************************
         * retrieve from 17th set : duplicate messages detection
         ******************************************************************/
        final IAttributeSet ddas = (IAttributeSet) das.getAttribute("DUPLICATE_DETECTION_PARAMETERS");

        // INDEXED_TXN
        paramVal = ddas.getAttribute("INDEXED_TXN");
        if ( paramVal == null ) {
            paramVal = new Boolean(false);
        }
        // Duplicate detection keys are written only when INDEXED_TXN is true. When it is false or
        // absent no INDEXED_TXN key exists at all, and INDEXED_TXN_DB_SHARED gets its false
        // default only inside this branch.
        if ( ((Boolean)paramVal).booleanValue() == true ) {
            props.put( "INDEXED_TXN", paramVal );

            // INDEXED_TXN_TABLE_NAME
            paramVal = ddas.getAttribute("INDEXED_TXN_TABLE_NAME");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_TABLE_NAME", paramVal );

            // INDEXED_TXN_DB_USER
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_USER");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_USER", paramVal );

            // INDEXED_TXN_DB_PASSWORD
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_PASSWORD");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_PASSWORD", paramVal );

            // INDEXED_TXN_JDBC_DRIVER
            paramVal = ddas.getAttribute("INDEXED_TXN_JDBC_DRIVER");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_JDBC_DRIVER", paramVal );

            // INDEXED_TXN_DB_CONNECT
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_CONNECT");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_CONNECT", paramVal );

            // INDEXED_TXN_DB_PROPERTIES
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_PROPERTIES");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DB_PROPERTIES", paramVal );

            // INDEXED_TXN_DEFAULT_LIFESPAN
            paramVal = ddas.getAttribute("INDEXED_TXN_DEFAULT_LIFESPAN");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_DEFAULT_LIFESPAN", paramVal );

            // INDEXED_TXN_CLEANUP_INTERVAL
            paramVal = ddas.getAttribute("INDEXED_TXN_CLEANUP_INTERVAL");
            if ( paramVal != null )
                props.put( "INDEXED_TXN_CLEANUP_INTERVAL", paramVal );

            // INDEXED_TXN_DB_SHARED
            paramVal = ddas.getAttribute("INDEXED_TXN_DB_SHARED");
            if ( paramVal == null ) {
                paramVal = new Boolean( false );
            }
            props.put( "INDEXED_TXN_DB_SHARED", paramVal );
        }

        /*******************************************************************
         * retrieve from 18th set : fault-tolerant parameters
         ******************************************************************/
        final IAttributeSet ftpas = (IAttributeSet)das.getAttribute("BROKER_FAULT_TOLERANT_PARAMETERS");
        // The fault-tolerant set is optional, and each of its keys is written only when set.
        if (ftpas != null) {
            // FT_REPLICATE_NON_PERSISTENT
            paramVal = ftpas.getAttribute("FT_REPLICATE_NON_PERSISTENT");
            if (paramVal != null)
                props.put( "FT_REPLICATE_NON_PERSISTENT", paramVal );

            // DUAL_ACTIVE_RESOLUTION
            paramVal = ftpas.getAttribute("DUAL_ACTIVE_RESOLUTION");
            if (paramVal != null)
                props.put( "DUAL_ACTIVE_RESOLUTION", paramVal );

            // DUAL_ACTIVE_RESOLUTION_METRICS
            paramVal = ftpas.getAttribute("DUAL_ACTIVE_RESOLUTION_METRICS");
            if (paramVal != null)
                props.put( "DUAL_ACTIVE_RESOLUTION_METRICS", paramVal );
        }

        /*******************************************************************
         * retrieve from 19th set : replication parameters
         ******************************************************************/
        final IAttributeSet ftas = (IAttributeSet)das.getAttribute("BROKER_REPLICATION_PARAMETERS");
        IAttributeSet bftas = null;
        if (bdas != null) {
            bftas = (IAttributeSet) bdas.getAttribute("BROKER_REPLICATION_PARAMETERS");
        }


        // START_ACTIVE
        paramVal = (bdas != null) ? getBackupStartActiveAttr(bftas) :
            getPrimaryStartActiveAttr(ftas);
        // For a backup, START_ACTIVE comes from its own replication set, or false without one. For
        // a primary it comes from the primary set. A null result becomes false in both cases.
        if (paramVal == null ) {
             paramVal = new Boolean(false);
        }
        props.put( "START_ACTIVE", paramVal );
        
        // The remaining replication keys come only from the primary's set, so a backup uses the
        // primary's values. Defaults: persistent replication false, failure detect timeout 0 as a
        // Long, chunk size from Config, preferred active "Primary".
        if (ftas != null) {
                        // FAILURE_DETECT_CALLBACK
                        paramVal = ftas.getAttribute("FAILURE_DETECT_CALLBACK");
                        if ( paramVal != null )
                                props.put( "FAILURE_DETECT_CALLBACK", paramVal );

                        // REPLICATE_PERSISTENT
                        paramVal = ftas.getAttribute("REPLICATE_PERSISTENT");
                        // default to false
                        if ( paramVal == null ) {
                                paramVal = new Boolean( false );
                        }
                        props.put( "REPLICATE_PERSISTENT", paramVal );

                        // FAILURE_DETECT_TIMEOUT
                        paramVal = ftas.getAttribute("FAILURE_DETECT_TIMEOUT");
                        // default to 0
                        if ( paramVal == null ) {
                                paramVal = new Long( 0 );
                        }
                        props.put( "FAILURE_DETECT_TIMEOUT", paramVal );

                        // RETRY_INTERVAL
                        paramVal = ftas.getAttribute("RETRY_INTERVAL");
                        if ( paramVal != null )
                                props.put( "RETRY_INTERVAL", paramVal );

                        // CONNECT_TIMEOUT
                        paramVal = ftas.getAttribute("CONNECT_TIMEOUT");
                        if ( paramVal != null )
                                props.put( "CONNECT_TIMEOUT", paramVal );

                        // PING_INTERVAL
                        paramVal = ftas.getAttribute("PING_INTERVAL");
                        if ( paramVal != null )
                                props.put( "PING_INTERVAL", paramVal );

                        // PING_TIMEOUT
                        paramVal = ftas.getAttribute("PING_TIMEOUT");
                        if ( paramVal != null )
                                props.put( "PING_TIMEOUT", paramVal );

                        // REPLICATION_CHUNK_SIZE
                        paramVal = ftas.getAttribute("REPLICATION_CHUNK_SIZE");
                        if ( paramVal == null )
                                paramVal = new Integer(Config.REPLICATION_CHUNK_SIZE_DEFAULT);
                        props.put( "REPLICATION_CHUNK_SIZE", paramVal );

                        // PREFERRED_ACTIVE
                        paramVal = ftas.getAttribute("PREFERRED_ACTIVE");
                        if ( paramVal == null )
                                paramVal = "Primary";
                        props.put( "PREFERRED_ACTIVE", paramVal );
        }
        /*******************************************************************
         * retrieve from 20th/21th set : SSL attributes
         ******************************************************************/

        final IAttributeSet spas = (IAttributeSet)das.getAttribute("BROKER_SSL_PARAMETERS");
        // SSL keys from the primary set are written first. A backup's set then overwrites any key
        // it also defines, because both calls put into the same props.
        retriveBrokerSSLAttributesCheckingNull(props, spas);

        if (bdas != null) {
               // look at backup attributes if they exist
               final IAttributeSet bspas = (IAttributeSet)bdas.getAttribute("BROKER_SSL_PARAMETERS");
               retriveBrokerSSLAttributesCheckingNull(props, bspas);
        }

        /*******************************************************************
         * retrieve from 22nd set : WS security (esp. key information)
         ******************************************************************/
        final IAttributeSet wsas = (IAttributeSet) das.getAttribute("WS_SECURITY_PARAMETERS");
        // The WS security and WS-RM sets are optional.
        if ( wsas != null ) {
            getWSSecurityAttributes(wsas, props);
        }

        /*******************************************************************
         *  retrieve from 23rd set : WS reliable messaging parameters
         ******************************************************************/
        final IAttributeSet wras = (IAttributeSet)das.getAttribute("WS_RM_PARAMETERS");
        if ( wras != null ) {
            getWSRMAttributes(wras, props);
        }
    }
    
    /**
     * Wrapper that tolerates null, so an absent SSL set writes nothing.
     */
    private static void retriveBrokerSSLAttributesCheckingNull(Properties props, IAttributeSet spas)
    {
        if (spas != null) getBrokerSSLAttributes(spas, props);
    }
    
    /**
     * Reads the backup's BROKER_DEBUG_PARAMETERS; the primary variant below reads DEBUG_PARAMETERS
     * instead. Each put helper skips null, so an unset attribute leaves any earlier value.
     */
    private static void getBackupDebugConfig(IAttributeSet bdas, Properties props)
    throws Exception
    {
        Object paramVal = null;
        IAttributeSet bdbgas = (IAttributeSet)bdas.getAttribute("BROKER_DEBUG_PARAMETERS");
        if (bdbgas != null)
        {
            paramVal = bdbgas.getAttribute("DS_CONFIGURED");
            putDsConfigured(paramVal, props);
            paramVal = bdbgas.getAttribute("DS_DEBUG");
            putDsDebug(paramVal, props);
            paramVal = bdbgas.getAttribute("BROKER_DEBUG");
            putBrokerDebugAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG");
            putDebug(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_CALLBACK");
            putDebugCallbackAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("FLOW_DEBUG");
            putFlowDebugAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_NAME");
            putDebugNameAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_DIAGNOSTICS");
            putDebugDiagnosticsAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_THREAD_NAME");
            putDebugThreadNameAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            putFtconnectionsAttr(paramVal, props);
            paramVal = bdbgas.getAttribute("DEBUG_FILTERS");
            putDebugFiltersAttr(paramVal, props);
        }
    }
    
    /**
     * Writes the same eleven debug keys from the primary's set; an absent set writes nothing.
     */
    private static void getPrimaryDebugConfig(IAttributeSet das, Properties props)
    throws Exception
    {
        Object paramVal = null;
        IAttributeSet dbgas = (IAttributeSet)das.getAttribute("DEBUG_PARAMETERS");
        if (dbgas != null)
        {
            paramVal = dbgas.getAttribute("DS_CONFIGURED");
            putDsConfigured(paramVal, props);
            paramVal = dbgas.getAttribute("DS_DEBUG");
            putDsDebug(paramVal, props);
            paramVal = dbgas.getAttribute("BROKER_DEBUG");
            putBrokerDebugAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG");
            putDebug(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_CALLBACK");
            putDebugCallbackAttr(paramVal, props);
            paramVal = dbgas.getAttribute("FLOW_DEBUG");
            putFlowDebugAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_NAME");
            putDebugNameAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_DIAGNOSTICS");
            putDebugDiagnosticsAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_THREAD_NAME");
            putDebugThreadNameAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            putFtconnectionsAttr(paramVal, props);
            paramVal = dbgas.getAttribute("DEBUG_FILTERS");
            putDebugFiltersAttr(paramVal, props);
        }
    }
    
    /**
     * The put helpers that follow each store one debug key, and only for a non-null value.
     */
    private static void putDsConfigured(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DS_CONFIGURED", paramVal);
        }
    }
    
    private static void putDsDebug(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DS_DEBUG", paramVal);
        }
    }
    
    private static void putBrokerDebugAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("BROKER_DEBUG", paramVal);
        }
    }
    
    private static void putDebug(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG", paramVal);
        }
    }
    
    private static void putDebugCallbackAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_CALLBACK", paramVal);
        }
    }
    
    private static void putFlowDebugAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("FLOW_DEBUG", paramVal);
        }
    }
    
    private static void putDebugNameAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_NAME", paramVal);
        }
    }
    
    private static void putDebugDiagnosticsAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_DIAGNOSTICS", paramVal);
        }
    }
    
    private static void putDebugThreadNameAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_THREAD_NAME", paramVal);
        }
    }
    
    private static void putFtconnectionsAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_FT_CONNECTIONS", paramVal);
        }
    }
    
    private static void putDebugFiltersAttr(Object paramVal, Properties props)
    {
        if (paramVal != null)
        {
            props.put("DEBUG_FILTERS", paramVal);
        }
    }
    
    
    /**
     * Reads the domain descriptor next to the users directory and, when it marks the domain
     * external, stores an ExternalDomainAuthSPIConfig in props. For usersDir "/a/b/_MFUsers",
     * cutting at the last slash gives "/a/b" and the descriptor path "/a/b/_MFDomainDescriptor".
     */
    private static void getExternalSecurityDomainInfo( String usersDir,
            IComponentContext context, Properties props, ConfigurationChangeBindHelper bindHelper)
    {
        int index = usersDir.lastIndexOf("/");
        String domainDir = usersDir.substring(0, index);
        if (domainDir == null) return;
        String descriptorName = domainDir + "/" + "_MFDomainDescriptor";
        IElement element = null;        
        try
        {
            // Lookup exceptions are swallowed; a missing descriptor ends the method with nothing
            // stored.
            element = context.getConfiguration(descriptorName, true);
        }catch (Exception e)
        {
            
        }
        if (element == null)
            return;
        ExternalDomainAuthSPIConfig authenticationSPIFactory = new ExternalDomainAuthSPIConfig();
        IAttributeSet authenticationDomainAttributeSet = element.getAttributes();
        AttributeName name = new AttributeName("EXTERNAL");
        Boolean flag = (Boolean) element.getAttribute(name);
        // An explicit false flag returns before anything is stored. An absent flag is recorded as
        // false but processing continues, so props still receive the config.
        if ( flag != null )
        {
            authenticationSPIFactory.setExternalDomainFlag(flag);
            if (!flag.booleanValue()) return;
        }else
        {
            authenticationSPIFactory.setExternalDomainFlag(Boolean.FALSE);
        }
        name = new AttributeName("DOMAIN_NAME");
        String s = (String)element.getAttribute(name);
        if (s != null)
            authenticationSPIFactory.setExternalDomainName(s);
        name = new AttributeName("GROUP_MAP");
        // The group mapping is passed as the set's own attribute map, and its change handler is
        // bound.
        IAttributeSet attributeSet = (IAttributeSet)element.getAttribute(name);
        if (attributeSet != null)
        {
            HashMap groupMap = attributeSet.getAttributes();
            if (groupMap != null)
            {
                Iterator iter = groupMap.keySet().iterator();
                while (iter.hasNext())
                {
                    String key = (String) iter.next();
                    if (key != null)
                    {
                        String values = (String) groupMap.get(key);
                        groupMap.put(key, values);
                    }
                }
            }
            authenticationSPIFactory.setGroupMap(groupMap);
            bindHelper.bindExternalDomainGroupMapChangeHandler(attributeSet);
        }
        name  = new AttributeName( "AUTH_SPI" ); 
        Reference ref = (Reference)element.getAttribute(name);
        // The SPI definition element, found through the AUTH_SPI reference, supplies the name, the
        // class and the class path; each is set only when present, and the definition's handler is
        // bound.
        s = ref == null ? null : ref.getElementName(); 
        if (s != null)
        {
            authenticationSPIFactory.setReferenceName(s);
            IElement e = context.getConfiguration(s, true);
            if (e != null)
            {
                attributeSet = e.getAttributes();
                if (attributeSet != null)
                {
                    name  = new AttributeName( "AUTH_SPI_NAME" ); 
                    s = (String) attributeSet.getAttribute(name);
                    if (s != null)
                        authenticationSPIFactory.setAuthSPIName(s);
                    name  = new AttributeName( "CLASS_NAME" ); 
                    s = (String) attributeSet.getAttribute(name);
                    if (s != null)
                        authenticationSPIFactory.setClassName(s);
                    name  = new AttributeName( "CLASSPATH" ); 
                    IAttributeList list = (IAttributeList) attributeSet.getAttribute(name);
                    if (list != null)
                        authenticationSPIFactory.setClasspath(list.getItems());
                    bindHelper.bindAuthSPIDefinationChangeHandler(attributeSet);
                }
            }
        }
        name  = new AttributeName( "AUTH_SPI_CONNECTION_PARAMETERS" ); 
        // Connection parameters are passed through as the set's attribute map, with their own
        // change handler.
        attributeSet = (IAttributeSet)element.getAttribute(name);
        if (attributeSet != null)
        {
            authenticationSPIFactory.setAttributeSettings(attributeSet.getAttributes());
            bindHelper.bindAuthSPIAttributeSettingsChangeHandler(attributeSet);
        }
        // The domain-level handler is bound with the descriptor's attributes, and then the config
        // is stored in props.
        bindHelper.bindExternalDomainAuthSPINameChangeHandler(authenticationDomainAttributeSet);
        props.put("ExternalDomainAuthSpiConfig", authenticationSPIFactory);

    }

    // getClusterPeerInfo - Fills peer info hash table if appropriate.
    private static void getClusterPeerInfo(IComponentContext context,
        IElement cce, Properties props, AttributesHolder attributesHolder, 
        ConfigurationChangeBindHelper bindHelper)
    {
        // Records the cluster set in the holder, then builds one FTPairPeerInfoHolder per member
        // broker, keyed by that broker's name. The table is stored only when the member set
        // exists; otherwise PEER_INFO_HASHTABLE is left unset.
        IAttributeSet das = cce.getAttributes();
        attributesHolder.setTopLevelClusterPeerAttributeSet(das);
        String clusterName = (String)das.getAttribute("CLUSTER_NAME");
        if (clusterName != null)
            props.put("CLUSTER_NAME", clusterName);
        String clusterRoutingNodeName = (String)das.getAttribute("ROUTING_NODE_NAME");
        String brokerName = (String)props.get("BROKER_NAME");
        String routingNodeName = (String)props.get("ROUTING_NODE_NAME");
        AttributeName an = new AttributeName("CLUSTER_MEMBERS");
        IAttributeSet peersAS = (IAttributeSet)das.getAttribute(an);
        Hashtable peerInfoTable = new Hashtable();
        if (peersAS != null)
        {
            Hashtable h = new Hashtable();
            Iterator it = peersAS.getAttributes().entrySet().iterator();
            HashMap brokerNameMap = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String attributeName = (String) entry.getKey();
                Reference peerBrokerRef = (Reference)entry.getValue();
                String buceStr = peerBrokerRef.getElementName();
                boolean needUpdates = true;
                IElement buce = context.getConfiguration(buceStr, needUpdates);
                IAttributeSet buas = buce.getAttributes();
                String peerBrokerName = (String)buas.getAttribute("BROKER_NAME");
                IAttributeSet peerRAS = (IAttributeSet)buas.getAttribute("BROKER_ROUTING_PARAMETERS");
                String peerRoutingNodeName = (String)peerRAS.getAttribute("ROUTING_NODE_NAME");
                // The mismatch warning is logged only when the cluster defines no routing node
                // name and a member's name differs from ours. With a cluster-wide name,
                // readClusterAttributes has already put the cluster's name into ours.
                if ( (clusterRoutingNodeName == null || clusterRoutingNodeName.length() == 0) &&
                        !peerRoutingNodeName.equals(routingNodeName))
                {
                    String conflict = MessageFormat.format(prAccessor.getString(
                    "CLUSTERED_ROUTING_NODE_NAME_MISMATCH"),    peerBrokerName, peerRoutingNodeName,
                    brokerName, routingNodeName, clusterName);
                    context.logMessage(conflict, Config.WARNING);
                }
                // Maps each member attribute name to its broker name for the peer update handler
                // bound after the loop.
                brokerNameMap.put(attributeName, peerBrokerName);
                FTPairPeerInfoHolder holder = getFTPairPeerInfoHolder(context, peerBrokerName, buce);
                // Hashtable rejects null values
                if ( holder != null)
                    h.put(peerBrokerName, holder);
                if ( holder != null)
                    peerInfoTable.put(peerBrokerName, holder);
                // Each member's acceptor changes are delegated under that member's broker name.
                bindHelper.bindBrokerAcceptorChangeDelegator(peerBrokerName, buce);
            }
            bindHelper.bindClusterPeerUpdateChangeHandler(clusterName, peersAS, brokerNameMap);
            props.put("PEER_INFO_HASHTABLE", peerInfoTable);
        }
    }

    // getPeerAcceptorInfo - collects the peer URLs per acceptor.
    // If peerDefaultRoutingURL is not empty, it is used for the peer
    // acceptors whose protocol matches it.
    private static void getPeerAcceptorInfo(IComponentContext context,
        IElement ace, String peerDefaultRoutingURL, Hashtable peerAcceptorTable, 
        String peerName, boolean isPeerPrimary,
        Hashtable peerProtocolsTable)
    {
        boolean hasPeerDefaultRoutingURL = false;
        //first save off the protocol used by the peer default URL
        String pdruProtocolType=null;
        if ( peerDefaultRoutingURL != null && !"".equals(peerDefaultRoutingURL))
        {
            hasPeerDefaultRoutingURL = true;
            if ( peerDefaultRoutingURL.startsWith("ssl://") ||
            peerDefaultRoutingURL.startsWith("SSL://"))
            {
                pdruProtocolType = "SSL";
            }
            else if ( peerDefaultRoutingURL.startsWith("http://") ||
            peerDefaultRoutingURL.startsWith("HTTP://"))
            {
                pdruProtocolType = "HTTP";
            }
            else if ( peerDefaultRoutingURL.startsWith("https://") ||
            peerDefaultRoutingURL.startsWith("HTTPS://"))
            {
                pdruProtocolType = "HTTPS";
            }
            else
            {
                pdruProtocolType = "TCP";
            }
        }
        Vector peerURLList = null;
        AttributeName an = new AttributeName("ACCEPTORS");
        IAttributeSet alas = (IAttributeSet)ace.getAttribute(an);
        // Each acceptor reference is resolved with change notification on.
        Iterator iterator = alas.getAttributes().values().iterator();
        while (iterator.hasNext())
        {
            Reference ref = (Reference)iterator.next();
            String pbaCID = ref.getElementName();
            IElement pbaCE = context.getConfiguration(pbaCID, true);
            IAttributeSet pbadas = pbaCE.getAttributes();
            String acceptorName = (String) pbadas.getAttribute
            ("ACCEPTOR_NAME");
            String externalURL = (String) pbadas.getAttribute("ACCEPTOR_EXTERNAL_URL");
            //Among the publicized urls, one is selected in the following
            //priority order:
            //1) explicitly specified external routing URL
            //2) default routing url of the peer
            //3) actual listening url.
            if ( externalURL != null && externalURL.trim().length() != 0 )
            {
                peerURLList = createVectorAndAddTable(acceptorName, peerAcceptorTable);
                peerURLList.addElement(externalURL);
            }
            else if ( hasPeerDefaultRoutingURL )
            {
                //Peer has default routing URL, look for the listening protocol
                //matching the peer.
                peerURLList = (Vector)peerAcceptorTable.get(acceptorName);
                // An acceptor that is already listed keeps its existing URL list.
                if ( peerURLList != null ) continue;
                String acceptorType = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
                if (acceptorType.equals("TCPS"))
                {
                    String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
                    if (acceptorURL.startsWith("ssl://") || acceptorURL.startsWith("SSL://"))
                        acceptorType = "SSL";
                    else
                        acceptorType = "TCP";
                }
                else if (acceptorType.equals("TUNNELING"))
                {
                    String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
                    if (acceptorURL.startsWith("https://") || acceptorURL.startsWith("HTTPS://"))
                        acceptorType = "HTTPS";
                    else
                        acceptorType = "HTTP";
                }
                if ( acceptorType.equalsIgnoreCase(pdruProtocolType) )
                {
                    peerURLList = new Vector();
                    peerURLList.addElement(peerDefaultRoutingURL);
                    peerAcceptorTable.put(acceptorName, peerURLList);
                }
            }
            else
            {
                //Neither externalURL nor default routing is available,
                //use actual listening URL
                String acceptorURL = retrieveUpdateAcceptorUrl( pbadas );
                // The listening URL is published with the bind-only suffix removed.
                peerURLList = createVectorAndAddTable(acceptorName, peerAcceptorTable);
                peerURLList.addElement(acceptorURL);
            }
            // End of getting peer acceptor url information.
            // Get the protocols
            Hashtable peerProtocols = null;
            String type =(String) pbadas.getAttribute("ACCEPTOR_TYPE");
            // Handler names and types are collected only for DIRECT acceptors, and an acceptor
            // appears in the protocols table only when it has at least one handler.
            if (type.equals("DIRECT"))
            {
                AttributeName protocolsAttr = new AttributeName("PROTOCOLS");
                IAttributeSet protocolsAttrSet = (IAttributeSet)pbadas.getAttribute(protocolsAttr);
                if ((protocolsAttrSet != null) &&
                    (protocolsAttrSet.getAttributes() != null) &&
                    (!protocolsAttrSet.getAttributes().isEmpty()))
                {
                    Iterator attribIter = protocolsAttrSet.getAttributes().values().iterator();
                    while ( attribIter.hasNext() )
                    {
                        ref = (Reference)attribIter.next();
                        String hdceCID = ref.getElementName();
                        IElement hdce = context.getConfiguration(hdceCID, true);
                        IAttributeSet das = hdce.getAttributes();
                        String handlerName = (String)das.getAttribute("DIRECT_NAME");
                        String handlerType = (String)das.getAttribute("DIRECT_TYPE");
                        if (peerProtocols==null) peerProtocols = new Hashtable();
                        peerProtocols.put(handlerName, handlerType);
                    }
                    // if the prot table has at least one handler
                    // add it to the table
                    if (!peerProtocols.isEmpty())
                        peerProtocolsTable.put(acceptorName, peerProtocols);
                }
            }
        }
    }

    /**
     * Returns the acceptor's existing URL list, or creates and registers an empty one, so repeated
     * names share a single list.
     */
    private static Vector createVectorAndAddTable(String acceptorName,
        Hashtable peerAcceptorTable)
    {
        Vector peerURLList = (Vector)peerAcceptorTable.get(acceptorName);
        if (peerURLList == null)
        {
            peerURLList = new Vector();
            peerAcceptorTable.put(acceptorName, peerURLList);
        }
        return peerURLList;
    }
	
	/**
	 * Builds QUEUES_HASHTABLE from the cluster's queues first, when clustered, and then this
	 * broker's queues, registering each attribute set in the holder. Missing attributes default to
	 * type "AdministrativelyCreated", max size 1000, save threshold 1536, global false and
	 * read-exclusive false. The last QueueHolder argument is true only for cluster queues.
	 */
	private static void getQueueConfig(IComponentContext context,
									   IElement          qce,
									   Properties        props,
									   boolean           isClustered,
									   IElement          cce,
									   AttributesHolder  attributesHolder)
	{
        Hashtable 	      queues  = new Hashtable();
        QueueHolder       qHolder = null;

        if (isClustered == true) {
            // Get the cluster queue config element reference from cce
            IAttributeSet das = cce.getAttributes();
            AttributeName an  = new AttributeName("CONFIG_ELEMENT_REFERENCES");
            IAttributeSet ceas = (IAttributeSet)das.getAttribute(an);

           	an = new AttributeName("QUEUE_CONFIG_ELEMENT_REF");
        	// A cluster without a queue reference contributes no queues, and no clustered
        	// top-level set is registered.
        	Reference cqRef = (Reference)ceas.getAttribute(an);

        	// Get the queue config element
        	if (cqRef != null) {
        		String        cqCID = cqRef.getElementName();
        		IElement cqce = context.getConfiguration(cqCID, true);
        		IAttributeSet qdas = cqce.getAttributes();
       			an = new AttributeName("QUEUES");
       			IAttributeSet qAttrs = (IAttributeSet)qdas.getAttribute(an);
       			attributesHolder.addClusteredTopLevelQueueAttributeSet(qAttrs);

       			HashMap map = qAttrs.getAttributes();
            	Set set = map.entrySet();
				Iterator it = set.iterator();
				Map.Entry me = null;

				while (it.hasNext()) {
		        	me = (Map.Entry)it.next();
		        	if (me != null) {
						IAttributeSet attrs = (IAttributeSet)me.getValue();

						// process attributes
						String queueName = (String)attrs.getAttribute(
							"QUEUE_NAME");

						String queueType = "AdministrativelyCreated";
						Object paramVal = (Object)attrs.getAttribute(
								"QUEUE_TYPE");

						if (paramVal != null) {
							queueType = (String)paramVal;
						}

						int queueMaxSize = 1000;
						paramVal = (Object)attrs.getAttribute(
								"QUEUE_MAX_SIZE");

						if (paramVal != null) {
							queueMaxSize = ((Integer)paramVal).intValue();
						}

						int queueSaveThreshold = 1536;
						paramVal = (Object)attrs.getAttribute(
								"QUEUE_SAVE_THRESHOLD");

						if (paramVal != null) {
							queueSaveThreshold = ((Integer)paramVal).intValue();
						}

						boolean global = false;
						paramVal = (Object)attrs.getAttribute(
								"GLOBAL");

						if (paramVal != null) {
							global = ((Boolean)paramVal).booleanValue();
						}

						boolean readX = false;
						paramVal = (Object)attrs.getAttribute("READ_EXCLUSIVE");

						if (paramVal != null) {
							readX = ((Boolean)paramVal).booleanValue();
						}

						qHolder = new QueueHolder(queueName, queueType, queueMaxSize,
							queueSaveThreshold, global, readX, true);

						queues.put(queueName, qHolder);
						attributesHolder.addQueueAttributeSet(queueName, attrs);
		        	}
		    	} // while
        	}
        }
         IAttributeSet qdas = qce.getAttributes();
         AttributeName an = new AttributeName("QUEUES");
         IAttributeSet qAttrs = (IAttributeSet)qdas.getAttribute(an);
         attributesHolder.addUnclusteredTopLevelQueueAttributeSet(qAttrs);

         HashMap map = qAttrs.getAttributes();
         Set set = map.entrySet();
         Iterator it = set.iterator();
         Map.Entry me = null;

         while (it.hasNext()) {
         	me = (Map.Entry)it.next();
         	if (me != null) {
         		IAttributeSet attrs = (IAttributeSet)me.getValue();

         		String queueName = (String)attrs.getAttribute(
                                  "QUEUE_NAME");

         		// if clustered, queue name should not be already used by cluster
         		if (isClustered == true && queues.containsKey(queueName)) {
         			// A local queue whose name a cluster queue already uses is logged at INFO and
         			// skipped, so the cluster definition wins. Its attribute set is not registered
         			// either.
         			String clusterName = (String)props.get("CLUSTER_NAME");
         			if (clusterName == null) {
         				clusterName = "";
         			}
            		String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_QUEUE_NAME_CONFLICT"),
            		    queueName, clusterName);
            		context.logMessage(conflict,
                                   Config.INFO);
                    continue;
         		}

            	String queueType = "AdministrativelyCreated";
            	Object paramVal = (Object)attrs.getAttribute("QUEUE_TYPE");
            	if (paramVal != null) {
            		queueType = (String)paramVal;
            	}

            	int queueMaxSize = 1000;
            	paramVal = (Object)attrs.getAttribute("QUEUE_MAX_SIZE");
            	if (paramVal != null) {
            		queueMaxSize = ((Integer)paramVal).intValue();
            	}

            	int queueSaveThreshold = 1536;
           		paramVal = (Object)attrs.getAttribute(
               		"QUEUE_SAVE_THRESHOLD");
            	if (paramVal != null) {
            		queueSaveThreshold = ((Integer)paramVal).intValue();
           		}

            	boolean global = false;
            	paramVal = (Object)attrs.getAttribute(
                	"GLOBAL");
            	if (paramVal != null) {
            		global = ((Boolean)paramVal).booleanValue();
            	}

            	boolean readX = false;
            	paramVal = (Object)attrs.getAttribute("READ_EXCLUSIVE");
            	if (paramVal != null) {
            		readX = ((Boolean)paramVal).booleanValue();
            	}

           		// The three reserved system queue names always get the type "System", whatever
           		// QUEUE_TYPE says, and their message grouping settings are not read.
           		if (queueName.equals("SonicMQ.routingQueue")) {
           			qHolder = new QueueHolder(queueName, "System", queueMaxSize,
                               queueSaveThreshold, global, readX, false);
           			queues.put(queueName, qHolder);
           		}
            	else if (queueName.equals("SonicMQ.delayedDeliveryQueue")) {
            		qHolder = new QueueHolder(queueName, "System", queueMaxSize,
                               queueSaveThreshold, global, readX, false);
            		queues.put(queueName, qHolder);
            	}
            	else if (queueName.equals("SonicMQ.deadMessage")) {
            		qHolder = new QueueHolder(queueName, "System", queueMaxSize,
                               queueSaveThreshold, global, readX, false);
            		queues.put(queueName, qHolder);
            	}
            	else {
            		qHolder = new QueueHolder(queueName, queueType, queueMaxSize,
                               queueSaveThreshold, global, readX, false);

            		// check if it's a group enabled queue
            		paramVal = (Object)attrs.getAttribute("ENABLE_MESSAGE_GROUPING");
            		if (paramVal != null) {
            			boolean enableMessageGrouping = ((Boolean)paramVal).booleanValue();

                		// Grouping settings apply only when ENABLE_MESSAGE_GROUPING is true, and
                		// each sub-setting is applied only when present.
                		if (enableMessageGrouping) {
                    		qHolder.setMessageGroupEnabled(true);

                    		// alternative group name
                    		paramVal = (Object)attrs.getAttribute("ALTERNATE_GROUP_NAME");
                    		if (paramVal != null)
                    			qHolder.setMessageGroupIDPropertyName((String)paramVal);

                    		// group timeout, configured in minutes
                    		paramVal = (Object)attrs.getAttribute("GROUP_IDLE_TIMEOUT");
                    		if (paramVal != null) {
	                    		// Configured in minutes and stored in seconds: 5 becomes 300.
	                    		int groupIdleTimeoutInSeconds = ((Integer)paramVal).intValue() * 60;
        	            		qHolder.setMessageGroupIdleTimeoutInSeconds(groupIdleTimeoutInSeconds);
            	        	}

                			// max wait time
                			paramVal = (Object)attrs.getAttribute("MAX_WAIT_TIME");
                			if (paramVal != null) {
	                			// Unlike the idle timeout, the maximum wait time is passed through
	                			// unchanged.
	                			int maxWaitTimeInSeconds = ((Integer)paramVal).intValue();
        	                	qHolder.setMessageGroupMaxWaitTimeInSeconds(maxWaitTimeInSeconds);
            	        	}

            	    		// min consumers
                			paramVal = (Object)attrs.getAttribute("MIN_CONSUMERS");
                			if (paramVal != null) {
                				int minReceivers = ((Integer)paramVal).intValue();
        	            		qHolder.setMessageGroupMinReceivers(minReceivers);
            	        	}
            			}
            		}
            		queues.put(queueName, qHolder);
            	}
				// Every local queue, system or not, is registered, except those skipped for a name
				// clash.
				attributesHolder.addQueueAttributeSet(queueName, attrs);
        	} // end if (me != null)
        }

        // Stored even when empty.
        props.put("QUEUES_HASHTABLE", queues);
    }

	/**
	* Build the users and groups from their configuration elements and place
	* them in the passed Hashtable of principals keyed by name.
	*/
	private static void getPrincipals(IComponentContext  context,
									  IElement[]         userConfigElems,
									  IElement[]         groupConfigElems,
									  Hashtable          principals,
									  Properties         props,
									  AttributesHolder   attributesHolder,
									  ConfigurationChangeBindHelper	bindHelper)
	{
		ProgressPasswordUser user = null;
		IElement userConfigElem = null;
		IAttributeSet das = null;
		String principalName = null;
		byte[] pwd = null;

		/*
		 * Loop over the users
		 */
		for (int i = 0 ; i < userConfigElems.length ; i++ ) {
			userConfigElem = userConfigElems[i];
			das = userConfigElem.getAttributes();
			principalName = (String)das.getAttribute("USER_NAME");

			// sub the $ for . in the user name
			if (principalName != null && principalName.indexOf(".") != -1)
				principalName = principalName.replace('.', '$');

			// Users are keyed by the converted name, so "ops.team" is stored as "ops$team". The
			// password is taken as raw bytes, and each user is bound to removal and
			// password-change handlers.
			pwd = (byte[])das.getAttribute("PASSWORD");
			user = new ProgressPasswordUser(principalName, pwd);
			principals.put(principalName, user);
			bindHelper.bindRemoveUserChangeHandler(principalName, das);
			bindHelper.bindUserPasswordChangeHandler(user, das);
		}

		ProgressGroup group = null;
		IElement groupConfigElem = null;
		String groupName = null;
		AttributeName an = new AttributeName("GROUP_MEMBERS");
		IAttributeSet gmas = null;

		/*
		 * Loop over the groups
		 */
		for (int i = 0 ; i < groupConfigElems.length ; i++ ) {
			groupConfigElem = groupConfigElems[i];
			das = groupConfigElem.getAttributes();
			groupName = (String)das.getAttribute("GROUP_NAME");

			Hashtable membersUsers = new Hashtable();
			// Members come from GROUP_MEMBERS. Only members of type USER are added, and their
			// names are converted the same way before lookup.
			gmas = (IAttributeSet)das.getAttribute(an);
			if (gmas != null) {
				HashMap map = gmas.getAttributes();
				Set set = map.entrySet();
				Iterator it = set.iterator();
				Map.Entry entry = null;

				while (it.hasNext()) {
					entry = (Map.Entry)it.next();
					if (entry != null) {
						IAttributeSet as = (IAttributeSet)entry.getValue();
						String memberName = (String)as.getAttribute("MEMBER_NAME");
						String memberType = (String)as.getAttribute("MEMBER_TYPE");

						if (memberType != null && memberType.equalsIgnoreCase("USER")) {
							memberName = memberName.replace('.', '$');
							user = (ProgressPasswordUser)principals.get(memberName);

							// member not configured as an internal user: treat as an external user
							if (user == null) {
								// The external user is also recorded under the group name in the
								// static map, so it can be added to the group again once the
								// security cache exists. The same object joins this group's
								// members now.
								Object o = m_externalUsersToInternalGroup.get(groupName);
								ArrayList users = null;
								if (o == null)
									users = new ArrayList();
								else
									users = (ArrayList)o;

								// Logged only when the broker trace mask has the external
								// authentication bit; names are shown with dots restored.
								if ((BrokerComponent.getBrokerComponent().getTraceMask().intValue() & BrokerComponent.TRACE_EXTERNAL_AUTHENTICATION) > 0) {
									Object[] obj = { memberName.replace('$', '.'), groupName };
									String msg = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
									BrokerComponent.getComponentContext().logMessage(msg, Config.FINEST);
								}

								user = new ProgressPasswordUser(memberName, "");
								user.setInternalPrincipal(false);
								user.setExternalGroups(null);
								users.add(user);
								m_externalUsersToInternalGroup.put(groupName, users);
							}
							membersUsers.put(user.getName(), user);
						}
					}
				}
			}

			// Each member user is linked back to the group. The group is then stored in the same
			// principals table as users, keyed by its group name.
			group = new ProgressGroup(groupName, membersUsers);
			Enumeration enumeration = membersUsers.elements();
			while (enumeration.hasMoreElements()) {
				user = (ProgressPasswordUser)enumeration.nextElement();
				if (user != null) {
					user.addGroup(group);
				}
			}
			principals.put(groupName, group);
			bindHelper.bindRemoveGroupChangeHandler(groupName, das);
		}
	}

	/**
	* Build the subject and routing ACL entries from the ACL configuration
	* elements and place them in the passed Hashtables keyed by resource name.
	* Principals referenced by an ACL but not configured are created as
	* external principals.
	*/
	private static void getACLs(IComponentContext  context,
								IElement[]         aclConfigElems,
								Properties         props,
								Hashtable          principals,
								Hashtable          subjectACLs,
								Hashtable          routingACLs,
								AttributesHolder   attributesHolder,
								ConfigurationChangeBindHelper	bindHelper) 
	{
		String    typeOfAcl      = null;
		String    principalName  = null;
		String    principalType  = null;
		String    resourceType   = null;
		String    resourceName   = null;
		String    permission     = null;
		
		IElement aclConfigElem = null;     // An individual acl config element.
		IAttributeSet das = null;

        Vector aclEntries = null;
		RoutingUserAclEntry ruae = null;
		
        boolean printed_dra_warning = false;
        
        /*
		 * Loop over the ACLs
		 */
		for (int i = 0 ; i < aclConfigElems.length ; i++ ) {
			aclConfigElem = aclConfigElems[i];
			
			// Get acl properties
			das = aclConfigElem.getAttributes();
			// ACL type, principal name and type, resource type and name, and permission are used
			// without null checks, so each ACL element must define all of them.
			typeOfAcl = (String)das.getAttribute("ACL_TYPE");
			principalName = (String)das.getAttribute("PRINCIPAL_NAME");
			principalType = (String)das.getAttribute("PRINCIPAL_TYPE");
			resourceType = (String)das.getAttribute("RESOURCE_TYPE");
			resourceName = (String)das.getAttribute("RESOURCE_NAME");
			permission = (String)das.getAttribute("PERMISSION");
			
			// For a user, sub the $ for . in their name
			if (principalType.equalsIgnoreCase("USER")) {
				if (principalName.indexOf(".") != -1)
					principalName = principalName.replace('.', '$');
			}

			//
			// Resource name cannot contain the reserved prefix "$Q."
			// 
			if (resourceType.equalsIgnoreCase("queue") &&
				resourceName.startsWith("$Q."))
			{
				// A queue resource with the reserved prefix aborts the whole load, not just this
				// ACL.
				throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
			}

            // Map the resource to its internal security subject
            String internalName = DraDestUtil.resourceToSecSubject(resourceType, resourceName);
            
            // A resource that cannot be mapped to an internal subject is logged as a warning and
            // skipped, and no handlers are bound for it.
            if (internalName != null) {
            	resourceName = internalName;
            	// Routing ACLs and subject ACLs live in separate tables keyed by the mapped
            	// subject name.
            	if (typeOfAcl.equals("ROUTING_USER_ACL"))
            		aclEntries = (Vector) routingACLs.get(resourceName);
            	else
            		aclEntries = (Vector) subjectACLs.get(resourceName);

            	if (aclEntries == null)
            		aclEntries = new Vector();

				Principal p = (Principal) principals.get(principalName);
				// A principal named by an ACL but not configured is logged and created as an
				// external principal, flagged as created for an ACL. External groups are also
				// remembered in the static map so that addExternalGroup can add them to the cache.
				// A principal type other than USER or GROUP leaves p null.
				if (p == null) {
                    Object[] obj = { principalName.replace('$', '.') };
					String msg = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR359"), obj);
					(BrokerComponent.getComponentContext()).logMessage(msg, Config.INFO);

					if (principalType.equalsIgnoreCase("USER")) {
                    		p = (Principal) new ProgressPasswordUser(principalName, "");
                	    	((ProgressPasswordUser)p).setInternalPrincipal(false);
							((ProgressPasswordUser)p).setExternalGroups(null);
							((ProgressPrincipal)p).setCreatedDueToACLEntry(true);
                    		principals.put(principalName,p);
                    	}
                    else if (principalType.equalsIgnoreCase("GROUP")) {
						    p = new ProgressGroup(principalName);
					        ((ProgressGroup)p).setInternalPrincipal(false);
					        ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);
                    		principals.put(principalName,p);
                    		// remember the external group so it can be added later
                    		m_externalGroupsToAdd.put(p.getName(), p);
                    	}
				}

                if (typeOfAcl.equals("ROUTING_USER_ACL")) {
					// Routing ACLs only apply when the license allows routing
	                BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
	                // With a license that disallows routing, routing ACLs are skipped with one
	                // warning per call, before any handler is bound.
	                if (lm != null && !lm.isRoutingAllowed()) {
	                    if (!printed_dra_warning) {
	                        String warning = MessageFormat.format(
	                                progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3"),
	                                new Object[] { lm.getProductName() });
	                        context.logMessage(warning, Config.WARNING);
	                        printed_dra_warning = true;
	                    }
	                    continue;   // next ACL
	                }

					Enumeration enumeration = aclEntries.elements();
					ruae  = null;
					// Looks for an existing routing entry for this principal on the resource; when
					// none is found, a new one is created.
					while (enumeration.hasMoreElements()) {
						ruae = (RoutingUserAclEntry)enumeration.nextElement();
						if (ruae.getPrincipal().getName().equals(principalName)) {
							break;
						}
						ruae = null;
					}
					if (ruae == null) {
						ruae = new RoutingUserAclEntry(p, resourceName);
					}
					setRoutingUserACL(ruae, permission);
					aclEntries.addElement(ruae);
					routingACLs.put(resourceName, aclEntries);
                }
                else {
					// A rule on the all-URLs subject is expanded into two rules, one on the HTTP
					// subject and one on the HTTPS subject, each looked up in the table afresh.
					if (resourceName.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL)) {
						// RNN <type> http
						processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, principalName, p, typeOfAcl, permission);
						// RNN <type> https
						processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, principalName, p, typeOfAcl, permission);
					}
					else
						processAclEntryForResource(subjectACLs, aclEntries, resourceName, principalName, p, typeOfAcl, permission);
                }
			
                // Both handlers are bound for every mapped ACL, so later permission edits and
                // removals reach the cache.
                bindHelper.bindACLPermissionChangeHandler(principalName, principalType, resourceName, typeOfAcl, das);
                bindHelper.bindRemoveACLChangeHandler(principalName, principalType, resourceName, typeOfAcl, das);
            }
			else { //Else internal name null
				BrokerComponent.getComponentContext().logMessage("RESOURCE_NAME" + " " + resourceName + " "
					+ "with RESOURCE_TYPE" + " " + resourceType + " contains error ",
					Config.WARNING);
			}
		} // For each acl
	}

    /**
     * Add or update the subject ACL entry of the principal for the resource.
     * When aclEntriesParam is null the entries are looked up in subjectACLs.
     */
    private static void processAclEntryForResource(
            Hashtable subjectACLs,
            Vector aclEntriesParam,
			String resourceName,
			String principalName,
			Principal p,
			String typeOfAcl,
			String permission)
    {
        // Reuses the resource's entry list or creates a new one, then adds a SubjectAclEntry only
        // when none exists for the principal name. Several ACL elements for one principal and
        // resource therefore build up permissions in a single entry.
        Vector aclEntries = aclEntriesParam;
        if (aclEntries == null) {
        	aclEntries = (Vector) subjectACLs.get(resourceName);
        	if (aclEntries == null)
        		aclEntries = new Vector();
        }
        
        Enumeration enumeration = aclEntries.elements();
        SubjectAclEntry sae   = null;
        while (enumeration.hasMoreElements()) {
            sae = (SubjectAclEntry)enumeration.nextElement();
            if (sae.getPrincipal().getName().equals(principalName)) {
                break;
            }
            sae  = null;
        }
        if (sae == null) {
            sae = new SubjectAclEntry(p);
            aclEntries.addElement(sae);
        }

        setSubjectACL(sae, typeOfAcl, permission);
        ((ProgressPrincipal)p).addAclSubject(resourceName);

        // The list is put back even when it already existed. The "#" resource is also stored under
        // the root subject key, sharing the same list object.
        subjectACLs.put(resourceName, aclEntries);
        if ( "#".equals(resourceName) ) {
            subjectACLs.put("$SonicMQ-Root-Subject", aclEntries);
        }
    }

	/**
	 * GRANT adds the positive permission and DENY the negative one for the ACL type, compared
	 * without case. An unknown type is logged, and any other permission value changes nothing.
	 */
	private static void setSubjectACL(SubjectAclEntry sae, String typeOfAcl, String permission)
	{
		try {
        	if (permission.equalsIgnoreCase("GRANT")) {
            	if ( typeOfAcl.equalsIgnoreCase("PUBLISH_ACL") )
            		sae.addPermission(SubjectAclEntry.PosPublishPermission);
            	else if ( typeOfAcl.equalsIgnoreCase("SUBSCRIBE_ACL") )
            		sae.addPermission(SubjectAclEntry.PosSubscribePermission);
            	else if ( typeOfAcl.equalsIgnoreCase("GUARANTEED_ACL") )
            		sae.addPermission(SubjectAclEntry.PosGuaranteedPermission);
            	else if ( typeOfAcl.equalsIgnoreCase("SEND_ACL") )
            		sae.addPermission(SubjectAclEntry.PosSendPermission);
            	else if ( typeOfAcl.equalsIgnoreCase("RECEIVE_ACL") )
            		sae.addPermission(SubjectAclEntry.PosReceivePermission);
            	else if ( typeOfAcl.equalsIgnoreCase("BROWSE_ACL") ) {
            		sae.addPermission(SubjectAclEntry.PosBrowsePermission);
            	}
            	else {
					BrokerComponent.getComponentContext().logMessage(
					"Unknown ACL type: " + typeOfAcl, 
					Config.WARNING);
            	}
        	} 
        	else if ( permission.equalsIgnoreCase("DENY") ) {
            	if (typeOfAcl.equalsIgnoreCase("PUBLISH_ACL") )
            		sae.addPermission(SubjectAclEntry.NegPublishPermission);
            	else if (typeOfAcl.equalsIgnoreCase("SUBSCRIBE_ACL"))
            		sae.addPermission(SubjectAclEntry.NegSubscribePermission);
            	else if (typeOfAcl.equalsIgnoreCase("GUARANTEED_ACL"))
            		sae.addPermission(SubjectAclEntry.NegGuaranteedPermission);
            	else if (typeOfAcl.equalsIgnoreCase("SEND_ACL") )
            		sae.addPermission(SubjectAclEntry.NegSendPermission);
            	else if (typeOfAcl.equalsIgnoreCase("RECEIVE_ACL"))
            		sae.addPermission(SubjectAclEntry.NegReceivePermission);
            	else if (typeOfAcl.equalsIgnoreCase("BROWSE_ACL")) {
            		sae.addPermission(SubjectAclEntry.NegBrowsePermission);
            	}
            	else {
					BrokerComponent.getComponentContext().logMessage(
					"Unknown ACL type: " + typeOfAcl, 
					Config.WARNING);
            	}
        	}
        }
        catch(EPermissionConflict ex) {
		    /* conflicting permissions are ignored */
		}
		catch(EUnknownPermission ex2) {
		    /* unknown permissions are ignored */
		}
	}

	/**
	 * GRANT and DENY map to the positive and negative routing permission; any other value leaves
	 * the entry unchanged.
	 */
	private static void setRoutingUserACL(RoutingUserAclEntry ruae, String permission) {
        if (permission.equalsIgnoreCase("GRANT")) 
            ruae.setPosPermission(); 
        else if (permission.equalsIgnoreCase("DENY")) 
            ruae.setNegPermission();
	}

    /**
     * Construct and initialize quality of protection.
     */
    private static void getQoPs(
        IElement[] qopConfigElems,
        Map<String, Object> qops,
        ConfigurationChangeBindHelper bindHelper)
    {
        String qopName = null;
        String resourceType = null;
        String resourceName = null;
        IElement qopConfigElem = null;
        IAttributeSet das = null;
        QOP qop = null;
        int qopType = SecurityLogic.QOP_NONE;
        for(int i = 0; i < qopConfigElems.length; i++)
        {
            qopConfigElem = qopConfigElems[i];
            das = qopConfigElem.getAttributes();
            
            qopName = (String) das.getAttribute("QOP");
            
            resourceType = (String) das.getAttribute("RESOURCE_TYPE");

            resourceName = (String) das.getAttribute("RESOURCE_NAME");
            // Queue resources must not start with the reserved prefix and are translated to their
            // security subject. Other resource types are used as named.
            if(resourceType.equalsIgnoreCase("queue"))
            {
                if(resourceName.startsWith("$Q."))
                {
                    throw new EAssertFailure("RESOURCE_NAME " +
                        resourceName +
                        " cannot have prefix " +
                        "$Q.");
                }
                
                resourceName = QueueUtil.queueNameToSecSubject(resourceName);
            }

            // The QoP name selects the protection level, ignoring case.
            if(qopName.equalsIgnoreCase("NONE"))
            {
                qopType = SecurityLogic.QOP_NONE;
            }
            else if(qopName.equalsIgnoreCase("INTEGRITY"))
            {
                qopType = SecurityLogic.QOP_INTEGRITY;
            }
            else if(qopName.equalsIgnoreCase("PRIVACY"))
            {
                qopType = SecurityLogic.QOP_PRIVACY;
            }

            qop = new QOP(qopType);
            // One QOP per resource; a later element for the same resource replaces the earlier
            // one.
            qops.put(resourceName, qop);
            
            bindHelper.bindRemoveQoPChangeHandler(resourceName, das);
            bindHelper.bindQoPTypeChangeHandler(resourceName, das);
        }
        
        //
        // translate $SonicMQ-Root-Subject QOP
        //      
        Object rootQop = qops.get("#");
        // The "#" rule is duplicated under the root subject key, so both lookups find the same QOP
        // object.
        if(rootQop != null)
        {
            qops.put("$SonicMQ-Root-Subject", rootQop);
        }
    }
    
    private static void getGlobalSubscriptionConfig(
        IElement remoteSubConfigElem,
        Properties props,
        ConfigurationChangeBindHelper bindHelper)
    {
        // Builds GLOBAL_SUBSCRIPTIONS_VECTOR with one holder per rule, listing the rule's target
        // nodes. A rule without a NODES set gets a removal handler but is not added to the vector
        // and gets no update handler. The vector is stored even when the element holds no
        // subscriptions.
        RemoteSubscriptionHolder remoteSubHolder = null;
        Vector remoteSubs = new Vector();
        String topicName = null;
        String nodeName = null;
        
        IAttributeSet das = remoteSubConfigElem.getAttributes();
        if(das != null)
        {
            IAttributeSet gsas = (IAttributeSet) das.getAttribute("SUBSCRIPTIONS");
            if(gsas != null)
            {
                // The add-rule handler is bound before existing rules are read.
                bindHelper.bindAddNewGSRuleChangeHandler(gsas);
                IAttributeSet as = null;
                IAttributeSet attrs = null;
                HashMap map = gsas.getAttributes();
                Set set = map.entrySet();
                Iterator it = set.iterator();
                Map.Entry me = null;
                while(it.hasNext())
                {
                    me = (Map.Entry) it.next();
                    if(me == null)
                    {
                        continue;
                    }
                    attrs = (IAttributeSet) me.getValue();
                    if(attrs == null)
                    {
                        continue;                        
                    }
                    topicName = (String) attrs.getAttribute("TOPIC");
                    bindHelper.bindRemoveGSRuleChangeHandler(topicName,attrs);
                    remoteSubHolder = new RemoteSubscriptionHolder(topicName);
                    as = (IAttributeSet) attrs.getAttribute("NODES");
                    if(as != null)
                    {
                        for(Iterator iterator = as.getAttributes().values().iterator(); iterator.hasNext();) 
                        {
                            nodeName = (String)iterator.next();
                            remoteSubHolder.addNode(nodeName);
                        }
                        remoteSubs.addElement(remoteSubHolder);
                        
                        bindHelper.bindUpdateGSRuleChangeHandler(
                            topicName, 
                            remoteSubHolder.getNodes(), 
                            attrs);
                    }
                }
            }
        }
        props.put("GLOBAL_SUBSCRIPTIONS_VECTOR", remoteSubs);    
    }
    
    /**
     * Public so runtime changes can build a definition from a single connection set. Missing
     * values default to protocol "TCP", port 22506 on both sides, and weight 1. It reads
     * USE_DYNAMIC_HOST_BINDING from the static props, so a load must have run first.
     */
    public static ReplicationConnDef getReplicationConnDef(String name, IAttributeSet rcas)
    {        
        String protocol = (String) rcas.getAttribute("PROTOCOL");
        if(protocol == null)
        {
            protocol = "TCP";
        }
        String primaryAddr = (String) rcas.getAttribute("PRIMARY_ADDR");
        Integer boxedPrimaryPort = (Integer) rcas.getAttribute("PRIMARY_PORT");
        int primaryPort = (boxedPrimaryPort != null) ? boxedPrimaryPort.intValue() : 22506;
        
        String backupAddr = (String) rcas.getAttribute("BACKUP_ADDR");
        Integer boxedBackupPort = (Integer) rcas.getAttribute("BACKUP_PORT");
        int backupPort = (boxedBackupPort != null) ? boxedBackupPort.intValue() : 22506;
        
        Integer boxedWeight = (Integer) rcas.getAttribute("WEIGHT");
        int weight = (boxedWeight != null) ? boxedWeight.intValue() : 1;
        
        Boolean useDynamicHost = (Boolean) m_props.get("USE_DYNAMIC_HOST_BINDING");
        String privateHost = null;
        String publicHost = null;
        // With dynamic host binding on, the private host comes from the bradetec.mf.privateHost
        // system property and the public host is derived from it; otherwise both stay null.
        if (useDynamicHost) {
            privateHost = System.getProperty("bradetec.mf.privateHost");
            publicHost = getPublicHost(privateHost);
        }

        ReplicationConnDef conndef = new ReplicationConnDef(name,
                                                            protocol, 
                                                            primaryAddr, 
                                                            primaryPort, 
                                                            backupAddr, 
                                                            backupPort, 
                                                            weight, 
                                                            null,
                                                            rcas,
                                                            privateHost,
                                                            publicHost);
        
        return conndef;
    }
    
    private static void getReplicationConnectionConfig(
        IComponentContext context,
        IElement rcce, 
        Properties props,
        ConfigurationChangeBindHelper bindHelper)
            throws ESocketConfigException
    {
        // Once the element exists, the REPLICATION_CONNECTIONS set is required. The add-channel
        // handler is bound before the existing connections are read.
        IAttributeSet clas = rcce.getAttributes();
        IAttributeSet clist = (IAttributeSet) clas.getAttribute(
            "REPLICATION_CONNECTIONS");
        
        bindHelper.bindAddNewReplicationChannelChangeHandler(clist);
        
        Hashtable replicationConns = new Hashtable();
        
        for(Iterator keys = clist.getAttributes().keySet().iterator(); keys.hasNext();)
        {
            String key = (String) keys.next();
            IAttributeSet conn = (IAttributeSet) clist.getAttribute(key);
            String name = (String) conn.getAttribute("NAME");
            ReplicationConnDef conndef = getReplicationConnDef(name,conn);
            // Keyed by the NAME attribute, so of two connections with the same name only the last
            // one read remains.
            replicationConns.put(name, conndef);
        }
            
        props.put(
            "REPLCONNS_TABLE",
            replicationConns);
    }

    /**
     * Adds each external user recorded by getPrincipals to its internal group in the cache. An
     * entry is skipped when its list is empty or its group is not a ProgressGroup in the cache.
     * Any exception is logged as a warning and stops the remaining additions.
     */
    private static final void addExternalUsersToInternalGroups(SecurityCache cache)
    {
        if(m_externalUsersToInternalGroup.isEmpty())
        {
            return;
        }
        
        try
        {
            Iterator iter = m_externalUsersToInternalGroup.keySet().iterator();
            
            String internalGroupName = null;
            ArrayList externalUsers = null;
            ProgressPrincipal p = null;
            
            while(iter.hasNext())
            {
                internalGroupName = (String) iter.next();
                externalUsers = (ArrayList) m_externalUsersToInternalGroup.get(internalGroupName);
                
                p = cache.getPrincipal(internalGroupName);
                
                if(externalUsers == null || externalUsers.isEmpty() || !(p instanceof ProgressGroup))
                {
                    continue;
                }
                
                ProgressGroup g = (ProgressGroup) p;
                
                for(Iterator iterator = externalUsers.iterator(); iterator.hasNext();)
                {
                    g.addMember((Principal) iterator.next());
                }
            }
            
        }
        catch(Exception e)
        {
            String s = progress.message.broker.prAccessor.getString("STR360");
            logMessageWarning(e, s);
        }
    }

    /**
     * Adds each group that getACLs created for an unknown principal to the cache. A failure is
     * logged and ends the loop.
     */
    private static final void addExternalGroup(SecurityCache cache)
    {
        try {
            if(m_externalGroupsToAdd != null && !m_externalGroupsToAdd.isEmpty()) {
                
                Iterator iter = m_externalGroupsToAdd.keySet().iterator();

                while(iter.hasNext()) {
                    Object key = iter.next();
                    Object value = m_externalGroupsToAdd.get(key);
                    cache.addGroup((ProgressGroup) value);
                }
            }
        } catch(Exception e) {
            String s = progress.message.broker.prAccessor.getString("STR361");
            logMessageWarning(e, s);
        }
    }

    /**
     * Logs the message with its exception at WARNING through the broker component's context.
     */
    private static void logMessageWarning(Exception e, String s)
    {
        BrokerComponent.getComponentContext().logMessage(s, e, Config.WARNING);
    }

    /**
     * Peer acceptors go under FTPEER_ACCEPTOR_HOLDER and are flagged as FT peer. That skips the
     * broker HTTP defaults, and processHTTPDirectProtocol skips its handler binding for them.
     */
    private static void getFTPeerAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered)
        throws ESocketConfigException
    { 
        getAcceptorConfig(context, ace, props, isClustered, "FTPEER_ACCEPTOR_HOLDER", true);
    }

    /**
     * The broker's own acceptors go under ACCEPTOR_HOLDER.
     */
    private static void getAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered)
        throws ESocketConfigException
    {   
        getAcceptorConfig(context, ace, props, isClustered, "ACCEPTOR_HOLDER", false);
    }

    /**
     * Builds a fresh AcceptorHolder from the acceptor element and stores it under holderKey,
     * replacing any earlier holder there. DEFAULT_ACCEPTORS and its primary reference are
     * required. Without an interbroker reference, the primary's config name marks both roles.
     */
    private static void getAcceptorConfig(
            IComponentContext context,
            IElement ace,
            Properties props,
            boolean isClustered,
            String holderKey,
            boolean isFTPeer)
        throws ESocketConfigException
    {
        AcceptorHolder holder = new AcceptorHolder();
        
        IAttributeSet das = ace.getAttributes();
        
        IAttributeSet hpas =
            (IAttributeSet) das.getAttribute("HTTP_PARAMETERS");

        IAttributeSet daas = (IAttributeSet) das.getAttribute("DEFAULT_ACCEPTORS");
            
        IAttributeSet alas = (IAttributeSet) das.getAttribute("ACCEPTORS");
        
        // HTTP defaults are written into the broker props only for the broker's own acceptors, so
        // an FT peer's HTTP settings never replace them.
        if(hpas != null && !isFTPeer)
        {
            getDefaultHTTPAttributes(hpas, props);
        }

        Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String paCID = primaryAcceptorRef.getElementName();

        String iaCID = null;
        Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        if(interbrokerAcceptorRef != null)
        {
            iaCID = interbrokerAcceptorRef.getElementName();
        }
        else
        {
            iaCID = paCID;
        }
        
        String defaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");

        // Acceptors are built before the fallback below, because the holder learns its primary and
        // interbroker acceptors from the flags that processAcceptor derives.
        processAcceptorsSet(context, holder, alas, props, paCID, iaCID, isFTPeer);

        // If there wasn't an explicitly defined interbroker acceptor, then
        // just point the interbroker acceptor to the same one as the primary
        if (isClustered)
        {
            // In a cluster the holder must have an interbroker acceptor, so the primary is used
            // when none was recorded, for example when the marked acceptor failed to configure and
            // was skipped.
            Acceptor ia = holder.getInterbrokerAcceptor();
            if (ia == null)
            {
                Acceptor pa = holder.getPrimaryAcceptor();
                holder.setInterbrokerAcceptor(pa);
            }
        }
        
        // set a configured, non-empty default routing URL on the holder
        if( defaultRoutingURL != null && !"".equals(defaultRoutingURL) ){
        	holder.setDefaultRoutingURL(defaultRoutingURL);
        }
        
        props.put(holderKey, holder);    
    }

    /**
     * Iterates over the set of Acceptors configured in the main broker
     * configuration.  Collects resulting Acceptors into the AcceptorHolder.
     * Acceptors that fail to configure are logged and skipped.
     *
     * @param context The component context to read configurations from
     * @param holder The current Acceptor set.  New instances are added here
     * @param alas The attributeset for Acceptor configurations
     *
     * @throws ESocketConfigException
     */
    private static void processAcceptorsSet(IComponentContext context,
        AcceptorHolder holder,
        IAttributeSet alas,
        Properties mainProps,
        String paCID,
        String iaCID,
        boolean isFTPeer)
            throws ESocketConfigException
    {
        // Each element is read with change notification on. Only ESocketConfigException is caught
        // per acceptor, so any other failure aborts the whole holder.
        for(Iterator iterator = alas.getAttributes().values().iterator();
            iterator.hasNext();)
        {
            Reference ref = (Reference)iterator.next();
            String adceCID = ref.getElementName();
            IElement adce = context.getConfiguration(adceCID, true);
            try
            {
                processAcceptor(context, holder, adce, mainProps, paCID, iaCID, isFTPeer);
            }
            catch(ESocketConfigException e)
            {
                context.logMessage(
                    "Acceptor configuration failure, trace follows...",
                    e, Config.WARNING);
            }
        }
    }
    

    /**
     * Used to construct a new Acceptor at runtime which makes reference to
     * the specified Acceptor config element id.  The primary and interbroker
     * acceptors are read from the primary broker's acceptor configuration.
     *
     * @param context to get config from
     * @param configID - the configElement id for a Acceptor
     * @param primayBrokerConfig - the full primary broker element config
     * @return Acceptor object or null if the config element cannot be found
     * or is an HTTP tunneling acceptor.
     * @throws ESocketConfigException
     */
    static Acceptor newAcceptor(IComponentContext context,
                                AcceptorHolder holder,
                                String configID,
                                IElement primayBrokerConfig)
        throws ESocketConfigException
    {
        // Returns null when the element is missing or is an HTTP tunneling acceptor, which cannot
        // be added without a reload. Otherwise the primary and interbroker config names come from
        // the running broker's own configuration, and processAcceptor builds the acceptor with the
        // static props and the backup flag from the last load.
        IElement acceptorConfig = context.getConfiguration(configID, true);
        if (acceptorConfig == null) {
            return null;
        }

        // If we are trying to load an HTTP acceptor, warn the user and return
        // null without throwing an exception
        if ("MQ_ACCEPTOR_TUNNELING".equals(acceptorConfig.getIdentity().getType())) {
            IAttributeSet das = acceptorConfig.getAttributes();
            String acceptorName = (String)das.getAttribute("ACCEPTOR_NAME"); 
            String acceptorURL =(String)das.getAttribute("ACCEPTOR_URL");
            context.logMessage(
                acceptorName + ": dynamic configuration of HTTP acceptor on " + acceptorURL + " not supported, reload required", 
                Config.WARNING);
            return null;
        }

        // Drill out the acceptor DCE definition from the primary broker's
        // configuration.
        IAttributeSet das = BrokerComponent.getComponentContext().getConfiguration(true).getAttributes();
        IAttributeSet cers =
            (IAttributeSet) das.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref =
            (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        das = context.getConfiguration(aref.getElementName(), true).getAttributes();
        IAttributeSet daas = (IAttributeSet)
            das.getAttribute("DEFAULT_ACCEPTORS");
        Reference primaryAcceptorRef =
            (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String paCID = primaryAcceptorRef.getElementName();
        String iaCID = null;
        Reference interbrokerAcceptorRef =
            (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        if (interbrokerAcceptorRef != null) {
            iaCID = interbrokerAcceptorRef.getElementName();
        } else {
            iaCID = paCID;
        }

        return processAcceptor(context,
                               holder,
                               acceptorConfig, m_props,
                               paCID,
                               iaCID,
                               s_isBackup);
    }
    // Creates the acceptor described by acceptorConfig, registers it with the holder
    // and fills in its buffer size properties.
    private static Acceptor processAcceptor( IComponentContext context, AcceptorHolder holder, IElement acceptorConfig, 
                                             Properties mainProps, String primaryAcceptorConfigID, 
                                             String interbrokerAcceptorConfigID, boolean isFTPeer )
        throws ESocketConfigException
    {
        // ACCEPTOR_TYPE and ACCEPTOR_URL are required. The type selects the acceptor class and the
        // URL scheme picks the secure variant. After the type branches, the stream and socket
        // buffer limits are normalised and written into acceptorProps, the same Properties object
        // passed to the constructor.
        IAttributeSet das               = acceptorConfig.getAttributes ();
        String        acceptorName      = (String) das.getAttribute ("ACCEPTOR_NAME");
        String        acceptorType      = (String) das.getAttribute ("ACCEPTOR_TYPE");
        String        acceptorURL       = (String) das.getAttribute ("ACCEPTOR_URL");
        String        acceptorExternalURL = (String) das.getAttribute ("ACCEPTOR_EXTERNAL_URL");
        String        acceptorConfigID  = acceptorConfig.getIdentity().getName();
        // By default, assume the acceptor is not the primary or interbroker acceptor.  
        boolean isPrimaryAcceptor = false;
        boolean isInterbrokerAcceptor = false;
        
        // If the acceptor's config ID, is that of the primary acceptor, note it as such
        if ( acceptorConfigID.equals( primaryAcceptorConfigID ) )
            isPrimaryAcceptor = true;
        
        // If the acceptor's config ID is that of the interbroker acceptor, note it as such
        if ( acceptorConfigID.equals( interbrokerAcceptorConfigID ) )
            isInterbrokerAcceptor = true;

        Acceptor      acceptor         = null;
        // Store our acceptor properties.
        AttributeName an               = null;
        Properties    acceptorProps    = new Properties();

        // The following determines if the broker is using the "Dynamic Host Binding" mode and if so, 
        // what the "privateHost" and "publicHost" strings are.  The broker is using the "Dynamic Host Binding" 
        // mode if the "USE_DYNAMIC_HOST_BINDING" property is true.  The "privateHost" and "publicHost" strings 
        // are used only if "Dynamic Host Binding" is enabled.
        String privateHost = null;
        String publicHost  = null;
        
        Boolean useDynamicHost = (Boolean)mainProps.get( "USE_DYNAMIC_HOST_BINDING" );
        
        // If the broker is using the "Dynamic Host Binding" mode
        boolean dynHostBinding;
        // Unboxes USE_DYNAMIC_HOST_BINDING, which getBrokerUniqueConfig always stores, so this
        // must not run before that load. When binding is on, the private host comes from the
        // system property and getPublicHost supplies the public one.
        if ( dynHostBinding = useDynamicHost.booleanValue( ) )
        {
            // Retrieve the current "privateHost" and "publicHost" from the system properties.
            privateHost  = System.getProperty( "bradetec.mf.privateHost" );
            publicHost   = getPublicHost( privateHost );
        }
        
        Object paramVal = null;
        
        // Buffer size properties (with defaults)

        Integer streamSendMax  = null;
        // Stream minimum and initial sizes start from the broker-level agent keys; the maxima are
        // set per type below.
        Integer streamSendMin  = (Integer)mainProps.get( "AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE" );
        Integer streamSendInit  = (Integer)mainProps.get( "AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE" );

        Integer streamRcvMax  = null;
        Integer streamRcvMin  = (Integer)mainProps.get( "AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE" );
        Integer streamRcvInit  = (Integer)mainProps.get( "AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE" );

        acceptorProps.put( "TCP_NODELAY", mainProps.get( "TCP_NODELAY" ) );

        // Socket maxima fall back to Config constants when the broker sets none; the minimum and
        // initial sizes may stay null until they are normalised.
        Integer socketSendMax = (Integer)mainProps.get( "TCP_SEND_BUFFER_SIZE" );
        if ( socketSendMax == null )
            socketSendMax = new Integer( Config.SOCKET_MAX_SEND_BUFFER_SIZE );

        Integer socketSendMin  = (Integer)mainProps.get( "TCP_MIN_SEND_BUFFER_SIZE" );
        Integer socketSendInit  = (Integer)mainProps.get( "TCP_INITIAL_SEND_BUFFER_SIZE" );

        Integer socketRcvMax  = (Integer)mainProps.get( "TCP_RECEIVE_BUFFER_SIZE" );
        if ( socketRcvMax == null )
            socketRcvMax = new Integer( Config.SOCKET_MAX_RCV_BUFFER_SIZE );

        Integer socketRcvMin  = (Integer)mainProps.get( "TCP_MIN_RCV_BUFFER_SIZE" );
        Integer socketRcvInit  = (Integer)mainProps.get( "TCP_INITIAL_RCV_BUFFER_SIZE" );
        
        String value;

        // Always carry ENABLE_TLSV1_ONLY to the acceptor.
        value = (String)mainProps.get( "ENABLE_TLSV1_ONLY" );
        if ( value != null )
            acceptorProps.put( "ENABLE_TLSV1_ONLY", value );

        // Always carry ENABLE_SSLV3_ONLY to the acceptor.
        value = (String)mainProps.get( "ENABLE_SSLV3_ONLY" );
        if ( value != null )
            acceptorProps.put( "ENABLE_SSLV3_ONLY", value );
        
        String protocol = "tcp";
        int index = acceptorURL.indexOf( "://" );
        if ( index > -1 )
            protocol = acceptorURL.substring( 0, index );
            
        // TCPS becomes SSLAcceptor for an "ssl" scheme and TCPIPAcceptor for any other scheme.
        // Both use the per-acceptor connection buffer sizes, 8 KB each when unset.
        if ( acceptorType.equals ("TCPS") )
        {
            streamSendMax  = retrieveStreamSendMax( das );
            streamRcvMax  = retrieveStreamRcvMax( das, paramVal );

            if ( "ssl".equalsIgnoreCase( protocol ) )
            {
                an       = new AttributeName ("SSL_PARAMETERS");
                IAttributeSet spas = (IAttributeSet)das.getAttribute (an);

                getSSLAttributes( spas, acceptorProps, mainProps );
                
                //create the ssl acceptor
                acceptor = new SSLAcceptor (acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            }
            else
            {
                //create the insecure acceptor
                acceptor = new TCPIPAcceptor (acceptorName, acceptorURL, 
                                              acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            }
        }
        // This test is a separate if rather than an else-if of TCPS, but the type strings differ,
        // so at most one type branch runs.
        if ( acceptorType.equals( "MQTT" ) )
        {
            streamSendMax  = retrieveStreamSendMax( das );
            streamRcvMax  = retrieveStreamRcvMax( das, paramVal );

            // Allow MQTT acceptor only for enterprise edition.
            boolean isEnterprise = BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition();
            // Without an enterprise license the MQTT acceptor is logged and not created. The
            // buffer props are still filled and the method returns null.
            if ( isEnterprise )
            {
                if ( "mqtts".equalsIgnoreCase( protocol ) )
                {
                    an       = new AttributeName ("SSL_PARAMETERS");
                    IAttributeSet spas = (IAttributeSet)das.getAttribute (an);

                    getSSLAttributes( spas, acceptorProps, mainProps );
                    
                    //create the ssl acceptor
                    acceptor = new MqttSSLAcceptor(acceptorName, acceptorURL, 
                                                acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                    holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
                }
                else
                {
                    //create the insecure acceptor
                    acceptor = new MqttAcceptor(acceptorName, acceptorURL, 
                                                acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                    
                    holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
                }
            }
            else
            {
                BrokerComponent.getComponentContext().logMessage(
                  "MQTT protocol is only supported with Enterprise Edition license, ignoring MQTT acceptor = " + acceptorName, 
                  Config.WARNING );
            }
        }
        
        else if ( acceptorType.equals( "STOMP" ) )
        {
            streamSendMax  = retrieveStreamSendMax( das );
            streamRcvMax  = retrieveStreamRcvMax( das, paramVal );

            // STOMP adds the acceptor once, after choosing the class; "stomps" picks the SSL
            // variant.
            if ( "stomps".equalsIgnoreCase( protocol ) )
            {
                an       = new AttributeName ("SSL_PARAMETERS");
                IAttributeSet spas = (IAttributeSet)das.getAttribute (an);

                getSSLAttributes( spas, acceptorProps, mainProps );

                acceptor = new StompSSLAcceptor(acceptorName, acceptorURL,
                                                acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
            }
            else
            {
                acceptor = new StompAcceptor(acceptorName, acceptorURL,
                                             acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
            }
            holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
        }
        else if ( acceptorType.equals ("TUNNELING") )
        {
        	streamSendMax  = (Integer)das.getAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
            // Tunneling buffer defaults depend on the scheme: 128 KB (131,072 bytes) for "http",
            // and 8 KB for "https" or anything else.
            if ( streamSendMax == null )
            	if ( "http".equalsIgnoreCase( protocol ) )
            		streamSendMax = new Integer( 128 * 1024 );
            	else
            		streamSendMax = new Integer( 8 * 1024 );
            
            streamRcvMax  = (Integer)das.getAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
            if ( streamRcvMax == null )
            	if ( "http".equalsIgnoreCase( protocol ) )
            		streamRcvMax = new Integer( 128 * 1024 );
            	else
            		streamRcvMax = new Integer( 8 * 1024 );

        	// For tunneling acceptors the legacy HTTP server defaults to off and pipelining to on.
        	paramVal = das.getAttribute ("USE_LEGACY_HTTP_SERVER");
        	if (paramVal == null)
        		paramVal = new Boolean (false);
        	acceptorProps.put ("USE_LEGACY_HTTP_SERVER", paramVal);
        	
        	paramVal = das.getAttribute ("ENABLE_HTTP_PIPELINING");
        	if (paramVal == null)
        		paramVal = new Boolean (true);
        	acceptorProps.put ("ENABLE_HTTP_PIPELINING", paramVal);

            // HTTPS tunneling keeps the TCP socket limits. Plain HTTP switches the socket limits
            // to the HTTP_SOCKET keys, falling back to SessionConfig maxima, and the stream
            // minimum and initial sizes to the HTTP agent keys.
            if ( "https".equalsIgnoreCase( protocol ) )
            {
                an = new AttributeName( "SSL_PARAMETERS" );
                IAttributeSet spas = (IAttributeSet)das.getAttribute( an );
                
                getSSLAttributes( spas, acceptorProps, mainProps );
                // With a null set, HTTP settings are copied from the broker props that
                // getDefaultHTTPAttributes filled.
                getHTTPAttributes( null, acceptorProps, mainProps );
                
                acceptor = new HTTPSAcceptor( acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                
                holder.addAcceptor( acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor );
            }
            else
            {
                socketSendMax  = (Integer)mainProps.get( "HTTP_SOCKET_SEND_BUFFER_SIZE" );
                if ( socketSendMax == null )
                    socketSendMax = new Integer( SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE );

                socketSendMin  = (Integer)mainProps.get( "HTTP_SOCKET_MIN_SEND_BUFFER_SIZE" );
                socketSendInit  = (Integer)mainProps.get( "HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE" );

                socketRcvMax  = (Integer)mainProps.get( "HTTP_SOCKET_RECEIVE_BUFFER_SIZE" );
                if ( socketRcvMax == null )
                    socketRcvMax = new Integer( SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE );

                socketRcvMin  = (Integer)mainProps.get( "HTTP_SOCKET_MIN_RCV_BUFFER_SIZE" );
                socketRcvInit  = (Integer)mainProps.get( "HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE" );
                
                streamSendMin = (Integer)mainProps.get( "AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE" );
                streamSendInit = (Integer)mainProps.get( "AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE" );
                streamRcvMin = (Integer)mainProps.get( "AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE" );
                streamRcvInit = (Integer)mainProps.get( "AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE" );
                
                getHTTPAttributes( null, acceptorProps, mainProps );
                
                acceptor = new HTTPAcceptor( acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                
                holder.addAcceptor( acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor );
            }
        }
        else if ( acceptorType.equals ("DIRECT") )
        {
            // DIRECT acceptors take the broker-level agent buffer maxima, falling back to Config,
            // instead of the per-acceptor attributes.
            streamSendMax  = (Integer)mainProps.get( "AGENT_SENDER_OUTPUT_BUFFER_SIZE" );
            if ( streamSendMax == null )
                streamSendMax = new Integer( Config.MAX_SEND_IO_BUFFER_SIZE ); 
            
            streamRcvMax  = (Integer)mainProps.get( "AGENT_LISTENER_INPUT_BUFFER_SIZE" );
            if ( streamRcvMax == null )
                streamRcvMax = new Integer( Config.MAX_RCV_IO_BUFFER_SIZE ); 

            if ( "https".equalsIgnoreCase( protocol ) )
            {
                // If URL is "https://", create underlying HTTPSAcceptor.
                getHTTPAttributes( null, acceptorProps, mainProps );
                an = new AttributeName( "SSL_PARAMETERS" );
                IAttributeSet spas = (IAttributeSet)das.getAttribute( an );
                getSSLAttributes( spas, acceptorProps, mainProps );
                acceptor = new HTTPSAcceptor( acceptorName, acceptorURL, 
                                              acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                // The FT peer flag is set on the acceptor so that protocol loading later skips
                // handler binding for peer acceptors.
                acceptor.setFTPeerAcceptor( isFTPeer );
            }
            else
            {
                // If URL is "http://", create underlying HTTPAcceptor; force "legacy" server
                acceptorProps.put( "USE_LEGACY_HTTP_SERVER", new Boolean( true ) );
                getHTTPAttributes( null, acceptorProps, mainProps );
                acceptor = new HTTPAcceptor( acceptorName, acceptorURL, 
                                             acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                acceptor.setFTPeerAcceptor( isFTPeer );
            }
            
            an = new AttributeName ("PROTOCOLS");
            IAttributeSet hdas = (IAttributeSet)das.getAttribute( an );
            // Both variants are handled as HTTPAcceptor here. The config name is set before
            // protocols are loaded because the inbound holders are keyed by it.
            HTTPAcceptor httpAcceptor = (HTTPAcceptor)acceptor;
            httpAcceptor.setAcceptorConfigID( acceptorConfigID );

            // The handler for newly added protocols is bound for FT peer acceptors too.
            s_bindHelper.bindAddNewAcceptorDirectProtocolHandler( hdas, httpAcceptor );

            holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            
            // Protocol entries are loaded after the acceptor has joined the holder.
            getHTTPDirectParams( context, hdas, httpAcceptor );
        }
        
        // Store the buffer sizes in the acceptor properties; each minimum is capped
        // at its maximum and each initial size is raised to at least its minimum.

        acceptorProps.put( "MAX_SEND_IO_BUFFER_SIZE", streamSendMax );

    	// For example, with a maximum of 8192 a configured minimum of 16384 is cut to 8192, and a
    	// missing initial size then becomes 8192. With minimum 2048 and initial 1024, the initial
    	// size is raised to 2048.
    	if ((streamSendMin == null) || (streamSendMin.intValue() > streamSendMax.intValue()))
    		streamSendMin = streamSendMax;
        acceptorProps.put( "MIN_SEND_IO_BUFFER_SIZE", streamSendMin );
        
        if ((streamSendInit == null) || (streamSendInit.intValue() < streamSendMin.intValue()))
        	streamSendInit = streamSendMin;
        acceptorProps.put( "INITIAL_SEND_IO_BUFFER_SIZE", streamSendInit );

        acceptorProps.put( "MAX_RCV_IO_BUFFER_SIZE", streamRcvMax );

        if ((streamRcvMin == null) || (streamRcvMin.intValue() > streamRcvMax.intValue()))
        	streamRcvMin = streamRcvMax;
        acceptorProps.put( "MIN_RCV_IO_BUFFER_SIZE", streamRcvMin );
        
        if ((streamRcvInit == null) || (streamRcvInit.intValue() < streamRcvMin.intValue()))
        	streamRcvInit = streamRcvMin;
        acceptorProps.put( "INITIAL_RCV_IO_BUFFER_SIZE", streamRcvInit );

        // Socket limits follow the same rule, using the TCP or HTTP keys chosen above.
        acceptorProps.put( "SOCKET_MAX_SEND_BUFFER_SIZE", socketSendMax );

        if ((socketSendMin == null) || (socketSendMin.intValue() > socketSendMax.intValue()))
        	socketSendMin = socketSendMax;
        acceptorProps.put( "SOCKET_MIN_SEND_BUFFER_SIZE", socketSendMin );
        
        if ((socketSendInit == null) || (socketSendInit.intValue() < socketSendMin.intValue()))
        	socketSendInit = socketSendMin;
        acceptorProps.put( "SOCKET_INITIAL_SEND_BUFFER_SIZE", socketSendInit );

        acceptorProps.put( "SOCKET_MAX_RCV_BUFFER_SIZE", socketRcvMax );

        if ((socketRcvMin == null) || (socketRcvMin.intValue() > socketRcvMax.intValue()))
        	socketRcvMin = socketRcvMax;
        acceptorProps.put( "SOCKET_MIN_RCV_BUFFER_SIZE", socketRcvMin );
        
        if ((socketRcvInit == null) || (socketRcvInit.intValue() < socketRcvMin.intValue()))
        	socketRcvInit = socketRcvMin;
        acceptorProps.put( "SOCKET_INITIAL_RCV_BUFFER_SIZE", socketRcvInit );

        // Null for unrecognised types and for MQTT without the enterprise license.
        return acceptor;
    }
    
    /**
     * Returns the public host property, which may be null or empty, as long as either host
     * property is non-empty.
     */
    private static String getPublicHost( String privateHost ) throws EAssertFailure
    {
        String publicHost = System.getProperty( "bradetec.mf.publicHost");
        
        // At least one of the "bradetec.mf.privateHost" or "bradetec.mf.publicHost"
        // properties must be non-empty; otherwise the hosts have not been determined.
        if ( ( privateHost != null && privateHost.length() != 0 ) ||
             ( publicHost != null && publicHost.length()  != 0 ) ) 
            return publicHost;
        else
            throw new EAssertFailure( "\"bradetec.mf.privateHost\", \"bradetec.mf.publicHost\"" + " have not been determined" );
    }
    
    // Configured receive buffer size of the connection, 8 KB if not set.
	private static Integer retrieveStreamRcvMax ( IAttributeSet das, Object paramVal )
	{
		Integer streamRcvMax;
		streamRcvMax = (Integer)das.getAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
		if ( streamRcvMax == null )
		    streamRcvMax = new Integer( 8 * 1024 );
		return streamRcvMax;
	}

	// Configured send buffer size of the connection, 8 KB if not set.
	private static Integer retrieveStreamSendMax ( IAttributeSet das )
	{
		Integer streamSendMax;
		streamSendMax  = (Integer)das.getAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
		if ( streamSendMax == null )
		    streamSendMax = new Integer( 8 * 1024 );
		return streamSendMax;
	}
	
	/**
	 * Writes broker-wide HTTP settings into the main props, removing each key first so that an
	 * attribute absent now leaves no value from an earlier call. HTTP_DEBUG is always written, as
	 * "false" when unset. getHTTPAttributes with a null set later copies these keys into each HTTP
	 * acceptor.
	 */
	private static void getDefaultHTTPAttributes( IAttributeSet hpas, Properties mainProps )
	{
		// Obtain miscellaneous HTTP property overrides
		// - determine how many http threads are available
		mainProps.remove( "HTTP_MIN_THREADS" );
		Integer httpMinThreads = (Integer)hpas.getAttribute( "HTTP_MIN_THREADS" );
		putHttpMinThreads( httpMinThreads, mainProps );

		mainProps.remove( "HTTP_MAX_THREADS" );
		Integer httpMaxThreads = (Integer)hpas.getAttribute( "HTTP_MAX_THREADS" );
		putHttpMaxThreads( httpMaxThreads, mainProps );

		// - Thread idle timeout
		mainProps.remove( "HTTP_THREAD_IDLE_TIMEOUT" );
		Long httpThreadIdleTimeout = (Long)hpas.getAttribute( "HTTP_THREAD_IDLE_TIMEOUT" );
		putHttpThreadIdleTimeout( mainProps, httpThreadIdleTimeout );

		// - Connection cleanup interval
		mainProps.remove( "HTTP_CONNECTION_CLEANUP_INTERVAL" );
		Long httpConnectionCleanupInterval = (Long)hpas.getAttribute( "HTTP_CONNECTION_CLEANUP_INTERVAL" );
		putHttpConnectionCleanupInterval( httpConnectionCleanupInterval, mainProps );

		// - Client idle timeout
		mainProps.remove( "HTTP_CLIENT_IDLE_TIMEOUT" );
		Long httpClientIdleTimeout = (Long)hpas.getAttribute( "HTTP_CLIENT_IDLE_TIMEOUT" );
		putHttpClientIdleTimeout( httpClientIdleTimeout, mainProps );

		// - retrieve and set client read timeout
		mainProps.remove( "HTTP_CLIENT_READ_TIMEOUT" );
		Long httpClientReadTimeout = (Long)hpas.getAttribute( "HTTP_CLIENT_READ_TIMEOUT" );
		putHttpClientReadTimeout( httpClientReadTimeout, mainProps );

		// - retrieve and set broker read timeout
		mainProps.remove( "HTTP_BROKER_READ_TIMEOUT" );
		Long httpBrokerReadTimeout = (Long)hpas.getAttribute( "HTTP_BROKER_READ_TIMEOUT" );
		putHttpBrokerReadTimeout( httpBrokerReadTimeout, mainProps );
		
		// - Get HTTP_DEBUG
		mainProps.remove( "HTTP_DEBUG" );
		Boolean httpDebug = (Boolean)hpas.getAttribute( "HTTP_DEBUG" );
	    if ( httpDebug != null )
	    	mainProps.put( "HTTP_DEBUG", httpDebug.toString() );
	    else
	    	// Default if no Config entry for HTTP_DEBUG
	    	mainProps.put( "HTTP_DEBUG", "false" );
	}
    
    //
    // Copy the SSL settings into the broker properties and, when CRL checking
    // is enabled, set up the CRL cache policies and the LDAP CRL store.
    //
    private static void getBrokerSSLAttributes(
                                   IAttributeSet spas, 
                                   Properties    mainProps)
    {
        // The provider class falls back to an existing broker prop and then to the built-in JSSE
        // implementation class.
        String sslProviderClass = (String)spas.getAttribute("SSL_PROVIDER_CLASS");
        if (sslProviderClass == null) 
        {
            // if it is not in dataset, see if it is in Broker property
            sslProviderClass = (String)mainProps.get("SSL_PROVIDER_CLASS");

            // if neither, set to the default
            if (sslProviderClass == null)
                sslProviderClass = "progress.message.net.ssl.jsse.jsseSSLImpl";
        }    
        mainProps.put("SSL_PROVIDER_CLASS",sslProviderClass); 

        // Chain, form, key, key password, CA directory and preferred protocols are stored only
        // when non-blank. Cipher suites are stored whenever present, even when empty.
        String  certificateChain  = (String)spas.getAttribute("SSL_CERTIFICATE_CHAIN");
        if ((certificateChain != null) && (certificateChain.trim().length() > 0)) 
        {
            mainProps.put("SSL_CERTIFICATE_CHAIN", certificateChain); 
        } 

        String  certificateChainForm  = (String)spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
        if ((certificateChainForm != null) && (certificateChainForm.trim().length() > 0)) 
        {
            mainProps.put("SSL_CERTIFICATE_CHAIN_FORM", certificateChainForm); 
        } 

        String  privateKey        = (String)spas.getAttribute("SSL_PRIVATE_KEY");
        if ((privateKey != null) && (privateKey.trim().length() > 0)) 
        {
            mainProps.put("SSL_PRIVATE_KEY", privateKey); 
        }

        String  privateKeyPassword        = (String)spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
        if ((privateKeyPassword != null) && (privateKeyPassword.trim().length() > 0)) 
        {
            mainProps.put("SSL_PRIVATE_KEY_PASSWORD", privateKeyPassword); 
        }
        
        String  cipherSuites      = (String)spas.getAttribute("SSL_CIPHER_SUITES");
        if (cipherSuites != null) 
        {
            mainProps.put("SSL_CIPHER_SUITES", cipherSuites); 
        }

        String  caCertificatesDir      = (String)spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
        if ((caCertificatesDir != null) && (caCertificatesDir.trim().length() > 0)) 
        {
            mainProps.put("SSL_CA_CERTIFICATES_DIR", caCertificatesDir); 
        }

        String  sslTlsPrefProtocols = (String)spas.getAttribute("SSL_TLS_PREFERRED_PROTOCOLS");
        if ((sslTlsPrefProtocols != null) && (sslTlsPrefProtocols.trim().length() > 0)) 
        {
            mainProps.put("SSL_TLS_PREFERRED_PROTOCOLS", sslTlsPrefProtocols); 
        }

        
        
        // These switches are stored as Strings, so processAcceptor can copy them into every
        // acceptor.
        Boolean sslTLSV1Only      = (Boolean)spas.getAttribute("ENABLE_TLSV1_ONLY");
        if (sslTLSV1Only != null) 
        {
            mainProps.put("ENABLE_TLSV1_ONLY", sslTLSV1Only.toString());
        }    

        Boolean sslSSLV3Only      = (Boolean)spas.getAttribute("ENABLE_SSLV3_ONLY");
        if (sslSSLV3Only != null) 
        {
            mainProps.put("ENABLE_SSLV3_ONLY", sslSSLV3Only.toString());
        }    

        Boolean bClientAuth       = (Boolean)spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
        if (bClientAuth != null) 
        {
            mainProps.put("SSL_CLIENT_AUTHENTICATION",bClientAuth.toString());
        }        

        // SSL_DEBUG and DO_CRL_CHECKING are always written, as "false" when unset.
        Boolean  bSslDebug = (Boolean)spas.getAttribute("SSL_DEBUG");
        if (bSslDebug != null) 
        {
            mainProps.setProperty("SSL_DEBUG", bSslDebug.toString());
        } 
        else
        {
            mainProps.put("SSL_DEBUG","false");
        }     

        Boolean  bCRLChecking = (Boolean)spas.getAttribute("DO_CRL_CHECKING");
        if (bCRLChecking != null) 
        {
            mainProps.setProperty("DO_CRL_CHECKING", bCRLChecking.toString());
        } 
        else
        {
            mainProps.put("DO_CRL_CHECKING","false");
        }
        
        // SSL debug also turns on debug output in the CRL classes; nothing here turns it off
        // again.
        if ((bSslDebug != null) && bSslDebug)
        {
            CRLStore.setDebug(true);
            CRLCachePolicy.setDebug(true);
            LDAPCRLStoreParameters.setDebug(true);
        }        

        // With CRL checking on, each CA in CA_LIST gets a cache policy keyed by its LDAP DN. The
        // refresh interval defaults to 24 * 3600 = 86,400 and the lifetime to -1, and each policy
        // is bound to its change handler.
        if ((bCRLChecking != null) && bCRLChecking)
        {
            IAttributeSet       as;
            as = (IAttributeSet)spas.getAttribute("CA_LIST");
            if (as != null)
            {
                s_bindHelper.bindAddNewCRLCachePolicyChangeHandler(as);
                HashMap caList = as.getAttributes();
                for (Iterator iter = caList.values().iterator(); iter.hasNext(); )
                {
                    IAttributeSet ca = (IAttributeSet)iter.next();          
                    String        dn = (String)ca.getAttribute("LDAP_DN");
                    Long          interval = (Long)ca.getAttribute("PERIODIC_CACHE_REFRESH_TIME");
                    long          refreshInterval = 24 * 3600L;
                    if(interval != null)
                    {
                    	refreshInterval = interval;
                    }
                    
                    Long lifetime = (Long)ca.getAttribute("MAX_CACHE_LIFETIME");
                    long cacheLifeTime = -1;
                    if(lifetime != null)
                    {
                    	cacheLifeTime = lifetime;
                    }

                    CRLCachePolicy policy =
                    	CRLCachePolicy.addPolicy(null, dn, refreshInterval, cacheLifeTime);
                    s_bindHelper.bindCRLCachePolicyChangeHandler(policy, ca);
                }            
            }
            // The global CRL store is cast to the LDAP implementation. The primary and backup LDAP
            // servers are configured only when their sets exist.
            LDAPCRLStore crlStore = (LDAPCRLStore)CRLStore.getStore();
            as = (IAttributeSet)spas.getAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
            if (as != null)
            {
                LDAPCRLStoreParameters primary = creeateParameters(as);
                crlStore.setPrimaryCRLStoreParameters(primary);
            }
            as = (IAttributeSet)spas.getAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
            if (as != null)
            {
                LDAPCRLStoreParameters backup = creeateParameters(as);
                crlStore.setBackupCRLStoreParameters(backup);
            }
        }
            
        //
        // Copy the attribute set into the broker properties.
        //
        copyAttributeSetToProperties (spas, mainProps);
    }

    /**
     * Builds LDAP connection parameters from a server set, and LDAP_SERVER_URL is required. An
     * "ldaps" URL, in any case, loads trust and key store settings when present. SIMPLE sets user
     * and password, EXTERNAL sets external auth, and any other or missing mechanism sets neither.
     */
    private static LDAPCRLStoreParameters creeateParameters(IAttributeSet     as)
    {
        String                 url    = (String)as.getAttribute("LDAP_SERVER_URL");
        LDAPCRLStoreParameters backup = new LDAPCRLStoreParameters(url);
        if (url.toLowerCase().startsWith("ldaps"))
        {
            IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
            if (sslParams != null)
            {
                backup.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
                backup.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
                backup.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
                backup.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
                backup.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
            }
        }
        String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
        if (authType != null)
        {
            if (authType.equalsIgnoreCase("SIMPLE"))
            {
                String user = (String)as.getAttribute("LDAP_SERVER_USER");
                String pwd  = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
                backup.setSimpleAuth();
                backup.setPrincipal(user);
                backup.setCredentials(pwd);
            } else if (authType.equalsIgnoreCase("EXTERNAL"))
            {
                backup.setExternalAuth();
            }
        }
        return backup;
    }

    /**
     * Builds one inbound protocol holder per protocol reference and attaches them to the acceptor
     * under its config name. A null protocol set leaves the acceptor without an inbound holder.
     */
    private static void getHTTPDirectParams(
                                IComponentContext   context,
                                IAttributeSet 		hdas, 
                                HTTPAcceptor		httpAcceptor)
    {
        if (hdas == null)
        {
            return;
        }
        HTTPDirectInboundHolder	inboundHolder = new HTTPDirectInboundHolder(httpAcceptor.getAcceptorConfigID());

        Reference ref = null;
        for(Iterator iterator = hdas.getAttributes().values().iterator(); iterator.hasNext(); )
        {
            ref = (Reference)iterator.next();
            String hdceCID = ref.getElementName();
            IElement hdce = context.getConfiguration(hdceCID, true);  
            HTTPDirectInboundProtocolHolder idph = processHTTPDirectProtocol(context, hdce, httpAcceptor);
            inboundHolder.addHTTPDirectInboundProtocolHolder(idph);
        }
        
        httpAcceptor.setHTTPDirectInboundHolder(inboundHolder);
    }
    
    static HTTPDirectInboundProtocolHolder processHTTPDirectProtocol
        (IComponentContext 		 context, 
         IElement 			     element, 
         HTTPAcceptor		     httpAcceptor)
    {
        // Package-visible so runtime changes can add a protocol. The handler type picks the URL
        // entry builder: DIRECT, SOAP, JMS, and WS, which reuses the SOAP builder. With no URL set
        // an empty holder is made. It then sets the protocol label and a default factory class for
        // each type.
        Hashtable                        contentMaps = null;
        HTTPDirectInboundProtocolHolder  idph        = null;
        IAttributeSet das = element.getAttributes();
        String        handlerName      = (String)das.getAttribute("DIRECT_NAME");
        String        handlerType      = (String)das.getAttribute("DIRECT_TYPE");
        String        handlerFactory   = (String)das.getAttribute("DIRECT_FACTORY");
        
        IAttributeSet contentSet = (IAttributeSet)das.getAttribute("DIRECT_CONTENT_MAP");
        if (contentSet != null) 
        {
            contentMaps = getDirectContentMapInfo(contentSet);
        }

        // no change handler binding for the FT peer acceptor.
        if (!httpAcceptor.isFTPeerAcceptor())
        {
            s_bindHelper.bindDirectProtocolConfigChangeHandler(das, handlerName, httpAcceptor);
        }        
        
        //Log the creation of this transport
        // if it is not loading from DS
        if (!m_isLoadingFromDS)
        {
            context.logMessage("HttpDirect protocol entry \"" + handlerName + "\" is created ",
                                Config.INFO);
            
        }
        
        IAttributeSet urlSet = (IAttributeSet)das.getAttribute("DIRECT_URL_MAP");

        // no change handler binding for the FT peer acceptor.
        if (!httpAcceptor.isFTPeerAcceptor())
        {
            s_bindHelper.bindAddNewAcceptorDirectURLHandler(urlSet, handlerName, handlerType, httpAcceptor);
        }        
        
        // Even an empty holder carries the acceptor config name, so it can be matched later.
        if (urlSet == null)
        {
            idph = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
        } 
        else if (handlerType.equals("DIRECT"))
        {
            idph = getDirectURLEntries(context, handlerName, urlSet, httpAcceptor);        
        }
        else if (handlerType.equals("SOAP"))
        {
            idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);        
        }
        else if (handlerType.equals("JMS"))
        {
            idph = getJMSURLEntries(context, handlerName, urlSet, httpAcceptor);
        }
        else if (handlerType.equals("WS"))  // create Sonic WS protocol.
        {
            idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
        }
        
        if (contentMaps != null) 
        {
            // A handler type outside the four known ones, combined with a URL set, leaves idph
            // null, and this explicit NullPointerException stops the load.
            if(idph == null)
            {
                throw new NullPointerException("HTTPDirectInboundProtocolHolder idph is null.");
            }
            idph.setContentMappings(contentMaps);
        }
        String protocol = null;
        if (handlerType.equals("DIRECT"))
        {
            // The DIRECT label depends on whether the acceptor is HTTPS; the SOAP, JMS and WS
            // labels match their type. A factory configured on the element overrides the default
            // class name.
            if (httpAcceptor instanceof HTTPSAcceptor)
                protocol = "HTTPS";
            else
                protocol = "HTTP";

            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.direct.DirectHttpProtocolHandlerFactory";
        }
        else if (handlerType.equals("SOAP"))
        {
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.soap.SoapHttpProtocolHandlerFactory";
            protocol = "SOAP";
        }
        else if (handlerType.equals("JMS"))
        {
            protocol = "JMS";
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.jms.JmsHttpProtocolHandlerFactory";                
        }
        // handle the sonic web service handler.
        else if (handlerType.equals("WS"))
        {
            protocol = "WS";
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory";
        }
        if(idph == null)
        {
            throw new NullPointerException("HTTPDirectInboundProtocolHolder idph is null.");
        }
        idph.setInboundProps(handlerName, protocol, handlerFactory);
        return idph;
    }

    //
    // Generate a hash table for the received HTTP content types and their corresponding
    // JMS message type.
    //
    private static Hashtable getDirectContentMapInfo(IAttributeSet		contentSet)
    {
        // Returns null for an empty map so that callers skip the content mappings. Pairs missing
        // either type are dropped, and a repeated HTTP type keeps the last JMS type read.
        HashMap map = contentSet.getAttributes();
        int count = map.size();
        if (count == 0) 
            return null;
        
        Hashtable mappings = new Hashtable(count);

        IAttributeSet cmas = null;
        String httpType = null;
        String jmsType  = null;
        Iterator iterator = map.values().iterator();
        while(iterator.hasNext())
        {
            cmas = (IAttributeSet)iterator.next();
            httpType = (String)cmas.getAttribute("HTTP_TYPE");
            jmsType  = (String)cmas.getAttribute("JMS_TYPE");
            if ((httpType != null) && (jmsType != null))
                mappings.put(httpType, jmsType);
        }
        
        return mappings;
    }

    //
    // Generate a list of HTTPDirectInboundEntry based on the received urls and 
    // hold them in a HTTPDirectInboundProtocolHolder instance.
    //
    private static HTTPDirectInboundProtocolHolder getDirectURLEntries(
                                                       IComponentContext  context, 
                                                       String             handlerName,
                                                       IAttributeSet      urlSet, 
                                                       HTTPAcceptor       httpAcceptor)
    {                                
        Reference urlRef = null;
        String 	  urlceCID = null;
        IElement  urlCE = null;		 

        HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = 
        	new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID() );

        HashMap map = urlSet.getAttributes();        
        for (Iterator iterator = map.values().iterator(); iterator.hasNext(); )
        {
            urlRef = (Reference)iterator.next();
            urlceCID = urlRef.getElementName();
            // Each URL element is read with change notification on and becomes one entry.
            urlCE = context.getConfiguration(urlceCID, true);            
            HTTPDirectInboundEntry entry = processDirectURLEntry(
                    context,
                    urlCE, 
                    handlerName,
                    httpAcceptor
                    );                    	
            inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);								
         }
        return inboundDirectProtocolHolder;
    }

    //
    // Generate HTTPDirectInboundEntry object for one url.
    //
    static HTTPDirectInboundEntry processDirectURLEntry(
                                          IComponentContext 		context,
                                          IElement 			        element,
                                          String             		handlerName,
                                          HTTPAcceptor 				httpAcceptor)
    {
        // Package-visible so a single URL can be added at runtime. The request mode is set by the
        // element type.
        IAttributeSet das = null;
        String  elementType = null;		
        String  requestMode = null;
        Long  timeout = null;
        String  user  = null;
        String  pwd   = null;
        String  deliveryMode = null;
        String  destinationType = null;
        String  destinationName = null;		 
        Integer priority = null;		
        Long    ttl = null;
        Boolean notifyUndelivered = null;
        Boolean preserveUndelivered = null;		
        String  url = null;
        Boolean httpBasic = null;
        Boolean configUser = null;
        Boolean sslCertificate   = null;

        das = element.getAttributes();
        IElementIdentity id = element.getIdentity();
        elementType = id.getType();		
        
        requestMode = null;
        // Oneway uses a TTL of 60000 and the default JMS priority; ContentReply adds a timeout of
        // 60; Receive sets only a timeout, default 3. Any other element type leaves the mode null.
        if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY"))
        {
            requestMode = "Oneway";
            ttl = retrieveTimeToLive(das);
            priority = initPriorityAttrOrDefault(das);		    				
            notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");				
            preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");			 				
        }
        else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY"))
        {
            requestMode = "ContentReply";
            ttl = retrieveTtl(das);
            priority = retrievePriority(das);
            timeout = retrieveTimeoutSendReply(das);
            notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");				
            preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");			 				
        }
        else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE"))
        {
            requestMode = "Receive";
            timeout = retrieveTimeoutReceive(das);		    				
        }					

        
        //extracting attributes.... 
        url  = (String)das.getAttribute("URL");

        user   = (String)das.getAttribute("USER");
        pwd    = (String)das.getAttribute("PASSWORD");

        deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
        destinationType = (String)das.getAttribute("DESTINATION_TYPE");
        destinationName = (String)das.getAttribute("DESTINATION_NAME");

        //Read the authentication properties.
        IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
        // Here the AUTHENTICATION set must exist; CONFIG_USER defaults to true.
        httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
        sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
        configUser = retrieveConfigUser(as);

        HTTPDirectInboundEntry entry = new HTTPDirectInboundEntry(
                url,
                deliveryMode,
                destinationType,
                destinationName,
                priority,
                ttl,
                user,
                pwd,
                requestMode,
                timeout,
                preserveUndelivered,
                notifyUndelivered,
                null,
                null,
                httpBasic,
                sslCertificate,
                configUser);
        
        // The undelivered destination is configured after construction, and only when
        // preserve-undelivered is on.
        configureHTTPDirectUndelivered(entry, das);
        // Direct URL entries are bound to change handlers even on FT peer acceptors.
        s_bindHelper.bindDirectURLConfigChangeHandler(das, entry, handlerName, httpAcceptor);

        //Log the creation of this transport
        //if it is not loading from DS.
        if (!m_isLoadingFromDS)
        {
            context.logMessage("HttpDirect url entry \"" + url + "\" is created ",
                                Config.INFO);
        }
        
        return entry;								 
    }
    
    private static void configureHTTPDirectUndelivered(
                                 HTTPDirectInboundEntry		entry,
                                 IAttributeSet                  das)
    {
        // Defaults to QUEUE and to the broker's dead message queue name when unset.
        if (entry.getPreserveUndelivered() == true) 
        {		    			 
            String uDestinationType 
                    = (String)das.getAttribute("UNDELIVERED_DESTINATION_TYPE");
            if (uDestinationType == null) 
                uDestinationType = "QUEUE";

            String uDestinationName 
                    = (String)das.getAttribute("UNDELIVERED_DESTINATION_NAME");
            if (uDestinationName == null) 
                uDestinationName = "SonicMQ.deadMessage"; 

            entry.configureUndelivered(uDestinationType, uDestinationName);
        }       
    }


    //
    // Generate a list of HTTPDirectInboundEntry based on the received urls and 
    // hold them in a HTTPDirectInboundProtocolHolder instance.
    //
    private static HTTPDirectInboundProtocolHolder getSOAPURLEntries(
                                                       IComponentContext    context, 
                                                       String               handlerName,
                                                       IAttributeSet        urlSet, 
                                                       HTTPAcceptor         httpAcceptor)
    {                                
        Reference urlRef = null;
        String 	  urlceCID = null;
        IElement  urlCE = null;		 

        HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = 
        	new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID() );

        HashMap map = urlSet.getAttributes();        
        for (Iterator iterator = map.values().iterator(); iterator.hasNext(); )
        {
            urlRef = (Reference)iterator.next();
            urlceCID = urlRef.getElementName();
            urlCE = context.getConfiguration(urlceCID, true);            
            HTTPDirectInboundEntry entry = processSOAPURLEntry(
                context,
                urlCE, 
                handlerName,
                httpAcceptor
                );                    	
            inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);								
         }
        
        return inboundDirectProtocolHolder;
    }



     /**
      * Same loop as the SOAP builder, producing JMS entries. The handler name travels as entryCid
      * for handler binding.
      */
     private static HTTPDirectInboundProtocolHolder getJMSURLEntries(IComponentContext context, String entryCid, IAttributeSet refSet, HTTPAcceptor acceptor) {

         Reference ref = null;
         String elementCID = null;
         IElement element = null;
         HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = new HTTPDirectInboundProtocolHolder (acceptor.getAcceptorConfigID());
         //Get the URL references and build an inbound entry for each of their configuration elements
         HashMap refs = refSet.getAttributes();
         Iterator i = refs.values().iterator();
         while (i.hasNext()) {
             ref = (Reference)i.next();
             elementCID = ref.getElementName();
             element = context.getConfiguration(elementCID, true);
             HTTPDirectInboundEntry entry = null;
             entry = processJMSURLEntry(context,element,entryCid,acceptor);
             inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);

         }
         return inboundDirectProtocolHolder;
     }

     /**
      * Builds an entry for SOAP and WS URLs. The element type gives the mode: Oneway,
      * ContentReply, Receive, Send or WS, and Send reads no timeout, priority or TTL. A missing
      * AUTHENTICATION set means no HTTP basic auth, no certificate auth and CONFIG_USER true.
      */
     static HTTPDirectInboundEntry processSOAPURLEntry(IComponentContext context,
             IElement e,
             String entryCid,
             HTTPAcceptor acceptor) {

         IAttributeSet das = null;
         String elemType = null;
         String mode = null;
         Long   timeout = null;
         String username = null;
         String password = null;
         String deliveryMode = null;
         String destType = null;
         String destName = null;
         Integer priority = null;
         Long    ttl = null;
         Boolean notifyUndelivered = null;
         Boolean preserveUndelivered = null;
         String strURL = null;
         Boolean httpBasic = null;
         Boolean sslCertificate = null;
         Boolean configUser =  null;

         das = e.getAttributes();
         IElementIdentity id = e.getIdentity();
         elemType = id.getType();

         //check element type
         mode   = null;
         if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY")) {
             mode   = "Oneway";
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY")) {
             mode   = "ContentReply";
         }
         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE")) {
             mode  = "Receive";
         }
         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND")) {
             mode = "Send";
         }
         else if (elemType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT")) {
             mode = "WS";
         }


         //read values of parameters based on the request mode
         strURL = (String)das.getAttribute("URL");
         username = (String)das.getAttribute("USER");
         password = (String)das.getAttribute("PASSWORD");
         deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
         destType = (String)das.getAttribute("DESTINATION_TYPE");
         destName = (String)das.getAttribute("DESTINATION_NAME");
         notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
         preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
         if (mode.equals("Oneway")) {
             ttl = retrieveTimeToLive(das);
             priority = initPriorityAttrOrDefault(das);

         }
         else
             if (mode.equals("ContentReply")) {
                 timeout = retrieveTimeoutSendReply(das);
                 priority =  retrievePriority(das);
                 ttl =  retrieveTtl(das);
             }
             else if (mode.equals("Receive")) {
                 timeout = retrieveTimeoutReceive(das);
             }
             else if (mode.equals("WS")) {
                 //if not set use defaults
                         timeout = (Long)das.getAttribute("TIMEOUT");
                         // WS defaults are a timeout of 60, the default JMS priority and a TTL of
                         // 0.
                         if (timeout == null)
                             timeout = new Long(60L);

                         priority = (Integer)das.getAttribute("PRIORITY");
                         if (priority == null)
                             priority = new Integer(javax.jms.Message.DEFAULT_PRIORITY);

                         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
                         if (ttl == null)
                             ttl = new Long(0L);

             }

         IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
         if (as !=null) {
             httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
             sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
             configUser = retrieveConfigUser(as);

         }
         else
         {
           httpBasic = Boolean.FALSE;
           sslCertificate = Boolean.FALSE;
           configUser = new Boolean (true);
         }

        //create new instance of an inbound entry
        HTTPDirectInboundEntry inboundDirectProtocolEntry = new HTTPDirectInboundEntry(strURL,
                 deliveryMode,
                 destType,
                 destName,
                 priority,
                 ttl,
                 username,
                 password,
                 mode,
                 timeout,
                 preserveUndelivered,
                 notifyUndelivered,
                 null,
                 null,
                 httpBasic,
                 sslCertificate,
                 configUser);
        //configure message inbound history
        configureHTTPDirectUndelivered(inboundDirectProtocolEntry, das);
        // WS entries also get SOAP roles and a WSDL location. WS-Security is configured when a
        // service trust store exists, or when an X.509 alias has a non-empty password; an alias
        // without a password is only warned about. MAP_CERTIFICATE_TO_USERNAME defaults to true.
        if (mode.equals("WS")) {
          String soapRoles = (String) das.getAttribute("SOAP_ROLES");
          String WSDLLocation = (String) das.getAttribute("WSDL_LOCATION");
          inboundDirectProtocolEntry.configureWS(soapRoles, WSDLLocation);
          Boolean mapCertToUserName = (Boolean) das.getAttribute("MAP_CERTIFICATE_TO_USERNAME");
          if (mapCertToUserName == null)
            mapCertToUserName = new Boolean(true);
          boolean isWSSConfigured = false;
          String keyStoreFormat = null;
          String keyStoreLocation = null;
          String keyStorePassword = null;
          IAttributeSet serviceTrustStore = (IAttributeSet) das.getAttribute("SERVICE_TRUST_STORE");
          if (serviceTrustStore != null) {
            isWSSConfigured = true;
            keyStoreFormat = (String) serviceTrustStore.getAttribute("KEYSTORE_FORMAT");
            keyStoreLocation = (String) serviceTrustStore.getAttribute("KEYSTORE_LOCATION");
            keyStorePassword = (String) serviceTrustStore.getAttribute("KEYSTORE_PASSWORD");
          }
          String x509TokenAlias = null;
          String x509TokenPassword = null;
          IAttributeSet credentials = (IAttributeSet) das.getAttribute("CREDENTIALS");
          if (credentials != null) {
            x509TokenAlias = (String) credentials.getAttribute("X509TOKEN_ALIAS");
            if ((x509TokenAlias != null) && (x509TokenAlias.length() > 0)) {
              x509TokenPassword = (String) credentials.getAttribute("X509TOKEN_PASSWORD");
              if ((x509TokenPassword == null) || (x509TokenPassword.length() == 0)) {
                 BrokerComponent.getComponentContext().logMessage("Private key password for the X.509 token cannot be null or empty string.", Config.WARNING);
              }
              else {
                isWSSConfigured = true;
              }
            }
          }
          if (isWSSConfigured) {
            // A key store failure is logged at INFO, and the entry is still returned.
            try {
              inboundDirectProtocolEntry.configureWSSecurity(keyStoreFormat,
                                                                      keyStoreLocation,
                                                                      keyStorePassword,
                                                                      mapCertToUserName.booleanValue(),
                                                                      x509TokenAlias,
                                                                      x509TokenPassword);
            }
            catch (KeyStoreException kse) {
              BrokerComponent.getComponentContext().logMessage(kse.getMessage(), kse, Config.INFO);
            }
          }
        }
         // Non-WS entries are always bound. WS entries use the WS handler and are bound only for
         // the broker's own acceptors.
         if (!elemType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT")) {
             s_bindHelper.bindDirectURLConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         }
         else {
             //WS entries of the fault tolerant peer acceptor are not bound
             if (!acceptor.isFTPeerAcceptor())
                 s_bindHelper.bindDirectURLWSConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         }
         if (!m_isLoadingFromDS)
             context.logMessage("HttpDirect SOAP url entry \"" + strURL + "\" is created ", Config.INFO);
         return inboundDirectProtocolEntry;
     }

     /**
      * TTL defaults to 60000; retrieveTtl below applies the same default.
      */
     private static Long retrieveTimeToLive(IAttributeSet das) {
         Long ttl;
         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
         if (ttl == null) {
              ttl = new Long(60000L);
         }
         return ttl;
     }

     /**
      * Uses the default JMS message priority when unset; retrievePriority below does the same.
      */
     private static Integer initPriorityAttrOrDefault(IAttributeSet das) {
         Integer priority;
         priority = (Integer)das.getAttribute("PRIORITY");
         if (priority == null) {
              priority = new Integer(javax.jms.Message.DEFAULT_PRIORITY);
          }
         return priority;
     }

     /**
      * CONFIG_USER defaults to true.
      */
     private static Boolean retrieveConfigUser(IAttributeSet as) {
         Boolean configUser;
         configUser =  (Boolean)as.getAttribute("CONFIG_USER");
         if (configUser == null)
             configUser = new Boolean (true);
         return configUser;
     }

     private static Long retrieveTtl(IAttributeSet das) {
         Long ttl;
         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
         if (ttl == null) {
              ttl = new Long(60000L);
         }
         return ttl;
     }

     private static Integer retrievePriority(IAttributeSet das) {
         Integer priority;
         priority =  (Integer)das.getAttribute("PRIORITY");
         if (priority == null) {
              priority = new Integer(javax.jms.Message.DEFAULT_PRIORITY);
          }
         return priority;
     }

     /**
      * The send-reply timeout defaults to 60.
      */
     private static Long retrieveTimeoutSendReply(IAttributeSet das) {
         Long timeout;
         timeout = (Long)das.getAttribute("TIMEOUT");
         if (timeout == null) {
              timeout = new Long(60L);
          }

         return timeout;
     }

     /**
      * The receive timeout defaults to 3.
      */
     private static Long retrieveTimeoutReceive(IAttributeSet das) {
         Long timeout;
         timeout =  (Long)das.getAttribute("TIMEOUT");
         if (timeout == null) {
              timeout = new Long(3L);
          }
         return timeout;
     }


     static HTTPDirectInboundEntry processJMSURLEntry(IComponentContext context,
             IElement e,
             String entryCid,
             HTTPAcceptor acceptor) {

         IAttributeSet das = null;
         String elemType = null;
         String mode = null;
         Long timeout = null;
         String url = null;
         String user = null;
         Boolean duplicateDetect = null;
         Boolean httpHeader = null;
         Boolean httpBasic = null;
         Boolean sslCertificate = null;
         Boolean configUser =  null;

         das = e.getAttributes();
         IElementIdentity id = e.getIdentity();
         elemType = id.getType();

         //extract values of common parameters
         url = (String)das.getAttribute("URL");
         user = (String)das.getAttribute("USER");
         // AUTHENTICATION is required for JMS URLs; CONFIG_USER defaults to true.
         IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
         httpHeader = (Boolean)as.getAttribute("HTTP_HEADER");
         httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
         sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
         configUser = (Boolean)as.getAttribute("CONFIG_USER");
         if (configUser == null)
             configUser = new Boolean (true);

         //check element type
         mode = null;

         // Oneway and ContentReply read DUPLICATE_DETECT, and the ContentReply timeout defaults to
         // 1. Receive reads nothing extra.
         if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY")) {
             mode   = "Oneway";
             //extract values of parameters specific to one way
             duplicateDetect = (Boolean)das.getAttribute("DUPLICATE_DETECT");
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY")) {
             mode   = "ContentReply";
             //extract values of parameters specific to send/reply
             duplicateDetect = (Boolean)das.getAttribute("DUPLICATE_DETECT");
             timeout = (Long)das.getAttribute("TIMEOUT");
             if (timeout == null)
                 timeout = new Long(1L);
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE")) {
             mode   = "Receive";
   }

         // JMS entries carry no destination, priority, TTL, password or undelivered flags. The
         // duplicate-detect and HTTP header flags fill the slots that SOAP and direct entries
         // leave null.
         HTTPDirectInboundEntry inboundDirectProtocolEntry = new HTTPDirectInboundEntry(url,
                 null,
                 null,
                 null,
                 null,
                 null,
                 user,
                 null,
                 mode,
                 timeout,
                 null,
                 null,
                 duplicateDetect,
                 httpHeader,
                 httpBasic,
                 sslCertificate,
                 configUser);

         configureHTTPDirectUndelivered(inboundDirectProtocolEntry, das);
         //register configuration change handler
         s_bindHelper.bindDirectURLConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         if (!m_isLoadingFromDS)
             context.logMessage("HttpDirect JMS url entry \"" + url + "\" is created ", Config.INFO);
         return inboundDirectProtocolEntry;
     }


    /**
     * Builds an acceptor's SSL props. With no acceptor SSL set, the broker-level values are copied
     * as they are. Otherwise each acceptor value wins and the broker value fills the gaps, and
     * preferred protocols come only from the acceptor set. Client authentication and SSL debug
     * always end up as Strings, "false" when neither level sets them.
     */
    private static void getSSLAttributes(IAttributeSet sslPropSet,
             Properties sslOutProps,
             Properties mainSSLProps) {
         if (sslPropSet == null) {
             String sslClassVerInstance = (String)mainSSLProps.get("SSL_PROVIDER_CLASS");
             putSslProviderClass(sslClassVerInstance, sslOutProps);

             String sslCertChain = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN");
             putSslCertificateChain(sslCertChain, sslOutProps);

             String sslCertChainFrm = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN_FORM");
             putSslCertChainForm(sslCertChainFrm, sslOutProps);

             String sslPrivateKey = (String)mainSSLProps.get("SSL_PRIVATE_KEY");
             putSslPrivateKey(sslPrivateKey, sslOutProps);

             String sslPrvtKeyPwd = (String)mainSSLProps.get("SSL_PRIVATE_KEY_PASSWORD");
             putSslPrivateKeyPassword(sslPrvtKeyPwd, sslOutProps);

             String cipherSuites = (String) mainSSLProps.get("SSL_CIPHER_SUITES");
             putSslCipherSuites(cipherSuites, sslOutProps);

             String sslCACertsPath = (String)mainSSLProps.get("SSL_CA_CERTIFICATES_DIR");
             putSslCaCertsDir(sslCACertsPath, sslOutProps);

             String sslEnableClntAuth = (String)mainSSLProps.get("SSL_CLIENT_AUTHENTICATION");
             sslEnableClntAuth = checkIsNull(sslEnableClntAuth);
             sslOutProps.put("SSL_CLIENT_AUTHENTICATION", sslEnableClntAuth);

             String sslDebug = (String)mainSSLProps.get("SSL_DEBUG");
             sslDebug = checkIsNull(sslDebug);
             sslOutProps.setProperty("SSL_DEBUG", sslDebug);
         }
         else {
             String sslClassVerInstance = (String)sslPropSet.getAttribute("SSL_PROVIDER_CLASS");
             if (sslClassVerInstance == null) {
                 sslClassVerInstance = (String)mainSSLProps.get("SSL_PROVIDER_CLASS");

             }
             putSslProviderClass(sslClassVerInstance, sslOutProps);

             String sslCertChain = (String)sslPropSet.getAttribute("SSL_CERTIFICATE_CHAIN");
             if (sslCertChain == null) {
                 sslCertChain = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN");

             }
             putSslCertificateChain(sslCertChain, sslOutProps);


             String sslCertChainFrm = (String)sslPropSet.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
             if (sslCertChainFrm == null) {
                 sslCertChainFrm = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN_FORM");

             }
             putSslCertChainForm(sslCertChainFrm, sslOutProps);

             String sslPrivateKey = (String)sslPropSet.getAttribute("SSL_PRIVATE_KEY");
             if (sslPrivateKey == null) {
                 sslPrivateKey = (String)mainSSLProps.get("SSL_PRIVATE_KEY");

             }
             putSslPrivateKey(sslPrivateKey, sslOutProps);

             String sslPrivateKeyPassword = (String)sslPropSet.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
             if (sslPrivateKeyPassword == null) {
                 sslPrivateKeyPassword = (String)mainSSLProps.get("SSL_PRIVATE_KEY_PASSWORD");

             }
             putSslPrivateKeyPassword(sslPrivateKeyPassword, sslOutProps);

             String cipherSuites = (String)sslPropSet.getAttribute("SSL_CIPHER_SUITES");
             if (cipherSuites == null) {
                 cipherSuites = (String)mainSSLProps.get("SSL_CIPHER_SUITES");

             }
             putSslCipherSuites(cipherSuites, sslOutProps);

          String tlsPreferredProtocols = (String)sslPropSet.getAttribute("SSL_TLS_PREFERRED_PROTOCOLS");
          if (tlsPreferredProtocols != null) {
            sslOutProps.put("SSL_TLS_PREFERRED_PROTOCOLS", tlsPreferredProtocols);
          }

             String sslCACertsPath = (String)sslPropSet.getAttribute("SSL_CA_CERTIFICATES_DIR");
             if (sslCACertsPath == null) {
                 sslCACertsPath = (String)mainSSLProps.get("SSL_CA_CERTIFICATES_DIR");

             }
             putSslCaCertsDir(sslCACertsPath, sslOutProps);


             String sslEnableClntAuth = null;
             Boolean bClientAuth = (Boolean)sslPropSet.getAttribute("SSL_CLIENT_AUTHENTICATION");
             if (bClientAuth != null) {
                 sslEnableClntAuth = bClientAuth.toString();
             }
             else {
               sslEnableClntAuth = (String)mainSSLProps.get("SSL_CLIENT_AUTHENTICATION");
               sslEnableClntAuth = checkIsNull(sslEnableClntAuth);
             }
             sslOutProps.put("SSL_CLIENT_AUTHENTICATION", sslEnableClntAuth);

             String sslDebug = null;
             Boolean bSslDebug = (Boolean)sslPropSet.getAttribute("SSL_DEBUG");
             if (bSslDebug != null) {
                 sslDebug = bSslDebug.toString();
             }
             else {
               sslDebug = (String)mainSSLProps.get("SSL_DEBUG");
               sslDebug = checkIsNull(sslDebug);
             }
             sslOutProps.setProperty("SSL_DEBUG", sslDebug);

             // JSSE key and trust store settings are copied only from the acceptor set, not from
             // the broker props.
             copyAttributeSetToProperties(sslPropSet, sslOutProps);
        }
     }

     /**
      * Copies each JSSE_ key present in the JSSE_PARAMETERS subset; an absent subset copies
      * nothing.
      */
     private static void copyAttributeSetToProperties(IAttributeSet sslPropSet, Properties sslOutProps) {
         IAttributeSet jsseParams = (IAttributeSet)sslPropSet.getAttribute("JSSE_PARAMETERS");
         if (jsseParams !=null) {
             String keyStoreAlias = (String)jsseParams.getAttribute("JSSE_KEYSTORE_ALIAS");
             if ( keyStoreAlias != null) {
                 sslOutProps.put("JSSE_KEYSTORE_ALIAS", keyStoreAlias);
             }
             String keyStoreKeyPassword = (String)jsseParams.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
             if ( keyStoreKeyPassword != null) {
               sslOutProps.put("JSSE_KEYSTORE_KEY_PASSWORD", keyStoreKeyPassword);
             }
             String keyStore = (String)jsseParams.getAttribute("JSSE_KEYSTORE_LOCATION");
             if ( keyStore != null) {
                 sslOutProps.put("JSSE_KEYSTORE_LOCATION", keyStore);
             }
             String keyStorePassword = (String)jsseParams.getAttribute("JSSE_KEYSTORE_PASSWORD");
             if ( keyStorePassword != null) {
                 sslOutProps.put("JSSE_KEYSTORE_PASSWORD", keyStorePassword);
             }
             String keyStoreType = (String)jsseParams.getAttribute("JSSE_KEYSTORE_TYPE");
             if ( keyStoreType != null) {
             sslOutProps.put("JSSE_KEYSTORE_TYPE", keyStoreType);
             }
             String trustStore = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_LOCATION");
             if ( trustStore != null) {
                 sslOutProps.put("JSSE_TRUSTSTORE_LOCATION", trustStore);
             }
             String trustStorePassword = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
             if ( trustStorePassword != null) {
                 sslOutProps.put("JSSE_TRUSTSTORE_PASSWORD", trustStorePassword);
             }
             String trustStoreType = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_TYPE");
             if ( trustStoreType != null) {
             sslOutProps.put("JSSE_TRUSTSTORE_TYPE", trustStoreType);
             }
             String trustManager = (String)jsseParams.getAttribute("JSSE_TRUSTMANAGER");
             if ( trustManager != null) {
             sslOutProps.put("JSSE_TRUSTMANAGER", trustManager);
             }
             String keyManager = (String)jsseParams.getAttribute("JSSE_KEYMANAGER");
             if ( keyManager != null) {
             sslOutProps.put("JSSE_KEYMANAGER", keyManager);
             }
         }
     }

     /**
      * The SSL put helpers below each write one key, and only for a non-null value.
      */
     private static void putSslProviderClass(String sslClassVerInstance,
             Properties sslOutProps) {
         if ( sslClassVerInstance != null) {
             sslOutProps.put("SSL_PROVIDER_CLASS", sslClassVerInstance);
         }
     }

     private static void putSslCertificateChain(String sslCertChain,
             Properties sslOutProps) {
         if ( sslCertChain != null) {
             sslOutProps.put("SSL_CERTIFICATE_CHAIN", sslCertChain);
         }
     }

     private static void putSslCertChainForm(String sslCertChainFrm,
             Properties sslOutProps) {
         if ( sslCertChainFrm != null) {
             sslOutProps.put("SSL_CERTIFICATE_CHAIN_FORM", sslCertChainFrm);
         }
     }

     private static void putSslPrivateKey(String sslPrvteKey,
             Properties sslOutProps) {
         if (sslPrvteKey != null) {
             sslOutProps.put("SSL_PRIVATE_KEY", sslPrvteKey);

         }
     }

     private static void putSslPrivateKeyPassword(String sslPrivateKeyPassword,
             Properties sslOutProps) {
         if (sslPrivateKeyPassword != null) {
             sslOutProps.put("SSL_PRIVATE_KEY_PASSWORD", sslPrivateKeyPassword);

         }
     }

    private static void putSslCipherSuites(String cipherSuites, Properties sslOutProps) {
        if (cipherSuites != null) {
            sslOutProps.put("SSL_CIPHER_SUITES", cipherSuites);
        }
    }

     private static void putSslCaCertsDir(String sslCACertsPath,
             Properties sslOutProps) {
         if (sslCACertsPath != null) {
             sslOutProps.put("SSL_CA_CERTIFICATES_DIR", sslCACertsPath);

         }
     }
    /**
     * Applies the same two-level rule to HTTP settings. Every caller here passes a null set, so
     * the values come from the broker props written by getDefaultHTTPAttributes. HTTP_DEBUG is
     * always set, "false" by default.
     */
    private static void getHTTPAttributes (IAttributeSet hpas,
                                           Properties httpProps,
                                           Properties mainProps)
    {
        if (hpas == null)
        {
            Integer httpMinThreads = (Integer)(mainProps.get("HTTP_MIN_THREADS"));
            putHttpMinThreads(httpMinThreads, httpProps);

            Integer httpMaxThreads = (Integer)(mainProps.get("HTTP_MAX_THREADS"));
            putHttpMaxThreads(httpMaxThreads, httpProps);

            Long httpThreadIdleTimeout = (Long)(mainProps.get("HTTP_THREAD_IDLE_TIMEOUT"));
            putHttpThreadIdleTimeout(httpProps, httpThreadIdleTimeout);

            Long httpConnectionCleanupInterval = (Long)(mainProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL"));
            putHttpConnectionCleanupInterval(httpConnectionCleanupInterval, httpProps);

            Long httpClientIdleTimeout = (Long)(mainProps.get("HTTP_CLIENT_IDLE_TIMEOUT"));
            putHttpClientIdleTimeout(httpClientIdleTimeout, httpProps);

            Long httpClientReadTimeout = (Long)(mainProps.get("HTTP_CLIENT_READ_TIMEOUT"));
            putHttpClientReadTimeout(httpClientReadTimeout, httpProps);

            Long httpBrokerReadTimeout = (Long)(mainProps.get("HTTP_BROKER_READ_TIMEOUT"));
            putHttpBrokerReadTimeout(httpBrokerReadTimeout, httpProps);

            String httpDebug = (String)mainProps.get("HTTP_DEBUG");
            httpDebug= checkIsNull(httpDebug);
            httpProps.setProperty("HTTP_DEBUG", httpDebug);

            return;
        }

        //HTTP_MIN_THREADS
        Integer httpMinThreads = (Integer) hpas.getAttribute("HTTP_MIN_THREADS");
        if (httpMinThreads == null)
        {
            httpMinThreads = (Integer)(mainProps.get("HTTP_MIN_THREADS"));
        }
        putHttpMinThreads(httpMinThreads, httpProps);

        //HTTP_MAX_THREADS
        Integer httpMaxThreads = (Integer) hpas.getAttribute("HTTP_MAX_THREADS");
        if (httpMaxThreads == null)
        {
            httpMaxThreads = (Integer)(mainProps.get("HTTP_MAX_THREADS"));
        }
        putHttpMaxThreads(httpMaxThreads, httpProps);

        //HTTP_THREAD_IDLE_TIMEOUT
        Long httpThreadIdleTimeout = (Long) hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
        if (httpThreadIdleTimeout == null)
        {
            httpThreadIdleTimeout = (Long)(mainProps.get("HTTP_THREAD_IDLE_TIMEOUT"));
        }
        putHttpThreadIdleTimeout(httpProps, httpThreadIdleTimeout);


        //HTTP_CONNECTION_CLEANUP_INTERVAL
        Long httpConnectionCleanupInterval = (Long) hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
        if (httpConnectionCleanupInterval == null)
        {
            httpConnectionCleanupInterval = (Long)(mainProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL"));
        }
        putHttpConnectionCleanupInterval(httpConnectionCleanupInterval, httpProps);

        //HTTP_CLIENT_IDLE_TIMEOUT
        Long httpClientIdleTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        if (httpClientIdleTimeout == null)
        {
            httpClientIdleTimeout = (Long)(mainProps.get("HTTP_CLIENT_IDLE_TIMEOUT"));
        }
        putHttpClientIdleTimeout(httpClientIdleTimeout, httpProps);

        //HTTP_CLIENT_READ_TIMEOUT
        Long httpClientReadTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
        if (httpClientReadTimeout == null)
        {
            httpClientReadTimeout = (Long)(mainProps.get("HTTP_CLIENT_READ_TIMEOUT"));
        }
        putHttpClientReadTimeout(httpClientReadTimeout, httpProps);

        //HTTP_BROKER_READ_TIMEOUT
        Long httpBrokerReadTimeout = (Long) hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
        if (httpBrokerReadTimeout == null)
        {
            httpBrokerReadTimeout = (Long)(mainProps.get("HTTP_BROKER_READ_TIMEOUT"));
        }
        putHttpBrokerReadTimeout(httpBrokerReadTimeout, httpProps);

        //HTTP_DEBUG
        String httpDebug = null;
        Boolean bHttpDebug = (Boolean) hpas.getAttribute("HTTP_DEBUG");
        if (bHttpDebug != null)
        {
            httpDebug = bHttpDebug.toString();
        }
        else
        {
            httpDebug = (String)mainProps.get("HTTP_DEBUG");
            httpDebug= checkIsNull(httpDebug);
        }
        httpProps.setProperty("HTTP_DEBUG", httpDebug);
    }

    /**
     * Maps null to "false" for flags that are stored as Strings.
     */
    private static String checkIsNull(String dataParam) {
        String data= dataParam;
        if (data== null)
        {
            data= "false";
        }
        return data;
    }

    /**
     * The HTTP put helpers each write one key, and only for a non-null value.
     */
    private static void putHttpMinThreads(Integer httpMinThreads, Properties httpProps) {
        if(httpMinThreads != null)
        {
            httpProps.put("HTTP_MIN_THREADS", httpMinThreads);
        }
    }

    private static void putHttpMaxThreads(Integer httpMaxThreads, Properties httpProps) {
        if(httpMaxThreads != null)
        {
            httpProps.put("HTTP_MAX_THREADS", httpMaxThreads);
        }
    }

    private static void putHttpThreadIdleTimeout(Properties httpProps, Long httpThreadIdleTimeout) {
        if(httpThreadIdleTimeout != null)
        {
            httpProps.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);
        }
    }

    private static void putHttpConnectionCleanupInterval(Long httpConnectionCleanupInterval, Properties httpProps) {
        if(httpConnectionCleanupInterval != null)
        {
            httpProps.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);
        }
    }

    private static void putHttpClientIdleTimeout(Long httpClientIdleTimeout, Properties httpProps) {
        if(httpClientIdleTimeout != null)
        {
            httpProps.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);
        }
    }

    private static void putHttpClientReadTimeout(Long httpClientReadTimeout, Properties httpProps) {
        if(httpClientReadTimeout != null)
        {
            httpProps.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);
        }
    }

    private static void putHttpBrokerReadTimeout(Long httpBrokerReadTimeout, Properties httpProps) {
        if(httpBrokerReadTimeout != null)
        {
            httpProps.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
        }
    }

    /**
     * Builds ROUTES_VECTOR and, when any HTTP direct routes exist, HTTP_OUTBOUND_HOLDER. It
     * returns early and leaves both unset when the element has no attributes or no ROUTES set, or
     * when routes exist but the license disallows routing. One outbound protocol holder per route
     * kind is created on first use, taking its type and factory from that first route.
     */
    private static void getRoutingConfig(IComponentContext context, IElement rce,
                                         Properties props, boolean securityEnabled,
                                         AttributesHolder attributesHolder,
                                         ConfigurationChangeBindHelper bindHelper)
    {
        Vector routes = new Vector();
        HTTPDirectOutboundHolder oh = null;
        HTTPDirectOutboundProtocolHolder odph = null;
        HTTPDirectOutboundProtocolHolder osph = null;
        HTTPDirectOutboundProtocolHolder ojph = null;
        HTTPDirectOutboundProtocolHolder owph = null; //WS component

        IAttributeSet das = rce.getAttributes();
        if (das == null)
        {
            return;
        }

        IAttributeSet routesAS = (IAttributeSet) das.getAttribute("ROUTES");
        if (routesAS == null)
        {
            return;
        }

        attributesHolder.setTopLevelRouteAttributeSet(routesAS);

        // The top-level route set is registered and the add-route handler bound before the license
        // check.
        bindHelper.bindAddNewRouteChangeHandler(routesAS, securityEnabled);

        BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
        boolean routesDefined = !routesAS.getAttributes().isEmpty();

        if (routesDefined
            &&  (lm != null) && !lm.isRoutingAllowed())
        {
            String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED1"), new Object[] {lm.getProductName()});
            context.logMessage(warning, Config.WARNING);
            return;
        }

        Iterator it = routesAS.getAttributes().values().iterator();
        while(it.hasNext())
        {
            Reference ref = (Reference) it.next();

            String routeCID = ref.getElementName();
            IElement routeCE = context.getConfiguration(routeCID, true);
            IAttributeSet rdas = routeCE.getAttributes();
            String elementType = routeCE.getIdentity().getType();

            if (elementType.equals("MQ_ROUTE_SONIC"))
            {
                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = "";
                String userPwd = "";
                // For routes of the first element type, credentials are read only with security
                // enabled; otherwise both stay empty. Dots in the user name become "$", as for
                // principals.
                if (securityEnabled)
                {
                    userName = ((String)rdas.getAttribute("USER_NAME"));
                    if (userName == null)
                    {
                        userName = "";
                    }

                    if( userName.indexOf(".") != -1 )
                    {
                        userName = userName.replace('.','$');
                    }

                    userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                    if (userPwd == null)
                    {
                        userPwd = "";
                    }
                }
                String urls = ((String)rdas.getAttribute("URLS"));
                Integer timeout = (Integer)rdas.getAttribute("IDLE_TIMEOUT");
                Long subExpiration = (Long)rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                Boolean loadBalancing =  (Boolean)rdas.getAttribute("LOAD_BALANCING");
                // The flags default to false, except PROPAGATE_JMSXUSERID, which defaults to true.
                if (loadBalancing == null)
                {
                    loadBalancing = new Boolean(false);
                }
                Boolean sequentialAccess = (Boolean)rdas.getAttribute("SEQUENTIAL");
                if (sequentialAccess == null)
                {
                    sequentialAccess = new Boolean(false);
                }
                Boolean advertiseRoutes = (Boolean)rdas.getAttribute("ADVERTISE");
                if (advertiseRoutes == null)
                {
                    advertiseRoutes = new Boolean(false);
                }
                Boolean staticRouting = (Boolean)rdas.getAttribute("STATIC_ROUTING");
                if (staticRouting == null)
                {
                    staticRouting = new Boolean(false);
                }
                Boolean propagateJMSXUserID = (Boolean)rdas.getAttribute("PROPAGATE_JMSXUSERID");
                if (propagateJMSXUserID == null)
                {
                    propagateJMSXUserID = Boolean.TRUE;
                }

                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName);

                populateRoutingConnectionInfo(r, brokerName, urls, userName, userPwd);

                if (subExpiration != null)
                {
                    r.setGlobalSubscriptionExpiration(subExpiration.longValue());
                }
                if (timeout != null)
                {
                    r.setTimeout(timeout.intValue());
                }
                if (loadBalancing != null)
                {
                    r.setLoadBalance(loadBalancing.booleanValue());
                }
                if (sequentialAccess != null)
                {
                    r.setSequentialLoadBalancing(sequentialAccess.booleanValue());
                }
                if (advertiseRoutes != null)
                {
                    r.setForwardRoutings(advertiseRoutes.booleanValue());
                }
                if( staticRouting != null )
                {
                    r.setStaticRouting( staticRouting.booleanValue() );
                }
                if( routingAcceptor != null )
                {
                    r.setRoutingAcceptor( routingAcceptor );
                }
                r.setPropagateJMSXUserID( propagateJMSXUserID.booleanValue() );


                // Proxy settings are applied and the route is added to the vector in one step.
                populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);

            }
            else if (elementType.equals("MQ_ROUTE_DIRECT"))
            {
                // All HTTP direct routes of the element share one outbound holder.
                oh = createHolderHttpOutboundConfig(oh);

                odph = createHTTPDirectOutboundProtocolHolder(odph, rdas);

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = (String)rdas.getAttribute("BROKER");
                // HTTP direct credentials are read regardless of the security setting.
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean) rdas.getAttribute ("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_DIRECT);

                // This overload also sets URL grouping, true by default, and adds the route to the
                // vector.
                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd, groupByUrl, rdas, nodeName, routes);

                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "DIRECT");
                odph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
            else if(elementType.equals("MQ_ROUTE_DIRECT_SOAP"))
            {
                oh = createHolderHttpOutboundConfig(oh);

                // The SOAP protocol holder is built inline, with the same logic as
                // createHTTPDirectOutboundProtocolHolder.
                if (osph == null)
                {
                    osph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String soapFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    osph.setOutboundProps(directType, soapFactory);
                }

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_SOAP);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);

                if (groupByUrl != null)
                {
                    r.setGroupByUrl(groupByUrl.booleanValue());
                }
                else
                {
                    r.setGroupByUrl(true);
                }

                populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);

                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "SOAP");
                osph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);

            } //WS component
            else if(elementType.equals("MQ_ROUTE_DIRECT_WS"))
            {
                // WS routes set grouping, routing acceptor, proxy, WS-Security credentials and
                // WS-RM timeouts, and are then added straight to the vector.
                oh = createHolderHttpOutboundConfig(oh);

                owph = createHTTPDirectOutboundProtocolHolder(owph, rdas);

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_WS);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);

                if (routingAcceptor != null)
                    r.setRoutingAcceptor(routingAcceptor);

                if (groupByUrl != null)
                {
                    r.setGroupByUrl(groupByUrl.booleanValue());
                }
                else
                {
                    r.setGroupByUrl(true);
                }

                populateProxyConfig(rdas, nodeName, r);


                //set WS-Security Parameters
                IAttributeSet wss = (IAttributeSet) rdas.getAttribute("WSS_PARAMETERS");

                IAttributeSet credentials = null;

                if (wss != null)
                {
                    //set Security Credentials
                    credentials = (IAttributeSet)wss.getAttribute("CREDENTIALS");

                    //set Destination Certificate Issuer Name
                    String issuerName = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
                    if (issuerName != null)
                        r.setDestinationX509IssuerName(issuerName);

                    //set Destination Certificate Serial Number
                    String serialNumber = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
                    if (serialNumber != null)
                        r.setDestinationX509SerialNumber(serialNumber);
                }

                if (credentials != null)
                {
                    //token for UserName Token
                    String utName = (String)credentials.getAttribute("USERNAMETOKEN_USERNAME");
                    // Username and X.509 tokens are set only with a non-empty password; a token
                    // without a password is warned about and left unset.
                    if( utName != null && utName.length() > 0 )
                    {
                        String utPwd  = (String)credentials.getAttribute("USERNAMETOKEN_PASSWORD");
                        if( utPwd != null && utPwd.length() != 0 )
                        {
                            r.setUsernameTokenName( utName );
                            r.setUsernameTokenPassword(utPwd.toCharArray());
                        }
                        else
                        {
                            BrokerComponent.getComponentContext().logMessage( "Password of Username token for the routing node " + r.getRoutingNodeName() + " cannot be null or empty string.", Config.WARNING);
                        }
                    }

                    //token for X.509
                    String x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
                    if( x509Alias != null && x509Alias.length() > 0 )
                    {
                        String x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
                        if( x509Pwd != null && x509Pwd.length() != 0)
                        {
                            r.setX509Alias( x509Alias );
                            r.setX509Password(x509Pwd.toCharArray());
                        }
                        else
                        {
                            BrokerComponent.getComponentContext().logMessage( "Private key password of X.509 token for the routing node " + r.getRoutingNodeName() + " cannot be null or empty string.", Config.WARNING);
                        }
                    }
                }

                //set WS-ReliableMessaging Parameter
                IAttributeSet rmas = (IAttributeSet) rdas.getAttribute("WSRM_PARAMETERS");

                if (rmas != null)
                {
                    Integer idleTimeout = (Integer) rmas.getAttribute("IDLE_TIMEOUT");
                    Integer sequenceExpiration = (Integer) rmas.getAttribute("SEQUENCE_EXPIRATION");

                    if (idleTimeout != null)
                        r.setRmIdleTimeout(idleTimeout.intValue());

                    if (sequenceExpiration != null)
                        r.setRmSequenceExpiration(sequenceExpiration.intValue());
                }

                routes.addElement(r);

                //add outbound entry
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "WS");
                owph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
            else if(elementType.equals("MQ_ROUTE_DIRECT_JMS"))
            {
                oh = createHolderHttpOutboundConfig(oh);

                if (ojph == null)
                {
                    ojph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String jmsFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    ojph.setOutboundProps(directType, jmsFactory);
                }

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_JMS);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd, groupByUrl, rdas, nodeName, routes);

                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "JMS");
                ojph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
        }

        // ROUTES_VECTOR is stored whenever the loop ran, even when empty. Each protocol holder is
        // attached only if a route of its kind appeared.
        props.put("ROUTES_VECTOR", routes);
        if (oh != null)
        {
            if (odph != null)
                oh.addHTTPDirectOutboundProtocolHolder(odph);
            if (osph != null)
                oh.addHTTPDirectOutboundProtocolHolder(osph);
            if (owph != null)
                oh.addHTTPDirectOutboundProtocolHolder(owph);
            if (ojph != null)
                oh.addHTTPDirectOutboundProtocolHolder(ojph);

            props.put("HTTP_OUTBOUND_HOLDER", oh);
        }

    }

	/**
	 * Populates the RoutingConnectionInfo object, sets its URL grouping
	 * (true when not configured) and adds it to the routes.
	 */
	private static void populateRoutingConnectionInfo(RoutingConnectionInfo r, 
			String brokerName, 
			String url, 
			String userName, 
			String userPwd, 
			Boolean groupByUrl, 
			IAttributeSet rdas, 
			String nodeName, 
			Vector routes) {

		populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);
		if (groupByUrl != null) {
			r.setGroupByUrl(groupByUrl.booleanValue());
		}
		else {
			r.setGroupByUrl(true);
		}
		populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);
	}

	/**
	 * Populate the RoutingConnectionInfo object
	 * @param r
	 * @param brokerName
	 * @param urls
	 * @param userName
	 * @param userPwd
	 */
	private static void populateRoutingConnectionInfo(RoutingConnectionInfo r,
			String brokerName,
			String urls,
			String userName,
			String userPwd) { 
		r.setOutboundBrokerName(brokerName);
		r.setConnectionURLs(urls);
		r.setUserName(userName);
		r.setPassword(userPwd);
	}

	/**
	 * Populate and add routing connection info
	 * @param rdas
	 * @param nodeName
	 * @param r
	 * @param routes
	 */
	private static void populateAndAddRoutingConnectionInfo(IAttributeSet rdas, 
			String nodeName, 
			RoutingConnectionInfo r, 
			Vector routes ) { 
		populateProxyConfig(rdas, nodeName, r);					
		routes.addElement(r);
	}

	/**
	 * Populate the proxy config info
	 * @param rdas
	 * @param nodeName
	 * @param r
	 */
	private static void populateProxyConfig(IAttributeSet rdas, 
			String nodeName, 
			RoutingConnectionInfo r ) { 
		// The proxy config is built from the route's own attributes and is kept only when its host
		// is non-blank.
		IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
		if (pConfig != null) {
			if ((pConfig.getHost() != null) &&
					(pConfig.getHost().trim().length() > 0)) {
				r.setProxyConfig(pConfig);
			}
		}
	}

	/**
	 * Helper create the HTTP Direct Outbound Protocol Holder
	 * @param odphParam
	 * @param rdas
	 */
	private static HTTPDirectOutboundProtocolHolder createHTTPDirectOutboundProtocolHolder(HTTPDirectOutboundProtocolHolder odphParam,
			IAttributeSet rdas) {
		// Returns an existing holder unchanged, so only the first route of a kind sets DIRECT_TYPE
		// and DIRECT_FACTORY.
		HTTPDirectOutboundProtocolHolder odph = odphParam;
		if (odph == null) { 
			odph = new HTTPDirectOutboundProtocolHolder();
			String directType = (String)rdas.getAttribute("DIRECT_TYPE");
			String directFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
			odph.setOutboundProps(directType, directFactory); 
		}
		return odph;
	}


	/**
	 * Helper create the HTTP Direct Outbound Holder
	 * @param ohParam
	 */
	private static HTTPDirectOutboundHolder createHolderHttpOutboundConfig(HTTPDirectOutboundHolder ohParam) {
		HTTPDirectOutboundHolder oh = ohParam;
		if (oh == null) { 
			oh = new HTTPDirectOutboundHolder();
		}
		return oh;
	}


	/**
	 * Creates the HTTP direct outbound entry for a node and protocol.
	 * @param rdas
	 * @param nodeName
	 * @param protocol
	 */
	static HTTPDirectOutboundEntry createHttpDirectOutbouondEntry(IAttributeSet rdas, String nodeName, String protocol) { 
		// Package-visible for runtime route changes. Content-reply routes get the user name with
		// dots turned into "$", timeout 60 and retry count 0 by default. One-way settings default
		// to timeout 30, retry count 0 and interval 3 for every route. A JMS route is always
		// Oneway, with null content-reply fields.
		boolean contentReply = getContentReply(rdas, protocol);
		String requestMode;
		String contentreplyUserName = null;
		Integer contentreplyTimeout = null;
		Integer contentreplyRetryCount = null;
		if (contentReply) {
			requestMode = "ContentReply";
			contentreplyUserName = (String)rdas.getAttribute("CONTENT_REPLY_USER_NAME");
			// convert "." to "$"
			if(contentreplyUserName != null)
			{
				if(contentreplyUserName.contains("."))
				{
					contentreplyUserName = contentreplyUserName.replace('.', '$');
				}
			}
			contentreplyTimeout = getIntegerWithDefaultValue(rdas, "CONTENT_REPLY_TIMEOUT", 60);
			contentreplyRetryCount = getIntegerWithDefaultValue(rdas, "CONTENT_REPLY_RETRY_COUNT", 0);
		} else {
			requestMode = "Oneway";
		}

		int onewayTimeout = getIntegerWithDefaultValue(rdas, "ONEWAY_TIMEOUT", 30);
		int onewayRetryCount = getIntegerWithDefaultValue(rdas, "ONEWAY_RETRY_COUNT", 0);
		int retryInterval = getIntegerWithDefaultValue(rdas, "RETRY_INTERVAL", 3);


		//Map for the content entries

		IAttributeSet rdcas = (IAttributeSet)rdas.getAttribute("DIRECT_CONTENT_MAP");
		// Content maps use the inbound format, and an empty map yields null.
		Hashtable contentMaps = null;
		if (rdcas != null) {
			contentMaps = getDirectContentMapInfo(rdcas);
		}         

		return new HTTPDirectOutboundEntry(nodeName,
				protocol,
				requestMode,
				onewayTimeout,
				onewayRetryCount,
				retryInterval,
				contentreplyUserName,
				contentreplyTimeout,
				contentreplyRetryCount,
				contentMaps);
	}

	/**
	 * Reads an Integer attribute, falling back to the default when it is not set.
	 * @param rdas
	 * @param attributeName
	 * @param defaultValue
	 */
	private static int getIntegerWithDefaultValue(IAttributeSet rdas,
			String attributeName,
			int defaultValue) {
		// Returns the Integer attribute, or defaultValue when it is absent: with no ONEWAY_TIMEOUT
		// the result is 30.
		Integer value = (Integer)rdas.getAttribute(attributeName);
		if (value == null) { 
			value = defaultValue;
		}
		return value;
	}


	/**
	 * Content reply setting; always false for JMS or when not set.
	 * @param rdas
	 * @param protocol
	 */
	private static Boolean getContentReply(IAttributeSet rdas, String protocol) {
		Boolean contentReply = (Boolean)rdas.getAttribute("CONTENT_REPLY");
		if ("JMS".equals(protocol)) { 
			contentReply = false;
		}
		if (contentReply == null) { 
			contentReply = false;
		}
		return contentReply;
	}


	/**
	 * Function to extract FT specific info from the broker ConfigElement
	 * 
	 * @param context
	 * @param bname use when creating PeerInfoHolder
	 * @param primarybce Primary in the pair
	 * @return FTPairPeerInfoHolder Returns null if neither primary nor backup peer info is available
	 */
	public static FTPairPeerInfoHolder getFTPairPeerInfoHolder(IComponentContext context, String bname, IElement primarybce)
	{
		// Public so a single member's pair can be rebuilt. The primary's info is always built. The
		// backup's info is built only when the primary references a backup, and that element is
		// read without change notification. Each side's interbroker URL list is passed next to its
		// holder.
		FTPairPeerInfoHolder result = null;
		PeerInfoHolder primaryPeerInfo = null;
		PeerInfoHolder backupPeerInfo = null;

		// Primary in the pair
		primaryPeerInfo = getPeerInfoHolder(context, primarybce, bname, true);

		
		// Backup
		IAttributeSet primarybuas = primarybce.getAttributes();
		IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference backupref = (Reference)primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
		if (backupref != null)
		{
			String backupCID = backupref.getElementName();
			boolean needsUpdates = false;
			IElement backupbce = context.getConfiguration(backupCID, needsUpdates);

			backupPeerInfo = getPeerInfoHolder(context, backupbce, bname, false);
		}

		
		if (primaryPeerInfo != null || backupPeerInfo != null)
			result = new FTPairPeerInfoHolder(primaryPeerInfo, backupPeerInfo, primaryPeerInfo != null ? primaryPeerInfo.getIBAcceptorUrls() : null, backupPeerInfo != null ? backupPeerInfo.getIBAcceptorUrls() : null );

		return result;
	}

	/**
	 * getPeerInfoHolder - retrieve peer broker information for HA support from the configuration service
	 * @param context
	 * @param bce broker config element
	 * @param bname broker name
	 * @param isPrimary determines which of the fault tolerant broker pair role is being initialized
	 */

	private static PeerInfoHolder getPeerInfoHolder(IComponentContext context, IElement bce, String bname, boolean isPrimary)
	{ 
		// The broker element's acceptor reference and DEFAULT_ACCEPTORS are required. The
		// interbroker acceptor falls back to the primary acceptor, and its URL, with the bind-only
		// suffix stripped, heads the interbroker URL list.
		IAttributeSet buas = bce.getAttributes();        

		// We will assume we got the CID of the primary or backup ...
		// extract the ACCEPTOR_CONFIG_ELEMENT_REF from attributes 
		// then use it to extract the config element for the acceptor that stores the IB and RA, and primary acceptor
		IAttributeSet cers = (IAttributeSet)buas.getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference aref = (Reference)cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		String aCID = aref.getElementName();
		boolean needsUpdate = true;
		IElement ace = context.getConfiguration(aCID, needsUpdate);
		// get the DEFAULT_ACCEPTORS attribute from the acceptor config element
		IAttributeSet adas = ace.getAttributes();
		IAttributeSet daas = (IAttributeSet)adas.getAttribute("DEFAULT_ACCEPTORS");

		// Interbroker first
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		if (interbrokerAcceptorRef == null) interbrokerAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");

		// get the acceptor URL:
		String iaCID = interbrokerAcceptorRef.getElementName();
		IElement iaCE = context.getConfiguration(iaCID, true);
		IAttributeSet iadas = iaCE.getAttributes();
		String iaURL = (String) iadas.getAttribute("ACCEPTOR_URL");
		String iaName = (String) iadas.getAttribute("ACCEPTOR_NAME");

		// Retrieve url
		iaURL = retrieveUrl(iaURL);

		// Load balancing info from the broker cluster parameters, primary or backup
		IAttributeSet bcas = (IAttributeSet)buas.getAttribute("BROKER_CLUSTER_PARAMETERS");

		// Load balancing defaults to on. A missing weight becomes 1 with balancing on and 0 with
		// it off.
		Boolean pLB = (Boolean)bcas.getAttribute("ENABLE_LOAD_BALANCING");
		if (pLB == null) pLB = new Boolean(true);

		Integer pWeight = (Integer)bcas.getAttribute("LOAD_BALANCING_WEIGHT");
		if (pWeight == null)
		{
			if (pLB.booleanValue()) pWeight = new Integer(1);
			else pWeight = new Integer(0);
		}

		Reference pbaRef = (Reference)daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String pbaCID = pbaRef.getElementName();
		IElement pbaCE = context.getConfiguration(pbaCID, true);
		IAttributeSet pbadas = pbaCE.getAttributes();
		String primaryAcceptorURL = retrieveUpdateAcceptorUrl(pbadas);

		String peerDefaultRoutingURL = (String)daas.getAttribute("DEFAULT_ROUTING_URL");

		// Now, we need to extract all URLs and protocols from this acceptor...
		Hashtable peerURLTable = new Hashtable();
		Hashtable peerProtocolsTable = new Hashtable();

		// Collects the advertised URLs and DIRECT protocols of every acceptor of this broker.
		getPeerAcceptorInfo(context, ace, peerDefaultRoutingURL, peerURLTable, bname, isPrimary, peerProtocolsTable);

		ArrayList ibAcceptorUrls = new ArrayList();
		// Interbroker acceptor needs to be first in the list
		// as it may be needed by the broker;
		// others will be needed for remote broker redirects
		ibAcceptorUrls.add(iaURL);
		
		
		Vector v = (Vector)peerURLTable.get(iaName);
		if (v != null)
		{
			for (int i=0; i<v.size(); i++)
			{
				String url = (String)v.elementAt(i);
				if (!url.equals(iaURL)) ibAcceptorUrls.add(url);
 		 	}
		}
		
		return new PeerInfoHolder(bname, primaryAcceptorURL, pLB, pWeight, ibAcceptorUrls, peerURLTable, peerProtocolsTable);
	}


	/**
	 * Acceptor URL of the given acceptor attributes, without the bind-only suffix.
	 * @param pbadas
	 */
	private static String retrieveUpdateAcceptorUrl(IAttributeSet pbadas) {
		String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");

		acceptorURL = retrieveUrl(acceptorURL);
		return acceptorURL;
	}

	/**
	 * Strips the bind-only suffix from the acceptor URL.
	 * @param acceptorURLParam
	 */
	private static String retrieveUrl(String acceptorURLParam) {

		String acceptorURL = acceptorURLParam;
		// Cuts at the last occurrence of the bind-only suffix, so a URL ending with it loses
		// exactly that suffix; other URLs are returned unchanged. The URL must not be null.
		if (acceptorURL.endsWith(progress.message.broker.Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
		{
			acceptorURL = acceptorURL.substring(0, acceptorURL.lastIndexOf(progress.message.broker.Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
		}

		return acceptorURL;
	}

	/**
	 *Loads the certificate store that has certificates accessed by
	 * the specified URLS. 
	 */
	private static void loadCertificateStore(IAttributeSet configElementRefs, Properties mainProps) 
	throws CertificateException, KeyStoreException {

		// Optional: without a reference nothing is stored. A missing element or a missing
		// CERTIFICATES set is warned about and also stores nothing.
		AttributeName name = new AttributeName("CERTIFICATE_STORE_ELEMENT_REF");
		Reference ref = (Reference) configElementRefs.getAttribute(name);
		if (ref == null) {
			return;
		}

		String cCID = ref.getElementName();
		IElement certStore = BrokerComponent.getComponentContext().getConfiguration(cCID, true);
		if (certStore == null) {
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store element from DS.", Config.WARNING);
			return;
		}

		name = new AttributeName("CERTIFICATES");
		IAttributeSet certificates = (IAttributeSet) certStore.getAttribute(name);
		if (certificates == null) {
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store attributes from DS.", Config.WARNING);
			return;

		}

		BrokerCertificateStore store = BrokerCertificateStore.getInstance();
		// The shared store instance goes into props and gets its change handler before loading.
		mainProps.put("CERTIFICATE_STORE_ELEMENT_REF", store);

		BrokerComponent.getComponentContext().logMessage("Loading broker certificate store", Config.INFO);
		s_bindHelper.bindCertStoreChangeHandler(certificates, store);

		// First load it into a map so it can be passed into the certificate store.
		int size = certificates.getAttributes().size();
		HashMap x509certs = null;

		// Each non-blank URL is opened and parsed as an X.509 certificate, then kept under its
		// URL. Failures are logged and skipped per URL, and non-X.509 results are dropped. With no
		// entries, init receives null rather than an empty map.
		if (size > 0) {
			x509certs = new HashMap(size);
			Iterator iter = certificates.getAttributes().values().iterator();
			CertificateFactory certFactory = null;
			try {
				certFactory = CertificateFactory.getInstance("X.509");
			}
			catch(java.security.cert.CertificateException ex) {
				BrokerComponent.getComponentContext().logMessage("Unable to populate broker certificate store : " + ex.getMessage(), 
						ex, 
						Config.WARNING);
				// If no X.509 factory is available, the store is left uninitialised.
				return;
			}
			while (iter.hasNext()) {

				String certURL = (String) iter.next();

				try {
					if ((certURL == null) ||
							(certURL.trim().length() == 0)) {
						continue;
					}
					URL url = new URL(certURL);
					URLConnection connection = url.openConnection();
					InputStream is = connection.getInputStream();
					Object o = certFactory.generateCertificate(is);
					if(o instanceof X509Certificate) {
						X509Certificate cert = (X509Certificate) o;
						x509certs.put(certURL, cert);
					}
				}

				catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load certificate from " + 
							certURL + 
							" : " + 
							ex.getMessage(), ex, 
							Config.WARNING);
				}
			}
		}

		store.init(x509certs);
	}

	/**
	 * Key and trust stores are JKS instances bound to change handlers even when no location is
	 * set. They go into props only when loading succeeds; load errors are logged and leave the key
	 * absent.
	 */
	private static void getWSSecurityAttributes(IAttributeSet wsas, Properties mainProps) 
	throws CertificateException {

		// BROKER_KEYSTORE element
		BrokerKeyStore keyStore = null;
		IAttributeSet ksas = (IAttributeSet)wsas.getAttribute("BROKER_KEYSTORE");
		if (ksas != null) {
			keyStore = BrokerKeyStore.getInstance("JKS");
			s_bindHelper.bindBrokerKeyStoreChangeHandler(ksas, keyStore);
			String keyStoreFormat = (String)ksas.getAttribute("KEYSTORE_FORMAT");
			String keyStoreURL = (String)ksas.getAttribute("KEYSTORE_LOCATION");
			String keyStorePassword = (String)ksas.getAttribute("KEYSTORE_PASSWORD");
			if(keyStoreURL != null) {
				BrokerComponent.getComponentContext().logMessage("Loading broker key store", Config.INFO);
				try {
					keyStore.load(keyStoreURL,(keyStorePassword==null)?null:keyStorePassword.toCharArray());
					mainProps.put("BROKER_KEYSTORE", keyStore);
				} catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load broker key store "+"\""+keyStoreURL+"\"" + "; reason: " + ex.getMessage(), 
							ex, 
							Config.WARNING);
				}
			}
		}

		// BROKER_TRUSTSTORE element
		BrokerTrustStore trustStore = null;
		IAttributeSet tsas = (IAttributeSet)wsas.getAttribute("BROKER_TRUSTSTORE");
		if (tsas != null) {
			trustStore = BrokerTrustStore.getInstance("JKS");
			s_bindHelper.bindBrokerTrustStoreChangeHandler(tsas, trustStore);
			String trustStoreFormat = (String)tsas.getAttribute("KEYSTORE_FORMAT");
			String trustStoreURL = (String)tsas.getAttribute("KEYSTORE_LOCATION");
			String trustStorePassword = (String)tsas.getAttribute("KEYSTORE_PASSWORD");
			if(trustStoreURL != null) {
				BrokerComponent.getComponentContext().logMessage("Loading broker trust store", Config.INFO);
				try {
					trustStore.load(trustStoreURL,(trustStorePassword==null)?null:trustStorePassword.toCharArray());
					mainProps.put("BROKER_TRUSTSTORE", trustStore);
				} catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load broker trust store "+"\""+trustStoreURL+"\"" + "; reason: " + ex.getMessage(), 
							ex, 
							Config.WARNING);
				}
			}
		}

		// BROKER_CREDENTIALS element
		IAttributeSet bcas = (IAttributeSet)wsas.getAttribute("BROKER_CREDENTIALS");
		if (bcas != null) {
			// Credentials are bound with the key store object, which is null when the key store
			// set is missing.
			s_bindHelper.bindBrokerCredentialsChangeHandler(bcas, keyStore);
			String utName = (String)bcas.getAttribute("USERNAMETOKEN_USERNAME");
			if((utName != null) && (utName.length() > 0)) {
				String utPwd = (String)bcas.getAttribute("USERNAMETOKEN_PASSWORD");
				if((utPwd != null) && (utPwd.length() != 0)) {
					mainProps.put("USERNAMETOKEN_USERNAME", utName);
					mainProps.put("USERNAMETOKEN_PASSWORD", utPwd);
				} else {
					BrokerComponent.getComponentContext().logMessage("Password for the broker Username token cannot be null or empty string.", 
							Config.WARNING);
				}
			}
			// An X.509 token is stored only when alias and password are non-blank, BROKER_KEYSTORE
			// was loaded, and the key store accepts the alias as its default certificate.
			String x509Alias = (String)bcas.getAttribute("X509TOKEN_ALIAS");
			if((x509Alias != null) && (x509Alias.trim().length() > 0)) {
				String x509Pwd = (String)bcas.getAttribute("X509TOKEN_PASSWORD");
				if((x509Pwd != null) && (x509Pwd.trim().length() != 0)) {
					BrokerKeyStore ks = (BrokerKeyStore) mainProps.get("BROKER_KEYSTORE");
					if(ks != null)
					{
						try {
							ks.setDefaultCertificate(x509Alias, x509Pwd);
							mainProps.put("X509TOKEN_ALIAS", x509Alias);
							mainProps.put("X509TOKEN_PASSWORD", x509Pwd);
						}
						catch(KeyStoreException ex) {
							BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, Config.WARNING);
						}
					}
				} else {
					BrokerComponent.getComponentContext().logMessage("Private key password for the broker X.509 token cannot be null or empty string.", 
							Config.WARNING);
				}
			}
		}

		// WSSE ignorePrefixList setting
		Boolean dsigPrefixList = (Boolean)wsas.getAttribute("WS_SIGNATURE_PREFIXLIST_REQUIRED");
		// Stored only when configured.
		if (dsigPrefixList != null) {
			mainProps.put("WS_SIGNATURE_PREFIXLIST_REQUIRED", dsigPrefixList);
		}
	}

 
	/**
	 * Traces a store's format and location.
	 */
	private static void debugData(String trustStoreFormat, String trustStoreURL, String trustStorePassword) {
		Debug.trace("\tKEYSTORE_FORMAT: " + trustStoreFormat);
		Debug.trace("\tKEYSTORE_LOCATION: " + trustStoreURL);
		// the password itself is never traced
		Debug.trace("\tKEYSTORE_PASSWORD: " + (trustStorePassword == null ? null : "********"));
	}

	/**
	 * Only the sequence control thread count is read from the WS-RM set, and only when present.
	 */
	private static void getWSRMAttributes(IAttributeSet wras, Properties mainProps) {

		// Sequence control threads value
		Integer sequenceControlThreads = (Integer)wras.getAttribute("SEQUENCE_CONTROL_THREADS");
		if (sequenceControlThreads != null) {
			mainProps.put("SEQUENCE_CONTROL_THREADS", sequenceControlThreads);
		}	
	}
}
