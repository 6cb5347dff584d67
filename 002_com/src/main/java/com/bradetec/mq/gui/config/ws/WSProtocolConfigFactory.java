/*
 * Registers the MQ_WS_PROTOCOL plugin kind and builds WSProtocolPlugin objects for it. The
 * constructor loads the fixed attribute table into the inherited attribute store, and newInstance
 * passes the context, name and attribute map straight to the plugin constructor.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

/**
 * Factory class for WSProtocolPlugin plugins.  Implements newInstance() and registers
 * the attributes specific to WSProtocolPlugin plugins.
 */

public class WSProtocolConfigFactory extends MQChildPluginFactory
{

    public static final String PLUGIN_TYPE = "MQ_WS_PROTOCOL";
    public static final String DISPLAY_TYPE = "WebService Protocol";
    
    /**
     * Key/value pairs that mark the type as creatable, but neither a component nor templatable.
     */
    private static final Object[][] ATTRIBUTES =
    {
        {
	    "TYPE",
	    PLUGIN_TYPE
        },
        {
	    "DISPLAY_TYPE",
	    DISPLAY_TYPE
        },
	{
	    "COMPONENT",
	    Boolean.FALSE
	},
        {
	    "CREATABLE",
	    Boolean.TRUE
        },
        {
	    "TEMPLATABLE",
	    Boolean.FALSE
        }
    };
	
    public WSProtocolConfigFactory() 
    {
       super();
       // Must run after super() so the inherited attribute store exists.
       getAttributes().put(ATTRIBUTES);
    }
        
	@Override
	public IPlugin newInstance(IPluginContext pluginContext, String pluginName, Map attrMap) throws Exception
	{
		return new WSProtocolPlugin(pluginContext, pluginName, attrMap); 
	}
}
