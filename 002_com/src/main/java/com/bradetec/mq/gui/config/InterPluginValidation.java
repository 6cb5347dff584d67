package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.PasswordHash;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mq.gui.config.queues.QueuesPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Logic for handling inter plugin dependencies
 */
public class InterPluginValidation {

    public static final String USER_LOCATION_SUFFIX = "/_MFUsers/";
    public static final String EXTERNAL_USER_LOCATION_SUFFIX = "/external/_MFUsers/";
    public static final String GROUP_LOCATION_SUFFIX = "/_MFGroups/";
    public static final String EXTERNAL_GROUP_LOCATION_SUFFIX = "/external/_MFGroups/";

    public static final IConfigPath USER_NAME = ConfigFactory.createConfigPath("USER_NAME");
    public static final IConfigPath PASSWORD = ConfigFactory.createConfigPath("PASSWORD");
    public static final IConfigPath GROUP_NAME = ConfigFactory.createConfigPath("GROUP_NAME");
    public static final IConfigPath GROUP_MEMBERS = ConfigFactory.createConfigPath("GROUP_MEMBERS");
    public static final IConfigPath MEMBER_ATTR_NAME = ConfigFactory.createConfigPath("member");
    public static final IConfigPath MEMBER_NAME = ConfigFactory.createConfigPath("MEMBER_NAME");
    public static final IConfigPath MEMBER_TYPE = ConfigFactory.createConfigPath("MEMBER_TYPE");
    
    public static final String SONICMQ_PREFIX = "SonicMQ.";
    public static final String BROKER_DEFAULT_PASSWORD = "SonicMQ";

	/**
	 * Update bean with specified cluster's members modification.
	 *
	 * @param configServer IConfigServer, shared resource synchronize it by it
	 * @param clusterBean IConfigBean, the bean that membership is modified, if on delete, may be <code>null</code>, so handle this
	 * @param memberBean IConfigBean, the bean that is of interest for membership modification
	 *
	 */
	public static void updateClusters(IConfigServer configServer, IConfigBean clusterBean, IConfigBean memberBean)
	    throws ModelValidationException 
	{
	    updateClusters(configServer, clusterBean, new IConfigBean[] { memberBean });
	}
	    
