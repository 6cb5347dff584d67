// Stand-in for the management console's AbstractConfigPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

public class AbstractConfigPlugin extends com.bradetec.ma.plugin.AbstractGUIPlugin implements com.bradetec.ma.plugin.IConfigPlugin
{
}
