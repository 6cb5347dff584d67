// Stand-in for the management console's UpgradePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class UpgradePluginAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
