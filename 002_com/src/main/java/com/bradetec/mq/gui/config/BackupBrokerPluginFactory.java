/*
 * Registers the backup broker plugin type. The constructor loads its type, display type and
 * component and upgradeable flags, the single child factory builds Acceptors plugins, newInstance
 * creates BackupBrokerPlugin objects, and isBackupBroker tests a config element by its type name.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPluginFactory;
import com.bradetec.mx.config.IConfigBean;

import java.util.Map;

public class BackupBrokerPluginFactory extends MQChildPluginFactory
{
   public static final String SHARED_PLUGIN_TYPE = "MQ_BACKUPBROKER_SHARED" ;
   public static final String PLUGIN_TYPE = "MQ_BACKUPBROKER" ;
   public static final String DISPLAY_TYPE = "BackupBroker" ;

   private static final Object[][] ATTRIBUTES =
      {
         { "TYPE",     PLUGIN_TYPE },
         { "DISPLAY_TYPE", DISPLAY_TYPE },
         { "COMPONENT", Boolean.TRUE },
         { "UPGRADEABLE", Boolean.TRUE }
      } ;

    public BackupBrokerPluginFactory()
    {
       super();

       getAttributes().put( ATTRIBUTES );
    }

    public IPluginFactory[] createChildFactories()
    {
       return new IPluginFactory[] {
          new AcceptorsPluginFactory()
       };
    }

    public IPlugin newInstance(IPluginContext context, String name, Map attr) throws Exception
    {
        return new BackupBrokerPlugin(context, name, attr);
    }

    /**
     * Matches the exact PLUGIN_TYPE name only, so elements typed SHARED_PLUGIN_TYPE return false.
     */
    public static boolean isBackupBroker( IConfigBean element ) {
        return element.getConfigType().getName().equals( PLUGIN_TYPE );
    }
}
