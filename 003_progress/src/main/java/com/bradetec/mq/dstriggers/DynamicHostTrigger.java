package com.bradetec.mq.dstriggers;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.ContainsExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.StartsWithExpression;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.url.BrokerURL;
import com.bradetec.mf.common.url.SonicRNURL;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import progress.message.broker.Config;

/*
 *	Trigger that keeps resolved SonicRN URLs and dynamic host bindings up to date
 *	as directory elements change.
 */
public class DynamicHostTrigger implements IValidator {
    /**
     * Read once per instance from the system property DEBUG_SONICRNHANDLER; Boolean.parseBoolean
     * turns on tracing only for "true" in any letter case, and any other value or an absent
     * property leaves debug() silent.
     */
    private boolean m_debug = Boolean.parseBoolean(System.getProperty("DEBUG_SONICRNHANDLER", "false"));

	/**
	 * Used in two different tests: the startup query only requires classname to contain this text,
	 * while isConnectionFactoryElement requires it as a suffix together with a package prefix, so
	 * the startup scan can admit elements the per-event check rejects.
	 */
	private static final String CONNECTION_FACTORY = "ConnectionFactory";

	/**
	 * Compared with element types, both to filter route query results and to pick the route branch
	 * in updateResolvedURLs for usage names that fall under neither /_MFContext nor
	 * /xqConnections.
	 */
	private static final String MQ_ROUTE_SONIC = "MQ_ROUTE_SONIC";
	
	/**
	 * Attribute on a route element that receives the resolved text returned for its SONICRN_URL.
	 */
	private static final String URLS_ATTRIBUTE = "URLS";

	private static final String SONICRN_URL_ATTRIBUTE = "SONICRN_URL";

	/**
	 * Name of the nested attribute set under a JMS connection's "params" whose "value" field holds
	 * the resolved URL; createIAttributeSet also writes this name into the set's "name" field.
	 */
	private static final String RESOLVED_URL_ATTRIBUTE = "resolvedUrl";

