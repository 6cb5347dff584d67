// Stand-in for the management console's AbstractRuntimePluginFactory (outside code we do not have).
package com.bradetec.ma.plugin;

import java.util.Map;

/**
 * Base of the plugin factories: keeps the factory's attributes and makes plugins whose
 * attributes start from them.
 */
public abstract class AbstractRuntimePluginFactory implements IPluginFactory
{
    private final PluginAttributes m_attributes = new PluginAttributes();

    public PluginAttributes getAttributes()
    {
        return m_attributes;
    }

    public IPluginFactory[] getChildFactories()
    {
        return createChildFactories();
    }

    /** Makes the factories of the children; none by default. */
    protected IPluginFactory[] createChildFactories()
    {
        return new IPluginFactory[0];
    }

    public IPlugin createPlugin(IPluginContext context, String pluginName, String productVersion, Map attributes)
        throws Exception
    {
        PluginAttributes pluginAttributes = new PluginAttributes(m_attributes);
        pluginAttributes.remove(PluginAttributes.PRODUCT_VERSIONS);
        if (attributes != null)
        {
            pluginAttributes.putAll(attributes);
        }
        if (productVersion != null)
        {
            pluginAttributes.put(PluginAttributes.PRODUCT_VERSION, productVersion);
        }
        else if (pluginAttributes.get(PluginAttributes.PRODUCT_VERSION) == null)
        {
            pluginAttributes.put(PluginAttributes.PRODUCT_VERSION, m_attributes.getProductVersion());
        }
        return newInstance(context, pluginName, pluginAttributes);
    }

    /**
     * Makes a plugin of the factory's type; a factory that only gives child factories (a root
     * factory) makes none.
     */
    public IPlugin newInstance(IPluginContext context, String pluginName, Map attributes) throws Exception
    {
        throw new UnsupportedOperationException(getClass().getName() + " makes no plugins of its own");
    }
}
