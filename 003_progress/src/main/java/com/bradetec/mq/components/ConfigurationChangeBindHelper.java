/*
 * Creates configuration change handlers through a shared factory and registers them on
 * configuration attribute sets, so that later edits to queues, users, ACLs, routes, security
 * stores, global subscription rules, replication channels, CRL policies and HTTP acceptors reach a
 * matching handler. All state is static: the factory, the attributes holder, the component context
 * and two tables keyed by broker name, so every instance of the helper works on the same data. A
 * constructor call must come first, since each bind method reads those static fields. Several bind
 * methods pass the helper itself to the factory. The broker acceptor bind and unbind methods keep
 * the two tables in step by broker name.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.ft.ReplicationChannel;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.zclient.ProgressPasswordUser;

/**
 * This class encapsulates the binding of change handlers for
 * dynamic configuration items.
 */

public class ConfigurationChangeBindHelper
{
	/**
	 * Shared by every instance and passed to each register call. It is set by the first
	 * constructor call that supplies it and left alone after that.
	 */
	private static volatile IComponentContext s_componentContext 	= null;
	/**
	 * Supplies the queue names and attribute sets used by the queue binding, and is handed to
	 * several factory methods.
	 */
	private static volatile AttributesHolder s_attributesHolder 	= null;
	/**
	 * Every handler except the notification, routing, product-info and local-group ones is built
	 * through this factory.
	 */
	private static volatile AttributeChangeHandlerFactory s_handlerFactory;
	
	//this Hashtable will contain key-value pairs of <BrokerName>-<PeerAttributeSet>.  Every
	//BrokerName equals the key should have an AttributeChangeHandler registered on
	//the Peer AttributeSet which has same BrokerName.
	private static volatile Hashtable<String, IAttributeSet> s_boundIndividualClusterPeerChangeAset;
	//this Hashtable will contain key-value pairs of <BrokerName>-<BrokerAcceptorChangeDelegator>.  Every
	//BrokerName equals the key should have an BrokerAcceptorChangeDelegator registered on
	//the PrimaryBroker ConfigElement which has same BrokerName.
	private static volatile Hashtable<String, BrokerAcceptorChangeDelegator> s_boundBrokerAcceptorChangeDelegator;
	
	/**
	 * Lock used for the double-checked initialization of the static
	 * fields in the constructor.
	 */
	private static final Object DOUBLE_CHECK_LOCK_OBJ = new Object();

	/**
	 * Ctor.
	 * Initializes the shared static references on first construction only.
	 */
	public ConfigurationChangeBindHelper(AttributeChangeHandlerFactory handlerFactory,
					AttributesHolder attributesHolder, IComponentContext componentContext)
	{
		// Each field is checked and set on its own under the one lock, so once a field is set,
		// later constructor arguments for it are ignored. Example: if the first call passes a null
		// factory, the field stays null and the second call's factory is stored.
		if(s_handlerFactory == null) {
			synchronized(DOUBLE_CHECK_LOCK_OBJ){
				if (s_handlerFactory == null) {
					s_handlerFactory = handlerFactory;
				}
			}
		}

		if(s_attributesHolder == null) {
			synchronized(DOUBLE_CHECK_LOCK_OBJ){
				if (s_attributesHolder == null) {
					s_attributesHolder = attributesHolder;
				}
			}
		}
		
		if(s_componentContext == null) {
			synchronized(DOUBLE_CHECK_LOCK_OBJ){
				if (s_componentContext == null) {
					s_componentContext = componentContext;
				}
			}
		}
		
		// Both tables are created once and never replaced, so entries bound through one helper
		// instance can be found and removed through another.
		if(s_boundIndividualClusterPeerChangeAset == null) {
			synchronized(DOUBLE_CHECK_LOCK_OBJ){
				if (s_boundIndividualClusterPeerChangeAset == null) {
					s_boundIndividualClusterPeerChangeAset = new Hashtable<String, IAttributeSet>();
				}
			}
		}
		
		if(s_boundBrokerAcceptorChangeDelegator == null) {
			synchronized(DOUBLE_CHECK_LOCK_OBJ){
				if (s_boundBrokerAcceptorChangeDelegator == null) {
					s_boundBrokerAcceptorChangeDelegator = new Hashtable<String, BrokerAcceptorChangeDelegator>();
				}
			}
		}

	}