	// Node name -> names of the elements whose SonicRN URL refers to that node.
	private Map<String, List<String>> m_nodeNameToSonicRNUsageMap = new HashMap<String, List<String>>();
	/**
	 * Returned as-is by getElementTypesValidated, but each dispatcher handles only part of it.
	 * MQ_ACCEPTORS, the three acceptor types and MQ_REPLICATION_CONNECTIONS act only on update;
	 * MQ_BACKUPBROKER acts on create and delete but not update; MQ_CLUSTER acts on update and
	 * delete but not create.
	 */
	private static final String[] TYPES_VALIDATED = {
			"MQ_RUNTIME_LOCATION",
			"ReferenceObject",
			"connection",
			"MQ_BROKER",
			"MQ_ACCEPTORS",
			"MQ_BACKUPBROKER",
			"MQ_CLUSTER",
			"MQ_ACCEPTOR_TCPS",
			"MQ_ACCEPTOR_TUNNELING",
			"MQ_ACCEPTOR_MQTT",
			"MQ_REPLICATION_CONNECTIONS",
			"MQ_ROUTE_SONIC",
		};
	/**
	 * The three scans only append to the usage map, so their order does not change the result. A
	 * DirectoryServiceException from the factory or route scan aborts construction, while a
	 * missing /xqConnections directory is tolerated inside addXQConnectionsToNodeNameMap.
	 */
	public DynamicHostTrigger(ITriggerDSContext dsContext) throws DirectoryServiceException {
		//
		// Process existing connection factories.
		// Extract broker list and if it is a SonicRN URL
		// then record the factory under the node name of that URL.
		//
		addConnectionFactoriesToNodeNameMap(dsContext, "/_MFContext");

		//
		// Process existing ESB JMS connections.
		// Extract URL and if it is a SonicRN URL
		// then record the connection under the node name of that URL.
		//
		addXQConnectionsToNodeNameMap(dsContext);

		//
		// Process existing dynamic routings.
		// Extract sonicrn url and if it is a SonicRN URL
		// then record the routing under the node name of that URL.
		//
		addDynamicRoutingToNodeNameMap(dsContext);
	}


/* (non-Javadoc)
 * @see com.bradetec.mf.common.config.IValidator#getElementTypesValidated()
 */
public String[] getElementTypesValidated() {
	// The static array itself is handed out rather than a copy, so it is shared by every instance
	// and every caller.
	return TYPES_VALIDATED;
}

/* (non-Javadoc)
 * @see com.bradetec.mf.common.config.IValidator#getReleaseVersion()
 */
public String getReleaseVersion() {
	return "*";
}
/**
 * Deliberately empty: nothing is checked before a change is committed, and all the work happens in
 * the onCreate, onUpdate and onDelete callbacks.
 */
public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception {
}

/* (non-Javadoc)
 * @see com.bradetec.mf.common.config.IValidator#onCreate(com.bradetec.mf.common.config.ITriggerDSContext, com.bradetec.mf.common.dirconfig.IDirElement[])
 */
public void onCreate(ITriggerDSContext dsContext, IDirElement[] newElements) throws DirectoryServiceException {

	// The printed count is the number of new elements, each handled in turn below.
	debug("DynamicHostTrigger.onCreate length of additions == " + newElements.length);
	
	// Elements are handled in array order, and each handler may write to the store and change the
	// usage map before the next element is seen. Element types not matched below, such as
	// MQ_ACCEPTORS, are ignored on create.
	for (IDirElement newElement : newElements) {
		IElementIdentity identity = newElement.getIdentity();
		String type = identity.getType();
		if (type.equals("MQ_RUNTIME_LOCATION")) {
			onBrokerLocationCreate(dsContext, newElement);
		} else if (type.equals("ReferenceObject")) {
			// The _MFContext factory elements use type 'ReferenceObject',
			// so the class name is checked as well.
			if (isConnectionFactoryElement(newElement)) {
				// isConnectionFactoryElement reads classname and calls startsWith on it, so a
				// ReferenceObject element is expected to carry a classname attribute.
				onConnectionFactoryCreate(dsContext, newElement);
			}
		} else if ("connection".equals(type)) {
			// Only connections whose type_ref equals "JMSType" exactly are tracked; other
			// "connection" elements are skipped.
			if (isXQJMSConnectionElement(newElement)) {
				onXQJMSConnectionCreate(dsContext, newElement);
			}
		} else if ("MQ_BROKER".equals(type)) {
			// A primary broker passes true, so its own node name is used directly.
			onBrokerCreate(dsContext, newElement,true);
		}else if ("MQ_BACKUPBROKER".equals(type)) {
			// A backup broker passes false, so onBrokerCreate switches to the primary it
			// references before working out the node name.
			onBrokerCreate(dsContext, newElement,false);
		} else if (type.equals("MQ_ROUTE_SONIC")) {
			// Resolves the new route's URL, stores it in URLS and records the route under its
			// node.
			onDynamicRoutingCreate(dsContext, newElement);
		}
	}
}

/* (non-Javadoc)
 * @see com.bradetec.mf.common.config.IValidator#onUpdate(com.bradetec.mf.common.config.ITriggerDSContext, com.bradetec.mf.common.dirconfig.IDirElement[], com.bradetec.mf.common.config.IDeltaElement[])
 */
public void onUpdate(ITriggerDSContext dsContext, IDirElement[] originalElements, IDeltaElement[] updatedElements)
		throws DirectoryServiceException {
	debug("DynamicHostTrigger.onUpdate length of changes == " + originalElements.length);
	
	// originalElements and updatedElements are paired by index, so both arrays must have the same
	// length and order; the loop bound comes from originalElements only.
	for (int i = 0; i < originalElements.length; i++) {
		IDirElement originalElement = originalElements[i];
		IDeltaElement updatedElement = updatedElements[i];
		// The type is read from the delta's identity, while the class and type_ref checks below
		// inspect the original element.
		IElementIdentity identity = updatedElement.getIdentity();
		String type = identity.getType();
		if (type.equals("MQ_RUNTIME_LOCATION")) {
			onBrokerLocationUpdate(dsContext, originalElement, updatedElement);
		} else if (type.equals("ReferenceObject")) {
			// The _MFContext factory elements use type 'ReferenceObject',
			// so the class name is checked as well.
			if (isConnectionFactoryElement(originalElements[i])) {
				// The class check above was made on the element as it was before the update, so a
				// factory is handled according to its previous classname.
				onConnectionFactoryUpdate(dsContext, originalElement);
			}
		} else if ("connection".equals(type)) {
			if (isXQJMSConnectionElement(originalElement)) {
				onXQJMSConnectionUpdate(dsContext, originalElement);
			}
		} else if ("MQ_BROKER".equals(type)) {
			onBrokerUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_CLUSTER".equals(type)) {
			onClusterUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_ACCEPTORS".equals(type)) {
			// Only a change, deletion or addition of the ACCEPTORS attribute leads to any work in
			// this handler.
			onAcceptorsUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_ACCEPTOR_TCPS".equals(type)) {
			// The TCPS, tunneling and MQTT acceptor types share one handler, which looks for
			// changes to the URL, external URL or name attributes.
			onAcceptorUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_ACCEPTOR_TUNNELING".equals(type)) {
			onAcceptorUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_ACCEPTOR_MQTT".equals(type)) {
			onAcceptorUpdate(dsContext, originalElement, updatedElement);
		} else if ("MQ_REPLICATION_CONNECTIONS".equals(type)) {
			// Works only for a primary broker under /mq/brokers that uses dynamic host binding and
			// has a runtime location.
			onReplicationConnectionsUpdate(dsContext, originalElement, updatedElement);
		} else if (type.equals("MQ_ROUTE_SONIC")) {
			// Compares old and new SONICRN_URL values to decide whether to re-resolve the URL and
			// move the route to another node entry.
			onDynamicRoutingUpdate(dsContext, originalElement, updatedElement);
		}
	}
}

/* (non-Javadoc)
 * @see com.bradetec.mf.common.config.IValidator#onDelete(com.bradetec.mf.common.config.ITriggerDSContext, com.bradetec.mf.common.dirconfig.IDirElement[])
 */
public void onDelete(ITriggerDSContext dsContext, IDirElement[] deletedElements) throws DirectoryServiceException {
	debug("DynamicHostTrigger.onDelete length of additions == " + deletedElements.length);
	
	// Deleted elements are read as they were before deletion, so their attributes still name the
	// URL or node to clean up.
	for (IDirElement deletedElement : deletedElements) {
		IElementIdentity identity = deletedElement.getIdentity();
		String type = identity.getType();
		if (type.equals("MQ_RUNTIME_LOCATION")) {
			onBrokerLocationDelete(dsContext, deletedElement);
		} else if (type.equals("ReferenceObject")) {
			// The _MFContext factory elements use type 'ReferenceObject',
			// so the class name is checked as well.
			if (isConnectionFactoryElement(deletedElement)) {
				onConnectionFactoryDelete(dsContext, deletedElement);
			}
		} else if ("connection".equals(type)) {
			if (isXQJMSConnectionElement(deletedElement)) {
				onXQJMSConnectionDelete(dsContext, deletedElement);
			}
		} else if ("MQ_BROKER".equals(type)) {
			// Deleting a primary removes both its primary and backup runtime location elements.
			onBrokerDelete(dsContext, deletedElement,true);
		}else if ("MQ_BACKUPBROKER".equals(type)) {
			onBrokerDelete(dsContext, deletedElement,false);
		} else if ("MQ_CLUSTER".equals(type)) {
			// Uses the deleted cluster's own member list to decide which location elements under
			// its node to remove.
			onClusterDelete(dsContext, deletedElement);
		} else if (type.equals("MQ_ROUTE_SONIC")) {
			onDynamicRoutingDelete(dsContext, deletedElement);
		}
	}	
}

//
// For each existing connection factory in the directory tree,
// extract broker list and if it is a SonicRN URL
// then record the factory under the node name of that URL.
//
private void addConnectionFactoriesToNodeNameMap(ITriggerDSContext dsContext, String directoryName) throws DirectoryServiceException {
	// Subdirectories are visited depth-first before the elements of the directory itself, so every
	// factory under the given root is reached whatever its depth.
	IDirIdentity[] directories = dsContext.listDirectories(directoryName);
	for (IDirIdentity directory : directories) {
		addConnectionFactoriesToNodeNameMap(dsContext, directory.getName());
	}
	
	From elementType = new FromDirectory(directoryName);
	// Matches any element whose classname merely contains "ConnectionFactory"; the stricter prefix
	// and suffix test is applied only to later events.
	BooleanExpression classIsFactoryClass = new ContainsExpression(new AttributeName("classname"), CONNECTION_FACTORY);
	Where factoryClass = new Where( new BooleanExpression[] { classIsFactoryClass });
	Query factoriesQuery = new Query();
	factoriesQuery.setFrom(elementType);
	factoriesQuery.setWhere(factoryClass);

	IDirElement[] factories = dsContext.getElements(factoriesQuery, true);

	for (IDirElement factory : factories) {
		// Each matching element is expected to have a RefAdresses list. The first item carrying
		// brokerList supplies the URL and url stays null when there is none; the validity check in
		// addSonicRNUsageToNodeNameMap then decides whether anything is recorded.
		IAttributeList addrList = (IAttributeList)(factory.getAttributes().getAttribute("RefAdresses"));
		ArrayList<IAttributeSet> items = addrList.getItems();
		String url = null;
		for (IAttributeSet item : items) {
			Object value = null;
			if ((value = item.getAttribute("brokerList")) != null) {
				url = (String)value;
				break;
			}
		}
		// Elements whose broker list is not a valid SonicRN URL are dropped by the validity check
		// inside the called method.
		addSonicRNUsageToNodeNameMap(factory, url);
	}
}

//
// For each existing ESB JMS connection,
// extract URL and if it is a SonicRN URL
// then record the connection under the node name of that URL.
//
private void addXQConnectionsToNodeNameMap(ITriggerDSContext dsContext) throws DirectoryServiceException {
	Query xqConnectionsQuery = new Query();
	xqConnectionsQuery.setFrom(new FromDirectory("/xqConnections"));
	// Matches type_ref values that contain "JMSType", whereas isXQJMSConnectionElement requires
	// exact equality.
	BooleanExpression typeRefExpression = new ContainsExpression(new AttributeName("type_ref"), "JMSType");
	Where typeRefWhere = new Where(new BooleanExpression[] { typeRefExpression });
	xqConnectionsQuery.setWhere(typeRefWhere);
	
	IDirElement[] xqJMSConnectionElements = null;
	// A missing /xqConnections directory means no JMS connections exist, so nothing is recorded
	// and construction continues.
	try {
		xqJMSConnectionElements = dsContext.getElements(xqConnectionsQuery, false);
	} catch (DirectoryDoesNotExistException e) {
		return;
	}
	
	for (IDirElement xqJMSConnectionElement : xqJMSConnectionElements) {
		xqJMSConnectionElement.getAttributes();
		IAttributeSet xqJMSConnectionParameters =
			(IAttributeSet)xqJMSConnectionElement.getAttributes().getAttribute("params");
		// Connections without params are skipped; when params exists, a "url" set inside it is
		// expected, because its value is read without a null check.
		if (xqJMSConnectionParameters != null) {
			IAttributeSet urlAttrs = (IAttributeSet)xqJMSConnectionParameters.getAttribute("url");
			String url = (String) urlAttrs.getAttribute("value");
			addSonicRNUsageToNodeNameMap(xqJMSConnectionElement, url);
		}
	}
}

//
// For each existing dynamic routing,
// extract sonicrn url and if it is a SonicRN URL
// then record the routing under the node name of that URL.
//
private void addDynamicRoutingToNodeNameMap(ITriggerDSContext dsContext) throws DirectoryServiceException {
	IDirElement[] dynamicRoutings = getSonicRNDynamicRoutings(dsContext, false);
	for (IDirElement dynamicRouting :  dynamicRoutings)
	{
		String sonicrnUrl = (String) dynamicRouting.getAttributes().getAttribute(SONICRN_URL_ATTRIBUTE);
		debug("DynamicHostTrigger.addDynamicRoutingToNodeNameMap dynamicRouting sonicrnUrl - "
				+ dynamicRouting.getIdentity().getName()	+ " " + sonicrnUrl);
		addSonicRNUsageToNodeNameMap(dynamicRouting, sonicrnUrl);
	}
}

/**
 * Records one usage: the element's name is filed under the node name parsed from the trimmed URL.
 * No duplicate check is made, so adding the same element twice leaves two entries and a single
 * removal then leaves one.
 */
private void addSonicRNUsageToNodeNameMap(IDirElement sonicRNUsage, String sonicRNURL) {
	debug("DynamicHostTrigger.addSonicRNUsageToNodeNameMap "
			+ "sonicRNURL sonicRNUsage - "
			+ sonicRNURL + " " + sonicRNUsage);

    // The validity test runs on the untrimmed value, and the trim happens only after it passes.
    if (!SonicRNURL.isValid(sonicRNURL, false))	{
		debug("DynamicHostTrigger.addSonicRNUsageToNodeNameMap - Invalid sonicrn url - sonicRNURL:"
				+ sonicRNURL);
		return;
	}

    sonicRNURL = sonicRNURL.trim();
    String nodeName = new SonicRNURL(sonicRNURL).getNodename();
    // Both the map and every list in it are guarded by the map's monitor; updateResolvedURLs
    // copies a list under the same lock before working through it.
    synchronized (m_nodeNameToSonicRNUsageMap) {
        List<String> sonicRNUsages = m_nodeNameToSonicRNUsageMap.get(nodeName);
	    if (sonicRNUsages == null) {
	    	sonicRNUsages = new ArrayList<String>();
	    	m_nodeNameToSonicRNUsageMap.put(nodeName, sonicRNUsages);
	    }
    	// Only the element's name is kept, so later lookups re-read the current element from the
    	// store by that name.
    	sonicRNUsages.add(sonicRNUsage.getIdentity().getName());
    }
}

/**
 * Reverses addSonicRNUsageToNodeNameMap for one URL; an invalid or null URL, or a node with no
 * entry, leaves the map unchanged.
 */
private void removeSonicRNUsageFromNodeNameMap(IDirElement sonicRNUsage, String sonicRNURL) {
	debug("DynamicHostTrigger.removeSonicRNUsageFromNodeNameMap "
			+ "sonicRNURL sonicRNUsage - "
			+ sonicRNURL + " " + sonicRNUsage);

    if (!SonicRNURL.isValid(sonicRNURL, false))	{
		debug("DynamicHostTrigger.removeSonicRNUsageFromNodeNameMap - Invalid sonicrn url - sonicRNURL:"
				+ sonicRNURL);
		return;
	}

    sonicRNURL = sonicRNURL.trim();
    String nodeName = new SonicRNURL(sonicRNURL).getNodename();
    synchronized (m_nodeNameToSonicRNUsageMap) {
        List<String> sonicRNUsages = m_nodeNameToSonicRNUsageMap.get(nodeName);
	    if (sonicRNUsages == null) {
		    return;
	    }
		// List.remove(Object) drops only the first matching name, and the list is removed once it
		// becomes empty, so a node key is present only while it has at least one usage.
		sonicRNUsages.remove(sonicRNUsage.getIdentity().getName());
		if (sonicRNUsages.isEmpty()) {
			m_nodeNameToSonicRNUsageMap.remove(nodeName);
		}
    }
}

/**
 * Refreshes the resolved URLs of everything that refers to the node of a newly created broker; a
 * backup broker is handled through its primary.
 */
private void onBrokerCreate(ITriggerDSContext dsContext, IDirElement brokerElement,boolean isPrimary) throws DirectoryServiceException {
	
	if(!isPrimary){
		 //get primary element and change broker reference accordingly
		  IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
	      Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
	      // A primary reference whose name starts with "/NO_STORAGE:" is not looked up, and the
	      // method returns without refreshing anything.
	      if(primaryBrokerRef.getElementName().startsWith("/NO_STORAGE:")){
	    	  return; 
	      }else{
	      brokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
	      }
	}
	
	// For a clustered broker the node name comes from the cluster and may be null, in which case
	// the lookup in updateResolvedURLs finds nothing to refresh.
	String nodeName = getBrokerNodeName(dsContext,brokerElement);
	
	updateResolvedURLs(dsContext, nodeName);
}
/**
 * Compares the broker as it was before the update with the broker as now stored, re-read by name,
 * rather than reading values from the delta.
 */
private void onBrokerUpdate(ITriggerDSContext dsContext, IDirElement originalBrokerElement, IDeltaElement updatedBrokerElement) throws DirectoryServiceException {
	IAttributeSet originalBrokerAttributes = originalBrokerElement.getAttributes();
	String originalBrokerName = (String)originalBrokerAttributes.getAttribute("BROKER_NAME");
	String originalNodeName = getBrokerNodeName(dsContext,originalBrokerElement);

	
	debug("DynamicHostTrigger.onBrokerUpdate - originalBrokerElement originalNodeName : " + originalBrokerElement + " " + originalNodeName);
	// Retrieve the attributes directly from the store.
	IDirElement storedBrokerElement = dsContext.getElement(updatedBrokerElement.getIdentity().getName());
	// Values are taken from the re-read stored element, so they reflect the complete new state of
	// the broker.
	IAttributeSet storedBrokerAttributes = storedBrokerElement.getAttributes();
	String storedBrokerName = (String)storedBrokerAttributes.getAttribute("BROKER_NAME");
	String storedNodeName = getBrokerNodeName(dsContext,storedBrokerElement);
	
	debug("DynamicHostTrigger.onBrokerUpdate - updatedBrokerElement storedNodeName : " + updatedBrokerElement + " " + storedNodeName);
    // With a known old node, a change of broker name or node name orphans the old location path.
    // For example, renaming B1 on node N1 removes /_MQRuntime/location/N1/B1/primary and /backup,
    // together with their directories once they are empty.
    if(originalNodeName != null){
	  if (!storedBrokerName.equals(originalBrokerName) || !originalNodeName.equals(storedNodeName)) {
		// storedBrokerName.equals is called first, so the stored broker is expected to have a
		// BROKER_NAME.
		String brokerLocationElementName = "/_MQRuntime/location/" + originalNodeName + '/' + originalBrokerName;
		deleteBrokerLocationElement(dsContext, brokerLocationElementName + "/primary");
		deleteBrokerLocationElement(dsContext, brokerLocationElementName + "/backup");
	   }
     }
    // Resolved URLs are refreshed only when the node name changed or was unknown before; a broker
    // rename on the same node triggers no refresh here.
    if(originalNodeName == null || !originalNodeName.equals(storedNodeName)){
    //if original node is null we still need to update node name
    if(originalNodeName != null){
	    // Update the resolved URLs that use the original node name
    	updateResolvedURLs(dsContext, originalNodeName);
    }
	// The new node is always refreshed in this branch, even when it is null.
	updateResolvedURLs(dsContext, storedNodeName);
    }
	// Check if the replication connections need new hostnames.
	Boolean originalDyn = (Boolean)originalBrokerAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
	// Only a switch from off (false or absent) to on leads to a replication update; switching
	// dynamic binding off changes nothing here.
	Boolean newDyn = (Boolean)storedBrokerAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
	IAttributeSet refs = (IAttributeSet) storedBrokerAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
	IDirElement replicationsElement = null;
	// Only the assignment on the next line is governed by this if; the dynamic-binding check below
	// runs in both cases, and its non-null test on replicationsElement covers a missing reference
	// set.
	if(refs != null)
	   replicationsElement = retrieveReplicationsElement(dsContext, refs,
			   replicationsElement );
	   //dynamic host binding was switched on
	   if(((originalDyn == null || originalDyn == false) && newDyn != null && newDyn.booleanValue())&& replicationsElement!= null)
	   {
		   // Both runtime locations are looked up under the stored broker's node and BROKER_NAME;
		   // either may be absent.
		   IDirElement primaryLocation = getLocationElement(dsContext, storedBrokerElement, false);
		   IDirElement backupLocation = getLocationElement(dsContext, storedBrokerElement, true);
		   
          try{
        	  // Passes true as fireTriggers, and any failure is rethrown as a
        	  // DirectoryServiceException naming the broker.
        	  if(primaryLocation != null || backupLocation != null)
	          updatePrimaryAndBackupAddresses(dsContext, replicationsElement, primaryLocation, backupLocation, true);
           } catch (Exception e) {
			DirectoryServiceException dirE =
				new DirectoryServiceException("DynamicHostrigger.onBrokerUpdate unable to update replication connections of "
											+ storedBrokerElement.getIdentity().getName());
			dirE.initCause(e);
			throw dirE;
		}
	   }
}

/**
 * Uses the broker list of the deleted element as it was, so the entry is removed from the node it
 * was filed under.
 */
private void onConnectionFactoryDelete(ITriggerDSContext dsContext, IDirElement factoryElement) throws DirectoryServiceException {
	String brokerList = getConnectionFactoryBrokerList(factoryElement);
	if (brokerList == null) return;
	removeSonicRNUsageFromNodeNameMap(factoryElement, brokerList);
}
/**
 * A deleted connection without params or a url yields null and leaves the map unchanged.
 */
private void onXQJMSConnectionDelete(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement) throws DirectoryServiceException {
	String url = getXQJMSConnectionURL(xqJMSConnectionElement);
	if (url == null) return;
	removeSonicRNUsageFromNodeNameMap(xqJMSConnectionElement, url);
}
/**
 * Removes the runtime location elements of a deleted primary or backup broker and refreshes the
 * node's resolved URLs.
 */
private void onBrokerDelete(ITriggerDSContext dsContext, IDirElement brokerElement,boolean isPrimary) throws DirectoryServiceException {
	debug("DynamicHostTrigger.onBrokerDelete for broker "
		+ brokerElement.getIdentity().getName()
		+ " and primary flag == "
		+ isPrimary);
	
	IDirElement primaryBrokerElement = null;
	// A backup's node is found through its primary, which is looked up again by reference; if the
	// primary is gone, no node name is found and nothing is deleted.
	if(!isPrimary){
	   IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
       Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
	}else{
		primaryBrokerElement = brokerElement;
	}
	
	String nodeName = null;
	
	// Without the braces, only the next line is conditional; nodeName stays null when no primary
	// element was found.
	if(primaryBrokerElement != null)
	 nodeName = getBrokerNodeName(dsContext,primaryBrokerElement);
    // The location path uses the deleted element's own BROKER_NAME, even when the node name came
    // from its primary.
    String brokerName = (String)brokerElement.getAttributes().getAttribute("BROKER_NAME");
	if(nodeName != null)
	{
		// For example, deleting backup B2 on node N1 removes /_MQRuntime/location/N1/B2/backup.
		String brokerLocationElementName = "/_MQRuntime/location/" + nodeName + '/' + brokerName + '/'
		                			  + (isPrimary ? "primary" : "backup");
		debug("DynamicHostTrigger.onBrokerDelete deleting location element "	+ brokerLocationElementName);
		deleteBrokerLocationElement(dsContext, brokerLocationElementName);
		// A deleted primary also takes its backup location with it, because the same path with
		// "backup" is removed too.
		if(isPrimary){
			String backupLocationElementName = "/_MQRuntime/location/" + nodeName + '/' +brokerName+'/'
			+ "backup";
			debug("DynamicHostTrigger.onBrokerDelete deleting location element "	+	backupLocationElementName);
			deleteBrokerLocationElement(dsContext,	backupLocationElementName );
		}
		// Refreshing after the deletions lets resolution reflect that the broker's locations are
		// gone.
		updateResolvedURLs(dsContext, nodeName);
	}
	else
	{
		debug("DynamicHostTrigger.onBrokerDelete for broker " + brokerElement.getIdentity().getName()
		+ " nodename was not found, so not action was taken");
	}
	
}
/**
 * Reacts to changes of the cluster's node name and of its dynamic host binding flag; the two
 * checks are independent, so both can act in one update.
 */
private void onClusterUpdate(ITriggerDSContext dsContext, IDirElement originalClusterElement,
		IDeltaElement updatedClusterElement) throws DirectoryServiceException {
	boolean nodeNameModified = false;
	boolean useDynamicHostBindingModified = false;
	
	IAttributeSet originalClusterAttributes = originalClusterElement.getAttributes();
	IDeltaAttributeSet updatedClusterAttributes = (IDeltaAttributeSet)updatedClusterElement.getDeltaAttributes();
	String originalNodeName = (String)originalClusterAttributes.getAttribute("ROUTING_NODE_NAME");
	String newNodeName = null;
	// getNewValue throws NotModifiedAttException when the attribute was not changed, and that
	// exception is the only way this code learns a change did not happen.
	try
	{
		newNodeName = (String)updatedClusterAttributes.getNewValue("ROUTING_NODE_NAME");
		nodeNameModified = true;
	}
	catch(NotModifiedAttException e)
	{
	}
	debug("DynamicHostTrigger.onClusterUpdate - originalClusterElement originalNodeName : " + originalClusterElement + " " + originalNodeName);
	debug("DynamicHostTrigger.onClusterUpdate - updatedClusterElement newNodeName : " + updatedClusterElement + " " + newNodeName);
	// The cluster is re-read from the store to get its current members. Locations under the old
	// node that belong to no member still on that node are removed, and then the old and new nodes
	// are both refreshed.
	if (nodeNameModified) {
		// Retrieve the cluster from the store by the original element's name.
		IDirElement clusterElement = dsContext.getElement(originalClusterElement.getIdentity().getName());
		// Cleanup uses the old node name, because location directories are keyed by the node name
		// brokers ran under.
		cleanupClusteredBrokerLocationElements(dsContext, clusterElement, originalNodeName);
		updateResolvedURLs(dsContext, originalNodeName);
		updateResolvedURLs(dsContext, newNodeName);
	}
	boolean performDynamicUpdate = false;
	Boolean originalDyn = (Boolean)originalClusterAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
	Boolean newDyn = null;
	try
	{
		newDyn = (Boolean)updatedClusterAttributes.getNewValue("USE_DYNAMIC_HOST_BINDING");
		useDynamicHostBindingModified = true;
	}
	catch(NotModifiedAttException e)
	{
		//not modified
	}
	// Only an explicit change from off (false or absent) to on triggers rewriting of member
	// acceptors and replication connections.
	if(useDynamicHostBindingModified && 
	       (originalDyn == null || originalDyn == false) 
		&& newDyn != null
		&& newDyn.booleanValue())
	performDynamicUpdate = true;
	if(performDynamicUpdate)
	{
		try
        {
	        // When the node name was not changed in this update, newNodeName is still null, so the
	        // original name is used; for example, enabling binding on a cluster at node N1 walks
	        // /_MQRuntime/location/N1.
	        resolveClusteredBrokerAcceptorsAndReplicationConnections(dsContext,
	        		newNodeName == null ? originalNodeName : newNodeName , originalClusterElement.getIdentity().getName());
        }
        catch (Exception e)
        {
    		DirectoryServiceException dirE =
    			new DirectoryServiceException("DynamicHostTrigger.onClusterUpdate unable to update cluster member acceptors");
    		dirE.initCause(e);
    		throw dirE;
        }
	}
}


/**
 * Uses the node name and member list of the deleted cluster as it was, then refreshes every usage
 * on that node.
 */
private void onClusterDelete(ITriggerDSContext dsContext, IDirElement clusterElement) throws DirectoryServiceException {
	String nodeName = (String)clusterElement.getAttributes().getAttribute("ROUTING_NODE_NAME");
	
	debug("DynamicHostTrigger.onClusterDelete - clusterElement nodeName : " + clusterElement + " " + nodeName);
	// The member list comes from the deleted element, so location directories of brokers still
	// listed as members on this node are kept.
	cleanupClusteredBrokerLocationElements(dsContext, clusterElement, nodeName);
	updateResolvedURLs(dsContext, nodeName);
}
/**
 * ACCEPTORS counts as relevant whether it was modified, deleted or added, but only a modification
 * sets newAcceptors and so allows acceptor host rewriting; additions and deletions only refresh
 * resolved URLs.
 */
private void onAcceptorsUpdate(ITriggerDSContext dsContext, IDirElement originalAcceptorsElement, IDeltaElement updatedAcceptorsElement) throws DirectoryServiceException {
	debug("DynamicHostTrigger.onAcceptorsUpdate");
	boolean newAcceptors = false;
	IDeltaAttributeSet updatedAcceptorsAttributes = (IDeltaAttributeSet)updatedAcceptorsElement.getDeltaAttributes();
	boolean hasRelevantUpdates = false;
	String[] updatedAcceptorAttributeNames = updatedAcceptorsAttributes.getModifiedAttributesNames();
	for (String updatedAcceptorAttributeName : updatedAcceptorAttributeNames) {
		if ("ACCEPTORS".equals(updatedAcceptorAttributeName)) {
			hasRelevantUpdates = true;
			newAcceptors = true;
			break;
		}
	}
	// Deleted and new attribute names are checked only when no modified attribute matched, so a
	// modification takes priority.
	if (!hasRelevantUpdates) {
		String[] deletedAcceptorAttributeNames = updatedAcceptorsAttributes.getDeletedAttributesNames();
		hasRelevantUpdates = checkIsAcceptors(deletedAcceptorAttributeNames,
				hasRelevantUpdates);
	}
	if (!hasRelevantUpdates) {
		String[] newAcceptorAttributeNames = updatedAcceptorsAttributes.getNewAttributesNames();
		hasRelevantUpdates = checkIsAcceptors(newAcceptorAttributeNames,
				hasRelevantUpdates);
	}
	if (!hasRelevantUpdates) return;
	// The owning broker is the first under /mq/brokers, or failing that under /mq/backupbrokers,
	// whose acceptor reference points at this element; without one, nothing is done.
	IDirElement brokerElement = getBrokerElementFromAcceptorsElement(dsContext, originalAcceptorsElement.getIdentity().getName());
	
	if(brokerElement == null)
		return;
	
	String nodeName = getBrokerNodeName(dsContext, brokerElement);
	
	debug("DynamicHostTrigger.onAcceptorsUpdate - brokerElement nodeName : " + brokerElement + " " + nodeName);
	// Rewriting needs both a modified ACCEPTORS set and dynamic binding, which for a backup is
	// read from its primary or cluster.
	if(newAcceptors && getUseDynamicHostBinding(dsContext, brokerElement))
	{                                    
		 // The backup flag comes from the broker's path prefix, so a broker under
		 // /mq/backupbrokers is matched with the "backup" runtime location.
		 IDirElement locationElement = getLocationElement(dsContext, brokerElement,
				 brokerElement.getIdentity().getName().startsWith("/mq/backupbrokers"));
		if(locationElement != null)
		{
			debug("DynamicHostTrigger.onAcceptorsUpdate updating regular acceptors for " + brokerElement.getIdentity().getName());
			updateBrokerRegularAcceptors(dsContext, brokerElement, locationElement);
		}
	}
	// Resolved URLs of the node are refreshed in every relevant case, whether or not acceptor
	// hosts were rewritten.
	updateResolvedURLs(dsContext, nodeName);
}

/**
 * Returns true when any name equals "ACCEPTORS", and otherwise the flag passed in; callers pass
 * false, so the result is just whether ACCEPTORS is among the names.
 */
private boolean checkIsAcceptors(String[] attributeNames,
		boolean hasRelevantUpdatesArg) {
	boolean hasRelevantUpdates = hasRelevantUpdatesArg;
	for (String newAcceptorAttributeName : attributeNames) {
		if ("ACCEPTORS".equals(newAcceptorAttributeName)) {
			hasRelevantUpdates = true;
			break;
		}
	}
	return hasRelevantUpdates;
}

/**
 * Modified ACCEPTOR_URL, ACCEPTOR_EXTERNAL_URL or ACCEPTOR_NAME count as relevant, but among
 * deleted or added attributes only the two URLs do. This handler never rewrites acceptor hosts; it
 * only refreshes resolved URLs for the owning broker's node.
 */
private void onAcceptorUpdate(ITriggerDSContext dsContext, IDirElement originalAcceptorElement, IDeltaElement updatedAcceptorElement) throws DirectoryServiceException {
	debug("DynamicHostTrigger.onAcceptorUpdate ");
	IDeltaAttributeSet updatedAcceptorAttributes = (IDeltaAttributeSet)updatedAcceptorElement.getDeltaAttributes();
	boolean hasRelevantUpdates = false;
	String[] updatedAcceptorAttributeNames = updatedAcceptorAttributes.getModifiedAttributesNames();
	for (String updatedAcceptorAttributeName : updatedAcceptorAttributeNames) {
		if ("ACCEPTOR_URL".equals(updatedAcceptorAttributeName) ||
				"ACCEPTOR_EXTERNAL_URL".equals(updatedAcceptorAttributeName) ||
				"ACCEPTOR_NAME".equals(updatedAcceptorAttributeName)) {
			hasRelevantUpdates = true;
			break;
		}
	}
	// Deleted names are checked only when no relevant modification was found, and new names only
	// after that.
	if (!hasRelevantUpdates) {
		String[] deletedAcceptorAttributeNames = updatedAcceptorAttributes.getDeletedAttributesNames();
		hasRelevantUpdates = checkIsAcceptorOrExternalAcceptorUrl(
				deletedAcceptorAttributeNames, hasRelevantUpdates);
	}
	if (!hasRelevantUpdates) {
		String[] newAcceptorAttributeNames = updatedAcceptorAttributes
				.getNewAttributesNames();
		hasRelevantUpdates = checkIsAcceptorOrExternalAcceptorUrl(
				newAcceptorAttributeNames, hasRelevantUpdates);
	}
	if (!hasRelevantUpdates) return;
	
	
	
	// Finding the broker means scanning every acceptors element under /mq/acceptors, so the cost
	// grows with the number of acceptor sets.
	IDirElement brokerElement = getBrokerElementFromAcceptorElement(dsContext, originalAcceptorElement.getIdentity().getName());
	
	if(brokerElement == null)
		return;
	
	String nodeName = getBrokerNodeName(dsContext, brokerElement);
	
	debug("DynamicHostTrigger.onAcceptorUpdate - brokerElement nodeName : " + brokerElement + " " + nodeName);
	
	//always update resolved urls
	
	debug("DynamicHostTrigger.onAcceptorUpdate updating resolved URLs");
	// Runs even when nodeName is null, in which case the usage lookup finds nothing.
	updateResolvedURLs(dsContext, nodeName);
	
}

/**
 * Like checkIsAcceptors, but matches ACCEPTOR_URL or ACCEPTOR_EXTERNAL_URL; ACCEPTOR_NAME is not
 * counted here.
 */
private boolean checkIsAcceptorOrExternalAcceptorUrl(String[] attributeNames,
		boolean hasRelevantUpdatesArg) {
	boolean hasRelevantUpdates = hasRelevantUpdatesArg;
	for (String newAcceptorAttributeName : attributeNames) {
		if ("ACCEPTOR_URL".equals(newAcceptorAttributeName) ||
				"ACCEPTOR_EXTERNAL_URL".equals(newAcceptorAttributeName)) {
			hasRelevantUpdates = true;
			break;
		}
	}
	return hasRelevantUpdates;
}
/**
 * Finds the acceptors set whose ACCEPTORS references include the given acceptor name, then the
 * broker owning that set; the first match wins, and null means no set or no broker refers to it.
 */
private IDirElement getBrokerElementFromAcceptorElement(ITriggerDSContext dsContext, String acceptorElementName) throws DirectoryServiceException {
	IDirElement parentAcceptorsElement = null;
	IElementIdentity[] acceptorsElementIdentities = dsContext.listElements("/mq/acceptors");
	for (IElementIdentity acceptorsElementIdentity : acceptorsElementIdentities) {
		IDirElement acceptorsElement = dsContext.getElement(acceptorsElementIdentity.getName());
		if (acceptorsElement != null) {
			IAttributeSet acceptorsAttributeSet = (IAttributeSet)acceptorsElement.getAttributes().getAttribute("ACCEPTORS");
			// Each acceptors element found is expected to carry an ACCEPTORS set whose values are
			// all References.
			for (Object acceptorReference : acceptorsAttributeSet.getAttributes().values()) {
				if (((Reference)acceptorReference).getElementName().equals(acceptorElementName)) {
					parentAcceptorsElement = acceptorsElement;
					break;
				}
			}
			if (parentAcceptorsElement != null) {
				break;
			}
		}
	}
	if (parentAcceptorsElement == null) return null;
	return getBrokerElementFromAcceptorsElement(dsContext, parentAcceptorsElement.getIdentity().getName());
}
/**
 * Primary brokers are searched before backups, so an acceptors set referenced by both resolves to
 * the primary.
 */
private IDirElement getBrokerElementFromAcceptorsElement(ITriggerDSContext dsContext, String acceptorsElementName) throws DirectoryServiceException {
	IDirElement brokerElement = getBrokerElementFromAcceptorsElement(dsContext, acceptorsElementName, "/mq/brokers");
	if (brokerElement == null) {
		brokerElement = getBrokerElementFromAcceptorsElement(dsContext, acceptorsElementName, "/mq/backupbrokers");
	}
	if (brokerElement == null) return null;
	return brokerElement;
}
/**
 * Queries one directory for brokers whose nested
 * CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF equals a Reference to the given acceptors
 * name.
 */
private IDirElement getBrokerElementFromAcceptorsElement(ITriggerDSContext dsContext, String acceptorsElementName, String fromDirectory) throws DirectoryServiceException {
	Query brokersQuery = new Query();
	brokersQuery.setFrom(new FromDirectory(fromDirectory));
	// setNextComponent builds the two-level attribute path that the query compares against.
	BooleanExpression acceptorsRefExpression = new EqualExpression(new AttributeName("CONFIG_ELEMENT_REFERENCES").setNextComponent("ACCEPTOR_CONFIG_ELEMENT_REF"), new Reference(acceptorsElementName));

	Where acceptorsRefWhere = new Where(new BooleanExpression[] { acceptorsRefExpression });
	brokersQuery.setWhere(acceptorsRefWhere);
	IDirElement[] brokerElements = dsContext.getElements(brokersQuery, true);
	// When several brokers match, only the first returned is used.
	if (brokerElements.length == 0) return null;
	return brokerElements[0];
}
/**
 * Removes runtime location elements under a node that no longer belong to a cluster member on that
 * node. For example, with members B1 on N1 and B2 on N2 and nodeName N1, the directories N1/B1 and
 * N1/B3 leave N1/B1 intact and clear N1/B3.
 */
private void cleanupClusteredBrokerLocationElements(ITriggerDSContext dsContext, IDirElement clusterElement, String nodeName) throws DirectoryServiceException {
	// Find all currently-used broker names for this node.
	List<String> brokersWithSameNodeName = new ArrayList<String>();
	// Every member broker found is expected to have BROKER_ROUTING_PARAMETERS with a non-null
	// ROUTING_NODE_NAME, because equals is called on it; members whose element is missing are
	// skipped.
	IAttributeSet clusterMembersAttributes = (IAttributeSet)clusterElement.getAttributes().getAttribute("CLUSTER_MEMBERS");
	for (Object clusterMember : clusterMembersAttributes.getAttributes().values()) {
		Reference clusterMemberReference = (Reference)clusterMember;
		IDirElement brokerElement = dsContext.getElement(clusterMemberReference.getElementName());
		if (brokerElement == null) continue;
		IAttributeSet brokerAttributes = brokerElement.getAttributes();
		IAttributeSet brokerRoutingParameters = (IAttributeSet)brokerAttributes.getAttribute("BROKER_ROUTING_PARAMETERS");
		String brokerNodeName = (String)brokerRoutingParameters.getAttribute("ROUTING_NODE_NAME");
		// The match compares each broker's own routing node name with the given node, not the
		// cluster's node name.
		if (brokerNodeName.equals(nodeName)) {
			brokersWithSameNodeName.add((String)brokerAttributes.getAttribute("BROKER_NAME"));
		}
	}
	// Clean up runtime location elements that don't correspond to a cluster member for this node.
	String brokerLocationRootDirectory = "/_MQRuntime/location/" + nodeName;
	// A node with no location directory throws DirectoryDoesNotExistException, which here just
	// means there is nothing to clean up.
	try {
		IDirIdentity[] brokerLocationDirectories = dsContext.listDirectories(brokerLocationRootDirectory);
		for (IDirIdentity brokerLocationDirectory : brokerLocationDirectories) {
			String[] brokerLocationDirectoryNameComponents = brokerLocationDirectory.getNameComponents();
			
			// The last path component of each location directory is the broker name, compared
			// exactly with the collected BROKER_NAME values.
			if (!brokersWithSameNodeName.contains(brokerLocationDirectoryNameComponents[brokerLocationDirectoryNameComponents.length - 1])) {
				deleteBrokerLocationElement(dsContext, brokerLocationDirectory.getName() + '/' + "primary");
				deleteBrokerLocationElement(dsContext, brokerLocationDirectory.getName() + '/' + "backup");
			}
		}
	} catch (DirectoryDoesNotExistException e) {
		// A given node may not have any location elements.
	}
}

/**
 * Works out the node a broker runs under: a backup switches to its primary; an unclustered broker
 * uses its own ROUTING_NODE_NAME, while a clustered one uses the cluster's, ignoring its own.
 */
private String getBrokerNodeName(ITriggerDSContext dsContext, IDirElement brokerElementArg) throws DirectoryServiceException {
	//
	// Check the cluster for the node name
	// or else check the broker for the node name
	//
	IDirElement brokerElement = brokerElementArg;
	// The backup's primary is looked up without a null check, so the primary element is expected
	// to exist.
	if ("MQ_BACKUPBROKER".equals(brokerElement.getIdentity().getType())) {
		IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
	      Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
	      brokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
	}
	IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
	Reference clusterReference = (Reference)referenceAttributes.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
	// No cluster reference means the broker's own BROKER_ROUTING_PARAMETERS, which is expected to
	// be present, supplies the node name.
	if (clusterReference == null) {
		IAttributeSet routingAttributes = (IAttributeSet)brokerElement.getAttributes().getAttribute("BROKER_ROUTING_PARAMETERS");
		return (String)routingAttributes.getAttribute("ROUTING_NODE_NAME");
	}
	else
	{
		String clusterElementName = clusterReference.getElementName();
		// A cluster reference under "/NO_STORAGE:" yields null, and callers treat a null node name
		// as having no location elements.
		if(clusterElementName.startsWith("/NO_STORAGE:"))
			return null; 
      	
		IDirElement clusterElement = dsContext.getElement(clusterElementName);
		if (clusterElement == null)
		{
		  return null;
		}
	    // A cluster element missing from the store also gives null, as handled just above.
	    return (String)clusterElement.getAttributes().getAttribute("ROUTING_NODE_NAME");
	}
}


/**
 * Prints "[", a timestamp, and the message to standard output, but only when the m_debug property
 * was set.
 */
void debug(String message) {
	if (m_debug) {
		System.out.print("[");
		// The shared formatter is locked while formatting so that callers locking the same object
		// never use it at the same time.
		synchronized (SonicRNURL.  SIMPLE_DATE_FORMAT) {
			System.out.print(SonicRNURL.  SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
		}
		System.out.print(" ");
		System.out.println(" " + message);
	}
}

/**
 * Handles a new runtime location: when dynamic binding applies, its host names are written into
 * the broker's acceptors and replication connections, then the node's resolved URLs are refreshed.
 */
private void onBrokerLocationCreate(ITriggerDSContext dsContext, IDirElement newElement) throws DirectoryServiceException {
	// Here BROKER_CONFIG_ELEMENT_REF holds the broker's element name as a plain String rather than
	// a Reference, and that broker element is expected to exist.
	String brokerId = (String)newElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
	String nodeName = getNodeNameFromBrokerLocation(newElement.getIdentity().getName());
	debug("DynamicHostTrigger.handleBrokerLocationCreate brokerId, nodeName: " + brokerId + " " + nodeName);
	IDirElement brokerElement = dsContext.getElement(brokerId);
	IDirElement primaryBrokerElement = brokerElement;
	
	String brokerType = brokerElement.getIdentity().getType();
	String hostAttribute = "PRIMARY_ADDR";
	// For a backup, the replication field becomes BACKUP_ADDR and the primary is used to read
	// dynamic binding and find replication connections, while regular acceptors are still those of
	// the backup itself.
	if("MQ_BACKUPBROKER".equals(brokerType))
	{
		IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
		primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
		hostAttribute = "BACKUP_ADDR";
	}
	
	// The node name comes from the location's path rather than from the broker configuration.
	updateBrokerResolvedUrls(primaryBrokerElement, hostAttribute, dsContext,
			brokerElement, newElement, nodeName);
	
 }

/**
 * Mirrors onBrokerLocationCreate, but uses the location element as now stored, re-read by name.
 */
private void onBrokerLocationUpdate(ITriggerDSContext dsContext, IDirElement originalBrokerLocationElement, IDeltaElement updatedBrokerLocationElement) throws DirectoryServiceException {
	// A location already deleted by the time this runs reads as null, and then neither acceptors
	// nor resolved URLs are touched.
	IDirElement newLocationElement  = dsContext.getElement(originalBrokerLocationElement.getIdentity().getName());
	String brokerId = (String)originalBrokerLocationElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
	String nodeName = getNodeNameFromBrokerLocation(updatedBrokerLocationElement.getIdentity().getName());
	debug("DynamicHostTrigger.handleBrokerLocationUpdate brokerId, nodeName: " + brokerId + " " + nodeName);
	IDirElement brokerElement = dsContext.getElement(brokerId);
	IDirElement primaryBrokerElement = brokerElement;
	
	String brokerType = brokerElement.getIdentity().getType();
	String hostAttribute = "PRIMARY_ADDR";
	if("MQ_BACKUPBROKER".equals(brokerType))
	{
		IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
		primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
		hostAttribute = "BACKUP_ADDR";
	}
	// Without braces, only the following call is conditional on the location still existing.
	if(newLocationElement != null)
 	updateBrokerResolvedUrls(primaryBrokerElement, hostAttribute, dsContext,
			brokerElement, newLocationElement, nodeName);

}

/**
 * Acceptor and replication rewriting needs a found primary, dynamic binding, and a location host
 * name (public if set, else private); resolved URLs are refreshed regardless, even when the
 * primary is missing.
 */
private void updateBrokerResolvedUrls(IDirElement primaryBrokerElement,
		String hostAttribute, ITriggerDSContext dsContext,
		IDirElement brokerElement, IDirElement newElement, String nodeName)
		throws DirectoryServiceException {
	if(primaryBrokerElement != null)
	{
	  	boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, primaryBrokerElement);
	  	// getLocationHostname(…, true) is null only when PUBLIC_HOSTNAME is empty and
	  	// PRIVATE_HOSTNAME is absent.
	  	if(useDynamicHostBinding && getLocationHostname(newElement, true) != null)
	  	{
	  		updateBrokerRegularAcceptors(dsContext, brokerElement, newElement );
	  		updateBrokerReplicationAcceptors(dsContext, primaryBrokerElement, newElement, hostAttribute);
	  	}
	}
	// Runs after acceptors are rewritten, so resolution sees the new host names.
	updateResolvedURLs(dsContext, nodeName);
}

/**
 * A deleted location passes null to both updaters, which blanks the host in acceptor URLs and in
 * replication addresses; this handler does not refresh resolved URLs.
 */
private void onBrokerLocationDelete(ITriggerDSContext dsContext, IDirElement deletedElement) throws DirectoryServiceException {
	String brokerId = (String)deletedElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
	String nodeName = getNodeNameFromBrokerLocation(deletedElement.getIdentity().getName());
	debug("DynamicHostTrigger.handleBrokerLocationDelete brokerId, nodeName: " + brokerId + " " + nodeName);
	
	IDirElement brokerElement = dsContext.getElement(brokerId);
	IDirElement primaryBrokerElement = brokerElement;
	
	String brokerType = brokerElement.getIdentity().getType();
	String hostAttribute = "PRIMARY_ADDR";
	if("MQ_BACKUPBROKER".equals(brokerType))
	{
		IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
		primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
		hostAttribute = "BACKUP_ADDR";
	}
	if(primaryBrokerElement != null)
	{
	  	boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, primaryBrokerElement);
	  	
	  	// Blanking happens only for brokers using dynamic binding, which for a backup is read from
	  	// its primary or cluster.
	  	if(useDynamicHostBinding)
	  	{
	  		
	  		// With a null location, the new host is the empty string, so an acceptor URL with host
	  		// hostA and port P is rebuilt from its protocol, an empty host and P.
	  		updateBrokerRegularAcceptors(dsContext, brokerElement, null );
	  		
	  		updateBrokerReplicationAcceptors(dsContext, primaryBrokerElement, null, hostAttribute);
	  	}
	}
}


