/*
 * Factory for the MQ root runtime plugin. It registers type, display type, config version, product
 * versions and revision attributes, several of them taken from the config package's
 * MQPluginFactory. It also supplies the factories for the plugins beneath the root.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;
import com.bradetec.ma.plugin.IPluginFactory;

/**
 * Plugin factory for the MQ root.
 *
 */
public class MQPluginFactory extends AbstractRuntimePluginFactory {

    // constant plugin attributes
	private static final Object[][] ATTRIBUTES = new Object[][] {
        { "TYPE",             "MQ_ROOT_PLUGIN" },
        { "DISPLAY_TYPE",     com.bradetec.mq.gui.config.MQPluginFactory.DISPLAY_TYPE },
	    { "CONFIG_VERSION", "104" },
	    // from com.bradetec.mq.gui.config.MQPluginFactory
	    { "PRODUCT_VERSIONS", com.bradetec.mq.gui.config.MQPluginFactory.PRODUCT_VERSIONS },
	    { "PLUGIN_REVISION", com.bradetec.mq.gui.config.MQPluginFactory.PLUGIN_REVISION },
	};
	
	/**
	 * Ctor.
	 */
	public MQPluginFactory(){
		super();
		// The attributes are added after the base constructor has run.
		getAttributes().put(ATTRIBUTES);
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.ma.plugin.IPluginFactory#createChildFactories()
     */
    public IPluginFactory[] createChildFactories() {
        // Returns two child factories, one for broker runtime plugins and one for backup broker
        // runtime plugins, newly created on each call.
        return new IPluginFactory[] { 
                new BrokerRuntimePluginFactory(), 
                new BackupBrokerRuntimePluginFactory()
        };
    }
}
