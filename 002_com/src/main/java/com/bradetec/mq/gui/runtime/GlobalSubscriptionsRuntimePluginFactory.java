/*
 * Adds TYPE and DISPLAY_TYPE to the attributes MQChildPluginFactory already registers, and
 * newInstance builds a GlobalSubscriptionsRuntimePlugin from the given context, name and attribute
 * map.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * Plugin factory for the global subscriptions.
 *
 */
public class GlobalSubscriptionsRuntimePluginFactory extends MQChildPluginFactory {
	public static final String PLUGIN_TYPE = "MQ_GLOBAL_SUBSCRIPTIONS";
	public static final String DISPLAY_TYPE = "Global Subscriptions";

    // constant plugin attributes
	private static final Object[][] ATTRIBUTES = new Object[][] {
        { "TYPE",         GlobalSubscriptionsRuntimePluginFactory.PLUGIN_TYPE },        
        { "DISPLAY_TYPE", GlobalSubscriptionsRuntimePluginFactory.DISPLAY_TYPE },
	};
	
	/**
	 * Ctor.
	 */
	public GlobalSubscriptionsRuntimePluginFactory(){
		super();
		// The parent constructor runs first, so these entries are added after the parent's
		// CONFIG_VERSION and PLUGIN_REVISION.
		getAttributes().put(ATTRIBUTES);
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(com.bradetec.ma.plugin.IPluginContext, java.lang.String, java.util.Map)
	 */
	public IPlugin newInstance(IPluginContext context, String name, Map attrs)
			throws Exception {
		// Any exception from the plugin constructor propagates to the caller.
		return new GlobalSubscriptionsRuntimePlugin(context, name, attrs);
	}
}