/**
 * Rewrites the host part of each regular acceptor's ACCEPTOR_URL and ACCEPTOR_EXTERNAL_URL,
 * keeping protocol and port. Each acceptor is written back at most once, and only when one of the
 * two URLs changed.
 */
private void updateBrokerRegularAcceptors(ITriggerDSContext dsContext,
		                         IDirElement brokerElement, IDirElement locationElement) throws DirectoryServiceException {
	
	// Both stay empty when locationElement is null. Otherwise the internal host comes only from
	// PRIVATE_HOSTNAME and can be null, while the external host is PUBLIC_HOSTNAME or empty.
	String newHostname = "";
	String newExternalHostname = "";
	if (locationElement != null) {
		newExternalHostname = getExternalLocationHostname(locationElement);
		newHostname = getLocationHostname(locationElement, false);
	}
	debug("DynamicHostTrigger.updateBrokerRegularAcceptors brokerId == " + brokerElement.getIdentity().getName() + " newHostname " + newHostname + " newExternalHostname " + newExternalHostname);
	IDirElement[] regularAcceptors = getRegularAcceptors(dsContext, brokerElement);
	for (IDirElement regularAcceptor : regularAcceptors) {
		try {
			String url = (String)regularAcceptor.getAttributes().getAttribute("ACCEPTOR_URL");
			boolean updateAcceptor = false;
			if(url != null){
				BrokerURL brokerURL = new BrokerURL(url, true);
				String brokerHost = brokerURL.getBrokerHostName();
				debug("DynamicHostTrigger.updateBrokerRegularAcceptors original acceptor hostname " + brokerHost);
				// An empty, null or "localhost" host is always replaced, even by an empty new
				// host. For example, an acceptor URL with host localhost and port P becomes one
				// with host hostA and port P when PRIVATE_HOSTNAME is hostA.
				updateAcceptor = (brokerHost == null || brokerHost.length()==0 || "localhost".equals(brokerHost));
				if (!updateAcceptor) {
					// An acceptor that already has the new host keeps its URL, but its external
					// URL is still checked below.
					if (!newHostname.equalsIgnoreCase(brokerHost)) {
						// Reached only when the hosts differ ignoring case; checkIsBrokerHost then
						// sees a case-sensitive difference, so the URL is rewritten. A host of
						// HOSTA against a new hostA is left untouched.
						updateAcceptor = checkIsUpdateAcceptor(newHostname,
								brokerHost, updateAcceptor);
						updateAcceptor = checkIsBrokerHost(updateAcceptor,
								brokerHost, newHostname);
					}
				}
				if (updateAcceptor) {
					debug("DynamicHostTrigger.updateBrokerAcceptors changing hostname of acceptor "
							+ regularAcceptor.getIdentity().getName()
							+ " of broker " + brokerElement.getIdentity().getName()
							+ " from " + brokerHost + " to " + newHostname);
					// The URL is rebuilt from protocol, new host and port only, so any other part
					// of the original URL is not carried over.
					brokerURL = new BrokerURL(brokerURL.getBrokerProtocol() + "://" + newHostname
							+ ":" + brokerURL.getBrokerPort());
					regularAcceptor.getAttributes().setStringAttribute("ACCEPTOR_URL", brokerURL.getBrokerURL());
				}
				else
				{
					debug("DynamicHostTrigger.updateBrokerAcceptors will not update acceptor "
							+ regularAcceptor.getIdentity().getName()
							+ " of broker " + brokerElement.getIdentity().getName());
				}
			}
			// url here is still the value read before any rewrite above, so when it serves as the
			// external template, its original host is what gets compared and replaced.
			String externalUrl = (String)regularAcceptor.getAttributes().getAttribute("ACCEPTOR_EXTERNAL_URL");

			// If there is no external URL, but an external hostname, then use the external hostname in the external URL.
			if (externalUrl == null && newExternalHostname != null && newExternalHostname.length() > 0) externalUrl = url;
			boolean updateExternalAcceptor = false;
			if(externalUrl != null)
			{
				BrokerURL brokerExternalURL = new BrokerURL(externalUrl, true);
				String brokerExternalHost = brokerExternalURL.getBrokerHostName();
				debug("DynamicHostTrigger.updateBrokerRegularAcceptors original acceptor external hostname " + brokerExternalHost);
				// The same decision as for the internal URL, against the public host name. When
				// the location has no PUBLIC_HOSTNAME, newExternalHostname is empty and an
				// existing external host is blanked.
				updateExternalAcceptor = (brokerExternalHost == null || brokerExternalHost.length()==0 || "localhost".equals(brokerExternalHost));
				if (!updateExternalAcceptor) {
					// An external host that already matches is left as is; an internal host
					// change made in this pass is still written below.
					if (!newExternalHostname.equalsIgnoreCase(brokerExternalHost)) {
						updateExternalAcceptor = checkIsUpdateAcceptor(newExternalHostname,
								brokerExternalHost,
								updateExternalAcceptor);
						updateExternalAcceptor = checkIsBrokerHost(
								updateExternalAcceptor,
								brokerExternalHost, newExternalHostname);
					}
				}
				if (updateExternalAcceptor) {
					debug("DynamicHostTrigger.updateBrokerAcceptors changing external hostname of acceptor "
							+ regularAcceptor.getIdentity().getName()
							+ " of broker "
							+ brokerElement.getIdentity().getName()
							+ " from "
							+ brokerExternalHost
							+ " to "
							+ newExternalHostname);
					brokerExternalURL = new BrokerURL(brokerExternalURL.getBrokerProtocol() + "://" + newExternalHostname
							+ ":" + brokerExternalURL.getBrokerPort());
					regularAcceptor.getAttributes().setStringAttribute("ACCEPTOR_EXTERNAL_URL", brokerExternalURL.getBrokerURL());
				} else {
					debug("DynamicHostTrigger.updateBrokerAcceptors will not update external acceptor "
							+ regularAcceptor.getIdentity().getName()
							+ " of broker "
							+ brokerElement.getIdentity().getName());
				}
			}
			// One doneUpdate covers both attribute changes; a failure on any acceptor stops the
			// loop, while acceptors already written stay written.
			if (updateAcceptor || updateExternalAcceptor) {
				dsContext.setElement((IDeltaElement)regularAcceptor.doneUpdate());
			}
		} catch (Exception e) {
			// Every exception from parsing, setting or writing is reported as a
			// DirectoryServiceException naming the broker, with the original as cause.
			DirectoryServiceException dirE =
				new DirectoryServiceException("Unable to modify acceptor urls in broker " + brokerElement.getIdentity().getName());
			dirE.initCause(e);
			throw dirE;
		}
	}
	
}

