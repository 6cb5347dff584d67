// Stand-in for the management console's GoToConfigurationAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class GoToConfigurationAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
