/*
 * Keeps the configuration directory consistent when MQ broker, backup broker or authorization ACL
 * elements are deleted, acting as an IValidator for the three types reported by
 * getElementTypesValidated. In validation, validate looks at non-skipped changes of type 2 with an
 * ACL before-image and refuses one protected ACL by throwing. After deletion, onDelete removes
 * each broker or backup broker as a component through ReferentialIntegrity. For a plain broker it
 * also visits every element under /mq/clusters and drops member references naming it. Each cluster
 * is cleaned according to one of two member layouts picked by its release version, and a changed
 * cluster is saved through the trigger context.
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

public class DeleteTrigger85 implements IValidator {

    /**
     * Returned unchanged by getElementTypesValidated; elements of any other type reaching the
     * handlers are ignored.
     */
    private static final String[] TYPES_VALIDATED = { "MQ_BROKER", "MQ_BACKUPBROKER", "MQ_AUTHORIZATION_ACL" };
    /**
     * Reported by getReleaseVersion only; no element or cluster version is compared against it.
     */
    private static final String RELEASE_VERSION = "105";
    /**
     * With RELEASE_VERSION_99, identifies clusters whose CLUSTER_MEMBERS is an indexed list
     * instead of a keyed set.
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
     * Each before-image is processed on its own; an empty array does nothing.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException {
        for (int i = 0; i < beforeImages.length; i++) 
        {
        	try 
        	{
                String type = beforeImages[i].getIdentity().getType();
                // Both broker kinds are removed as components, but cluster cleanup below runs only
                // for MQ_BROKER, so a deleted backup broker keeps any cluster memberships.
                if ( "MQ_BROKER".equals(type)
                	|| "MQ_BACKUPBROKER".equals(type)) 
        		{
                    ReferentialIntegrity.removeComponent(dsContext, beforeImages[i].getIdentity().getName());
                }
               
                if ( "MQ_BROKER".equals(type)) {
                	// The release version argument is not read by onDeleteOfBroker; layout is
                	// chosen from each cluster's own version.
                	onDeleteOfBroker(dsContext, beforeImages[i].getIdentity().getName(), 
                			beforeImages[i].getIdentity().getReleaseVersion());
                }
			} catch (ReadOnlyException e) 
			{
				e.printStackTrace();
				// Checked config failures become a RuntimeException carrying only the exception
				// text, which stops the loop so remaining before-images are skipped.
				throw new RuntimeException(e.toString());
			} catch (ConfigException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
        }
    }
    
    /**
     * No-op: nothing is done when elements of these types are updated or created.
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
        	// Skipped changes and any change type other than 2 pass without inspection.
        	if (!changes[i].skipValidation() &&
                    changes[i].getChangeType() == 2)
        	{
        		IDirElement beforeImage = (IDirElement) changes[i].getBeforeImage();
        		// Without a before-image there is nothing to check, so the change is allowed.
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
        // Each comparison calls equals on the literal, so absent (null) attributes just fail the
        // match; only an ACL matching all three values is refused.
        if("SonicMQ.mf".equals(resourceName)){
            String resourceType = (String) aclAttrs.getAttribute("RESOURCE_TYPE");
            if ("topic".equals(resourceType)){
            	String principalName = (String) aclAttrs.getAttribute("PRINCIPAL_NAME");
                if("Administrators".equals(principalName)){
                    // The exception leaves validate and rejects the change; a normal return
                    // approves it.
                    throw new DirectoryServiceException("Failed to delete ACL (topic=\"SonicMQ.mf\", principal=\"Administrators\"; deleting of this ACL is not allowed");
                }
             }
        }
    }

    private void cleanAllClusters(ITriggerDSContext dsContext, String brokerName)
    									throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	// Listing yields identities only; each cluster is fetched in full so its attributes can be
    	// modified.
    	IElementIdentity cluster[] = dsContext.listElements(CLUSTERS_DIR);
    	for (int i = 0; i < cluster.length; i++)  {
    		IDirElement clusterElement = dsContext.getElement(cluster[i].getName()); 
    		String version = clusterElement.getIdentity().getReleaseVersion();
    		// Example: version "5.0" or "99" selects cleanCluster5; any other, such as "105",
    		// selects cleanCluster6 and its keyed-set layout.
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
    	// No CLUSTER_MEMBERS attribute means nothing to remove, and the cluster is left unwritten.
    	if (clusterMembers == null) {
    		return;
    	}
    	boolean itemDeleted = false;
    	// The bound calls getCount each pass, so it tracks the list size as entries are deleted.
    	for (int j=0; j < clusterMembers.getCount(); ++j) 
    	{
    		Reference r = (Reference) clusterMembers.getItem(j);
    		if (r.getElementName().equals(brokerName)) {
    			clusterMembers.deleteAttributeItem(j);
    			itemDeleted = true;
    		}
    	}
    	// Edits are stored only if a reference was removed, so clusters not naming the broker
    	// cause no write.
    	if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)cluster.doneUpdate());
    	}					
    }
    
    private void cleanCluster6(ITriggerDSContext dsContext, IDirElement clusterElement,
			String brokerName) throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	
    	IAttributeSet clusterAttributes = clusterElement.getAttributes();
		// Here members are named attributes, each holding a Reference under its own key.
		IAttributeSet clusterMembers = (IAttributeSet)clusterAttributes.getAttribute("CLUSTER_MEMBERS");
		if (clusterMembers == null)
		{
			return;
		}
		// Every member key is visited and its Reference's element name compared with the deleted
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
		// Like cleanCluster5, the doneUpdate delta is saved only when something was removed.
		if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)clusterElement.doneUpdate());
    	}
	}
}