/**
 * Sets the chosen address field (PRIMARY_ADDR or BACKUP_ADDR) of every replication connection of a
 * primary broker to the location's host, public if set, else private.
 */
private void updateBrokerReplicationAcceptors(
		ITriggerDSContext dsContext, IDirElement brokerElement,
		IDirElement locationElement, String hostAttribute) throws DirectoryServiceException
{

	// A null location means the broker has stopped, so the host becomes the empty string.
	String newHostname = (locationElement == null) ? "" : getLocationHostname(locationElement, true);
	// newHostname is empty for a deleted location and can be null when the location has neither
	// host name.
	debug("DynamicHostTrigger.updateBrokerReplicationAcceptors brokerId == "
		+ brokerElement.getIdentity().getName()
		+ " newHostname "
		+ newHostname);

	// A missing reference or one under "/NO_STORAGE:" means there are no replication connections,
	// so nothing is written.
	IDirElement replicationAcceptorsElement = getReplicationAcceptors(dsContext, brokerElement);
	if (replicationAcceptorsElement == null) {
		debug("DynamicHostTrigger.updateBrokerReplicationAcceptors brokerId == "
				+ brokerElement.getIdentity().getName()
				+ " found no replication connections element");
		return;
	}
	// REPLICATION_CONNECTIONS is expected to be a set whose values are themselves attribute sets,
	// one per connection.
	IAttributeSet replicationAcceptors = (IAttributeSet) replicationAcceptorsElement.getAttributes().getAttribute("REPLICATION_CONNECTIONS");
	boolean modified = false;
	try {
		// Each connection is decided separately, and all changes go out in one write at the end.
		for(Object replicationAcceptor : replicationAcceptors.getAttributes().entrySet()){
			Map.Entry entry = (Map.Entry)replicationAcceptor;
			String key = (String) entry.getKey();
			IAttributeSet replicationAcceptorProperties = (IAttributeSet) entry.getValue();

			if(updateReplicationConnection(replicationAcceptorProperties, hostAttribute,
					newHostname))
				modified = true;
		}

		// The element is written once and only if any connection changed; unlike
		// updatePrimaryAndBackupAddresses, this write passes no fireTriggers flag.
		if (modified) dsContext.setElement((IDeltaElement)replicationAcceptorsElement.doneUpdate());
	} catch(Exception e) {
		throw handleException(brokerElement, e);
	}
}

