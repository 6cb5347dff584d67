/*
 * Registers the replication connections plugin type. The constructor puts a TYPE of
 * "MQ_REPLICATION_CONNECTIONS" and a display type into the factory's attributes, and newInstance
 * builds a ReplicationConnectionsPlugin from the context, the name and the attribute map it is
 * given.
 */
package com.bradetec.mq.gui.config.replicationconnections;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class ReplicationConnectionsPluginFactory extends MQChildPluginFactory {

    public static final String PLUGIN_TYPE = "MQ_REPLICATION_CONNECTIONS";

    public static final String DISPLAY_TYPE = "Replication Connections";

	// set up the initial attributes
    private static final Object ATTRIBUTES[][] = {
        { "TYPE", PLUGIN_TYPE },
        { "DISPLAY_TYPE", DISPLAY_TYPE } };

    public ReplicationConnectionsPluginFactory() {
        // Each ATTRIBUTES row is a key and value pair, added once when the factory is constructed.
        getAttributes().put(ATTRIBUTES);
    }

    public IPlugin newInstance(IPluginContext context, String name, Map attributes) throws Exception {
        return new ReplicationConnectionsPlugin(context, name, attributes);
    }
}
