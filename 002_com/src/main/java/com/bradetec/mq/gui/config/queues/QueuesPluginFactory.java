/*
 * Registers the queues plugin type: the constructor records its type and display name as
 * attributes, and newInstance builds a new QueuesPlugin for each context, URI and attribute map it
 * receives.
 */
package com.bradetec.mq.gui.config.queues;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class QueuesPluginFactory extends MQChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MQ_QUEUES";

	public static final String DISPLAY_TYPE = "Queues";

	/**
	 * Each row is a key and value pair put into the factory's attributes by the constructor.
	 */
	private static final Object[][] ATTRIBUTES =
		{
			{ "TYPE", PLUGIN_TYPE },
			{ "DISPLAY_TYPE", DISPLAY_TYPE }
		};

    public QueuesPluginFactory()
    {
		getAttributes().put(ATTRIBUTES);
    }

    public IPlugin newInstance(IPluginContext context, String uri, Map aovMap) throws Exception
    {
		return new QueuesPlugin(context, uri, aovMap);
    }
}
