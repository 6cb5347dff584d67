// Stand-in for the management console's plugin library (outside code we do not have).
package com.bradetec.ma.plugin;

/**
 * The plugin factories the console knows, asked for the annotation provider of a config type:
 * the factory itself when it provides annotations.
 */
public class PluginLibrary
{
    private final IConfigContext m_configContext;

    public PluginLibrary(IConfigContext configContext)
    {
        m_configContext = configContext;
    }

    public IAnnotationProvider getAnnotationProvider(String configType, String configVersion, String productVersion)
    {
        IPluginFactory factory = m_configContext.getPluginFactory(configType, configVersion, productVersion);
        return factory instanceof IAnnotationProvider ? (IAnnotationProvider)factory : null;
    }
}
