/*
 * Registers the global queue advertisements node type: the constructor puts the TYPE and
 * DISPLAY_TYPE pairs into the factory's attributes, and newInstance builds a
 * GlobalQueueAdvertisementsRuntimePlugin from the given context, name and attributes.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class GlobalQueueAdvertisementsRuntimePluginFactory
	extends MQChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MQ_GLOBALQUEUEADVERTISEMENTS";
	
    public static final String DISPLAY_TYPE = "Advertised Global Queues";

	private static final Object[][] ATTRIBUTES = {
		{ "TYPE", PLUGIN_TYPE },
		{ "DISPLAY_TYPE", DISPLAY_TYPE },
	};
	
    public GlobalQueueAdvertisementsRuntimePluginFactory()
    {
        super();
        getAttributes().put(ATTRIBUTES);
    }
    
    public IPlugin newInstance(
		final IPluginContext context,
		final String name,
		final Map attributes) throws Exception
    {
        return new GlobalQueueAdvertisementsRuntimePlugin(context, name, attributes); 
    }
    
}
