/*
 * Registers the "Members" child node type. The constructor records its type and display-type
 * attributes, and newInstance creates a ClusterMembersPlugin from the given context, instance id
 * and data.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class ClusterMembersPluginFactory extends MQChildPluginFactory
{
  public static final String PLUGIN_TYPE = "MQ_CLUSTERMEMBERS";
  public static final String DISPLAY_TYPE = "Members";
  static final private Object[][] ATTRIBUTES = 
  {
    {"TYPE", PLUGIN_TYPE},
    {"DISPLAY_TYPE", DISPLAY_TYPE},  
  };
  
  public ClusterMembersPluginFactory()
  {
    this.getAttributes().put(ATTRIBUTES);
  }

  public IPlugin newInstance(IPluginContext a_context, String a_instanceID, Map a_data)
    throws Exception
  {
    return new ClusterMembersPlugin(a_context, a_instanceID, a_data);
  }

}
