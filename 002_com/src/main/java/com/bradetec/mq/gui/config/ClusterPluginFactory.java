package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.queues.QueuesPluginFactory;

import java.util.Map;

/**
 * Creates plugin instances of IConfigPlugin for the tree of configuration
 * elements and for their property sheets and tables.
 */

public class ClusterPluginFactory extends MQChildPluginFactory 
{

	/** The plugin type. */
    public final static String PLUGIN_TYPE = "MQ_CLUSTER";

    public final static String DISPLAY_TYPE = "Cluster";
    
	/**
	 * These attributes register the plugin type and display name, and mark a cluster as creatable
	 * and upgradeable but not a component.
	 */
	private static final Object[][] ATTRIBUTES =
	{
		{"TYPE", PLUGIN_TYPE},
		{"DISPLAY_TYPE", DISPLAY_TYPE},
		{"COMPONENT", Boolean.FALSE},
		{"CREATABLE", Boolean.TRUE},
		{"UPGRADEABLE", Boolean.TRUE}
	};
	
	public ClusterPluginFactory()
	{
		super();
		getAttributes().put(ATTRIBUTES);
	}
	
	// child factories: members, queues and routing
	public IPluginFactory[] createChildFactories()
	{
		IPluginFactory[] childFacts = {
			new ClusterMembersPluginFactory(),
			new QueuesPluginFactory(),
			new RoutesNodePluginFactory()
			};
		return childFacts;
	}
	
    public IPlugin newInstance(IPluginContext context, String instanceName, Map childFactories)
        throws Exception
    {
        return new ClusterPlugin(context, instanceName, childFactories);
    }

}
