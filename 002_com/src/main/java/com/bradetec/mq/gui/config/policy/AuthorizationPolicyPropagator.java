/*
 * Saves authorization policy config beans to the config server, together with ACL and QoP beans
 * queued in saveBeanList. On creation it names the policy bean from its POLICY_NAME, builds ACL
 * and QoP folder plugins, fills one ACL bean per row of mandatoryACLs and one QoP bean per row of
 * mandatoryQoPs, queues them all, then hands off to propagateModelEdit. On edit, if the default
 * domain differs from m_initialDomainName, every ACL bean in the sibling _MQACLs folder is
 * re-pointed to the new domain and queued. The policy bean and the queue are stored in one call
 * and committed if the server is transacted. The queue and the recorded domain name are state
 * shared across calls, reset after each store or failure.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;

public class AuthorizationPolicyPropagator extends ConfigBeanPropagator
{    
	// a temporary list of beans to save back to the config server
	private ArrayList saveBeanList = new ArrayList();
	/**
	 * Domain name compared on each edit to decide whether ACLs must be re-pointed. It is set by
	 * setInitialDomainName, by propagateModelCreation before its own edit call, and after each
	 * successful store.
	 */
	private String m_initialDomainName = "";
	
    public AuthorizationPolicyPropagator(IConfigPlugin plugin)
    {
        super(plugin);
    }

    /**
     * The property sheet calls this for an existing policy with the name of its stored default
     * domain, so that the first edit can detect a change.
     */
    public void setInitialDomainName(String initDomainName)
    {
    	this.m_initialDomainName = initDomainName;
    }
    
    /** store the edited config bean together with any pending beans
     * 
     */
    public void propagateModelEdit(ModelObjectAdapter adapter) 
	    throws ModelPropagationException
    {
		try
		{
	        // Another model type makes this cast throw ClassCastException, which the catch below
	        // wraps as a ModelPropagationException.
	        ConfigBeanModel model = (ConfigBeanModel) adapter.getModelObject();
	        // Data that is not an IConfigBean is skipped without error: nothing is stored and the
	        // queue is left as it is.
	        if (model.getData() instanceof IConfigBean)
	        {
	        	// get the data and config server objects from the model
	        	IConfigBean data = (IConfigBean) model.getData();	        	
	        	IConfigServer server = data.getConfigServer();
	        	
	        	// get a reference to the current default domain to be used
	        	//to check if it's changed.
	        	IConfigBean currentDefaultDomain = (IConfigBean) data.getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);

	        	
				// A null default domain throws NullPointerException here, which the catch turns
				// into a ModelPropagationException. Example: initial "DomA" and now "DomB", so the
				// ACLs are re-pointed; still "DomA", so only the policy and any already queued
				// beans are stored.
				if (currentDefaultDomain.getName().equals(m_initialDomainName) == false)
				{
					propagateDomainToACLs(data.getName(), server, currentDefaultDomain);
				}
	        	
				if (saveBeanList != null)
				{
					// Index 0 makes the array passed to storeConfigElements list the policy before
					// the queued ACL and QoP beans that follow it.
					saveBeanList.add(0, data);	// the policy bean goes at the front of the list
	                server.storeConfigElements((IConfigElement[])saveBeanList.toArray(new IConfigElement[saveBeanList.size()]), 
	                        new String[0]);
				}
				else
				{
					server.storeConfigElement(data);
				}
					
	
	            // if the server is using a transaction, commit it
	            if(server.isTransacted())
	            {
	            	// The commit comes only after the combined store, so on a transacted server
	            	// the policy and its queued beans are committed together.
	            	server.commit();
	            }
	            
				// create a new saveBeanList for future edits on the same object.
				saveBeanList = new ArrayList();
				// Recording the stored domain means a later edit re-points ACLs only if the domain
				// changes again.
				m_initialDomainName = currentDefaultDomain.getName();
	        }
		}
		catch(Exception e)
		{
			// Dropping the queue on failure keeps these beans from being stored by a later,
			// unrelated edit. m_initialDomainName is left unchanged, so a retry detects the same
			// domain change and queues the ACLs again.
			saveBeanList = new ArrayList();
			throw new ModelPropagationException(e);
		}
    }
    
    /** set up a new policy with its mandatory ACLs and QoPs and store it
     * 
     */
    public void propagateModelCreation(ModelObjectAdapter adapter) 
	    throws ModelPropagationException
	{
		try
		{
			ConfigBeanModel model = (ConfigBeanModel) adapter.getModelObject();
	        IConfigBean data = (IConfigBean) model.getData();	        	
	        IConfigServer server = data.getConfigServer();
			String fqName = data.getName();
	        IConfigBean dom = (IConfigBean)data.getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);
			String pluginName = (String)data.getAttribute(AuthorizationPolicyPlugin.POLICY_NAME);                
			getPlugin().setPluginName(pluginName);
			// Example: plugin path "/P/Policies" and POLICY_NAME "Gold" give "/P/Policies/Gold";
			// the bean is renamed only when its current name differs.
			String newPluginPath = getPlugin().getPluginPath() + "/" + ((AuthorizationPolicyPlugin)getPlugin())._getPluginName();
			
			if (newPluginPath.equals(fqName) == false)
			{	 	
				data.setName(newPluginPath);
			}
			
	        // determine if the config bean is a new object or new prototype
	        boolean isNewPrototype = data instanceof IConfigPrototype;
	        HashMap metaAttrs = ((AuthorizationPolicyPlugin)getPlugin())._createModelMetaAttributes(isNewPrototype, false);
	        // Meta attributes are written for the plugin path only when the plugin returns a
	        // non-empty map.
	        if (metaAttrs != null && !metaAttrs.isEmpty())
	        {
	            server.setMetaAttributes(((AuthorizationPolicyPlugin)getPlugin()).getPluginPath(), metaAttrs);
	        }
	        
			// store the initial domain
			m_initialDomainName = dom.getName();
	        
	        /*
	         *  create child plugins for for the ACLs and QoPs 
	         */
			String modelVersion = getPlugin().getAttributes().getConfigVersion();
			String productVersion = getPlugin().getAttributes().getProductVersion();
			IConfigContext configContext = getPlugin().getPluginContext().getConfigContext();
			IPluginFactory aclFolderFactory = configContext.getPluginFactory("MQ_AUTHORIZATION_ACL_FOLDER", modelVersion, productVersion);
			IPluginFactory qopFolderFactory = configContext.getPluginFactory("MQ_AUTHORIZATION_QOP_FOLDER", modelVersion, productVersion);
			AbstractConfigPlugin aclFolderPlugin = (AbstractConfigPlugin) aclFolderFactory.createPlugin(getPlugin().getPluginContext(), "ACLs", productVersion, null);
			AbstractConfigPlugin qopFolderPlugin = (AbstractConfigPlugin) qopFolderFactory.createPlugin(getPlugin().getPluginContext(), "QOPs", productVersion, null);
			// Both folder plugins are parented to this policy plugin before createModel, so their
			// models are built beneath it.
			aclFolderPlugin.setParent((AbstractConfigPlugin) getPlugin());
			qopFolderPlugin.setParent((AbstractConfigPlugin) getPlugin());
			aclFolderPlugin.createModel(server, false);
			qopFolderPlugin.createModel(server, false);
			
			// create default acl's
			IPluginFactory aclFactory = configContext.getPluginFactory("MQ_AUTHORIZATION_ACL", modelVersion, productVersion); 
			// Each row of mandatoryACLs gets its own GUID-named ACL plugin under the ACL folder.
			// Its bean is filled column by column and tied to the policy's default domain, then
			// only queued, not stored.
			for (int i=0; i<mandatoryACLs.length;i++)
			{
				AbstractConfigPlugin aclPlugin = (AbstractConfigPlugin) aclFactory.createPlugin(getPlugin().getPluginContext(), ConfigFactory.createGUID(), productVersion, null);
				aclPlugin.setParent(aclFolderPlugin);
				ConfigBeanModel aclModel = (ConfigBeanModel)aclPlugin.createModel(server, false);
				IConfigBean aclBean = (IConfigBean) ((IConfigBean)aclModel.getData());				
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.ACL_TYPE, mandatoryACLs[i][0]);                    
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL, mandatoryACLs[i][1]);                    
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE, mandatoryACLs[i][2]);
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.RESOURCE_TYPE, mandatoryACLs[i][3]);					
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.RESOURCE_NAME, mandatoryACLs[i][4]);					
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.PERMISSION, mandatoryACLs[i][5]);
				aclBean.setAttribute(AuthorizationPolicyACLPlugin.SECURITY_DOMAIN, dom);
				saveBeanList.add(aclBean);
			}
	        
			IPluginFactory qopFactory = configContext.getPluginFactory(AuthorizationPolicyQOPPluginFactory.PLUGIN_TYPE, modelVersion, productVersion); 
			// QoPs follow the same pattern, with columns resource name, resource type and QoP
			// value; QoP beans carry no domain.
			for (int i=0; i<mandatoryQoPs.length;i++)
			{
				AbstractConfigPlugin qopPlugin = (AbstractConfigPlugin) qopFactory.createPlugin(getPlugin().getPluginContext(), ConfigFactory.createGUID(), productVersion, null);
				qopPlugin.setParent(qopFolderPlugin);
				ConfigBeanModel qopModel = (ConfigBeanModel)qopPlugin.createModel(server, false);
				IConfigBean qopBean = (IConfigBean) ((IConfigBean)qopModel.getData());				
				qopBean.setAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_NAME, mandatoryQoPs[i][0]);                    
				qopBean.setAttribute(AuthorizationPolicyQOPPlugin.RESOURCE_TYPE, mandatoryQoPs[i][1]);
				qopBean.setAttribute(AuthorizationPolicyQOPPlugin.QOP, mandatoryQoPs[i][2]);
				saveBeanList.add(qopBean);
			}
			
			
			// store the policy and all pending beans through propagateModelEdit
			propagateModelEdit(adapter);		

		}
		catch (ModelPropagationException mpe)
        {
			// Because m_initialDomainName already equals the new domain, the closing
			// propagateModelEdit call skips the ACL folder search and stores the policy with all
			// queued beans. An exception from that call arrives here already wrapped and is
			// rethrown unchanged. Both handlers clear the queue and the domain name, so no partly
			// built beans survive.
			m_initialDomainName = "";
			saveBeanList = new ArrayList();
            throw mpe;
        }
        catch (Exception e)
        {
			m_initialDomainName = "";
			saveBeanList = new ArrayList();
            throw new ModelPropagationException(e);
        }		
	}
	
    /** Deletion is not handled by this propagator.
     * 
     */
    public void performModelDeletion(ConfigBeanModel model) 
        throws ModelPropagationException
    {
    }
    
  
    /**
     * Example: location "/P/Policies/Gold" gives the search folder "/P/Policies/_MQACLs/". A
     * location with no "/" makes substring throw StringIndexOutOfBoundsException. Every element
     * loaded from that folder is cast to IConfigBean, given the new SECURITY_DOMAIN and queued for
     * the caller's single store; nothing is saved here.
     */
    private void propagateDomainToACLs(String location, IConfigServer server, IConfigBean securityDomain)
    throws ConfigServiceException
    {
	Set plugs;
	String searchLocation = location.substring(0, location.lastIndexOf("/")) + "/_MQACLs/";
	Query domainQuery;
	domainQuery = new Query();
	domainQuery.setFrom(new FromFolder(searchLocation));
	plugs = server.loadConfigElements(domainQuery);
	Iterator i = plugs.iterator();
	while (i.hasNext())
	{
		IConfigBean bean = (IConfigBean)i.next();
		bean.setAttribute(AuthorizationPolicyACLPlugin.SECURITY_DOMAIN, securityDomain);
		saveBeanList.add(bean);
	}
    }

    /**
     * Each row is ACL type, principal, principal type, resource type, resource name and
     * permission, in the index order propagateModelCreation reads them. One ACL bean is created
     * per row, in the listed order.
     */
    private static final String[][] mandatoryACLs =
        {
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        	{"SEND_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        	{"RECEIVE_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        	{"GUARANTEED_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS.reply", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY" },
        	{"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY" },
        	{"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY" },
        	{"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY" },
        	{"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY" },
        	{"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.READER.#", "GRANT" },
        	{"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.JNDICLIENT.#", "GRANT" },
        	{"PUBLISH_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT" },
        	{"SUBSCRIBE_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT" },
        	{"PUBLISH_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT" },
        	{"SUBSCRIBE_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT" },
        	{"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT" },
        	{"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT" },
        	{"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT" },
        	{"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT" },
        	{"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT" },
        	{"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT" },
        	{"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT" },
        	{"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT" },
        	{"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT" },
        	{"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT" }
        };
    
    /**
     * Each row is resource name, resource type and QoP value, read by index in
     * propagateModelCreation.
     */
    private static final String[][] mandatoryQoPs =
    {
    	{"SonicMQ.mf", "topic", "privacy"},
    	{"#", "topic", "none"},
    	{"$ISYS.admin", "topic", "privacy"},
    	{"$ISYS.USERS", "topic", "privacy"},
    	{"$ISYS.IB", "topic", "privacy"},
    	{"$ISYS.secdb", "topic", "privacy"},
    	{"#", "queue", "none"}
	};

}
