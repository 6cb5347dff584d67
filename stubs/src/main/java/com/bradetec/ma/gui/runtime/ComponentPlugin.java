// Stand-in for the management console's ComponentPlugin (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class ComponentPlugin extends AbstractRuntimePlugin
{
}
