package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.routes.DefinitionsPluginFactory;

import java.util.Map;

/**
 * Factory for the routing node of a broker or cluster, typed "MQ_ROUTES"; the node holds the
 * route definitions and the global subscriptions.
 */
public class RoutesNodePluginFactory extends MQChildPluginFactory
{
	/**
	 * PLUGIN_TYPE is the TYPE attribute this factory puts; DISPLAY_TYPE is the label the node is
	 * shown with.
	 */
	public static final String PLUGIN_TYPE = "MQ_ROUTES";
	public static final String DISPLAY_TYPE = "Routing";

	private static final Object [][] ATTRIBUTES =
	{
		{ "TYPE", PLUGIN_TYPE },
		{ "DISPLAY_TYPE", DISPLAY_TYPE }
	};

	public RoutesNodePluginFactory()
	{
		super();
		// Added after the version attributes that the MQChildPluginFactory constructor has already
		// put.
		getAttributes().put(ATTRIBUTES);
	}

	/**
	 * The Definitions and Global Subscriptions nodes, in that order.
	 */
	public IPluginFactory[] createChildFactories()
	{
		return new IPluginFactory[]
		{
			new DefinitionsPluginFactory(),
			new GlobalSubscriptionsPluginFactory()
		};
	}

	public IPlugin newInstance(IPluginContext context, String pluginName, Map attributes) throws Exception
	{
		return new RoutesNodePlugin(context, pluginName, attributes);
	}
}