	/**
	 * Update bean with specified cluster's members modification. Handle Security.
	 *
	 * @param configServer IConfigServer, shared resource synchronize it by it
	 * @param clusterBean IConfigBean, the bean that membership is modified, if on delete, may be <code>null</code>, so handle this
	 * @param memberBeans IConfigBean[], the beans that are of interest for membership modification
	 *
	 */
	public static void updateClusters(IConfigServer configServer, IConfigBean clusterBean, IConfigBean[] memberBeans) 
	    throws ModelValidationException 
	{
		// All cluster updates lock on the shared config server, so loading, patching and storing
		// happen as one step against other editors using the same lock.
		synchronized (configServer) {
			try {
				// load all clusters
				Query query = new Query()
								.setFrom(new FromElementType("MQ_CLUSTER"));
                // beans modified here, to be stored at the end
                ArrayList patchedBeans = new ArrayList();
                
                // Aggregate all clusters
				Iterator it = configServer.loadConfigElements(query).iterator();
				while(it.hasNext()) {
					IConfigBean searchedBean = (IConfigBean)it.next();
				    
				    // Skip the cluster being modified itself
                    if(clusterBean != null && clusterBean == searchedBean) {
				        continue;
				    }

                    Object memberset = searchedBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);

					for(int i=0;i<memberBeans.length;i++) {
                        // The member set can be either a list or a map of references, and each
                        // kind is checked separately; any other type is left alone.
                        if(memberset instanceof IAttributeList) {
                            // only if ref was removed, remove member, if not contained skip this
                            if(((IAttributeList)memberset).contains(memberBeans[i])) {
					            ((IAttributeList)memberset).removeAttribute(memberBeans[i]);
					            // A cluster that loses several members is still stored only once.
					            if(!patchedBeans.contains(searchedBean)) {
					                patchedBeans.add(searchedBean);
					            }
                            }
                        } else if(memberset instanceof IAttributeMap) {
                            // only if ref was removed, remove member, if not contained skip this
                            if(((IAttributeMap)memberset).containsValue(memberBeans[i])) {
                                
                                ConfigHelper.deleteAttribute(memberset, memberBeans[i]);
                                if(!patchedBeans.contains(searchedBean)) {
					                patchedBeans.add(searchedBean);
					            }
                            }
                        }
					}
			    }
				
				// On delete clusterBean is null, so members are only taken out of other clusters
				// and added nowhere.
				if(clusterBean != null) {
				    Object memberset = clusterBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);

    				for(int i=0;i<memberBeans.length;i++) {
                        if(memberset instanceof IAttributeList) {
                            // only if not contained, add member, added broker will be marked for update.
                            if(!((IAttributeList)memberset).contains(memberBeans[i])) {
                                ((IAttributeList)memberset).addAttribute(memberBeans[i]);
                                
                                // if the cluster is secure, add user
                                if(clusterBean.getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF) != null){
                                    // When the cluster has an authentication domain, each newly
                                    // added broker also gets its user and group beans in that
                                    // domain, and those beans are stored with the clusters.
                                    Vector list = propagateBrokerInClustersDomain(memberBeans[i], clusterBean);
                                    patchedBeans.addAll(list);
                                }
                                
                                // In a transacted server the edited cluster is not queued for
                                // storage here, so only the beans changed as a side effect are
                                // stored.
                                if((!configServer.isTransacted()) && (!patchedBeans.contains(clusterBean)) ) {
				                    patchedBeans.add(clusterBean);
				                }
                            }
                        } else if(memberset instanceof IAttributeMap) {
                            // only if not contained, add member, added broker will be marked for update.
                            if(!((IAttributeMap)memberset).containsValue(memberBeans[i])) {

                                ((IAttributeMap)memberset).setAttribute(ConfigFactory.createGUID(), memberBeans[i]);
                                
                                // if the cluster is secure, add user
                                if(clusterBean.getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF) != null){
                                    Vector list = propagateBrokerInClustersDomain(memberBeans[i], clusterBean);
                                    patchedBeans.addAll(list);
                                }
                                
                                if((!configServer.isTransacted()) && (!patchedBeans.contains(clusterBean)) ) {
				                    patchedBeans.add(clusterBean);
				                }
                            }
                        }
    				}

                } 
                
				// update elements
                IConfigBean[] configBeansArray = (IConfigBean[])patchedBeans.toArray(new IConfigBean[patchedBeans.size()]);
				// Everything changed is stored in one call after the loop; if an exception is
				// thrown first, nothing gathered so far is stored.
				configServer.storeConfigElements(configBeansArray, null);

			} catch (Exception e) {
				// Any failure, including a ClassCastException from an unexpected member type,
				// reaches the caller as a validation error.
				throw new ModelValidationException(e);
			}
		}
    }
    
	/**
	 * Does some complex validation on both cluster and broker and throws if broker isn't allowed to be a member.
	 *
	 * @param clusterBean IConfigBean, the cluster bean
	 * @param memberBean IConfigBean, the member bean
	 *
	 */
    private static void validateBrokerMembership(IConfigBean clusterBean, IConfigBean memberBean) throws ModelValidationException {

        try {
            // Validate queue: a queue may not be defined in both the cluster and a member broker
      		Object memberRef = memberBean.getAttribute(BrokerPlugin.REF_QUEUES);
    		Object clusterRef = clusterBean.getAttribute(ClusterPlugin.REF_QUEUES);
            
            // The queue-clash check only runs when both the cluster and the broker have a queues
            // bean; either side missing means there is no clash.
            if (clusterRef != null) {

    	        IAttributeMap clusterQueues = (IAttributeMap)((IConfigBean) clusterRef).getAttribute(QueuesPlugin.QUEUES);
    	        Set clusterQueuesNames = clusterQueues.keySet();

                if (memberRef != null) {
	                IAttributeMap memberQueues = (IAttributeMap)((IConfigBean) memberRef).getAttribute(QueuesPlugin.QUEUES);
	                Set memberQueuesNames = memberQueues.keySet();
	            
                    Iterator it = memberQueuesNames.iterator();
                    while (it.hasNext()) {
                        Object memberQueueRefID = it.next();
                    
                        // Queues are compared by their map keys, which are taken here as the queue
                        // names.
                        if(clusterQueuesNames.contains(memberQueueRefID)) {
                            String msg = "Both the cluster and a member broker define queue " + memberQueueRefID.toString() + "; this is not allowed";
                            
                            throw new ModelValidationException(msg);
                        }
                    }
                }
            }

    		// Validate possible security conflict
            boolean enableSecurity = ((Boolean)memberBean.getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
            Object refAuthDomain = clusterBean.getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
            // The cluster counts as secure only through its authentication domain reference; it
            // has no enable-security flag of its own.
            boolean tempSecurityCluster = ((refAuthDomain)==null) ? false : true;
            
            // Current security state of the Cluster and Broker show contradiction
			if(enableSecurity && !tempSecurityCluster){
				throw new ModelValidationException("Cannot add secure brokers to a non-secure cluster");
            }
			else if(!enableSecurity && tempSecurityCluster){
				throw new ModelValidationException("Cannot add non-secure brokers to a secure cluster");
            }
            
        } catch (ModelValidationException mve) {
            throw mve;
        } catch (Exception e) {
            throw new ModelValidationException(e);
        }
    }

	/**
	 * Determine if a member broker may be removed
	 *
	 * @param memberBean IConfigBean the member broker bean
	 *
	 */
    public static void checkRemovedBrokerSecurity(IConfigBean memberBean) throws ModelValidationException {

        // Validate possible security conflict
        boolean enableSecurity = ((Boolean)memberBean.getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
		// A broker without security always passes; a secure broker needs both an authentication
		// domain and an authorization policy.
		if(enableSecurity) {
            // If security is on then domain and auth must be supplied.
    		Object refAuthDomain = memberBean.getAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
    		Object refAuthorization = memberBean.getAttribute(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF);
            
    		if(refAuthDomain==null || refAuthorization==null) {
				throw new ModelValidationException("Cannot remove security from this cluster");
            }
        }
    }

	/**
	 * Check members of cluster
	 *
	 * @param clusterBean IConfigBean the cluster bean
	 * @param memberBeans IConfigBean[] - broker beans
	 *
	 * @throws ModelValidationException
	 */
    public static void checkMemberBrokers(IConfigBean clusterBean, IConfigBean[] memberBeans) throws ModelValidationException {

        // Members are validated one by one and the first rejected broker ends the check; brokers
        // after it are not checked.
        synchronized (clusterBean.getConfigServer()) {
            // Check member brokers
            for(int i=0;i<memberBeans.length; i++) {
                validateBrokerMembership(clusterBean, memberBeans[i]);
            }
        }
    }


	/**
	 * Check brokers in a cluster have secure policies
	 *
	 * @param clusterBean IConfigBean the cluster bean
	 *
	 * @return String - empty: success, otherwise broker names separated by comma have issues
	 */
    public static String checkBrokersSecurity(IConfigBean clusterBean) {

        StringBuffer output = new StringBuffer();

        synchronized (clusterBean.getConfigServer()) {

            Object memberset = clusterBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);

            // Try to find security metadata issue
            Iterator it = ConfigHelper.getAttributeIterator(memberset);
            while (it.hasNext()) {
                IConfigBean memberBean = (IConfigBean) ConfigHelper.getNextAttribute(memberset, it);
                try {
                    // A failed check is gathered, not thrown, so every offending broker name
                    // appears in the result, joined by ", ".
                    checkRemovedBrokerSecurity(memberBean);
                } catch (ModelValidationException mve) {
            		if(output.length() > 0) {
    		        	output.append(", ");
                    }
            		output.append((Object)memberBean.getAttribute(BrokerPlugin.BROKER_NAME));
                }
            }
        }
        
        // An empty string means every member passed, including a cluster with no members.
        return output.toString();
    }


	//--------------- QUEUES ---------------------------------------------------------------------------------------

	/**
	 * Check new queue validate
     *
     * @param containerBean the modified bean, could be broker or cluster
     * @param queueName new queue name
     *
     * @throws ModelValidationException
	 */
    public static void validateNewQueue(IConfigBean containerBean, String queueName) throws ModelValidationException {

        synchronized (containerBean.getConfigServer()) {
            try {
                IConfigBean containerClusterBean = null;

                // first validate the system queue prefix "SonicMQ." has not been used.
                if(queueName.startsWith(SONICMQ_PREFIX)) {
					throw new ModelValidationException("The prefix \"SonicMQ.\" is reserved for system use.");
                }

                // should always be broker or cluster bean
                String beanPluginName = containerBean.getConfigType().getName();
                // Any bean whose type is not MQ_BROKER is handled as a cluster.
                if(beanPluginName.equals("MQ_BROKER")) {
                    
                    // Validate Broker and cluster containers.
                    Object brokerRef = containerBean.getAttribute(BrokerPlugin.REF_QUEUES);
                    if(brokerRef!=null) {

                        IAttributeMap existingQueues = (IAttributeMap)((IConfigBean) brokerRef).getAttribute(QueuesPlugin.QUEUES);
                        if(existingQueues.getAttribute(queueName) != null) {
                            throw new ModelValidationException("Queue " + queueName + " cannot be added. It is already defined in the broker");
                        }
                    }

                    // Not allowed if already defined in the cluster the broker belongs to
                    containerClusterBean = (IConfigBean) containerBean.getAttribute(BrokerPlugin.REF_CLUSTER);
            		// A standalone broker has no cluster reference, so only its own queues are
            		// checked.
            		if(containerClusterBean != null) {
                        Object namedClusterContainerRef = containerClusterBean.getAttribute(ClusterPlugin.REF_QUEUES);
                        if(namedClusterContainerRef!=null) {

                            IAttributeMap clusterQueues = (IAttributeMap)((IConfigBean) namedClusterContainerRef).getAttribute(QueuesPlugin.QUEUES);
                            if(clusterQueues.getAttribute(queueName) != null) {
                                throw new ModelValidationException("Queue " + queueName + " cannot be added. It is already defined in the cluster");
                            }
                        }
                    }
                    
                } else {
                    
                    // Obtain Cluster bean instance and use it for all type of validation
                    containerClusterBean = containerBean;

                    // Not allowed if exists in cluster 
                    Object clusterRef = containerClusterBean.getAttribute(ClusterPlugin.REF_QUEUES);
                    if(clusterRef!=null) {

                        IAttributeMap clusterQueues = (IAttributeMap)((IConfigBean) clusterRef).getAttribute(QueuesPlugin.QUEUES);
                        if(clusterQueues.getAttribute(queueName) != null) {
                            throw new ModelValidationException("Queue " + queueName + " cannot be added. It is already defined in the cluster");
                        }
                    }

                    // Obtain members of the cluster and validate for conflicts in every member.
					Object memberset = containerClusterBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);
                    // For a cluster, a new queue name must not exist in any member broker either;
                    // the first clash is reported with that broker's name.
                    Iterator it = ConfigHelper.getAttributeIterator(memberset);
                    while (it.hasNext()) {

                        IConfigBean memberBean = (IConfigBean) ConfigHelper.getNextAttribute(memberset, it);
                        IConfigBean brokerQueuesRef = (IConfigBean) memberBean.getAttribute(BrokerPlugin.REF_QUEUES);
                        if (brokerQueuesRef != null) {
                            IAttributeMap existingBrokerQueues = (IAttributeMap) brokerQueuesRef.getAttribute(QueuesPlugin.QUEUES);
                            if(existingBrokerQueues.getAttribute(queueName) != null) {
                                String brokerName = ((String) memberBean.getAttribute( BrokerPlugin.BROKER_NAME));
                                throw new ModelValidationException("Queue " + queueName + " cannot be added. It is already defined in broker " + brokerName);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // Validation errors thrown in the try block are wrapped again here, so callers get
                // them inside a further ModelValidationException rather than directly.
                throw new ModelValidationException(e);
            }
        }
    }

	//--------------- USERS ---------------------------------------------------------------------------------------

	/**
	 * Handle deleted Broker by removing its own security authentication user
	 *
	 * @param BrokerBean IConfigBean
	 *
	 * @throws Exception
	 */
    public static void removeBrokerUser(IConfigBean BrokerBean) throws Exception {
        
        IConfigBean refAuthDomain = (IConfigBean)BrokerBean.getAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
        IConfigServer configServer = BrokerBean.getConfigServer();

		if(refAuthDomain!=null) {

            synchronized (configServer) {
                String domainNamePath = refAuthDomain.getName();
                // The user folder is the domain path with its last segment cut off; "/a/b/dom"
                // gives "/a/b". A name without '/' makes lastIndexOf return -1 and substring
                // throw.
                String userFolderPath = domainNamePath.substring(0, domainNamePath.lastIndexOf('/'));

                String brokerName = (String) BrokerBean.getAttribute(BrokerPlugin.BROKER_NAME);

                // load list of all other brokers that have same name.
				int numBrokers = 0;
                FromElementType fromBrokers = new FromElementType("MQ_BROKER");
				BooleanExpression eqnBrokerbyName = new EqualExpression(new AttributeName("BROKER_NAME")
                                        , brokerName);

				Where where = new Where( new BooleanExpression[] { eqnBrokerbyName } );
				Query query = new Query().setFrom(fromBrokers).setWhere(where);

                Set otherBrokers = configServer.loadConfigElements(query);

                // A null result is treated as zero brokers, which lets the removal go ahead.
                if(otherBrokers != null) {
                    numBrokers = otherBrokers.size();
                }
                
                // If there are other brokers but self
                if( numBrokers > 1) {
                    Helper.logDebugMessage("InterPluginValidation removeBrokerUser '" + brokerName + "'. Abort - there are " + numBrokers + " Brokers with this name");
                    return;
                }
                

                // -- No other Brokers with the same name ---------------------------------------------------------
                Helper.logDebugMessage("InterPluginValidation removeBrokerUser '" + brokerName + "'. No other Brokers with the same name");

                // first load all groups of the domain that contain the broker user as a member
				FromFolder fromGroups = new FromFolder(userFolderPath + GROUP_LOCATION_SUFFIX);

                // The query path is GROUP_MEMBERS, then the broker name as the member key, then
                // MEMBER_NAME, matching the layout addUserToGroup writes: a member entry keyed by
                // the user name.
                AttributeName memberBrokerNameValue = new AttributeName("GROUP_MEMBERS")
                                        .setNextComponent(brokerName).
										setNextComponent("MEMBER_NAME");
                
				BooleanExpression eqnExpr = new EqualExpression(memberBrokerNameValue, brokerName);

				Where whereEnclosedBeans = new Where( new BooleanExpression[] { eqnExpr } );
				Query qryLoadAll = new Query().setFrom(fromGroups).setWhere(whereEnclosedBeans);

                Set groupsBeans = configServer.loadConfigElements(qryLoadAll);
                // Remove users
                IConfigElement[] groupBeans = removeUserFromGroups(brokerName, groupsBeans);
                // Save groups
                configServer.storeConfigElements(groupBeans, new String[0]);
                
                // This path is built the same way as the path in propagateBrokerSecurity.
                String strUserPath = userFolderPath + USER_LOCATION_SUFFIX + brokerName;
                configServer.removeConfigElement(strUserPath);
            }
        }
    }

	/**
	 * Remove the specific user (its member) from all groups it was involved
     *
     * @param userName existing user to be removed
     * @param groupBeans list of groups we are interested to handle for membership of specified user
     *
     * @return array of the given group beans, to be stored
     *
     * @throws Exception 
	 */
	private static IConfigElement[] removeUserFromGroups(String userName, Set groupBeans) throws Exception {
		Iterator it = groupBeans.iterator();

		// The array is sized from the set before iterating, so every group in the set is returned
		// for storage, changed or not.
		IConfigElement[] changedSet = new IConfigElement[groupBeans.size()];
		int counter = 0;

		while (it.hasNext()) {
			IConfigBean groupBean = (IConfigBean) it.next();
			changedSet[counter++] = groupBean;

            Helper.logDebugMessage("InterPluginValidation removeUser '" + userName + "' from group '" + groupBean.getName());

            
			IAttributeMap members = (IAttributeMap) groupBean.getAttribute(InterPluginValidation.GROUP_MEMBERS);
            if(members != null) {
				Iterator mit = members.keySet().iterator();
                while (mit.hasNext()) {
                    String memberName = (String) mit.next();
                    if (userName.equals(memberName)) {
						// Removal goes through the key-set iterator so the map is not modified
						// while it is being walked.
						mit.remove();
                    }
                }
			}
		}

		return changedSet;
	}
    


	/**
	 * Obtain Authentication and Authorization from domain, and propagate them to broker configuration
     *
     * @param bean the Broker or Cluster bean who's Domain Auth is being set
     *
     * @throws Exception 
	 */
    public static void setAuthenticationDomain( IConfigBean bean )
        throws Exception
    {
        
		synchronized (bean.getConfigServer())
        {
            IConfigBean refAuthDomain = (IConfigBean) bean.getAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
            
            // Only clusters use the member set; for a broker it is read but not used.
            Object members = bean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);
            
            if (refAuthDomain!=null)
            {
                String domainNamePath = refAuthDomain.getName();
                String userFolderPath = domainNamePath.substring(0, domainNamePath.lastIndexOf('/'));
                
                if(BrokerPluginFactory.isBroker( bean ))
                {
                    // If Broker alone:
        			Vector elements = InterPluginValidation.propagateBrokerSecurity(userFolderPath, bean);

                    IConfigElement[] changedSet = new IConfigElement[elements.size()];
                    elements.toArray(changedSet);
                    
                    // Save everything
                    bean.getConfigServer().storeConfigElements(changedSet, new String[0]);
                    // The broker is marked secure only after its user and groups are stored, and
                    // that flag change is left for the caller to save.
                    bean.setAttribute(BrokerPlugin.ENABLE_SECURITY       , Boolean.TRUE);
                    // end of Broker alone
                }
                else
                {
                    // The Cluster, first check members, then set:
    				Vector tempMemberSecurityVector = new Vector();
    				Iterator it = ConfigHelper.getAttributeIterator(members);
                    
                    boolean enableSecurity;
    				while(it.hasNext())
                    {
    					IConfigBean clusterMember = (IConfigBean) ConfigHelper.getNextAttribute(members, it);
                        
    					enableSecurity = ((Boolean)clusterMember.getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
    					// One non-secure member stops the whole operation before anything is
    					// stored, so a cluster is never half propagated.
    					if(!enableSecurity)
                        {
                            throw new ModelPropagationException("There are non-secure brokers in the cluster. Remove the brokers from the cluster, then set the security on the cluster");
                        }
    					else
                        {
                            Vector tempMemberSecurity = InterPluginValidation.propagateBrokerInClustersDomain(clusterMember, bean);
                            tempMemberSecurityVector.addAll(tempMemberSecurity);
                        }
                    }
                    // Now set Member permissions and users in the cluster's domain
                    
                    IConfigElement[] changedSet = (IConfigElement[]) tempMemberSecurityVector.toArray(new IConfigElement[tempMemberSecurityVector.size()]);

                    // Save everything for all the members (this doesnt change the cluster object)
                    bean.getConfigServer().storeConfigElements(changedSet, new String[0]);
                    // end of Cluster alone
                }
            }
            else
            {
                // NULL - the Security is removed from elements: for a Cluster, check its members
                if(!BrokerPluginFactory.isBroker( bean ))
                {
					Iterator it = ConfigHelper.getAttributeIterator(members);
					while(it.hasNext())
                    {
						IConfigBean clusterMember = (IConfigBean) ConfigHelper.getNextAttribute(members, it);
                        boolean enableSecurity = ((Boolean)clusterMember.getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
            			if(enableSecurity){
							throw new ModelPropagationException("Cannot remove cluster security. There are secure brokers in the cluster. Remove the brokers from the cluster, then remove cluster security.");
                        }
					}
                }
            }
        }
    }


	/**
	 * Propagate the broker's security user into the domain of the cluster
     *
     * @param brokerBean the Broker bean who's Domain Auth is being set
     * @param clusterMember the Cluster bean whose authentication domain is used
     *
     * @return the changed beans, or <code>null</code> if the cluster has no authentication domain
     *
     * @throws Exception 
	 */
    public static Vector propagateBrokerInClustersDomain(IConfigBean brokerBean
            , IConfigBean clusterMember)
            throws Exception
    {

        Vector vector = null;
        
        IConfigBean refAuthDomain = (IConfigBean)clusterMember.getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
        
        // Returns null, not an empty vector, when the cluster has no domain; callers that call
        // addAll on the result need a domain to be set.
        if(refAuthDomain!=null)
        {
            String domainNamePath = refAuthDomain.getName();
            String userFolderPath = domainNamePath.substring(0, domainNamePath.lastIndexOf('/'));
            
            // lock and get Vector of Beans
            synchronized (clusterMember.getConfigServer())
            {
                vector = InterPluginValidation.propagateBrokerSecurity(userFolderPath, brokerBean);
            }
        }
        
        return vector;
    }

 

	/**
	 * Obtain Authentication and Authorization from domain, and propagate them to broker configuration
     *
     * @param domainPath the domain path
     * @param bean the Broker bean who's Domain Auth is being set
     *
     * @throws Exception 
	 */
    private static Vector propagateBrokerSecurity(String domainPath, IConfigBean bean) throws Exception {

        IConfigServer configServer = bean.getConfigServer();

		// The suffix ends in '/', so the user path is this folder plus the broker name; for a
		// domain path "/d" and broker "b1" that gives "/d/_MFUsers/b1".
		String strUserPath = domainPath + USER_LOCATION_SUFFIX;
        FromFolder usersFolder = new FromFolder(strUserPath);
		Query qryEnclosedBeans = new Query().setFrom(usersFolder);

		// Get Broker and user data
        String brokerName = (String)bean.getAttribute(BrokerPlugin.BROKER_NAME);
        String brokerUserPassword = (String)bean.getAttribute(BrokerPlugin.BROKER_PASSWORD);
		// With no broker password set, the user is created with the hash of the fixed default
		// password, not left without one.
		if( brokerUserPassword == null )
			brokerUserPassword = InterPluginValidation.BROKER_DEFAULT_PASSWORD;

        // The returned vector holds at most three beans here: the new user, PUBLIC and
        // $ISYS-BROKERS, each only if it changed.
        Vector vector = new Vector(2);

        IConfigBean fndUser = null;
		// Prototype beans get no user and no group changes, so the returned vector stays empty and
		// callers store nothing for them.
		if(!(bean instanceof  IConfigPrototype)) {
            // Prototypes are skipped
            try {
	            // A failed lookup is swallowed on purpose, so a missing user and an unreadable one
	            // both fall through to creating a new user bean at the same path.
	            fndUser = (IConfigBean) configServer.loadConfigElement(strUserPath + brokerName);
            } catch (Exception exc) {
                // suppress
            }

            if(fndUser == null) {
    			// Only a newly created user takes its version from the domain descriptor, so a
    			// missing descriptor makes this throw and aborts the whole propagation; an
    			// existing user never reaches this load.
    			String describedVersion = ((IConfigBean) configServer.loadConfigElement(domainPath + "/" + "_MFDomainDescriptor")).getConfigType().getVersion();
                
                IConfigBean oNewUser = configServer.createConfigBean( strUserPath + brokerName
    										, "MF_AUTHENTICATION_USER"
                                            , describedVersion
                                            , false);

                oNewUser.setAttribute(USER_NAME, brokerName);
                oNewUser.setAttribute(PASSWORD , PasswordHash.doSHA(brokerUserPassword));

                Helper.logDebugMessage("InterPluginValidation addUser '" + brokerName + "'");
                vector.add( oNewUser );
            }

    		// Add the broker user to the public and the brokers groups
            IConfigBean group = addUserToGroup(configServer, domainPath, brokerName, "PUBLIC" );       
    		if (group != null) {
    			vector.add( group );
            }

            group = addUserToGroup(configServer, domainPath, brokerName, "$ISYS-BROKERS");
    		if (group != null) {
    			vector.add( group );
            }
        }

        return vector;
    }

	/**
	 * Update password value on broker's user configuration.
	 * Carefully avoid assuming there is user bean with the specific name.
	 *
	 * @param bean - the Broker who's user password has been modified
	 * @param newPassword 
	 *
	 * @throws Exception 
	 */
    public static void updateUserPassword(IConfigBean bean, String newPassword) throws Exception {

        IConfigServer configServer = bean.getConfigServer();

        IConfigBean refAuthDomain = (IConfigBean)bean.getAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
        
		synchronized (configServer) {

    		if(refAuthDomain!=null) {

    	        String domainNamePath = refAuthDomain.getName();
                String userFolderPath = domainNamePath.substring(0, domainNamePath.lastIndexOf('/'));

    	        // Get all sibling users
    			FromFolder folder = new FromFolder(userFolderPath + USER_LOCATION_SUFFIX);

    			Query query = new Query().setFrom(folder);
    			
    			// filter results by this user id
    			String userNameID = ((String) bean.getAttribute(BrokerPlugin.BROKER_NAME));

                // Users are matched on USER_NAME equal to the broker name, not on the bean path.
                EqualExpression eqn = new EqualExpression(new AttributeName(USER_NAME.toString()), userNameID);
    			query.setWhere(new Where( new BooleanExpression[] { eqn } ));

                Set siblingUsers = configServer.loadConfigElements(query);

                ArrayList setChanged = new ArrayList(siblingUsers.size());
                
    			// Only the first matching user is updated; with none found, an empty set is stored
    			// and the password change is dropped without an error.
    			if (siblingUsers.iterator().hasNext()) {
    				IConfigBean userBean = (IConfigBean) siblingUsers.iterator().next();
    				// Only the SHA hash of the new password is stored, never the plain text.
    				userBean.setAttribute(PASSWORD, PasswordHash.doSHA(newPassword));
    				setChanged.add(userBean);
    			}

                IConfigElement[] changedSet = new IConfigElement[setChanged.size()];
                setChanged.toArray(changedSet);
                
    			bean.getConfigServer().storeConfigElements(changedSet, new String[0]);
    		}
        }
    }

	/**
	 * Add user to group.
     *
     * @param configServer the Config server instance who's being used at the moment
     * @param domainPath
     * @param userName
     * @param groupName
     *
     * @return Returns the 'changed' (if it has been changed) Group Bean
	 */
	private static IConfigBean addUserToGroup(IConfigServer configServer, String domainPath, String userName, String groupName) 
		throws Exception
    {
        
        // Find group
		FromFolder groupsFolder = new FromFolder(domainPath + GROUP_LOCATION_SUFFIX);
		Query qryEnclosedGroups = new Query().setFrom(groupsFolder);
        EqualExpression eqn = new EqualExpression(new AttributeName(GROUP_NAME.toString()), groupName);

		qryEnclosedGroups.setWhere(new Where( new BooleanExpression[] { eqn }));

        Set groups = configServer.loadConfigElements(qryEnclosedGroups);

		// Only the first group with a matching name is used; any others with the same name are
		// left untouched.
		if(groups.iterator().hasNext()){
            
            IConfigBean group = (IConfigBean) groups.iterator().next();
            
            // Check if user doesn't already exist in the Groups
            IAttributeMap members = (IAttributeMap) group.getAttribute(GROUP_MEMBERS);
            
            // When a group has no member map, one is created and then read back from the group, so
            // later writes go to the instance the group actually holds.
            if(members == null){
                members = (IAttributeMap)ConfigHelper.createChild(group, GROUP_MEMBERS);
                group.setAttribute(GROUP_MEMBERS, members);
                members = (IAttributeMap) group.getAttribute(GROUP_MEMBERS);
            }
            
            boolean contains = false;
            
            // A failing lookup counts as not contained, so the member entry is then written,
            // replacing any entry under that key.
            try {
                if(members.getAttribute(userName) != null) {
                    contains = true;
                }
            } catch (Exception e) {
                // contains stays as false
            }
            
            if(!contains) {
                // create the member entry and add it under the user name
                IAttributeMap sub = members.createAttributeMap(MEMBER_ATTR_NAME.toString());
                
                sub.setAttribute(MEMBER_NAME, userName );
                sub.setAttribute(MEMBER_TYPE, "user");
                
                members.setAttribute(userName, sub);

				Helper.logDebugMessage("InterPluginValidation addUser '" + userName + "' to group '" + groupName);
                // Only a group that was changed is returned; an existing member or a missing group
                // gives null, so callers store nothing for it.
                return group;
            }

        }
        return null;
    }

}
