/*
 * Registers the queue-list node type: the constructor stores the TYPE and DISPLAY_TYPE attributes,
 * and newInstance builds a QueuesRuntimePlugin, passing the given name through as its second
 * constructor argument.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class QueuesRuntimePluginFactory extends MQChildPluginFactory
{	
    public static final String PLUGIN_TYPE = "MQ_QUEUES";
    public static final String DISPLAY_TYPE = "Queues";

	private static final Object[][] ATTRIBUTES =
	{
	 { "TYPE", PLUGIN_TYPE },
	 { "DISPLAY_TYPE", DISPLAY_TYPE } 	};

	public QueuesRuntimePluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(com.bradetec.ma.plugin.IPluginContext, java.lang.String, java.util.Map)
	 */
	public IPlugin newInstance(IPluginContext context, String name, Map initialAttributes) throws Exception 
	{
		return new QueuesRuntimePlugin(context, name, initialAttributes);
	}
}