/**
 * Decides and applies one address change, returning true when the field was set.
 */
private boolean updateReplicationConnection(IAttributeSet replicationConnection,
                                    String hostAttribute, String newHostname) throws ReadOnlyException,
                                    AttributeSetTypeException, ConfigException
{
	boolean modified = false;
	String hostname = (String) replicationConnection.getAttribute(hostAttribute);
	// A null or "localhost" address is always replaced, even by an empty new host.
	boolean updateAcceptor = (hostname == null || "localhost".equals(hostname));
	if (!updateAcceptor) {
		// An address that already matches ignoring case is kept, so "HostA" is not replaced by
		// "hosta".
		if (newHostname.equalsIgnoreCase(hostname)) return false;
		updateAcceptor = checkIsUpdateAcceptor(newHostname, hostname,
				updateAcceptor);
	}

	// Any address reaching here that is not null or localhost already differs ignoring case, so it
	// is replaced; a null address was flagged already, so brokerHost is not dereferenced.
	updateAcceptor =  checkIsBrokerHost(updateAcceptor, hostname, newHostname);
	if (updateAcceptor) {
		debug("DynamicHostTrigger.updateReplicationConnection updating attribute "
				+ hostAttribute + " to " + newHostname);
		replicationConnection.setStringAttribute(hostAttribute, newHostname);
		modified = true;
	} else {
		debug("DynamicHostTrigger.updateReplicationConnection did not update attribute "
				+ hostAttribute + " to " + newHostname);
	}
	return modified;

}


/**
 * Turns the flag on only when the new host is empty and the old one is not, as when a location is
 * deleted; otherwise it returns the flag unchanged.
 */
private boolean checkIsUpdateAcceptor(String newHostname, String hostname,
		boolean updateAcceptorArg) {
	boolean updateAcceptor = updateAcceptorArg;
	if (newHostname.length() == 0 && hostname.length() > 0) updateAcceptor = true;
	return updateAcceptor;
}
/**
 * Only when the flag is still false does it compare case-sensitively and return whether the hosts
 * differ; brokerHost must then be non-null.
 */
private boolean checkIsBrokerHost(boolean updateAcceptorArg,
		String brokerHost, String newHostname) {
	boolean updateAcceptor = updateAcceptorArg;
	if (!updateAcceptor) {
		updateAcceptor = !brokerHost.equals(newHostname);
	}
	return updateAcceptor;
}

/**
 * Follows ACCEPTOR_CONFIG_ELEMENT_REF to the acceptors set and each reference in its ACCEPTORS to
 * an acceptor element, returning an empty array when there is no reference or set.
 */
