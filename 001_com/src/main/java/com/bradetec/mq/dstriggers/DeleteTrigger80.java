/*
 * Keeps the configuration directory consistent when MQ broker, backup broker or authorization ACL
 * elements are deleted, acting as an IValidator for the three types reported by
 * getElementTypesValidated. In validation, validate screens non-skipped changes of type 2 that
 * carry an ACL before-image and vetoes one protected ACL by throwing. After deletion, onDelete
 * removes each broker or backup broker as a component through ReferentialIntegrity. For a plain
 * broker it also walks every element under /mq/clusters and strips member references that name it.
 * Each cluster is handled in one of two member layouts, chosen by its release version, and a
 * changed cluster is written back through the trigger context.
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

public class DeleteTrigger80 implements IValidator {

    /**
     * Returned as-is by getElementTypesValidated; the handlers below act only on these three type
     * strings and ignore any other element type they receive.
     */
    private static final String[] TYPES_VALIDATED = { "MQ_BROKER", "MQ_BACKUPBROKER", "MQ_AUTHORIZATION_ACL" };
    /**
     * Reported by getReleaseVersion; it is never compared against element or cluster versions in
     * this class.
     */
    private static final String RELEASE_VERSION = "104";
    /**
     * Together with RELEASE_VERSION_99, marks cluster elements whose CLUSTER_MEMBERS is an indexed
     * list rather than a keyed set.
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
     * Handles each before-image independently; an empty array does nothing.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException {
        for (int i = 0; i < beforeImages.length; i++) 
        {
        	try 
        	{
                String type = beforeImages[i].getIdentity().getType();
                // Both broker kinds lose their component entry, but only MQ_BROKER (checked next)
                // triggers cluster cleanup, so deleting a backup broker leaves cluster memberships
                // untouched.
                if ( "MQ_BROKER".equals(type)
                	|| "MQ_BACKUPBROKER".equals(type)) 
        		{
                    ReferentialIntegrity.removeComponent(dsContext, beforeImages[i].getIdentity().getName());
                }
               
                if ( "MQ_BROKER".equals(type)) {
                	// The element's release version is passed along but onDeleteOfBroker does not
                	// use it; the member layout is decided per cluster instead.
                	onDeleteOfBroker(dsContext, beforeImages[i].getIdentity().getName(), 
                			beforeImages[i].getIdentity().getReleaseVersion());
                }
			} catch (ReadOnlyException e) 
			{
				e.printStackTrace();
				// Checked config failures are rethrown unchecked with only the exception text, so
				// the first failing element aborts the loop and later before-images are not
				// processed.
				throw new RuntimeException(e.toString());
			} catch (ConfigException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
        }
    }
    
    /**
     * No-op: updates and creations of the validated types need no follow-up work here.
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
        	// Only non-skipped changes of change type 2 are inspected; all others pass validation
        	// untouched.
        	if (!changes[i].skipValidation() &&
                    changes[i].getChangeType() == 2)
        	{
        		IDirElement beforeImage = (IDirElement) changes[i].getBeforeImage();
        		// A change with no before-image has nothing to check and is let through.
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
        // Each test calls equals on the literal, so a missing (null) attribute simply fails the
        // match and the delete is allowed; only an ACL matching all three values is refused.
        if("SonicMQ.mf".equals(resourceName)){
            String resourceType = (String) aclAttrs.getAttribute("RESOURCE_TYPE");
            if ("topic".equals(resourceType)){
            	String principalName = (String) aclAttrs.getAttribute("PRINCIPAL_NAME");
                if("Administrators".equals(principalName)){
                    // Throwing here propagates out of validate and rejects the change; returning
                    // normally approves it.
                    throw new DirectoryServiceException("Failed to delete ACL (topic=\"SonicMQ.mf\", principal=\"Administrators\"; deleting of this ACL is not allowed");
                }
             }
        }
    }

    private void cleanAllClusters(ITriggerDSContext dsContext, String brokerName)
    									throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	// Only identities are listed; each cluster is then fetched in full so its attributes can
    	// be edited.
    	IElementIdentity cluster[] = dsContext.listElements(CLUSTERS_DIR);
    	for (int i = 0; i < cluster.length; i++)  {
    		IDirElement clusterElement = dsContext.getElement(cluster[i].getName()); 
    		String version = clusterElement.getIdentity().getReleaseVersion();
    		// Example: a cluster at version "5.0" or "99" goes to cleanCluster5; one at any other
    		// version, such as "104", goes to cleanCluster6, which expects a keyed set.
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
    	// A cluster without a CLUSTER_MEMBERS attribute has nothing to remove and is not written.
    	if (clusterMembers == null) {
    		return;
    	}
    	boolean itemDeleted = false;
    	// getCount is re-evaluated on every pass, so the bound follows the list as items are
    	// deleted.
    	for (int j=0; j < clusterMembers.getCount(); ++j) 
    	{
    		Reference r = (Reference) clusterMembers.getItem(j);
    		if (r.getElementName().equals(brokerName)) {
    			clusterMembers.deleteAttributeItem(j);
    			itemDeleted = true;
    		}
    	}
    	// Writes the accumulated edits back only when at least one reference was removed, so
    	// untouched clusters cause no directory write.
    	if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)cluster.doneUpdate());
    	}					
    }
    
    private void cleanCluster6(ITriggerDSContext dsContext, IDirElement clusterElement,
			String brokerName) throws DirectoryServiceException, ReadOnlyException, ConfigException {
    	
    	IAttributeSet clusterAttributes = clusterElement.getAttributes();
		// In this layout members are named attributes, each holding a Reference under its own key.
		IAttributeSet clusterMembers = (IAttributeSet)clusterAttributes.getAttribute("CLUSTER_MEMBERS");
		if (clusterMembers == null)
		{
			return;
		}
		// Scans every member key and compares the referenced element name with the deleted broker.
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
		// As in cleanCluster5, the delta from doneUpdate is stored only when a member was removed.
		if (itemDeleted) {
        	dsContext.setElement((IDeltaElement)clusterElement.doneUpdate());
    	}
	}
}
