/*
 * Registers the SOAP reliable-sequences node type. The constructor stores its type, its display
 * name and a child-bearing flag in the factory attributes. createChildFactories supplies one
 * receive-sequence factory and one send-sequence factory for its children. newInstance builds the
 * matching runtime plugin from the context, name and attribute map it is given.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.runtime.reliablesequences.ReliableReceiveSequencesRuntimePluginFactory;
import com.bradetec.mq.gui.runtime.reliablesequences.ReliableSendSequencesRuntimePluginFactory;

import java.util.Map;

public class SoapReliableSequencesRuntimePluginFactory extends MQChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MQ_SOAP_RELIABLE_SEQUENCES";
    public static final String DISPLAY_TYPE = "Soap Reliable Sequences";

    private static final Object[][] ATTRIBUTES =
        { {"TYPE", PLUGIN_TYPE},
          {"DISPLAY_TYPE", DISPLAY_TYPE},
          {"CHILD_BEARING", Boolean.TRUE} };

    public SoapReliableSequencesRuntimePluginFactory()
    {
        super();
        getAttributes().put( ATTRIBUTES );
    }

    /**
     * Returns new factory instances on every call, always in receive-then-send order.
     */
    public IPluginFactory[] createChildFactories()
    {
        return new IPluginFactory[] { new ReliableReceiveSequencesRuntimePluginFactory(), 
            new ReliableSendSequencesRuntimePluginFactory() };
    }

    public IPlugin newInstance(IPluginContext context, String instanceName, Map attributes)
        throws Exception
    {
        return new SoapReliableSequencesRuntimePlugin(context, instanceName, attributes);
    }
}