private IDirElement[] getRegularAcceptors(ITriggerDSContext dsContext, IDirElement broker)
	throws DirectoryServiceException
{
	ArrayList<IElement> acceptorList = new ArrayList<IElement>();
	// The broker is expected to carry CONFIG_ELEMENT_REFERENCES, because it is dereferenced
	// without a check.
	Reference acceptorsRef = (Reference)((IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
	if (acceptorsRef != null) {
		IDirElement acceptors = dsContext.getElement(acceptorsRef.getElementName());
		if (acceptors != null) {
			for (Object acceptorRef : ((IAttributeSet)acceptors.getAttributes().getAttribute("ACCEPTORS")).getAttributes().values()) {
				IDirElement acceptor = dsContext.getElement(((Reference)acceptorRef).getElementName());
				// References to acceptor elements no longer in the store are skipped rather than
				// failing.
				if (acceptor != null) {
					acceptorList.add(acceptor);
				}
			}
		}
	}
	IDirElement[] acceptors = new IDirElement[acceptorList.size()];
	acceptorList.toArray(acceptors);
	debug("DynamicHostTrigger.getRegularAcceptors found "
			+ acceptors.length
			+ " regular acceptors for broker "
			+ broker.getIdentity().getName());
	return acceptors;
}

/**
 * Returns null when the broker has no replication reference or it points under "/NO_STORAGE:".
 */
private IDirElement getReplicationAcceptors(ITriggerDSContext dsContext,
	IDirElement broker) throws DirectoryServiceException
{
	Reference acceptorsRef = (Reference) ((IAttributeSet) broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
	// The broker is expected to carry CONFIG_ELEMENT_REFERENCES.
	if (acceptorsRef != null && !acceptorsRef.getElementName().startsWith("/NO_STORAGE:"))
		return dsContext.getElement(acceptorsRef.getElementName());
	return null;
}

/**
 * Re-resolves every factory, JMS connection and route filed under the node, writing a value only
 * where it changed, except for routes, which are always written.
 */
private void updateResolvedURLs(
		ITriggerDSContext dsContext, String nodeName)
		throws DirectoryServiceException {
	
	// Find all the connection factories and xqJMSConnection using the changed node name.
	List<String> usages = null;
	// The list is copied under the lock, and store work then runs without it, so handlers that
	// change the map during this pass do not disturb the loop; the cast below holds because only
	// ArrayLists are ever put in.
	synchronized (m_nodeNameToSonicRNUsageMap) {
		usages = m_nodeNameToSonicRNUsageMap.get(nodeName);
		// No entry means nothing on this node uses a SonicRN URL; a null node name is looked up
		// like any other key.
		if (usages == null) return;

		// Avoid unforeseen exception due to the entries getting modified while we are iterating.
		usages = (List<String>)((ArrayList)usages).clone();
	}

	// Update the resolved brokerLists for these connection factories and xqJMSConnection.
	for (String usage : usages) {
		// Each usage is re-read by name, so the current stored element is resolved.
		IDirElement usageElement = dsContext.getElement(usage);
		// Factories and JMS connections are told apart by path prefix; anything else is checked by
		// element type.
		if (usage.startsWith("/_MFContext")) {
			updateConnectionFactoryResolvedURLs(dsContext, usageElement);
		} else if (usage.startsWith("/xqConnections")) {
			updateXQJMSConnectionResolvedURLs(dsContext, usageElement);
		} else if (MQ_ROUTE_SONIC.equals(usageElement.getIdentity().getType())) {
			// The route's URL is read from the freshly stored element and validated inside the
			// update method.
			String sonicrnUrl = (String) usageElement.getAttributes().getAttribute(
					SONICRN_URL_ATTRIBUTE);
	    	updateDynamicRoutingResolvedURLs(dsContext, usageElement, sonicrnUrl);
		}
	}
}

/////// connection factory stuff starts here

private void updateConnectionFactoryResolvedURLs(
		ITriggerDSContext dsContext, IDirElement factoryElement)
			throws DirectoryServiceException {	
	// Finds the brokerList and RESOLVED_BROKER_LIST items in RefAdresses, resolves a valid SonicRN
	// URL and writes the result only when it differs from the stored one. The loop does not stop
	// early, so with several brokerList items the last one wins, and an item holding both keys
	// counts only as the broker list.
	try
	{
		IAttributeList addrList = (IAttributeList)(factoryElement.getAttributes().getAttribute("RefAdresses"));
		ArrayList<IAttributeSet> items = addrList.getItems();
		String url = null;
		IAttributeSet resolvedSet = null;
		for (IAttributeSet item : items) {
			Object value = null;
			if ((value = item.getAttribute("brokerList")) != null) {
				url = (String)value;
			}
			else if ((value = item.getAttribute("RESOLVED_BROKER_LIST")) != null) {
				resolvedSet = item;
			}
		}
		
        // An invalid URL returns before any write, leaving the old resolved list in place.
        if (!SonicRNURL.isValid(url, false))
        {
			debug("DynamicHostTrigger.updateConnectionFactoryResolvedURLs - Invalid sonicrn url - url:" + url);
			return;
		}

		if (url == null) {
			throw new NullPointerException
			("String url is null at "	+ this.getClass().getName() + ".updateConnectionFactoryResolvedURLs(ITriggerDSContext dsContext, IDirElement factoryElement)");
		}
		url = url.trim();	
		// Resolution is done by java.net.URL.getContent, whose result is cast to String; any
		// failure is wrapped below.
		String resolvedURL = (String)(new URL(url).getContent());
		
		// A factory without a resolved item gets a new item appended to RefAdresses; an unchanged
		// value returns with no write.
		if (resolvedSet == null) {
			resolvedSet = addrList.addNewAttributeSetItem();
		}
		else if (resolvedSet.getAttribute("RESOLVED_BROKER_LIST").equals(resolvedURL)) {
			return;
		}
		resolvedSet.setStringAttribute("RESOLVED_BROKER_LIST", resolvedURL);
		// The second argument is false, the position where updatePrimaryAndBackupAddresses passes
		// its fireTriggers flag.
		dsContext.setElement((IDeltaElement)factoryElement.doneUpdate(), false);
	} catch (Exception e) {
		String connectionFactoryPath = factoryElement.getIdentity().getName();
		// The message shows the factory's path without the "/_MFContext" prefix.
		connectionFactoryPath = connectionFactoryPath.substring("/_MFContext".length());
		DirectoryServiceException dirE = new DirectoryServiceException("Unable to update the resolved urls for JMS connection factory " + connectionFactoryPath);
		dirE.initCause(e);
		throw dirE;
	}
}
/**
 * Accepts class names that start with "progress.message.jclient." and end with
 * "ConnectionFactory", such as progress.message.jclient.XConnectionFactory.
 */
private boolean isConnectionFactoryElement(IDirElement element) {
	IAttributeSet attributes = element.getAttributes();
	String classname = (String)attributes.getAttribute("classname");
	if (!classname.startsWith("progress.message.jclient.")) return false;
	if (!classname.endsWith(CONNECTION_FACTORY)) return false;
	return true;
}
/**
 * Only an exact "JMSType" value qualifies; a missing type_ref does not.
 */
private boolean isXQJMSConnectionElement(IDirElement element) {
	IAttributeSet attributes = element.getAttributes();
	String typeRef = (String)attributes.getAttribute("type_ref");
	if (!"JMSType".equals(typeRef)) return false;
	return true;
}
/**
 * Works on the stored element, re-read by name; failures are logged as warnings and never
 * rethrown, so a URL that cannot be resolved does not fail the create.
 */
private void onConnectionFactoryCreate(ITriggerDSContext dsContext, IDirElement factoryElement) {
	String brokerList = null;
	try {
		// The stored copy is modified and written back, not the element passed in.
		IDirElement storedFactoryElement = dsContext.getElement(factoryElement.getIdentity().getName());
		brokerList = getConnectionFactoryBrokerList(storedFactoryElement);
		setConnectionFactoryResolvedBrokerList(dsContext, storedFactoryElement, null, brokerList);
	} catch (Exception e) {
		// brokerList is still null in the message if the failure happened before it was read.
		dsContext.logMessage("Failed to update resolved URL \"" + brokerList + "\", trace follows...", e, Config.WARNING);
	}
}

/**
 * Recomputes the resolved list when the broker list changed, or when it stayed the same but the
 * resolved list differs between the old and stored versions.
 */
private void onConnectionFactoryUpdate(ITriggerDSContext dsContext, IDirElement originalFactoryElement) {
	String storedBrokerList = null;
	try
	{
		// Retrieve the attributes directly from the store.
		IDirElement storedUpdatedFactoryElement = dsContext.getElement(originalFactoryElement.getIdentity().getName());
		String originalBrokerList = getConnectionFactoryBrokerList(originalFactoryElement);
		storedBrokerList = getConnectionFactoryBrokerList(storedUpdatedFactoryElement);
		
		debug("DynamicHostTrigger.onConnectionFactoryUpdate originalBrokerList storedBrokerList - "
				+ originalBrokerList + " " + storedBrokerList);

		// No broker list before or after means there is nothing to resolve or track.
		if (storedBrokerList == null && originalBrokerList == null)	return;

		// For example, an unchanged broker list whose resolved value is also unchanged returns
		// with no write; if only the resolved value changed, it is recomputed.
		if (storedBrokerList != null && storedBrokerList.equals(originalBrokerList)) {
			String originalResolvedBrokerList = getConnectionFactoryResolvedBrokerList(originalFactoryElement);
			String storedResolvedBrokerList = getConnectionFactoryResolvedBrokerList(storedUpdatedFactoryElement);

			debug("DynamicHostTrigger.onConnectionFactoryUpdate originalResolvedBrokerList storedResolvedBrokerList - "
							+ originalResolvedBrokerList + " " + storedResolvedBrokerList);

			// A stored resolved list that is missing counts as changed and leads to a rewrite.
			if (storedResolvedBrokerList != null && storedResolvedBrokerList.equals(originalResolvedBrokerList)) return;
		}

		// Passing the old list lets updateSonicRNUsage move the factory's map entry from the old
		// node to the new one.
		setConnectionFactoryResolvedBrokerList(dsContext, storedUpdatedFactoryElement, originalBrokerList, storedBrokerList);
	} catch (Exception e) {
		dsContext.logMessage("Failed to update resolved URL \"" + storedBrokerList + "\", trace follows...", e, Config.WARNING);
	}
}

/**
 * Writes the resolved broker list, resolved only for a valid SonicRN URL and copied unchanged
 * otherwise, then stores the element and updates the map through updateSonicRNUsage.
 */
private void setConnectionFactoryResolvedBrokerList(ITriggerDSContext dsContext, 
		                      IDirElement factoryElement, String originalBrokerList, String storedBrokerListArg) throws Exception
{
	String storedBrokerList = storedBrokerListArg;
	storedBrokerList = trimData(storedBrokerList);
	boolean isSonicRNURL = SonicRNURL.isValid(storedBrokerList, false);
	// A plain, non-SonicRN broker list becomes its own resolved value.
	String resolvedBrokerList = (isSonicRNURL) ? (String)(new URL(storedBrokerList).getContent()) : storedBrokerList;
	IAttributeSet factoryAttributes = factoryElement.getAttributes();
	IAttributeList refsAttributeList =
		(IAttributeList)factoryAttributes.getAttribute("RefAdresses");
	// The first RefAdresses item holding RESOLVED_BROKER_LIST is reused; otherwise a new item is
	// appended.
	IAttributeSet resolvedBrokerListAttributes = checkResolvedBrokerList(refsAttributeList);
	//was unable to find resolved list attribute so add it
	if(resolvedBrokerListAttributes == null){
		
		resolvedBrokerListAttributes = refsAttributeList.addNewAttributeSetItem();
		
	}
	resolvedBrokerListAttributes.setStringAttribute("RESOLVED_BROKER_LIST", resolvedBrokerList);
	// The write happens inside updateSonicRNUsage; if it throws, the map is left unchanged.
	updateSonicRNUsage(dsContext, factoryElement, isSonicRNURL, storedBrokerList, originalBrokerList);
}
/**
 * Returns the first brokerList found in RefAdresses, or null; the element must have a RefAdresses
 * list.
 */
private String getConnectionFactoryBrokerList(IDirElement factoryElement) {
	IAttributeSet factoryAttributes = factoryElement.getAttributes();
	IAttributeList refsAttributeList =
		(IAttributeList)factoryAttributes.getAttribute("RefAdresses");
	// The first item wins here, unlike updateConnectionFactoryResolvedURLs, which keeps the last.
	for (Object item : refsAttributeList.getItems()) {
		IAttributeSet itemAttributes = (IAttributeSet)item;
		if (itemAttributes.getAttribute("brokerList") != null) {
			return (String)itemAttributes.getAttribute("brokerList");
		}
	}
	return null;
}
/**
 * Works on the stored element and logs any failure as a warning instead of rethrowing.
 */
private void onXQJMSConnectionCreate(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement) {
	String url = null;
	try {
		IDirElement storedXQJMSConnectionElement = dsContext.getElement(xqJMSConnectionElement.getIdentity().getName());
		url = getXQJMSConnectionURL(storedXQJMSConnectionElement);
		// A connection without a url has nothing to resolve, and nothing is written.
		if (url == null) return;
		setXQJMSConnectionResolvedURL(dsContext, storedXQJMSConnectionElement, null, url);
	} catch (Exception e) {
		dsContext.logMessage("Failed to update resolved URL \"" + url + "\", trace follows...", e, Config.WARNING);
	}
}
/**
 * Same decision rules as onConnectionFactoryUpdate, applied to the url and resolvedUrl values
 * under params.
 */
private void onXQJMSConnectionUpdate(ITriggerDSContext dsContext, IDirElement originalXQJMSConnectionElement) {
	String storedURL = null;
	try {
		// Retrieve the attributes directly from the store.
		IDirElement storedUpdatedXQJMSConnectionElement = dsContext.getElement(originalXQJMSConnectionElement.getIdentity().getName());
		String originalURL = getXQJMSConnectionURL(originalXQJMSConnectionElement);
		storedURL = getXQJMSConnectionURL(storedUpdatedXQJMSConnectionElement);
		
		debug("DynamicHostTrigger.onXQJMSConnectionUpdate originalURL storedURL - "
				+ originalURL + " " + storedURL);
		// Both URLs missing means no work; an unchanged URL with an unchanged resolved value also
		// returns.
		if (storedURL == null && originalURL == null) return;
		if (storedURL != null && storedURL.equals(originalURL)) {
			String originalResolvedURL = getXQJMSConnectionResolvedURL(originalXQJMSConnectionElement);
			String storedResolvedURL = getXQJMSConnectionResolvedURL(storedUpdatedXQJMSConnectionElement);
			debug("DynamicHostTrigger.onXQJMSConnectionUpdate originalResolvedURL storedResolvedURL - "
					+ originalResolvedURL + " " + storedResolvedURL);
			if (storedResolvedURL != null && storedResolvedURL.equals(originalResolvedURL)) return;
		}
		setXQJMSConnectionResolvedURL(dsContext, storedUpdatedXQJMSConnectionElement, originalURL, storedURL);
	} catch (Exception e) {
		dsContext.logMessage("Failed to update resolved URL \"" + storedURL + "\", trace follows...", e, Config.WARNING);
	}
}
/**
 * Resolves a valid SonicRN URL, otherwise copies the URL, or "" when it is null, into
 * params/resolvedUrl/value, then writes and updates the map.
 */
private void setXQJMSConnectionResolvedURL(ITriggerDSContext dsContext, 
		                        IDirElement xqJMSConnectionElement, String originalURL, String storedURLArg)
                               throws Exception
{
	String storedURL = storedURLArg;
	debug("DynamicHostTrigger.setXQJMSConnectionResolvedURL originalURL storedURL - "
			+ originalURL + " " + storedURL);
	storedURL = trimData(storedURL);
	boolean isSonicRNURL = SonicRNURL.isValid(storedURL, false);
	// A null URL is stored as the empty string rather than null.
	String resolvedURL =
			(isSonicRNURL ?
			(String)(new URL(storedURL).getContent())
				:
				((storedURL == null) ? "" : storedURL));

	IAttributeSet xqJMSConnectionAttributes =
		(IAttributeSet)xqJMSConnectionElement.getAttributes().getAttribute("params");
	// Without params there is nowhere to store the value, so neither the store nor the map is
	// touched.
	if(xqJMSConnectionAttributes == null)
        return;
	IAttributeSet resolvedUrlAttrs =
		(IAttributeSet)xqJMSConnectionAttributes.getAttribute(RESOLVED_URL_ATTRIBUTE);
	if (resolvedUrlAttrs == null) {
		resolvedUrlAttrs = createIAttributeSet(xqJMSConnectionAttributes);
	}
	resolvedUrlAttrs.setStringAttribute("value", resolvedURL);
	// Removing the original URL after adding the new one leaves the entry count unchanged when
	// both name the same node.
	updateSonicRNUsage(dsContext, xqJMSConnectionElement,
			isSonicRNURL, storedURL, originalURL);
}
/**
 * Returns null unchanged and otherwise the trimmed text.
 */
private String trimData(String dataArg) {
	String data = dataArg;
	if (data != null) {
		data = data.trim();
	}
	return data;
}
/**
 * Shared by factories and JMS connections despite the parameter name: it writes the element, then
 * files it under the new URL's node when that URL is valid and removes it from the original URL's
 * node.
 */
private void updateSonicRNUsage(ITriggerDSContext dsContext,
		IDirElement xqJMSConnectionElement, boolean isSonicRNURL,
		String storedURL, String originalURL)
		throws DirectoryServiceException, ReadOnlyException {
	// The store write comes first; if it throws, the map is not changed.
	dsContext.setElement((IDeltaElement) xqJMSConnectionElement.doneUpdate(),
			false);
	// For example, moving a factory from a URL on node N1 to one on node N2 adds an entry under N2
	// here and removes the one under N1 below.
	if (isSonicRNURL) {
		addSonicRNUsageToNodeNameMap(xqJMSConnectionElement, storedURL);
	}
	// On create, the original is null, so this removal does nothing.
	removeSonicRNUsageFromNodeNameMap(xqJMSConnectionElement, originalURL);
}

/**
 * Returns null when the element has no params or params has no url set.
 */
private String getXQJMSConnectionURL(IDirElement xqJMSConnectionElement) {
	IAttributeSet xqJMSConnectionAttributes =
		(IAttributeSet)xqJMSConnectionElement.getAttributes().getAttribute("params");
	if(xqJMSConnectionAttributes == null)
		return null;
	IAttributeSet urlAttrs =
		(IAttributeSet)xqJMSConnectionAttributes.getAttribute("url");
	return retrieveAttribute(urlAttrs);
}
/**
 * Unlike getXQJMSConnectionURL, this expects params to be present, as it is dereferenced without a
 * check.
 */
private String getXQJMSConnectionResolvedURL(IDirElement xqJMSConnectionElement) {
	IAttributeSet xqJMSConnectionAttributes =
		(IAttributeSet)xqJMSConnectionElement.getAttributes().getAttribute("params");
	IAttributeSet urlAttrs =
		(IAttributeSet)xqJMSConnectionAttributes.getAttribute(RESOLVED_URL_ATTRIBUTE);
	return retrieveAttribute(urlAttrs);
}
/**
 * Returns the "value" field of a url-style set, or null for a missing set.
 */
private String retrieveAttribute(IAttributeSet urlAttrs) {
	if (urlAttrs == null) return null;
	return (String)urlAttrs.getAttribute("value");
}
/**
 * Returns null when no RefAdresses item holds RESOLVED_BROKER_LIST.
 */
private String getConnectionFactoryResolvedBrokerList(IDirElement connectionFactoryElement) throws ReadOnlyException {
	IAttributeList refsAttributeList =
		(IAttributeList)connectionFactoryElement.getAttributes().getAttribute("RefAdresses");
	IAttributeSet resolvedBrokerListAttributes = checkResolvedBrokerList(refsAttributeList);
	if (resolvedBrokerListAttributes == null) return null;
	return (String)resolvedBrokerListAttributes.getAttribute("RESOLVED_BROKER_LIST");
}
/**
 * The first item with RESOLVED_BROKER_LIST wins; later duplicates are ignored.
 */
private static IAttributeSet checkResolvedBrokerList(IAttributeList refsAttributeList) {
	ArrayList items = refsAttributeList.getItems();
	IAttributeSet resolvedBrokerListAttributes = null;
	for (Object item : items) {
		IAttributeSet itemAttributes = (IAttributeSet)item;
		if (itemAttributes.getAttribute("RESOLVED_BROKER_LIST") != null) {
			resolvedBrokerListAttributes = itemAttributes;
			break;
		}
	}
	return resolvedBrokerListAttributes;
}

// END CONNECTION FACTORY STUFF
private void updateXQJMSConnectionResolvedURLs(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement)
	throws DirectoryServiceException {
	// Re-resolves a JMS connection's url into params/resolvedUrl/value and writes only when the
	// value changed; any failure is rethrown as a DirectoryServiceException naming the connection.
	try {
		IAttributeSet xqJMSConnectionParameters =
			(IAttributeSet)xqJMSConnectionElement.getAttributes().getAttribute("params");
		// No params means nothing to resolve; when params exists, a "url" set is expected inside
		// it.
		if(xqJMSConnectionParameters == null)
		return;
		IAttributeSet urlAttrs = (IAttributeSet)xqJMSConnectionParameters.getAttribute("url");
		String url = (String)urlAttrs.getAttribute("value");

		// A URL that is no longer a valid SonicRN URL is left as it is, keeping the last resolved
		// value.
		if (!SonicRNURL.isValid(url, false))
        {
			debug("DynamicHostTrigger.updateXQJMSConnectionResolvedURLs - Invalid sonicrn url - url:" + url);
			return;
		}

		url = url.trim();	
		String resolvedURL = (String)(new URL(url).getContent());

		IAttributeSet resolvedUrlAttrs =
			(IAttributeSet)xqJMSConnectionParameters.getAttribute(RESOLVED_URL_ATTRIBUTE);
		// A missing resolvedUrl set is created, so the first resolution always leads to a write.
		if (resolvedUrlAttrs == null) {
			resolvedUrlAttrs= createIAttributeSet(xqJMSConnectionParameters);
		}
		else
		{
			String currentResolvedUrl = (String)resolvedUrlAttrs.getAttribute("value");
			// An unchanged resolved value avoids a redundant store write.
			if (resolvedURL.equals(currentResolvedUrl)) {
				return;
			}
		}

		resolvedUrlAttrs.setStringAttribute("value", resolvedURL);
		dsContext.setElement((IDeltaElement)xqJMSConnectionElement.doneUpdate(), false);
	} catch (Exception e) {
		DirectoryServiceException dirE =
			new DirectoryServiceException("Unable to update the resolved urls for ESB JMS connection  " + xqJMSConnectionElement.getIdentity().getName());
		dirE.initCause(e);
		throw dirE;
	}
}
/**
 * Creates the resolvedUrl set inside params and fills its name and type fields; the caller then
 * sets its value.
 */
private IAttributeSet createIAttributeSet(
		IAttributeSet xqJMSConnectionParameters) throws ConfigException {
	IAttributeSet resolvedUrlAttrs;
	resolvedUrlAttrs = xqJMSConnectionParameters.createAttributeSet(RESOLVED_URL_ATTRIBUTE);
	resolvedUrlAttrs.setStringAttribute("name", RESOLVED_URL_ATTRIBUTE);
	resolvedUrlAttrs.setStringAttribute("type", "stringParam");
	return resolvedUrlAttrs;
}

/**
 * Deletes one location element, then its directory once it holds no elements, then the directory
 * above once it holds no subdirectories; each missing piece is tolerated.
 */
private void deleteBrokerLocationElement(ITriggerDSContext dsContext, String brokerLocationElementName) throws DirectoryServiceException {
	try {
		dsContext.deleteElement(brokerLocationElementName);
	} catch (DirectoryDoesNotExistException e) {
		// Location element not found.
	}
	// For example, /_MQRuntime/location/N1/B1/primary gives the parent /_MQRuntime/location/N1/B1
	// and the grandparent /_MQRuntime/location/N1.
	String parentDirectory = brokerLocationElementName.substring(0, brokerLocationElementName.lastIndexOf('/'));
	try {
		// The parent is tested only for elements, so it is deleted when none remain, whatever else
		// it holds.
		if (dsContext.listElements(parentDirectory).length == 0) {
			dsContext.deleteDirectory(parentDirectory);
		}
	} catch (DirectoryDoesNotExistException e) {
		// Directory not found.
	}
	// The grandparent is derived from the parent's path string, whether or not the parent was just
	// deleted.
	String parentsParentDirectory = parentDirectory.substring(0, parentDirectory.lastIndexOf('/'));
	try {
		// The node directory is removed only once no broker directories remain under it.
		if (dsContext.listDirectories(parentsParentDirectory).length == 0) {
			dsContext.deleteDirectory(parentsParentDirectory);			
		}
	} catch (DirectoryDoesNotExistException e) {
		// Directory not found.
	}
}

/**
 * Return the node name section of the runtime location specified by id
 * @param id the name of a broker location element
 */
public String getNodeNameFromBrokerLocation(String id) {
	// Expects a name that starts with "/_MQRuntime/location/" and has a later "/"; for
	// /_MQRuntime/location/N1/B1/primary it returns N1, and without a later slash substring
	// throws.
	String idAfterDirectory = id.substring("/_MQRuntime/location/".length());
	return idAfterDirectory.substring(0, idAfterDirectory.indexOf('/'));
}

/**
 * Re-applies location host names to a primary broker's replication connections after those
 * connections are edited, as long as dynamic binding is on and a location exists.
 */
private void onReplicationConnectionsUpdate(ITriggerDSContext dsContext,
			                  IDirElement originalConnectionsElement, IDeltaElement updatedConnectionsElement)
							throws DirectoryServiceException
{
   boolean needUpdate = false;
   // Only /mq/brokers is searched, so replication connections referenced only from a backup are
   // not handled here.
   IDirElement broker = getBrokerElementFromReplicationConnectionsElement(
		  dsContext, updatedConnectionsElement.getIdentity().getName());
   // Nothing is done when no primary broker in "/mq/brokers" refers to the connections element.
   if (broker == null)
	   return;
   debug("DynamicHostTrigger.onReplicationConnectionsUpdate " + broker.getIdentity().getName());
   // Binding is read from the broker or its cluster; off means the hosts the user entered are
   // kept.
   boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, broker);
   if(!useDynamicHostBinding)
	   return;
   // Either location may be missing; updatePrimaryAndBackupAddresses skips a side with no host
   // name.
   IDirElement primaryLocationElement = getLocationElement(dsContext, broker, false);
   IDirElement backupLocationElement = getLocationElement(dsContext, broker, true);
   if(backupLocationElement == null && primaryLocationElement == null)
     return;
   // The delta may arrive as a complete attribute set, which is always treated as needing an
   // update.
   Object d = updatedConnectionsElement.getDeltaAttributes();
   if(d instanceof IAttributeSet)
   {
	 // A complete attribute set rather than a delta
	 needUpdate = true;   
   }
   else
   {
		// A delta counts only if attributes were modified or added; deletions alone leave the
		// addresses unchanged.
		IDeltaAttributeSet changed = (IDeltaAttributeSet)d;
		String[] names = changed.getModifiedAttributesNames();
		if (names.length>0) {
			needUpdate= true;
		}
		if(!needUpdate){
			names = changed.getNewAttributesNames();
			if (names.length>0) needUpdate = true;
		}
		
   }
   // The stored element is re-read so the full current connection set is rewritten, not just the
   // delta.
   if(needUpdate)
   {
	   debug("DynamicHostTrigger.onReplicationConnectionsUpdate "
		   + "replication connections change needs hostname check for primary and backup");

	   //Get the latest version for the replication connections element from the store.
	   IDirElement replicationsElement = 
			   dsContext.getElement(updatedConnectionsElement.getIdentity().getName());
	   try
	   {
		 // Passes false as fireTriggers.
		 updatePrimaryAndBackupAddresses( dsContext, replicationsElement,primaryLocationElement, backupLocationElement, false);
	   }
	   catch (Exception e)
	   {
		 throw handleException(broker, e);
	   }
   }
   else
   {
		debug("DynamicHostTrigger.onReplicationConnectionsUpdate did not need to update the replications connections");
   }
}

/**
 * Builds, but does not throw, the wrapped exception, so callers write "throw
 * handleException(...)".
 */
private DirectoryServiceException handleException(IDirElement broker, Exception e)
{
	DirectoryServiceException dirE =
		new DirectoryServiceException("Unable to modify replication connection for broker " + broker.getIdentity().getName());
	dirE.initCause(e);
	return dirE;
}

/**
 * Returns the first primary broker whose REPLICATION_CONNECTIONS_ELEMENT_REF equals a Reference to
 * the given name, or null.
 */
private IDirElement getBrokerElementFromReplicationConnectionsElement(
		ITriggerDSContext dsContext, String connectionsElementName) throws DirectoryServiceException
{

	debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement getting broker for " +
	"replication connections elements " + connectionsElementName);
	Query brokersQuery = new Query();
	brokersQuery.setFrom(new FromDirectory("/mq/brokers"));
	BooleanExpression connectionsRefExpression = new EqualExpression(new AttributeName("CONFIG_ELEMENT_REFERENCES").setNextComponent("REPLICATION_CONNECTIONS_ELEMENT_REF"), new Reference(connectionsElementName));
	Where connectionsRefWhere = new Where(new BooleanExpression[] { connectionsRefExpression });
	brokersQuery.setWhere(connectionsRefWhere);
	// When several brokers share the element, only the first one returned is used.
	IDirElement[] brokerElements = dsContext.getElements(brokersQuery, true);
	if (brokerElements.length == 0)
	{
		debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement " +
				"found no broker for replication connections element " + connectionsElementName);
		return null;
	}
	debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement " +
			"found broker " + brokerElements[0].getIdentity().getName() + " for replication connections element " + connectionsElementName);
	return brokerElements[0];
}
/**
 * Looks up /_MQRuntime/location/<node>/<BROKER_NAME>/primary or /backup using the given broker's
 * name; a null node or any lookup failure gives null.
 */
