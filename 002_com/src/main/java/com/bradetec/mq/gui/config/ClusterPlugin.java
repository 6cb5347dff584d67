/*
 * Manages one cluster configuration element in the console's tree, with its data held in a config
 * bean that createModel loads once and caches in m_model. expand adds the Members, Queues and
 * Routing child plugins. renamePlugin, deletePlugin and copyPlugin act directly on the config
 * server, keeping broker references, the cluster name attribute and the child folder references
 * consistent. The property sheet dialog from getPropSheetDialog uses the inner ClusterValidator
 * and ClusterPropagator. On first save the propagator creates the cluster folder, then creates any
 * missing default Queues, Routing and Global Subscriptions beans and stores references to them in
 * the cluster bean.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.ma.plugin.PluginAttributes;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Configuration plugin for a cluster of brokers.
 */

public class ClusterPlugin extends AbstractConfigFolderElementPlugin 
{
	/**
	 * Root of the reference attributes. The REF_ paths and both security reference paths below are
	 * built by appending one segment to it.
	 */
	public static final IConfigPath CLUSTER_REFERENCES = ConfigFactory.createConfigPath("CONFIG_ELEMENT_REFERENCES");
	public static final IConfigPath CLUSTER_MEMBERS = ConfigFactory.createConfigPath("CLUSTER_MEMBERS");
	public static final IConfigPath CLUSTER_MEMBERS_MEMBER = ConfigFactory.createConfigPath(CLUSTER_MEMBERS).append("item");
	public static final IConfigPath CLUSTER_NAME = ConfigFactory.createConfigPath("CLUSTER_NAME");
	public static final IConfigPath ROUTING_NODE_NAME = ConfigFactory.createConfigPath("ROUTING_NODE_NAME");
	public static final IConfigPath FLOW_CONTROL_NOTIFICATION = ConfigFactory.createConfigPath("CLUSTER_FC_MONITOR_INTERVAL");
	
