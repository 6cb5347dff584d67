/*
 * Reuses the broker factory's setup, stamps the backup broker type attributes and creates
 * BackupBrokerRuntimePlugin nodes.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class BackupBrokerRuntimePluginFactory extends BrokerRuntimePluginFactory
{
    private static final Object[][] ATTRIBUTES = {
        { "TYPE", "MQ_BACKUPBROKER" },
        { "DISPLAY_TYPE", "BackupBroker" },
    };

    /**
     * Runs after the BrokerRuntimePluginFactory constructor has put the broker attributes, so
     * flags such as CHILD_BEARING are not restated here.
     */
    public BackupBrokerRuntimePluginFactory() { getAttributes().put( ATTRIBUTES ); }

    public IPlugin newInstance( IPluginContext context, String name, Map mwData ) throws Exception
    {
        return new BackupBrokerRuntimePlugin( context, name, mwData );
    }
}
