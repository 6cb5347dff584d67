// Stand-in for the management console's IPluginFilter (outside code we do not have).
package com.bradetec.ma.plugin;

/**
 * Decides whether an element is shown among the children of a plugin.
 */
public interface IPluginFilter
{
    boolean isPluginVisible(Object context, Object element);
}
