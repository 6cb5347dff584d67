/*
 * Registers the broker configuration type with the plugin framework. The constructor loads a table
 * of type attributes into the factory's attribute map: the type and display names, plus flags
 * marking it as component, creatable, primary and upgradeable. newInstance builds a BrokerPlugin
 * for each configuration. createChildFactories supplies four factories for child nodes. isBroker
 * tests whether a bean's type name equals PLUGIN_TYPE.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPluginFactory;
import com.bradetec.mq.gui.config.queues.QueuesPluginFactory;
import com.bradetec.mq.gui.config.replicationconnections.ReplicationConnectionsPluginFactory;
import com.bradetec.mx.config.IConfigBean;

import java.util.Map;

public class BrokerPluginFactory extends MQChildPluginFactory
{
    public static final String                 PLUGIN_TYPE = "MQ_BROKER";
    public static final String                 DISPLAY_TYPE = "Broker";

    /**
     * Each row pairs an attribute key with its value; put receives the whole table at once.
     */
    private static final Object [][] ATTRIBUTES =
                    new Object[][]
                    {
                        {   "TYPE",                  PLUGIN_TYPE },
                        {   "DISPLAY_TYPE",          DISPLAY_TYPE },
                        {   "COMPONENT",             Boolean.TRUE },
                        {   "CREATABLE",             Boolean.TRUE },
                        {   "PRIMARY_CONFIGURATION", Boolean.TRUE },
                        {   "UPGRADEABLE",           Boolean.TRUE }
                    };

    public BrokerPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }
    
    public IPluginFactory[] createChildFactories()
    {
        return new IPluginFactory[]
        {
            new QueuesPluginFactory(),
            new AcceptorsPluginFactory(),        
            new RoutesNodePluginFactory(),
            new ReplicationConnectionsPluginFactory()
        };
    }



    public IPlugin newInstance(IPluginContext context, String pluginName, Map attrMap) throws Exception
    {
        return new BrokerPlugin(context, pluginName, attrMap);
    }

    /**
     * The bean and its config type must be non-null; matching is exact and case-sensitive.
     */
    public static boolean isBroker(IConfigBean bean)
    {
        return bean.getConfigType().getName().equals(PLUGIN_TYPE);
    }

}
