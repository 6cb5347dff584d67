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
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.url.BrokerURL;
import com.bradetec.mf.common.url.SonicRNURL;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trigger entry points onCreate, onUpdate and onDelete each loop over the changed elements and
 * dispatch on the element type string. Types not matched by a branch fall through silently. The
 * one instance-level cache is m_nodeNameToSonicRNUsageMap, and every read or write of it is done
 * while holding its own monitor.
 */
public class DynamicHostTrigger implements IValidator {
    
    /**
     * Read once per instance from the DEBUG_SONICRNHANDLER system property, defaulting to false.
     * Only debug() consults it, so setting the property after construction has no effect on an
     * existing trigger.
     */
    private boolean m_debug = Boolean.parseBoolean(System.getProperty("DEBUG_SONICRNHANDLER", "false"));
    
    private static final String CONNECTION_FACTORY = "ConnectionFactory";
    
    private Map<String, List<String>> m_nodeNameToSonicRNUsageMap = new HashMap<String, List<String>>();
    
    /**
     * Returned by getElementTypesValidated. MQ_ACCEPTORS, MQ_ACCEPTOR_TCPS, MQ_ACCEPTOR_TUNNELING
     * and MQ_REPLICATION_CONNECTIONS are handled only in onUpdate. MQ_CLUSTER is handled in
     * onUpdate and onDelete. MQ_BACKUPBROKER is handled in onCreate and onDelete but not in
     * onUpdate.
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
        "MQ_REPLICATION_CONNECTIONS"
        };
    
    /**
     * Builds the node-name map from the directory before any trigger call arrives. Connection
     * factories are scanned recursively from /_MFContext, then JMS connections from
     * /xqConnections. A directory failure during the factory scan propagates out of the
     * constructor. A missing /xqConnections directory is tolerated.
     */
    public DynamicHostTrigger(ITriggerDSContext dsContext) throws DirectoryServiceException {
        addConnectionFactoriesToNodeNameMap(dsContext, "/_MFContext");
        addXQConnectionsToNodeNameMap(dsContext);
    }
    
    public String[] getElementTypesValidated() {
        return TYPES_VALIDATED;
    }

    public String getReleaseVersion() {
        return "*";
    }
    
    public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception {}
    
