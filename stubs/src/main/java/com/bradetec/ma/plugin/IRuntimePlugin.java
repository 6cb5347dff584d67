// Stand-in for the management console's IRuntimePlugin (outside code we do not have).
package com.bradetec.ma.plugin;

/**
 * A plugin that shows a running component, known by its runtime id.
 */
public interface IRuntimePlugin extends IPlugin
{
    String getRuntimeID();

    String getRuntimeName();
}
