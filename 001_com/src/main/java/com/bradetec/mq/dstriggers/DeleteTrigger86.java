/*
 * Keeps the configuration directory consistent when MQ broker, backup broker or authorization ACL
 * elements are deleted, serving as an IValidator for the three types listed by
 * getElementTypesValidated. During validation, validate checks non-skipped changes of type 2 whose
 * before-image is an ACL and blocks one protected ACL by throwing. After deletion, onDelete drops
 * each broker or backup broker as a component through ReferentialIntegrity. For a plain broker it
 * then scans every element under /mq/clusters and removes member references naming it. Clusters
 * come in two member layouts selected by release version, and only changed clusters are saved back
 * through the trigger context.
 */
package com.bradetec.mq.dstriggers;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.util.ReferentialIntegrity;

import java.util.HashMap;
import java.util.Iterator;

public class DeleteTrigger86 implements IValidator {

    /**
     * Handed back directly by getElementTypesValidated; the handlers ignore any element type
     * outside these three.
     */
    private static final String[] TYPES_VALIDATED = { "MQ_BROKER", "MQ_BACKUPBROKER", "MQ_AUTHORIZATION_ACL" };
    /**
     * Exposed through getReleaseVersion; nothing in this class compares element or cluster
     * versions with it.
     */
    private static final String RELEASE_VERSION = "106";
    /**
     * Along with RELEASE_VERSION_99, selects clusters whose CLUSTER_MEMBERS is an indexed list
     * rather than a keyed set.
     */
    private static final String RELEASE_VERSION_5 = "5.0";
    private static final String RELEASE_VERSION_99 = "99";
    private static final String CLUSTERS_DIR = "/mq/clusters";

    public String getReleaseVersion() {
        return RELEASE_VERSION;
    }

    public String[] getElementTypesValidated() {
        return TYPES_VALIDATED;
    }

    /**
     * Before-images are handled one at a time; an empty array does nothing.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException {
        for (int i = 0; i < beforeImages.length; i++) 
        {
        	try 
        	{
                String type = beforeImages[i].getIdentity().getType();
                // Both broker kinds are removed as components, yet only MQ_BROKER leads to cluster
                // cleanup, so deleting a backup broker leaves cluster membership as it was.
                if ( "MQ_BROKER".equals(type)
                	|| "MQ_BACKUPBROKER".equals(type)) 
        		{
                    ReferentialIntegrity.removeComponent(dsContext, beforeImages[i].getIdentity().getName());
                }
               
                if ( "MQ_BROKER".equals(type)) {
                	// onDeleteOfBroker receives but ignores this version; each cluster's own
                	// version picks the layout.
                	onDeleteOfBroker(dsContext, beforeImages[i].getIdentity().getName(), 
                			beforeImages[i].getIdentity().getReleaseVersion());
                }
			} catch (ReadOnlyException e) 
			{
				e.printStackTrace();
				// Checked config failures are rethrown as RuntimeException with only the exception
				// text, ending the loop so later before-images are not processed.
				throw new RuntimeException(e.toString());
			} catch (ConfigException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
        }
    }
    
    /**
     * No-op: updates and creations of these types need no follow-up.
     */
    public void onUpdate(ITriggerDSContext dsContext,
                         IDirElement[]     beforeImages,
                         IDeltaElement[]   afterImages) 
        throws DirectoryServiceException 
    {
    }