private IDirElement getLocationElement(ITriggerDSContext dsContext, IDirElement broker,
	boolean backup) throws DirectoryServiceException {
	debug("DynamicHostTrigger.getLocationElement called for broker " +
			broker.getAttributes().getAttribute("BROKER_NAME") + (backup? " backup" : " primary"));
	
	String nodeName = getBrokerNodeName(dsContext,broker);
	if(nodeName != null)
	{
		// For example, broker B1 on node N1 with backup true gives
		// /_MQRuntime/location/N1/B1/backup.
		String locationElId = "/_MQRuntime/location/" + nodeName + "/" +
		   broker.getAttributes().getAttribute("BROKER_NAME") + "/" + (backup ? "backup" : "primary");
		IDirElement location = null;
		// Lookup errors are swallowed on purpose so that a missing location simply reads as null.
		try
		{
	     location = dsContext.getElement(locationElId);
		}
		catch (DirectoryServiceException e)
		{
		}
		if(location != null)
		{
	   		debug("DynamicHostTrigger.getLocationElement found location element " +
	   				location.getIdentity().getName() + " for broker " +
	   				broker.getAttributes().getAttribute("BROKER_NAME") + (backup? " backup" : " primary"));
		    return location;
		}
	}
	debug("DynamicHostTrigger.getLocationElement found no location element for broker " +
			broker.getAttributes().getAttribute("BROKER_NAME") + (backup? " backup" : " primary"));
	return null;
}

/**
 * A non-clustered primary uses its own USE_DYNAMIC_HOST_BINDING, a clustered one uses the
 * cluster's; a cluster under "/NO_STORAGE:", a missing cluster or a missing primary gives false.
 */
private boolean getUseDynamicHostBinding(ITriggerDSContext dsContext,
			                   IDirElement brokerOrBackupBroker) throws DirectoryServiceException {
	debug("DynamicHostTrigger.getUseDynamicHostBinding finding setting for broker " + brokerOrBackupBroker.getIdentity().getName());
	Boolean dynamic = null;
	IDirElement primaryBroker = null;
	String type = brokerOrBackupBroker.getIdentity().getType();
	// Any other type is treated as a backup and resolved through its PRIMARY_CONFIG_ELEMENT_REF.
	if("MQ_BROKER".equals(type))
	{
	  primaryBroker = brokerOrBackupBroker; 
	}
	else
	{
		IAttributeSet refs =
			(IAttributeSet) brokerOrBackupBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference primaryRef = null;
		if(refs != null)
		 primaryRef = (Reference) refs.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
		// retrieveElement returns the null passed in when there is no reference or it points under
		// "/NO_STORAGE:".
		primaryBroker = retrieveElement(primaryRef, primaryBroker, dsContext);
	}
	if(primaryBroker != null)
	{
		debug("DynamicHostTrigger.getUseDynamicHostBinding found primary broker " + primaryBroker.getIdentity().getName());
	  IAttributeSet brokerRefs =
		(IAttributeSet) primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
	  // The primary is expected to carry CONFIG_ELEMENT_REFERENCES.
	  Reference clusterRef = (Reference) brokerRefs.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
	  if(clusterRef != null)
	  {
        
		  // A "/NO_STORAGE:" cluster reference leaves dynamic as null, so the result is false
		  // without reading the broker's own flag.
		  if(!clusterRef.getElementName().startsWith("/NO_STORAGE:"))
		  {
		    debug("DynamicHostTrigger.getUseDynamicHostBinding found cluster for broker " + clusterRef.getElementName());
		    IDirElement cluster = dsContext.getElement(clusterRef.getElementName());
		    if(cluster != null)
		    dynamic =
			(Boolean)cluster.getAttributes().getAttribute("USE_DYNAMIC_HOST_BINDING");
		  }
	    
	  }
	  else
	  {
		 // Read only for brokers outside a cluster; a clustered broker's own flag is ignored.
		 dynamic =	(Boolean) primaryBroker.getAttributes().getAttribute("USE_DYNAMIC_HOST_BINDING");
	  }
	}
	else
	{
		debug("DynamicHostTrigger.getUseDynamicHostBinding did not find primary broker to look for flag");
	}
    // Only an explicit true enables binding; null and false both give false.
    if (dynamic != null && dynamic.booleanValue())
    {
    	debug("DynamicHostTrigger.getUseDynamicHostBinding returning true");
    	return true;
    }
    debug("DynamicHostTrigger.getUseDynamicHostBinding returning false");
    return false;
}

	/**
	 * Sets PRIMARY_ADDR from the primary location and BACKUP_ADDR from the backup location on
	 * every replication connection, using public host names where set. A side with no or empty
	 * host is skipped, so this method never blanks an address.
	 */
	private void updatePrimaryAndBackupAddresses(ITriggerDSContext dsContext, IDirElement replicationsElement,
			                    IDirElement primaryLocationElement, IDirElement backupLocationElement, boolean fireTriggers) throws Exception
	{
						// This element has changed. Check if we need to update the hostnames.
						debug(
							"DynamicHostTrigger.updatePrimaryAndBackupAddresses replication connections change needs hostname check for primary and backup");
						// For example, a primary location with PUBLIC_HOSTNAME pubA and
						// PRIVATE_HOSTNAME privA gives pubA, and with no public name gives privA.
						String primaryHostname = null;
						if(primaryLocationElement != null)
						{
						  primaryHostname = getLocationHostname(primaryLocationElement, true);
						}
						String backupHostname = null;
						if(backupLocationElement != null)
						{ 
						  backupHostname =getLocationHostname(backupLocationElement, true);
						}
						IAttributeSet replicationAcceptors = (IAttributeSet) replicationsElement.getAttributes().getAttribute("REPLICATION_CONNECTIONS");
						boolean modified = false;
	
						// Each connection is decided separately through
						// updateReplicationConnection.
						for(Object replicationAcceptor : replicationAcceptors.getAttributes().entrySet()){
							Map.Entry entry = (Map.Entry)replicationAcceptor;
							String key = (String) entry.getKey();
							IAttributeSet replicationAcceptorProperties = (IAttributeSet) entry.getValue();

							// Empty host names are skipped here, unlike
							// updateBrokerReplicationAcceptors, which writes an empty host after a
							// location is deleted.
							if(primaryHostname != null && primaryHostname.length() > 0 )
							{
						    if(updateReplicationConnection(replicationAcceptorProperties, "PRIMARY_ADDR",
						    		 primaryHostname))
						    	modified = true;
							}
							if(backupHostname != null && backupHostname.length() > 0 )
							{
							 if(updateReplicationConnection(replicationAcceptorProperties, "BACKUP_ADDR",
									                 backupHostname))
								 modified = true;
							}
						}

						// fireTriggers is passed through to the single write, and the write is
						// made only when some field changed.
						if(modified)
						{
						  debug("DynamicHostTrigger.updatePrimaryAndBackupAddresses made hostname modifications to replication connections");
						  dsContext.setElement((IDeltaElement)replicationsElement.doneUpdate(), fireTriggers);
						}
						else
						{
							  debug("DynamicHostTrigger.updatePrimaryAndBackupAddresses made no hostname modifications to replication connections");
						}
	}

	/**
	 * Walks every broker location directory under the node and rewrites acceptor and replication
	 * hosts for brokers in the given cluster; a node with no location directory means nothing is
	 * running there.
	 */
	private void resolveClusteredBrokerAcceptorsAndReplicationConnections(
			                                        ITriggerDSContext dsContext, String nodename,
	                                                String clusterId) throws Exception {

			String nodeDirectory = "/_MQRuntime/location/" + nodename;
			IDirIdentity[] brokerLocationDirectories = null;
			try
			{
				// The directory listing is the only source of brokers here; members without a
				// location are not visited.
				brokerLocationDirectories = dsContext.listDirectories(nodeDirectory);
			}
			catch (DirectoryDoesNotExistException dirDoesNotExist)
			{
				return;//none running on this node so nothing to update!
			}
			
			// Each broker directory is expected to hold a "primary" and/or a "backup" location
			// element.
			for (IDirIdentity brokerLocationDirectory : brokerLocationDirectories){
				// Both lookups run for every directory, and a missing element reads as null.
				IDirElement primaryLocation = dsContext.getElement(brokerLocationDirectory.getName() + "/"+ "primary");
				IDirElement backupLocation = dsContext.getElement(brokerLocationDirectory.getName() + "/"+ "backup");
				// A broker directory may have a backup location but no primary location.
				String primaryBrokerId = (primaryLocation == null) ? null : (String) primaryLocation.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
				// The primary broker is read from the location's BROKER_CONFIG_ELEMENT_REF string,
				// not from the cluster member list.
				IDirElement primaryBroker =	(primaryBrokerId == null) ? null : dsContext.getElement(primaryBrokerId);
				if (primaryBroker != null) {
					IAttributeSet refs =
						(IAttributeSet) primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
					Reference clusterRef = (Reference) refs.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
					// Only brokers whose cluster reference matches clusterId exactly are updated,
					// so other brokers sharing the node are left alone.
					if (clusterRef != null && clusterRef.getElementName().equals(clusterId)) {
						updateBrokerRegularAcceptors(dsContext, primaryBroker,primaryLocation);
						IDirElement replicationsElement = null; 
						replicationsElement = retrieveReplicationsElement(dsContext, refs, replicationsElement);
						// The primary's replication connections receive both the primary and the
						// backup location hosts, and the write passes true as fireTriggers.
						if(replicationsElement != null)
						updatePrimaryAndBackupAddresses( dsContext, replicationsElement, primaryLocation, backupLocation, true);
					}
				}
				IDirElement backupBroker = null;
				// Backup acceptors are rewritten for every backup location under the node, without
				// the cluster check applied to primaries.
				if(backupLocation != null)
				 backupBroker =
					dsContext.getElement((String) backupLocation.getAttributes().getAttribute(
							"BROKER_CONFIG_ELEMENT_REF"));
				
				if (backupBroker != null) {
					updateBrokerRegularAcceptors(dsContext, backupBroker, backupLocation);							
				}	
			}
	}
	/**
	 * Returns the element behind REPLICATION_CONNECTIONS_ELEMENT_REF, or the passed-in value when
	 * the reference is missing or under "/NO_STORAGE:"; refs must be non-null.
	 */
	private static IDirElement retrieveReplicationsElement(ITriggerDSContext dsContext,
			                                       IAttributeSet refs, IDirElement replicationsElementArg) throws DirectoryServiceException {
		IDirElement replicationsElement = replicationsElementArg;
		Reference replicationReference = (Reference) refs.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
		replicationsElement = retrieveElement(replicationReference,	replicationsElement, dsContext);
		return replicationsElement;
	}

	/**
	 * Fetches the referenced element unless the reference is null or under "/NO_STORAGE:", in
	 * which case the value passed in is returned unchanged.
	 */
	private static IDirElement retrieveElement(Reference replicationReference,
			IDirElement replicationsElementArg,
            ITriggerDSContext dsContext) throws DirectoryServiceException
    {
		IDirElement replicationsElement = replicationsElementArg; 
		// The check is on the reference's name only; the fetched element can still be null if
		// absent from the store.
		if (replicationReference != null
				&& !replicationReference.getElementName().startsWith("/NO_STORAGE:"))
			replicationsElement = dsContext.getElement(replicationReference.getElementName());
		return replicationsElement;
	}

