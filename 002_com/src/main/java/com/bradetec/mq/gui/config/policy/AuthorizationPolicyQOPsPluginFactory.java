/*
 * Provides the factory for the QoP folder plugin, marking it as neither templatable nor creatable.
 * It registers a single child factory for individual QoP entries, and newInstance builds the
 * folder plugin from the context, name and attribute map it is given.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

/**
 * AuthorizationPolicyQOPsPluginFactory creates the folder holder for
 * authorization policy QoPs.
 *
 */
public class AuthorizationPolicyQOPsPluginFactory extends MQChildPluginFactory
{
	public static final String PLUGIN_TYPE = "MQ_AUTHORIZATION_QOP_FOLDER";
	public static final String DISPLAY_TYPE = "QoP Folder";

	/**
	 * TYPE and DISPLAY_TYPE reuse the constants above, which the folder plugin also reads for its
	 * display type.
	 */
	private static final Object[][] ATTRIBUTES = 
	{
		{"TYPE", AuthorizationPolicyQOPsPluginFactory.PLUGIN_TYPE },
		{"DISPLAY_TYPE", AuthorizationPolicyQOPsPluginFactory.DISPLAY_TYPE },
		{"TEMPLATABLE", Boolean.FALSE},
        {"CREATABLE", Boolean.FALSE}
	};	
	
	public AuthorizationPolicyQOPsPluginFactory()
	{
		super();
		getAttributes().put(ATTRIBUTES);
	}

	protected IPluginFactory[] createChildFactories()
	{
		return new IPluginFactory[] { new AuthorizationPolicyQOPPluginFactory() };
	}
	
	public IPlugin newInstance(IPluginContext context, String name, Map a) throws Exception
	{
		return new AuthorizationPolicyQOPsPlugin(context,name,a);
	}
}