    public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) throws DirectoryServiceException {
    }

    public void validate( IValidationDSContext dsContext,
                          IValidationElementChange[] changes) throws Exception
    {
        for (int i = 0; i < changes.length; i++) 
        {
        	// Changes marked to skip validation, or of any change type other than 2, pass
        	// unchecked.
        	if (!changes[i].skipValidation() &&
                    changes[i].getChangeType() == 2)
        	{
        		IDirElement beforeImage = (IDirElement) changes[i].getBeforeImage();
        		// A change lacking a before-image is allowed, as there is nothing to inspect.
        		if (beforeImage != null)
        		{
        			 String type = beforeImage.getIdentity().getType();
        			 if ( "MQ_AUTHORIZATION_ACL".equals(type))
        			 {
        				 onValidateDeleteOfACL(beforeImage);
        			 }
        		}
        	}
        }
    }

    
    /*
     * Removes references to the deleted broker from the clusters
     */
	private void onDeleteOfBroker(ITriggerDSContext dsContext, String brokerName, String version) throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	// clean up the clusters that might be referencing the deleted broker
    	if (dsContext.directoryExists(CLUSTERS_DIR)) {
    		cleanAllClusters(dsContext, brokerName);
    	}
	}
	
	/*
     * Prevents deletion of the ACL for the Administrators group (SonicMQ.mf - topic - Administrators).
     */
    private void onValidateDeleteOfACL(IDirElement beforeImage) throws DirectoryServiceException {
        IAttributeSet aclAttrs = beforeImage.getAttributes();
        String resourceName = (String) aclAttrs.getAttribute("RESOURCE_NAME");
        // Because equals is called on the literals, a null attribute just fails its test; only an
        // ACL matching all three values is refused.
        if("SonicMQ.mf".equals(resourceName)){
            String resourceType = (String) aclAttrs.getAttribute("RESOURCE_TYPE");
            if ("topic".equals(resourceType)){
            	String principalName = (String) aclAttrs.getAttribute("PRINCIPAL_NAME");
                if("Administrators".equals(principalName)){
                    // Propagates out of validate to reject the change; a normal return lets it
                    // proceed.
                    throw new DirectoryServiceException("Failed to delete ACL (topic=\"SonicMQ.mf\", principal=\"Administrators\"; deleting of this ACL is not allowed");
                }
             }
        }
    }

    private void cleanAllClusters(ITriggerDSContext dsContext, String brokerName)
    									throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	// Only identities come back from the listing; each cluster is then loaded in full for
    	// editing.
    	IElementIdentity cluster[] = dsContext.listElements(CLUSTERS_DIR);
    	for (int i = 0; i < cluster.length; i++)  {
    		IDirElement clusterElement = dsContext.getElement(cluster[i].getName()); 
    		String version = clusterElement.getIdentity().getReleaseVersion();
    		// Example: a cluster at "5.0" or "99" goes to cleanCluster5; any other version, such
    		// as "106", goes to cleanCluster6 and the keyed-set layout.
    		if (version.equals(RELEASE_VERSION_5) || version.equals(RELEASE_VERSION_99)) {
    			cleanCluster5(dsContext, clusterElement, brokerName);
    		} else {
    			cleanCluster6(dsContext, clusterElement, brokerName);
    		}
    	}
    }
    
    /*
     * Removes any <Reference> entries matching the brokerName from a given cluster.
     */
    private void cleanCluster5(ITriggerDSContext dsContext, IDirElement cluster, String brokerName)
    								throws DirectoryServiceException, ReadOnlyException {
    	IAttributeSet clusterAttributes = cluster.getAttributes(); 
    	IAttributeList clusterMembers = (IAttributeList) clusterAttributes.getAttribute("CLUSTER_MEMBERS");
    	// With no CLUSTER_MEMBERS attribute there is nothing to remove and no write happens.
    	if (clusterMembers == null) {
    		return;
    	}
    	boolean itemDeleted = false;
    	// getCount is called on each pass, so the bound follows the list size as entries are
    	// deleted.
    	for (int j=0; j < clusterMembers.getCount(); ++j) 
    	{
    		Reference r = (Reference) clusterMembers.getItem(j);
    		if (r.getElementName().equals(brokerName)) {
    			clusterMembers.deleteAttributeItem(j);
    			itemDeleted = true;
    		}
    	}
    	// The cluster is saved only when a reference was removed, avoiding writes for clusters
    	// that never named the broker.
    	if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)cluster.doneUpdate());
    	}					
    }
    
    private void cleanCluster6(ITriggerDSContext dsContext, IDirElement clusterElement,
			String brokerName) throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	
    	IAttributeSet clusterAttributes = clusterElement.getAttributes();
		// Here members are stored as named attributes, each key mapping to a Reference.
		IAttributeSet clusterMembers = (IAttributeSet)clusterAttributes.getAttribute("CLUSTER_MEMBERS");
		if (clusterMembers == null)
		{
			return;
		}
		// Every member key is checked by comparing its Reference's element name with the deleted
		// broker.
		HashMap membersTable = clusterMembers.getAttributes();
		Iterator membersIterator = membersTable.keySet().iterator();
		
		boolean itemDeleted = false;
		while (membersIterator.hasNext()) {
			String key = (String) membersIterator.next();
			Reference brokerReference = (Reference)membersTable.get(key);
			if (brokerReference.getElementName().equals(brokerName)) {
				clusterMembers.deleteAttribute(key);
				itemDeleted = true;
			}
		}
		// As with cleanCluster5, the doneUpdate delta is stored only if a member was removed.
		if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)clusterElement.doneUpdate());
    	}
	}
}
