// Stand-in for the management console's FolderPluginExpandAction (outside code we do not have).
package com.bradetec.ma.gui.action;

public class FolderPluginExpandAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
