// Stand-in for the management console's NewConfigurationAction (outside code we do not have).
package com.bradetec.ma.gui.config;

public class NewConfigurationAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
