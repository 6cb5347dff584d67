// Stand-in for the management console's PastePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class PastePluginAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
