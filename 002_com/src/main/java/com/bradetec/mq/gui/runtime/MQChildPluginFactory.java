/*
 * Abstract base factory for MQ child runtime plugins that adds a CONFIG_VERSION and the
 * PLUGIN_REVISION of the config MQPluginFactory to each subclass's attributes.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;

public abstract class MQChildPluginFactory extends AbstractRuntimePluginFactory {
	// constant plugin attributes
	private static final Object[][] ATTRIBUTES = new Object[][] {
	    // revision from com.bradetec.mq.gui.config.MQPluginFactory
	    { "CONFIG_VERSION", "104" },
	    { "PLUGIN_REVISION", com.bradetec.mq.gui.config.MQPluginFactory.PLUGIN_REVISION },
	};
	
	/**
	 * Ctor.
	 */
	public MQChildPluginFactory(){
		super();
		// This runs before any subclass constructor adds its own attributes.
		getAttributes().put(ATTRIBUTES);
	}
}
