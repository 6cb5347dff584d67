/*
 * Acts as the routes folder node in the configuration tree. It holds no model of its own and uses
 * its parent's config bean model to build the property dialog, gate menus and copy configuration.
 * expand adds Definitions and Global Subscriptions child plugins. initialize instead creates a
 * Definitions plugin only to pass initialization through to it. The nested RoutingParamsValidator
 * checks the HTTP direct thread settings when a broker's route dialog is edited.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mq.gui.config.routes.DefinitionsPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class
RoutesNodePlugin extends AbstractConfigFolderElementPlugin 
{

	/**
	 * Path made of the acceptors reference attribute followed by the acceptors item name.
	 */
	public static final IConfigPath ACCEPTOR_MAP = 
		ConfigFactory.createConfigPath(BrokerPlugin.REF_ACCEPTORS).append(AcceptorsPlugin.ACCEPTORS_ITEM);
    	
	public 
	RoutesNodePlugin( IPluginContext ctx, String name, Map attributes )
	{
		super( ctx, name, attributes );
	}
	
	public JPropSheetDialog
	getPropSheetDialog()
	{
		// On any failure the error goes to the console and null is returned, so callers must
		// handle a missing dialog rather than an exception.
		try
		{
			ConfigBeanModel model = (ConfigBeanModel) getModel();
			IConfigBean  cfgBean = (IConfigBean)model.getData();
			RoutePropSheet propSheet = new RoutePropSheet(MgmtConsole.getMgmtConsole(), cfgBean.getConfigType() );
			// The validator carries the HTTP direct thread check into every edit made through this
			// dialog.
			propSheet.setValidator(new RoutingParamsValidator(this));
			return propSheet;
		}
		catch (Exception cause)
		{
			MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot create Routing Node property sheet", cause, true);
			return null;
		}
	}
	
	public Object
	getModel()
	{
		// The parent must be an AbstractConfigPlugin whose model is a ConfigBeanModel;
		// getPropSheetDialog and isBroker both depend on this cast.
		return (ConfigBeanModel)((AbstractConfigPlugin)getParent()).getModel();
	}
	
	public JComponent[]
	getMenuItems( int menuLocation )
	{
		// this menu location is offered only on the broker
		if (menuLocation == 6 &&
		    isBroker() )
			return super.getMenuItems( menuLocation );
			
        // let the base class add its menu options
        if (menuLocation == 5)
            return super.getMenuItems( menuLocation );
            
		// Any location other than the two handled above gets no menu items.
		return null;
	}
	
    public IContentPane
    createPluginContentPane()
	{
		return new PluginContentPane( this );
	}
	
	public void
	initialize( IConfigBean  bean , boolean ignoreErros, boolean isNewConfig,
    	String serverRuntimeVersion, String serverConfigVersion )
		throws Exception
	{
		IConfigContext ctx = getPluginContext().getConfigContext();
		String version = getAttributes().getProductVersion();

        // The factory is chosen by the server config version and the product version. The plugin
        // it creates is initialized directly and never inserted into the tree.
        final IPluginFactory defsFactory = ctx.getPluginFactory("MQ_ROUTES_DEFINITIONS", serverConfigVersion, version);
		HashMap    attr = new HashMap();

        // TEMPLATE_TYPE is forwarded only when this node has one, so the child sees no such key
        // otherwise.
        String config = (String)getAttributes().get("TEMPLATE_TYPE");
        if ( config != null ) {
            attr.put( "TEMPLATE_TYPE", config );
        }
		
		((DefinitionsPlugin)defsFactory.createPlugin(getPluginContext(), "Definitions", version, attr)).initialize( bean , ignoreErros, isNewConfig, serverRuntimeVersion, serverConfigVersion);
    }

	public boolean
	expand()
	{
		try
		{
			String version = getAttributes().getConfigVersion();
			String productVersion = getAttributes().getProductVersion();

			IConfigContext ctx = getPluginContext().getConfigContext();
						
        	HashMap	attr = new HashMap();

            String config = (String)getAttributes().get("TEMPLATE_TYPE");
            if ( config != null ) {
        		attr.put( "TEMPLATE_TYPE", config );
    		}
        	
			IPluginFactory defsFactory =
				ctx.getPluginFactory("MQ_ROUTES_DEFINITIONS", version, productVersion);
			// Definitions is inserted before Global Subscriptions, and both children receive the
			// same attribute map.
			insert( defsFactory.createPlugin(getPluginContext(), "Definitions", productVersion, attr) );
			IPluginFactory subsFactory =
				ctx.getPluginFactory("MQ_GLOBAL_SUBSCRIPTIONS", version, productVersion);
			insert( subsFactory.createPlugin(getPluginContext(), "Global Subscriptions", productVersion, attr) );
		}
		catch( Exception ex )
		{
			MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to expand the routes node", ex, true);
		}		
		// True is returned even after a failure, so a partly expanded node still counts as
		// expanded.
		return true;		
	}
	
	
	private boolean
	isBroker()
	{
		// Broker detection reads the parent's config bean, the same bean the property sheet edits.
		IConfigBean cfgBean = (IConfigBean) ((ConfigBeanModel)getModel()).getData();
		return BrokerPluginFactory.isBroker( cfgBean );
		
	}
    
	public void
	copyPlugin( IConfigServer configServer, String targetGroupPath, Object attributes ) throws Exception
	{
        // Example: targetGroupPath "/g/x" and plugin name "Routes" give "/g/x/Routes".
        String targetGroupSubtreePath = new StringBuffer()
            .append( targetGroupPath )
            .append( "/" )
            .append( _getPluginName() )
            .toString();
        // A null argument means children are copied; any other value must be a Boolean or the cast
        // fails.
        boolean excludeChildren = attributes==null ? false : ((Boolean) attributes).booleanValue();
        
		super.copyPlugin( configServer, targetGroupPath, attributes );

        // Both beans are loaded after the base copy has run, so the target path is read only once
        // that step is complete.
        IConfigBean oldRoutePluginConfig =
            (IConfigBean) configServer.loadConfigElement( _getPluginPath() );
        
        IConfigBean newRoutePluginConfig =
            (IConfigBean) configServer.loadConfigElement( targetGroupSubtreePath );
        
        // Map the old parent path to the new one
        AbstractConfigPlugin.CloneMapper[] cloneMappers =
        {
            new AbstractConfigPlugin.CloneMapper( this, 
                		 	 oldRoutePluginConfig.getName().substring( 0, oldRoutePluginConfig.getName().lastIndexOf('/')), 
                		 	 targetGroupSubtreePath.substring( 0, targetGroupSubtreePath.lastIndexOf('/'))),
        };
        
            
		// Synchronously clone the old configuration into the new one
        synchronized( newRoutePluginConfig.getConfigServer() )
        {
            // The mapper replaces the source's parent path, its name up to the last slash, with
            // the target's parent path, "/g/x" in the example above. The clone runs while holding
            // the target bean's config server lock.
            cloneBean(		excludeChildren,
				cloneMappers,
				oldRoutePluginConfig,					// old
                newRoutePluginConfig 					// new
            );        	
		}        	
	}
	
	/**
	 * Adds a cross-field rule to the standard config bean validation: the reserved grouped-request
	 * threads must stay below the HTTP direct dispatch threads.
	 */
	public static class RoutingParamsValidator extends ConfigBeanValidator
    {
		private final RoutesNodePlugin plugin;
        private String messageError;
        
        public 
        RoutingParamsValidator(RoutesNodePlugin plugin)
        {
        	this.plugin = plugin;
        	// The error text is built once from the two attribute names and reused for every
        	// rejected edit.
        	messageError = 
        		new StringBuffer()
					.append(BrokerPlugin.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS.toString())
					.append(" value can't be equal or exceed value of ")
					.append(BrokerPlugin.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS.toString())
					.toString();
        }

		public void validateModelEdit(ModelObjectAdapter modelObjects) throws ModelValidationException
		{
			try
			{
				IConfigBean configBean = getConfigBean(modelObjects);
				// Only beans of type MQ_BROKER get the HTTP check; the inherited validation runs
				// for all beans, and only after that check passes.
				if (configBean.getConfigType().getName().equals("MQ_BROKER"))
					validateHTTPDirect(configBean);
				super.validateModelEdit(modelObjects);
			}
			catch (Exception e)
			{
				// Every failure, including the ModelValidationException raised by
				// validateHTTPDirect, is wrapped once more, so the original message travels as the
				// cause.
				throw new ModelValidationException(e);
			}
		}

		private IConfigBean getConfigBean(ModelObjectAdapter modelObjects) throws Exception
		{
			ConfigBeanModel model = (ConfigBeanModel)(modelObjects.getModelObject());
        	return (IConfigBean)model.getData();
		}

		private void validateHTTPDirect(IConfigBean configBean) throws Exception
		{
			// The casts require both attributes to hold Integer values, which the int converters
			// in RoutePropSheet provide.
			Integer dispatchThreads = (Integer)configBean.getAttribute( BrokerPlugin.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS );
			Integer reservedRequests = (Integer)configBean.getAttribute( BrokerPlugin.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS );
			// nothing to check unless both values are set
			if (dispatchThreads == null || reservedRequests == null)
				return;
			// 0 is always accepted
			if (reservedRequests.intValue() == 0)
				return;
			// reservedRequests >= dispatchThreads is prohibited.
			if (reservedRequests.intValue() >= dispatchThreads.intValue())
				throw new ModelValidationException(messageError);
		}
    }

	/**
	 * Adds nothing to the popup, so this node offers no annotation entries.
	 */
	protected void addAnnotationMenu(List popup){}
}