    /**
     * This method goes through the configuration items of concern and
     * binds appropriate AttributeChangeHandlers 
     */
	void bindChangeHandlers() {

        // Only the queue handlers are bound from here; none of the other bind methods is invoked
        // by this method.
        bindQueueChangeHandlers();
	}

	/**
	 *  Binds handlers to the two different containers for top level queues
	 *  (Clusterable vs Non Clusterable), then to each individual queue.
	 */
	void bindQueueChangeHandlers() {
		// Each container set that exists gets its own AddNewQueueChangeHandler. A missing
		// container is skipped without affecting the other one.
		IAttributeSet clusteredTopLevelQueueAS = s_attributesHolder.getClusteredTopLevelQueueAttributeSet();
		if (clusteredTopLevelQueueAS != null) {
			// The helper itself goes to the factory along with the holder.
			AddNewQueueChangeHandler newQueueHandler = s_handlerFactory.createAddNewQueueChangeHandler(s_attributesHolder, this);
			clusteredTopLevelQueueAS.registerAttributeChangeHandler(s_componentContext, newQueueHandler);
		}
		IAttributeSet unclusteredTopLevelQueueAS = s_attributesHolder.getUnclusteredTopLevelQueueAttributeSet();
		if (unclusteredTopLevelQueueAS != null) {
			AddNewQueueChangeHandler newQueueHandler = s_handlerFactory.createAddNewQueueChangeHandler(s_attributesHolder, this);
			unclusteredTopLevelQueueAS.registerAttributeChangeHandler(s_componentContext, newQueueHandler);
		}

		// A null enumeration ends the method, but the container handlers above are already
		// registered by then.
		Enumeration qnamesEnum = s_attributesHolder.getQueueNames();
		if (qnamesEnum == null) {
			return;
		}
		
		String qname = null;
		IAttributeSet qas = null;
		while (qnamesEnum.hasMoreElements()) {
		    qname = (String)qnamesEnum.nextElement();
		    // The looked-up set is passed on without a null check, and bindQueueChangeHandler
		    // registers on it directly, so a null set would throw NullPointerException at the
		    // register call.
		    qas = s_attributesHolder.getQueueAttributeSet(qname);
		    bindQueueChangeHandler(qname, qas);
		}
	}

	/**
	 *  Binds a QueueConfigChangeHandler to the attribute set of a single queue.
	 */	
	public void bindQueueChangeHandler(String queueName, IAttributeSet qas)
	{
	    
	    // The two-argument register form is used, with no attribute name. The password,
	    // permission, QoP and nodes bindings instead name one attribute.
	    QueueConfigChangeHandler h = s_handlerFactory.createQueueConfigChangeHandler(queueName, s_attributesHolder);
	    qas.registerAttributeChangeHandler(s_componentContext, h);
	}

	public void bindClusterChangeHandler(IAttributeSet cas)
	{
		// A null cluster set is ignored and nothing is registered.
		if(cas == null){
			return;
		}
	    ClusterChangeHandler ch = s_handlerFactory.createClusterChangeHandler();
		cas.registerAttributeChangeHandler(s_componentContext, ch);
	}
	
