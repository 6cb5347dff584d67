/*
 * Registers the receive-sequences node type. The constructor stores the TYPE and DISPLAY_TYPE
 * attributes, and newInstance builds a new ReliableReceiveSequencesRuntimePlugin for each node
 * requested.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.runtime.MQChildPluginFactory;

import java.util.Map;

public class ReliableReceiveSequencesRuntimePluginFactory extends MQChildPluginFactory {
      public static final String PLUGIN_TYPE = "RELIABLE_RECEIVE_SEQUENCES";
	  public static final String DISPLAY_TYPE = "Receive Sequences";
      
      /**
       * Each row is a key/value pair, passed as a whole to getAttributes().put in the constructor.
       */
      private static final Object[][] ATTRIBUTES = new Object[][] {
              { "TYPE", PLUGIN_TYPE },
              { "DISPLAY_TYPE", DISPLAY_TYPE }
      };
	  
      public ReliableReceiveSequencesRuntimePluginFactory() {
          getAttributes().put(ATTRIBUTES);
      }

      public IPlugin newInstance(IPluginContext context, String name, Map plugins) throws Exception {
	  return new ReliableReceiveSequencesRuntimePlugin(context, name, plugins);
      }

}
