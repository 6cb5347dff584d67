/*
 * Factory for the XA transactions node. The constructor stores its type and display name in the
 * factory attributes, and newInstance creates an XATransactionsRuntimePlugin for the given
 * context, name and attributes.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class XATransactionsRuntimePluginFactory extends MQChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MQ_XATRANSACTIONS";

    public static final String DISPLAY_TYPE = "XA Transactions";
    
    private static final Object[][] ATTRIBUTES =
    { {"TYPE", PLUGIN_TYPE}, 
      {"DISPLAY_TYPE", DISPLAY_TYPE}
    };

    
    public XATransactionsRuntimePluginFactory()
    {
        super();
        getAttributes().put( ATTRIBUTES );
    }

    public IPlugin newInstance(IPluginContext context, String instanceName, Map attributes)
    throws Exception
    {
        return new XATransactionsRuntimePlugin(context, instanceName, attributes);
    }
}