	void bindRemoveUserChangeHandler(String username, IAttributeSet uas)
	{
		// Either value missing means no handler is created.
		if(username == null || uas == null){
			return;
		}
		RemoveUserChangeHandler h = s_handlerFactory.createRemoveUserChangeHandler(username);
		uas.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindUserPasswordChangeHandler(ProgressPasswordUser user, IAttributeSet uas) {
		if(user == null || uas == null){
			return;
		}
		
		UserPasswordChangeHandler h = s_handlerFactory.createUserPasswordChangeHandler(user, s_attributesHolder);
		// The attribute name "PASSWORD" is passed with the handler. The remove-user binding, by
		// contrast, registers on the whole set.
		uas.registerAttributeChangeHandler(s_componentContext, "PASSWORD", h);
	}
    
	void bindAddNewRouteChangeHandler(IAttributeSet ias, boolean securityEnabled)
	{
		// There is no null check here, so ias must be non-null. The security flag is forwarded to
		// the factory unchanged.
		AddNewRouteChangeHandler h = s_handlerFactory.createAddNewRouteChangeHandler(this, securityEnabled);
		ias.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	void bindRemoveGroupChangeHandler(String groupname, IAttributeSet gas)
	{
		if(groupname == null || gas == null){
			return;
		}
		RemoveGroupChangeHandler h = s_handlerFactory.createRemoveGroupChangeHandler(groupname);
		gas.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	void bindACLChangeHandlers(String principalName, String principalType, 
							String resourceName, String aclType, IAttributeSet aas)
	{	
		// Only the four strings are checked. The aas argument is passed on as is, and both helpers
		// register on it. Example: a null aclType returns before either handler is bound.
		if(principalName == null || principalType == null || 
				resourceName == null || aclType == null){
			return;
		}
		// Two handlers go on the same set: the removal handler on the whole set, and the
		// permission handler scoped to "PERMISSION".
		bindRemoveACLChangeHandler(principalName, principalType,
						resourceName, aclType, aas);
		bindACLPermissionChangeHandler(principalName, principalType,
				resourceName, aclType, aas);
	}
	
	void bindRemoveACLChangeHandler(String principalName, String principalType, 
					String resourceName, String aclType, IAttributeSet aas)
	{
		RemoveACLChangeHandler h = s_handlerFactory.createRemoveACLChangeHandler(principalName, principalType,
								resourceName, aclType);
		aas.registerAttributeChangeHandler(s_componentContext, h);		
	}
	
	void bindACLPermissionChangeHandler(String principalName, String principalType, 
			String resourceName, String aclType, IAttributeSet aas)
	{
		ACLPermissionChangeHandler h = s_handlerFactory.createACLPermissionChangeHandler(principalName, principalType,
								resourceName, aclType);
		aas.registerAttributeChangeHandler(s_componentContext, "PERMISSION", h);		
	}
	void bindRemoveQoPChangeHandler(String subjectName, IAttributeSet qopas)
	{
		// Unlike bindQoPTypeChangeHandler, this method has no null guard, so qopas must be
		// non-null.
		RemoveQoPChangeHandler h = s_handlerFactory.createRemoveQoPChangeHandler(subjectName);
		qopas.registerAttributeChangeHandler(s_componentContext, h);
		
	}
	void bindQoPTypeChangeHandler(String subjectName, IAttributeSet qopas)
	{
		if(subjectName == null || qopas == null){
			return;
		}
		QoPTypeChangeHandler h = s_handlerFactory.createQoPTypeChangeHandler(subjectName);
		// The registration is scoped to the "QOP" attribute.
		qopas.registerAttributeChangeHandler(s_componentContext, "QOP", h);
	}
			
	void unbindNonLocalBrokerAcceptorChangeDelegators()
	{
		// iterate over a copy, since unbinding removes entries from the table
		Enumeration<String> entries = ((Hashtable<String, BrokerAcceptorChangeDelegator>)s_boundBrokerAcceptorChangeDelegator.clone()).keys(); 
		while(entries.hasMoreElements()){
			String bname = entries.nextElement();
			// The local broker's delegator is kept and all others are unbound. Example: with "B1"
			// and "B2" bound and "B1" local, only "B2" is unbound.
			if(!bname.equals(BrokerComponent.getBrokerComponent().getBrokerName())){
				unbindBrokerAcceptorChangeDelegator(bname);
			}
		}
	}
	
	void unbindBrokerAcceptorChangeDelegator(String bname)
	{
		// Both lookups happen before any removal. Either may be null if the name was never bound,
		// and each half is cleaned up on its own.
		IAttributeSet aset = (IAttributeSet)s_boundIndividualClusterPeerChangeAset.get(bname);
		BrokerAcceptorChangeDelegator h = (BrokerAcceptorChangeDelegator)s_boundBrokerAcceptorChangeDelegator.get(bname);
		if(h != null){
			// The delegator is told to prepare before it is removed from the table.
			h.prepareToUnbind();
			s_boundBrokerAcceptorChangeDelegator.remove(bname);
			
		}
		if(aset != null){
			// Only the context is passed when unregistering, not the handler.
			aset.unregisterAttributeChangeHandler(s_componentContext);
			s_boundIndividualClusterPeerChangeAset.remove(bname);
		}
	}
	
	void bindBrokerAcceptorChangeDelegator(String bname, IElement primarybce)	
	{
		if(primarybce == null){
			return;
		}
		// A broker name already in the delegator table returns early, so binding the same broker
		// twice registers only once.
		BrokerAcceptorChangeDelegator h = (BrokerAcceptorChangeDelegator)s_boundBrokerAcceptorChangeDelegator.get(bname);
		if(h != null){
			return;
		}
		IAttributeSet primarybuas = primarybce.getAttributes();
		// The handler goes on the nested set held under "CONFIG_ELEMENT_REFERENCES", not on the
		// element's top-level attributes. The cast fails if that attribute is of another type.
		IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
		h = s_handlerFactory.createBrokerAcceptorChangeDelegator(s_componentContext , primarybce, bname);
		primarycers.registerAttributeChangeHandler(s_componentContext, h);
		// Both tables get the same key, which lets the unbind method find the set and the
		// delegator together.
		s_boundIndividualClusterPeerChangeAset.put(bname,  primarycers);
		s_boundBrokerAcceptorChangeDelegator.put(bname,  h);
	}
	
	void bindConnectionTuningConfigChangeHandler(IAttributeSet ctpas)
	{
		if(ctpas == null){
			return;
		}
		ConnectionTuningConfigChangeHandler h = s_handlerFactory.createConnectionTuningConfigChangeHandler();
		ctpas.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	void bindPubSubConfigChangeHandler(IAttributeSet psas)
	{
		if(psas == null){
			return;
		}
		PubSubConfigChangeHandler h = s_handlerFactory.createPubSubConfigChangeHandler();
		psas.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindBrokerNotificationConfigChangeHandler(IAttributeSet nas)
	{
		if(nas == null){
			return;
		}
		// This handler is built directly with new rather than through the factory, as are the
		// routing and product-info handlers below.
		BrokerNotificationConfigChangeHandler h = new BrokerNotificationConfigChangeHandler();
		nas.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindRoutingParametersChangeHandler(IAttributeSet ras)
	{
		if(ras == null){
			return;
		}
		RoutingParametersChangeHandler h = new RoutingParametersChangeHandler();
		ras.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindProductInfoChangeHandler(IAttributeSet pias,Properties props)
	{
		if(pias == null){
			return;
		}
		// The given properties go to the handler's constructor, and no null check is made on them.
		ProductInfoChangeHandler piHandler = new ProductInfoChangeHandler(props);
		pias.registerAttributeChangeHandler(s_componentContext, piHandler);
	}


	final void bindAuthSPIAttributeSettingsChangeHandler(IAttributeSet as)
	{
		if(as == null)
			return;
		// The set is passed to the factory and is also the set the handler is registered on. The
		// next three methods follow the same pattern.
		AuthSPIAttributeSettingsChangeHandler h = s_handlerFactory.createAuthSPIAttributeSettingsChangeHandler(as);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	final void bindAuthSPIDefinationChangeHandler(IAttributeSet as)
	{
		if(as == null)
			return;
		AuthSPIDefinationChangeHandler h = s_handlerFactory.createAuthSPIDefinationChangeHandler(as);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	final void bindExternalDomainGroupMapChangeHandler(IAttributeSet as)
	{
		if(as == null)
			return;
		ExternalDomainGroupMapChangeHandler h = s_handlerFactory.createExternalDomainGroupMapChangeHandler(as);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	final void bindExternalDomainAuthSPINameChangeHandler(IAttributeSet as)
	{
		if(as == null)
			return;
		ExternalDomainAuthSPINameChangeHandler h = s_handlerFactory.createExternalDomainAuthSPINameChangeHandler(as);
		as.registerAttributeChangeHandler(s_componentContext, h);	
	}
	
	final void bindSecurityParametersChangeHandler(IAttributeSet as)
	{
		// ACL Check at Restore
		if(as == null)
			return;
		// The factory method for the security parameters handler is the ACL-check-at-restore one.
		SecurityParametersChangeHandler h = s_handlerFactory.createACLCheckAtRestoreChangeHandler();
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * bindCertStoreChangeHandler
	 * @param as
	 * @param store
	 */
	final void bindCertStoreChangeHandler(IAttributeSet as, BrokerCertificateStore store)
	{
		if(as == null)
			return;
		// Both the context and the store are given to the factory. The key-store and trust-store
		// bindings below do the same with their own store types.
		CertificateStoreChangeHandler h = s_handlerFactory.createCertificateStoreChangeHandler(s_componentContext, store);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * bindBrokerKeyStoreChangeHandler
	 * @param as
	 * @param store
	 */
	final void bindBrokerKeyStoreChangeHandler(IAttributeSet as, BrokerKeyStore store)
	{
		if(as == null)
			return;
		BrokerKeyStoreChangeHandler h = s_handlerFactory.createBrokerKeyStoreChangeHandler(s_componentContext, store);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * bindBrokerTrustStoreChangeHandler
	 * @param as
	 * @param store
	 */
	final void bindBrokerTrustStoreChangeHandler(IAttributeSet as, BrokerTrustStore store)
	{
		if(as == null)
			return;
		BrokerTrustStoreChangeHandler h = s_handlerFactory.createBrokerTrustStoreChangeHandler(s_componentContext, store);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * bindBrokerCredentialsChangeHandler
	 * @param as
	 * @param store
	 */
	final void bindBrokerCredentialsChangeHandler(IAttributeSet as, BrokerKeyStore store)
	{
		if(as == null)
			return;
		// Unlike the store bindings above, only the key store is passed, without the context.
		BrokerCredentialsChangeHandler h = s_handlerFactory.createBrokerCredentialsChangeHandler(store);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * bindLGConfigChangeHandler - bind to local group config.
	 * @param as
	 */
	final void bindLGConfigChangeHandler(IAttributeSet as)
	{
		if(as == null)
			return;
		// The shared instance from getInstance is registered, so every local group set bound here
		// uses one handler object.
		as.registerAttributeChangeHandler(s_componentContext, LGConfigChangeHandler.getInstance());
	}

	
	/**
	 * Binds a ClusterPeerUpdateChangeHandler to the cluster peer attribute set.
	 * @param clusterName
	 * @param cpas
	 * @param brokerNameMap
	 */
	void bindClusterPeerUpdateChangeHandler(String clusterName, IAttributeSet cpas, HashMap brokerNameMap)
	{
        // There is no null guard, so cpas must be non-null. The helper, the cluster name and the
        // broker-name map go to the factory.
        ClusterPeerUpdateChangeHandler handler = s_handlerFactory.createClusterPeerUpdateChangeHandler(this, clusterName, brokerNameMap);
        cpas.registerAttributeChangeHandler(s_componentContext, handler);
		return;
	}

	/**
	 * <P>
	 * Method to register an instance of AddNewGSRuleChangeHandler with a GlobalSubsriptionAS
	 * @param    gsas IAttributeSet as returned by BrokerCore.getGlobalSubscriptionAS() 
	 * </P>
	 * 
	 */
	void bindAddNewGSRuleChangeHandler(IAttributeSet gsas)
	{
		if(gsas == null){
			return;
		}
		// The helper itself is given to the factory along with no other data.
		AddNewGSRuleChangeHandler h = s_handlerFactory.createAddNewGSRuleChangeHandler(this);
		gsas.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * <P>
	 * Method to register an instance of RemoveGSRuleChangeHandler with a GlobalSubsriptionAS
	 * @param    topicName topic Name 
	 * @param    gsas IAttributeSet as returned by BrokerCore.getGlobalSubscriptionAS() 
	 * 
	 * </P>
	 */
	void bindRemoveGSRuleChangeHandler(String topicName, IAttributeSet gsas)
	{
		// Either a null topic or a null set returns without binding.
		if(topicName == null || gsas == null){
			return;
		}
		RemoveGSRuleChangeHandler h = s_handlerFactory.createRemoveGSRuleChangeHandler(topicName);
		gsas.registerAttributeChangeHandler(s_componentContext, h);
	}
	
	/**
	 * <P>
	 * Method to bind an instance of UpdateGSRuleChangeHandler to a GlobalSubsriptionAS
	 * @param    topicName topic Name
	 * @param    toNodes Broker list
	 * @param    gsas IAttributeSet as returned by BrokerNode.getGlobalSubAS() or 
	 *                                        BrokerCore.getGlobalSubscriptionAS() 
	 * 
	 * </P>                 
	 */
	void bindUpdateGSRuleChangeHandler(String topicName, Vector toNodes, IAttributeSet gsas)
	{
		// Only the topic and the set are checked, so toNodes may reach the factory as null. The
		// registration is scoped to "NODES".
		if(topicName == null || gsas == null){
			return;
		}
		UpdateGSRuleChangeHandler h = s_handlerFactory.createUpdateGSRuleChangeHandler(topicName, toNodes);
		gsas.registerAttributeChangeHandler(s_componentContext,"NODES", h);
	}

    /**
     * Register for external updates to specified replication channel.
     * 
     * @param r
     * @param rchas
     */
    public void bindReplicationChannelChangeHandler(ReplicationChannel r, IAttributeSet rchas) {
        // There is no null check, so rchas must be non-null. The channel is handed to the factory.
        ReplicationChannelChangeHandler h = s_handlerFactory.createReplicationChannelChangeHandler(r);
        rchas.registerAttributeChangeHandler(s_componentContext,h);
    }
    
    /**
     * Register for external updates to the specified CRL cache policy.
     * @param policy
     * @param cpas
     */
    public void bindCRLCachePolicyChangeHandler(CRLCachePolicy policy, IAttributeSet cpas) {
        // The policy is handed to the factory, and cpas must be non-null.
        CRLCachePolicyChangeHandler h = s_handlerFactory.createCRLCachePolicyChangeHandler(policy);
        cpas.registerAttributeChangeHandler(s_componentContext,h);        
    }
    
    /**
     * Register for additions of new CRL cache policies.
     * @param ias
     */
    void bindAddNewCRLCachePolicyChangeHandler(IAttributeSet ias)
    {
        // The helper itself is given to the factory.
        AddNewCRLCachePolicyChangeHandler h = s_handlerFactory.createAddNewCRLCachePolicyChangeHandler(this);
        ias.registerAttributeChangeHandler(s_componentContext,h);        
    }
    
    /**
     * 
     * @param rci
     * @param ras
     */
  
    void bindRouteConfigChangeHandler( RoutingConnectionInfo rci,IAttributeSet ras)
    {
        // The holder is passed along with the routing connection info.
        RouteConfigChangeHandler h = s_handlerFactory.createRouteConfigChangeHandler(rci,s_attributesHolder);
        ras.registerAttributeChangeHandler(s_componentContext, h);
        
    }

    /**
     * 
     * @param ias
     */
    void bindAddNewReplicationChannelChangeHandler(IAttributeSet ias)
    {
        // The helper itself is given to the factory.
        AddNewReplicationChannelChangeHandler h = s_handlerFactory.createAddNewReplicationChannelChangeHandler(this);
        ias.registerAttributeChangeHandler(s_componentContext, h);
    }
	
	void bindAddNewAcceptorDirectURLHandler(IAttributeSet ias, String acceptorName, String acceptorType, HTTPAcceptor httpAcceptor)
	{
		// The factory receives the helper, the acceptor name and type, and the HTTP acceptor.
		AddNewAcceptorDirectURLHandler h = s_handlerFactory.createAddNewAcceptorDirectURLHandler(this, acceptorName, acceptorType, httpAcceptor);
		ias.registerAttributeChangeHandler(s_componentContext, h);
		
	}

	void bindDirectURLConfigChangeHandler(IAttributeSet as, HTTPDirectInboundEntry entry, String name, HTTPAcceptor httpAcceptor)
	{
		// The entry, its name and the acceptor go to the factory. The WebSocket variant below
		// takes the same arguments.
		DirectURLConfigChangeHandler h = s_handlerFactory.createDirectURLConfigChangeHandler(entry, name, httpAcceptor);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindDirectURLWSConfigChangeHandler(IAttributeSet as, HTTPDirectInboundEntry entry, String name, HTTPAcceptor httpAcceptor)
	{
		DirectURLWSConfigChangeHandler h = s_handlerFactory.createDirectURLWSConfigChangeHandler(entry, name, httpAcceptor);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindDirectProtocolConfigChangeHandler(IAttributeSet as, String name, HTTPAcceptor httpAcceptor)
	{
		// Unlike the URL bindings, no inbound entry is passed here, only a name and the acceptor.
		DirectProtocolConfigChangeHandler h = s_handlerFactory.createDirectProtocolConfigChangeHandler(name, httpAcceptor);
		as.registerAttributeChangeHandler(s_componentContext, h);
	}

	void bindAddNewAcceptorDirectProtocolHandler(IAttributeSet ias, HTTPAcceptor httpAcceptor) {
		
        // Each attribute of ias is expected to hold a Reference. The loop resolves each one to a
        // handler name before the handler is built.
        Iterator iterator = ias.getAttributes().keySet().iterator();
        String attributeName = null;
		Hashtable<String, String> names = new Hashtable<String, String>();
		Reference ref = null;
		while(iterator.hasNext()){
			attributeName = (String)iterator.next();
	        ref = (Reference)ias.getAttributes().get(attributeName);
	        //get the referenced config element and read its direct handler name
	        String hdceCID = ref.getElementName();
	        // The element is read through the component context, and its attributes are searched
	        // for "DIRECT_NAME".
	        IElement hdce = s_componentContext.getConfiguration(hdceCID, true);
	        IAttributeSet das = hdce.getAttributes();
	        String handlerName = (String)das.getAttribute("DIRECT_NAME");
			// The map goes from attribute name to handler name. Hashtable rejects null values, so
			// a referenced element without "DIRECT_NAME" makes put throw NullPointerException.
			names.put(attributeName, handlerName);
		}	
		
		// The completed map is handed to the factory, so the handler starts out with the names
		// known at bind time.
		AddNewAcceptorDirectProtocolHandler h = s_handlerFactory.createAddNewAcceptorDirectProtocolHandler(this, httpAcceptor, names);
		ias.registerAttributeChangeHandler(s_componentContext, h);
		
	}

}