    /**
     * A ReferenceObject is handled only when its classname marks it as a connection factory, and a
     * connection only when its type_ref is JMSType. A broker or backup broker is handed to
     * onBrokerCreate with a primary flag, true for MQ_BROKER and false for MQ_BACKUPBROKER.
     */
    public void onCreate(ITriggerDSContext dsContext, IDirElement[] newElements) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onCreate length of additions == " + newElements.length);
        for (IDirElement newElement : newElements) {
            IElementIdentity identity = newElement.getIdentity();
            String type = identity.getType();
            if (type.equals("MQ_RUNTIME_LOCATION")) {
                onBrokerLocationCreate(dsContext, newElement);
            } else if (type.equals("ReferenceObject")) {
                if (isConnectionFactoryElement(newElement)) {
                    onConnectionFactoryCreate(dsContext, newElement);
                }
            } else if (type.equals("connection")) {
                if (isXQJMSConnectionElement(newElement)) {
                    onXQJMSConnectionCreate(dsContext, newElement);
                }
            } else if (type.equals("MQ_BROKER")) {
                onBrokerCreate(dsContext, newElement, true);
            } else if (type.equals("MQ_BACKUPBROKER")) {
                onBrokerCreate(dsContext, newElement, false);
            } 
        }
    }
    
    /**
     * originalElements[i] and updatedElements[i] must describe the same element. The loop runs
     * over originalElements.length, so the delta array has to be at least as long. The type comes
     * from the delta's identity, while the factory and connection classification below reads the
     * original element's attributes.
     */
    public void onUpdate(ITriggerDSContext dsContext, IDirElement[] originalElements, IDeltaElement[] updatedElements) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onUpdate length of changes == " + originalElements.length);
        for (int i = 0; i < originalElements.length; i++) {
            IDirElement originalElement = originalElements[i];
            IDeltaElement updatedElement = updatedElements[i];
            IElementIdentity identity = updatedElement.getIdentity();
            String type = identity.getType();
            if (type.equals("MQ_RUNTIME_LOCATION")) {
                onBrokerLocationUpdate(dsContext, originalElement, updatedElement);
            } else if (type.equals("ReferenceObject")) {
                // Classification reads the pre-update classname, so an element that stops being a
                // factory in this update is still routed to the factory handler, and one that only
                // becomes a factory is not.
                if (isConnectionFactoryElement(originalElements[i])) {
                    onConnectionFactoryUpdate(dsContext, originalElement, updatedElement);
                }
            } else if (type.equals("connection")) {
                if (isXQJMSConnectionElement(originalElement)) {
                    onXQJMSConnectionUpdate(dsContext, originalElement, updatedElement);
                }
            } else if (type.equals("MQ_BROKER")) {
                // Backup broker updates have no branch here. Backup broker changes reach this
                // trigger only through create and delete.
                onBrokerUpdate(dsContext, originalElement, updatedElement);
                
            } else if (type.equals("MQ_CLUSTER")) {
                onClusterUpdate(dsContext, originalElement, updatedElement);
            } else if (type.equals("MQ_ACCEPTORS")) {
                onAcceptorsUpdate(dsContext, originalElement, updatedElement);
            } else if (type.equals("MQ_ACCEPTOR_TCPS") || type.equals("MQ_ACCEPTOR_TUNNELING")) {
                onAcceptorUpdate(dsContext, originalElement, updatedElement);
            } else if (type.equals("MQ_REPLICATION_CONNECTIONS")) {
                onReplicationConnectionsUpdate(dsContext, originalElement, updatedElement);
            }
        }
    }
    
    /**
     * Mirrors onCreate, but deleted elements are passed as they were before deletion. The
     * directory may no longer hold them, so handlers read their attributes from the element given
     * here.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] deletedElements) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onDelete length of additions == " + deletedElements.length);
        for (IDirElement deletedElement : deletedElements) {
            IElementIdentity identity = deletedElement.getIdentity();
            String type = identity.getType();
            if (type.equals("MQ_RUNTIME_LOCATION")) {
                onBrokerLocationDelete(dsContext, deletedElement);
            } else if (type.equals("ReferenceObject")) {
                if (isConnectionFactoryElement(deletedElement)) {
                    onConnectionFactoryDelete(dsContext, deletedElement);
                }
            } else if (type.equals("connection")) {
                if (isXQJMSConnectionElement(deletedElement)) {
                onXQJMSConnectionDelete(dsContext, deletedElement);
                }
            } else if (type.equals("MQ_BROKER")) {
                onBrokerDelete(dsContext, deletedElement, true);
            } else if (type.equals("MQ_BACKUPBROKER")) {
                onBrokerDelete(dsContext, deletedElement, false);
            } else if (type.equals("MQ_CLUSTER")) {
                onClusterDelete(dsContext, deletedElement);
                
            }
        }
    }

    /**
     * Depth-first walk: every child directory is processed before the directory's own elements.
     * The query keeps elements whose classname contains ConnectionFactory anywhere. That test is
     * looser than isConnectionFactoryElement, which also requires the progress.message.jclient.
     * prefix.
     */
    private void addConnectionFactoriesToNodeNameMap(ITriggerDSContext dsContext, String directoryName) throws DirectoryServiceException {
        // recurse into all child directories
        IDirIdentity[] directories = dsContext.listDirectories(directoryName);
        for (IDirIdentity directory : directories) {
            addConnectionFactoriesToNodeNameMap(dsContext, directory.getName());
        }
        
        // get the elements whose classname contains the string
        // ConnectionFactory
        From elementType = new FromDirectory(directoryName);
        BooleanExpression classIsFactoryClass = new ContainsExpression(
                new AttributeName("classname"), CONNECTION_FACTORY);
        Where factoryClass = new Where(new BooleanExpression[] { classIsFactoryClass });
        Query factoriesQuery = new Query();
        factoriesQuery.setFrom(elementType);
        factoriesQuery.setWhere(factoryClass);
        IDirElement[] factories = dsContext.getElements(factoriesQuery, true);

        // each element has an attribute list RefAdresses with an item
        // containing the broker list
        for (IDirElement factory : factories) {
            // RefAdresses is a list of attribute sets. The first item carrying a brokerList
            // attribute supplies the URL and the search stops there.
            IAttributeList addrList = (IAttributeList) factory
                    .getAttributes().getAttribute("RefAdresses");
            ArrayList<IAttributeSet> items = addrList.getItems();
            String url = null;
            for (IAttributeSet item : items) {
                Object value = null;
                if ((value = item.getAttribute("brokerList")) != null) {
                    url = (String) value;
                    break;
                }
            }
            if (url.startsWith("sonicrn:///")) {
                addSonicRNUsageToNodeNameMap(factory, url);
            }
        }
    }
    
    /**
     * retrieves all xq jms connections and caches the node names of their
     * sonicrn urls
     */
    private void addXQConnectionsToNodeNameMap(ITriggerDSContext dsContext) throws DirectoryServiceException {
        // Selects elements under /xqConnections whose type_ref contains JMSType. The query uses a
        // substring match, while isXQJMSConnectionElement later requires an exact match.
        Query xqConnectionsQuery = new Query();
        xqConnectionsQuery.setFrom(new FromDirectory("/xqConnections"));
        BooleanExpression typeRefExpression = new ContainsExpression(new AttributeName("type_ref"), "JMSType");
        Where typeRefWhere = new Where(new BooleanExpression[] { typeRefExpression });
        xqConnectionsQuery.setWhere(typeRefWhere);
        IDirElement[] xqJMSConnectionElements = null;
        // A missing /xqConnections directory means there are no JMS connections to cache, so the
        // scan ends without error.
        try {
            xqJMSConnectionElements = dsContext.getElements(xqConnectionsQuery, false);
        } catch (DirectoryDoesNotExistException e) {
            return;
        }
        for (IDirElement xqJMSConnectionElement : xqJMSConnectionElements) {
            xqJMSConnectionElement.getAttributes();
            // The URL sits at params, then url, then value. Connections with no params set are
            // skipped. The url set itself is assumed present once params exists.
            IAttributeSet xqJMSConnectionParameters = (IAttributeSet) xqJMSConnectionElement.getAttributes().getAttribute("params");
            if (xqJMSConnectionParameters != null) {
                IAttributeSet urlAttrs = (IAttributeSet) xqJMSConnectionParameters.getAttribute("url");
                String url = (String) urlAttrs.getAttribute("value");
                if (url.startsWith("sonicrn:///")) {
                    addSonicRNUsageToNodeNameMap(xqJMSConnectionElement, url);
                }
            }
        }
    }
    
    /**
     * The node name is parsed before the lock is taken. The list for a node is created lazily on
     * first use. The element's directory name is what gets stored, because updateResolvedURLs
     * later reloads each usage by that name.
     */
    private void addSonicRNUsageToNodeNameMap(IDirElement sonicRNUsage, String sonicRNURL) {
        String nodeName = new SonicRNURL(sonicRNURL).getNodename();
        synchronized (m_nodeNameToSonicRNUsageMap) {
            List<String> sonicRNUsages = m_nodeNameToSonicRNUsageMap.get(nodeName);
            if (sonicRNUsages == null) {
                sonicRNUsages = new ArrayList<String>();
                m_nodeNameToSonicRNUsageMap.put(nodeName, sonicRNUsages);
            }
            sonicRNUsages.add(sonicRNUsage.getIdentity().getName());
        }
    }
    
    /**
     * A node with no list means nothing to remove. Dropping the key when its list empties keeps
     * updateResolvedURLs returning early for nodes that no longer have users.
     */
    private void removeSonicRNUsageFromNodeNameMap(IDirElement sonicRNUsage, String sonicRNURL) {
        String nodeName = new SonicRNURL(sonicRNURL).getNodename();
        synchronized (m_nodeNameToSonicRNUsageMap) {
            List<String> sonicRNUsages = m_nodeNameToSonicRNUsageMap.get(nodeName);
            if (sonicRNUsages == null) {
                return;
            }
            sonicRNUsages.remove(sonicRNUsage.getIdentity().getName());
            if (sonicRNUsages.size() == 0) {
                m_nodeNameToSonicRNUsageMap.remove(nodeName);
            }
        }
    }
    
    /**
     * A backup broker carries no node name of its own. It is swapped for its primary, found
     * through CONFIG_ELEMENT_REFERENCES.PRIMARY_CONFIG_ELEMENT_REF, before the node name is
     * derived. The URLs of that node are then re-resolved so clients see the added broker.
     */
    private void onBrokerCreate(ITriggerDSContext dsContext, IDirElement brokerElement, boolean isPrimary) throws DirectoryServiceException {
        if (!isPrimary) {
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            brokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
        }
        
        String nodeName = getBrokerNodeName(dsContext, brokerElement);
        updateResolvedURLs(dsContext, nodeName);
    }
    
    /**
     * originalBrokerElement is the pre-update state. The current state is reloaded from the
     * directory by name, because the delta alone does not give the full new attributes. Node names
     * for both states go through getBrokerNodeName, so a cluster's node name counts when the
     * broker is clustered.
     */
    private void onBrokerUpdate(ITriggerDSContext dsContext, IDirElement originalBrokerElement, IDeltaElement updatedBrokerElement) throws DirectoryServiceException {
        IAttributeSet originalBrokerAttributes = originalBrokerElement.getAttributes();
        String originalBrokerName = (String) originalBrokerAttributes.getAttribute("BROKER_NAME");
        String originalNodeName = getBrokerNodeName(dsContext, originalBrokerElement);
        
        IDirElement storedBrokerElement = dsContext.getElement(updatedBrokerElement.getIdentity().getName());
        IAttributeSet storedBrokerAttributes = storedBrokerElement.getAttributes();
        String storedBrokerName = (String) storedBrokerAttributes.getAttribute("BROKER_NAME");
        String storedNodeName = getBrokerNodeName(dsContext, storedBrokerElement);
        
        // A rename or node change makes the old location path stale. Both the primary and backup
        // location elements under it are deleted. Example: broker B on node N1 renamed to B2
        // removes /_MQRuntime/location/N1/B/primary and /_MQRuntime/location/N1/B/backup.
        if (originalNodeName != null && (!storedBrokerName.equals(originalBrokerName) || !originalNodeName.equals(storedNodeName))) {
            String brokerLocationElementName = "/_MQRuntime/location/" + originalNodeName + '/' + originalBrokerName;
            deleteBrokerLocationElement(dsContext, brokerLocationElementName + "/primary");
            deleteBrokerLocationElement(dsContext, brokerLocationElementName + "/backup");
        }
        
        // When the node changes, users of both the old and the new node are re-resolved. With no
        // original node name only the new node is refreshed. With an unchanged node nothing is
        // refreshed here.
        if (originalNodeName == null || !originalNodeName.equals(storedNodeName)) {
            if (originalNodeName != null) {
                updateResolvedURLs(dsContext, originalNodeName);
            }
            updateResolvedURLs(dsContext, storedNodeName);
        }
        
        // Detects dynamic host binding being switched on in the broker's own attribute: from null
        // or false to true. The replication connections element is reached through
        // REPLICATION_CONNECTIONS_ELEMENT_REF. A reference starting with /NO_STORAGE: counts as
        // absent.
        Boolean originalDyn = (Boolean)originalBrokerAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
        Boolean newDyn = (Boolean)storedBrokerAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
        IAttributeSet refs = (IAttributeSet)storedBrokerAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
        IDirElement replicationsElement = null;
        if (refs != null) {
            Reference replicationReference = (Reference)refs.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
            if (replicationReference != null && !replicationReference.getElementName().startsWith("/NO_STORAGE:")) {
                replicationsElement = dsContext.getElement(replicationReference.getElementName());
            }
        }
        // All three conditions must hold. The location hostnames then go into the replication
        // connections with triggers requested (last argument true). When neither a primary nor a
        // backup location exists yet, nothing is written.
        if ((originalDyn == null || !originalDyn) && (newDyn != null && newDyn) && (replicationsElement != null)) {
            IDirElement primaryLocation = getLocationElement(dsContext, storedBrokerElement, false);
            IDirElement backupLocation = getLocationElement(dsContext, storedBrokerElement, true);
            try {
                if ((primaryLocation != null) || (backupLocation != null)) {
                    updatePrimaryAndBackupAddresses(dsContext, replicationsElement, primaryLocation, backupLocation, true);
                }
            } catch (Exception e) {
                DirectoryServiceException dirE = new DirectoryServiceException("DynamicHostrigger.onBrokerUpdate unable to update replication connections of " + storedBrokerElement.getIdentity().getName());
                dirE.initCause(e);
                throw dirE;
            }
        }
    }
    
    /**
     * Only the in-memory map is touched. The directory element is already gone, so there is no
     * resolved list to clear. A factory without a brokerList item returns at once.
     */
    private void onConnectionFactoryDelete(ITriggerDSContext dsContext, IDirElement factoryElement) throws DirectoryServiceException {
        String brokerList = getConnectionFactoryBrokerList(factoryElement);
        if (brokerList == null) { return; }
        
        if (brokerList != null && brokerList.startsWith("sonicrn:///")) {
            removeSonicRNUsageFromNodeNameMap(factoryElement, brokerList);
        }
    }
    
    /**
     * Same pattern as the factory delete. A connection with no params or url entry has nothing
     * registered and returns early.
     */
    private void onXQJMSConnectionDelete(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement) throws DirectoryServiceException {
        String url = getXQJMSConnectionURL(xqJMSConnectionElement);
        if (url == null) {
            return;
        }
        
        if (url.startsWith("sonicrn:///")) {
            removeSonicRNUsageFromNodeNameMap(xqJMSConnectionElement, url);
        }
    }
    
    /**
     * For a backup broker, the node name comes from its primary, but the location path uses the
     * deleted element's own BROKER_NAME. Deleting a primary also removes the backup location under
     * the same broker directory, then re-resolves that node's users.
     */
    private void onBrokerDelete(ITriggerDSContext dsContext, IDirElement brokerElement, boolean isPrimary) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onBrokerDelete for broker " + brokerElement.getIdentity().getName() + " and primary flag == " + isPrimary);
        
        IDirElement primaryBrokerElement = null;
        if (!isPrimary) {
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
        } else {
            primaryBrokerElement = brokerElement;
        }
        String nodeName = null;
        
        // If the primary can't be loaded, the node name stays null. No location element is deleted
        // and no URL is refreshed.
        if (primaryBrokerElement != null) {
            nodeName = getBrokerNodeName(dsContext, primaryBrokerElement);
        }
        
        String brokerName = (String) brokerElement.getAttributes().getAttribute("BROKER_NAME");
        // Delete the broker location element(s)
        if (nodeName != null) {
            // Example: primary broker B1 on node N1 gives /_MQRuntime/location/N1/B1/primary,
            // followed by /_MQRuntime/location/N1/B1/backup. A backup broker B1b gives only
            // /_MQRuntime/location/N1/B1b/backup.
            String brokerLocationElementName = "/_MQRuntime/location/" + nodeName + '/' + brokerName + '/' + (isPrimary ? "primary" : "backup");
            debug("DynamicHostTrigger.onBrokerDelete deleting location element " + brokerLocationElementName);
            deleteBrokerLocationElement(dsContext, brokerLocationElementName);
            if (isPrimary) {
                String backupLocationElementName = "/_MQRuntime/location/" + nodeName + '/' + brokerName + "/backup";
                debug("DynamicHostTrigger.onBrokerDelete deleting location element " + backupLocationElementName);
                deleteBrokerLocationElement(dsContext, backupLocationElementName);
            }
            updateResolvedURLs(dsContext, nodeName);
        } else {
            debug("DynamicHostTrigger.onBrokerDelete for broker " + brokerElement.getIdentity().getName() + " nodename was not found, so not action was taken");
        }
    }
    
    /**
     * The delta reports a changed attribute through getNewValue. NotModifiedAttException means the
     * attribute was not touched, so each flag records whether its attribute actually changed. The
     * node name and the dynamic binding flag are handled independently and can both apply in one
     * update.
     */
    private void onClusterUpdate(ITriggerDSContext dsContext, IDirElement originalClusterElement, IDeltaElement updatedClusterElement) throws DirectoryServiceException {
        boolean nodeNameModified = false;
        boolean useDynamicHostBindingModified = false;

        IAttributeSet originalClusterAttributes = originalClusterElement.getAttributes();
        IDeltaAttributeSet updatedClusterAttributes = (IDeltaAttributeSet) updatedClusterElement.getDeltaAttributes();
        String originalNodeName = (String) originalClusterAttributes.getAttribute("ROUTING_NODE_NAME");
        String newNodeName = null;
        try { 
            newNodeName = (String) updatedClusterAttributes.getNewValue("ROUTING_NODE_NAME"); 
            nodeNameModified = true; 
        } catch (NotModifiedAttException e) { 
            // Ignore any not modified exceptions because there is no need to handle if node names is not updated.
        } 
        if (nodeNameModified) {
            // The cluster is reloaded to get its current member list. Location directories under
            // the old node are removed except those of members whose own routing node name is
            // still the old one. Users of the old and new node names are both re-resolved.
            IDirElement clusterElement = dsContext.getElement(originalClusterElement.getIdentity().getName());
            cleanupClusteredBrokerLocationElements(dsContext, clusterElement, originalNodeName);
            updateResolvedURLs(dsContext, originalNodeName);
            updateResolvedURLs(dsContext, newNodeName);
        }
        
        Boolean originalDyn = (Boolean)originalClusterAttributes.getAttribute("USE_DYNAMIC_HOST_BINDING");
        Boolean newDyn = null;
        try {
            newDyn = (Boolean) updatedClusterAttributes.getNewValue("USE_DYNAMIC_HOST_BINDING");
            useDynamicHostBindingModified = true;
        } catch (NotModifiedAttException notMod) {
            // Ignore any not modified exceptions because there is no need to handle if this flag is not modified
        }
        
        // Runs only when the flag itself changed from null or false to true. The new node name is
        // used when it changed too, otherwise the original. Example: node unchanged at N1 gives a
        // scan of /_MQRuntime/location/N1 for brokers of this cluster.
        if (useDynamicHostBindingModified && (originalDyn == null || !originalDyn) && newDyn != null && newDyn) {
            try {
                resolveClusteredBrokerAcceptorsAndReplicationConnections(dsContext, newNodeName == null ? originalNodeName : newNodeName, originalClusterElement.getIdentity().getName(), true);
            } catch (Exception e) {
                DirectoryServiceException dirE = new DirectoryServiceException("DynamicHostTrigger.onClusterUpdate unable to update cluster member acceptors");
                dirE.initCause(e);
                throw dirE;
            }
        }
    }
    
    /**
     * The deleted cluster's node name drives both the location cleanup and the re-resolve. Members
     * still routed to that node by their own parameters keep their location directories.
     */
    private void onClusterDelete(ITriggerDSContext dsContext, IDirElement clusterElement) throws DirectoryServiceException {
        String nodeName = (String) clusterElement.getAttributes().getAttribute("ROUTING_NODE_NAME");
        cleanupClusteredBrokerLocationElements(dsContext, clusterElement, nodeName);
        updateResolvedURLs(dsContext, nodeName);
    }
    
    /**
     * Reacts only when the ACCEPTORS attribute is modified, deleted or newly added. newAcceptors
     * is set only for the modified case. A deleted or new ACCEPTORS attribute leads to a URL
     * refresh without rewriting acceptor hostnames.
     */
    private void onAcceptorsUpdate(ITriggerDSContext dsContext, IDirElement originalAcceptorsElement, IDeltaElement updatedAcceptorsElement) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onAcceptorsUpdate");
        boolean newAcceptors = false;
        IDeltaAttributeSet updatedAcceptorsAttributes = (IDeltaAttributeSet) updatedAcceptorsElement.getDeltaAttributes();
        
        // if the acceptors element was not updated in a relevant way, return
        boolean hasRelevantUpdates = false;
        String[] updatedAcceptorAttributeNames = updatedAcceptorsAttributes.getModifiedAttributesNames();
        for (String updatedAcceptorAttributeName : updatedAcceptorAttributeNames) {
            if (updatedAcceptorAttributeName.equals("ACCEPTORS")) {
                hasRelevantUpdates = true;
                newAcceptors = true;
                break;
            }
        }
        
        if (!hasRelevantUpdates) { 
            String[] deletedAcceptorAttributeNames = updatedAcceptorsAttributes.getDeletedAttributesNames();
            for (String deletedAcceptorAttributeName : deletedAcceptorAttributeNames) {
                if (deletedAcceptorAttributeName.equals("ACCEPTORS")) {
                    hasRelevantUpdates = true;
                    break;
                }
            }
        }
        
        if (!hasRelevantUpdates) {
            String[] newAcceptorAttributeNames = updatedAcceptorsAttributes.getNewAttributesNames();
            for (String newAcceptorAttributeName : newAcceptorAttributeNames) {
                if (newAcceptorAttributeName.equals("ACCEPTORS")) {
                    hasRelevantUpdates = true;
                    break;
                }
            }
        }
        
        if (!hasRelevantUpdates) {
            return;
        }
        
        // The owning broker is found by querying brokers, then backup brokers, for an
        // ACCEPTOR_CONFIG_ELEMENT_REF naming this acceptors element. An unowned acceptors element
        // is ignored.
        IDirElement brokerElement = getBrokerElementFromAcceptorsElement(dsContext, originalAcceptorsElement.getIdentity().getName());
        if (brokerElement == null) {
            return;
        }
        
        String nodeName = getBrokerNodeName(dsContext, brokerElement);
        
        // Acceptors are rewritten only if dynamic binding is on for the broker or its cluster. The
        // backup flag comes from the broker's directory name prefix /mq/backupbrokers, which picks
        // the backup location element rather than the primary one.
        if (newAcceptors && getUseDynamicHostBinding(dsContext, brokerElement)) {
            IDirElement locationElement = getLocationElement(dsContext, brokerElement, brokerElement.getIdentity().getName().startsWith("/mq/backupbrokers"));
            if (locationElement != null) {
                debug("DynamicHostTrigger.onAcceptorsUpdate updating regular acceptors for " + brokerElement.getIdentity().getName());
                String hostname = getLocationHostname(locationElement);
                // A null old hostname makes updateBrokerRegularAcceptors judge each acceptor only
                // by its current host against the location hostname.
                updateBrokerRegularAcceptors(dsContext, brokerElement, null, hostname);
            }
        }
        updateResolvedURLs(dsContext, nodeName);
    }
    
    /**
     * A single acceptor change matters only if ACCEPTOR_URL or ACCEPTOR_EXTERNAL_URL is modified,
     * deleted or added. Unlike the acceptors-element handler, no acceptor hostname is rewritten
     * here. Only the resolved URLs of the broker's node are refreshed.
     */
    private void onAcceptorUpdate(ITriggerDSContext dsContext, IDirElement originalAcceptorElement, IDeltaElement updatedAcceptorElement) throws DirectoryServiceException {
        debug("DynamicHostTrigger.onAcceptorUpdate ");
        
        IDeltaAttributeSet updatedAcceptorAttributes = (IDeltaAttributeSet) updatedAcceptorElement.getDeltaAttributes();
        
        // if the acceptor was not updated in a relevant way, return
        boolean hasRelevantUpdates = false;
        String[] updatedAcceptorAttributeNames = updatedAcceptorAttributes.getModifiedAttributesNames();
        for (String updatedAcceptorAttributeName : updatedAcceptorAttributeNames) {
            if (updatedAcceptorAttributeName.equals("ACCEPTOR_URL")) {
                hasRelevantUpdates = true;
                break;
            } else if (updatedAcceptorAttributeName.equals("ACCEPTOR_EXTERNAL_URL")) {
                hasRelevantUpdates = true;
                break;
            }
        }
        
        if (!hasRelevantUpdates) { 
            String[] deletedAcceptorAttributeNames = updatedAcceptorAttributes.getDeletedAttributesNames();
            for (String deletedAcceptorAttributeName : deletedAcceptorAttributeNames) {
                if (deletedAcceptorAttributeName.equals("ACCEPTOR_URL")) {
                    hasRelevantUpdates = true;
                    break;
                } else if (deletedAcceptorAttributeName.equals("ACCEPTOR_EXTERNAL_URL")) {
                    hasRelevantUpdates = true;
                    break;
                }
            }
        }
        
        if (!hasRelevantUpdates) {
            String[] newAcceptorAttributeNames = updatedAcceptorAttributes.getNewAttributesNames();
            for (String newAcceptorAttributeName : newAcceptorAttributeNames) {
                if (newAcceptorAttributeName.equals("ACCEPTOR_URL")) {
                    hasRelevantUpdates = true;
                    break;
                } else if (newAcceptorAttributeName.equals("ACCEPTOR_EXTERNAL_URL")) {
                    hasRelevantUpdates = true;
                    break;
                }
            }
        }
        
        if (!hasRelevantUpdates) {
            return;
        }
        
        // The owning broker is found in two hops: from acceptor to acceptors element, then from
        // acceptors element to broker. Either hop can come up empty, and then the change is
        // ignored.
        IDirElement brokerElement = getBrokerElementFromAcceptorElement(dsContext, originalAcceptorElement.getIdentity().getName());
        if (brokerElement == null) {
            return;
        }
        
        // always update the resolved URLs
        String nodeName = getBrokerNodeName(dsContext, brokerElement);
        debug("DynamicHostTrigger.onAcceptorUpdate updating resolved URLs");
        updateResolvedURLs(dsContext, nodeName);
    }
    
    /**
     * Linear scan: every element under /mq/acceptors is loaded and its ACCEPTORS set searched for
     * a Reference with the given name. The first match ends both loops. Each value in ACCEPTORS is
     * cast to Reference, so any other value type would throw here.
     */
    private IDirElement getBrokerElementFromAcceptorElement(ITriggerDSContext dsContext, String acceptorElementName) throws DirectoryServiceException {
        IDirElement parentAcceptorsElement = null;
        IElementIdentity[] acceptorsElementIdentities = dsContext.listElements("/mq/acceptors");
        for (IElementIdentity acceptorsElementIdentity : acceptorsElementIdentities) {
            IDirElement acceptorsElement = dsContext.getElement(acceptorsElementIdentity.getName());
            if (acceptorsElement != null) {
                IAttributeSet acceptorsAttributeSet = (IAttributeSet) acceptorsElement.getAttributes().getAttribute("ACCEPTORS");
                Collection<?> acceptorReferences = acceptorsAttributeSet.getAttributes().values();
                for (Object acceptorReference : acceptorReferences) {
                    if (((Reference) acceptorReference).getElementName().equals(acceptorElementName)) {
                        parentAcceptorsElement = acceptorsElement;
                        break;
                    }
                }
                if (parentAcceptorsElement != null) {
                    break;
                }
            }
        }
        
        if (parentAcceptorsElement == null) {
            return null;
        }
        
        return getBrokerElementFromAcceptorsElement(dsContext, parentAcceptorsElement.getIdentity().getName());
    }
    
    /**
     * Primary brokers are searched before backup brokers. When both reference the same acceptors
     * element, the primary wins.
     */
    private IDirElement getBrokerElementFromAcceptorsElement(ITriggerDSContext dsContext, String acceptorsElementName) throws DirectoryServiceException {
        IDirElement brokerElement = getBrokerElementFromAcceptorsElement(dsContext, acceptorsElementName, "/mq/brokers");
        if (brokerElement == null) {
            brokerElement = getBrokerElementFromAcceptorsElement(dsContext, acceptorsElementName, "/mq/backupbrokers");
        }
        if (brokerElement == null) {
            return null;
        }
        return brokerElement;
    }
    
    /**
     * Matches brokers whose nested attribute CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF
     * equals a Reference to the acceptors element. If several brokers match, the first element
     * returned by the query is used.
     */
    private IDirElement getBrokerElementFromAcceptorsElement(ITriggerDSContext dsContext, String acceptorsElementName, String fromDirectory) throws DirectoryServiceException {
        Query brokersQuery = new Query();
        
        brokersQuery.setFrom(new FromDirectory(fromDirectory));
        BooleanExpression acceptorsRefExpression = new EqualExpression(new AttributeName("CONFIG_ELEMENT_REFERENCES").setNextComponent("ACCEPTOR_CONFIG_ELEMENT_REF"), new Reference(acceptorsElementName));
        Where acceptorsRefWhere = new Where(new BooleanExpression[] { acceptorsRefExpression });
        brokersQuery.setWhere(acceptorsRefWhere);
        IDirElement[] brokerElements = dsContext.getElements(brokersQuery, true);
        if (brokerElements.length == 0) {
            return null;
        }
        return brokerElements[0];
    }
    
    /**
     * First collects the BROKER_NAME of every cluster member whose own routing node name equals
     * nodeName. Members whose element can't be loaded are skipped. Each member is assumed to have
     * BROKER_ROUTING_PARAMETERS with a ROUTING_NODE_NAME, since the value is compared without a
     * null check.
     */
    private void cleanupClusteredBrokerLocationElements(ITriggerDSContext dsContext, IDirElement clusterElement, String nodeName) throws DirectoryServiceException {
        List<String> brokersWithSameNodeName = new ArrayList<String>();
        IAttributeSet clusterMembersAttributes = (IAttributeSet) clusterElement.getAttributes().getAttribute("CLUSTER_MEMBERS");
        for (Object clusterMember : clusterMembersAttributes.getAttributes().values()) {
            Reference clusterMemberReference = (Reference) clusterMember;
            IDirElement brokerElement = dsContext.getElement(clusterMemberReference.getElementName());
            if (brokerElement == null) {
                continue;
            }
            IAttributeSet brokerAttributes = brokerElement.getAttributes();
            IAttributeSet brokerRoutingParameters = (IAttributeSet) brokerAttributes.getAttribute("BROKER_ROUTING_PARAMETERS");
            String brokerNodeName = (String) brokerRoutingParameters.getAttribute("ROUTING_NODE_NAME");
            if (brokerNodeName.equals(nodeName)) {
                brokersWithSameNodeName.add((String) brokerAttributes.getAttribute("BROKER_NAME"));
            }
        }
        
        // get all broker location elements names that the cluster routing nodename references
        String brokerLocationRootDirectory = "/_MQRuntime/location/" + nodeName;
        try {
            IDirIdentity[] brokerLocationDirectories = dsContext.listDirectories(brokerLocationRootDirectory);
            for (IDirIdentity brokerLocationDirectory : brokerLocationDirectories) {
                // if a member broker with this name uses the same node name don't delete its broker locations
                String[] brokerLocationDirectoryNameComponents = brokerLocationDirectory.getNameComponents();
                // The last name component of each directory is taken as the broker name. Example:
                // /_MQRuntime/location/N1/B1 gives B1. If B1 is in the keep list its primary and
                // backup elements survive; otherwise both are deleted.
                if (!brokersWithSameNodeName.contains(brokerLocationDirectoryNameComponents[brokerLocationDirectoryNameComponents.length - 1])) {
                    deleteBrokerLocationElement(dsContext, brokerLocationDirectory.getName() + '/' + "primary");
                    deleteBrokerLocationElement(dsContext, brokerLocationDirectory.getName() + '/' + "backup");
                }
            }
        } catch (DirectoryDoesNotExistException dirDoesNotExist) {}
    }
    
    /**
     * Resolution order: a backup broker is replaced by its primary. A primary with no cluster
     * reference uses its own BROKER_ROUTING_PARAMETERS.ROUTING_NODE_NAME. A cluster reference
     * starting with /NO_STORAGE:, or naming a cluster that can't be loaded, yields null. Otherwise
     * the cluster's ROUTING_NODE_NAME wins over the broker's own.
     */
    private String getBrokerNodeName(ITriggerDSContext dsContext, IDirElement brokerElement) throws DirectoryServiceException {
        if (brokerElement.getIdentity().getType().equals("MQ_BACKUPBROKER")) {
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            brokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
        }
         
        IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference clusterReference = (Reference) referenceAttributes.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
        if (clusterReference == null) {
            IAttributeSet routingAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("BROKER_ROUTING_PARAMETERS");
            return (String) routingAttributes.getAttribute("ROUTING_NODE_NAME");
        }
        String clusterElementName = clusterReference.getElementName();
        if (clusterElementName.startsWith("/NO_STORAGE:")) {
            return null;
        }
        IDirElement clusterElement = dsContext.getElement(clusterElementName);
        if (clusterElement == null) {
            return null;
        }
        return (String) clusterElement.getAttributes().getAttribute("ROUTING_NODE_NAME");
    }
    
    /**
     * Prints a timestamped line to standard output when m_debug is set. SimpleDateFormat is not
     * thread-safe, so formatting is serialised on the shared formatter. The print calls themselves
     * sit outside that lock, so lines from concurrent threads can interleave.
     */
    void debug(String message) {
        if (m_debug) {
            System.out.print("[");
            synchronized (SonicRNURL.SIMPLE_DATE_FORMAT) {
                System.out.print(SonicRNURL.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
            }
            System.out.print(" ");
            System.out.println(" " + message);
        }
    }
    
    /**
     * The location element's name encodes the node, as in
     * /_MQRuntime/location/<node>/<broker>/<primary|backup>. BROKER_CONFIG_ELEMENT_REF holds the
     * broker element's name as a plain String. The hostname prefers PUBLIC_HOSTNAME over
     * PRIVATE_HOSTNAME.
     */
    private void onBrokerLocationCreate(ITriggerDSContext dsContext, IDirElement newElement) throws DirectoryServiceException {
        // Get the hostname of the new location element
        String newHostname = getLocationHostname(newElement);
        
        // Get the broker id that the broker location is referring to
        String brokerId = (String) newElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
        
        // Get the node name of the broker
        String nodeName = getNodeNameFromBrokerLocation(newElement.getIdentity().getName());
        debug("DynamicHostTrigger.handleBrokerLocationCreate newHostname, brokerId, nodeName: " + newHostname + " " + brokerId + " " + nodeName);
            
        // Load in the broker config element
        IDirElement brokerElement = dsContext.getElement(brokerId);
        
        // Find the broker
        IDirElement primaryBrokerElement = brokerElement;
        String brokerType = brokerElement.getIdentity().getType();
         
        String hostAttribute = "PRIMARY_ADDR";
        // For a backup broker, the replication connections live on the primary, so the primary is
        // loaded. The backup's host is written to BACKUP_ADDR instead of PRIMARY_ADDR. Regular
        // acceptors are still those of the location's own broker.
        if (brokerType.equals("MQ_BACKUPBROKER")) {
            // if it is a backup broker then find the primary broker for use later
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
            hostAttribute = "BACKUP_ADDR";
        }
        if (primaryBrokerElement != null) {
            boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, primaryBrokerElement);
            // The binding flag is read from the primary or its cluster. A location with no
            // hostname at all leaves acceptors untouched. The resolved URLs of the node are
            // refreshed whether or not any acceptor changed.
            if (useDynamicHostBinding && newHostname != null) {
                updateBrokerRegularAcceptors(dsContext, brokerElement, null, newHostname);
                updateBrokerReplicationAcceptors(dsContext, primaryBrokerElement, null, newHostname, hostAttribute);
            }
        }
        updateResolvedURLs(dsContext, nodeName);
    }
   
    /**
     * The current location is reloaded by name, because the delta lacks the full new state. A
     * location that can no longer be loaded gives a null new hostname, and nothing is done.
     */
    private void onBrokerLocationUpdate(ITriggerDSContext dsContext, IDirElement originalBrokerLocationElement, IDeltaElement updatedBrokerLocationElement) throws DirectoryServiceException {
        // Get the old hostname from the original location element
        String oldHostname = getLocationHostname(originalBrokerLocationElement);
        
        // Get the new hostname from the new location element
        IDirElement newLocationElement = dsContext.getElement(originalBrokerLocationElement.getIdentity().getName());
        String newHostname = null;
        if (newLocationElement != null) {
            newHostname = getLocationHostname(newLocationElement);
        }
        
        // Get the broker id that the broker location is referring to
        String brokerId = (String) originalBrokerLocationElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
        
        // Get the node name of the broker
        String nodeName = getNodeNameFromBrokerLocation(updatedBrokerLocationElement.getIdentity().getName());
        debug("DynamicHostTrigger.handleBrokerLocationUpdate oldHostname, newHostname, brokerId, nodeName: " + oldHostname + " " + newHostname + " " + brokerId + " " + nodeName);
            
        // Load in the broker config element
        IDirElement brokerElement = dsContext.getElement(brokerId);
        
        // Find the broker
        IDirElement primaryBrokerElement = brokerElement;
        String brokerType = brokerElement.getIdentity().getType();
        
        String hostAttribute = "PRIMARY_ADDR";
        if (brokerType.equals("MQ_BACKUPBROKER")) {
            // if it is a backup broker then find the primary broker for use later
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
            hostAttribute = "BACKUP_ADDR";
        }
        // Acts only on a real change, compared ignoring case. Example: old host1, new HOST1 is no
        // change. Old null, new host2 rewrites acceptors when binding is on. The node's URLs are
        // refreshed only inside this branch.
        if (!(newHostname == null) && (oldHostname == null || oldHostname.compareToIgnoreCase(newHostname) != 0)) {
            if (primaryBrokerElement != null) {
                boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, primaryBrokerElement);
                if (useDynamicHostBinding) {
                    updateBrokerRegularAcceptors(dsContext, brokerElement, oldHostname, newHostname);
                    updateBrokerReplicationAcceptors(dsContext, primaryBrokerElement, oldHostname, newHostname, hostAttribute);
                }
            }
            updateResolvedURLs(dsContext, nodeName);
        }
    }
    
    // Clears the hostname of the broker's acceptors when its location element is deleted.
    private void onBrokerLocationDelete(ITriggerDSContext dsContext, IDirElement deletedElement) throws DirectoryServiceException {
        // Get the broker id that the broker location is referring to
        String brokerId = (String) deletedElement.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
        
        // Get the node name of the broker
        String nodeName = getNodeNameFromBrokerLocation(deletedElement.getIdentity().getName());
        // The location element is already deleted, so its broker reference and node name come from
        // the element passed in. The broker itself is still expected to load.
        debug("DynamicHostTrigger.handleBrokerLocationDelete brokerId, nodeName: " + brokerId + " " + nodeName);
            
        // Load in the broker config element
        IDirElement brokerElement = dsContext.getElement(brokerId);
        
        // Find the broker
        IDirElement primaryBrokerElement = brokerElement;
        String brokerType = brokerElement.getIdentity().getType();
        
        String hostAttribute = "PRIMARY_ADDR";
        if (brokerType.equals("MQ_BACKUPBROKER")) {
            // if it is a backup broker then find the primary broker for use later
            IAttributeSet referenceAttributes = (IAttributeSet) brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryBrokerRef = (Reference) referenceAttributes.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            primaryBrokerElement = dsContext.getElement(primaryBrokerRef.getElementName());
            hostAttribute = "BACKUP_ADDR";
        }
        if (primaryBrokerElement != null) {
            boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, primaryBrokerElement);
            if (useDynamicHostBinding) {
                // An empty hostname clears the host. A regular acceptor with host h1 gets an empty
                // host in its rebuilt URL, and replication addresses are set to the empty string.
                // No resolved URL refresh follows the delete.
                updateBrokerRegularAcceptors(dsContext, brokerElement, null, "");
                updateBrokerReplicationAcceptors(dsContext, primaryBrokerElement, null, "", hostAttribute);
            }
        }
    }
    
    // Update the broker acceptors to the new hostname.
    private void updateBrokerRegularAcceptors(ITriggerDSContext dsContext, IDirElement brokerElement, String oldHostname, String newHostname) throws DirectoryServiceException {
        // oldHostname is printed for tracing but plays no part in the decision below. Each
        // acceptor is judged by its current host against newHostname.
        debug("DynamicHostTrigger.updateBrokerRegularAcceptors brokerId == " + brokerElement.getIdentity().getName() + " oldHostname == " + oldHostname + " newHostname " + newHostname);
        
        // Load in the acceptors elements of the broker
        IDirElement[] regularAcceptors = getRegularAcceptors(dsContext, brokerElement);
        
        // Update the acceptor(s).
        for (IDirElement regularAcceptor : regularAcceptors) {
            // Each acceptor is written with its own setElement as soon as it changes. A failure on
            // one acceptor throws out of the loop, so acceptors already written stay changed and
            // later ones are not visited.
            try {
                // Acceptors without an ACCEPTOR_URL are skipped entirely.
                String url = (String) regularAcceptor.getAttributes().getAttribute("ACCEPTOR_URL");
                if (url != null) {
                    BrokerURL brokerURL = new BrokerURL(url,true);
                    String brokerHost = brokerURL.getBrokerHostName();
                    debug("DynamicHostTrigger.updateBrokerRegularAcceptors original acceptor hostname " + brokerHost);
                    
                    // A null, empty or localhost host is always replaced. Otherwise a
                    // case-insensitive match skips the acceptor, and an empty newHostname forces a
                    // rewrite to clear it. Any remaining difference also rewrites, because hosts
                    // that differ ignoring case also differ exactly. Example: host a.local with
                    // new b.local is rewritten.
                    boolean updateAcceptor =                                            // set this to be true if any of these conditions apply
                        brokerHost == null || brokerHost.length() == 0 || brokerHost.equals("localhost");  // acceptor hostname is not set
            
                    // do not overwrite an identical value 
                    if (!updateAcceptor) { 
                        if (newHostname.equalsIgnoreCase(brokerHost)) {
                            continue;
                        }
                        if ((newHostname.length() == 0) && (brokerHost.length() > 0)) {
                            updateAcceptor = true;
                        }
                    }
                    if (!updateAcceptor) {
                        updateAcceptor = ! brokerHost.equals(newHostname);
                    }
                    if (updateAcceptor) {
                        debug("DynamicHostTrigger.updateBrokerAcceptors changing hostname of acceptor " + regularAcceptor.getIdentity().getName() + " of broker " + brokerElement.getIdentity().getName() + " from " + brokerHost + " to " + newHostname);
                        brokerURL = new BrokerURL(brokerURL.getBrokerProtocol() + "://" + newHostname + ":" + brokerURL.getBrokerPort());
                        regularAcceptor.getAttributes().setStringAttribute("ACCEPTOR_URL", brokerURL.getBrokerURL());
                        // doneUpdate turns the accumulated attribute changes into a delta. That
                        // delta is what setElement writes back to the directory.
                        dsContext.setElement((IDeltaElement) regularAcceptor.doneUpdate());
                    } else {
                        debug("DynamicHostTrigger.updateBrokerAcceptors will not update acceptor " + regularAcceptor.getIdentity().getName() + " of broker " + brokerElement.getIdentity().getName());
                    }
                }
            } catch (Exception e) {
                DirectoryServiceException dirE = new DirectoryServiceException("Unable to modify acceptor url in broker " + brokerElement.getIdentity().getName());
                dirE.initCause(e);
                throw dirE;
            }
        }
    }

    /**
     * Works on the replication connections element of the given broker, which callers pass as the
     * primary. Every connection in REPLICATION_CONNECTIONS gets the same host in hostAttribute.
     * One setElement is issued only if at least one connection changed.
     */
    @SuppressWarnings("unchecked")
    private void updateBrokerReplicationAcceptors(ITriggerDSContext dsContext, IDirElement brokerElement, String oldHostname, String newHostname, String hostAttribute) throws DirectoryServiceException {
        debug("DynamicHostTrigger.updateBrokerReplicationAcceptors brokerId == " + brokerElement.getIdentity().getName() + " oldHostname == " + oldHostname + " newHostname " + newHostname);
         
        // Load in the replication acceptors elements of the broker
        IDirElement replicationAcceptorsElement = getReplicationAcceptors(dsContext, brokerElement);
        // A broker with no replication connections element, or with a /NO_STORAGE: reference, has
        // nothing to update.
        if (replicationAcceptorsElement == null) {
            debug("DynamicHostTrigger.updateBrokerReplicationAcceptors brokerId == " + brokerElement.getIdentity().getName() + " found no replication connections element");
            return;
        }
        IAttributeSet replicationAcceptors = (IAttributeSet)replicationAcceptorsElement.getAttributes().getAttribute("REPLICATION_CONNECTIONS");
        
        // Update the acceptor(s).
        boolean modified = false;
        try {        
            for (Object replicationAcceptor : replicationAcceptors.getAttributes().entrySet()) {
                Map.Entry entry = (Map.Entry)replicationAcceptor;
                String key = (String)entry.getKey();
                IAttributeSet replicationAcceptorProperties = (IAttributeSet)entry.getValue();
                if (updateReplicationConnection(replicationAcceptorProperties, hostAttribute, newHostname)) {
                    modified = true;
                }
            }
            if (modified) {
                dsContext.setElement((IDeltaElement) replicationAcceptorsElement.doneUpdate());
            }
        } catch (Exception e) {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to modify replication connection for broker " + brokerElement.getIdentity().getName());
            dirE.initCause(e);
            throw dirE;        
        }
    }
     
    /**
     * Same decision rules as for regular acceptors, with one difference: an empty current hostname
     * does not count as unset. Example: current empty and new empty match ignoring case, so the
     * method returns false. Only the passed attribute set is changed, and the caller must commit
     * it with doneUpdate and setElement.
     */
    private boolean updateReplicationConnection(IAttributeSet replicationConnection, String hostAttribute, String newHostname) throws ReadOnlyException, AttributeSetTypeException, ConfigException {
        boolean modified = false;
        String hostname = (String) replicationConnection.getAttribute(hostAttribute);
        boolean updateAcceptor = 
            hostname == null || hostname.equals("localhost");  // acceptor hostname is not set
       
        // do not overwrite an identical value 
        if (!updateAcceptor) { 
            // Comparison ignores case, so a hostname differing only in letter case is left as
            // stored.
            if (newHostname.equalsIgnoreCase(hostname)) {
                return false;
            }
            if ((newHostname.length() == 0) && (hostname.length() > 0)) {
                updateAcceptor = true;
            }
        }
        if (!updateAcceptor) {
            updateAcceptor = ! hostname.equals(newHostname);
        }
        if (updateAcceptor) {
            debug("DynamicHostTrigger.updateReplicationConnection updating attribute " + hostAttribute + " to " + newHostname);
            replicationConnection.setStringAttribute(hostAttribute, newHostname);
            modified = true;
        } else {
            debug("DynamicHostTrigger.updateReplicationConnection did not update attribute " + hostAttribute + " to " + newHostname);
        }
        return modified;
    }
    
    /**
     * Follows ACCEPTOR_CONFIG_ELEMENT_REF to the acceptors element, then each Reference in its
     * ACCEPTORS set. Referenced acceptors that can't be loaded are left out. The result is an
     * empty array when the broker has no acceptors reference. CONFIG_ELEMENT_REFERENCES is assumed
     * present.
     */
    private IDirElement[] getRegularAcceptors(ITriggerDSContext dsContext, IDirElement broker) throws DirectoryServiceException {
        ArrayList<IElement> acceptorList = new ArrayList<IElement>();
        
        Reference acceptorsRef = (Reference) ((IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        if (acceptorsRef != null) {
            IDirElement acceptors = dsContext.getElement(acceptorsRef.getElementName());
            if (acceptors != null) {
                @SuppressWarnings("unchecked")
                Collection<Reference> refs = ((IAttributeSet) acceptors.getAttributes().getAttribute("ACCEPTORS")).getAttributes().values();
                for (Reference acceptorRef : refs) {
                    IDirElement acceptor = dsContext.getElement(acceptorRef.getElementName());
                    if (acceptor != null) {
                        acceptorList.add(acceptor);
                    }
                }
            }
        }
        
        IDirElement[] acceptors = new IDirElement[acceptorList.size()];
        acceptorList.toArray(acceptors);
        
        debug("DynamicHostTrigger.getRegularAcceptors found " + acceptors.length + " regular acceptors for broker " + broker.getIdentity().getName());
        return acceptors;        
    }
    
    /**
     * Returns null both when there is no reference and when it starts with /NO_STORAGE:. Callers
     * treat either case as having no replication connections.
     */
    private IDirElement getReplicationAcceptors(ITriggerDSContext dsContext, IDirElement broker) throws DirectoryServiceException {
        Reference acceptorsRef = (Reference) ((IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        if (acceptorsRef != null && !acceptorsRef.getElementName().startsWith("/NO_STORAGE:")) {
            return dsContext.getElement(acceptorsRef.getElementName());
        }
        return null;
    }
    
    /**
     * The usage list is cloned under the lock. Directory reads and writes then run without holding
     * it, while concurrent add/remove calls cannot disturb the iteration. A node name with no
     * entry, including null since HashMap allows a null key lookup, returns at once.
     */
    private void updateResolvedURLs(ITriggerDSContext dsContext, String nodeName) throws DirectoryServiceException {
        List<String> usages = null;
        
        synchronized (m_nodeNameToSonicRNUsageMap) {
            usages = m_nodeNameToSonicRNUsageMap.get(nodeName);
            if (usages == null) {
                return;
            }
            // clone the usages so we do not hold the lock while retrieving the directory elements
            usages = (List<String>) ((ArrayList<String>) usages).clone();
        }
        
        // Dispatch is by directory prefix: /_MFContext names are connection factories,
        // /xqConnections names are JMS connections. Names under any other prefix are skipped.
        for (String usage : usages) {
            IDirElement usageElement = dsContext.getElement(usage);
            if (usage.startsWith("/_MFContext")) {
                updateConnectionFactoryResolvedURLs(dsContext, usageElement);
            } else if (usage.startsWith("/xqConnections")) {
                updateXQJMSConnectionResolvedURLs(dsContext, usageElement);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void updateConnectionFactoryResolvedURLs(ITriggerDSContext dsContext, IDirElement factoryElement) throws DirectoryServiceException {
        try {
            IAttributeList addrList = (IAttributeList) factoryElement.getAttributes().getAttribute("RefAdresses");
            ArrayList<IAttributeSet> items = addrList.getItems();
            String url = null;
            IAttributeSet resolvedSet = null;
            // The loop does not break, so the last item with a brokerList is used. A
            // RESOLVED_BROKER_LIST item is recognised only when that same item has no brokerList.
            for (IAttributeSet item : items) {
                Object value = null;
                if ((value = item.getAttribute("brokerList")) != null) {
                    url = (String) value;
                } else if ((value = item.getAttribute("RESOLVED_BROKER_LIST")) != null) {
                    resolvedSet = item;
                }
            }
            if (!url.startsWith("sonicrn:///")) {
                return;
            }
            // Resolution opens the sonicrn URL and casts its content to String. Any failure is
            // caught below and rethrown with the factory's path.
            String resolvedURL = (String) new URL(url).getContent();
            if (resolvedSet == null) {
                resolvedSet = addrList.addNewAttributeSetItem();
            } else if (resolvedSet.getAttribute("RESOLVED_BROKER_LIST").equals(resolvedURL)) {
                return;
            }
            resolvedSet.setStringAttribute("RESOLVED_BROKER_LIST", resolvedURL);
            dsContext.setElement((IDeltaElement) factoryElement.doneUpdate(), false);
        } catch (Exception e) {
            String connectionFactoryPath = factoryElement.getIdentity().getName();
            // The /_MFContext prefix is stripped for the message. Example: /_MFContext/jms/CF1 is
            // reported as /jms/CF1.
            connectionFactoryPath = connectionFactoryPath.substring("/_MFContext".length());
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to update the resolved urls for JMS connection factory " + connectionFactoryPath);
            dirE.initCause(e);
            throw dirE;
        }
    }
    
    /**
     * Both the package prefix progress.message.jclient. and the ConnectionFactory suffix must
     * match. A classname attribute is assumed present, since startsWith is called on it directly.
     */
    private boolean isConnectionFactoryElement(IDirElement element) {
        IAttributeSet attributes = element.getAttributes();
        String classname = (String) attributes.getAttribute("classname");
        if (!classname.startsWith("progress.message.jclient.")) {
            return false;
        }
        if (!classname.endsWith(CONNECTION_FACTORY)) {
            return false;
        }
        return true;
    }
    
    /**
     * The match is exact. The type_ref attribute is assumed present.
     */
    private boolean isXQJMSConnectionElement(IDirElement element) {
        IAttributeSet attributes = element.getAttributes();
        String typeRef = (String) attributes.getAttribute("type_ref");
        if (!typeRef.equals("JMSType")) {
            return false;
        }
        return true;
    }
    
    /**
     * The element is reloaded from the directory before it is modified. Failures are logged, not
     * thrown, so one bad factory does not stop the rest of the batch.
     */
    private void onConnectionFactoryCreate(ITriggerDSContext dsContext, IDirElement factoryElement) {
        String brokerList = null;
        try {
            IDirElement storedFactoryElement = dsContext.getElement(factoryElement.getIdentity().getName());
            brokerList = getConnectionFactoryBrokerList(storedFactoryElement);
            setConnectionFactoryResolvedBrokerList(dsContext, storedFactoryElement, null, brokerList);
        } catch (Exception e) {
            dsContext.logMessage("Failed to update resolved URL \"" + brokerList + "\", trace follows...", e, 2);
        }
    }
    
    /**
     * Nothing is written when the broker list is unchanged and a resolved list already exists.
     * Otherwise the resolved list is rewritten and the map registration moves from the old URL's
     * node to the new one. A factory whose updated element has no brokerList fails here and is
     * only logged.
     */
    private void onConnectionFactoryUpdate(ITriggerDSContext dsContext, IDirElement originalFactoryElement, IDeltaElement updatedFactoryElement) {
        String storedBrokerList = null;
        try {
            IDirElement storedUpdatedFactoryElement = dsContext.getElement(originalFactoryElement.getIdentity().getName());
            String originalBrokerList = getConnectionFactoryBrokerList(originalFactoryElement);
            storedBrokerList = getConnectionFactoryBrokerList(storedUpdatedFactoryElement);
            if (storedBrokerList.equals(originalBrokerList)) {
                String storedResolvedBrokerList = getConnectionFactoryResolvedBrokerList(storedUpdatedFactoryElement);
                if (storedResolvedBrokerList != null) {
                    return;
                }
            }
            setConnectionFactoryResolvedBrokerList(dsContext, storedUpdatedFactoryElement, originalBrokerList, storedBrokerList);
        } catch (Exception e) {
            dsContext.logMessage("Failed to update resolved URL \"" + storedBrokerList + "\", trace follows...", e, 2);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void setConnectionFactoryResolvedBrokerList(ITriggerDSContext dsContext, IDirElement factoryElement, String originalBrokerList, String storedBrokerList) throws Exception {
        boolean isSonicRNURL = storedBrokerList.startsWith("sonicrn:///");
        String resolvedBrokerList = isSonicRNURL ? (String) new URL(storedBrokerList).getContent() : storedBrokerList;
        IAttributeSet factoryAttributes = factoryElement.getAttributes();
        IAttributeList refsAttributeList = (IAttributeList) factoryAttributes.getAttribute("RefAdresses");
        ArrayList items = refsAttributeList.getItems();
        IAttributeSet resolvedBrokerListAttributes = null;
        // The first item carrying RESOLVED_BROKER_LIST is reused. Otherwise a new item is appended
        // to RefAdresses.
        for (Object item : items) {
            IAttributeSet itemAttributes = (IAttributeSet) item;
            if (itemAttributes.getAttribute("RESOLVED_BROKER_LIST") != null) {
                resolvedBrokerListAttributes = itemAttributes;
                break;
            }
        }
        if (resolvedBrokerListAttributes == null) {
            resolvedBrokerListAttributes = refsAttributeList.addNewAttributeSetItem();
        }
        resolvedBrokerListAttributes.setStringAttribute("RESOLVED_BROKER_LIST", resolvedBrokerList);
        dsContext.setElement((IDeltaElement) factoryElement.doneUpdate(), false);
        // The map changes only after setElement succeeds, so a failed write leaves the map as it
        // was. Adding before removing keeps one entry when old and new URLs name the same node.
        // The add gives two copies of the name, and the remove drops one.
        if (isSonicRNURL) {
            addSonicRNUsageToNodeNameMap(factoryElement, storedBrokerList);
        }
        if (originalBrokerList != null && originalBrokerList.startsWith("sonicrn:///")) {
            removeSonicRNUsageFromNodeNameMap(factoryElement, originalBrokerList);
        }
    }
    
    /**
     * Returns the first brokerList found in RefAdresses, or null when no item carries one.
     * RefAdresses itself is assumed present.
     */
    private String getConnectionFactoryBrokerList(IDirElement factoryElement) {
        IAttributeSet factoryAttributes = factoryElement.getAttributes();
        IAttributeList refsAttributeList = (IAttributeList) factoryAttributes.getAttribute("RefAdresses");
        for (Object item : refsAttributeList.getItems()) {
            IAttributeSet itemAttributes = (IAttributeSet) item;
            if (itemAttributes.getAttribute("brokerList") != null) {
                return (String) itemAttributes.getAttribute("brokerList");
            }
        }
        return null;
    }
    
    /**
     * The element is reloaded before modification. A connection without a URL gets no resolved URL
     * and no map entry. Failures are logged with the URL.
     */
    private void onXQJMSConnectionCreate(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement) {
        String url = null;
        try {
            IDirElement storedXQJMSConnectionElement = dsContext.getElement(xqJMSConnectionElement.getIdentity().getName());
            url = getXQJMSConnectionURL(storedXQJMSConnectionElement);
            if (url == null) {
                return;
            }
            setXQJMSConnectionResolvedURL(dsContext, storedXQJMSConnectionElement, null, url);
        } catch (Exception e) {
            dsContext.logMessage("Failed to update resolved URL \"" + url + "\", trace follows...", e, 2);
        }
    }
    
    private void onXQJMSConnectionUpdate(ITriggerDSContext dsContext, IDirElement originalXQJMSConnectionElement, IDeltaElement updatedXQJMSConnectionElement) {
        String storedURL = null;
        try {
            IDirElement storedUpdatedXQJMSConnectionElement = dsContext.getElement(originalXQJMSConnectionElement.getIdentity().getName());
            String originalURL = getXQJMSConnectionURL(originalXQJMSConnectionElement);
            storedURL = getXQJMSConnectionURL(storedUpdatedXQJMSConnectionElement);
            // Cases: neither URL present returns. An unchanged URL with a resolved value present
            // returns. Otherwise the value is written. When the URL was removed, the stored null
            // becomes an empty resolved URL and the old node registration is dropped.
            if ((storedURL == null) && (originalURL == null)) {
                return;
            }
            if (storedURL != null && storedURL.equals(originalURL)) {
                String storedResolvedURL = getXQJMSConnectionResolvedURL(storedUpdatedXQJMSConnectionElement);
                if (storedResolvedURL != null) {
                    return;
                }
            }
            setXQJMSConnectionResolvedURL(dsContext, storedUpdatedXQJMSConnectionElement, originalURL, storedURL);
        } catch (Exception e) {
            dsContext.logMessage("Failed to update resolved URL \"" + storedURL + "\", trace follows...", e, 2);
        }
    }
    
    private void setXQJMSConnectionResolvedURL(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement, String originalURL, String storedURL) throws Exception {
        // A null stored URL resolves to the empty string. A non-sonicrn URL is copied as is.
        // Resolution runs before the params check, so a failing sonicrn lookup throws even for an
        // element without params.
        boolean isSonicRNURL = storedURL == null ? false : storedURL.startsWith("sonicrn:///");
        String resolvedURL = isSonicRNURL ? (String) new URL(storedURL).getContent() : storedURL == null ? "" : storedURL;
        IAttributeSet xqJMSConnectionAttributes = (IAttributeSet) xqJMSConnectionElement.getAttributes().getAttribute("params");
        if (xqJMSConnectionAttributes == null) {
            return;
        }
        IAttributeSet resolvedUrlAttrs = (IAttributeSet) xqJMSConnectionAttributes.getAttribute("resolvedUrl");
        if (resolvedUrlAttrs == null) {
            // When missing, the resolvedUrl set is created with name and type entries alongside
            // the value written below.
            resolvedUrlAttrs = xqJMSConnectionAttributes.createAttributeSet("resolvedUrl");
            resolvedUrlAttrs.setStringAttribute("name", "resolvedUrl");
            resolvedUrlAttrs.setStringAttribute("type", "stringParam");
        }
        resolvedUrlAttrs.setStringAttribute("value", resolvedURL);
        dsContext.setElement((IDeltaElement) xqJMSConnectionElement.doneUpdate(), false);
        // As for factories, the map changes only after the write succeeds. The new URL's node is
        // added before the old one is removed.
        if (isSonicRNURL) {
            addSonicRNUsageToNodeNameMap(xqJMSConnectionElement, storedURL);
        }
        if (originalURL != null && originalURL.startsWith("sonicrn:///")) {
            removeSonicRNUsageFromNodeNameMap(xqJMSConnectionElement, originalURL);
        }
    }
    
    /**
     * Returns null when params or its url set is missing. The url's value may itself be null.
     */
    private String getXQJMSConnectionURL(IDirElement xqJMSConnectionElement) {
        IAttributeSet xqJMSConnectionAttributes = (IAttributeSet) xqJMSConnectionElement.getAttributes().getAttribute("params");
        if (xqJMSConnectionAttributes == null) {
            return null;
        }        
        IAttributeSet urlAttrs = (IAttributeSet) xqJMSConnectionAttributes.getAttribute("url");
        if (urlAttrs == null) {
            return null;
        }
        return (String) urlAttrs.getAttribute("value");
    }
    
    /**
     * params is not checked here. The only caller reaches this after reading a non-null URL from
     * the same element, so params is present.
     */
    private String getXQJMSConnectionResolvedURL(IDirElement xqJMSConnectionElement) {
        IAttributeSet xqJMSConnectionAttributes = (IAttributeSet) xqJMSConnectionElement.getAttributes().getAttribute("params");
        IAttributeSet urlAttrs = (IAttributeSet) xqJMSConnectionAttributes.getAttribute("resolvedUrl");
        if (urlAttrs == null) {
            return null;
        }
        return (String) urlAttrs.getAttribute("value");
    }
    
    /**
     * Returns the first RESOLVED_BROKER_LIST value in RefAdresses, or null when no item has one.
     */
    @SuppressWarnings("unchecked")
    private String getConnectionFactoryResolvedBrokerList(IDirElement connectionFactoryElement) throws ReadOnlyException {
        IAttributeList refsAttributeList = (IAttributeList) connectionFactoryElement.getAttributes().getAttribute("RefAdresses");
        ArrayList items = refsAttributeList.getItems();
        IAttributeSet resolvedBrokerListAttributes = null;
        for (Object item : items) {
            IAttributeSet itemAttributes = (IAttributeSet) item;
            if (itemAttributes.getAttribute("RESOLVED_BROKER_LIST") != null) {
                resolvedBrokerListAttributes = itemAttributes;
                break;
            }
        }
        if (resolvedBrokerListAttributes == null) {
            return null;
        }
        return (String) resolvedBrokerListAttributes.getAttribute("RESOLVED_BROKER_LIST");
    }
    
    /**
     * Same shape as updateConnectionFactoryResolvedURLs, for the params/url/value layout. It skips
     * non-sonicrn URLs and leaves the element untouched when the resolved value is already
     * current. The url set is assumed present once params exists.
     */
    private void updateXQJMSConnectionResolvedURLs(ITriggerDSContext dsContext, IDirElement xqJMSConnectionElement) throws DirectoryServiceException {
        try {
            IAttributeSet xqJMSConnectionParameters = (IAttributeSet) xqJMSConnectionElement.getAttributes().getAttribute("params");
            if (xqJMSConnectionParameters == null) {
                return;
            }
            IAttributeSet urlAttrs = (IAttributeSet) xqJMSConnectionParameters.getAttribute("url");
            String url = (String) urlAttrs.getAttribute("value");
            if (!url.startsWith("sonicrn:///")) {
                return;
            }
            String resolvedURL = (String) new URL(url).getContent();
            IAttributeSet resolvedUrlAttrs = (IAttributeSet) xqJMSConnectionParameters.getAttribute("resolvedUrl");
            if (resolvedUrlAttrs == null) {
                resolvedUrlAttrs = xqJMSConnectionParameters.createAttributeSet("resolvedUrl");
                resolvedUrlAttrs.setStringAttribute("name", "resolvedUrl");
                resolvedUrlAttrs.setStringAttribute("type", "stringParam");
            } else {
                String currentResolvedUrl = (String) resolvedUrlAttrs.getAttribute("value");
                if (resolvedURL.equals(currentResolvedUrl)) {
                    return;
                }
            }
            resolvedUrlAttrs.setStringAttribute("value", resolvedURL);
            dsContext.setElement((IDeltaElement) xqJMSConnectionElement.doneUpdate(), false);
        } catch (Exception e) {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to update the resolved urls for ESB JMS connection  " + xqJMSConnectionElement.getIdentity().getName());
            dirE.initCause(e);
            throw dirE;
        }
    }
   
    /**
     * Deletes the element, then prunes empty directories upward. Example:
     * /_MQRuntime/location/N1/B1/primary prunes /_MQRuntime/location/N1/B1 if it holds no
     * elements, then /_MQRuntime/location/N1 if it holds no subdirectories. Anything already
     * missing is ignored at each step.
     */
    private void deleteBrokerLocationElement(ITriggerDSContext dsContext, String brokerLocationElementName) throws DirectoryServiceException {
        try {
            dsContext.deleteElement(brokerLocationElementName);
        } catch (DirectoryDoesNotExistException dirDoesNotExist) {}

        String parentDirectory = brokerLocationElementName.substring(0, brokerLocationElementName.lastIndexOf('/'));
        try {
            if (dsContext.listElements(parentDirectory).length == 0) {
                dsContext.deleteDirectory(parentDirectory);
            }
        } catch (DirectoryDoesNotExistException dirDoesNotExist) {}
        
        String parentsParentDirectory = parentDirectory.substring(0, parentDirectory.lastIndexOf('/'));
        try {
            if (dsContext.listDirectories(parentsParentDirectory).length == 0) {
                dsContext.deleteDirectory(parentsParentDirectory);
            }
        } catch (DirectoryDoesNotExistException dirDoesNotExist) {}
    }
    
    /**
     * Expects a name beginning with /_MQRuntime/location/ and containing another slash after the
     * node. Example: /_MQRuntime/location/N1/B1/primary gives N1. A name without that second slash
     * makes substring throw.
     */
    public String getNodeNameFromBrokerLocation(String id) {
        String idAfterDirectory = id.substring("/_MQRuntime/location/".length());
        String nodename = idAfterDirectory.substring(0, idAfterDirectory.indexOf('/'));
        return nodename;
    }

    private void onReplicationConnectionsUpdate(ITriggerDSContext dsContext, IDirElement originalConnectionsElement,
            IDeltaElement updatedConnectionsElement) throws DirectoryServiceException {
        boolean needUpdate = false;

        // Only primary brokers are searched for the owner. A replication connections element not
        // referenced from /mq/brokers is ignored.
        IDirElement broker = getBrokerElementFromReplicationConnectionsElement(dsContext, updatedConnectionsElement.getIdentity().getName());
        if (broker == null) {
            return;
        }
        debug("DynamicHostTrigger.onReplicationConnectionsUpdate " + broker.getIdentity().getName());
        boolean useDynamicHostBinding = getUseDynamicHostBinding(dsContext, broker);
        if (!useDynamicHostBinding) {
            return;
        }

        IDirElement primaryLocationElement = getLocationElement(dsContext, broker, false);
        IDirElement backupLocationElement = getLocationElement(dsContext, broker, true);  
        
        // With no location element for either the primary or the backup, there is no hostname to
        // enforce.
        if ((backupLocationElement == null) && (primaryLocationElement == null)) {
            return ;
        }
        
        Object dAttrs = updatedConnectionsElement.getDeltaAttributes();
        // A full attribute set always counts as a change. A delta counts only if attributes were
        // modified or added, so pure deletions do not trigger a hostname check.
        if (dAttrs instanceof IAttributeSet) {
            // full attribute set rather than a delta
            needUpdate = true;
        } else {
            IDeltaAttributeSet changed = (IDeltaAttributeSet)dAttrs;
            if ((changed.getModifiedAttributesNames().length > 0) || (changed.getNewAttributesNames().length > 0)) {
                needUpdate = true;
                
            }
        }
        
        if (needUpdate) {            
            debug("DynamicHostTrigger.onReplicationConnectionsUpdate replication connections change needs hostname check for primary and backup");

            // The current element is reloaded so the rewrite starts from the stored state. The
            // write passes false for the trigger flag, unlike the broker and cluster paths, which
            // pass true.
            IDirElement replicationsElement = dsContext.getElement(updatedConnectionsElement.getIdentity().getName());
            try {
                updatePrimaryAndBackupAddresses(dsContext, replicationsElement, primaryLocationElement, backupLocationElement, false);
                
            } catch (Exception e) {
                DirectoryServiceException dirE = new DirectoryServiceException("Unable to modify replication connection for broker " + broker.getIdentity().getName());
                dirE.initCause(e);
                throw dirE;        
            }
        } else {
            debug("DynamicHostTrigger.onReplicationConnectionsUpdate did not need to update the replications connections");
        }
    }
    
    /**
     * Matches the nested attribute CONFIG_ELEMENT_REFERENCES.REPLICATION_CONNECTIONS_ELEMENT_REF
     * against a Reference to the element. If several brokers match, the first returned is used.
     */
    private IDirElement getBrokerElementFromReplicationConnectionsElement(ITriggerDSContext dsContext, String connectionsElementName) throws DirectoryServiceException { 
        debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement getting broker for replication connections elements " + connectionsElementName);
        Query brokersQuery = new Query();
        
        brokersQuery.setFrom(new FromDirectory("/mq/brokers"));
        BooleanExpression connectionsRefExpression = new EqualExpression(new AttributeName("CONFIG_ELEMENT_REFERENCES").setNextComponent("REPLICATION_CONNECTIONS_ELEMENT_REF"), new Reference(connectionsElementName));
        Where connectionsRefWhere = new Where(new BooleanExpression[] { connectionsRefExpression });
        brokersQuery.setWhere(connectionsRefWhere);
        IDirElement[] brokerElements = dsContext.getElements(brokersQuery, true);
        if (brokerElements.length == 0) {
            debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement found no broker for replication connections element " + connectionsElementName);
            return null;
        }
        debug("DynamicHostTrigger.getBrokerElementFromReplicationConnectionsElement found broker " + brokerElements[0].getIdentity().getName() + " for replication connections element " + connectionsElementName);
        return brokerElements[0];
    }
    
    /**
     * The path is built from the broker's node name and its own BROKER_NAME. Example: node N1,
     * broker B1 and backup true give /_MQRuntime/location/N1/B1/backup. A null node name or any
     * directory error while loading yields null.
     */
    private IDirElement getLocationElement(ITriggerDSContext dsContext, IDirElement broker, boolean backup) throws DirectoryServiceException {
        debug("DynamicHostTrigger.getLocationElement called for broker " + broker.getAttributes().getAttribute("BROKER_NAME") + (backup ? " backup" : " primary"));
        String nodeName = getBrokerNodeName(dsContext, broker);
        if (nodeName != null) {
            String locationElId = "/_MQRuntime/location/" + nodeName + "/" +
                broker.getAttributes().getAttribute("BROKER_NAME") + "/" + (backup ? "backup" : "primary");

            IDirElement location = null;
            try {
                location = dsContext.getElement(locationElId);
            } catch (DirectoryServiceException dirE) {
                // do nothing on errors for the get, just return null
            }
            if (location != null) {
                debug("DynamicHostTrigger.getLocationElement found location element " + location.getIdentity().getName() + " for broker " + broker.getAttributes().getAttribute("BROKER_NAME") + (backup ? " backup" : " primary"));
                return location;
            } 
        }
        debug("DynamicHostTrigger.getLocationElement found no location element for broker " + broker.getAttributes().getAttribute("BROKER_NAME") + (backup ? " backup" : " primary"));
        return null;        
    }
    
    /**
     * A backup broker is mapped to its primary through PRIMARY_CONFIG_ELEMENT_REF. A clustered
     * primary takes the flag from its cluster, otherwise from itself. A /NO_STORAGE: reference, a
     * missing cluster or an unset flag all give false.
     */
    private boolean getUseDynamicHostBinding(ITriggerDSContext dsContext, IDirElement brokerOrBackupBroker) throws DirectoryServiceException {
        debug("DynamicHostTrigger.getUseDynamicHostBinding finding setting for broker " + brokerOrBackupBroker.getIdentity().getName());
        Boolean dynamic = null;
        IDirElement primaryBroker = null;
        String type = brokerOrBackupBroker.getIdentity().getType();
        if (type.equals("MQ_BROKER")) {
            primaryBroker = brokerOrBackupBroker;
        } else {
            IAttributeSet refs = (IAttributeSet) brokerOrBackupBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference primaryRef = null;
            if (refs != null) {
                primaryRef = (Reference) refs.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            }
            if (primaryRef != null && !primaryRef.getElementName().startsWith("/NO_STORAGE:")) {
                primaryBroker = dsContext.getElement(primaryRef.getElementName());
            }
        }
        
        if (primaryBroker != null) {
            debug("DynamicHostTrigger.getUseDynamicHostBinding found primary broker " + primaryBroker.getIdentity().getName());
            IAttributeSet brokerRefs = (IAttributeSet) primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference clusterRef = (Reference) brokerRefs.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
            if (clusterRef != null) {
                if (!clusterRef.getElementName().startsWith("/NO_STORAGE:")) {
                    debug("DynamicHostTrigger.getUseDynamicHostBinding found cluster for broker " + clusterRef.getElementName());
                    IDirElement cluster = dsContext.getElement(clusterRef.getElementName());
                    dynamic = cluster == null ? null : (Boolean) cluster.getAttributes().getAttribute("USE_DYNAMIC_HOST_BINDING");
                }
            } else {
                dynamic = (Boolean) primaryBroker.getAttributes().getAttribute("USE_DYNAMIC_HOST_BINDING");
            }
        } else {
            debug("DynamicHostTrigger.getUseDynamicHostBinding did not find primary broker to look for flag");
        }
        if (dynamic != null && dynamic) {
            debug("DynamicHostTrigger.getUseDynamicHostBinding returning true");
            return true;
        }
        debug("DynamicHostTrigger.getUseDynamicHostBinding returning false");
        return false;
    }
    
    /**
     * Reads each location's hostname, preferring public over private. Every replication connection
     * then gets PRIMARY_ADDR from the primary location and BACKUP_ADDR from the backup one. A null
     * or empty hostname leaves its attribute alone. A single setElement, passing fireTriggers
     * through, is issued only if something changed.
     */
    private void updatePrimaryAndBackupAddresses(ITriggerDSContext dsContext, IDirElement replicationsElement, IDirElement primaryLocationElement, IDirElement backupLocationElement, boolean fireTriggers) throws Exception {
        debug("DynamicHostTrigger.updatePrimaryAndBackupAddresses replication connections change needs hostname check for primary and backup");
                    
        String primaryHostname = null;
        if (!(primaryLocationElement == null)) {
            primaryHostname = getLocationHostname(primaryLocationElement);
        }
        String backupHostname = null;
        if (!(backupLocationElement == null)) {
            backupHostname = getLocationHostname(backupLocationElement);
        }

        IAttributeSet replicationAcceptors = (IAttributeSet)replicationsElement.getAttributes().getAttribute("REPLICATION_CONNECTIONS");
        boolean modified = false;
        for (Object replicationAcceptor : replicationAcceptors.getAttributes().entrySet()) {
            Map.Entry entry = (Map.Entry)replicationAcceptor;
            String key = (String)entry.getKey();
            IAttributeSet replicationAcceptorProperties = (IAttributeSet)entry.getValue();
            // Example: primary host h1 and backup location absent give PRIMARY_ADDR=h1 on each
            // connection, with BACKUP_ADDR untouched.
            if ((primaryHostname != null) && (primaryHostname.length() > 0)) {
                if (updateReplicationConnection(replicationAcceptorProperties, "PRIMARY_ADDR", primaryHostname)) {
                    modified = true;
                }
            }
            if ((backupHostname != null) && (backupHostname.length() > 0)) {
                if (updateReplicationConnection(replicationAcceptorProperties, "BACKUP_ADDR", backupHostname)) {
                    modified = true;
                }
            }
        }
        if (modified) {
            debug("DynamicHostTrigger.updatePrimaryAndBackupAddresses made hostname modifications to replication connections");
            dsContext.setElement((IDeltaElement) replicationsElement.doneUpdate(), fireTriggers);
        } else {
            debug("DynamicHostTrigger.updatePrimaryAndBackupAddresses made no hostname modifications to replication connections");
           
        }
    }
    
    /**
     * Walks each broker directory under the node's location root. A primary broker is handled only
     * if its cluster reference names clusterId, getting its acceptors and its replication
     * connections updated. A backup broker found through its location element has its acceptors
     * updated without that cluster check.
     */
    private void resolveClusteredBrokerAcceptorsAndReplicationConnections(ITriggerDSContext dsContext, String nodename, String clusterId, boolean fireTriggers) throws Exception {
        
        String nodeDirectory = "/_MQRuntime/location/" + nodename;
        
        IDirIdentity[] brokerLocationDirectories = null;
        // A node with no location directory has no brokers to resolve, so there is nothing to do.
        try {
            brokerLocationDirectories = dsContext.listDirectories(nodeDirectory);
        } catch (DirectoryDoesNotExistException dirDoesNotExist) {
            // no location elements exist for this node name
            return;
        }
        for (IDirIdentity brokerLocationDirectory : brokerLocationDirectories) {
            // Each directory under the node is named after a broker and holds "primary" and
            // "backup" location elements. A missing primary element leaves only the backup broker
            // to update.
            IDirElement primaryLocation = dsContext.getElement(brokerLocationDirectory.getName() + "/" + "primary"); 
            IDirElement backupLocation = dsContext.getElement(brokerLocationDirectory.getName() + "/" + "backup");
             
            String primaryBrokerId = primaryLocation == null ? null : (String) primaryLocation.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF");
            IDirElement primaryBroker = primaryBrokerId == null ? null : dsContext.getElement(primaryBrokerId);
            if (primaryBroker != null) {
                IAttributeSet refs = (IAttributeSet) primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                Reference clusterRef = (Reference) refs.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
                // Matching is by exact cluster element name. A primary in another cluster, or in
                // no cluster, keeps its acceptors and replication addresses.
                if (clusterRef != null && clusterRef.getElementName().equals(clusterId)) { 
                    // primary broker is in the cluster
                    updateBrokerRegularAcceptors(dsContext, primaryBroker, null, getLocationHostname(primaryLocation));
                    
                    IDirElement replicationsElement = null;
                    Reference replicationReference = (Reference) refs.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
                    if (replicationReference != null && !replicationReference.getElementName().startsWith("/NO_STORAGE:")) {
                        replicationsElement = dsContext.getElement(replicationReference.getElementName());
                    }

                    if (replicationsElement != null) {
                        // The backup location is passed too, so BACKUP_ADDR is filled in the same
                        // write as PRIMARY_ADDR.
                        updatePrimaryAndBackupAddresses(dsContext, replicationsElement, primaryLocation, backupLocation, true);
                    }
                }
            }
            IDirElement backupBroker = null;
            if (backupLocation != null) {
                backupBroker = dsContext.getElement((String) backupLocation.getAttributes().getAttribute("BROKER_CONFIG_ELEMENT_REF"));
            }
            if (backupBroker != null) {
                updateBrokerRegularAcceptors(dsContext, backupBroker, null, getLocationHostname(backupLocation));
            }
        }
    }
    
    /**
     * Prefers a non-empty PUBLIC_HOSTNAME and otherwise returns PRIVATE_HOSTNAME, which may be
     * null or empty. Callers treat null as no hostname.
     */
    private String getLocationHostname(IDirElement location) {
        String publicHost = (String) location.getAttributes().getAttribute("PUBLIC_HOSTNAME");
        if (publicHost != null && publicHost.length() > 0) {
            return publicHost;
        }
        
        return (String) location.getAttributes().getAttribute("PRIVATE_HOSTNAME");
    }
}
