/*
 * Registers the MQ_BROKER runtime node type, marks it as child-bearing, stateable and reloadable,
 * and creates BrokerRuntimePlugin instances. BackupBrokerRuntimePluginFactory extends it and
 * reuses these attributes.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;

import java.util.Map;

public class BrokerRuntimePluginFactory extends MQChildPluginFactory
{

  private static final Object[][] ATTRIBUTES =
  {
      { "TYPE", "MQ_BROKER" }, //$NON-NLS-1$
      { "DISPLAY_TYPE", "Broker" }, //$NON-NLS-1$
      { "CHILD_BEARING", Boolean.TRUE }, { "STATEABLE", Boolean.TRUE },
      { "RELOADABLE", Boolean.TRUE }, };

  public BrokerRuntimePluginFactory()
  {
      getAttributes().put( ATTRIBUTES );
  }

  /**
   * Call the parent plugin factory method to create any children.
   * @return list of child PluginFactories
   */
  @Override
public IPluginFactory[] createChildFactories()
  {
     // Returns new factory instances on every call, eight in all, from queues through SOAP
     // reliable sequences.
     return new IPluginFactory[] {
        new QueuesRuntimePluginFactory(),
        new ConnectionsRuntimePluginFactory(),
        new XATransactionsRuntimePluginFactory(),
        new GlobalQueueAdvertisementsRuntimePluginFactory(),
        new GlobalSubscriptionsRuntimePluginFactory(),
        new DurableSubscriptionsRuntimePluginFactory(),
        new RoutingQueueRuntimePluginFactory(),
        new SoapReliableSequencesRuntimePluginFactory() };
  }

  /**
   * The context, name and data map are passed to the plugin unchanged.
   */
  public IPlugin newInstance( IPluginContext context, String name, Map mwData )
    throws Exception
  {
    return new BrokerRuntimePlugin( context, name, mwData );
  }
}
