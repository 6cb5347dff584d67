/*
 * Enforces rules when broker, backup broker and authorization ACL elements are deleted from the
 * directory. validate looks only at deletion changes and throws to reject removal of one specific
 * ACL. onDelete hands each deleted broker or backup broker to
 * ReferentialIntegrity.removeComponent, and for primary brokers also strips references to the
 * broker from every cluster element under CLUSTERS_DIR. Clusters with release version "5.0" or
 * "99" keep their members as an indexed list and the rest as a keyed attribute set. Each cluster
 * layout is edited in place and written back through doneUpdate and setElement only when a member
 * was removed.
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

public class DeleteTrigger implements IValidator
{
	/**
	 * These are the types returned by getElementTypesValidated; onDelete and validate compare
	 * against the same literal strings.
	 */
	private static final String[] TYPES_VALIDATED = { "MQ_BROKER", "MQ_BACKUPBROKER", 
														"MQ_AUTHORIZATION_ACL" };
	private static final String RELEASE_VERSION = "103";
	  
	/**
	 * Cluster release versions whose CLUSTER_MEMBERS attribute is an indexed list (cleanCluster5);
	 * any other version is treated as the keyed layout (cleanCluster6).
	 */
	private static final String RELEASE_VERSION_5 = "5.0";
	private static final String RELEASE_VERSION_99 = "99";
	private static final String CLUSTERS_DIR = "/mq/clusters";
	
	public String getReleaseVersion()
	{
		return RELEASE_VERSION;
	}
	  

	public String[] getElementTypesValidated()
	{
		return TYPES_VALIDATED;
	}
	  

	/**
	 * Elements are handled in array order. A ReadOnlyException or ConfigException is printed and
	 * rethrown as a RuntimeException, so the first failure stops processing of the remaining
	 * elements.
	 */
	public void onDelete(ITriggerDSContext context,  IDirElement[] elements) throws DirectoryServiceException
	{
		for(int i=0;i<elements.length;i++)
		{
			try
			{
				String elementType = elements[i].getIdentity().getType();

				// Both broker kinds get the referential-integrity removal, but only MQ_BROKER goes
				// on to cluster cleanup, so backup brokers are never stripped from cluster member
				// lists here.
				if( elementType.equals("MQ_BROKER") || elementType.equals("MQ_BACKUPBROKER"))
					ReferentialIntegrity.removeComponent(context,elements[i].getIdentity().getName());

				if( elementType.equals("MQ_BROKER") )
					onDeleteOfBroker(context,elements[i].getIdentity().getName(), elements[i].getIdentity().getReleaseVersion() );
			}
			catch(ReadOnlyException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			catch (ConfigException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}
	}


	/**
	 * Only changes of type 2 (deletion) are checked; changes flagged by skipValidation, deletions
	 * without a before image and all other change types pass. An exception thrown by
	 * onValidateDeleteOfACL leaves this method and rejects the change set.
	 */
	public void validate(IValidationDSContext context, IValidationElementChange[] changes) throws Exception
	{
		for(int i=0;i<changes.length;i++)
		{
			if(changes[i].skipValidation())
				continue;
			/* change type 2: element deleted */
			if( changes[i].getChangeType()==2 )
			{
				// The before image is the element as it was prior to deletion; when it is null
				// there are no attributes to inspect, so the change is passed over.
				IDirElement element = (IDirElement)(changes[i].getBeforeImage());
				if( element == null )
						continue;

				String elementType = element.getIdentity().getType();

				/* Check for the Administrator ACL delete */
				if( elementType.equals("MQ_AUTHORIZATION_ACL") )
				{
					onValidateDeleteOfACL(element);
					continue;
				}

			}				
		}	
	}

	private void onDeleteOfBroker(ITriggerDSContext context, String brokerName, String releaseVersion) throws DirectoryServiceException, ReadOnlyException, ConfigException
	{
		// Checking the directory first means listElements is only called when the clusters
		// directory is present; with no clusters there is nothing to clean.
		if( context.directoryExists(CLUSTERS_DIR) )
			cleanAllClusters( context, brokerName );
	}

	private void onValidateDeleteOfACL(IDirElement element) throws DirectoryServiceException
	{
		IAttributeSet attr = element.getAttributes();

		// The delete is refused only when all three attributes match these exact, case-sensitive
		// values; an ACL differing in any one of them may be deleted.
		if( ((String)attr.getAttribute( "RESOURCE_NAME" )).equals("SonicMQ.mf" ) && ((String)attr.getAttribute( "RESOURCE_TYPE" )).equals("topic" ) &&  ((String)attr.getAttribute( "PRINCIPAL_NAME" )).equals("Administrators" ) ) 
			throw new DirectoryServiceException("Failed to delete ACL (topic=\"SonicMQ.mf\", principal=\"Administrators\"; deleting of this ACL is not allowed");
	}

	private void cleanAllClusters(ITriggerDSContext context, String brokerName) throws DirectoryServiceException, ReadOnlyException, ConfigException
	{
		// The listing yields identities only, so each cluster is fetched in full by name before
		// its members can be read and edited.
		IElementIdentity[] elements = context.listElements( CLUSTERS_DIR );

		for(int i=0;i<elements.length;i++)
		{
			IDirElement elementToUpdate  = context.getElement( elements[i].getName() );

			String clusterReleaseVersion = elementToUpdate.getIdentity().getReleaseVersion();
			// For example a cluster with release version "5.0" or "99" is cleaned as a list, while
			// one with "103" or any other value is cleaned as a keyed set.
			if( clusterReleaseVersion.equals(RELEASE_VERSION_5) || clusterReleaseVersion.equals(RELEASE_VERSION_99) )
				cleanCluster5( context, elementToUpdate, brokerName );
			else
				cleanCluster6( context, elementToUpdate, brokerName );
		}	
	}

	private void cleanCluster5(ITriggerDSContext context, IDirElement element, String brokerName) throws DirectoryServiceException, ReadOnlyException 
	{
		IAttributeSet targetAttrSet  = element.getAttributes();

		IAttributeList clusterMembers = (IAttributeList)targetAttrSet.getAttribute( "CLUSTER_MEMBERS" ); 
		if( clusterMembers == null )
			return;

		// Writing back only when this is set keeps clusters that never referenced the broker from
		// being rewritten.
		boolean elementHasBeenUpdated = false; //flag to indicate if the 'master' collection was updated

		for(int i=0; i<clusterMembers.getCount(); i++)
		{
			Reference ref = (Reference)(clusterMembers.getItem(i));
			String innerName = ref.getElementName();
			
			if( innerName.equals( brokerName ) )
			{
				/* remove the entry */
				clusterMembers.deleteAttributeItem( i );
				elementHasBeenUpdated = true;
			}
		}

		if( elementHasBeenUpdated )
		{
			// doneUpdate turns the in-place edits into a delta element, which setElement then
			// stores through the trigger context.
			IDeltaElement deltaElement = (IDeltaElement) element.doneUpdate();
			context.setElement( deltaElement );
		}
	}

	private void cleanCluster6(ITriggerDSContext context, IDirElement element, String brokerName) throws DirectoryServiceException, ReadOnlyException, ConfigException 
	{
		IAttributeSet targetAttrSet  = element.getAttributes();

		// In this layout the members are an attribute set keyed by name, with each value a
		// Reference to a broker element.
		IAttributeSet clusterMembers = (IAttributeSet)targetAttrSet.getAttribute( "CLUSTER_MEMBERS" ); 
		if( clusterMembers == null )
			return;

		boolean elementHasBeenUpdated = false; //flag to indicate if the 'master' collection was updated
		// Each member is matched by the element name inside its Reference, not by its key, and the
		// matching key is the one deleted.
		HashMap attributes = clusterMembers.getAttributes();
		Iterator it = attributes.keySet().iterator();
		while( it.hasNext() )
		{
			String key = (String) it.next();
			Reference ref = (Reference)attributes.get(key);
			String innerName = ref.getElementName();
			
			if( innerName.equals( brokerName ) )
			{
				/* remove the entry */
				clusterMembers.deleteAttribute(key);
				elementHasBeenUpdated = true;
			}
		}	

		if( elementHasBeenUpdated )
		{
			IDeltaElement deltaElement = (IDeltaElement) element.doneUpdate();
			context.setElement( deltaElement );
		}
	}
}
