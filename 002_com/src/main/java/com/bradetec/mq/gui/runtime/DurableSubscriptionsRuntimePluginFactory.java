/*
 * Registers the durable subscriptions plugin's type and display name as factory attributes, and
 * creates a DurableSubscriptionsRuntimePlugin for each requested instance.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class DurableSubscriptionsRuntimePluginFactory extends MQChildPluginFactory {

	public static final String PLUGIN_TYPE = "MQ_DURABLESUBSCRIPTIONS";
	public static final String DISPLAY_TYPE = "Durable Subscriptions";
	
	private static final Object [][] ATTRIBUTES = {
			{"TYPE", PLUGIN_TYPE},
			{"DISPLAY_TYPE",DISPLAY_TYPE}
			};
	
	public DurableSubscriptionsRuntimePluginFactory(){
		super();
		
		//register the plugin attributes
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext ctx, String id, Map parentInfo ) throws Exception {
		// The context, id and parent information go unchanged to the new plugin.
		return new DurableSubscriptionsRuntimePlugin(ctx,id, parentInfo);
	}


}
