package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;

/**
 * Base factory for the MQ configuration plugins. Every subclass inherits the config version, the
 * product versions and the revision of the MQ root factory, then puts its own type and display
 * type in its constructor.
 */
public abstract class MQChildPluginFactory extends AbstractRuntimePluginFactory
{
	// constant plugin attributes
	private static final Object[][] ATTRIBUTES = new Object[][]
	{
		{ "CONFIG_VERSION", MQPluginFactory.CONFIG_VERSION },
		{ "PRODUCT_VERSIONS", MQPluginFactory.PRODUCT_VERSIONS },
		{ "PLUGIN_REVISION", MQPluginFactory.PLUGIN_REVISION },
	};

	/**
	 * The three version attributes are read from MQPluginFactory's constants, so every child
	 * factory reports the same config version, product versions and revision as the root.
	 */
	public MQChildPluginFactory()
	{
		super();
		// Entries from subclasses are put after these in their own constructors, which run after
		// this one.
		getAttributes().put(ATTRIBUTES);
	}
}