	/**
	 * Filled in by createDefaultChildBeans for a new cluster, and repointed by copyPlugin to the
	 * pasted child folders.
	 */
	public static final IConfigPath REF_ROUTING = ConfigFactory.createConfigPath(CLUSTER_REFERENCES).append("ROUTING_CONFIG_ELEMENT_REF");
	public static final IConfigPath REF_GLOBAL_SUBSCRIPTIONS = ConfigFactory.createConfigPath(CLUSTER_REFERENCES).append("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
	public static final IConfigPath REF_QUEUES = ConfigFactory.createConfigPath(CLUSTER_REFERENCES).append("QUEUE_CONFIG_ELEMENT_REF");
	
	/**
	 * These two security references must both be set or both be empty; validateModelEdit rejects
	 * an edit with only one of them.
	 */
	public static final IConfigPath AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF = ConfigFactory.createConfigPath(CLUSTER_REFERENCES).append("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
	public static final IConfigPath AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF = ConfigFactory.createConfigPath(CLUSTER_REFERENCES).append("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");

	public ClusterPlugin(IPluginContext pluginContext, String pluginName, Map childPluginFactories)
	{
		super(pluginContext, pluginName, childPluginFactories);
	}

	/**
	 * Builds a new dialog on each call, with a fresh validator and propagator bound to this plugin
	 * instance.
	 */
	public JPropSheetDialog getPropSheetDialog() 
	{
		ClusterPropertySheet dialog = new ClusterPropertySheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
		//add the validator and propagator
		dialog.setValidator(new ClusterValidator(this));
		dialog.setPropagator(new ClusterPropagator(this));

		return dialog;
	}
	
	/**
	 * Create a <code>PluginContentPane</code> for this plugin.
	 *
	 * @return the <code>PluginContentPane</code> to use for this plugin.
	 */
	protected IContentPane createReadablePluginContentPane()
	{
		return new PluginContentPane(this);
	}

	/**
	 *
	 * @return null on error
	 */
	public Object createModel(IConfigServer server, boolean readOnly)
	{
		// The model is built at most once. After that, server and readOnly are ignored and the
		// cached model is returned. If bean creation fails, m_model stays null, so the next call
		// tries again.
		if (m_model == null)
		{
			IConfigBean configBean = null;
			try
			{
				Helper.logDebugMessage("createModel(" + _getPluginPath() + ")");
				PluginAttributes attributes = getAttributes();
				configBean = ConfigHelper.createBean(server, _getPluginPath(), attributes.getType(), attributes.getConfigVersion(), attributes.getProductVersion(), readOnly );
			}
			catch (Exception ex)
			{
				// Failures are reported to the console rather than thrown, so callers only see a
				// null return.
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create model: " + _getPluginPath(), ex, false);
			}
			
			if (configBean != null)
			{
				m_model = new ConfigBeanModel(configBean, getPluginName());
			}
		}
		
		return m_model;
	}

	/**
	 *
	 * @return always true
	 */
	public boolean expand()
	{
		// The result is never changed. When there is no model, no children are added and true is
		// still returned.
		boolean result = true;
		ConfigBeanModel model = (ConfigBeanModel)getModel();
		if (model == null)
		{
		}
		else
		{
			IConfigBean configBean = (IConfigBean)model.getData();
			try
			{
				// CREATE THE CHILDREN
				
				String configVersion = getAttributes().getConfigVersion();
				String productVersion = getAttributes().getProductVersion();
							
				IConfigContext configContext = getPluginContext().getConfigContext();
				
				// The same props map goes to all three child factories. It carries TEMPLATE_TYPE
				// only when this plugin's attributes define one.
				Map props = new HashMap();
                String templateName = (String)getAttributes().get("TEMPLATE_TYPE");
                if (templateName != null)
                {
                	props.put( "TEMPLATE_TYPE", templateName );
                }
				// Children are inserted in the order Members, Queues, Routing. If a later factory
				// throws, the children already inserted stay, and the error is shown instead of
				// being thrown.
				IPluginFactory factory = (IPluginFactory) configContext.getPluginFactory( "MQ_CLUSTERMEMBERS", configVersion, productVersion);
				IPlugin child = factory.createPlugin( getPluginContext(), "Members", productVersion, props );
				insert(child);
				
				factory = (IPluginFactory) configContext.getPluginFactory( "MQ_QUEUES", configVersion, productVersion);
				child = factory.createPlugin( getPluginContext(), "Queues", productVersion, props );
				insert(child);

				factory = (IPluginFactory) configContext.getPluginFactory( "MQ_ROUTES", configVersion, productVersion);
				child = factory.createPlugin( getPluginContext(), "Routing", productVersion, props );
				insert(child);
			}
			catch (Exception ex)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to expand the Cluster", ex, true);
			}
		}
	
		return result; 
	}

	/**
	 * The comparison ignores surrounding whitespace. Renaming "/Clusters/East" to "/Clusters/West"
	 * stores CLUSTER_NAME as "West", the text after the last slash. It then renames the path on
	 * the server.
	 */
	public  void renamePlugin( IConfigServer server, String newPath ) throws Exception
	{
		if ( this.getPluginPath().trim().equals( newPath.trim() ) ) 
		{ 
			throw new Exception ("Can't rename - new path is same as old path"); 
		}
		
		// update the cluster name attribute
		String newName = newPath.substring( newPath.lastIndexOf( '/' ) + 1 );
		// The bean is read and written at _getPluginPath(), while the server rename below uses
		// getPluginPath(). The name attribute is stored before the rename happens.
		IConfigBean configBean = (IConfigBean)server.loadConfigElement(_getPluginPath());
		configBean.setAttribute(CLUSTER_NAME, newName );
		server.storeConfigElement( configBean );
		
		server.rename( getPluginPath(), newPath );
	}
	
	/**
	 * Runs while holding the server's lock. First every member broker bean has its cluster
	 * reference removed, so no broker still points at the cluster when its path is deleted.
	 */
	public void deletePlugin( IConfigServer server ) throws Exception 
	{
		synchronized(server)
		{
			IConfigBean clusterBean = (IConfigBean)server.loadConfigElement( _getPluginPath() );
			// If the cluster bean cannot be loaded, no brokers are touched and the path is still
			// deleted.
			if ( clusterBean != null )
			{
				Object members = clusterBean.getAttribute( CLUSTER_MEMBERS );
				Iterator it = ConfigHelper.getAttributeIterator(members);
				List beansToRemove = new ArrayList();
				while (it.hasNext())
				{
					IConfigBean member = (IConfigBean)ConfigHelper.getNextAttribute(members, it);
					// Null entries in the member collection are skipped.
					if ( member != null )
					{
						// remove the cluster ref in the broker and store it for bulk update
						member.removeAttribute(BrokerPlugin.REF_CLUSTER);
						beansToRemove.add(member);
					}
				}

				// save the updated brokers
				IConfigElement [] beansToRemoveArray = (IConfigElement [])beansToRemove.toArray(new IConfigElement[beansToRemove.size()]);
				// All changed brokers are stored in one call before the cluster path is deleted.
				server.storeConfigElements( beansToRemoveArray, null );
			}
							
			getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath( server, getPluginPath() );						
		}		
	}

	/**
	 * Runs while holding the server's lock. The base copy runs first, and the pasted cluster bean
	 * is then loaded from targetPath plus this plugin's name. Child folders are copied next to it.
	 * For example, with targetPath "/Copies" the bean is at "/Copies/<name>" and the queues go to
	 * "/Copies/Queues". The pasted bean's references are repointed to the copies, its member list
	 * is cleared, and it is stored once at the end.
	 */
	public  void copyPlugin( IConfigServer server, String targetPath, Object options) throws Exception
	{
		synchronized (server)
		{
			super.copyPlugin(server, targetPath, options);
			
			// each paste op will replace ref to original folder with place next to pasted name ( /path/pastedName/originalName)
			
			boolean cloneFolders = (options == null) ? false : ((Boolean)options).booleanValue() ;
			
			IConfigBean pastedClusterBean = (IConfigBean)server.loadConfigElement( new StringBuffer(targetPath).append("/").append(_getPluginName()).toString() );
			IConfigBean clusterBean = (IConfigBean)server.loadConfigElement( _getPluginPath() );

		// QUEUES cluster refs
			// copy the children queue folders and update ref in cluster
			QueuesPlugin queuesPlugin = (QueuesPlugin)findChildNode("Queues");
			// Without a Queues child, REF_QUEUES in the pasted bean keeps whatever the base copy
			// produced.
			if ( queuesPlugin != null ) 
			{				
				String pastedPath = new StringBuffer(targetPath).append("/").append("Queues").toString();
				
				queuesPlugin.copyPlugin( server, pastedPath, options );
				pastedClusterBean.setAttribute(REF_QUEUES, 
					(IConfigBean)server.loadConfigElement( pastedPath ));						
			}

		// ROUTING cluster refs					
			// copy the children rule/sub folders and update ref in cluster
			RoutesNodePlugin routingPlugin = (RoutesNodePlugin)findChildNode("Routing");
			if ( routingPlugin != null ) 
			{				
				String pastedPath = new StringBuffer(targetPath).append("/").append("Routing").toString();
				
				routingPlugin.copyPlugin( server, pastedPath, options );
				// The routing reference points one level below the copied Routing folder, at
				// "<targetPath>/Routing/<routing plugin name>".
				pastedClusterBean.setAttribute(REF_ROUTING, 
					(IConfigBean)server.loadConfigElement( new StringBuffer(pastedPath).append("/").append(routingPlugin._getPluginName()).toString()) );									
					
		// GLOBAL SUBS	(subfolder of ROUTING)
			GlobalSubscriptionsPlugin gsNodePlugin = (GlobalSubscriptionsPlugin)routingPlugin.findChildNode("Global Subscriptions");
			if ( gsNodePlugin != null ) 
			{				
					String gsPastedPath = new StringBuffer(pastedPath).append("/").append("Global Subscriptions").toString();
					gsNodePlugin.copyPlugin( server, gsPastedPath, options );
					pastedClusterBean.setAttribute(REF_GLOBAL_SUBSCRIPTIONS, 
						(IConfigBean)server.loadConfigElement(gsPastedPath));	
			}							
		}					

			// clear the member list of the pasted cluster
			Object originalMembers = pastedClusterBean.getAttribute( CLUSTER_MEMBERS );
			// Members may be held as a list or a map. Both are emptied in place, so the pasted
			// cluster starts with no brokers. Any other value is left as it is.
			if (originalMembers != null)
			{
				if (originalMembers instanceof IAttributeList)
				{
					//remove children
					((IAttributeList)originalMembers).clear();
				}
				else if (originalMembers instanceof IAttributeMap)
				{
					//remove children
					((IAttributeMap)originalMembers).clear();
				}
			}
													
			// The single store writes the repointed references and the cleared member list
			// together.
			server.storeConfigElement( pastedClusterBean );
		}		
	}

	/**
	 * The plugin argument is not passed on, and nothing in this validator reads it.
	 */
	class ClusterValidator extends ConfigBeanValidator
	{
		public ClusterValidator(IConfigPlugin plugin)
		{
			super();
		}
		
		public void validateModelCreation(ModelObjectAdapter modelObject) throws ModelValidationException
		{
			try
			{
				// The name typed in the dialog is copied into CLUSTER_NAME before the base
				// validation runs. Any failure, including a bad cast, becomes a
				// ModelValidationException.
				String name = (String)modelObject.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
		
				IConfigBean configBean = getConfigBean(modelObject);
				configBean.setAttribute( CLUSTER_NAME, name );				

				super.validateModelCreation(modelObject);
		
			}
			catch (Exception ex)
			{
				// wrap all errors into a ModelValidationException
				throw new ModelValidationException(ex);
			}
		}

		/**
		 * Security settings must be paired. An authorization policy without an authentication
		 * domain, or the reverse, is rejected with the same message. Both set or both empty
		 * passes.
		 */
		public void validateModelEdit(ModelObjectAdapter modelObject) throws ModelValidationException
		{
			// check that authentication has been specified, if necessary
			ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();
			IConfigBean data = (IConfigBean)model.getData();
			IConfigBean ref1 = (IConfigBean)data.getAttribute( AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF );
			IConfigBean ref2 = (IConfigBean)data.getAttribute( AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF );
			if ( ref2 != null )
			{
				if ( ref1 == null )
				{
					throw new ModelValidationException("To enable security, you must specify both an authentication domain and a security policy");
				}
			}
			else if ( ref1 != null )
			{
				if ( ref2 == null )
				{
					throw new ModelValidationException("To enable security, you must specify both an authentication domain and a security policy");
				}
			}
			    
			// brokers depending on the cluster security settings block the edit
			String errorMsg = InterPluginValidation.checkBrokersSecurity( data );
			if ( errorMsg.length() > 0)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, "The following brokers depend on the cluster security settings. You must modify the brokers before you modify the cluster security:\n" + errorMsg, true);
				throw new ModelValidationException("silentValidationException");
			}
			
			super.validateModelEdit(modelObject);
		}