/**
 * With useExternal true, a non-empty PUBLIC_HOSTNAME wins; otherwise PRIVATE_HOSTNAME is returned,
 * which may be null.
 */
private String getLocationHostname(IDirElement location, boolean useExternal) {
	String externalHost = getExternalLocationHostname(location);
	// For example, with PUBLIC_HOSTNAME pubA and PRIVATE_HOSTNAME privA, true gives pubA and false
	// gives privA.
	if (useExternal && externalHost != null && externalHost.length() > 0) return externalHost;
	return (String)location.getAttributes().getAttribute("PRIVATE_HOSTNAME");
}
/**
 * Never returns null: a missing or empty PUBLIC_HOSTNAME gives the empty string.
 */
private String getExternalLocationHostname(IDirElement location) {
	String publicHost = (String)location.getAttributes().getAttribute(
			"PUBLIC_HOSTNAME");
	if(publicHost != null && publicHost.length()> 0)
		return publicHost;
	return "";
}
/**
 * Resolves a new route's SONICRN_URL into URLS and files the route under its node; an invalid or
 * missing URL leaves both untouched.
 */
private void onDynamicRoutingCreate(ITriggerDSContext dsContext, IDirElement dynamicRouting)
		throws DirectoryServiceException {
	debug("DynamicHostTrigger.onDynamicRoutingCreate - dynamicRouting:"
			+ dynamicRouting.getIdentity().getName());
	String sonicrnUrl = (String) dynamicRouting.getAttributes().getAttribute(
			SONICRN_URL_ATTRIBUTE);
    // Validation happens here, before trimming, so updateDynamicResolvedUrlAddSonicRNUsage can
    // trim without a null check.
    if (!	SonicRNURL.isValid(sonicrnUrl, false)) {
		debug("DynamicHostTrigger.onDynamicRoutingCreate - Invalid sonicrn url - sonicrnUrl:"
				+ sonicrnUrl);
		return;
	}
	// The route's name, not the passed element, is what gets stored in the map.
	updateDynamicResolvedUrlAddSonicRNUsage(sonicrnUrl, dsContext,
			dynamicRouting);
}

/**
 * Checks added, then modified, then deleted SONICRN_URL in that order; the first two branches
 * return after acting, so only one kind of change is handled per update.
 */
private void onDynamicRoutingUpdate(ITriggerDSContext dsContext, IDirElement originalDynamicRouting,
		IDeltaElement updatedDynamicRouting) throws DirectoryServiceException {
	debug("DynamicHostTrigger.onDynamicRoutingUpdate - originalDynamicRouting:"
			+ originalDynamicRouting.getIdentity().getName()
			+ " updatedDynamicRouting:" + updatedDynamicRouting.getIdentity().getName());
	IDeltaAttributeSet updatedAttributes = (IDeltaAttributeSet)updatedDynamicRouting.getDeltaAttributes();
	// An added SONICRN_URL is treated like a newly created route: it is resolved and the route is
	// filed under its node.
	String[] attrNames = updatedAttributes.getNewAttributesNames();
	try {
		for (String attrName : attrNames) {
			if (SONICRN_URL_ATTRIBUTE.equals(attrName)) {
				String updatedSonicrnUrl = (String) updatedAttributes.getNewValue(SONICRN_URL_ATTRIBUTE);
				debug("DynamicHostTrigger.onDynamicRoutingUpdate - SONICRN_URL added - " + updatedSonicrnUrl);
	            if (!SonicRNURL.isValid(updatedSonicrnUrl, false)) {
	        		debug("DynamicHostTrigger.onDynamicRoutingUpdate - Invalid sonicrn url - updatedSonicrnUrl:"
	        				+ updatedSonicrnUrl);
	        		return;
	        	}
	        	updateDynamicResolvedUrlAddSonicRNUsage(updatedSonicrnUrl,
	        			dsContext, originalDynamicRouting);
	        	return;
			}
		}
		// For a modified URL, the new value is trimmed and compared with the untrimmed original,
		// so a change only in surrounding spaces also counts.
		attrNames = updatedAttributes.getModifiedAttributesNames();
		for (String attrName : attrNames) {
			if (SONICRN_URL_ATTRIBUTE.equals(attrName)) {
				String originalSonicrnUrl = (String) originalDynamicRouting.getAttributes()
						.getAttribute(SONICRN_URL_ATTRIBUTE);
				String updatedSonicrnUrl = (String) updatedAttributes.getNewValue(SONICRN_URL_ATTRIBUTE);
				debug("DynamicHostTrigger.onDynamicRoutingUpdate - SONICRN_URL updated - "
						+ "originalSonicrnUrl updatedSonicrnUrl - "
						+ originalSonicrnUrl + " " + updatedSonicrnUrl);
				// The trimmed value is used both for resolution and for the map, matching how
				// addSonicRNUsageToNodeNameMap trims.
				if (updatedSonicrnUrl != null) {
					updatedSonicrnUrl = updatedSonicrnUrl.trim();
				}
				// A changed, non-null URL is re-resolved (a no-op for an invalid one), then the
				// map entry moves only if the node changed. An invalid URL counts as node "", so
				// going from a valid URL on N1 to an invalid one removes the N1 entry.
				if (updatedSonicrnUrl != null
						&& !updatedSonicrnUrl.equals(originalSonicrnUrl)) {
					updateDynamicRoutingResolvedURLs(dsContext,	originalDynamicRouting, updatedSonicrnUrl);
					String originalNodeName = "";
					// The original URL is used untrimmed here, while the usage map stored it
					// trimmed.
					if (SonicRNURL.isValid(originalSonicrnUrl, false)) {
						originalNodeName = new SonicRNURL(originalSonicrnUrl).getNodename();
					}
					String updatedNodeName = "";
					if (SonicRNURL.isValid(updatedSonicrnUrl, false)) {
						updatedNodeName = new SonicRNURL(updatedSonicrnUrl).getNodename();
					}
					// The entry moves only when the nodes differ, so a new URL on the same node
					// keeps its single entry.
					if (!updatedNodeName.equals(originalNodeName)) {
						removeSonicRNUsageFromNodeNameMap(originalDynamicRouting, originalSonicrnUrl);
						addSonicRNUsageToNodeNameMap(originalDynamicRouting, updatedSonicrnUrl);
					}
					return;
				} else if(updatedSonicrnUrl==null || updatedSonicrnUrl.isEmpty()) {
					removeSonicRNUsageFromNodeNameMap(originalDynamicRouting, originalSonicrnUrl);
				}
				return;
			}
		}
		// A deleted SONICRN_URL removes the route from its old node; URLS is not cleared.
		attrNames = updatedAttributes.getDeletedAttributesNames();
		for (String attrName : attrNames) {
			if (SONICRN_URL_ATTRIBUTE.equals(attrName)) {
				String originalSonicrnUrl = (String) originalDynamicRouting.getAttributes()
						.getAttribute(SONICRN_URL_ATTRIBUTE);
				debug("DynamicHostTrigger.onDynamicRoutingUpdate - SONICRN_URL removed (or set to null) - "
						+ "originalSonicrnUrl - " + originalSonicrnUrl);
				removeSonicRNUsageFromNodeNameMap(originalDynamicRouting, originalSonicrnUrl);
			}
		}
	} catch (Exception e) {
		// Every failure, including one from the store write, is rethrown with the route's name and
		// the cause attached.
		throw new DirectoryServiceException("DynamicHostrigger.onDynamicRoutingUpdate" +
						" - Error on handling of dynamic routing update:"
				+ originalDynamicRouting.getIdentity().getName(), e);
	}
}

/**
 * Expects a URL already validated by the caller and so non-null; it resolves and writes URLS
 * first, then adds the map entry.
 */
private void updateDynamicResolvedUrlAddSonicRNUsage(String updatedSonicrnUrlArg,
		ITriggerDSContext dsContext,
		IDirElement originalDynamicRouting) throws DirectoryServiceException {
	String updatedSonicrnUrl = updatedSonicrnUrlArg;
	// The map entry is filed under the trimmed URL, matching what updateDynamicRoutingResolvedURLs
	// resolves.
	updatedSonicrnUrl = updatedSonicrnUrl.trim();
	updateDynamicRoutingResolvedURLs(dsContext,
			originalDynamicRouting, updatedSonicrnUrl);
	addSonicRNUsageToNodeNameMap(originalDynamicRouting, updatedSonicrnUrl);
}

/**
 * Removes the route from the node of its last URL; a missing or invalid URL leaves the map
 * unchanged.
 */
private void onDynamicRoutingDelete(ITriggerDSContext dsContext, IDirElement dynamicRouting)
		throws DirectoryServiceException {
	debug("DynamicHostTrigger.onDynamicRoutingDelete - dynamicRouting:"
			+ dynamicRouting.getIdentity().getName());
	String sonicrnUrl = (String) dynamicRouting.getAttributes().getAttribute(
			SONICRN_URL_ATTRIBUTE);
	removeSonicRNUsageFromNodeNameMap(dynamicRouting, sonicrnUrl);
}

/**
 * Resolves a valid SonicRN URL and writes it to URLS on the stored route; an invalid one returns
 * quietly, and any other failure is wrapped.
 */
private void updateDynamicRoutingResolvedURLs(ITriggerDSContext dsContext,
		                                      IDirElement dynamicRouting, String sonicrnUrlArg)
		throws DirectoryServiceException {
	String sonicrnUrl = sonicrnUrlArg;
	debug("DynamicHostTrigger.updateDynamicRoutingResolvedURLs - dynamicRouting: "
			+ dynamicRouting.getIdentity().getName()
			+ " SONICRN_URL:" + sonicrnUrl);
    if (!SonicRNURL.isValid(sonicrnUrl, false))
    {
		debug("DynamicHostTrigger.updateDynamicRoutingResolvedURLs - Invalid sonicrn url - sonicrnUrl:"
				+ sonicrnUrl);
		return;
	}
	// Trimmed after validation, as in the other resolve paths.
	sonicrnUrl = sonicrnUrl.trim();
	try
	{
		// java.net.URL.getContent performs the resolution, and its result is cast to String.
		String resolvedUrls = (String)(new URL(sonicrnUrl).getContent());
		debug("DynamicHostTrigger.updateDynamicRoutingResolvedURLs - resolvedUrls: "
				+ resolvedUrls);
		// set the resolved attribute
		IDirElement routingDefinition = dsContext.getElement(dynamicRouting.getIdentity().getName());
		// The route is re-read from the store, and unlike the factory and connection paths, URLS
		// is written on every call without comparing it to the current value.
		routingDefinition.getAttributes(
				).setStringAttribute(URLS_ATTRIBUTE, resolvedUrls);
		// false is passed in the position where updatePrimaryAndBackupAddresses passes its
		// fireTriggers flag.
		dsContext.setElement((IDeltaElement) routingDefinition.doneUpdate(), false);
		debug("DynamicHostTrigger.updateDynamicRoutingResolvedURLs - dynamicRouting: "
				+ dynamicRouting.getIdentity().getName()
				+ " URLS:" + resolvedUrls);
	} catch (Exception e) {
		throw new DirectoryServiceException("DynamicHostTrigger.updateDynamicRoutingResolvedURLs" +
			" - Unable to set resolved urls for dynamicRouting - sonicrnUrl: "
			+ dynamicRouting + " - " + sonicrnUrl, e);
	}
}

// Sonic routing definitions whose SONICRN_URL is a sonicrn URL.
private IDirElement[] getSonicRNDynamicRoutings(ITriggerDSContext dsContext, boolean forUpdate) throws DirectoryServiceException {
	// Collects matching routes into a new list, so the caller always gets a fresh, possibly empty
	// array.
	List<IDirElement> dynamicRouting = new ArrayList<IDirElement>();

	Query query = new Query();
	query.setFrom(new FromDirectory("/mq/routes"));
	BooleanExpression expression = new StartsWithExpression(
		new AttributeName(SONICRN_URL_ATTRIBUTE),
		"sonicrn:///");
	Where where = new Where(new BooleanExpression[] { expression });
	query.setWhere(where);

	debug("DynamicHostTrigger.getSonicRNDynamicRoutings - query:" + query);
	IDirElement[] routingDefinitions = dsContext.getElements(query, forUpdate);

	// A null or empty result is tolerated and gives an empty array.
	if (routingDefinitions != null && routingDefinitions.length > 0) {
		for (IDirElement routingDefinition : routingDefinitions) {
			// The type filter keeps only MQ_ROUTE_SONIC routes, whatever else /mq/routes contains.
			if (MQ_ROUTE_SONIC.equals(routingDefinition.getIdentity().getType())) {
				dynamicRouting.add(routingDefinition);
			}
		}
	}
	debug("DynamicHostTrigger.getSonicRNDynamicRoutings - queryResult:" + dynamicRouting);
	// toArray with a zero-length array allocates a result of the exact size.
	return dynamicRouting.toArray(new IDirElement[0]);
}}
