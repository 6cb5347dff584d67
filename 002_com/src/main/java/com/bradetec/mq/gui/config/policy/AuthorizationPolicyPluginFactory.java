/*
 * Registers the authorization policy type, which is creatable and upgradeable but not templatable,
 * and creates AuthorizationPolicyPlugin instances. It declares the ACLs and QoPs folder factories
 * as children, the same two folder types that AuthorizationPolicyPlugin.expand inserts under each
 * policy.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

/**
 * Authorization plugin factory.
 */
public class AuthorizationPolicyPluginFactory extends 
		MQChildPluginFactory
{
	/**
	 * Type string under which policies are stored and their factory is registered.
	 */
	public static final String PLUGIN_TYPE = "MQ_AUTHORIZATION_POLICY";
    public static final String DISPLAY_TYPE = "Authorization Policy";

	private static final Object[][] ATTRIBUTES = { 
		{ "TYPE", "MQ_AUTHORIZATION_POLICY" }, 
        { "DISPLAY_TYPE", "Authorization Policy" }, 
		{ "CREATABLE", Boolean.TRUE },
		{ "TEMPLATABLE", Boolean.FALSE },
		{ "UPGRADEABLE", Boolean.TRUE }
    };
    
    /**
     * Constructor
     */
    public AuthorizationPolicyPluginFactory()
    {
        super();
        
        // Merges the type flags, so the framework sees the policy type as creatable and
        // upgradeable.
        getAttributes().put(ATTRIBUTES);
    }

	/**
	 * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(com.bradetec.ma.plugin.IPluginContext, java.lang.String, java.util.Map)
	 */
	public IPlugin newInstance(IPluginContext context, String pluginName, Map attr) 
		throws Exception
	{
		IPlugin plugin;
        // The plugin constructor adds a placeholder child so the tree shows an expander before
        // expand runs.
        plugin = new AuthorizationPolicyPlugin(context, pluginName, attr);
		return plugin;
	}

	/**
     * @see com.bradetec.mq.gui.config.MQChildPluginFactory#createChildFactories()
     */
    protected IPluginFactory[] createChildFactories()
    {
        // Order matches the order in which expand inserts the ACLs and QoPs folders.
        return new IPluginFactory[] {new AuthorizationPolicyACLsPluginFactory(), new AuthorizationPolicyQOPsPluginFactory()};
    }

}
