/*
 * Registers the connections plugin type. The constructor stores the TYPE and DISPLAY_TYPE
 * attribute pairs, and newInstance builds a ConnectionsRuntimePlugin from the given context, type
 * and model.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class ConnectionsRuntimePluginFactory extends MQChildPluginFactory
{
	public static final String   PLUGIN_TYPE      = "MQ_CONNECTIONS";
	public static final String   DISPLAY_TYPE     = "Connections";
		
	/** Attribute / Value pairs */
	private static final Object ATTRIBUTES[][] =
	{
		{ "TYPE",         PLUGIN_TYPE       },
		{ "DISPLAY_TYPE", DISPLAY_TYPE      },
	};
	
	public ConnectionsRuntimePluginFactory() 
	{
		// The whole name/value table is stored in one call.
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String type, Map model) throws Exception 
	{
		return new ConnectionsRuntimePlugin(context, type, model);
	}
}
