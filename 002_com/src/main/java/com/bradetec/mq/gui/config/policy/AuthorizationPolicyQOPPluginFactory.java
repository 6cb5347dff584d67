/*
 * Registers the MQ_AUTHORIZATION_QOP plugin type and builds an AuthorizationPolicyQOPPlugin for
 * each requested container name. The propagator looks this factory up by PLUGIN_TYPE to create a
 * new policy's mandatory QoPs.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

class AuthorizationPolicyQOPPluginFactory extends MQChildPluginFactory
{
    /** The TYPE name of the plug-in which is implemented by this factory. */
    public static final String PLUGIN_TYPE = "MQ_AUTHORIZATION_QOP";
    //PLUGIN ATTRIBUTES
    public static final String DISPLAY_TYPE = "QoP";
    /**
     * Marks the type as neither templatable nor creatable; the constructor puts these pairs into
     * the factory attributes.
     */
    private final static Object[][] ATTRIBUTES =
    {
            { "TYPE", PLUGIN_TYPE },
            { "DISPLAY_TYPE", DISPLAY_TYPE },
            { "TEMPLATABLE", Boolean.FALSE },
            { "CREATABLE", Boolean.FALSE },
    };

    public AuthorizationPolicyQOPPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }

    public IPlugin newInstance(IPluginContext pluginContext, String containerName, Map pluginAttrs)
            throws Exception
    {
        return new AuthorizationPolicyQOPPlugin(pluginContext, containerName, pluginAttrs);
    }
}
