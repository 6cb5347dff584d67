// Stand-in for the management console's RenamePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class RenamePluginAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
