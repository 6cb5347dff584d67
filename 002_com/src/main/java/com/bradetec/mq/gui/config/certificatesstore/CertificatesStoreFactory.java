/*
 * Registers the certificates-store plugin type by merging its fixed attribute pairs into the
 * factory attributes at construction, and creates a new CertificatesStorePlugin for each
 * newInstance call.
 */
package com.bradetec.mq.gui.config.certificatesstore;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.MQChildPluginFactory;

import java.util.Map;

public class CertificatesStoreFactory extends MQChildPluginFactory
{

    public static final String PLUGIN_TYPE    = "MQ_CERTIFICATES_STORE";
    public static final String DISPLAY_TYPE   = "Certificates Store";

    /**
     * Each row is a name-value pair: the store is creatable but neither a component nor
     * templatable.
     */
    private static final Object[][] ATTRIBUTES =
    {
        {"TYPE",                            PLUGIN_TYPE},
        {"DISPLAY_TYPE",                    DISPLAY_TYPE},
        {"COMPONENT",                       Boolean.FALSE},
        {"CREATABLE",                       Boolean.TRUE},
        {"TEMPLATABLE",                     Boolean.FALSE}
    };

    /**
     * Constructor
     */
    public CertificatesStoreFactory()
    {
        super();
        getAttributes().put(ATTRIBUTES);

    }

    /*
     * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(com.bradetec.ma.plugin.IPluginContext, java.lang.String, java.util.Map)
     */
    public IPlugin newInstance(IPluginContext ctx, String pluginName, Map attributes) throws Exception
    {
        // The context, name and attribute map are passed straight through to the plugin
        // constructor.
        return new CertificatesStorePlugin(ctx, pluginName, attributes);
    }

}
