/*
 * Registers the plugin type and display name for acceptor configuration and creates an
 * AcceptorsPlugin for each requested instance.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class AcceptorsPluginFactory extends MQChildPluginFactory
{
	public final static String PLUGIN_TYPE = "MQ_ACCEPTORS";
	public final static String DISPLAY_TYPE = "Acceptors";  

	// factory attributes definitions
	private final static Object[][] ATTRIBUTES = 
		   {{"TYPE", PLUGIN_TYPE}, 
			{"DISPLAY_TYPE", DISPLAY_TYPE}
		   };     


	public AcceptorsPluginFactory()
	{
		super();

		// Stores the TYPE and DISPLAY_TYPE pairs from ATTRIBUTES in the factory's attribute table.
		getAttributes().put(ATTRIBUTES);
	}


	/**
	 * The context, id and attribute map go to the AcceptorsPlugin constructor without any checks.
	 */
	public IPlugin newInstance(IPluginContext context, String id, Map attributes) throws Exception
	{
		return new AcceptorsPlugin(context, id, attributes);
	}
}
