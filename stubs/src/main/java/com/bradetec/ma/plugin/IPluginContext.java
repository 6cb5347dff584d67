// Stand-in for the management console's IPluginContext (outside code we do not have).
package com.bradetec.ma.plugin;

public interface IPluginContext 
{
}
