// Stand-in for the management console's DeletePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class DeletePluginAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