		private IConfigBean getConfigBean(ModelObjectAdapter modelObject) throws Exception
		{
			ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();
	
			IConfigBean configBean = (IConfigBean)model.getData();
			
			return configBean;
		}
		
		private IConfigBean getBeanFromPlugin(IConfigPlugin plugin, boolean readOnly) throws Exception
		{
			ConfigBeanModel model = (ConfigBeanModel)plugin.getModel();
			return (IConfigBean)model.getData();
		}

	}

	/**
	 * Unlike the validator, this passes the plugin to its superclass.
	 */
	class ClusterPropagator extends ConfigBeanPropagator
	{
		public ClusterPropagator(IConfigPlugin plugin)
		{
			super(plugin);
		}
	
		/**
		 * Derives the target folder from the entered name. With plugin path "/Clusters/New" and
		 * name "East", parentname is "/Clusters/", configPath is "/Clusters/East", and the bean's
		 * new name is "/Clusters/East/<plugin name>".
		 */
		public void propagateModelCreation(ModelObjectAdapter modelObject) throws ModelPropagationException
		{
			try
			{
				String name = (String)modelObject.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
				IConfigBean configBean = getConfigBean(modelObject);
				IConfigServer cs = configBean.getConfigServer();

				String configPath = getPluginPath();
				int slashChar = configPath.lastIndexOf('/');
				String refreshPath = configPath.substring(slashChar+1);
				String parentname = configPath.substring(0, slashChar+1);
				
				// folder path built from the entered name
				configPath = new StringBuffer().append(parentname).append(name).toString();
				String newMemberName = new StringBuffer().append(configPath).append("/").append(_getPluginName()).toString();
								
				// If the plugin path already exists, the cluster is being renamed. The rename only
				// happens later, and only when the target name is free. An unchanged name does
				// nothing here.
				if (cs.pathExists(getPluginPath()))
				{
					if (!getPluginPath().equals(configPath))
					{
						// check if the new path exists
						if (cs.pathExists(configPath))
						{
							throw new Exception("A configuration with name '" + configPath + "' already exists");	
						}
						else
						{
							// the rename is deferred
							delayedRename( getPluginPath(), configPath );
						}
					}
				}
				else
				{
					// check if the new path exists
					if (cs.pathExists(configPath))
					{
						throw new Exception("A configuration with name '" + configPath + "' already exists");	
					}
					else
					{
						// For a new cluster the folder takes the bean's meta attributes. The bean
						// is renamed into that folder, and the plugin name is updated, only if it
						// is not there yet.
						IAttributeMap amap = configBean.getMetaAttributes();

						cs.createFolder(configPath, amap, false );				
						// move the bean into the new folder if it isn't there yet
						if (!newMemberName.equals(configBean.getName()))
						{
							// update the bean name
							configBean.setName( newMemberName );
							// update the plug name
							setPluginName( name );
						}
					}
				}				
				
				// Default children are created after the folder exists. The edit propagation then
				// runs as well, so a new cluster also gets its authentication domain set and the
				// base edit handling.
				createDefaultChildBeans(modelObject);
				
				// update model				
				propagateModelEdit(modelObject);
			}
			catch (ModelPropagationException mex)
			{
				throw mex;
			}
			catch (Exception ex)
			{
				throw new ModelPropagationException(ex);
			}	
		}

		public void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException
		{
			try
			{
				ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();
				IConfigBean data = (IConfigBean)model.getData();
				// The authentication domain is applied to the bean before the base edit
				// propagation stores the model.
				InterPluginValidation.setAuthenticationDomain(data);
				super.propagateModelEdit(modelObject);
			}
			catch (ModelPropagationException mex)
			{
				throw mex;
			}
			catch (Exception ex)
			{
				throw new ModelPropagationException(ex);
			}	
		}
		
		private IConfigBean getConfigBean(ModelObjectAdapter modelObject) 
		throws Exception
		{
			ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();
	
			IConfigBean configBean = (IConfigBean)model.getData();
			
			return configBean;
		}
		
		/**
		 * Creates only the child beans whose references are missing, reusing any that exist. Beans
		 * are created read-only when the cluster bean is an IConfigPrototype. Global Subscriptions
		 * is created only inside the branch for a missing Routing reference, so an existing
		 * Routing bean with no subscriptions reference gets none. Any failure is wrapped in a
		 * ModelValidationException.
		 */
		private void createDefaultChildBeans(ModelObjectAdapter modelObject) 
		throws ModelValidationException 
		{
			try
			{
				IConfigBean configBean = getConfigBean(modelObject);
				IConfigServer cs = configBean.getConfigServer();
				boolean readOnly = (configBean instanceof IConfigPrototype);
				
				IConfigBean queuesBean = (IConfigBean)configBean.getAttribute( REF_QUEUES );
				IConfigBean subscriptionBean = (IConfigBean)configBean.getAttribute( REF_GLOBAL_SUBSCRIPTIONS );
				IConfigBean routingBean = (IConfigBean)configBean.getAttribute( REF_ROUTING );

				String configVersion = getAttributes().getConfigVersion();
				String productVersion = getAttributes().getProductVersion();
							
				IConfigContext configContext = getPluginContext().getConfigContext();
				
				if (queuesBean == null)
				{
					String pluginType = "MQ_QUEUES";
					Map propsMap = new HashMap();

					IPluginFactory factory = (IPluginFactory) configContext.getPluginFactory( pluginType, configVersion, productVersion);
					QueuesPlugin childPlugin = (QueuesPlugin)factory.createPlugin( getPluginContext(),"Queues", productVersion, propsMap );
					// Adds the child to the enclosing cluster plugin, not to the propagator.
					ClusterPlugin.this.add(childPlugin);				
	
					IConfigBean queueBean = (IConfigBean)((ConfigBeanModel)childPlugin.createModel( cs, readOnly )).getData();
					configBean.setAttribute(REF_QUEUES, queueBean );
				}
				
				if (routingBean == null)
				{
					IPluginFactory factory = (IPluginFactory) configContext.getPluginFactory( "MQ_ROUTES", configVersion, productVersion);
					RoutesNodePlugin routingPlugin = (RoutesNodePlugin)factory.createPlugin( getPluginContext(),"Routing", productVersion, new HashMap() );
					ClusterPlugin.this.add(routingPlugin);				

					IConfigBean newRoutingBean = (IConfigBean)((ConfigBeanModel)routingPlugin.createModel( cs, readOnly )).getData();
					
					String thisPluginPath = new StringBuffer().append(getPluginPath()).append( "/" ).append("Routing").toString();
					// Routing is told whether the cluster has an authentication domain, its path
					// "<plugin path>/Routing", and the factory's config version.
					routingPlugin.initialize( newRoutingBean, readOnly, configBean.getAttribute(AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF ) != null, thisPluginPath, factory.getAttributes().getConfigVersion() );					
					configBean.setAttribute(REF_ROUTING, newRoutingBean );				

					if (subscriptionBean == null)
					{
						String pluginType = "MQ_GLOBAL_SUBSCRIPTIONS";
						Map propsMap = new HashMap();
	
						factory = (IPluginFactory) configContext.getPluginFactory( pluginType, configVersion, productVersion);
						
						GlobalSubscriptionsPlugin gsPlugin = (GlobalSubscriptionsPlugin)factory.createPlugin( getPluginContext(),"Global Subscriptions", productVersion, propsMap );
						// The subscriptions plugin sits under Routing in the tree, but its
						// reference is stored on the cluster bean.
						routingPlugin.add(gsPlugin);				
		
						IConfigBean gsBean = (IConfigBean)((ConfigBeanModel)gsPlugin.createModel( cs, readOnly )).getData();
						configBean.setAttribute(REF_GLOBAL_SUBSCRIPTIONS, gsBean );					
					}
				}					
			}
			catch (Exception ex)
			{
				throw new ModelValidationException(ex);
			}
		}
	}	
}
