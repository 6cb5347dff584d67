// Stand-in for the management console's RefreshPluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class RefreshPluginAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
