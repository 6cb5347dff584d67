// Stand-in for the management console's AbstractRuntimePlugin (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class AbstractRuntimePlugin extends com.bradetec.ma.plugin.AbstractGUIPlugin implements com.bradetec.ma.plugin.IRuntimePlugin
{
}
