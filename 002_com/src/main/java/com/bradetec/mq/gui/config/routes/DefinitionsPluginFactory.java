/*
 * Registers the routes-definitions child plugin type: the constructor copies the type key and
 * display label into the factory attributes, and newInstance builds a DefinitionsPlugin from the
 * context and the two arguments it is given.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class DefinitionsPluginFactory extends MQChildPluginFactory
{
	public static final String PLUGIN_TYPE = "MQ_ROUTES_DEFINITIONS";
	public static final String DISPLAY_TYPE = "Definitions";

	/**
	 * Each row is a key/value pair that the constructor puts into the factory's attribute map.
	 */
	private static final Object [][] ATTRIBUTES = 
	{
		{ "TYPE", PLUGIN_TYPE },
		{ "DISPLAY_TYPE", DISPLAY_TYPE }
	};
	
	public DefinitionsPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String arg1, Map arg2) throws Exception
	{
		return new DefinitionsPlugin(context, arg1, arg2);
	}
}
