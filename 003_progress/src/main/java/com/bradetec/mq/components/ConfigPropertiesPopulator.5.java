package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.QueueHolder;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

public abstract class ConfigPropertiesPopulator
{
    // External users that are members of internal groups, keyed by group name
    private static Map m_externalUsersToInternalGroup = Collections.synchronizedMap(new HashMap());
    // External groups created because of ACL entries, keyed by group name
    private static Map m_externalGroupsToAdd = Collections.synchronizedMap(new HashMap());
	
	private static void getQueueConfig(IComponentContext context,
									   IElement          qce,
									   Properties        props,
									   boolean           isClustered,
									   IElement          cce,
									   AttributesHolder  attributesHolder)
	{
        Hashtable 	      queues  = new Hashtable();
        QueueHolder       qHolder = null;

        // Cluster queues are read first so their names are in the table before the local queues
        // are checked for conflicts below.
        if (isClustered == true) {
            // Get the cluster queue config element reference from cce
            IAttributeSet das = cce.getAttributes();
            AttributeName an  = new AttributeName("CONFIG_ELEMENT_REFERENCES");
            IAttributeSet ceas = (IAttributeSet)das.getAttribute(an);

           	an = new AttributeName("QUEUE_CONFIG_ELEMENT_REF");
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

						// Defaults used when an attribute is absent: max size 1000, save threshold
						// 1536, not global, not read exclusive.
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

						// The last argument marks the holder as clustered; local queues below pass
						// false.
						qHolder = new QueueHolder(queueName, queueType, queueMaxSize,
							queueSaveThreshold, global, readX, true);

						queues.put(queueName, qHolder);
						attributesHolder.addQueueAttributeSet(queueName, attrs);
		        	}
		    	} // while
        	}
        }
         // The local queue config is always read, clustered or not; getAttributes on a null QUEUES
         // set would throw, so the element must carry it.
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
         			String clusterName = (String)props.get("CLUSTER_NAME");
         			if (clusterName == null) {
         				clusterName = "";
         			}
            		String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_QUEUE_NAME_CONFLICT"),
            		    queueName, clusterName);
            		context.logMessage(conflict,
                                   3);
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

           		// The routing, delayed delivery and dead message queues are always typed "System"
           		// whatever QUEUE_TYPE says, and message grouping settings are never applied to
           		// them.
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

                		if (enableMessageGrouping) {
                    		qHolder.setMessageGroupEnabled(true);

                    		// alternative group name
                    		paramVal = (Object)attrs.getAttribute("ALTERNATE_GROUP_NAME");
                    		if (paramVal != null)
                    			qHolder.setMessageGroupIDPropertyName((String)paramVal);

                    		// group timeout, configured in minutes
                    		paramVal = (Object)attrs.getAttribute("GROUP_IDLE_TIMEOUT");
                    		if (paramVal != null) {
	                    		// GROUP_IDLE_TIMEOUT is configured in minutes and stored in
	                    		// seconds, e.g. 5 becomes 300.
	                    		int groupIdleTimeoutInSeconds = ((Integer)paramVal).intValue() * 60;
        	            		qHolder.setMessageGroupIdleTimeoutInSeconds(groupIdleTimeoutInSeconds);
            	        	}

                			// max wait time
                			paramVal = (Object)attrs.getAttribute("MAX_WAIT_TIME");
                			if (paramVal != null) {
	                			// MAX_WAIT_TIME is passed on as is, with no unit conversion.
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
				attributesHolder.addQueueAttributeSet(queueName, attrs);
        	} // end if (me != null)
        }

        // The finished table replaces any earlier value stored under this key.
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

			pwd = (byte[])das.getAttribute("PASSWORD");
			// Users are added to the table before groups are built so group membership can resolve
			// them by name; a group with the same name as a user overwrites it.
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

						// Only USER members are linked; members of any other type are ignored
						// here.
						if (memberType.equalsIgnoreCase("USER")) {
							memberName = memberName.replace('.', '$');
							user = (ProgressPasswordUser)principals.get(memberName);

							// member not configured as an internal user: treat as an external user
							if (user == null) {
								// The list for this group is fetched and put back, so external
								// members from earlier passes over the same group name accumulate
								// rather than being replaced.
								Object o = m_externalUsersToInternalGroup.get(groupName);
								ArrayList users = null;
								if (o == null)
									users = new ArrayList();
								else
									users = (ArrayList)o;

								// Tracing is done only when bit 0x80 of the broker trace mask is
								// set; the name is logged with '$' turned back to '.' so it
								// matches the configured form.
								if ((BrokerComponent.getBrokerComponent().getTraceMask().intValue() & 0x80) > 0) {
									Object[] obj = { memberName.replace('$', '.'), groupName };
									String msg = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
									BrokerComponent.getComponentContext().logMessage(msg, 7);
								}

								// An unknown member becomes an external user with an empty
								// password; it is kept per group name so the same name listed
								// under two groups yields two separate user objects.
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

			// Each member gets a back link to the group so user and group refer to each other.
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
				throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
			}

            // Map the resource to its internal security subject
            String internalName = DraDestUtil.resourceToSecSubject(resourceType, resourceName);
            
            if (internalName != null) {
            	resourceName = internalName;
            	if (typeOfAcl.equals("ROUTING_USER_ACL"))
            		aclEntries = (Vector) routingACLs.get(resourceName);
            	else
            		aclEntries = (Vector) subjectACLs.get(resourceName);

            	if (aclEntries == null)
            		aclEntries = new Vector();

				// A principal named by an ACL but not configured is created as external and
				// flagged as created by an ACL entry, so later ACLs for the same name reuse it.
				Principal p = (Principal) principals.get(principalName);
				if (p == null) {
                    Object[] obj = { principalName.replace('$', '.') };
					String msg = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR359"), obj);
					(BrokerComponent.getComponentContext()).logMessage(msg, 3);

					// For a principal type other than USER or GROUP, p stays null and the entry is
					// still processed with it.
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
	                // Without a routing license every routing ACL is skipped; the warning is
	                // logged only once per call.
	                if (lm != null && !lm.isRoutingAllowed()) {
	                    if (!printed_dra_warning) {
	                        String warning = MessageFormat.format(
	                                progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3"),
	                                new Object[] { lm.getProductName() });
	                        context.logMessage(warning, 2);
	                        printed_dra_warning = true;
	                    }
	                    continue;   // next ACL
	                }

					// An existing entry for the same principal is reused so repeated ACLs update
					// one entry instead of adding a second.
					Enumeration enumeration = aclEntries.elements();
					ruae  = null;
					while (enumeration.hasMoreElements()) {
						ruae = (RoutingUserAclEntry)enumeration.nextElement();
						if (ruae.getPrincipal().getName().equals(principalName)) {
							break;
						}
						ruae = null;
					}
					if (ruae == null) {
						ruae = new RoutingUserAclEntry((Principal)p, resourceName);
					}
					setRoutingUserACL(ruae, permission);
					// The entry is appended even when it was found already in the Vector, so a
					// reused entry can appear more than once.
					aclEntries.addElement(ruae);
					routingACLs.put(resourceName, aclEntries);
                }
                else {
					// The all-URL subject is expanded into separate HTTP and HTTPS subjects, each
					// looked up on its own because the passed Vector is null.
					if (resourceName.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL)) {
						// RNN <type> http
						processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, principalName, p, typeOfAcl, permission);
						// RNN <type> https
						processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, principalName, p, typeOfAcl, permission);
					}
					else
						processAclEntryForResource(subjectACLs, aclEntries, resourceName, principalName, p, typeOfAcl, permission);
                }
			
                // Handlers are bound with the mapped internal resource name, not the configured
                // one.
                bindHelper.bindACLPermissionChangeHandler(principalName, principalType, resourceName, typeOfAcl, das);
                bindHelper.bindRemoveACLChangeHandler(principalName, principalType, resourceName, typeOfAcl, das);
            }
			else { //Else internal name null
				BrokerComponent.getComponentContext().logMessage("RESOURCE_NAME" + " " + resourceName + " "
					+ "with RESOURCE_TYPE" + " " + resourceType + " contains error ",
					2);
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
        // A passed Vector is used directly; only a null one is looked up or created.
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
            sae = new SubjectAclEntry((Principal)p);
            aclEntries.addElement(sae);
        }

        // The principal records the resource so its ACL subjects can be found from the principal.
        setSubjectACL(sae, typeOfAcl, permission);
        ((ProgressPrincipal)p).addAclSubject(resourceName);

        subjectACLs.put(resourceName, aclEntries);
        // The subject "#" is also stored under the root-subject key, so both names share one entry
        // Vector and a later update through either is seen by the other.
        if ( "#".equals(resourceName) ) {
            subjectACLs.put("$SonicMQ-Root-Subject", aclEntries);
        }
    }

	private static void setSubjectACL(SubjectAclEntry sae, String typeOfAcl, String permission)
	{
		try {
        	// Grant values are positive bits (publish/send 1, subscribe/receive 2, guaranteed 4,
        	// browse 8); deny values are the negative of the bit minus one, e.g. browse 8 becomes
        	// -9.
        	if (permission.equalsIgnoreCase("GRANT")) {
            	if ( typeOfAcl.equalsIgnoreCase("PUBLISH_ACL") )
            		sae.addPermission((byte) 1);
            	else if ( typeOfAcl.equalsIgnoreCase("SUBSCRIBE_ACL") )
            		sae.addPermission((byte) 2);
            	else if ( typeOfAcl.equalsIgnoreCase("GUARANTEED_ACL") )
            		sae.addPermission((byte) 4);
            	else if ( typeOfAcl.equalsIgnoreCase("SEND_ACL") )
            		sae.addPermission((byte) 1);
            	else if ( typeOfAcl.equalsIgnoreCase("RECEIVE_ACL") )
            		sae.addPermission((byte) 2);
            	else if ( typeOfAcl.equalsIgnoreCase("BROWSE_ACL") ) {
            		sae.addPermission((byte) 8);
            	}
            	else {
					BrokerComponent.getComponentContext().logMessage(
					"Unknown ACL type: " + typeOfAcl, 
					2);
            	}
        	} 
        	else if ( permission.equalsIgnoreCase("DENY") ) {
            	if (typeOfAcl.equalsIgnoreCase("PUBLISH_ACL") )
            		sae.addPermission((byte) -2);
            	else if (typeOfAcl.equalsIgnoreCase("SUBSCRIBE_ACL"))
            		sae.addPermission((byte) -3);
            	else if (typeOfAcl.equalsIgnoreCase("GUARANTEED_ACL"))
            		sae.addPermission((byte) -5);
            	else if (typeOfAcl.equalsIgnoreCase("SEND_ACL") )
            		sae.addPermission((byte) -2);
            	else if (typeOfAcl.equalsIgnoreCase("RECEIVE_ACL"))
            		sae.addPermission((byte) -3);
            	else if (typeOfAcl.equalsIgnoreCase("BROWSE_ACL")) {
            		sae.addPermission((byte) -9);
            	}
            	else {
					BrokerComponent.getComponentContext().logMessage(
					"Unknown ACL type: " + typeOfAcl, 
					2);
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

	private static void setRoutingUserACL(RoutingUserAclEntry ruae, String permission) {
        // Permission strings other than GRANT or DENY leave the routing entry unchanged.
        if (permission.equalsIgnoreCase("GRANT")) 
            ruae.setPosPermission(); 
        else if (permission.equalsIgnoreCase("DENY")) 
            ruae.setNegPermission();
	}
}
