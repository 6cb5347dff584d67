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

public abstract class ConfigPropertiesPopulator {

    private static final String MQ_LOCATION_PREFIX = "/_MQRuntime/location/";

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
	m_props = props;
	s_bindHelper = bindHelper;
	IAttributeSet bkdas = null;
	
	// Retrieve the sub-configuration elements
	IAttributeSet das = configuration.getAttributes();
	IAttributeSet cers = (IAttributeSet) das.getAttribute("CONFIG_ELEMENT_REFERENCES");

	// Acceptor
	Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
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
	
	// The order of ids fixes the order of the returned elements, read back below by index 0 to 3;
	// keep both lists in step.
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
	Config.loadDebugParameters(props);
	
            // Backup
	Reference bkref = (Reference) cers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
            // A broker with no backup has no reference here, and then no peer storage or peer
            // acceptor settings are loaded.
            if (bkref != null) {
	    // The Reference object itself is stored, not its name, so readers of this key get a
	    // Reference.
	    props.put("BACKUP_CONFIG_ELEMENT_REF", bkref);
	    
		String bkCID = bkref.getElementName();
		IElement bkce = context.getConfiguration(bkCID, true);
		
		bkdas = bkce.getAttributes();
		
		// retrieve backup properties needed for the primary
                    getBackupPeerStorageSyncConfig(bkdas, props);
            }

	// Read after getBrokerUniqueConfig, which is what fills ENABLE_SECURITY in the props.
	boolean isSecurityEnabled = checkSecurityEnabled(props);

	// Cluster element is needed by many config sections and will be loaded
	// if we are in a clustered environment.
	IElement cce = null;
	
	AttributeName an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
	Reference cr = (Reference) cers.getAttribute(an);
	cce = createElement(cr, context);
	// The mere presence of a cluster reference decides clustering and sets ENABLE_INTERBROKER to
	// "true" or "false".
	boolean isClustered = configIsClustered(cce, props);
		
	String brokerName = (String)props.get("BROKER_NAME");

	// Load values from the cluster element before loading the acceptor config.
	if (isClustered) {
	    readClusterAttributes(cce, props, bindHelper);
	}
	
	getAcceptorConfig(context, ace, props, isClustered);
	if (bkdas != null) {
	    getBackupPeerAcceptorConfig(context, bkdas, props, isClustered);
	}
                bindHelper.bindBrokerAcceptorChangeDelegator(brokerName, configuration);
	
	Reference rcref = (Reference) cers.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
	
	// if this config element is not configured, skip it.
	retrieveConfigurationElement(bindHelper, context, props, rcref);

	if (isClustered) {
	    getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
	}

	getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);

	// When clustered, routing comes from the cluster element's own references, so the routing
	// element fetched with the broker's references above is replaced.
	if (isClustered) {
	    IAttributeSet cdas = cce.getAttributes();
	    an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	    rce = retrieveConfigElement(cdas, an, context);
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
	}
	else { // not clustered
	    getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);    
	}
	
	// Publishes where this broker runs; needs ROUTING_NODE_NAME and BROKER_NAME, so it must come
	// after the routing and unique config have been loaded.
	setBrokerLocation(context, configuration.getIdentity().getName(), props, false);
	
	populatePropertiesObjectFromGlobalConfig(bindHelper, cce, context, gsce, isClustered, props);
	
	// Load keystore properties into the props.
	loadCertificateStore(cers, props);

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
		ceRefAS = cers;
	    }
	    
	    // Authentication
	    String authenticationDomainDir = getAuthenticationDomainDir(ceRefAS, context);
	    
	    // Principals
	    usersDir = authenticationDomainDir + "_MFUsers";
	    userConfigElements = context.getConfigurations(usersDir, true);
	    
	    groupsDir = authenticationDomainDir + "_MFGroups";
	    groupConfigElements = context.getConfigurations(groupsDir, true); 
	    
	    processAuthorizationPolicies(ceRefAS, context, userConfigElements, groupConfigElements, props, bindHelper, attributesHolder, usersDir, groupsDir);
		}
	
	// done reading the config. Stop recording.
	m_isLoadingFromDS = false;
	}

    private static void setBrokerLocation(IComponentContext context, String brokerConfigId, 
							  Properties props, boolean isBackup) 
	throws Exception
    {
	// Location id is prefix + routing node + broker name + role, e.g. routing node "RN1", broker
	// "B1", primary gives "/_MQRuntime/location/RN1/B1/primary"; a backup of the same broker
	// writes ".../backup", so the two never overwrite each other.
	String configID = MQ_LOCATION_PREFIX + 
	    props.getProperty("ROUTING_NODE_NAME") + "/" +
	    props.getProperty("BROKER_NAME") + 
	    (isBackup ? "/backup" : "/primary");
	IDirElement element = ElementFactory.createElement(configID, "MQ_RUNTIME_LOCATION", "1.0");
	IAttributeSet attrs = element.getAttributes();

	// The private host is required: a missing or empty value aborts the load with EAssertFailure
	// before anything is published, while a missing public host is stored as an empty string.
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

	context.setRuntimeConfiguration(element);
	}

    private static String getAuthenticationDomainDir(IAttributeSet as, IComponentContext context) {
	String authDir = null;
	Reference ddRef = (Reference) as.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
	String ddCID = ddRef.getElementName();
	IElement ddCE = context.getConfiguration(ddCID, false);
	String ddPath = ddCE.getIdentity().getName();
	// The domain directory is the descriptor path cut just before "_MFDomainDescriptor"; the users
	// and groups directories are built by appending "_MFUsers" and "_MFGroups" to it. If the path
	// lacks that marker, indexOf returns -1 and substring throws.
	authDir = ddPath.substring(0, ddPath.indexOf("_MFDomainDescriptor"));
	return authDir;
    }

    private static String getAuthorizationPolicyDir(IAttributeSet as, IComponentContext context) {
	String authPolicyDir = null;
	Reference apdRef = (Reference) as.getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
	String apdCID = apdRef.getElementName();
	IElement apdCE = context.getConfiguration(apdCID, false);
	String apdPath = apdCE.getIdentity().getName();
	// Same rule as the authentication domain: everything before "_MQPolicyDescriptor" is the
	// policy directory, to which "_MQQoPs" and "_MQACLs" are appended; a path without the marker
	// makes substring throw.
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
	// Marks this process as a backup for the rest of its life; the flag is static and is never
	// reset here.
	s_isBackup = true;
	m_props = props;
	s_bindHelper = bindHelper;
	
	// Retrieve the sub-configuration elements
	IAttributeSet bdas = configuration.getAttributes();
	// A backup uses its own references only for the primary link and the acceptor; queue, routing,
	// global subscriptions, cluster, replication and security all come from the primary's
	// references.
	IAttributeSet bcers = (IAttributeSet) bdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
	    
	// Primary
	Reference pref = (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
	String pCID = pref.getElementName();
	props.put("PRIMARY_CONFIG_ELEMENT_REF", pref);
	
	IElement pce = context.getConfiguration(pCID, true);
	IAttributeSet pdas = pce.getAttributes();
	// retrieve primary properties needed for the backup
	getPrimaryPeerStorageSyncConfig(pdas, props);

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
	Config.loadDebugParameters(props);

	boolean isSecurityEnabled = checkSecurityEnabled(props);

	// Cluster element is needed by many config sections and will be loaded
	// if we are in a clustered environment.
	IElement cce = null;
	AttributeName an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
	Reference cr = (Reference) pcers.getAttribute(an);
	cce = createElement(cr, context);
	
	boolean isClustered = configIsClustered(cce, props);
	
	// Load values from the cluster element before loading the acceptor config.
	if (isClustered) {
                    readClusterAttributes(cce, props, bindHelper);
	}
	
	getAcceptorConfig(context, ace, props, isClustered);
	getPrimaryPeerAcceptorConfig(context, pdas, props, isClustered);
	// Acceptor changes are bound against the primary's element, because the backup shares the
	// primary's broker configuration.
	bindHelper.bindBrokerAcceptorChangeDelegator((String)props.get("BROKER_NAME"), pce);
	
	if (isClustered) {
	    getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
	}
	
	Reference rcref = (Reference) pcers.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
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
	String authorizationPolicyDir = getAuthorizationPolicyDir(ceRefAS, context);
	
	String qopsDir = authorizationPolicyDir + "_MQQoPs";
	IElement[] qopConfigElements = context.getConfigurations(qopsDir, true);
	
	String aclsDir = authorizationPolicyDir + "_MQACLs";
	IElement[] aclConfigElements = context.getConfigurations(aclsDir, true);
	
	attributesHolder.setUserDomainName(usersDir);
	attributesHolder.setGroupDomainName(groupsDir);
	attributesHolder.setACLDomainName(aclsDir);
	attributesHolder.setQoPDomainName(qopsDir);

	// Build subject cache
	Hashtable principals = new Hashtable();
	// Principals must be filled first: the ACL table is sized from their count and getACLs
	// receives them.
	getPrincipals(context, userConfigElements, groupConfigElements, principals, props, attributesHolder, bindHelper);
	
	getExternalSecurityDomainInfo(usersDir, context, props, bindHelper);
	
	// Initial size is # of principals * 2
	// in order to minimize rehash.
	Hashtable subjectACLs = null;
	// Twice the principal count cuts rehashing, e.g. 40 principals give an initial capacity of 80;
	// with none, the default Hashtable size is used.
	int size = 2 * principals.size();
	if (size > 0)
	    subjectACLs = new Hashtable(size);
	else
	    subjectACLs = new Hashtable();
	Hashtable routingACLs = new Hashtable();
	getACLs(context, aclConfigElements, props, principals, subjectACLs, routingACLs, attributesHolder, bindHelper);

	String qopSecEnabled = (String) props.get("ENABLE_QOP_SECURITY");
	Hashtable qops = null;
	// QoPs are loaded only when ENABLE_QOP_SECURITY is "true" in any case; otherwise the cache
	// gets null for them.
	if ("true".equalsIgnoreCase(qopSecEnabled)) {
	    qops = new Hashtable();
	    getQoPs(qopConfigElements, qops, bindHelper);
	}

	SecurityCache cache = new SecurityCache(principals, 
						subjectACLs, 
						routingACLs, 
						qops);
		
	// External users and groups gathered while loading principals and the external domain are
	// merged into the cache after it has been built.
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
	boolean isSecurityEnabled = false;
	
	String secEnabled = (String) props.get("ENABLE_SECURITY");
	// Only "true" in any case turns security on; a missing or other value leaves it off.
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
	// A missing replication connections reference is allowed and simply skips that section.
	if (rcref != null) {
	    String rcCID = rcref.getElementName();	    
	    IElement rcce = context.getConfiguration(rcCID, true);
	    getReplicationConnectionConfig(context, rcce, props, bindHelper);
	}
    }

    private static void getBackupPeerStorageSyncConfig(IAttributeSet backup, Properties props) {
	Object val = null;
	IAttributeSet bdbas = (IAttributeSet) backup.getAttribute("BROKER_DATABASE_PARAMETERS");
	
	val = bdbas.getAttribute("MQSTORE_DB_CONNECT");
	// Missing values fall back to "./SonicMQStore" for the store and "./log" for the recovery log.
	props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);
	
	IAttributeSet brlas = (IAttributeSet) backup.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
	val = brlas.getAttribute("RECOVERY_LOG_PATH");
	props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }

    private static void getPrimaryPeerStorageSyncConfig(IAttributeSet primary, Properties props) {
	Object val = null;
	IAttributeSet pdbas = (IAttributeSet) primary.getAttribute("BROKER_DATABASE_PARAMETERS");
	
	val = pdbas.getAttribute("MQSTORE_DB_CONNECT");
	props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);
	
	IAttributeSet prlas = (IAttributeSet) primary.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
	val = prlas.getAttribute("RECOVERY_LOG_PATH");
	props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }

    public static void getPrimaryPeerAcceptorConfig(IComponentContext context, IAttributeSet primary, Properties props, boolean isClustered) throws ESocketConfigException {
	IAttributeSet cers = (IAttributeSet) primary.getAttribute("CONFIG_ELEMENT_REFERENCES");
	registerAcceptorConfig(cers, context, isClustered, props);
    }
    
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
	Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
	
	// A missing acceptor reference yields a null element that is still passed on.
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
	
	// A null reference gives null rather than an error; callers treat null as "not configured".
	if (cr != null) {
	    cCID = cr.getElementName();
	    cce = context.getConfiguration(cCID, true);
	}
	return cce;
    }

}
