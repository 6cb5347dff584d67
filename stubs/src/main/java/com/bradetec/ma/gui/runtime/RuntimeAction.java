// Stand-in for the management console's RuntimeAction (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class RuntimeAction extends com.bradetec.ma.gui.util.BasicPluginAction
{
}
