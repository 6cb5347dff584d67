/*
 * Runtime node for a backup broker that inherits all of BrokerRuntimePlugin's expansion, state
 * checks and menus unchanged.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class BackupBrokerRuntimePlugin extends BrokerRuntimePlugin
{
    public BackupBrokerRuntimePlugin( IPluginContext context, String name, Map mwData )
    { 
        super( context, name, mwData ); 
    }
}
