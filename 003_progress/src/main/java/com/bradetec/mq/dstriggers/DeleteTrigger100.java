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

/**
 * This class is triggered by the 'Delete' operation in the Directory Service.  It's used to trigger the cleanup needed in order to maintain referential integrity between SonicMQ components.
 */
public class DeleteTrigger100 implements IValidator {

    /**
     * An element whose type is not in this list is not passed to validate.
     */
    private static final String[] TYPES_VALIDATED = {"MQ_BROKER", "MQ_BACKUPBROKER", "MQ_AUTHORIZATION_ACL"};
    /**
     * This is the release this validator reports through getReleaseVersion.
     */
    private static final String RELEASE_VERSION = "107";
    
    /**
     * Clusters whose release version is "5.0" or "99" keep CLUSTER_MEMBERS as a list. Every other
     * version keeps it as a keyed set.
     */
    private static final String RELEASE_VERSION_5 = "5.0";
    private static final String RELEASE_VERSION_99 = "99";
    private static final String CLUSTERS_DIR = "/mq/clusters";

    
    public DeleteTrigger100(){
        super();
    }
    
	public String getReleaseVersion() {
		return RELEASE_VERSION;
	}

	public String[] getElementTypesValidated() {
		return TYPES_VALIDATED;
	}
	

	public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages)
		throws DirectoryServiceException{
	
	}
	
	/**
	 * For each deleted broker or backup broker, this removes references to it. Brokers are also
	 * removed from every cluster under CLUSTERS_DIR. Elements of any other type are passed over.
	 */
	public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages)
		throws DirectoryServiceException {
		for (int i = 0; i < beforeImages.length; i++) {
			try	{			
				String type = beforeImages[i].getIdentity().getType();
			
				// if we're about to delete a broker or backup broker,
				// clean up any references that might have been set to this
				if ("MQ_BROKER".equals(type) || 
						"MQ_BACKUPBROKER".equals(type)) {
					// This runs for backup brokers as well as brokers. Only brokers continue on to
					// the cluster cleanup below.
					ReferentialIntegrity.removeComponent(dsContext, beforeImages[i].getIdentity().getName());
				}
				if ("MQ_BROKER".equals(type)) {
					onDeleteOfBroker(dsContext, beforeImages[i].getIdentity().getName(), beforeImages[i].getIdentity().getReleaseVersion());
				}
			}
			catch (ReadOnlyException e)	{
				// Checked config exceptions are rethrown as RuntimeException carrying only the
				// original toString text. Elements later in the array are then not processed.
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			catch (ConfigException e)	{
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}
	}
	
	public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
	throws DirectoryServiceException {
		
	}
	
	/**
	 * This checks each pending change before it is applied. Throwing from here stops the change.
	 * Skipped changes, non-delete changes and deletes with no before image pass without any check.
	 */
	public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception {

		for (int i = 0; i < changes.length; i++) {

			// if we're supposed to skip this change, skip it
			if (changes[i].skipValidation()) {
				continue;
			}

			IDirElement elementBefore;
			
			// only deletions (change type 2) are checked
			if (changes[i].getChangeType() == 2) {
				elementBefore = (IDirElement)changes[i].getBeforeImage();
				if (elementBefore != null) {
					String type = elementBefore.getIdentity().getType();
					
					//don't allow the customer to delete Administrative ACLs
					if ("MQ_AUTHORIZATION_ACL".equals(type)) {
						// This throws only for the one protected administrators ACL. Any other ACL
						// may be deleted.
						onValidateDeleteOfACL(elementBefore); 
					}
				}
			}
		}//end for
	}
	
	
	// //////////////////////////////////////////////////////////////////////////
	// Implementation helper methods
	// //////////////////////////////////////////////////////////////////////////
	private void onDeleteOfBroker(ITriggerDSContext dsContext, String brokerName, String version)
	    throws DirectoryServiceException, ReadOnlyException, ConfigException {
		
		//iterate across the clusters and remove the broker from each
		if(dsContext.directoryExists(CLUSTERS_DIR)){
			cleanAllClusters(dsContext, brokerName);
		}
	}
	
	/**
	 * The ACL is refused only when all three attributes match exactly: RESOURCE_NAME "SonicMQ.mf",
	 * RESOURCE_TYPE "topic" and PRINCIPAL_NAME "Administrators". The match is case-sensitive. A
	 * missing attribute gives null, which fails its equals check, so such an ACL may be deleted.
	 */
	private void onValidateDeleteOfACL(IDirElement elementBefore) throws DirectoryServiceException	{
		IAttributeSet attribs = elementBefore.getAttributes();
		String resourceName = (String)attribs.getAttribute("RESOURCE_NAME");
		if ("SonicMQ.mf".equals(resourceName)) {
			String resourceType = (String)attribs.getAttribute("RESOURCE_TYPE");
			if ("topic".equals(resourceType)) {
				String principalName = (String)attribs.getAttribute("PRINCIPAL_NAME");
				if ("Administrators".equals(principalName)) {
					throw new DirectoryServiceException("Failed to delete ACL (topic=\"SonicMQ.mf\", principal=\"Administrators\"; deleting of this ACL is not allowed");
				}
			}
		}
	}
	
	
	/**
	 * This method will remove the broker name passed in from all broker group elements
	 * @param dsContext
	 * @param name
	 * @throws DirectoryServiceException
	 * @throws ReadOnlyException
	 * @throws ConfigException
	 */
	private void cleanAllClusters(ITriggerDSContext dsContext, String name)
	    throws DirectoryServiceException, ReadOnlyException, ConfigException {
		
		//get all cluster elements
		IElementIdentity[] clusters;
		// Each identity is re-read with getElement, because its attributes are needed to find the
		// members.
		clusters = dsContext.listElements(CLUSTERS_DIR);
		
		//iterate over the clusters
		//for each cluster iterate over the cluster_members attribute and remove the item corresponding to the
		//name passed in
		for(int i=0;i<clusters.length;i++){
			IDirElement clusterElement = dsContext.getElement(clusters[i].getName());
            // get version
            String version = clusterElement.getIdentity().getReleaseVersion();
            // The release version picks the member layout. For example, "5.0" is handled as a
            // list, and a version such as "6.0" is handled as a keyed set.
            if( version.equals(RELEASE_VERSION_5) || version.equals(RELEASE_VERSION_99) ){
                cleanCluster5(dsContext, clusterElement, name);
            }
            else{
                cleanCluster6(dsContext, clusterElement, name);
            }
		}
	}
	
    /** Cluster members kept as a list (release versions "5.0" and "99") **/
	private void cleanCluster5(ITriggerDSContext dsContext, IDirElement cluster, String name )
        throws DirectoryServiceException, ReadOnlyException  {
        IAttributeSet clusterAttributes = cluster.getAttributes();
        IAttributeList aMembers = (IAttributeList) clusterAttributes.getAttribute("CLUSTER_MEMBERS");

        //for safety check for null and just return
        if(aMembers == null){
            // A cluster with no CLUSTER_MEMBERS attribute is left untouched.
            return;
        }
        boolean itemDeleted = false;
        for (int i= 0 ; i < aMembers.getCount(); i++) {
            Reference r = (Reference)aMembers.getItem(i);

            if(r.getElementName().equals(name)){
                aMembers.deleteAttributeItem(i);
                itemDeleted = true;
            }
        }
        // The cluster is written back only if a member was removed, so clusters that did not
        // change get no setElement call.
        if (itemDeleted) {
            dsContext.setElement((IDeltaElement)cluster.doneUpdate());   
        }
    }

    /** Cluster members kept as a keyed set (all other release versions) **/
	private void cleanCluster6(ITriggerDSContext dsContext, IDirElement clusterElement, String name)
	    throws DirectoryServiceException, ReadOnlyException, ConfigException {
	    
		IAttributeSet clusterAttributes = clusterElement.getAttributes();
		IAttributeSet clusterMembers = (IAttributeSet) clusterAttributes.getAttribute("CLUSTER_MEMBERS");

		//for safety check for null and just return
		if(clusterMembers == null){
			// A cluster with no CLUSTER_MEMBERS attribute is left untouched.
			return;
		}
		
		//the clusterMembers set holds broker references keyed by string
        HashMap table = clusterMembers.getAttributes();
        Iterator iterator = table.keySet().iterator();
        
        boolean itemDeleted = false;
		//iterate across the set looking for a member with an element name equal to name
        while (iterator.hasNext()){
        	// Keys are matched by the element name of the Reference they hold, not by the key
        	// itself.
        	String key = (String)iterator.next();
        	Reference r = (Reference) table.get(key);
        	if(r.getElementName().equals(name)){
        		clusterMembers.deleteAttribute(key);
        		itemDeleted = true;
        	}
        }//end while
		// The cluster is written back only if a member was removed, so clusters that did not
		// change get no setElement call.
		if (itemDeleted) {
			dsContext.setElement((IDeltaElement)clusterElement.doneUpdate());	
		}
	}//end cleanCluster6
}
