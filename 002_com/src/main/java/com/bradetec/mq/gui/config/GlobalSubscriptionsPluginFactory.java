package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * The GlobalSubscriptionsPluginFactory class is responsible for creating instances
 * of the GlobalSubscriptionsPlugin class.
 */
public class GlobalSubscriptionsPluginFactory extends MQChildPluginFactory
{
	/** the plugin's type attribute */
	public static final String PLUGIN_TYPE = "MQ_GLOBAL_SUBSCRIPTIONS";

	/** default the plugin's display type attribute */
	public static final String DISPLAY_TYPE = "Global Subscriptions";

	/**
	 * Type and display type attributes registered with the base factory.
	 */
	private static final Object[][] ATTRIBUTES = new Object[][]
	{
		{ "TYPE", PLUGIN_TYPE },
		{ "DISPLAY_TYPE", DISPLAY_TYPE },
	};

	/**
	 * Instantiates a new GlobalSubscriptionsPluginFactory.
	 */
	public GlobalSubscriptionsPluginFactory()
	{
		super();
		// Adds TYPE and DISPLAY_TYPE to the attributes set up by the superclass constructor, so
		// super() must run first.
		getAttributes().put(ATTRIBUTES);
	}

	/**
	 * Creates a new instance of the plugin.
	 * @param context the plugin context.
	 * @param type the type of plugin node to create.
	 * @param attributes a map of attributes for the plugin node.
	 * @return a new instance of the Plugin
	 */
	public IPlugin newInstance(IPluginContext context, String type, Map attributes) throws Exception
	{
		// A new, unshared plugin is created for each call.
		return( new GlobalSubscriptionsPlugin(context, type, attributes) );
	}
}
