/*
 * Registers the ACL plugin type with its display name, marks it as neither templatable nor
 * creatable, and builds a new AuthorizationPolicyACLPlugin for each requested instance.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class AuthorizationPolicyACLPluginFactory extends MQChildPluginFactory{
    
    public static final String PLUGIN_TYPE = "MQ_AUTHORIZATION_ACL";
    public static final String DISPLAY_TYPE = "ACL";

    /**
     * Key and value pairs merged into the factory's attributes in the constructor; CREATABLE and
     * TEMPLATABLE false are set here.
     */
    private static final Object[][] ATTRIBUTES = {
                                                    {"TYPE",  PLUGIN_TYPE },
                                                    { "DISPLAY_TYPE", DISPLAY_TYPE },
                                                    {"TEMPLATABLE", Boolean.FALSE  },
                                                    {"CREATABLE", Boolean.FALSE  }
                                                };
    public AuthorizationPolicyACLPluginFactory(){
        super();
        getAttributes().put(ATTRIBUTES);
    }
    
    public IPlugin newInstance(IPluginContext context, String name, Map data)throws Exception{
    	// The context, name and data are passed straight to the plugin constructor, so each new
    	// instance starts non-displayable.
    	return new AuthorizationPolicyACLPlugin(context, name, data);
    }

}
