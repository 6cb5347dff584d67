/*
 * Registers the ACL folder type, marked neither creatable nor templatable, and builds
 * AuthorizationPolicyACLsPlugin instances. It declares the single ACL factory as its child
 * factory, and its type string is the one AuthorizationPolicyPlugin.expand looks up to create the
 * "ACLs" folder.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

/**
 * Factory for the ACLs folder
 */
public class AuthorizationPolicyACLsPluginFactory extends MQChildPluginFactory
{
    /**
     * Must equal the type string used to fetch this factory when a policy is expanded.
     */
    public static final String PLUGIN_TYPE = "MQ_AUTHORIZATION_ACL_FOLDER";
    public static final String DISPLAY_TYPE = "ACL Folder";
    private static final Object[][] ATTRIBUTES = { 
        { "TYPE", "MQ_AUTHORIZATION_ACL_FOLDER" },
        { "DISPLAY_TYPE", "ACL Folder" }, 
        { "TEMPLATABLE", Boolean.FALSE },
        { "CREATABLE", Boolean.FALSE }

    };
    
    /**
     * Constructor 
     */
    public AuthorizationPolicyACLsPluginFactory()
    {
        super();
        
        // The TYPE and DISPLAY_TYPE entries hold the same strings as the public constants above.
        getAttributes().put(ATTRIBUTES);       
    }
    
    /** 
     * @see com.bradetec.mq.gui.config.MQChildPluginFactory#createChildFactories()
     */
    protected IPluginFactory[] createChildFactories()
    {
        // Only individual ACL elements can be children of this folder.
        return new IPluginFactory[] {new AuthorizationPolicyACLPluginFactory()};
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(com.bradetec.ma.plugin.IPluginContext, java.lang.String, java.util.Map)
     */
    public IPlugin newInstance(IPluginContext context, String pluginName, Map attr)
        throws Exception
    {
        // The constructor of the plugin is package-private, so instances are created here.
        return new AuthorizationPolicyACLsPlugin(context, pluginName, attr);
    }

   
}
